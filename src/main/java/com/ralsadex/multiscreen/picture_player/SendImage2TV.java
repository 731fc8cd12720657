/*
 * Pushes pictures to a remote screen, and stops remote playback, through the service held in
 * PicturePlayActivity.iService. Every send runs on a new background thread. The send mode, current
 * index and compress flag are static, so all instances share them. Sends happen only while the
 * mode is Online. sendStopPlay2TV also starts a poller that queries the remote state until it
 * reports picture-play exit, then posts Exit_TcastState to the handler. Helpers build a file-info
 * map, pick a save folder and downscale an image.
 */
package com.ralsadex.multiscreen.picture_player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.ralsadex.multiscreen.interactive.oversea.IService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

public class SendImage2TV 
{
	/**
	 * Online lets the send methods call the service; Offline turns them into no-ops apart from
	 * logging.
	 */
	public enum SendFlag
	{
		Online,
		Offline
	}

	private Activity activity;	
	private Handler handler;
	/**
	 * Static and Offline by default, so nothing reaches the remote until some instance calls
	 * setSendFlag(Online).
	 */
	private static SendFlag mSendFlag = SendFlag.Offline;
	private static int mCurrentIndex = -1;
	private static boolean mIsCompressImg = false;
	/**
	 * Stop signal for the poller started by sendStopPlay2TV. Unlike the mode flags it belongs to
	 * this instance. The loop ends once it is true, so it must be reset to false before another
	 * stop request, or the new poller quits at once.
	 */
	private boolean threadflag = false;
	public SendImage2TV(Activity activity,Handler handler)
	{
		super();
		this.activity = activity;		
		this.handler = handler;
	}

	/**
	 * Passing true ends the poller after its current pass.
	 */
	public void SetThreadExitFlag(boolean v)
	{
		threadflag = v;
	}
	public boolean GetThreadExitFlag()
	{
		return threadflag;
	}

	public void setSendFlag(SendFlag flag)
	{
		mSendFlag = flag;
	}
	public SendFlag getSendFlag()
	{
		return mSendFlag;
	}
	public void setCompressImgFlag(boolean flag)
	{
		mIsCompressImg = flag;
	}
	public boolean getCompressImgFlag()
	{
		return mIsCompressImg;
	}
	public void setSendIndex(int index)
	{
		mCurrentIndex = index;
	}
	public int getSendIndex()
	{
		return mCurrentIndex;
	}

