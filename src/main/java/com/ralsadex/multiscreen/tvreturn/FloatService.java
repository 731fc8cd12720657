/*
 * Puts a small overlay window over other apps, but only if some running task has
 * VideoPlayerActivity as its top activity. The user can drag the overlay's main button, and a tap
 * on it fans out three child buttons. onCreate inflates the layout and finds its views once.
 * createView then adds the window and setOnlistener wires the handlers, always in that order,
 * while isFloatViewShown keeps onStart from adding the window again. The touch handler stores
 * screen points in shared fields that updateViewPosition and showImg read, and each child button
 * sends its key code on a new thread.
 */
package com.ralsadex.multiscreen.tvreturn;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.CrashApplication;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.util.List;

/**
 * Shows a draggable floating button over other apps only while a task has VideoPlayerActivity on
 * top. Its three child buttons send key codes through
 * VideoPlayerActivity.rcc.
 */
public class FloatService extends Service {
	/**
	 * isTVReturnRunning compares this exact name with each running task's top activity class name.
	 */
	private static final String TVRETURN_CLASS_NAME = "com.ralsadex.multiscreen.tvreturn.VideoPlayerActivity";
	private static final String TVRETURN_BASE_CLASS_NAME = "com.ralsadex.multiscreen.tvreturn.MainActivity";
	
