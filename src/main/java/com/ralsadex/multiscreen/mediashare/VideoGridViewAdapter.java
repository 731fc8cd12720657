/*
 * Backs a grid with one cell per video, reusing inflated cells through a holder kept in each
 * view's tag. Thumbnails are looked up by position in a separate bitmap list, so a shorter list, a
 * null entry or a recycled bitmap shows the default picture instead.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.mediashare.Load_Media.Video_Class;

import java.util.ArrayList;

/**
 * One cell per video: its thumbnail (thumbs.get(i), the default video picture when missing or
 * recycled) and its name. thumbs and videos are parallel lists.
 */
public class VideoGridViewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Bitmap> thumbs;
	private ArrayList<Video_Class> videos;

	public VideoGridViewAdapter(Context context, ArrayList<Bitmap> thumbs,
			ArrayList<Video_Class> videos) {
		this.context = context;
		this.thumbs = thumbs;
		this.videos = videos;
	}

	@Override
	public int getCount() {
		// A null video list shows an empty grid; the size of thumbs does not affect the count.
		return videos == null ? 0 : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with an item if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// With a null parent, the layout_* attributes of the item's root are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.viewitem, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			holder.text = (TextView) convertView.findViewById(R.id.item_text);
			// The holder is stored once, so later binds of a reused cell skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Bitmap bm = null;
		if (thumbs != null && position < thumbs.size())
			bm = thumbs.get(position);
		// Drawing a recycled bitmap throws, so a recycled one falls back like a missing one.
		if (bm != null && !bm.isRecycled()) {
			holder.image.setImageBitmap(bm);
		} else {
			holder.image.setImageResource(R.drawable.default_video);
		}
		// Set on every bind, so a reused cell shows its text whatever state it came in with.
		holder.text.setVisibility(View.VISIBLE);
		holder.text.setText(videos.get(position).getName());
		return convertView;
	}

	private static final class ViewHolder {
		ImageView image;
		TextView text;
	}
}