	/**
	 * Acts only when the mode is Online and PicturePlayActivity.rotate_times is negative; these
	 * are checked when the method is called, not when the thread runs.
	 */
	public void sendStopPlay2TV(final String path)
	{
		if(mSendFlag.equals(SendFlag.Online)) {
			//发送停止播放到 tv
			if (PicturePlayActivity.rotate_times < 0) 
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Spins every 5 ms with no timeout, so this thread lives until the service
						// is bound.
						while(PicturePlayActivity.iService == null)
						{
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Log.v("zwh" ,"PicturePlayActivity.iService != null");
						try
						{
							Log.v("zwh", "PicturePlayActivity.deviceType>>>" + PicturePlayActivity.deviceType);
							// With deviceType 0 a MEDIA_stop command is sent, and with 1 StopPlay
							// is called. Any other value sends nothing, but the poller below still
							// starts.
							if(PicturePlayActivity.deviceType == 0)
							{								
								PicturePlayActivity.iService.SendCmd(IpMessageConst.MEDIA_stop,"");
								Log.v("zwh","sendStopPlay2TV>>>>>SendCmd(IpMessageConst.MEDIA_stop");

							  }
							else if(PicturePlayActivity.deviceType == 1)
							{
								PicturePlayActivity.iService.StopPlay();
								Log.v("zwh","PicturePlayActivity.iService.StopPlay()");
							}
							// 轮询电视端状态，直到图片播放退出
							new Thread(new Runnable(){
								@Override
								public void run() {
									// Each pass sleeps 500 ms, sends both state queries, then
									// waits 1000 ms before reading the exit state, so the remote
									// is checked about every 1.5 s.
									while (!threadflag)
									{
										try {
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// The binding may be lost during a sleep: this pass
											// keeps the one it checked.
											IService service = PicturePlayActivity.iService;
											if(service!=null)
											{
												service.SendCmd(IpMessageConst.MEDIA_getPlayState, "");	
												service.SendCmd(IpMessageConst.MEDIA_getPlayStatus, "");
												try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												Log.v("zwh", "sendStopPlay2TV>>iService.GetPicturePlay_State()>>"+service.GetPicturePlayExit_State());
												// On exit, the remote flag is cleared first so a
												// later stop request does not see a stale true. Then
												// the handler is told and picture_play_exit is set.
												if( service.GetPicturePlayExit_State() )											  
												{
													Log.v("zwh","equal==iService.GetPicturePlay_State()==true>>"+service.GetPicturePlayExit_State());
													threadflag = true;
													service.SetPicturePlayExit_State(false);
													Message msg = handler.obtainMessage();
													msg.what = PicturePlayActivity.Exit_TcastState;
													handler.sendMessage(msg);
													PicturePlayActivity.picture_play_exit = true;
												}									
											}
										} catch (RemoteException e) {
											e.printStackTrace();
											Log.e("zwh","thread error exit!");
											// A failed remote call ends the polling, since the
											// loop condition becomes false.
											threadflag = true;
										}
									}
								}
							}).start();

						} catch (RemoteException e) {
							e.printStackTrace();
						}
					 }
					}).start();
				}
			}
		}

	/**
	 * The Online and rotate_times checks run inside the thread after the service wait, so they
	 * reflect the state at send time, not at call time.
	 */
	public void sendImg2TV(final String path, final int index)
	{	
			//发送图片到tv
			Log.v("zwh", "sendflag ==" + PicturePlayActivity.mSendImage2TV.getSendFlag()+"    rotate_times:>>"+PicturePlayActivity.rotate_times);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while(PicturePlayActivity.iService == null)
					{
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.v("zwh" ,"PicturePlayActivity.iService != null");
				if (PicturePlayActivity.iService != null && mSendFlag==SendFlag.Online&&PicturePlayActivity.rotate_times<0)
				{	
					Log.v("zwh","11111111111111111::::index:=="+index+"rotate_times:>>"+PicturePlayActivity.rotate_times);
					try 
					{
						// deviceType 0 plays by URL, made from the service link followed by path.
						// deviceType 1 sends the file at index in pics_path and ignores path.
						if(PicturePlayActivity.deviceType == 0)
						{
							PicturePlayActivity.iService.SendCmd(IpMessageConst.MEDIA_preparePlay, "Image");
							PicturePlayActivity.iService.SendCmd(IpMessageConst.MEDIA_play,PicturePlayActivity.iService.getLink()+path);
							Log.v("zwh","444444444444444444"+"deviceType:0");
						}
						else if(PicturePlayActivity.deviceType == 1)
						{
							// The Toast is shown on the UI thread, and this worker ends.
							if(index < 0 || index >= PicturePlayActivity.pics_path.size()) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity, activity.getString(R.string.no_moreImage),Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}
							// Reached only when 0 <= index < size; for example, with 5 pictures
							// only indices 0 to 4 are sent, and index 5 shows the toast above.
							boolean ret = PicturePlayActivity.iService.SendPicture_to_TV(PicturePlayActivity.pics_path.get(index));
							Log.v("zwh",""+ret +"===ret"+ ",link===" + PicturePlayActivity.pics_path.get(index));
						}
						else
						{
							Log.v("zwh","3333333333333");
						}
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
					Log.v("zwh", "Send " + path);
				}
				else
				{
					Log.v("zwh","22222222222222");
				}
				}
			}).start();
	}

	/**
	 * The title is the text after the last '/', or the whole path if it has none, because
	 * lastIndexOf then gives -1 and substring(0) follows. For example, "/sdcard/a.jpg" gives
	 * "a.jpg". A null path throws NullPointerException.
	 */
	public static HashMap<String, String> getExtraInfo(String type,String path)
	{
		HashMap<String, String> info = new HashMap<String, String>();
		String mytitle = "";
			mytitle = path.substring(path.lastIndexOf("/") + 1);
		info.clear();
		// Build.MODEL gives the device name, with the fallback below used if it is null.
		String DeviceType = android.os.Build.MODEL;
		// 异常处理
		if (DeviceType == null)
		{
			DeviceType = "Unknown Device";
		}
		info.put("tcl_extrainfo_remotedevicename", DeviceType);
		info.put("tcl_extrainfo_remotefilename", mytitle);
		return info;
	}

	/**
	 * Unlike the other senders it does not wait for the service: if iService is unbound or the
	 * mode is Offline, the thread ends without sending.
	 */
	public void sendZoomImg2TV(final String path)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(PicturePlayActivity.iService != null && mSendFlag == SendFlag.Online)
				{
					try
					{
						// A fresh random id per call gives each capture its own name, so zoomed
						// shots do not collide.
						String id = UUID.randomUUID().toString();
						captureZoomImg(path, id);
						PicturePlayActivity.iService.SendCmd(IpMessageConst.MEDIA_preparePlay, "Image");
						// The play URL is the service link, path, id and ".png" joined in that
						// order.
						PicturePlayActivity.iService.SendCmd(IpMessageConst.MEDIA_play,PicturePlayActivity.iService.getLink()+path+id+".png");

					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Uses a fixed subfolder of external storage when it is mounted, and the app cache directory
	 * otherwise. The result ends with a separator so a file name can be appended. It is null when
	 * storage is mounted but mkdir fails, and mkdir creates only the last folder level.
	 */
	public String getImageSavedFolder()
	{
		String imgSavedPath = null;
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tcl_nscreen_image/");
			if(!sdcardDir.exists())
			{
				if(sdcardDir.mkdir())
				{
					Log.v("zxs","创建"+sdcardDir.getAbsolutePath()+"成功");
					imgSavedPath = sdcardDir.getAbsolutePath()+File.separator;
				}
			}
			else
			{
				Log.v("zxs", sdcardDir.getAbsolutePath()+"存在");
				imgSavedPath = sdcardDir.getAbsolutePath()+File.separator;
			}
		}
		else
		{
			Log.v("zxs", "SD卡不存在，返回cache路径" + activity.getCacheDir().getAbsolutePath());
			imgSavedPath = activity.getCacheDir().getAbsolutePath() + File.separator;
		}
		return imgSavedPath;
	}

	private String captureZoomImg(String imgPath,String mCaptureFileName)
	{
		return Screenshots.shoot(activity, imgPath,mCaptureFileName);
	}

	/**
	 * Scales the image so that both sides are at most 720, then writes it as JPEG at quality 100
	 * to firstImg.png, overwriting any earlier file. Returns -1 if a file cannot be opened, the
	 * source is not an image, or the output fails to flush or close, and 1 otherwise.
	 */
	private static int transImage_large(String fromFile)
	{
		int maxSize = 720;
		InputStream stream = null;
		try {
			stream = new FileInputStream(fromFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		// 建立BitmapFactory.Options参数，BitmapFactory将图片缩小为原来的1/inSample
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 当值设定为true的时候，不返回图片，只是得到图片的高宽等信息
		options.inJustDecodeBounds = true;
		Bitmap bitmap_temp = null;
		// 将图片的信息写入到参数options中以供使用
		bitmap_temp = BitmapFactory.decodeStream(stream, null, options);
		// 关闭flieinputstream
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The first decode only fills outWidth and outHeight, and the stream it used is spent, so
		// the file is opened again before the real decode.
		int sampleSize = 0;
		// Finds the smallest power-of-two shrink that fits both sides in 720. For 3000x2000, shift
		// 2 gives 750x500, still too wide, and shift 3 gives 375x250, so sampleSize is 3 and
		// inSampleSize is 8.
		while ((options.outWidth >> sampleSize) > maxSize
				|| (options.outHeight >> sampleSize) > maxSize)
		{
			sampleSize++;
		}
		try {
			stream = new FileInputStream(fromFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		// 根据sampleSize配置options
		options.inSampleSize = (int) Math.pow(2.0D, sampleSize);
		// 当inJustDecodeBounds设为false的时候才会真正解码图片
		options.inJustDecodeBounds = false;
		bitmap_temp = BitmapFactory.decodeStream(stream, null, options);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Not an image (or a corrupt one): nothing to write.
		if (bitmap_temp == null)
			return -1;
		// 设置capturefile为等比例小图
		File myCaptureFile= new File(PicturePlayActivity.imageSavePath+"firstImg.png");
		// 设置输出输入流
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(myCaptureFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		//可以考虑设置压缩率，减小图片大小
		if (bitmap_temp.compress(Bitmap.CompressFormat.JPEG, 100, out))
		{
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		else
		{
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 1;
	}

}
