/*
 * Builds a list of folders or files from a map of file paths to their parent folders, for the
 * picture, music and video screens. The constructor copies the matching map entries into two
 * parallel lists, paths and display names, which getCount, getItem, getname and getView then read
 * by the same index. getView fills each row with a thumbnail taken by index from
 * MediaShareActivity.imagefolder_list and a shortened name followed by a count looked up in
 * MediaShareActivity.lm.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.loadmusicimage.MyImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 图片、图片组、音乐仓、音乐组、视频仓、视频组等界面的适配器
 *
 */
public class ImageAdapter extends BaseAdapter {
	private Context context=null;
	/**
	 * Keys are absolute file paths and values their parent folder paths, as getFileName's use of
	 * them shows.
	 */
	private Map<String,String> list = null;//存储图片、音频与视频文件路径信息
	/**
	 * filePath and fileName grow together in changeMapToList, so the same index gives a file's
	 * path and its display name.
	 */
	private List<String> filePath = new ArrayList();//存储当前页面的文件路径信息
	private List<String> fileName = new ArrayList();//存储当前页面的文件名称信息
	private String folderPath = null;//当前浏览的文件详细路径(比如:/mnt/sdcard/newpic) 内部，外部存储器的时候，将作为过滤条件使用(针对”图片组“、”音乐组“与”视频组“界面)
	private MyImageLoader imageLoader = null;
	private int FileType = 0;
	private ImageView functionImage = null;
	private TextView functionText = null;
	private int imageType = 0;
	private Bitmap bitmap_default = null;
	private int item_position=-1; 
	private Integer[] ImageIds={
			R.drawable.picturefolder,
			R.drawable.musicfolder,
			R.drawable.videofolder,
			R.drawable.picture_undecoded,
	};
	
	/**
	 * 主要对数据集的初始化
	 * @param ctx activity的上下文
	 * @param map 存储图片路径信息的数据集
	 * @param displaytype 图片的显示类型，其中0:图片组 1:图片 
	 * @param path 当前浏览的文件夹路径名称；当前为空时，表示从内部或外部存储器开始浏览；不为空时，则表示在其他界面浏览，此时要先筛选再显示内容
	 * @param filetype 文件类型，用来区分对应哪个文件模块的数据，其中0:图片 1:音乐 2:视频
	 */
	public ImageAdapter(Context ctx ,  Map<String,String> map  , int displaytype , String path , int filetype){
		this.context = ctx;
		list = map;
		imageType = displaytype;
		folderPath = path;
		FileType = filetype;
		imageLoader = new MyImageLoader(context);
        bitmap_default = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_image);

		// Filtering runs once here; later changes to the map are not picked up by this adapter.
		changeMapToList();
	}

	/**
	 * 根据文件类型，将map数据集中的文件路径信息转存到对应的数据集中
	 */
	private void changeMapToList(){
		// An empty map leaves both lists empty, so getCount returns 0.
		if(!(list.isEmpty())){
			Iterator iterator = list.entrySet().iterator(); 			
			while(iterator.hasNext()){				
				Map.Entry mapentry = (Map.Entry)iterator.next(); 
				String key = mapentry.getKey().toString();
				if(key!=null){
					String value = mapentry.getValue().toString();
					String temp = getFileName(key,value);
					// With no folder path every entry is kept; otherwise only entries whose parent
					// equals folderPath exactly, so a parent with a trailing slash does not match
					// one without.
					if(folderPath==null){
						filePath.add(key);
						fileName.add(temp);
					}				
					else{
						if(value.equals(folderPath)){
							filePath.add(key);//当前页面需要显示的文件的路径信息		
							fileName.add(temp);
						}	
					}	
				}
				else{
					System.out.println("key is empty");
				}
				
			}
		}else{
			System.out.println("data is empty!");
		}
	}
	public Context getContext() {
		return context;
	}

	
	@Override
	public int getCount() {		
		return filePath.size();
	}
	/**
	 * @param name 文件路径信息（绝对路径）
	 * @param value 文件父目录的路径
	 * @return 返回对应的文件名称信息
	 */
	private String getFileName( String name , String value ){
		String s = null;
		// Type 0 names an entry by its folder path; type 1 strips the parent plus one separator,
		// so /mnt/sdcard/pic/a.jpg under /mnt/sdcard/pic becomes a.jpg; any other type gives null,
		// so getView needs display type 0 or 1.
		switch(imageType){
		    case 0:
		    	s = value;
		    	break;		    	
		    case 1:
		    	s = name.substring(value.length() + 1);
		    	break;		    	
		    	default:
		    		break;
		}
		return s;
	}
	@Override
	public Object getItem(int position) {		
		return filePath.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getname(int position){
		return fileName.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder;
	
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.image_viewitem , null);
			holder=new ViewHolder();
			holder.ImageView1=(ImageView)convertView.findViewById(R.id.item_image);
			holder.TextView1=(TextView)convertView.findViewById(R.id.item_text);
			holder.ImageView_bg=(ImageView)convertView.findViewById(R.id.item_image_bg);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		functionImage = holder.ImageView1;
		functionText = holder.TextView1;
		// Thumbnails are taken by row position; rows beyond that list's size show the default
		// image until their thumbnail arrives.
		if(MediaShareActivity.imagefolder_list !=null){
			if(position<MediaShareActivity.imagefolder_list.size()){
				functionImage.setImageBitmap(MediaShareActivity.imagefolder_list.get(position));
			}else{
				functionImage.setImageBitmap(bitmap_default);
			}
		}else{
			functionImage.setImageBitmap(bitmap_default);
		}

		// Names longer than 9 characters become the first 5, two dots and the two characters
		// before the last: /mnt/sdcard/DCIM becomes /mnt/..CI.
		if(fileName.get(position).length()>9){
			String head = fileName.get(position).substring(0,5);
			String tail = fileName.get(position).substring((fileName.get(position).length()-3),(fileName.get(position).length()-1));
			String shortName = head+".."+tail;
			// The count in parentheses is the size of the list
			// MediaShareActivity.lm.getImagelist() holds under this path, so every shown path
			// needs an ArrayList entry there.
			functionText.setText(shortName+"-("+((ArrayList)MediaShareActivity.lm.getImagelist().get(filePath.get(position))).size()+")");
		}else{
			functionText.setText(fileName.get(position)+"-("+((ArrayList)MediaShareActivity.lm.getImagelist().get(filePath.get(position))).size()+")");
		}		
		return convertView;
	}
 
	public final class ViewHolder {
		  ImageView ImageView1;
		  TextView TextView1;
		  ImageView ImageView_bg;
	}

	/**
	 * Decodes a small version of an image: a bounds-only pass reads its size, then the longer side
	 * divided by 120, at least 1, becomes the sample size, so a 3000 by 2000 image is read with
	 * 25.
	 */
	private Bitmap getBitmap_pic(String path){
		File file = null;
		Bitmap bitmap = null;
		try{
			file = new File(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true; 
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			if(opts.outHeight > opts.outWidth){
				opts.inSampleSize = (opts.outHeight / 120)<=0?1:opts.outHeight / 120 ;
			}else{
				opts.inSampleSize = (opts.outWidth / 120) <=0?1:opts.outWidth / 120;
			}
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		}catch (OutOfMemoryError e) {
			Log.v("zwh", "out of memory"); 
		}
		return bitmap;
	}

}
