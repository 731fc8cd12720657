/*
 * Saves the chosen device IP and a KARA version string in files under the app's files directory,
 * opened with MODE_WORLD_READABLE. It also queries a device over TCP for version strings. Each
 * query opens a socket to a fixed port, reads at most 32 bytes once and returns them as text.
 * ReadSettings returns whatever WriteSettings last stored.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class ShareIpToOtherApk {
	/**
	 * 6844 is used for the KARA version query and 6550 for the TV version query.
	 */
	public static final int SENDVERSIONPORT = 6844;
	public static final int GET_TVVERSION_PORT = 6550;

	/**
	 * Returns null when the file is missing or cannot be read. The buffer is sized by available()
	 * and filled with one read call.
	 */
	public String ReadSettings(Context context){
		  FileInputStream fIn = null;
		  InputStreamReader isr = null;
		  
		  char[] inputBuffer = null;
		  String data = null;
		  try {
		      fIn = context.openFileInput("shared_ip_info.dat");
		      isr = new InputStreamReader(fIn);
		      inputBuffer = new char[fIn.available()];
		      isr.read(inputBuffer);
		      data = new String(inputBuffer);
		      Log.v("shareIP", "Settings read from multiScreen"+data);
		  } catch (Exception e) {
		      e.printStackTrace();
		      Log.e("shareIP", "Settings not read from multiScreen");
		  } finally {
		      try
		      {
		          if (isr != null)
		        	  isr.close();
		          if (fIn != null)
		        	  fIn.close();
		      }
		      catch (IOException e)
		      {
		          e.printStackTrace();
		      }
		  }
		  return data;
		}
	
	public void WriteSettings(Context context, String data) {
		  FileOutputStream fOut = null;
		  OutputStreamWriter osw = null;
		  try {
		      // Without MODE_APPEND, each write replaces the previous contents, so an empty string
		      // leaves a zero-length file.
		      fOut = context.openFileOutput("shared_ip_info.dat", Context.MODE_WORLD_READABLE);
		      osw = new OutputStreamWriter(fOut);
		      osw.write(data);
		      osw.flush();
		      Log.v("shareIP", "Settings saved from multiScreen"+data);
		  } catch (FileNotFoundException e) {
			  Log.e("shareIP", "FileNotFoundException");
		  } catch (Exception e) {
		      e.printStackTrace();
		      Log.e("shareIP", "Settings not saved from multiScreen");
		  } finally {
		      try
		      {
		          if (osw != null)
		        	  osw.close();
		          if (fOut != null)
		        	  fOut.close();
		      }
		      catch (IOException e)
		      {
		          e.printStackTrace();
		      }
		  }
	}
	
	public String getKARAVersion(Context mContext,String targetIP) throws UnknownHostException, IOException,
			ClassNotFoundException {
		Log.v("lyr","loadAppInfomation");
		// The connect uses no explicit timeout. The 3000 ms timeout covers only the read below,
		// and a timeout there arrives as an IOException, which closes the socket and is rethrown.
		Socket socket = new Socket(targetIP, SENDVERSIONPORT);
		socket.setSoTimeout(3000);
		InputStream is = socket.getInputStream();
		byte[] buffer = new byte[32];
		int temp;
		try {
			// There is one read of up to 32 bytes, so a longer reply is cut short. For example, a
			// 5-byte reply "2.1.0" returns "2.1.0". End of stream (-1) or 0 bytes returns "".
			// Bytes are decoded with the platform default charset.
			temp = is.read(buffer);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		String vesionString = temp > 0 ? new String(buffer, 0, temp) : "";
		Log.v("shareIP", "get kara ok version is " + vesionString);
		// Errors while closing are only printed, so the version string is still returned.
		try {
			if(is != null){
				is.close();
			}
			if(socket != null){
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vesionString;
	}
	
	/**
	 * Uses the same exchange as getKARAVersion, but on GET_TVVERSION_PORT.
	 */
	public String getTVVersion(Context mContext,String targetIP) throws UnknownHostException, IOException,
			ClassNotFoundException { 
		Log.v("zwh","loadAppInfomation");
		Socket socket = new Socket(targetIP, GET_TVVERSION_PORT);
		socket.setSoTimeout(3000);
		InputStream is = socket.getInputStream();
		byte[] buffer = new byte[32];
		int temp;
		try {
			temp = is.read(buffer);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		String vesionString = temp > 0 ? new String(buffer, 0, temp) : "";
		Log.v("shareIP", "get TV version is >>>>>" + vesionString);
		try {
			if(is != null){
				is.close();
			}
			if(socket != null){
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vesionString;
	}

	public void WriteKARAVersion(Context context, String data) {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
			// Replaces the whole file each time, as WriteSettings does, and a failure is logged
			// and swallowed.
			fOut = context.openFileOutput("kara_version_info.dat",
					Context.MODE_WORLD_READABLE);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
			Log.v("shareIP", "Settings saved kara version from multiScreen"
					+ data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("shareIP", "Settings not saved from multiScreen");
		} finally {
			try {
				if (osw != null)
					osw.close();
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