	WindowManager wm = null;
	WindowManager.LayoutParams wmParams = null;
	private float mTouchStartX; 		      // 按下时触摸点在悬浮框内的X坐标  
	private float mTouchStartY;               // 按下时触摸点在悬浮框内的Y坐标  
	private float StartX;                     // 存储拖动事件发生的X坐标  
	private float StartY;                     // 存储拖动事件发生的Y坐标  
	private float x;                          // 触摸点当前的屏幕X坐标  
	private float y;   
	private Animation animation;
	private RelativeLayout group;
	private RelativeLayout click;
	ImageButton img1,menuBtn,homeBtn,backBtn;
	RelativeLayout layout;
	TextView tx,tx1;
	private int dx, dy, lastX, lastY;// 记录移动的最后的位置
	int state, index;
	View view,view1;
	/**
	 * Set once the view has been attached; adding an already attached view to the window manager a
	 * second time would fail.
	 */
	private boolean isFloatViewShown = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Inflated with no parent because it becomes the root of its own overlay window; it is
		// created even when no window is shown, so onStart can attach it later.
		view = LayoutInflater.from(this).inflate(R.layout.floating, null);
		group = (RelativeLayout)view.findViewById(R.id.button);      
		click = (RelativeLayout)view.findViewById(R.id.mainbutton);      
		menuBtn = (ImageButton) view.findViewById(R.id.menuBtn);
		img1 = (ImageButton) view.findViewById(R.id.img1);
		homeBtn=(ImageButton) view.findViewById(R.id.homeBtn);
		backBtn=(ImageButton) view.findViewById(R.id.backBtn);
		// Same container id as group; layout is the one that showImg shows and hides.
		layout=(RelativeLayout) view.findViewById(R.id.button);
		// When the check fails, wm stays null and no listeners are set until a later onStart
		// passes the check.
		if(isTVReturnRunning())
		{
			createView();
			setOnlistener();
			isFloatViewShown = true;
		}
		Log.e("zxs_test", "onCreate in FloatService");
	}
	
	private void createView()
	{
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wmParams = ((CrashApplication) getApplication()).getMywmParams();
		// TYPE_PHONE places the window above normal app windows. NOT_FOCUSABLE leaves key input
		// with the app underneath, and NOT_TOUCH_MODAL lets touches outside the overlay reach the
		// windows behind it.
		wmParams.type = LayoutParams.TYPE_PHONE;
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE; 
		wmParams.flags |= LayoutParams.FLAG_NOT_TOUCH_MODAL; 
		// Laid out in the whole screen (not below the status bar), top-left gravity makes x and y
		// absolute screen offsets, as the raw touch points that updateViewPosition uses.
		wmParams.flags |= LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Starting offset of 60 px from the top-left corner.
		wmParams.x = 60;
		wmParams.y = 60;
		// The window wraps its content, so showing or hiding the child container changes the
		// window's size.
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;      
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		//支持透明
		wmParams.format = PixelFormat.RGBA_8888;
		wm.addView(view, wmParams);
		// The child buttons start hidden, and the first tap in showImg reveals them.
		layout.setVisibility(View.GONE);
	}
	
	private void setOnlistener()
	{
		img1.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw coordinates are relative to the screen, while getX/getY are relative to
				// img1; updateViewPosition needs both.
				x = event.getRawX();  
		        y = event.getRawY(); 
		        switch(event.getAction())
		        {
		        case MotionEvent.ACTION_DOWN:
		        	StartX = x;  
			        StartY = y;  
			        // Remembering where the finger sits inside the button keeps that point under
			        // the finger while dragging; for example, raw (300,400) with a local (20,30)
			        // puts the window at (280,370).
			        mTouchStartX = event.getX();              
			        mTouchStartY = event.getY();
			        break;
		        case MotionEvent.ACTION_MOVE:
		        	updateViewPosition(); 
		        	break;
		        case MotionEvent.ACTION_UP:
		        	// The final position is applied first, and then showImg decides whether the
		        	// gesture was a tap.
		        	updateViewPosition();  
		            // 此处为点击事件的处理，若 拖动也相对xy轴移动了（相对位移小于5),即全当作点击事件处理。  
		            showImg(); 
		            mTouchStartX = mTouchStartY = 0;  
		            break;
		        }
				// Consuming every event makes img1 receive MOVE and UP, so taps are detected here
				// rather than by a click listener.
				return true;
			}
		});
		menuBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click starts its own thread so sendKeyCode runs off the UI thread; rcc is
				// checked when the thread runs, and a null rcc sends nothing.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (VideoPlayerActivity.rcc != null) {
							VideoPlayerActivity.rcc.sendKeyCode(Constant.SUBMENU);
						}
					}
				}).start();
			}
		});
		
		homeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (VideoPlayerActivity.rcc != null) {
							VideoPlayerActivity.rcc.sendKeyCode(Constant.HOME);
						}
					}
				}).start();
			}
		});
		
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (VideoPlayerActivity.rcc != null) {
							VideoPlayerActivity.rcc.sendKeyCode(Constant.BACK);
						}
					}
				}).start();
			}
		});
	}

	public void showImg() {
		// A release counts as a tap only when both raw axes moved less than 5 px since
		// ACTION_DOWN: down at (100,100) and up at (104,97) opens the buttons, but up at (105,100)
		// does not. While the buttons are shown, the else branch closes them on any release,
		// whether a tap or a drag.
		if (((Math.abs(x - StartX) < 5) && (Math.abs(y - StartY) < 5))&&!layout.isShown()) {
			layout.setVisibility(View.VISIBLE);
			Animation anima=new ScaleAnimation(1.0f,1.1f,1.0f,1.1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			anima.setDuration(600);
			anima.setRepeatCount(1);
			img1.startAnimation(anima);
			// Each button slides by its own offset, (127,127), (180,0) and (0,180), and
			// animTranslate shifts the button's layout by the same w,h at the end so it stays
			// there.
			menuBtn.startAnimation(animTranslate(0, 127, 0, 127, menuBtn, 127, 127));
			homeBtn.startAnimation(animTranslate(0, 180, 0, 0, homeBtn, 180, 0));
			backBtn.startAnimation(animTranslate(0, 0, 0, 180, backBtn, 0, 180));
		} else if(layout.isShown()){
			Animation anima=new ScaleAnimation(1.0f,1.1f,1.0f,1.1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			anima.setDuration(600);
			anima.setRepeatCount(1);
			img1.startAnimation(anima);
			// These are the reverse slides; each button is hidden when its own animation ends.
			menuBtn.startAnimation(animTranslateback(127, 0, 127, 0, menuBtn));
			homeBtn.startAnimation(animTranslateback(180, 0, 0, 0, homeBtn));
			backBtn.startAnimation(animTranslateback(0, 0, 180, 0, backBtn));
			layout.setVisibility(View.GONE);
		}
	}
	
	private Animation animTranslateback(int xfrom, int xto, int yfrom, int yto,
			final ImageButton img) {
		// When the width is 1080, every distance is scaled by 1.5, so 127 becomes 190.5 and 180
		// becomes 270; any other width uses the raw values.
		if(VideoPlayerActivity.width == 1080){
			animation = new TranslateAnimation(xfrom * 1.5f, xto * 1.5f, yfrom * 1.5f, yto * 1.5f);
			animation.setDuration(600);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					img.setVisibility(View.GONE);
				}
			});
		}else{
			animation = new TranslateAnimation(xfrom, xto, yfrom, yto);
			animation.setDuration(600);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					img.setVisibility(View.GONE);
				}
			});
		}
		// The field animation is overwritten on each call, so it holds only the most recently
		// built animation.
		return animation;
	}
	
	protected Animation animTranslate(int xfrom,int xto,int yfrom,
			int yto,final ImageButton img, final int w, final int h) {
		if(VideoPlayerActivity.width==1080){
			// The button is made visible before its slide starts so the movement can be seen.
			img.setVisibility(View.VISIBLE);
			animation=new TranslateAnimation(xfrom * 1.5f, xto * 1.5f, yfrom * 1.5f, yto * 1.5f);
			animation.setDuration(600);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
					
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The (int) cast truncates, so 127*1.5=190.5 moves the bounds by 190 px, half
					// a pixel short of where the slide ended.
					img.layout(img.getLeft() + (int)(w*1.5f), img.getTop() + (int)(h*1.5f), img.getRight() + (int)(w*1.5f), img.getBottom() + (int)(h*1.5f));
				}
			});
		}else{
			img.setVisibility(View.VISIBLE);
			animation=new TranslateAnimation(xfrom, xto, yfrom, yto);
			animation.setDuration(600);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
					
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// A TranslateAnimation only draws the view displaced, so without this the
					// button would jump back to its starting bounds when the slide ends.
					img.layout(img.getLeft() + w, img.getTop() + h, img.getRight() + w, img.getBottom() + h);
				}
			});
		}
	return animation;
	}
	
	private void updateViewPosition(){        
		//更新浮动窗口位置参数  
        wmParams.x=(int)(x-mTouchStartX);  
        wmParams.y=(int)(y-mTouchStartY);  
        // This needs wm and the attached view from createView; the touch listener that calls it is
        // only set after createView.
        wm.updateViewLayout(view, wmParams);        
	}
	
	/**
	 * This runs on every start request and checks again, so the overlay can still appear if
	 * VideoPlayerActivity was not on top when the service was created.
	 */
	public void onStart(Intent intent, int startId){
		Log.e("zxs_test", "onStart in FloatService");
		if(isTVReturnRunning() && !isFloatViewShown)
		{
			createView();
			setOnlistener();
			isFloatViewShown = true;
		}
		super.onStart(intent, startId);
	}
	
	public void onDestroy()
	{
		Log.e("zxs_test", "onDestroy in FloatService");
		if (wm != null) {
			// wm is set only in createView, so a service that never showed the overlay removes
			// nothing.
			wm.removeView(view);
		}
		super.onDestroy();
	}
	
	private boolean isTVReturnRunning()
	{
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);  
	    // At most 100 tasks are examined, and any one with the player class on top is enough.
	    List<RunningTaskInfo> list = am.getRunningTasks(100);
	    for (RunningTaskInfo info : list) {
	        if (info.topActivity.getClassName().equals(TVRETURN_CLASS_NAME)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
}
