/*
 * Shows the about screen: the app's version label and an icon for whether a device is connected.
 * onCreate registers a receiver for the connect and disconnect broadcasts, builds the background
 * image, wires the back button, and sets the icon once from SearchDeviceService's current state.
 * After that, only the receiver changes the icon. onDestroy unregisters that receiver and releases
 * the background image, so both last exactly as long as the activity.
 */
package com.ralsadex.multiscreen.about;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.music_player.MyDrawImage;

public class AboutActivity extends Activity {
    private ImageView back_imageview;
    private ImageView connect_imageview;
    TextView versionCode;
    String versionName;

    private MyDrawImage myDrawImage = null; 
    private int[] drawableID = {R.drawable.about};
    private int[] imageViewID = {R.id.background};
    /**
     * A disconnect broadcast always shows the disconnected icon. A connect broadcast shows the
     * connected icon only if SearchDeviceService already holds a device name, so a connect with no
     * name still reads as disconnected.
     */
    private BroadcastReceiver br = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals("TCLDevDisconnect")){
                connect_imageview.setImageResource(R.drawable.disconnect_image);
                Log.v("zwh","TCLDevDisconnect");
            }
            if (intent.getAction().equals("TCLDevConnect")){
            	Log.v("zwh","TCLDevCconnect");
            	String devname = SearchDeviceService.GetDeviceName();
            	if(null != devname){
            		Log.v("zwh","null != devname");
            		connect_imageview.setImageResource(R.drawable.connect_image);
            	}
            	else{
            		Log.v("zwh","null == devname");
            		connect_imageview.setImageResource(R.drawable.disconnect_image);
            	}
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.about);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("TCLDevDisconnect");
        mIntentFilter.addAction("TCLDevConnect");
        registerReceiver(br, mIntentFilter);
        
        myDrawImage = new MyDrawImage(this,drawableID,imageViewID);
        myDrawImage.creatSrcImageView(1); 
        
        back_imageview = (ImageView)findViewById(R.id.back_imageview);
        connect_imageview = (ImageView)findViewById(R.id.connect_imageview);
       
        back_imageview.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		AboutActivity.this.finish();
			}
        });
        
        versionCode=(TextView)findViewById(R.id.textView1);
        PackageManager pm=getPackageManager();
        
       
        try {
			// If the lookup fails, versionName stays null and the label shows the prefix followed
			// by "null".
			versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // The label is the versionCode string resource with the package's versionName appended
        // directly; no separator is added here.
        versionCode.setText((getString(R.string.versionCode))+versionName);
 
        // The receiver only sees later broadcasts, so the icon must be seeded here from the state
        // SearchDeviceService already holds.
        if (SearchDeviceService.GetDeviceConnectState()){
			connect_imageview.setImageResource(R.drawable.connect_image);
		}
		else{
			connect_imageview.setImageResource(R.drawable.disconnect_image);
		}
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Pairs with registerReceiver in onCreate; Android reports a receiver still registered
    	// when the activity is destroyed as leaked.
    	unregisterReceiver(br);
    	myDrawImage.recycleImageView();
    }
    
}
