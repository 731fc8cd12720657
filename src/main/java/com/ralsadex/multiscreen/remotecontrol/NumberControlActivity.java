/*
 * Shows a ten-key number pad and forwards each tap as an integer key code through the static
 * service handle `RemoteControlMainActivity.iService`. `onCreate` logs the display size, inflates
 * the layout, then calls `numberbutton`, which finds the ten image views. To each view it attaches
 * a click listener that sends that key's code and a touch listener that shows a pressed image
 * while the finger is down. The touch listeners return false, so the view's normal handling still
 * runs and the click fires on release. Keys 1 to 9 send their own digit, and the zero key sends
 * 10.
 */
package com.ralsadex.multiscreen.remotecontrol;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.multiscreen.interactive.oversea.R;

public class NumberControlActivity extends Activity {
	
	private static final String TAG = "RC_Number";
	
	/**
	 * The ten key views are assigned in `numberbutton` and read again inside the touch listeners
	 * to swap backgrounds, so they stay null until `onCreate` has run.
	 */
	private ImageView btn_1;
	private ImageView btn_2;
	private ImageView btn_3;
	private ImageView btn_4;
	private ImageView btn_5;
	private ImageView btn_6;
	private ImageView btn_7;
	private ImageView btn_8;
	private ImageView btn_9;
	private ImageView btn_0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The display metrics are only written to the log; nothing in the layout or the key
		// handling is sized from them.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		Log.v("zwh", "height>>" + metric.heightPixels);
		Log.v("zwh", "width>>" + metric.widthPixels);
		// The layout must be set before `numberbutton` runs, because `findViewById` searches the
		// current content view; called earlier, every lookup would return null and the first
		// `setOnClickListener` would throw.
		setContentView(R.layout.numbercontrol);
		
		numberbutton();
	}
	
	/**
	 * Decodes a drawable resource with `inSampleSize` set to `simplesize`, so the bitmap is
	 * downsampled as it is read; for example, 2 gives half the width and half the height, which is
	 * a quarter of the pixels, and 1 decodes at full size.
	 */
	private Bitmap DecodeResourceImage(int id, int simplesize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = simplesize;
		return BitmapFactory.decodeResource(getResources(), id, opt);
	}
	
	private void numberbutton() {
		btn_1 = (ImageView) findViewById(R.id.imageView1);
		btn_2 = (ImageView) findViewById(R.id.imageView2);
		btn_3 = (ImageView) findViewById(R.id.imageView3);
		btn_4 = (ImageView) findViewById(R.id.imageView4);
		btn_5 = (ImageView) findViewById(R.id.imageView5);
		btn_6 = (ImageView) findViewById(R.id.imageView6);
		btn_7 = (ImageView) findViewById(R.id.imageView7);
		btn_8 = (ImageView) findViewById(R.id.imageView8);
		btn_9 = (ImageView) findViewById(R.id.imageView9);
		// The tenth view in the layout, `imageView10`, is the zero key, so the view ids run 1 to
		// 10 rather than 0 to 9.
		btn_0 = (ImageView) findViewById(R.id.imageView10);
		RemoteControlMainActivity service = new RemoteControlMainActivity();
		

		
		btn_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_1 has been clicked~");
				try {
					// `iService` is a static field on another activity and may be null, for
					// example before the remote service is connected; in that case the tap is
					// logged but no key is sent.
					if (RemoteControlMainActivity.iService != null) {
						// Sends key code 1 across the binder interface, which is why the call can
						// throw `RemoteException`.
						RemoteControlMainActivity.iService.sendKeyAction(1);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		btn_1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v("zwh2", "getAction>>" + event.getAction());
				
				// On touch down, the pressed-state image is set as the background behind the key
				// image, giving visual feedback before the click fires.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_1.setBackgroundResource(R.drawable.number1a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					// A background resource id of 0 removes the background, restoring the
					// unpressed look on release.
					btn_1.setBackgroundResource(0);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_1.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent>>3");
				}
				// Returning false leaves the event unconsumed, so the `ImageView`'s own touch
				// handling still runs and turns the down/up pair into the `onClick` above;
				// returning true would suppress the click.
				return false ;
			}
		});
		
		btn_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_2 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(2);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		// Same highlight logic as key 1, but with this key's pressed image and without logging
		// every action.
		btn_2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_2.setBackgroundResource(R.drawable.number2a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_2.setBackgroundResource(0);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_2.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
				return false ;
			}
		});
		
		btn_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_3 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(3);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		btn_3.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_3.setBackgroundResource(R.drawable.number3a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_3.setBackgroundResource(0);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_3.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		// Keys 4 to 9 repeat the same two-listener pattern; only the key code sent and the pressed
		// drawable differ, so a change to one key's behaviour has to be repeated for each.
		btn_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_4 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(4);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_4.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_4.setBackgroundResource(R.drawable.number4a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_4.setBackgroundResource(0);
				}
				else  if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_4.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		btn_5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_5 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(5);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_5.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_5.setBackgroundResource(R.drawable.number5a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_5.setBackgroundResource(0);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_5.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		btn_6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_6 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(6);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_6.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_6.setBackgroundResource(R.drawable.number6a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_6.setBackgroundResource(0);
				}
				else  if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_6.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		// The key code passed to `sendKeyAction` is the digit shown on this key, 7.
		btn_7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_7 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(7);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_7.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_7.setBackgroundResource(R.drawable.number7a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_7.setBackgroundResource(0);
				}
				else   if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_7.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		btn_8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_8 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(8);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_8.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_8.setBackgroundResource(R.drawable.number8a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_8.setBackgroundResource(0);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_8.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		// Key 9 is the last key whose code equals its digit.
		btn_9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_9 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						RemoteControlMainActivity.iService.sendKeyAction(9);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_9.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_9.setBackgroundResource(R.drawable.number9a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_9.setBackgroundResource(0);
				}
				else   if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_9.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
		
		btn_0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_0 has been clicked~");
				try {
					if (RemoteControlMainActivity.iService != null) {
						// The zero key sends 10, not 0, continuing the 1 to 10 sequence of the
						// view ids; a change here alters what the receiving side gets for zero.
						RemoteControlMainActivity.iService.sendKeyAction(10);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		// The zero key's touch handling matches the others and uses the `number0a` pressed image.
		btn_0.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn_0.setBackgroundResource(R.drawable.number0a);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btn_0.setBackgroundResource(0);
				}
				else    if(event.getAction() == MotionEvent.ACTION_CANCEL){
					btn_0.setBackgroundResource(0);
					Log.e("zwh2", "MotionEvent2>>4");
				}
		
				return false ;
			}
		});
	}

	/**
	 * Only delegates to the superclass. The listeners are not removed here, and the remote service
	 * is neither released nor changed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
