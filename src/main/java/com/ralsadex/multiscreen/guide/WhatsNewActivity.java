/*
 * Runs the first-launch guide: the user swipes through pages in a MyScrollLayout while a row of
 * indicator dots tracks the current page. The scroll layout reports each page change through
 * OnViewChange, and setcurrentPoint moves the marked dot. The current page's dot is the one shown
 * disabled. Any start button hides the guide views, brings MainActivity forward and finishes this
 * activity. onDestroy resets a static flag on MyScrollLayout so it does not carry over to a later
 * guide.
 */
package com.ralsadex.multiscreen.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralsadex.multiscreen.interactive.oversea.MainActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;

public class WhatsNewActivity extends Activity implements OnViewChangeListener {
	private MyScrollLayout mScrollLayout;

	private ImageView[] imgs;

	private int count;

	private int currentItem;

	private Button startBtn1;
	private Button startBtn2;
	private Button startBtn3;
	private Button startBtn4;
	private Button startBtn5;
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;

	private LinearLayout animLayout;

	private LinearLayout pointLLayout;
	private RelativeLayout mainRLayout;

	/**
	 * One listener serves every start button. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
	 * MainActivity instance in the task to the front instead of stacking a new one. finish()
	 * removes the guide from the back stack, so Back does not return to it.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			
			mScrollLayout.setVisibility(View.GONE);
			pointLLayout.setVisibility(View.GONE);

			Intent intent = new Intent(WhatsNewActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	};

	private void initView() 
	{

		// These lookups only work after setContentView, which is why onCreate calls initView after
		// it.
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		mainRLayout = (RelativeLayout) findViewById(R.id.mainRLayout);
		
		startBtn1 = (Button) findViewById(R.id.startBtn1);
		startBtn1.setOnClickListener(onClick);
		
		startBtn2 = (Button) findViewById(R.id.startBtn2);
		startBtn2.setOnClickListener(onClick);
		
		startBtn3 = (Button) findViewById(R.id.startBtn3);
		startBtn3.setOnClickListener(onClick);
		
		startBtn5 = (Button) findViewById(R.id.startBtn5);
		startBtn5.setOnClickListener(onClick);

		// The page count comes from the scroll layout, and child i of pointLLayout is taken as
		// page i's dot. So the dot row must hold at least one ImageView per page; otherwise
		// getChildAt returns null and setEnabled throws.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++)
		{
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}

		// The disabled state marks the current page. Starting on page 0 leaves dot 0 disabled and
		// all others enabled. At least one page is required, or imgs[0] is out of bounds.
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
		
		// The listener is registered last, so a page-change callback always finds imgs and
		// currentItem already set.
		mScrollLayout.SetOnViewChangeListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, so the order here matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);
		initView();
		
	}

	@Override
	public void OnViewChange(int position) 
	{
		 setcurrentPoint(position);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// LastPageLeftMove is static and outlives this activity, so it is cleared here and the
		// next guide instance starts from false.
		MyScrollLayout.LastPageLeftMove = false;
	}

	/**
	 * For example, with currentItem 0 and position 2, dot 0 is enabled again, dot 2 is disabled
	 * and currentItem becomes 2. Positions outside 0..count-1, or equal to the current page,
	 * change nothing.
	 */
	private void setcurrentPoint(int position) 
	{
		if (position < 0 || position > count - 1 || currentItem == position) 
		{
			return;
		}
		imgs[currentItem].setEnabled(true);

		imgs[position].setEnabled(false);
		currentItem = position;
	}
}
