/*
 * Push-to-talk voice screen that records microphone PCM and streams it over TCP to the device
 * whose IP the remote service reports, and shows a level meter. A press checks the service
 * connection and sends it "start". It then picks a working AudioRecord and starts a Saudioclient
 * thread, which opens the socket on its own thread, starts two meter threads and writes each
 * 640-byte read to the socket. The UI, the recorder thread and the meter threads share
 * audioRecord, BufferForUI, readLength, isstartRec and dB. A release, a second press, or about one
 * second of quiet after loud input posts RECORD_END, which stops the recorder through free().
 */
package com.ralsadex.multiscreen.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsadex.multiscreen.common.ToastUtil;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

//遥控器语音界面
public class VoiceControlActivity extends Activity {
	private RemoteController remoteContrl = null;
	/**
	 * Maps RECORD_END to opening ConnectSetupActivity and IP_ERR to the system Wi-Fi settings
	 * screen; the recording code posts to recordHandler below instead.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECORD_END:
				Intent intent = new Intent();
				intent.setClass(VoiceControlActivity.this, ConnectSetupActivity.class);
				startActivity(intent);
				break;
			case IP_ERR:
				Intent wifisetting = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(wifisetting);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private ImageView microphone;
	/**
	 * Message codes dispatched by the handlers' switches and handed to alert dialogs as button
	 * results, so each value must stay distinct.
	 */
	static final int RECORD_END = 1;
	static final int IP_ERR = 3;
	static final int DB = 2;
	static final int BTN_CANCAL = 4;
	static final int BTN_OK = 5;
	static final int BTN_CANCAL_IP_ERR = 6;
	static final int SOCKET_ERR = 7;
	/**
	 * Limit on the sum of the last three mean-amplitude readings in checkDBThread: above it counts
	 * as speech, at or below it as quiet.
	 */
	private static final int dbThreshold = 1800;
	private Button touch_speak;
	ImageView soundView;
	/**
	 * findAudioRecord tries these in order, so 16000 Hz is used whenever the hardware accepts it.
	 */
	private static int[] mSampleRates = new int[] { 16000, 44100, 22050, 11025, 8000 };
	AudioRecord audioRecord;
	protected Saudioclient m_recorder;
	/**
	 * Latest PCM read that the meter scans as 320 little-endian 16-bit samples; run() points it at
	 * the recorder's own buffer.
	 */
	private byte[] BufferForUI = new byte[640];
	private int bufferSizeInBytes = 0;
	/**
	 * Byte count of the latest read, or a negative AudioRecord error code; the recorder thread
	 * writes it and the meter reads it.
	 */
	static int readLength = 0;
	/**
	 * Slot index into checkDBThread's three-entry ring, taken modulo 3.
	 */
	int tempIndex = 0;

