/*
 * Supplies the tiles of a grid: a title list and a list of drawable resource ids, read in parallel
 * by position. getCount depends only on the titles. getView inflates one of two tile layouts
 * depending on the screen width and caches the child views in a ViewHolder stored as the view's
 * tag. It then sets a fixed text colour per position, the title and the icon.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyMainAdapter extends BaseAdapter {

	private Context context;  
	private LayoutInflater inflater;
	private ArrayList<String> arrayTitles;
	private ArrayList<Integer> arrayDrawables;
	
	private ArrayList<Bitmap> allBitmap = null;
	private int apps_icons[] = new int[] { 
			R.drawable.mediashare_image1,
			R.drawable.tx_vedioimage1,
			R.drawable.remotecontrol_image1,
			R.drawable.kg_image1,
			R.drawable.tv_return_image,
			R.drawable.intergame_image1,
			R.drawable.vedio_image1,
			R.drawable.kupan_image1 };
	
	/**
	 * The lists are not copied, so later changes to them show up on the next getView.
	 * arrayDrawables needs at least as many entries as arrayTitles, because both are indexed by
	 * the same position.
	 */
	public MyMainAdapter(Context context,ArrayList<String> arrayTitles,ArrayList<Integer> arrayDrawables) {
		this.context = context;
		this.arrayTitles = arrayTitles;
		this.arrayDrawables = arrayDrawables;
		inflater = LayoutInflater.from(this.context);

	}

	@Override
	public int getCount() {
		// Null or empty titles give a count of 0, so the grid asks for no views and arrayDrawables
		// is never read.
		if (arrayTitles != null && arrayTitles.size() > 0) {
			return arrayTitles.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// The position is not range-checked, and ArrayList.get throws IndexOutOfBoundsException
		// outside 0..size-1.
		return arrayTitles != null ? arrayTitles.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewholder;
		// A new view is inflated only when no recycled view is passed in. A recycled view already
		// carries its ViewHolder as its tag, which avoids repeating findViewById.
		if (convertView == null) {
			viewholder = new ViewHolder();
			// The layout is chosen only at inflate time. A width of exactly 720 pixels uses
			// gridview_item; every other width, wider or narrower, uses gridview_item_low.
			if(getScreenWidth() == 720){
				convertView = inflater.inflate(R.layout.gridview_item, null);
			}else{
				convertView = inflater.inflate(R.layout.gridview_item_low, null);
			}
			viewholder.textview = (TextView) convertView
					.findViewById(R.id.gridview_item_text);
			viewholder.imageview = (ImageView) convertView
					.findViewById(R.id.gridview_item_image);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		// Positions 0 to 6 get fixed colours, and positions 3 and 5 share intergame_color.
		// Position 7 and beyond set no colour, so a recycled view keeps the colour left by its
		// previous position.
		if(position == 0){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.mediashare_color));
		}else if(position == 1){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.tvremote_color));
		}else if(position == 2){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.tvreturn_color));
		}else if(position == 3){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.intergame_color));
		}else if(position == 4){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.kwktv_color));
		}else if(position == 5){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.intergame_color));
		}else if(position == 6){
			viewholder.textview.setTextColor(context.getResources().getColor(R.color.nfc_color));
		}
		viewholder.textview.setText(arrayTitles.get(position));
		viewholder.imageview.setImageResource(arrayDrawables.get(position));

		return convertView;
	}

	public class ViewHolder {
		TextView textview;
		ImageView imageview;
	}
	 /**
	  * context is cast to Activity, so the adapter must be built with an Activity, or this throws
	  * ClassCastException. The metrics are read again on every call, which happens once per
	  * inflate.
	  */
	 public int getScreenWidth(){  
	        DisplayMetrics dm = new DisplayMetrics();  
	        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	        int screenWidth = dm.widthPixels;  
	        Log.e("zwh","screenWidth:" + screenWidth);
	        return screenWidth;  
	    }
}
