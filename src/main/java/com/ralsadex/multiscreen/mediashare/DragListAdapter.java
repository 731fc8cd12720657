/*
 * Shows a music playlist: each milist item in the caller's list is bound to a recycled row with a
 * thumbnail, a song name and a singer. getView caches a row's three child views in a ViewHolder on
 * its tag, and thumbnails go through the image loader made in the constructor.
 */
package com.ralsadex.multiscreen.mediashare;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.loadmusicimage.LoadImageState;
import com.ralsadex.multiscreen.loadmusicimage.MyImageLoader;
import com.ralsadex.multiscreen.music_player.milist;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表的适配器类
 *
 */
public class DragListAdapter extends BaseAdapter{
	private Context context=null;
	private LayoutInflater  inflater=null;
	/**
	 * Replaced by the caller's list in the constructor, so getCount and getView read that same
	 * list object, not a copy.
	 */
	List<milist> mlist_i = new ArrayList<milist>();
	private MyImageLoader imageLoader = null;
	public class ViewHolder {
		ImageView image_thumbs;
		TextView music_name;
		TextView music_songer;
	}
	 /**
	  * ctx must be an Activity whenever some item has a thumbnail, because getView casts it for
	  * the image loader.
	  */
	 public DragListAdapter(Context ctx,List<milist> mlist) {
		 context = ctx;
		 inflater = LayoutInflater.from(context);
		 mlist_i=mlist;
		 imageLoader = new MyImageLoader(ctx);
	}
	 
	@Override
	public int getCount() {
		return mlist_i.size();
	}
	@Override
	public Object getItem(int position) {
		return mlist_i.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder ;
		// A row is inflated only when none is recycled; a recycled row brings its ViewHolder back
		// in its tag.
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = inflater.inflate(R.layout.music_listitem, null);
			viewholder.image_thumbs = (ImageView) convertView.findViewById(R.id.music_image);
			viewholder.music_name = (TextView) convertView.findViewById(R.id.music_name);
			viewholder.music_songer = (TextView) convertView.findViewById(R.id.music_songer);
			convertView.setTag(viewholder);
		}else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		// Items with no thumbnail get the default drawable directly; others go to the loader with
		// that default set first, and the loader's callbacks do nothing.
		if (mlist_i.get(position).getThrumbnails()==null) {
			viewholder.image_thumbs.setImageResource(R.drawable.music_default);
		}else{
			imageLoader.setImageDrawableId(R.drawable.music_default);
			imageLoader.DisplayImage(mlist_i.get(position).getThrumbnails(),(Activity)context,viewholder.image_thumbs,new LoadImageState() {
				@Override
				public void loadImageStart() {
				}
				@Override
				public void loadImageEnd() {
				}
				@Override
				public void loadImageError() {
				}
			});
		}
		
		
		// A missing name or singer shows "unknown", so a recycled row never keeps the previous
		// item's text.
		if (mlist_i.get(position).getMusicname()==null) {
			viewholder.music_name.setText("unknown");
		}else {
			viewholder.music_name.setText(mlist_i.get(position).getMusicname());
		}
		if (mlist_i.get(position).getSonger()==null) {
			viewholder.music_songer.setText("unknown");
		}else {
			viewholder.music_songer.setText(mlist_i.get(position).getSonger());
		}
		return convertView;
	}
 
}