	/**
	 * Tries sample rates in array order, 16-bit before 8-bit and mono before stereo, and keeps the
	 * first AudioRecord that reports an initialized state (1). Each rejected one is released. As a
	 * side effect, audioRecord and bufferSizeInBytes are left holding the last attempt.
	 */
	public boolean findAudioRecord() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						Log.v("zwh", "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
								+ channelConfig);
						// An unsupported rate/channel/format combination yields ERROR_BAD_VALUE;
						// the throw lands in the catch below, which logs it and moves on to the
						// next combination.
						bufferSizeInBytes = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						Log.v("zwh", "" + bufferSizeInBytes);
						if (bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {

							throw new IllegalStateException("Recording parameters not supported by the hardware.");
						}
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig,
								audioFormat, bufferSizeInBytes); // DEFAULT
						Log.v("zwh", "" + bufferSizeInBytes);
						// 实例化录音类
						Log.v("zwh", "audioRecord.getState()>>>" + audioRecord.getState());
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							return true;
						}
						// 未初始化的录音对象也要释放
						audioRecord.release();
					} catch (Exception e) {
						Log.e("zwh", rate + "Exception, keep trying.", e);
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicecontrol);

		touch_speak = (Button) findViewById(R.id.touchAndspeak);
		soundView = (ImageView) findViewById(R.id.sound_view);
		// A press starts a session, a press while one is still marked active ends it, and a
		// release or cancel schedules its end.
		touch_speak.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					try {
						// With no bound remote service, the press is consumed and nothing else
						// happens.
						if (RemoteControlMainActivity.iService == null) {
							return true;
						}
						if (RemoteControlMainActivity.iService.GetConnectState()) {
							touch_speak.setBackgroundResource(R.drawable.voicecontrol_focus);
							touch_speak.setText(getString(R.string.relex_end));
							// sendVoiceRecord is a remote call, so "start" goes out on its own
							// thread; it is sent whether or not a microphone is found below.
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										
										if (RemoteControlMainActivity.iService != null) {
											RemoteControlMainActivity.iService.sendVoiceRecord("start");
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}).start();
							// isstartRec is set by the Saudioclient constructor and cleared on
							// release, on socket failure or by RECORD_END.
							if (!isstartRec) {
								if (findAudioRecord()) {
									m_recorder = new Saudioclient();
									m_recorder.start();
									Log.v("zwh", "MotionEvent.ACTION_DOWN====begin to Recorde");

								}
								else{
									// No combination initialized, so any recorder is dropped and
									// audioRecord is stopped if it is recording.
									ToastUtil.showMessage(getApplicationContext(), getString(R.string.microphone_init_err), Toast.LENGTH_LONG);
									if (m_recorder != null) {
										m_recorder.free();
										m_recorder = null;
									}
									if (audioRecord != null) {
										Log.d("aaaaa", "audioRecord.getRecordingState()>>" +audioRecord.getRecordingState());
										if (audioRecord
												.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
											try {
												audioRecord.stop();
												audioRecord.release();
												audioRecord = null;

											}catch (IllegalStateException e) {
												Log.e("aaaaa", "IllegalStateException-->" +e);
											
											}
										}
									}
								}
							} else {
								// A press while a session is still active ends it at once: the
								// pending RECORD_END is dropped and free() is called directly,
								// which blocks this UI thread for one second.
								touch_speak.setBackgroundResource(R.drawable.voicecontrol);
								touch_speak.setText(getString(R.string.click_and_speak));
								recordHandler.removeMessages(RECORD_END);
								isstartRec = false;
								m_recorder.free();
								m_recorder = null;
								Log.v("zwh", "MotionEvent.ACTION_DOWN====EndRecorde");
							}
							Log.v("zwh", "MotionEvent.ACTION_DOWN");
						} else {

							// The alert receives recordHandler with BTN_OK and BTN_CANCAL;
							// recordHandler handles BTN_OK and has no case for BTN_CANCAL.
							alert at = new alert(VoiceControlActivity.this, recordHandler,
									getString(R.string.warmTips), getString(R.string.tips_DisConnectTV), BTN_OK,
									BTN_CANCAL);
							at.show();

						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Clearing isstartRec ends the meter loops, and the recorder is stopped by
					// RECORD_END 10 ms later; earlier pending RECORD_END messages, such as the
					// silence timer's, are removed first.
					touch_speak.setBackgroundResource(R.drawable.voicecontrol);
					touch_speak.setText(getString(R.string.click_and_speak));
					recordHandler.removeMessages(RECORD_END);
					isstartRec = false;
					Message m1 = Message.obtain(recordHandler, RECORD_END);
					recordHandler.sendMessageDelayed(m1, 10);
					Log.v("zwh", "MotionEvent.ACTION_UP");
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Cancel gets exactly the same handling as release.
					touch_speak.setBackgroundResource(R.drawable.voicecontrol);
					touch_speak.setText(getString(R.string.click_and_speak));
					recordHandler.removeMessages(RECORD_END);
					isstartRec = false;
					Message m1 = Message.obtain(recordHandler, RECORD_END);
					recordHandler.sendMessageDelayed(m1, 10);
					Log.v("zwh", "MotionEvent.ACTION_UP");
				}
				Log.v("zwh", "event.getAction()>>" + event.getAction());
				// Returning true keeps this button receiving the rest of the gesture, including
				// the matching ACTION_UP.
				return true;

			}
		});
		// Created after the listener is set, but the listener only uses it on touch events, which
		// the main thread dispatches after onCreate returns.
		recordHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RECORD_END:
					// The null check makes repeated RECORD_END messages harmless: only the first
					// one frees the recorder.
					if (m_recorder != null) {
						isstartRec = false;
						m_recorder.free();
						m_recorder = null;
						soundView.setBackgroundResource(R.drawable.sound01);
						touch_speak.setText(getString(R.string.click_and_speak));
						touch_speak.setBackgroundResource(R.drawable.voicecontrol);
						Log.v("zwh", "RECORD_END");
					}
					break;
				case DB: {
					// Four meter images chosen by the summed amplitude, from quiet below 1300 to
					// loud above 2500.
					if (dB < 1300) {
						soundView.setBackgroundResource(R.drawable.sound01);
						Log.v("zwh", "db1");
					}
					if ((dB > 1300) && (dB < 1500)) {
						soundView.setBackgroundResource(R.drawable.sound02);
						Log.v("zwh", "db2");
					}
					if ((dB > 1500) && (dB < 2500)) {
						soundView.setBackgroundResource(R.drawable.sound03);
						Log.v("zwh", "db3");
					}
					if ((dB > 2500)) {
						soundView.setBackgroundResource(R.drawable.sound04);
						Log.v("zwh", "db4");
					}
					break;
				}
				// BTN_OK from an alert re-initializes device search and opens the connection setup
				// screen.
				case BTN_OK:
					SearchDeviceService.InitDevice(VoiceControlActivity.this);
					Intent intent = new Intent();
					intent.setClass(VoiceControlActivity.this, ConnectSetupActivity.class);
					startActivity(intent);
					break;
				case IP_ERR:
					alert at = new alert(VoiceControlActivity.this, recordHandler, getString(R.string.warmTips),
							getString(R.string.IP_err), BTN_OK, BTN_CANCAL_IP_ERR);
					at.show();
					break;
				// Posted by the socket thread when the connect to the device fails.
				case SOCKET_ERR:
					Toast.makeText(getApplicationContext(), getString(R.string.voice_connect_err), Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	@Override
	protected void onPause() {
		// sendVoiceRecord is a remote call, so the stop command and the audio teardown run on a
		// new thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendVoiceRecord("stop");
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				// A running recorder thread owns audioRecord: it stops it, releases it and closes its
				// socket itself once told to end.
				Saudioclient recorder = m_recorder;
				if (recorder != null) {
					recorder.m_keep_running = false;
				} else if (audioRecord != null) {
					if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						try {
							audioRecord.stop();
							audioRecord.release();
							audioRecord = null;
							Log.d("aaaaa", "OnPause==>RECORDSTATE_RECORDING");

						} catch (IllegalStateException e) {
							Log.e("aaaaa", "IllegalStateException-->" +e);

						}
					}
				}
			}
		}).start();
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True only when Wi-Fi is connected or still connecting; any other state gives false.
	 */
	public boolean checkNetworkInfo() {
		boolean isWifiConn;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		isWifiConn = wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
		return isWifiConn;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (RemoteControlMainActivity.iService != null) {
			try {

				// Ends the remote service's TV connection whenever this screen is destroyed.
				RemoteControlMainActivity.iService.disconnectFromTv();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The meter thread and the DB poster loop only while this holds.
	 */
	boolean isstartRec = false;
	Handler recordHandler = null;
	/**
	 * True when no silence-triggered RECORD_END is pending; checkDBThread clears it when it
	 * schedules one and sets it again when speech cancels it.
	 */
	boolean exitflag = true;
	/**
	 * Summed mean amplitude from checkDBThread, not a logarithmic level; the DB case of
	 * recordHandler reads it.
	 */
	int dB = 0;

	/**
	 * The constructor runs on the UI thread and prepares the socket and meters; run() streams
	 * audio until m_keep_running is cleared by free(), by onPause or by a socket failure.
	 */
	class Saudioclient extends Thread {
		Socket socket;
		volatile OutputStream outputStream = null;
		String Ip = "";
		volatile boolean m_keep_running = true;

		public Saudioclient() {
			isstartRec = true;
			if (RemoteControlMainActivity.iService != null) {
				try {
					// A null IP aborts setup: both flags are cleared, and neither the socket nor
					// the meter threads start.
					Ip = RemoteControlMainActivity.iService.getDeviceIp();
					Log.v("zwh", "IP===" + Ip);
					if (Ip == null) {
						m_keep_running = false;
						isstartRec = false;
						return;
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					// Both connection types open the same TCP connection to port 4332 on a
					// separate thread, because Android forbids network I/O on the main thread,
					// where this constructor runs.
					if (RemoteControlMainActivity.iService.getConnectionType() == 1) {
						// 连接类型为1时，分线程去连接tcp
						new Thread(new Runnable() {

							@Override
							public void run() {

								try {

									socket = new Socket(Ip, 4332);
									// The timeout governs socket reads; outputStream stays null
									// until the connect succeeds, and run() checks for that before
									// each write.
									socket.setSoTimeout(5000);
									outputStream = socket.getOutputStream();

								} catch (UnknownHostException e) {
									// A failed connect stops the recorder loop and the meters, and
									// asks the UI to show the connection error toast.
									m_keep_running = false;
									isstartRec = false;
									e.printStackTrace();
									Message m1 = Message.obtain(recordHandler, SOCKET_ERR);
									recordHandler.sendMessage(m1);
									e.printStackTrace();

								} catch (IOException e) {
									m_keep_running = false;
									isstartRec = false;
									Message m1 = Message.obtain(recordHandler, SOCKET_ERR);
									recordHandler.sendMessage(m1);
									e.printStackTrace();

								}

							}
						}).start();
					} else {
						new Thread(new Runnable() {

							@Override
							public void run() {

								try {

									socket = new Socket(Ip, 4332);
									socket.setSoTimeout(5000);
									outputStream = socket.getOutputStream();

								} catch (UnknownHostException e) {
									m_keep_running = false;
									isstartRec = false;
									e.printStackTrace();
									Message m1 = Message.obtain(recordHandler, SOCKET_ERR);
									recordHandler.sendMessage(m1);
									e.printStackTrace();

								} catch (IOException e) {
									m_keep_running = false;
									isstartRec = false;
									Message m1 = Message.obtain(recordHandler, SOCKET_ERR);
									recordHandler.sendMessage(m1);
									e.printStackTrace();

								}

							}
						}).start();
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
			// The meters start even while the socket is still connecting; both stop once
			// isstartRec goes false.
			Thread checkDB = new Thread(new checkDBThread());
			checkDB.start();
			Thread getDB = new Thread(new changeDB());
			getDB.start();

			Log.v("zwh", "start Thread");

		}

		/**
		 * Clears the run flag, then sleeps one second on the calling thread so run() can leave its
		 * loop and release audioRecord; from the handlers, that caller is the UI thread.
		 */
		public void free() {
			m_keep_running = false;

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.d("sleep exceptions...\n", "");
			}

		}

		public void run() {
			try {

				byte[] readBuffer = new byte[640];
				audioRecord.startRecording();// 开始录制
				while (m_keep_running) {
					int length = audioRecord.read(readBuffer, 0, 640); // 640
					readLength = length;
					// This assigns the same array, not a copy, so the meter may scan it while the
					// next read overwrites it.
					BufferForUI = readBuffer;
					// Only positive, even lengths are sent, so a 16-bit sample is never split.
					// Error codes and empty reads are skipped, and so are reads before the socket
					// (opened on its own thread) is connected.
					if (length <= 0 || length % 2 != 0 || outputStream == null) {
						continue;
					} else {
						outputStream.write(readBuffer, 0, length);
					}
				}

				// On a normal exit the recorder thread releases the microphone and closes the
				// socket itself.
				audioRecord.stop();
				audioRecord.release();// 释放资源
				audioRecord = null;
				outputStream.close();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
				// 出错时也释放录音并关闭socket
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts DB to recordHandler every 150 ms while isstartRec holds, refreshing the meter image
	 * about six to seven times a second.
	 */
	class changeDB extends Thread {
		@Override
		public void run() {
			while (isstartRec) {
				try {

					Message m2 = Message.obtain(recordHandler, DB);
					recordHandler.sendMessage(m2);
					Thread.sleep(150);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loops without sleeping while isstartRec holds, turning BufferForUI into a level and ending
	 * the session after quiet that follows speech.
	 */
	class checkDBThread implements Runnable {

		public checkDBThread() {
			super();
		}

		/**
		 * Becomes true at the first reading above dbThreshold and stays true; until then, quiet
		 * readings are only stored.
		 */
		boolean recording = false;
		float[] tempFloatBuffer = new float[3];

		public void run() {
			while (isstartRec) {
				float totalAbsValue = 0.0f;
				short sample = 0;
				for (int i = 0; i < 640; i += 2) {
					// Low byte first: each byte pair forms a signed little-endian 16-bit sample.
					// With readLength 640, each of the 320 samples is divided by 320, so the total
					// is the mean absolute sample.
					sample = (short) ((BufferForUI[i] & 0xFF) | (BufferForUI[i + 1] << 8));
					if (readLength >= 2)
						totalAbsValue += Math.abs(sample) / (readLength / 2f);

				}
				// tempIndex advances only in the quiet, not-yet-recording branch, so after speech
				// the same slot is overwritten and the sum mixes one fresh reading with two older
				// ones; three readings of 600 sum to 1800, which is not above the threshold.
				tempFloatBuffer[tempIndex % 3] = totalAbsValue;
				float temp = 0.0f;
				for (int j = 0; j < 3; j++) {
					temp += tempFloatBuffer[j];
				}
				dB = (int) temp;
				Log.v("zwh", "dB:" + temp);

				if (temp >= 0 && temp <= dbThreshold && !recording) {
					tempIndex++;
					continue;
				}
				// Loud input cancels a pending silence end and marks none as pending.
				if (temp > dbThreshold) {
					if (!recording) {
						recording = true;
					}
					if (!exitflag) {
						recordHandler.removeMessages(RECORD_END);
						exitflag = true;
					}
				}
				// Quiet after speech schedules RECORD_END one second later, only once; a sum above
				// the threshold within that second cancels it, otherwise the recorder stops.
				if (temp >= 0 && temp <= dbThreshold) {
					if (recording) {
						if (exitflag) {
							exitflag = false;
							recordHandler.removeMessages(RECORD_END);
							Message m1 = Message.obtain(recordHandler, RECORD_END);
							recordHandler.sendMessageDelayed(m1, 1000);
						}
					}
				}
			}

		}
	}

}
