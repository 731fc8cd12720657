/*
 * Shows the device's pictures, music and videos in three tabs and hands a chosen item to a player
 * activity or, on a shake, to a connected device. onCreate builds the tabs, shows a progress
 * dialog and starts LoadData_Thread, which fills the folder and path maps from a shared Load_Media
 * and posts GOTOINIT to mHandler. The handler then calls init, which posts SHOW_IMAGEFOLDER or
 * SHOW_SUBFILE according to worklayer. disPlayView rebuilds the current tab: picture folders
 * appear as a grid whose thumbnails a background thread decodes into imagefolder_list, and a
 * folder click moves worklayer to FILE_LAYER so that DealwithGridviewClick lists that folder's
 * images. Static fields such as lm, tabHost, worklayer, totalFile and mlist_i are shared with the
 * shake listener and with the static helpers getImageList and GetAllFilePath, which need lm to be
 * loaded first.
 */
package com.ralsadex.multiscreen.mediashare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.interactive.oversea.MainActivity;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediashare.Load_Media.Audio_Class;
import com.ralsadex.multiscreen.mediashare.Load_Media.Image_Class;
import com.ralsadex.multiscreen.mediashare.Load_Media.Video_Class;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.music_player.MyDrawImage;
import com.ralsadex.multiscreen.music_player.Serialmilist;
import com.ralsadex.multiscreen.music_player.milist;
import com.ralsadex.multiscreen.picture_player.PicturePlayActivity;
import com.ralsadex.multiscreen.video_player.VideoPlayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MediaShareActivity extends Activity {

    /**
     * The two values of worklayer: on the picture tab, FOLDER_LAYER shows the grid of folders and
     * FILE_LAYER shows the images of the folder in folderpath.
     */
    public final static int FOLDER_LAYER = 0;
    public final static int FILE_LAYER = 1;
    /**
     * Message codes handled by mHandler: UpdateAdapter refreshes the folder grid, SHOW_SUBFILE
     * redraws the open folder's images, and SHOW_IMAGEFOLDER redraws whichever tab is current.
     */
    private final static int UpdateAdapter = 3;
    private static final int SHOW_SUBFILE = 2;
    private static final int SHOW_IMAGEFOLDER = 1;
    /**
     * Placeholder drawables: the picture one is the image loader's stub, empty-URI and failure
     * image, and the video one is decoded for each video that has no thumbnail path.
     */
    private static final int UNDECODE_PIC_ID = R.drawable.default_image;
    private static final int UNDECODE_VIDEO_ID = R.drawable.default_video;
    /**
     * linketoserv makes the handler set the connect icon from the device name; GOTOINIT is posted
     * by LoadData_Thread once loading ends and runs init.
     */
    private static final int linketoserv = 200;
    private static final int GOTOINIT = 90;
    private ImageLoader image_loader = null;
    /**
     * Root of external storage; onCreate replaces a null value with "/".
     */
    private String SDCardDirName = Environment.getExternalStorageDirectory().toString();
    private LoadBitbmpAdapter1 bmpadapter = null;
    private ImageAdapter adapter = null;
    /**
     * Static maps from file path to file name, filled by LoadData_Thread. Because they are static
     * they outlive the activity, so onCreate clears them before each load; the shake listener
     * searches mPicPathFiles for a file in the open folder.
     */
    private static Map<String, String> mPicPathFiles = new HashMap<String, String>();
    private static Map<String, String> mMusicPathFiles = new HashMap<String, String>();
    private static Map<String, String> mVideoPathFiles = new HashMap<String, String>();
    /**
     * Key of the folder last clicked in the picture grid, used as a key into lm.getImagelist();
     * SHOW_SUBFILE, disPlayView in FILE_LAYER and the shake listener read it.
     */
    private String folderpath = "";
    /**
     * Grid position of the last clicked folder, restored with setSelection whenever the folder
     * grid is rebuilt.
     */
    private int current_position = 0;
    /**
     * Static and therefore shared with the shake listener; onCreate resets it. Back handling and
     * init branch on it, and drawing the music or video tab sets it back to FOLDER_LAYER.
     */
    public static int worklayer = FOLDER_LAYER;
    /**
     * Index of the tab last selected, -1 until the first tab change; createHorizontalTab_port
     * selects it, or tab 0 while it is -1.
     */
    private int tabHost_port_id = -1;
    /**
     * Tag names of the three tabs, in the order picture, music, video that every switch on the tab
     * index below assumes.
     */
    private String[] TabName = {
            "Picture_Tab", "Music_Tab", "Video_Tab"
    };

    /**
     * Indicator titles, indexed like TabName and passed to createIndicatorView_port.
     */
    private String[] TabDisplayName = new String[3];
    /**
     * Static so the click listeners, the handler and the shake listener can read the current tab
     * to decide what to rebuild or play.
     */
    public static TabHost tabHost;
    /**
     * Folder key to parent folder name for each media type. mFolderPicture is the data of the
     * folder grid adapter, and the thumbnail thread walks its entries in the map's iteration
     * order.
     */
    private Map<String, String> mFolderPicture = new HashMap<String, String>();
    private Map<String, String> mFolderMusic = new HashMap<String, String>();
    private Map<String, String> mFolderVideo = new HashMap<String, String>();
    /**
     * Bitmaps decoded for the video grid; every branch of disPlayView and the folder image loader
     * recycle and empty it before refilling.
     */
    private ArrayList<Bitmap> picList = new ArrayList<Bitmap>();
    /**
     * Thumbnail paths of the open folder, handed to LoadBitbmpAdapter1 together with totalFile and
     * totalFileName.
     */
    private ArrayList<String> total_thumbnailspath = new ArrayList<String>();
    private ImageView back_imageview;
    /**
     * Number of picture folders, set by LoadData_Thread. When it is 0 no thumbnail thread is
     * started; above 20 the thread refreshes the grid after every 5 folders instead of every 2.
     */
    private int imagefolder_number = 0;
    private ImageView connect_imageview;
    private Vibrator vibrator;
    private int[] imageViewID = {R.id.title, R.id.tablelayout01};
    private int[] drawableID = {R.drawable.title_background, R.drawable.share_bg};
    private MyDrawImage myDrawImage = null;
    /**
     * Folder thumbnails filled by the thumbnail thread, on the UI thread. Every path that rebuilds
     * a tab recycles this list first and replaces it, which stops the thread that filled it.
     */
    public static volatile ArrayList<Bitmap> imagefolder_list = new ArrayList<Bitmap>();
    /**
     * Media index shared with MainActivity.lm; LoadData_Thread creates it only when MainActivity
     * has none yet. The static helpers below dereference it, so they must not run before the load.
     */
    public static Load_Media lm;
    public static Context mediashare_context;
    /**
     * Shown while media loads and while a folder's images are listed; while it is up, its back key
     * stops a running load and closes the activity.
     */
    private ProgressDialog mDlgSearch;
    private Context mContext;
    private ImageDragGridView gridviewDrag;
    /**
     * Created and started in onCreate; the shake listener is registered in onResume and removed in
     * onPause, so shakes act only while this activity is in front.
     */
    public static ShakeDetector mShakeDetector;

    /**
     * Rows of the music tab, rebuilt from lm each time that tab is drawn and null until the first
     * time; the shake listener plays its first entry.
     */
    public static List<milist> mlist_i = null;
    private ListView image_listview;
    ShakeDetector.OnShakeListener listener;
    /**
     * Serializable wrapper of mlist_i, passed as "allserial" to MusicPlayerActivity together with
     * the clicked row.
     */
    public static Serialmilist sml;

    /**
     * Image loader options for the folder image grid: placeholder on stub, empty URI and failure,
     * memory and disc caching, and RGB_565 decoding, which takes half the memory of ARGB_8888.
     */
    DisplayImageOptions options;
    
    /**
     * Wake lock holder: acquired in onResume and released in onPause.
     */
    MyPowerManager myPowerManager;
    /**
     * Paths and names behind the grid now shown: either the video grid in lm.getVideolist() order
     * or one folder's images in reverse order. Both lists stay index-aligned, and each rebuild
     * clears and refills them.
     */
    public static ArrayList<String> totalFile = new ArrayList<String>();
    public static ArrayList<String> totalFileName = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mediashare_main);
        // worklayer is static and may still hold FILE_LAYER from an earlier instance, so each new
        // screen starts at the folder grid.
        worklayer = FOLDER_LAYER;
        // A failure to create or start the shake detector is only logged, and onCreate carries on
        // with the rest of the setup.
        try {

            mShakeDetector = new ShakeDetector(this);
            mShakeDetector.start();
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.w("zwh", e.getMessage());
            e.printStackTrace();
        }
        // Options used by LoadBitbmpAdapter1 when it loads each image of an open folder.
        options = new DisplayImageOptions.Builder().showStubImage(UNDECODE_PIC_ID)
                .showImageForEmptyUri(UNDECODE_PIC_ID).showImageOnFail(UNDECODE_PIC_ID)
                .cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
        image_loader = ImageLoader.getInstance();

        myPowerManager = new MyPowerManager(this);
        myDrawImage = new MyDrawImage(this, drawableID, imageViewID);
        myDrawImage.creatSrcImageView(1);
        // The two broadcast actions flip the connect icon while the activity lives; onDestroy
        // unregisters the receiver.
        IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction("TCLDevDisconnect");
        connectFilter.addAction("TCLDevConnect");
        this.registerReceiver(connectReceiver, connectFilter);

        mediashare_context = MediaShareActivity.this;

        back_imageview = (ImageView)findViewById(R.id.back_imageview);
        connect_imageview = (ImageView)findViewById(R.id.connect_imageview);
        // Mirrors the back key: on the picture tab in FILE_LAYER it returns to the folder grid
        // through SHOW_IMAGEFOLDER, and in every other case it closes the activity. The folder
        // thumbnails are recycled by disPlayView when the message runs.
        back_imageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (tabHost.getCurrentTab() == 0)
                {
                    if (worklayer == FILE_LAYER)
                    {
                        // Set before posting, because disPlayView runs later from the handler and
                        // draws the folder grid only when worklayer is FOLDER_LAYER.
                        worklayer = FOLDER_LAYER;
                        Message msg = new Message();
                        msg.what = SHOW_IMAGEFOLDER;
                        mHandler.sendMessage(msg);
                        System.gc();
                    }
                    else
                    {
                        finish();
                    }
                   
                }
                else
                {
                    
                    finish();
                }
            }
        });

        connect_imageview.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MediaShareActivity.this, ConnectSetupActivity.class);
                startActivity(intent);
            }
        });

        // Sets the initial icon from the current connection state; connectReceiver and init keep
        // it current afterwards.
        if (!SearchDeviceService.GetDeviceConnectState())
        {
            connect_imageview.setImageResource(R.drawable.disconnect_image);
        }
        else
            connect_imageview.setImageResource(R.drawable.connect_image);

        // The tabs must exist before the handler runs disPlayView, which reads
        // tabHost.getCurrentTab().
        parseHorizontalTab();

        mContext = this;
        
        

        if (SDCardDirName == null) {
            SDCardDirName = "/";
        }

        // The path maps are static and would carry entries from an earlier instance into this
        // load; the folder maps are per instance and empty here.
        if (!mPicPathFiles.isEmpty()) {
            mPicPathFiles.clear();
        }

        if (!mMusicPathFiles.isEmpty()) {
            mMusicPathFiles.clear();
        }

        if (!mVideoPathFiles.isEmpty()) {
            mVideoPathFiles.clear();
        }

        if (!mFolderPicture.isEmpty()) {
            mFolderPicture.clear();
        }

        if (!mFolderMusic.isEmpty()) {
            mFolderMusic.clear();
        }

        if (!mFolderVideo.isEmpty()) {
            mFolderVideo.clear();
        }

        // The dialog stays up until the picture tab finishes drawing; disPlayView dismisses it at
        // the end of that case.
        mDlgSearch = new ProgressDialog(mContext);
        mDlgSearch.setTitle(getString(R.string.main_title));
        mDlgSearch.setMessage(getString(R.string.files_searching));
        mDlgSearch.setCanceledOnTouchOutside(false);
        mDlgSearch.show();
        // The search key is swallowed. On a back press while LoadData_Thread is still alive, the
        // load is interrupted, pending load and redraw messages are dropped, and the activity
        // closes; once the thread has finished, back presses are still consumed but do nothing.
        mDlgSearch.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    ret = true;
                    return ret;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (LoadData_Thread != null) {
                                if (LoadData_Thread.isAlive()) {
                                    LoadData_Thread.interrupt();
                                    // Dropping the queued messages keeps a pending init or redraw
                                    // from running against the closing activity.
                                    mHandler.removeMessages(SHOW_IMAGEFOLDER);
                                    mHandler.removeMessages(GOTOINIT);
                                    mHandler.removeMessages(SHOW_SUBFILE);

                                    mDlgSearch.dismiss();
                                    // disPlayView draws the picture tab only while LoadData_Thread
                                    // is non-null, so clearing it also blocks that redraw.
                                    LoadData_Thread = null;
                                    finish();
                                }
                            }
                            ret = true;
                        }

                        break;

                    default:
                        ret = false;
                        break;
                }
                return ret;
            }
        });
        // LoadData_Thread is created with the activity, so it is started once per instance; it
        // posts GOTOINIT when done so the UI is built on the main thread.
        LoadData_Thread.start();
        
        // Plays the first item of the current tab on the connected device. Device type 1 goes
        // through SendFile2TV_DLNA and other types through SendFile2TV; for pictures both branches
        // open PicturePlayActivity with isSend2TV true and index 0. The direction argument is not
        // read.
        listener = new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake(boolean direction) {
                if (tabHost != null) {
                    int tab = tabHost.getCurrentTab();
                    String key = null;
                    if (worklayer == FOLDER_LAYER) {
                        if (tab == 0) {//picture tab
                            // Takes only the first key of mFolderPicture and breaks, so the folder
                            // chosen is whichever one the map's iteration yields first.
                            Iterator<Map.Entry<String, String>> folderIterator = mFolderPicture
                                    .entrySet().iterator();
                            while (folderIterator.hasNext()) {
                                Entry<String, String> mapentry = folderIterator.next();
                                key = mapentry.getKey();
                                break;
                            }
                            if (SearchDeviceService.GetDeviceConnectState() && key != null) {
                                if (SearchDeviceService.getDeviceType() == 1) {
                                    // The folder's first image path minus its file name gives the
                                    // folder path that getImageList looks up; for
                                    // "/sdcard/DCIM/a.jpg" that is "/sdcard/DCIM".
                                    String path = lm.getImagelist().get(key).get(0).getPath();
                                    Intent it = new Intent(MediaShareActivity.this,
                                            PicturePlayActivity.class);
                                    String folderpath = path.substring(0, path.lastIndexOf("/"));
                                    it.putStringArrayListExtra("pathes", getImageList(folderpath));
                                    it.putExtra("index", 0);
                                    it.putExtra("deviceType", SearchDeviceService.getDeviceType());
                                    it.putExtra("isSend2TV", true);
                                    startActivity(it);
                                    Log.v("zwh", "sendMovie_dlna.PlayOnTv");
                                } else {
                                    String path = lm.getImagelist().get(key).get(0).getPath();
                                    Intent it = new Intent(MediaShareActivity.this,
                                            PicturePlayActivity.class);
                                    String folderpath = path.substring(0, path.lastIndexOf("/"));
                                    it.putStringArrayListExtra("pathes", getImageList(folderpath));
                                    it.putExtra("index", 0);
                                    it.putExtra("deviceType", SearchDeviceService.getDeviceType());
                                    it.putExtra("isSend2TV", true);
                                    startActivity(it);
                                    Log.v("zwh", "sendMovie.PlayOnTv");
                                }
                            }

                        }
                        if (tab == 1) {//music tab
                            // mlist_i is filled only when the music tab is drawn, and the shake
                            // can only reach this branch while tab 1 is current.
                            if (mlist_i.size() == 0 || mlist_i == null) {
                                Toast.makeText(mContext, getString(R.string.no_music),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            key = mlist_i.get(0).getMusicpath();
                            Log.v("zwh", key + "==music_key");
                            if (SearchDeviceService.GetDeviceConnectState() && key != null) {
                                if (SearchDeviceService.getDeviceType() == 1) {
                                    SendFile2TV_DLNA sf = new SendFile2TV_DLNA();
                                    sf.setHdle(mHandler);
                                    sf.PlayOnTV(key, "music");
                                } else {
                                    SendFile2TV sf = new SendFile2TV();
                                    sf.setHdle(mHandler);
                                    // Playback on the device starts at time 0.
                                    sf.PlayOnTVAtTime(key, "music", 0);
                                }
                                // Set after music is handed to the device, as it is when
                                // MusicPlayerActivity is started from the music list.
                                MainService.music_play_mode = 1;
                            }
                        }
                        if (tab == 2) {//video tab
                            if (totalFile.size() == 0 || totalFile == null) {
                                Toast.makeText(mContext, getString(R.string.no_video),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // On the video tab totalFile holds the video paths in
                            // lm.getVideolist() order, so this is the first video of the grid.
                            key = totalFile.get(0);
                            Log.v("zwh", key + "==video_key");
                            if (SearchDeviceService.GetDeviceConnectState() && key != null) {
                                if (SearchDeviceService.getDeviceType() == 1) {
                                    new SendFile2TV_DLNA().PlayOnTV(key, "movie");
                                } else
                                    new SendFile2TV().PlayOnTVAtTime(key, "movie", 0);
                            }
                        }
                    } else {//选择某个具体文件场景下
                        if (tab == 0) {
                            // Looks for a file in mPicPathFiles whose parent directory equals
                            // folderpath, and stops at the first match; with folderpath
                            // "/sdcard/DCIM", the key "/sdcard/DCIM/a.jpg" matches.
                            Iterator<Map.Entry<String, String>> ito = mPicPathFiles.entrySet()
                                    .iterator();
                            while (ito.hasNext()) {
                                Entry<String, String> mapentry = ito.next();
                                Log.v("MediaShareActivity", folderpath);
                                String temp_folderpath = mapentry.getKey();
                                Log.v("MediaShareActivity",
                                        temp_folderpath.substring(0,
                                                temp_folderpath.lastIndexOf('/')));
                                if (temp_folderpath.substring(0, temp_folderpath.lastIndexOf('/'))
                                        .equals(folderpath)) {
                                    key = temp_folderpath;
                                    Log.v("MediaShareActivity",
                                            temp_folderpath.substring(0,
                                                    temp_folderpath.lastIndexOf('/')));
                                    Log.v("MediaShareActivity", key);
                                    break;
                                } else {
                                    if (temp_folderpath == folderpath) {
                                        key = temp_folderpath;
                                    }

                                }
                            }
                            if (SearchDeviceService.GetDeviceConnectState() && key != null) {
                                if (SearchDeviceService.getDeviceType() == 1) {
                                    Intent it = new Intent(MediaShareActivity.this,
                                            PicturePlayActivity.class);
                                    // The matched file's directory gives the folder for
                                    // getImageList, so the player opens at index 0 of that
                                    // folder's reversed image list.
                                    String folderpath = key.substring(0, key.lastIndexOf("/"));
                                    it.putStringArrayListExtra("pathes", getImageList(folderpath));
                                    it.putExtra("index", 0);
                                    it.putExtra("deviceType", SearchDeviceService.getDeviceType());
                                    it.putExtra("isSend2TV", true);
                                    startActivity(it);
                                    Log.v("zwh", "sendMovie_dlna.PlayOnTv");
                                } else {
                                    Intent it = new Intent(MediaShareActivity.this,
                                            PicturePlayActivity.class);
                                    String folderpath = key.substring(0, key.lastIndexOf("/"));
                                    it.putStringArrayListExtra("pathes", getImageList(folderpath));
                                    it.putExtra("index", 0);
                                    it.putExtra("deviceType", SearchDeviceService.getDeviceType());
                                    it.putExtra("isSend2TV", true);
                                    startActivity(it);
                                    Log.v("zwh", "sendMovie_dlna.PlayOnTv");
                                    
                                }
                            }
                        }
                        if (tab == 1) {//music tab
                            if (mlist_i.size() == 0 || mlist_i == null) {
                                Toast.makeText(mContext, getString(R.string.no_music),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            key = mlist_i.get(0).getMusicpath();
                            Log.v("zwh", key + "==music_key");
                            if (SearchDeviceService.GetDeviceConnectState() && key != null) {
                                if (SearchDeviceService.getDeviceType() == 1)
                                    new SendFile2TV_DLNA().PlayOnTV(key, "music");
                                else
                                    new SendFile2TV().PlayOnTVAtTime(key, "music", 0);
                                MainService.music_play_mode = 1;
                            }
                        }
                        if (tab == 2) {//video tab
                            if (totalFile.size() == 0 || totalFile == null) {
                                Toast.makeText(mContext, getString(R.string.no_video),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            key = totalFile.get(0);
                            Log.v("zwh", key + "==video_key");
                            if (SearchDeviceService.GetDeviceConnectState() && key != null) {
                                if (SearchDeviceService.getDeviceType() == 1)
                                    new SendFile2TV_DLNA().PlayOnTV(key, "movie");
                                else
                                    new SendFile2TV().PlayOnTVAtTime(key, "movie", 0);
                            }
                        }
                    }
                    Log.v(
                            "222",
                            "onShake Browse:" + tab + ";" + worklayer + ";" + key);
                }
            }
        };
        
    }

    /**
     * On connect, the connected icon is shown only when SearchDeviceService reports a device name;
     * on disconnect the disconnected icon is shown at once.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("TCLDevDisconnect")) {
                connect_imageview.setImageResource(R.drawable.disconnect_image);
            }

            if (intent.getAction().equals("TCLDevConnect")) {
                String devname = SearchDeviceService.GetDeviceName();
                if (devname != null) {
                    connect_imageview.setImageResource(R.drawable.connect_image);
                } else {
                    connect_imageview.setImageResource(R.drawable.disconnect_image);
                }
            }
        }
    };

    /**
     * Reuses MainActivity.lm when it is already built, otherwise creates one and stores it there
     * for later screens.
     */
    Thread LoadData_Thread = new Thread(new Runnable() {

        @Override
        public void run() {
            if (MainActivity.lm == null) {
                lm = new Load_Media(mContext);
                MainActivity.lm = lm;
            } else
                lm = MainActivity.lm;
            for (int i = 0; i < lm.imageStringlist.size(); i++) {
                String path = lm.imageStringlist.get(i);
                ArrayList<Image_Class> Imagelist = lm.getImagelist().get(path);
                // Each image folder key maps to the parent name of its first image, and every
                // image path of that folder goes into mPicPathFiles.
                mFolderPicture.put(path, Imagelist.get(0).getParent_name());
                for (int j = 0; j < Imagelist.size(); j++) {
                    Image_Class ic = Imagelist.get(j);
                    mPicPathFiles.put(ic.getPath(), ic.getName());
                }
            }
            // Drives both whether the thumbnail thread starts and how often it refreshes the grid.
            imagefolder_number = lm.imageStringlist.size();
            for (int i = 0; i < lm.videoStringlist.size(); i++) {
                String path = lm.videoStringlist.get(i);
                // Videos and audio come from one list each, so every folder key maps to the parent
                // name of that list's first entry and the same file entries are put again for each
                // key; putting an existing key only overwrites it.
                ArrayList<Video_Class> videolist = lm.getVideolist();
                mFolderVideo.put(path, videolist.get(0).getParent_name());
                for (int j = 0; j < videolist.size(); j++) {
                    Video_Class ic = videolist.get(j);
                    mVideoPathFiles.put(ic.getPath(), ic.getName());
                }
            }

            for (int i = 0; i < lm.audioStringlist.size(); i++) {
                String path = lm.audioStringlist.get(i);
                ArrayList<Audio_Class> audiolist = lm.getAudiolist();
                mFolderMusic.put(path, audiolist.get(0).getParent_name());
                for (int j = 0; j < audiolist.size(); j++) {
                    Audio_Class ic = audiolist.get(j);
                    mMusicPathFiles.put(ic.getPath(), ic.getName());
                }
            }

            // The UI is built only after this message is handled on the main thread, so the maps
            // are complete by the time init and disPlayView read them.
            Message msg = new Message();
            msg.what = GOTOINIT;
            mHandler.sendMessage(msg);
        }
    });

    @Override
    protected void onDestroy()
    {
        // Undoes the registrations made in onCreate.
        if (connectReceiver != null) {
            unregisterReceiver(connectReceiver);
        }
        if (mShakeDetector != null)
        {

            // Stops the detector; the static mShakeDetector field still refers to it afterwards.
            mShakeDetector.stop();
        }

        if (myDrawImage != null) {
            myDrawImage.recycleImageView();
        }
        super.onDestroy();
    }

    /**
     * Balances onResume: the shake listener is removed, any vibration is cancelled, and the wake
     * lock is released.
     */
    protected void onPause()
    {
        if (mShakeDetector != null) {
            mShakeDetector.unregisterOnShakeListener(listener);
        }
        if (vibrator != null)
            vibrator.cancel();
        if (myPowerManager != null) {
            myPowerManager.releaseWakeLock();
        }
        super.onPause();
    }

    protected void onResume() {
        Log.v("zwh", "device:" + SearchDeviceService.getDeviceType());
        // The vibrator is fetched on each resume so onPause has one to cancel.
        vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
        if (mShakeDetector != null) {
            mShakeDetector.registerOnShakeListener(listener);
        }
        if (myPowerManager != null) {
            myPowerManager.acquireWakeLock();
        }

        super.onResume();
    }

    /**
     * The search key is consumed. A first back press, with repeat count 0, on the picture tab in
     * FILE_LAYER returns to the folder grid and on any other tab or layer finishes; repeated back
     * events go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_SEARCH) { // KEYCODE_SEARCH
            Log.v("zwh", "KeyCode Search");
            ret = true;
            return ret;
        }
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {

                    if (tabHost.getCurrentTab() == 0)
                    {
                        if (worklayer == FILE_LAYER)
                        {
                            worklayer = FOLDER_LAYER;
                            Message msg = new Message();
                            msg.what = SHOW_IMAGEFOLDER;
                            mHandler.sendMessage(msg);
                            System.gc();
                        }
                        else
                        {
                            // Calls Activity.finish directly through super.
                            MediaShareActivity.super.finish();
                        }

                        // Recycling and replacing imagefolder_list makes a running thumbnail
                        // thread stop at its next check and recycle any bitmap it still delivers.
                        if (imagefolder_list != null)
                        {
                            // The loop runs backwards so remove(i) does not shift entries that are
                            // not yet visited.
                            for (int i = imagefolder_list.size() - 1; i >= 0; i--) {
                                if (imagefolder_list.get(i) != null) {
                                    imagefolder_list.get(i).recycle();
                                    imagefolder_list.remove(i);
                                }
                            }
                            imagefolder_list = new ArrayList<Bitmap>();
                        }
                    }
                    else
                    {
                        
                        MediaShareActivity.super.finish();
                    }

                    ret = true;
                    return ret;
                }
                ret = super.onKeyDown(keyCode, event);
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Created while the activity is constructed on the main thread, so every message below is
     * handled there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            
            switch (msg.what)
            {
                case linketoserv:{
                    // A missing device name counts as not connected.
                    if (SearchDeviceService.GetDeviceName() == null)//此时未连接到设备
                    {
                        connect_imageview.setImageResource(R.drawable.disconnect_image);
                    }
                    else {
                        connect_imageview.setImageResource(R.drawable.connect_image);
                    }
                    break;
                }
                case GOTOINIT:
                    init();
                    break;

                case SHOW_IMAGEFOLDER:
                    disPlayView();
                    break;
                case SHOW_SUBFILE:
                    DealwithGridviewClick(folderpath);

                    break;

                // Posted by the thumbnail thread as folder bitmaps arrive; gridviewDrag must
                // already be set by a draw of the picture tab.
                case UpdateAdapter:
                    Log.v("zwh", "adapter.notifyDataSetChanged()");
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    gridviewDrag.invalidate();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs once the load has finished: the icon is refreshed, then the screen is redrawn for the
     * current layer.
     */
    private void init()
    {
        if (!SearchDeviceService.GetDeviceConnectState())
        {
            connect_imageview.setImageResource(R.drawable.disconnect_image);
        }
        else {
            connect_imageview.setImageResource(R.drawable.connect_image);
        }
        Message msg = new Message();

        if (worklayer == FOLDER_LAYER) {
            msg.what = SHOW_IMAGEFOLDER;
        }
        if (worklayer == FILE_LAYER) {
            msg.what = SHOW_SUBFILE;
        }
        // Posted rather than called directly, so the redraw runs as its own handler message after
        // init returns.
        mHandler.sendMessage(msg);
    }

    /**
     * Take TabHost as the main operation interface, and use horizontal strip.
     */
    private void parseHorizontalTab()
    {
        tabHost = (TabHost)findViewById(R.id.tabHost); // Get the tabhost.
        // A TabHost found by id needs setup() before tabs can be added.
        tabHost.setup();
        createHorizontalTab_port(tabHost); // Create tabhost as horizontal strip.
    }

    /**
     * Create the TabHost which has horizontal strip.
     * 
     * @param tabHost
     *            TabHost's object.
     */
    private void createHorizontalTab_port(TabHost tabHost)
    {
        tabHost.addTab(tabHost.newTabSpec(TabName[0])
                .setIndicator(createIndicatorView_port(getApplicationContext(), tabHost,
                        TabDisplayName[0], 0)).setContent(R.id.framelayoutpicturecontent));
        tabHost.addTab(tabHost.newTabSpec(TabName[1])
                .setIndicator(createIndicatorView_port(getApplicationContext(), tabHost,
                        TabDisplayName[1], 1)).setContent(R.id.framelayoutmusiccontent));
        tabHost.addTab(tabHost.newTabSpec(TabName[2])
                .setIndicator(createIndicatorView_port(getApplicationContext(), tabHost,
                        TabDisplayName[2], 2)).setContent(R.id.framelayoutvideocontent));
        // A fresh instance has -1 and opens on the picture tab. The change listener is attached
        // after this call, so this selection does not trigger a redraw; the first draw comes from
        // init.
        if (tabHost_port_id == -1)
        {
            tabHost.setCurrentTab(0);
        }
        else
        {
            tabHost.setCurrentTab(tabHost_port_id);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabid)
            {
                tabHost_port_id = tabHost.getCurrentTab();

                // The music frame is emptied on every tab change before the new tab is drawn; the
                // music tab rebuilds its list each time it is shown.
                FrameLayout framelayout = (FrameLayout)tabHost
                        .findViewById(R.id.framelayoutmusiccontent);
                framelayout.removeAllViews();
                switch (tabHost_port_id)
                {
                    case 0:
                        setCurrentTabId(TabId.PICTURE);
                        break;
                    case 1:
                        setCurrentTabId(TabId.MUSIC);
                        break;
                    case 2:
                        setCurrentTabId(TabId.VIDEO);
                        break;
                    default:
                        break;
                }
                // Rebuilds the newly selected tab from lm.
                disPlayView();
            }
        });

    }

    /**
     * Create the TabHost indicatorView.
     * 
     * @param context
     *            Context
     * @param tabHost
     *            TabHost's object.
     * @param title
     *            tabHost title's name.
     * @param tabIndex
     *            tab index, selects the background.
     * @return TabHost's widgets.
     */
    private View createIndicatorView_port(Context context, TabHost tabHost, String title, int tabIndex)
    {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against the tab widget with attachToRoot false, so the widget's layout
        // parameters apply while TabHost itself attaches the indicator.
        View tabIndicator = inflater.inflate(R.layout.tabhost_item, tabHost.getTabWidget(), false);
        TextView tabTextView = (TextView)tabIndicator
                .findViewById(R.id.tab_text);
        tabTextView.setText(title);

        // Index 0 gets the picture background, 1 the music background, and any other index the
        // video background.
        if (tabIndex == 0)
            tabIndicator.setBackgroundResource(R.drawable.image_tab_bg);
        else if (tabIndex == 1)
            tabIndicator.setBackgroundResource(R.drawable.music_tab_bg);
        else
            tabIndicator.setBackgroundResource(R.drawable.video_tab_bg);
        return tabIndicator;
    }

    synchronized private void setCurrentTabId(TabId id) {
        if (id == null)
            return;
        
    }

    /**
     * Each case first recycles picList, then clears its frame and builds a new view from lm. Tab 0
     * draws only while LoadData_Thread is non-null, and in FILE_LAYER it hands over to
     * DealwithGridviewClick.
     */
    private void disPlayView()
    {
        int tabid = tabHost.getCurrentTab();
        switch (tabid)
        {
            
            case 0: // Image.

                for (int i = picList.size() - 1; i >= 0; i--) {
                    if (picList.get(i) != null) {
                        picList.get(i).recycle();
                    }

                    picList.remove(i);
                }
                picList.clear();

                if (LoadData_Thread != null)
                {
                    FrameLayout framelayout = (FrameLayout)tabHost
                            .findViewById(R.id.framelayoutpicturecontent);
                    framelayout.removeAllViews();

                    LayoutInflater inflater = LayoutInflater.from(this);

                    View gridview = inflater.inflate(R.layout.image_foldergridview, null);
                    gridviewDrag = (ImageDragGridView)gridview.findViewById(R.id.gridview);
                    gridviewDrag.setHdle(mHandler);
                    // A folder click records the position and folder key for later redraws,
                    // switches to FILE_LAYER, and then shows that folder's images.
                    gridviewDrag.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

                            current_position = position;
                            Log.v("zwh", "currentposition:" + current_position);

                            worklayer = FILE_LAYER;

                            // This local adapter is taken from the clicked grid, so it is the one
                            // actually bound there; its item string is used as the key into
                            // lm.getImagelist().
                            ImageAdapter adapter = (ImageAdapter)parent.getAdapter();

                            folderpath = adapter.getItem(position).toString();
                            DealwithGridviewClick(folderpath);

                        }
                    });

                    if (worklayer == FOLDER_LAYER)
                    {
                        // Show imagefolder with GridView.
                        if (mDlgSearch != null)
                        {
                            if (!mDlgSearch.isShowing())
                            {
                                mDlgSearch.show();
                            }
                        }
                        // Replacing the list stops any thumbnail thread from an earlier draw
                        // before a new one starts, since each thread compares its own list with
                        // imagefolder_list.
                        if (imagefolder_list != null)
                        {
                            for (int i = imagefolder_list.size() - 1; i >= 0; i--) {
                                if (imagefolder_list.get(i) != null) {
                                    imagefolder_list.get(i).recycle();
                                    imagefolder_list.remove(i);
                                }
                            }
                            imagefolder_list = new ArrayList<Bitmap>();
                        }
                        if (imagefolder_number > 0)
                        {
                            // Decoding runs off the UI thread; bitmaps come back through
                            // runOnUiThread and the grid is refreshed by UpdateAdapter messages.
                            new Thread(new Runnable() {

                                public void run() {
                                    GetImageFolderThumbnais(imagefolder_number);

                                }
                            }).start();
                        }

                        // The adapter is bound at once and refreshed as thumbnails arrive through
                        // UpdateAdapter.
                        adapter = new ImageAdapter(this, mFolderPicture, FOLDER_LAYER, null, 0);
                        gridviewDrag.setAdapter(adapter);
                        gridviewDrag.invalidate();
                        if (framelayout != null) {
                            framelayout.addView(gridviewDrag);
                        }
                        // Scrolls back to the folder that was last opened.
                        gridviewDrag.setSelection(current_position);
                    }
                    if (worklayer == FILE_LAYER) {
                        DealwithGridviewClick(folderpath);
                    }
                    // Dismissed on this tab in both layers; in FILE_LAYER, DealwithGridviewClick
                    // shows it again until its worker has bound the images.
                    if (mDlgSearch != null)
                    {
                        if (mDlgSearch.isShowing())
                        {
                            mDlgSearch.dismiss();
                        }
                    }
                }

                break;

            // Music rows are built in lm.getAudiolist() order and numbered from 1.
            case 1: // Music.

                for (int i = picList.size() - 1; i >= 0; i--) {
                    if (picList.get(i) != null) {
                        picList.get(i).recycle();
                    }
                    picList.remove(i);
                }
                picList.clear();
                if (imagefolder_list != null)
                {
                    for (int i = imagefolder_list.size() - 1; i >= 0; i--) {
                        if (imagefolder_list.get(i) != null) {
                            imagefolder_list.get(i).recycle();
                            imagefolder_list.remove(i);
                        }
                    }
                    imagefolder_list = new ArrayList<Bitmap>();
                }

                FrameLayout framelayout = (FrameLayout)tabHost
                        .findViewById(R.id.framelayoutmusiccontent);
                framelayout.removeAllViews();
                mlist_i = new ArrayList<milist>();
                milist mi = null;

                ArrayList<Audio_Class> audiolist = lm.getAudiolist();
                for (int j = 0; j < audiolist.size(); j++) {
                    Audio_Class ac = audiolist.get(j);
                    mi = new milist();
                    String fname = ac.getName();
                    // The name splits at the first dot: "song.live.mp3" gives the name "song" and
                    // the type "live.mp3".
                    mi.setMusicname((String)fname.subSequence(0, fname.indexOf(".")));
                    mi.setMusictype((String)fname.subSequence(fname.indexOf(".") + 1,
                            fname.length()));
                    mi.setMusicpath(ac.getPath());
                    try {
                        // The length is read as milliseconds, so "215000" shows as "03:35"; any
                        // value that fails to parse shows as "00:00".
                        mi.setMusictime(ShowTime(Integer.parseInt(ac.getLength())));
                    } catch (Exception e) {
                        mi.setMusictime("00:00");
                    }
                    mi.setSonger(ac.getSinger());
                    mi.setThrumbnails(ac.getThumbnails());
                    mi.setNumber(j + 1);
                    mlist_i.add(mi);
                }
                sml = new Serialmilist(mlist_i);
                LayoutInflater m_inflater = LayoutInflater.from(this);
                View music_view = m_inflater.inflate(R.layout.drag_listview, null);
                DragListView drag_listview = (DragListView)music_view
                        .findViewById(R.id.drag_listview);
                DragListAdapter audio_adapter = new DragListAdapter(this, mlist_i);
                drag_listview.setAdapter(audio_adapter);
                drag_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Only types containing "mp3" or "wma" open the player, so "live.mp3"
                        // passes and "flac" gives the unsupported toast.
                        if (position < mlist_i.size()) {
                            milist mt = sml.getMilist().get(position);
                            if (!(mt.getMusictype().contains("mp3") || mt.getMusictype().contains(
                                    "wma")))
                            {
                                Log.v("zwh", "musictype:" + mt.getMusictype());
                                Toast.makeText(mContext, getString(R.string.unsupport_file),
                                        Toast.LENGTH_SHORT).show();
                            }
                            else
                            {

                                Intent intent = new Intent();
                                intent.setClass(MediaShareActivity.this, MusicPlayerActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("serial", mt);
                                bundle.putSerializable("allserial", sml);
                                bundle.putDouble("currenttime", 0);
                                bundle.putBoolean("isSendState", false);
                                bundle.putInt("index", position);
                                intent.putExtras(bundle);
                                // The player is started for a result with request code 0.
                                MediaShareActivity.this.startActivityForResult(intent, 0);
                                MainService.music_play_mode = 1;
                            }
                        }
                    }
                });
                if (framelayout != null) {
                    framelayout.addView(drag_listview);
                }
                // Leaving the picture tab always resets the layer, so coming back to it shows the
                // folder grid.
                worklayer = FOLDER_LAYER;

                break;
            case 2: // Video.

                // The folder thumbnails are recycled here as well, which also stops a running
                // thumbnail thread.
                if (imagefolder_list != null) {
                    for (int i = imagefolder_list.size() - 1; i >= 0; i--) {
                        if (imagefolder_list.get(i) != null) {
                            imagefolder_list.get(i).recycle();
                            imagefolder_list.remove(i);
                        }
                    }
                    imagefolder_list = new ArrayList<Bitmap>();
                }

                FrameLayout framelayout1 = (FrameLayout)tabHost
                        .findViewById(R.id.framelayoutvideocontent);
                framelayout1.removeAllViews();
                // Only non-null bitmaps that are not yet recycled are recycled here, and clear()
                // drops the rest.
                for (int i = picList.size() - 1; i >= 0; i--) {
                    if (picList.get(i) != null && !picList.get(i).isRecycled()) {
                        picList.get(i).recycle();
                        picList.remove(i);
                    }
                }
                picList.clear();
                totalFile.clear();
                totalFileName.clear();
                ArrayList<Video_Class> videolist = lm.getVideolist();
                // One placeholder is shared by every video without a thumbnail, so picList can
                // hold the same bitmap many times; the isRecycled check above skips its later
                // copies.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), UNDECODE_VIDEO_ID);

                for (int j = 0; j < videolist.size(); j++) {
                    if (videolist.get(j).getThumbnails() == null) {
                        picList.add(bitmap);
                    } else {
                        // Decoded down to grid size; the entry is null when decoding runs out of
                        // memory.
                        Bitmap bitmap_new = getBitmap_pic(videolist.get(j).getThumbnails());
                        picList.add(bitmap_new);
                    }
                    // picList, totalFile, totalFileName and videolist share one order, so a grid
                    // position indexes all of them.
                    totalFile.add(videolist.get(j).getPath());
                    totalFileName.add(videolist.get(j).getName());
                }

                LayoutInflater grid_inflater = LayoutInflater.from(this);
                View grid_view = grid_inflater.inflate(R.layout.videodrag_gridview, null);
                DragGridView drag_gridview = (DragGridView)grid_view.findViewById(R.id.drag_gridview);
                VideoGridViewAdapter drag_gridadapter = new VideoGridViewAdapter(this, picList,
                        videolist);
                drag_gridview.setAdapter(drag_gridadapter);
                drag_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        String path = totalFile.get(position).substring(totalFile.get(position).lastIndexOf("/") + 1);
                        Intent intent = new Intent();
                        intent.setClass(MediaShareActivity.this, VideoPlayActivity.class);
                        // The player gets the clicked path and name, the whole path and name
                        // lists, and a start time of 0.
                        intent.putExtra("path", totalFile.get(position));
                        intent.putExtra("name", totalFileName.get(position));
                        intent.putStringArrayListExtra("alllist", totalFile);
                        intent.putStringArrayListExtra("allname", totalFileName);
                        intent.putExtra("currenttime", 0);
                        intent.putExtra("isSendState", false);
                        startActivity(intent);

                    }
                });

                if (framelayout1 != null) {
                    framelayout1.addView(drag_gridview);
                }
                worklayer = FOLDER_LAYER;
                break;
            default:
                // Only tab indexes 0 to 2 exist; any other index leaves an empty adapter in the
                // field.
                adapter = new ImageAdapter(this, new HashMap<String, String>(),
                        FOLDER_LAYER, null, -1);
                break;
        }
    }

    /***
     * Shows the images of the clicked folder in a grid.
     *
     * @param path
     *            Current folderPath.
     */
    private void DealwithGridviewClick(final String path)
    {
        // Only the picture tab is handled, and a null path adds nothing.
        FrameLayout framelayout = null; // second display framelayout.
        // A new grid is inflated for every call; it is attached right away and stays empty until
        // the worker's UI runnable sets its adapter.
        final ImageDragGridView gridview = (ImageDragGridView)LayoutInflater.from(this).inflate(R.layout.image_draggridview, null)
                .findViewById(R.id.gridview);
        gridview.setHdle(mHandler);

        final int tabid = tabHost.getCurrentTab();
        final String floderpath = path;
        if (path != null) {
            switch (tabid) {
                case 0: // Image.

                    // Shown here and dismissed either by the worker when the folder is not found
                    // or by the UI runnable after binding.
                    mDlgSearch.show();
                    framelayout = (FrameLayout)tabHost
                            .findViewById(R.id.framelayoutpicturecontent);
                    framelayout.removeAllViews();
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    // worklayer is checked again on the worker, since it may have
                                    // changed before the thread ran.
                                    if (worklayer == FILE_LAYER) {
                                        for (int i = picList.size() - 1; i >= 0; i--) {
                                            if (picList.get(i) != null) {
                                                picList.get(i).recycle();
                                            }
                                            picList.remove(i);
                                        }
                                        picList.clear();
                                        totalFile.clear();
                                        totalFileName.clear();
                                        // path has to be a key of lm.getImagelist(); a null list
                                        // gives a toast on the UI thread and ends the worker.
                                        ArrayList<Image_Class> Imagelist = lm
                                                .getImagelist().get(path);
                                        // A Toast needs a Looper, and this is a worker thread:
                                        // it is shown from the UI thread.
                                        if (null == Imagelist) {
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    Toast.makeText(mContext, getString(R.string.loaddata_error),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            if (mDlgSearch.isShowing())
                                                mDlgSearch.dismiss();
                                            Log.e("zwh", "Search data error!");
                                            return;
                                        }
                                        total_thumbnailspath.clear();
                                        // Thumbnails stay in folder order while paths and names
                                        // are reversed: for a folder [a, b, c], the thumbnails are
                                        // a, b, c and totalFile is c, b, a.
                                        for (int j = 0; j < Imagelist
                                                .size(); j++) {
                                            total_thumbnailspath
                                                    .add(Imagelist.get(j)
                                                            .getThumbnails());
                                            totalFile.add(Imagelist
                                                    .get(Imagelist.size() - (j + 1))
                                                    .getPath());
                                            totalFileName.add(Imagelist
                                                    .get(Imagelist.size() - (j + 1))
                                                    .getName());
                                        }

                                        // The adapter is built on the worker over the shared
                                        // lists, and it is bound only inside the UI runnable.
                                        bmpadapter = new LoadBitbmpAdapter1(
                                                MediaShareActivity.this,
                                                totalFile, totalFileName,
                                                total_thumbnailspath);
                                        Log.v("zwh", "2222");
                                        runOnUiThread(new Runnable() {

                                            public void run() {

                                                if (tabid == 0) {
                                                    // An empty folder leaves the grid without an
                                                    // adapter; the dialog is dismissed either way.
                                                    if (bmpadapter != null
                                                            && bmpadapter.getCount() > 0) {
                                                        gridview.setAdapter(bmpadapter);
                                                        gridview.invalidate();
                                                        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                                                    public void onItemClick(
                                                                            AdapterView<?> parent,
                                                                            View v, int position,
                                                                            long id) {
                                                                        if (tabHost
                                                                                .getCurrentTab() == 0)
                                                                        {
                                                                            worklayer = FILE_LAYER;
                                                                            ArrayList<String> paths = new ArrayList<String>();
                                                                            LoadBitbmpAdapter1 adapter = (LoadBitbmpAdapter1)parent
                                                                                    .getAdapter();
                                                                            // The path list is rebuilt in the same reversed
                                                                            // order as the grid, so the clicked position,
                                                                            // returned by getItemId, is the index into paths.
                                                                            ArrayList<Image_Class> Imagelist = lm
                                                                                    .getImagelist().get(
                                                                                            floderpath);
                                                                            for (int j = 0; j < Imagelist
                                                                                    .size(); j++) {
                                                                                paths.add(Imagelist.get(
                                                                                        Imagelist.size()
                                                                                                - (j + 1))
                                                                                        .getPath());
                                                                            }
                                                                            Intent intent = new Intent(
                                                                                    MediaShareActivity.this,
                                                                                    PicturePlayActivity.class);
                                                                            intent.putStringArrayListExtra(
                                                                                    "pathes", paths);
                                                                            int index = (int)adapter
                                                                                    .getItemId(position);
                                                                            intent.putExtra("index",
                                                                                    index);
                                                                            intent.putExtra(
                                                                                    "deviceType",
                                                                                    SearchDeviceService
                                                                                            .getDeviceType());
                                                                            intent.putExtra(
                                                                                    "isSend2TV",
                                                                                    false);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                });
                                                    }

                                                }
                                                // Runs whether or not an adapter was bound, so the
                                                // dialog never stays up after a successful lookup.
                                                mDlgSearch.dismiss();

                                            }
                                        });
                                    }
                                }
                            }).start();
                    break;
                default:
                    break;
            }
            // The grid joins the picture frame at once; its content arrives later from the worker.
            if (framelayout != null) {
                framelayout.addView(gridview);
            }
        }
    }

    /**
     * Return the music time, input param is ms.
     *
     * @param mTime
     *            millisecond(ms).
     * @return music duration.
     */
    public String ShowTime(int mTime) {

        // Integer division drops the milliseconds, and minutes wrap at 60, so hours are lost:
        // 3725000 ms is 3725 s, or 62 min 5 s, which shows as "02:05".
        int totalSeconds = mTime / 1000; // ms to s
        int minutes = 00;
        int seconds = 00;

        minutes = totalSeconds / 60;
        seconds = totalSeconds % 60;
        minutes = minutes % 60;

        String minuteText;
        String secondText;

        // %02d pads to two digits, so 5 becomes "05".
        minuteText = String.format("%02d", minutes);
        secondText = String.format("%02d", seconds);

        return minuteText + ":" + secondText;
    }

    /**
     * Looks up the video's _ID by querying the given URI string, then asks MediaStore for the
     * micro thumbnail of that id; it returns null when the query gives no row or the id is null.
     */
    public static Bitmap getVideoThumbnail(ContentResolver cr, String filepath) {
        Bitmap bitmap = null;
        Uri uri = Uri.parse(filepath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Cursor cursor = cr.query(
                uri,
                new String[] {
                    MediaStore.Video.Media._ID
                }, null, null, null);

        // The cursor is closed on every path, before any early return.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String videoId = cursor.getString(cursor
                .getColumnIndex(MediaStore.Video.Media._ID));
        cursor.close();
        if (videoId == null) {
            return null;
        }
        long videoIdLong = Long.parseLong(videoId);

        bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, videoIdLong,
                MediaStore.Images.Thumbnails.MICRO_KIND, options);
        return bitmap;
    }

    /**
     * Decode a downsampled bitmap from the given file, sized for the screen width.
     *
     * @param path
     *            file path.
     * @return the bitmap, or null when out of memory.
     */
    private Bitmap getBitmap_pic(String path) {
        // Decodes in two passes: the first reads only the bounds, the second decodes with
        // inSampleSize set to the longer side divided by 226 on screens at least 720 wide, or by
        // 120 otherwise, and never below 1.
        Bitmap mBitmap = null;
        try {
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels. An
            // unreadable file leaves them at -1, so the sample size becomes 1 and the second
            // decode returns null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            int be;
            if (MainActivity.width >= 720) {
                if (options.outHeight > options.outWidth) {
                    // For a 2000x3000 portrait image on a 720-wide screen, 3000 / 226 is 13.27, so
                    // the sample size is 13, which the decoder may round down to a power of two.
                    be = (int)(options.outHeight / (float)226);
                    if (be <= 0)
                        be = 1;
                    options.inSampleSize = be;

                }
                else
                {
                    be = (int)(options.outWidth / (float)226);
                    if (be <= 0)
                        be = 1;

                    options.inSampleSize = be;

                }
                options.inJustDecodeBounds = false;
                mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
            else {
                if (options.outHeight > options.outWidth) {
                    be = (int)(options.outHeight / (float)120);
                    if (be <= 0)
                        be = 1;
                    options.inSampleSize = be;

                }
                else
                {
                    be = (int)(options.outWidth / (float)120);
                    if (be <= 0)
                        be = 1;
                    options.inSampleSize = be;

                }
                options.inJustDecodeBounds = false;
                mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
            
        } catch (OutOfMemoryError e) {
            mBitmap = null;
            Log.v("zwh", "out of memory");
        }
        return mBitmap;
    }

    /**
     * When enter imagefolderview display corresponding imagefolder thumnails.Use adapter.
     *
     * @param folderCount
     *            imagefolder_number.
     */
    private void GetImageFolderThumbnais(int folderCount)
    {
        // The list of this round. A tab change or back replaces imagefolder_list, and then this
        // thread stops.
        final ArrayList<Bitmap> list = imagefolder_list;
        // Decodes the last image of each picture folder, in the iteration order of mFolderPicture,
        // and stops once imagefolder_list has been replaced by a tab change or back. folderCount
        // only sets how often the grid is refreshed.
        int count = 0;
        Iterator<Entry<String, String>> ito = mFolderPicture.entrySet().iterator();
        while (ito.hasNext() && list == imagefolder_list) {
            Entry<String, String> mapentry = ito.next();
            String key = mapentry.getKey();
            ArrayList<Image_Class> thumImages = lm.getImagelist().get(key);
            // Takes the last image in lm's order, which is the first one shown in the folder's
            // reversed grid.
            final Bitmap bitmap = getBitmap_pic(thumImages.get(
                    (lm.getImagelist().get(key).size()) - 1).getPath());
            // The list is only touched on the UI thread, which recycles and replaces it.
            runOnUiThread(new Runnable() {

                public void run() {
                    // A bitmap that arrives after its list was replaced is recycled at once rather
                    // than added to a list nobody shows.
                    if (list == imagefolder_list) {
                        list.add(bitmap);
                    } else if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            });
            // With 12 folders the grid refreshes after folders 2, 4, 6, 8, 10 and 12; with 23 it
            // refreshes after 5, 10, 15 and 20.
            if (folderCount > 20) // It's means images is too much,we need to refresh less count.
            {
                count++;
                if (count == 5) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = UpdateAdapter;
                    mHandler.sendMessage(msg);
                    count = 0;
                }
            }
            else {
                count++;
                if (count == 2) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = UpdateAdapter;
                    mHandler.sendMessage(msg);
                    count = 0;
                }
            }
        }
        // A final refresh shows the remainder, such as the last 3 of 23 folders, and it is also
        // sent when the loop stopped early.
        Message msg = mHandler.obtainMessage();
        msg.what = UpdateAdapter;
        mHandler.sendMessage(msg);
    }

    /*
     * Adapter for the image grid of a folder; images are loaded by the image loader.
     */

    public class LoadBitbmpAdapter1 extends BaseAdapter {
        private Context context = null;
        private List<Bitmap> Listbmp = new ArrayList<Bitmap>();
        private List<String> AllFile = new ArrayList<String>();
        private List<String> fileName = new ArrayList<String>();
        private List<String> total_thumbnailspath = new ArrayList<String>();
        private ImageView functionImage = null;
        private TextView functionText = null;
        private Bitmap bitmap_default = null;
        public final class ViewHolder {
            ImageView ImageView1;
            TextView TextView1;
        }

        /**
         * The constructor clears only its own empty starting lists, then keeps the caller's lists
         * by reference. Here those are the static totalFile and totalFileName, so later changes to
         * them change what this adapter reports.
         */
        public LoadBitbmpAdapter1(Context c, List<String> allfile,
                List<String> listName, List<String> total_thumbnailspath) {
            context = c;
            AllFile.clear();
            fileName.clear();
            this.total_thumbnailspath.clear();
            AllFile = allfile;
            fileName = listName;
            this.total_thumbnailspath = total_thumbnailspath;
        }

        public List<String> getAllFile()
        {
            return AllFile;
        }

        public void setAllFile(List<String> allFile) {
            AllFile = allFile;
        }

        public List<String> getFileName() {
            return fileName;
        }

        public void setFileName(List<String> fileName) {
            this.fileName = fileName;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public int getCount()
        {
            // The count comes from the path list; the names and thumbnail paths are expected to be
            // at least as long.
            return AllFile.size();
        }

        public String getfilename(int position) {
            return fileName.get(position);
        }

        public String getallfile(int position) {
            return AllFile.get(position);
        }

        @Override
        public Object getItem(int position) {
            return AllFile.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, and the folder image click uses it as the index into
            // the reversed path list.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Views are reused through a ViewHolder in the tag, so a row inflates viewitem only
            // once.
            ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.viewitem, null);
                    viewHolder = new ViewHolder();
                    viewHolder.ImageView1 = (ImageView)convertView.findViewById(R.id.item_image);
                    viewHolder.TextView1 = (TextView)convertView.findViewById(R.id.item_text);
                    convertView.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ViewHolder)convertView.getTag();
                }
                functionImage = viewHolder.ImageView1;
                functionText = viewHolder.TextView1;
                image_loader.displayImage("file://" + AllFile.get(position),
                        viewHolder.ImageView1, options);
                functionText.setVisibility(View.GONE);
            return convertView;
        }

    }

    /**
     * Returns the image paths of the given folder in reverse order.
     *
     * @param path
     *            Folder's path.
     */
    public static ArrayList<String> getImageList(String path) {
        // Returns the folder's image paths in reverse order, so [a, b, c] gives [c, b, a], the
        // same order as the folder grid; lm must be loaded and path must be one of its image
        // folder keys.
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<Image_Class> imagelist = lm.getImagelist().get(path);

        for (int i = 0; i < imagelist.size(); i++) {

            list.add(imagelist.get(imagelist.size() - i - 1).getPath());
        }
        return list;
    }

    /**
     * Builds a linked list of paths by matching substrings of mediatype, so a type naming several
     * kinds gets pictures, then music, then movies. Pictures come from the given folder in lm's
     * order, while music and movies include every file and do not read folderpath; an unmatched
     * type yields an empty list.
     */
    public static DoubleLinked GetAllFilePath(String mediatype, String folderpath) {
        Log.v("zwh", "folder path == " + folderpath);
        DoubleLinked dl = new DoubleLinked();
        if (mediatype.contains("picture")) {
            ArrayList<Image_Class> Imagelist = lm.getImagelist().get(folderpath);
            for (int i = 0; i < Imagelist.size(); i++) {
                dl.addLast(new Node(Imagelist.get(i).getPath()));
            }
        }
        if (mediatype.contains("music")) {
            ArrayList<Audio_Class> Audiolist = lm.getAudiolist();
            for (int i = 0; i < Audiolist.size(); i++) {
                dl.addLast(new Node(Audiolist.get(i).getPath()));
            }
        }
        if (mediatype.contains("movie")) {
            ArrayList<Video_Class> Videolist = lm.getVideolist();
            for (int i = 0; i < Videolist.size(); i++) {
                dl.addLast(new Node(Videolist.get(i).getPath()));
            }
        }
        if (dl == null) {
            return null;
        }
        return dl;
    }
}
