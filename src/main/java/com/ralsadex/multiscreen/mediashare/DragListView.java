/*
 * Lets the user long-press a song row, drag a floating copy of it and send that song to a TV by
 * dropping it near the top of the list. Each intercepted touch-down records the touch point and
 * installs a long-click listener; the long click snapshots the row and starts the drag, putting
 * the copy on screen through the WindowManager. While that copy exists, onTouchEvent takes the
 * moves and the release, moving the copy in onDrag and choosing the send path in onDrop. The drag
 * state lives in fields shared by these steps.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.music_player.milist;

public class DragListView extends ListView {
	private int downX;
	private int downY;
	private int dragPosition; // 拖放项的位置   
	private  int dragSrcPosition; // 被拖放的某项的原位置

	/**
	 * Set to one eighth of the list height when a drag starts; a drop whose y is at or above it
	 * sends the song.
	 */
	private int upScrollBounce; // 向下(上)滚动的距离
	private int downScrollBounce; // 向上(下)滚动的距离
	public static milist m_milist;
	/**
	 * Set to the touch-down point inside the list on each touch-down, then turned into the point
	 * inside the pressed row when the long click starts a drag.
	 */
	private int dragPointX; // 相对于item的横坐标

	private int dragPointY; // 相对于item的纵坐标

	/**
	 * Screen position of the list's origin, taken as raw minus local coordinates of the down
	 * event; adding it turns list coordinates into screen coordinates for the overlay.
	 */
	private int dragOffsetX; // 相对于控件的横坐标

	private int dragOffsetY; // 相对于控件的纵坐标

	private WindowManager windowManager;

	private WindowManager.LayoutParams windowParams;

	private ImageView dragImageView; // 被拖拽项的影像

	private int dragPoint; // 在当前数据项中的位置

	private int dragOffset; // 当前视图和屏幕的距离(这里只使用了y方向上)
	private Context context;
	private Handler hdle;
	SendFile2TV SendMusic=null;
	SendFile2TV_DLNA sendMusic_dlna=null;
	public Handler getHdle() {
		return hdle;
	}
	//用户滑动时认为滑动允许的最小距离
	private int scaledTouchSlop = 0;
	private int FirstVisiblePosition=0;
	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * 拖动执行，在Move方法中执行
	 */
	public void onDrag(int x, int y) {
		if (dragImageView != null) {
			dragImageView.setColorFilter(getResources().getColor(R.color.red));
			windowParams.alpha = 0.8f;

			// Keeps the grab point under the finger: with y 300, a row-relative dragPointY of 50
			// and a list at screen y 200, the copy's top goes to 450.
			windowParams.x = x-dragPointX+dragOffsetX ;
			windowParams.y = y-dragPointY+dragOffsetY ;
			windowManager.updateViewLayout(dragImageView, windowParams);
		} 
		int tempPosition = pointToPosition(x, y);
		if (tempPosition != INVALID_POSITION) { 
			dragPosition = tempPosition;
		}  
	} 
	
	/**
	 * 拖动结束
	 */
	public void onDrop(int x, int y) {
		int tempPosition = pointToPosition(x, y);
		if (tempPosition != INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		if (y < getChildAt(0).getTop()) {
		// 拖动到ListView上面去了
			dragPosition = 0;
		} else if (y > getChildAt(getChildCount() - 1).getBottom()||(y > getChildAt(getChildCount() - 1).getTop()&&x > getChildAt(getChildCount() - 1).getRight())) {
			// 拖动到ListView下面去了
			dragPosition = getAdapter().getCount() - 1;   
		} 
		if (dragPosition < MediaShareActivity.mlist_i.size()) { 
			// The song sent is the one picked up at dragSrcPosition; the target position is only
			// checked against the list size.
			m_milist=MediaShareActivity.mlist_i.get(dragSrcPosition);	  
			String path = m_milist.getMusicpath();
			// Only the top band counts as a send: with a list 800 pixels high the drop must land
			// at y 100 or less, otherwise nothing is sent.
			if(y <= upScrollBounce){	
				// Device type 0 uses SendFile2TV starting at time 0, any other type the DLNA
				// sender; both are given hdle before playing.
				if (SearchDeviceService.getDeviceType()==0) { 
					SendMusic = new SendFile2TV();
					SendMusic.setHdle(hdle);
					SendMusic.PlayOnTVAtTime(path, "music",0);
				}else{
					sendMusic_dlna = new SendFile2TV_DLNA();
					sendMusic_dlna.setHdle(hdle);
					sendMusic_dlna.PlayOnTV(path, "music");
				}
				MainService.music_play_mode=1;		
			} 
		}
	}
	
	/**
	 * 用户的点击事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			return setOnItemLongClickListener(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are treated as a drag only while the overlay exists, and are then consumed. On
		// release the overlay is removed before the drop is handled; a cancelled gesture only
		// removes it.
		if (dragImageView != null && dragPosition != INVALID_POSITION) {
			int action = ev.getAction();
			pointToPosition(dragPointX, dragPointY);
			switch (action) {
			case MotionEvent.ACTION_UP:
				int upX = (int) ev.getX();
				int upY = (int) ev.getY();
				stopDrag();
				onDrop(upX, upY);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
			case MotionEvent.ACTION_MOVE:
				int moveX = (int) ev.getX();
				int moveY = (int) ev.getY();
				onDrag(moveX, moveY);
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public void setHdle(Handler hdle) {
		this.hdle = hdle;
	}
/**
 * 设置列表数据项的长按事件，长按时开始拖动
 */
	public boolean setOnItemLongClickListener(final MotionEvent ev) { 
		// Overloads the listener setter with a MotionEvent: it stores the down coordinates used by
		// the listener below and returns the list's normal interception result.
		downX = dragPointX = (int) ev.getX();    
		
		downY = dragPointY = (int) ev.getY();  
		
		dragOffsetX = (int) (ev.getRawX() - ev.getX());
		
		dragOffsetY = (int) (ev.getRawY() - ev.getY());
		 FirstVisiblePosition=getFirstVisiblePosition();
		setOnItemLongClickListener(new OnItemLongClickListener() { 
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {    	 
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				
				int x = (int) ev.getX();    
				int y = (int) ev.getY();
				// The source row is looked up from the down point, not from the position the
				// listener is given.
				dragPosition = dragSrcPosition = pointToPosition(downX, downY); 
				System.out.println("arg2="+dragPosition);
				if (dragPosition == AdapterView.INVALID_POSITION) { 
					return false;
				}  
				if (dragPosition != MediaShareActivity.mlist_i.size()) { 
					// Child views are numbered from the first visible row, so position 12 with row
					// 10 at the top is child 2.
					ViewGroup itemView = (ViewGroup) getChildAt(dragPosition	- FirstVisiblePosition);
					//相对于item的横坐标
					dragPointX = dragPointX - itemView.getLeft(); 
					//相对于item的纵坐标
					dragPointY = dragPointY - itemView.getTop(); 
					Log.v("zwh", "position: "+dragPosition+"FirstVisible:"+FirstVisiblePosition);
					View dragger = itemView.findViewById(R.id.music_image);
					int leftTolerance = 20;
					pointToPosition(dragPointX, dragPointY);
					 
					// A drag starts only when the row's image view is found and the down x lies no
					// more than 20 pixels left of that image's left edge.
					if (dragger != null && x > dragger.getLeft() - leftTolerance) { 

						upScrollBounce = getHeight() / 8;
						downScrollBounce = getHeight() * 3 / 4; 
						itemView.setDrawingCacheEnabled(true);
						
						Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
						startDrag(bm, y);
					} 
				}
				return false;
			}
		});

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 拖动项初始化
	 */
	public void startDrag(Bitmap bm, int y) { 
		// Removing any earlier overlay first keeps at most one copy on screen.
		stopDrag();

		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP;
		windowParams.x = 0;
		windowParams.y = y - dragPointY + dragOffsetY; 
		windowParams.width = LayoutParams.WRAP_CONTENT;
		windowParams.height = LayoutParams.WRAP_CONTENT; 
		// Not focusable and not touchable, so the overlay never takes the finger's events and they
		// keep reaching this list's onTouchEvent.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;
		
		ImageView imageView = new ImageView(getContext());  
		int width = bm.getWidth();
		// The copy is stretched vertically by 1.3: a 480 by 100 row snapshot becomes 480 by 130.
		int height = (int)( 1.3*bm.getHeight());
		Bitmap new_bm = reSizeBitmap(bm, width,height);
		imageView.setImageBitmap(new_bm);   		
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(imageView, windowParams);

		dragImageView = imageView;

		if (!bm.isRecycled()) {
			bm.recycle();
		}
			
	}
	/**
	 * Scales the whole bitmap to width by height with one Matrix and filtering; the two ratios are
	 * separate, so the aspect ratio is not kept.
	 */
	private Bitmap reSizeBitmap(Bitmap bitmap, float width, float height) {  
		  int bitmapWidth = bitmap.getWidth();  
		  int bitmapHeight = bitmap.getHeight();  
		  float scaleWidth = width / bitmapWidth;  
		  float scaleHeight = height / bitmapHeight;  
	 
		  Matrix matrix= new Matrix();  
	 
		  matrix.postScale(scaleWidth, scaleHeight);
		  return Bitmap.createBitmap(bitmap,0,0,bitmapWidth, bitmapHeight, matrix, true);
		 }  
	/**
	 * 拖动停止
	 */
	public void stopDrag() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

}
