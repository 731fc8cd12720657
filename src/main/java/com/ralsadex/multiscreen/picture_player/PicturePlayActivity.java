/*
 * Shows a list of local pictures in a ZoomGallery and, while casting is on, mirrors what is shown
 * to a TV through the bound MainService, reached as IService. The launching Intent supplies the
 * paths, the start index, the device type and whether casting starts on. Button clicks, shakes and
 * remote commands all change mcurrentPic, and view changes go through mHandler on the UI thread.
 * Two worker threads poll the service: MainListenerThread picks up remote rotate, previous/next,
 * autoplay and exit requests, and GetStateThread watches play state during private-protocol casts.
 * Much of the state sits in public static fields, and onDestroy ends the process so that state
 * starts fresh on the next launch.
 */
package com.ralsadex.multiscreen.picture_player;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralsadex.multiscreen.common.ToastUtil;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.customdialog.CustomDialog;
import com.ralsadex.multiscreen.interactive.oversea.IService;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediashare.ShakeDetector;
import com.ralsadex.multiscreen.mediashare.ShakeDetector.OnShakeListener;
import com.ralsadex.multiscreen.picture_player.SendImage2TV.SendFlag;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PicturePlayActivity extends Activity {
    private ImageView back_imageview, tcast_imageview, rotate_imageview,
            play_imageview, save_imageview;
    /**
     * onCreate replaces this list with the Intent's "pathes" extra. Every index held in
     * mcurrentPic and temp_position points into it, and the bounds checks below compare against
     * its size.
     */
    public static ArrayList<String> pics_path = new ArrayList<String>();
    private ZoomGallery gallery;
    /**
     * pictureContext and ct are both set to this activity in onCreate. ct is the context used for
     * toasts and dialogs, including from the worker threads below.
     */
    public static Context pictureContext = null;
    /**
     * Set by conn when the bind completes and cleared when the service disconnects, so it is null
     * until onServiceConnected runs. The worker threads check it or copy it before making remote
     * calls.
     */
    static IService iService;
    /**
     * Index of the picture on screen. PLAY_NEXT, PLAY_PREV and the shake listener move it, and the
     * cast, rotate and save actions read it to choose which path or file to send.
     */
    public static int mcurrentPic = 0;
    public static Context ct = null;
    /**
     * Private message code, kept at 100 so it stays apart from the public codes 1 to 8 below.
     */
    private final int SHOW_ROTATE_SAVE = 100;
    /**
     * Message codes handled by mHandler. ZoomGallery and SendImage2TV are both given mHandler in
     * onCreate, and the worker threads below post PLAY_NEXT, PLAY_PREV, RotateImage, the two
     * autoplay codes and Exit_TcastState.
     */
    public static final int HIDE_CONTROLBAR = 1;
    public static final int DELAY_HIDE = 2;
    public static final int PLAY_NEXT = 3;
    public static final int PLAY_PREV = 4;
    public static final int RotateImage = 5;
    public static final int Auto_Play_False = 6;
    public static final int Auto_Play_True = 7;
    public static final int Exit_TcastState = 8;
    /**
     * True while autoplay is on. Each autoplay loop checks it before every pass. Reaching the last
     * picture, stepping back, a shake, the play button, Auto_Play_False and onDestroy all clear
     * it.
     */
    private boolean auto = false;
    /**
     * The autoplay loop started last; an older loop that wakes up sees it is replaced and ends.
     */
    private volatile Thread autoPlayThread;
    /**
     * Whether pictures are being cast to the TV. It starts from the "isSend2TV" extra, the cast
     * button toggles it, and it also gates the rotate, save, autoplay-message and slideshow paths.
     */
    public static boolean tcast_state = false;
    private ShakeDetector mShakeDetector;
    /**
     * Comes from the "deviceType" extra and defaults to -1. The code treats 1 as a DLNA device and
     * 0 as a private-protocol device. Any other value sends the cast button to the disconnected-TV
     * dialog.
     */
    public static int deviceType = -1;
    /**
     * Holds the quarter-turn count taken from a RotateImage message only while that message is
     * handled, and goes back to -1 afterwards.
     */
    public static int rotate_times = -1;
    public static String UUID = "";
    public static String udn = "";
    /**
     * Folder reported by SendImage2TV. Private-protocol playback builds its image URL from this
     * path, and onDestroy deletes the folder and everything under it.
     */
    public static String imageSavePath = null;
    // rotate images start.
    private int temp_position = 0;
    /**
     * Number of quarter turns already applied to the picture at temp_position. It wraps back to 0
     * after 4, and MainListenerThread overwrites it with the turn count the service reports.
     */
    private int rotate_time = 0;

    // rotate images end.

    private LinearLayout linearLayout = null;
    /**
     * The two control bars are always shown and hidden together, by HIDE_CONTROLBAR and DELAY_HIDE
     * and by each button click.
     */
    private RelativeLayout relative_layout = null;
    /**
     * A new instance is made in each onCreate. Its SendFlag is switched between Online and Offline
     * whenever the cast state changes or a rotation is done.
     */
    public static SendImage2TV mSendImage2TV;
    /**
     * Fetched in onResume and used only when a shake steps back.
     */
    Vibrator vt;
    /**
     * Ends the outer loop of MainListenerThread. onDestroy sets it, and so does the thread itself
     * when the service reports that the player was exited.
     */
    private boolean thread_exitflag = false;
    /**
     * Set when the exit came from the TV side (Exit_TcastState or GetStateThread). onDestroy then
     * skips sending its own stop command and resets the flag.
     */
    public static boolean picture_play_exit = false;

    /**
     * Created during field initialisation on the main thread, so every message runs on the UI
     * thread. That is why the worker threads post messages here instead of touching views
     * themselves.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            // MainListenerThread posts this once, right after the service binds. Rotate and save
            // are shown only when the TV reports a non-empty application version. Each
            // GetTvApplicationVersion call is a separate remote call.
            case SHOW_ROTATE_SAVE:
                if (null != iService) {

                    try {
                        if (iService.GetTvApplicationVersion() != null
                                && !iService.GetTvApplicationVersion()
                                        .equals("")) {

                            rotate_imageview.setVisibility(View.VISIBLE);
                            save_imageview.setVisibility(View.VISIBLE);
                            Log.v("zwh", iService.GetTvApplicationVersion());

                        } else {
                            rotate_imageview.setVisibility(View.GONE);
                            save_imageview.setVisibility(View.GONE);
                            Log.v("zwh", "" + iService.GetTvApplicationVersion());
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
                break;

            case HIDE_CONTROLBAR:

                // The views are looked up again on each message. Both branches end by restarting
                // the 3 s hide timer, so repeated HIDE_CONTROLBAR messages only push the hide
                // further out.
                linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
                relative_layout = (RelativeLayout) findViewById(R.id.relative_layout);

                if (linearLayout.getVisibility() == View.VISIBLE) {
                    mHandler.removeMessages(DELAY_HIDE);
                    mHandler.sendEmptyMessageDelayed(DELAY_HIDE, 3000);
                } else {
                    mHandler.removeMessages(DELAY_HIDE);
                    linearLayout.setVisibility(View.VISIBLE);
                    relative_layout.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(DELAY_HIDE, 3000);

                }

                break;

            case DELAY_HIDE:

                linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
                relative_layout = (RelativeLayout) findViewById(R.id.relative_layout);
                linearLayout.setVisibility(View.GONE);
                relative_layout.setVisibility(View.GONE);

                break;

            case PLAY_NEXT:
                // Advances only when a later picture exists. With 5 pictures and mcurrentPic at 4,
                // the else branch keeps the index at 4, tells the TV there is no next file and
                // ends autoplay.
                if (mcurrentPic < pics_path.size() - 1) {
                    ++mcurrentPic;
                    gallery.goToPic(mcurrentPic);

                } else {
                    mcurrentPic = pics_path.size() - 1;
                    ToastUtil.showMessage(ct,
                            ct.getString(R.string.last_picture), 1000);
                    try {
                        iService.SendCmd(IpMessageConst.MEDIA_PLAY_NO_NEXT_FILE, "");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Clearing auto here makes any autoplay loop exit at its next check instead of
                    // posting more PLAY_NEXT messages.
                    if (auto) {
                        auto = false;
                        ToastUtil.showMessage(ct,
                                ct.getString(R.string.stop_autoplay), 1000);
                        play_imageview.setImageResource(R.drawable.play_image_bg);
                    }
                }

                break;
            case PLAY_PREV:
                // Stepping back also ends autoplay. At index 0 the TV is told there is no previous
                // file and the index stays unchanged.
                if (mcurrentPic > 0) {
                    --mcurrentPic;
                    gallery.goToPic(mcurrentPic);

                    if (auto) {
                        auto = false;
                        ToastUtil.showMessage(ct,
                                ct.getString(R.string.stop_autoplay), 1000);
                        play_imageview.setImageResource(R.drawable.play_image_bg);
                    }
                } else {
                    try {
                        iService.SendCmd(IpMessageConst.MEDIA_PLAY_NO_PREVIOUS_FILE, "");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    ToastUtil.showMessage(ct,
                            ct.getString(R.string.prev_picture), 1000);
                }

                break;

            case RotateImage:
                // arg1 is the quarter-turn count read from the service. The angle is that count
                // times -90, so 3 gives -270, and rotate_times is reset once the picture is
                // redrawn.
                rotate_times = msg.arg1;
                gallery.ShowRototeImage(mcurrentPic, true, rotate_times * (-90));
                Log.v("zwh", "rotate_times==>>>>" + rotate_times);
                rotate_times = -1;
                break;

            case Auto_Play_False:
                // Acts only while casting. It changes the icon and the flag, and running loops end
                // at their next check.
                if (tcast_state) {
                    play_imageview.setImageResource(R.drawable.play_image_bg);
                    auto = false;
                }
                break;

            case Auto_Play_True:
                // Starts a loop that posts PLAY_NEXT every 5 s, the first one after a full 5 s.
                // Assigning autoPlayThread makes any older loop stop at its next check.
                if (tcast_state) {
                    play_imageview.setImageResource(R.drawable.stop_image_bg);
                    auto = true;
                    (autoPlayThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Removing PLAY_NEXT before sending it keeps at most one advance
                            // queued, even if the UI thread falls behind.
                            while (auto && autoPlayThread == Thread.currentThread()) {
                                try {
                                    Thread.sleep(5000);
                                    mHandler.removeMessages(PLAY_NEXT);
                                    mHandler.sendEmptyMessage(PLAY_NEXT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })).start();
                }
                break;

            case Exit_TcastState:
                // finish() only schedules teardown, so onDestroy runs later and still sees
                // picture_play_exit set to true on the next line. It therefore skips sending the
                // TV a stop command.
                tcast_state = false;
                tcast_imageview.setImageResource(R.drawable.tcast_image_bg);
                finish();
                picture_play_exit = true;
                if (iService != null) {
                    try {
                        // Clears the player flag in the service so a later poll does not repeat
                        // the exit.
                        iService.SetPicturePlayerState(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSendImage2TV = new SendImage2TV(this, mHandler);

        Intent iservice_intent = new Intent(this, MainService.class);
        // Binding is asynchronous, so iService stays null for a while after this call.
        // MainListenerThread waits for it before reading anything from the service.
        bindService(iservice_intent, conn, BIND_AUTO_CREATE);

        Intent intent = getIntent();
        pics_path = intent.getStringArrayListExtra("pathes");
        int mIndex = intent.getIntExtra("index", 0);
        deviceType = intent.getIntExtra("deviceType", -1);
        // Resets the flags the worker loops read, so the loops started below run for this launch.
        // onDestroy resets them again on the way out.
        thread_exitflag = false;
        picture_play_exit = false;
        listener_thread_exit_flag = true;
        awaitingService = true;
        rotate_times = -1;
        try {

            // If the detector cannot be created, mShakeDetector stays null. onPause, onResume and
            // onDestroy all check for that before using it.
            mShakeDetector = new ShakeDetector(PicturePlayActivity.this);
            mShakeDetector.start();
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.w("zwh", e.getMessage());
            e.printStackTrace();
        }

        mcurrentPic = mIndex;
        ct = this;
        pictureContext = this;
        // When the caller asks to start casting, SendImage2TV is set Online with its thread flag
        // cleared before the current path is passed to sendStopPlay2TV. This happens before the
        // gallery exists.
        if (intent.getBooleanExtra("isSend2TV", false)) {
            mSendImage2TV.setSendFlag(SendFlag.Online);
            Log.v("zwh", "setSendFlag>>>" + mSendImage2TV.getSendFlag());
            mSendImage2TV.SetThreadExitFlag(false);
            tcast_state = true;
            mSendImage2TV.sendStopPlay2TV(pics_path.get(mcurrentPic));
        } else {
            mSendImage2TV.setSendFlag(SendFlag.Offline);
            tcast_state = false;
        }
        // Read after the send flag is set and before the gallery is built.
        imageSavePath = mSendImage2TV.getImageSavedFolder();

        Log.v("zwh", "DeviceType11111:" + deviceType);
        // The gallery view is created here but added to picture_layout only after setContentView,
        // once that layout exists.
        gallery = new ZoomGallery(this, pics_path, mHandler);
        View view = gallery.getLayout();

        setContentView(R.layout.picture_play);

        // The first HIDE_CONTROLBAR fires after 1 s and finds the bars visible, so they hide about
        // 4 s after launch unless a click restarts the timer.
        mHandler.sendEmptyMessageDelayed(HIDE_CONTROLBAR, 1000);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        relative_layout = (RelativeLayout) findViewById(R.id.relative_layout);

        LinearLayout linearLayout_pic = (LinearLayout) findViewById(R.id.picture_layout);
        // Clears whatever the layout placed in picture_layout, so the gallery view is its only
        // child.
        linearLayout_pic.removeAllViews();
        linearLayout_pic.addView(view);
        gallery.goToPic(mIndex);

        back_imageview = (ImageView) findViewById(R.id.back_imageview);
        tcast_imageview = (ImageView) findViewById(R.id.tcast);
        rotate_imageview = (ImageView) findViewById(R.id.rotate);
        play_imageview = (ImageView) findViewById(R.id.play);
        save_imageview = (ImageView) findViewById(R.id.save);

        // tcast_image_bg1 is the icon for casting on and tcast_image_bg for casting off. Every
        // branch below keeps the icon in step with tcast_state.
        if (tcast_state) {
            tcast_imageview.setImageResource(R.drawable.tcast_image_bg1);
        } else {
            tcast_imageview.setImageResource(R.drawable.tcast_image_bg);
        }

        back_imageview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PicturePlayActivity.this.finish();
            }
        });
        tcast_imageview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // flag is raised at the end of this handler and cleared by m_countdowntimer 900 ms
                // later, so taps on the cast or rotate button in that window are ignored.
                if (!flag) {

                    mHandler.removeMessages(DELAY_HIDE);
                    linearLayout.setVisibility(View.VISIBLE);
                    relative_layout.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(DELAY_HIDE, 3000);

                    // The state is flipped first. Each failure path below sets the icon back, and
                    // the disconnected-TV paths also set the state back to false and switch
                    // SendImage2TV to Offline.
                    tcast_state = !tcast_state;
                    if (tcast_state) {
                        // Casting needs Wi-Fi connected or connecting, and then the service must
                        // report a TV connection. A RemoteException is treated as not connected.
                        if (checkNetworkInfo()) {
                            boolean ConnectState = false;
                            try {
                                ConnectState = iService.GetConnectState();
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                            if (ConnectState) {
                                // 1: DLNA device
                                if (deviceType == 1) {
                                    // DLNA path: the icon and SendImage2TV are set Online before
                                    // the index is checked.
                                    tcast_imageview
                                            .setImageResource(R.drawable.tcast_image_bg1);
                                    mSendImage2TV.setSendFlag(SendFlag.Online);
                                    ToastUtil
                                            .showMessage(ct,
                                                    getString(R.string.send_Tv_play),
                                                    1000);

                                    // An out-of-range index returns before the 900 ms debounce at
                                    // the end of this handler is armed.
                                    if (mcurrentPic < 0
                                            || mcurrentPic >= pics_path.size()) {
                                        ToastUtil.showMessage(ct,
                                                ct.getString(R.string.no_moreImage),
                                                1000);
                                        return;
                                    }

                                    // The remote send runs off the UI thread. It reads mcurrentPic
                                    // when it runs, so a shake or autoplay step in between changes
                                    // which picture is sent.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isSuccess = false;
                                            try {
                                                isSuccess = iService
                                                        .SendPicture_to_TV(pics_path
                                                                .get(mcurrentPic));
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                            Log.v("zwh", "send_path:========="
                                                    + pics_path
                                                            .get(mcurrentPic));

                                            // If the TV did not accept the picture, the path goes
                                            // to sendStopPlay2TV and the gallery is asked to show
                                            // the same index again.
                                            if (isSuccess) {
                                                ToastUtil
                                                        .showMessage(
                                                                ct,
                                                                ct.getString(R.string.send_ok),
                                                                1000);

                                            } else {
                                                mSendImage2TV
                                                        .sendStopPlay2TV(pics_path
                                                                .get(mcurrentPic));
                                                gallery.goToPic(mcurrentPic);
                                            }
                                            Log.v("zwh", isSuccess
                                                    + "===isSuccess");
                                        }
                                    }).start();

                                } else if (deviceType == 0) {
                                    // 0: private protocol device
                                    tcast_imageview
                                            .setImageResource(R.drawable.tcast_image_bg1);
                                    mSendImage2TV.setSendFlag(SendFlag.Online);
                                    ToastUtil
                                            .showMessage(ct,
                                                    getString(R.string.send_Tv_play),
                                                    1000);
                                    // Private-protocol path: stop, then prepare an "Image" play,
                                    // then play a URL. The URL is the service link plus
                                    // imageSavePath plus the index and ".png", so index 2 ends in
                                    // "2.png".
                                    try {
                                        if (iService != null) {

                                            if (deviceType == 0) {
                                                iService.SendCmd(
                                                        IpMessageConst.MEDIA_stop,
                                                        "");
                                                Log.v("zwh",
                                                        "PicturePlayActivity.iService.SendCmd(IpMessageConst.MEDIA_stop, ");
                                            } else if (deviceType == 1) {
                                                iService.StopPlay();
                                                Log.v("zwh",
                                                        "PicturePlayActivity.iService.StopPlay()");
                                            }
                                            iService.SendCmd(IpMessageConst.MEDIA_preparePlay,
                                                    "Image");
                                            iService.SendCmd(
                                                    IpMessageConst.MEDIA_play,
                                                    enCodePath(iService
                                                            .getLink()
                                                            + imageSavePath
                                                            + mcurrentPic
                                                            + ".png"));

                                            // Only one GetStateThread runs at a time. It is
                                            // started on the first private-protocol cast and
                                            // cleared when casting is turned off or the activity
                                            // is destroyed.
                                            if (getStateThread == null) {
                                                getStateThread = new GetStateThread();
                                                getStateThread.start();
                                            }
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    Log.v("zwh",
                                            "444444444444444444deviceType:"
                                                    + SearchDeviceService
                                                            .getDeviceType());
                                } else {
                                    // A device type that is neither 0 nor 1 undoes the cast and
                                    // offers ConnectSetupActivity, the same as when the TV is not
                                    // connected.
                                    tcast_imageview
                                            .setImageResource(R.drawable.tcast_image_bg);
                                    tcast_state = false;
                                    mSendImage2TV.setSendFlag(SendFlag.Offline);
                                    CustomDialog.Builder builder = new CustomDialog.Builder(
                                            ct)
                                            .setIcon(R.drawable.dialog_icon2)
                                            .setMessage(
                                                    getString(R.string.tips_DisConnectTV))
                                            .setPositiveButton(
                                                    getString(R.string.yes),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                            Intent gotoSearch = new Intent();
                                                            gotoSearch
                                                                    .setClass(
                                                                            ct,
                                                                            ConnectSetupActivity.class);
                                                            ct.startActivity(gotoSearch);
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    getString(R.string.no),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                    Dialog dialog = builder.create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                }
                            } else {
                                // No TV connection: casting is undone and the dialog offers to
                                // open ConnectSetupActivity.
                                tcast_imageview
                                        .setImageResource(R.drawable.tcast_image_bg);
                                tcast_state = false;
                                mSendImage2TV.setSendFlag(SendFlag.Offline);
                                CustomDialog.Builder builder = new CustomDialog.Builder(ct)
                                        .setIcon(R.drawable.dialog_icon2)
                                        .setMessage(
                                                getString(R.string.tips_DisConnectTV))
                                        .setPositiveButton(
                                                getString(R.string.yes),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        Intent gotoSearch = new Intent();
                                                        gotoSearch
                                                                .setClass(
                                                                        ct,
                                                                        ConnectSetupActivity.class);
                                                        ct.startActivity(gotoSearch);
                                                    }
                                                })
                                        .setNegativeButton(
                                                getString(R.string.no),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                Dialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        } else {
                            // No Wi-Fi: the dialog offers the system Wi-Fi settings screen. Only
                            // this path leaves tcast_state and the icon as they were set above.
                            CustomDialog.Builder builder = new CustomDialog.Builder(ct)
                                    .setIcon(R.drawable.dialog_icon2)
                                    .setMessage(getString(R.string.No_WIFI))
                                    .setPositiveButton(
                                            getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                    startActivity(new Intent(
                                                            Settings.ACTION_WIFI_SETTINGS));
                                                }
                                            })
                                    .setNegativeButton(
                                            getString(R.string.no),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                            Dialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    } else {

                        // Turning casting off. interrupt() alone would not end GetStateThread,
                        // because its sleeps catch InterruptedException and keep looping, so
                        // listener_thread_exit_flag is also cleared below.
                        if (null != getStateThread) {
                            getStateThread.interrupt();
                            getStateThread = null;
                        }
                        tcast_imageview
                                .setImageResource(R.drawable.tcast_image_bg);
                        mSendImage2TV.setSendFlag(SendFlag.Offline);
                        listener_thread_exit_flag = false;
                        // Tells SendImage2TV's own thread to stop, alongside the switch to
                        // Offline.
                        mSendImage2TV.SetThreadExitFlag(true);

                        ToastUtil.showMessage(ct,
                                getString(R.string.send_local_play), 1000);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The stop command goes to the TV on a background thread. DLNA is
                                // sent an empty picture path, the same call onDestroy makes.
                                if (iService != null) {
                                    if (deviceType == 0) {
                                        try {
                                            iService.SendCmd(
                                                    IpMessageConst.MEDIA_stop,
                                                    "");
                                            Log.v("zwh", "private_mediastop");
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (deviceType == 1) {
                                        try {
                                            boolean isSuccess = iService
                                                    .SendPicture_to_TV("");
                                            Log.v("zwh", "DLNA_mediastop==="
                                                    + isSuccess);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }

                    // Arms the 900 ms debounce shared by the cast and rotate buttons. cancel()
                    // before start() restarts the count if the timer is already running.
                    flag = true;
                    m_countdowntimer.cancel();
                    m_countdowntimer.start();
                }
            }
        });

        // Picture index that rotate_time counts turns for. When the current picture differs, the
        // count starts over.
        temp_position = mcurrentPic;

        rotate_imageview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!flag) {
                    mHandler.removeMessages(DELAY_HIDE);
                    linearLayout.setVisibility(View.VISIBLE);
                    relative_layout.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(DELAY_HIDE, 3000);

                    // While casting, DLNA only shows the low-version toast. For a private-protocol
                    // TV, SendImage2TV is set Offline while the local rotation runs and the rotate
                    // command is sent, then set back Online.
                    if (tcast_state) {
                        if (deviceType == 1) {
                            ToastUtil.showMessage(ct,
                                    getString(R.string.tv_low_version), 1000);

                        } else if (deviceType == 0) {

                            mSendImage2TV.setSendFlag(SendFlag.Offline);
                            Log.v("zwh", "setSendFlag--rotate>>>"
                                    + mSendImage2TV.getSendFlag());

                            // The angle passed grows with each click on the same picture: -90,
                            // -180, -270, -360. A fifth click finds rotate_time at 4, resets it
                            // and gives -90 again. A new picture starts at -90.
                            if (temp_position == mcurrentPic) {

                                if (rotate_time == 4) {
                                    rotate_time = 0;
                                }
                                gallery.ShowRototeImage(mcurrentPic, true,
                                        (rotate_time + 1) * (-90));
                                ++rotate_time;
                            } else {
                                rotate_time = 0;
                                gallery.ShowRototeImage(mcurrentPic, true,
                                        (rotate_time + 1) * (-90));
                                temp_position = mcurrentPic;
                                ++rotate_time;
                            }

                            try {
                                iService.SendCmd(IpMessageConst.MEDIA_PICTURE_ROTATE, "");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            mSendImage2TV.setSendFlag(SendFlag.Online);
                        }
                    } else {

                        // Same rotation steps when not casting, with nothing sent to the TV.
                        if (temp_position == mcurrentPic) {

                            if (rotate_time == 4) {
                                rotate_time = 0;
                            }
                            gallery.ShowRototeImage(mcurrentPic, true,
                                    (rotate_time + 1) * (-90));
                            ++rotate_time;
                        } else {
                            rotate_time = 0;
                            gallery.ShowRototeImage(mcurrentPic, true,
                                    (rotate_time + 1) * (-90));
                            temp_position = mcurrentPic;
                            ++rotate_time;
                        }
                    }

                    flag = true;
                    m_countdowntimer.cancel();
                    m_countdowntimer.start();
                }
            }
        });
        play_imageview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike cast and rotate, the play button has no debounce.
                mHandler.removeMessages(DELAY_HIDE);
                linearLayout.setVisibility(View.VISIBLE);
                relative_layout.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(DELAY_HIDE, 3000);
                if (!auto) {
                    ToastUtil.showMessage(ct,
                            ct.getString(R.string.start_autoplay), 1000);
                    play_imageview.setImageResource(R.drawable.stop_image_bg);
                    auto = true;
                } else {
                    auto = false;
                    ToastUtil.showMessage(ct,
                            ct.getString(R.string.stop_autoplay), 1000);
                    // Drops a queued advance so stopping autoplay does not show one more picture.
                    mHandler.removeMessages(PLAY_NEXT);
                    play_imageview.setImageResource(R.drawable.play_image_bg);
                }
                // A new loop starts on every click. With auto false it exits at once, and loops
                // already running stop after their sleep (only the latest, autoPlayThread, goes
                // on). DLNA casting waits 7.5 s before each advance; otherwise the first advance
                // is immediate and later ones come every 6 s.
                if (tcast_state && 1 == deviceType) {
                    (autoPlayThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (auto && autoPlayThread == Thread.currentThread()) {
                                try {
                                    Thread.sleep(7500);
                                    mHandler.removeMessages(PLAY_NEXT);
                                    mHandler.sendEmptyMessage(PLAY_NEXT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })).start();
                } else {
                    // A private-protocol TV is also told to start ("1") or stop ("0") its own
                    // slideshow. The local 6 s loop below then runs as well.
                    if (tcast_state && deviceType == 0) {
                        if (!auto) {
                            try {
                                iService.SendCmd(IpMessageConst.MEDIA_SET_PICTURE_SLIDE_SHOW, "0");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                iService.SendCmd(IpMessageConst.MEDIA_SET_PICTURE_SLIDE_SHOW, "1");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    (autoPlayThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (auto && autoPlayThread == Thread.currentThread()) {
                                try {
                                    mHandler.removeMessages(PLAY_NEXT);
                                    mHandler.sendEmptyMessage(PLAY_NEXT);
                                    Thread.sleep(6000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })).start();

                }
            }
        });

        save_imageview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mHandler.removeMessages(DELAY_HIDE);
                linearLayout.setVisibility(View.VISIBLE);
                relative_layout.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(DELAY_HIDE, 3000);

                // Saving works only while casting to a private-protocol TV. It sends numeric
                // command 158 with the full local path of the current picture. Otherwise a toast
                // appears.
                if (tcast_state) {
                    if (deviceType == 1) {
                        ToastUtil.showMessage(ct,
                                getString(R.string.tv_low_version), 1000);

                    } else if (deviceType == 0) {

                        try {
                            iService.SendCmd(
                                    158,
                                    pics_path.get(mcurrentPic));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        ToastUtil.showMessage(ct,
                                getString(R.string.save_to_tv), 1000);

                    }
                } else {
                    ToastUtil.showMessage(ct,
                            getString(R.string.change_tcaststate), 1000);

                }

            }
        });

        // Any shake ends autoplay first, then sets SendImage2TV and the cast icon again from
        // tcast_state before moving the index.
        listener = new OnShakeListener() {
            // 传递 bool 值，用于对应是 next 还是 prev
            @Override
            public void onShake(boolean direction) {
                // true for next
                if (direction) {
                    if (auto) {
                        auto = false;
                        ToastUtil.showMessage(ct,
                                ct.getString(R.string.stop_autoplay), 1000);
                        play_imageview.setImageResource(R.drawable.play_image_bg);
                    }
                    // Forward is allowed only for 0 ≤ mcurrentPic < size - 1. With 3 pictures and
                    // the index at 2, the "no next picture" toast appears instead.
                    if (mcurrentPic >= 0 && mcurrentPic < pics_path.size() - 1) {

                        if (tcast_state) {
                            mSendImage2TV.setSendFlag(SendFlag.Online);
                            tcast_imageview
                                    .setImageResource(R.drawable.tcast_image_bg1);
                        } else {
                            mSendImage2TV.setSendFlag(SendFlag.Offline);
                            tcast_imageview
                                    .setImageResource(R.drawable.tcast_image_bg);
                        }
                        ++mcurrentPic;
                        gallery.goToPic(mcurrentPic);
                    } else {
                        ToastUtil.showMessage(ct,
                                getString(R.string.tips_NoNextPic), 1000);
                    }

                    Log.v("zwh", "Shake Detected===>the prev");
                } else {
                    if (auto) {
                        auto = false;
                        ToastUtil.showMessage(ct,
                                ct.getString(R.string.stop_autoplay), 1000);
                        play_imageview.setImageResource(R.drawable.play_image_bg);
                    }

                    // Backward is allowed only for 0 < mcurrentPic < size. Only this direction
                    // vibrates, using the Vibrator fetched in onResume.
                    if (mcurrentPic > 0 && mcurrentPic < pics_path.size()) {
                        if (tcast_state) {
                            mSendImage2TV.setSendFlag(SendFlag.Online);
                            tcast_imageview
                                    .setImageResource(R.drawable.tcast_image_bg1);
                        } else {
                            mSendImage2TV.setSendFlag(SendFlag.Offline);
                            tcast_imageview
                                    .setImageResource(R.drawable.tcast_image_bg);
                        }
                        --mcurrentPic;
                        gallery.goToPic(mcurrentPic);
                        vt.vibrate(300);
                    } else {

                        ToastUtil.showMessage(ct,
                                getString(R.string.tips_NoAbovePic), 1000);
                    }
                    Log.v("zwh", "Shake Detected===> the next");
                }
            }
        };

        // Started once per activity instance. It runs until thread_exitflag is set, either by
        // onDestroy or by a TV-side exit.
        if (mainListenerThread == null) {
            mainListenerThread = new MainListenerThread();
            mainListenerThread.setName("zzz");
            mainListenerThread.start();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 500 ms after a configuration change, the current picture is redrawn at 0 degrees and the
        // rotate count is reset. The next rotate click then starts again at -90.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gallery.ShowRototeImage(mcurrentPic, true, 0);
                rotate_time = 0;
                Log.v("img", "goToPic " + mcurrentPic);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {

        Thread stopThread = null;
        // A stop command is sent to the TV only when the exit did not come from the TV side. The
        // thread is kept so it can be joined before the process ends.
        if (!picture_play_exit) {
            stopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (iService != null) {
                        if (deviceType == 0) {
                            try {
                                iService.SendCmd(IpMessageConst.MEDIA_stop, "");
                                Log.v("zwh", "private_mediastop");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else if (deviceType == 1) {
                            try {
                                boolean isSuccess = iService.SendPicture_to_TV("");
                                Log.v("zwh", "DLNA_mediastop===" + isSuccess);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
            stopThread.start();
        }
        if (null != mainListenerThread) {
            // interrupt() only cuts the thread's current sleep short. The loop itself ends because
            // thread_exitflag is set a few lines below.
            mainListenerThread.interrupt();
            mainListenerThread = null;
        }

        // Signals every worker loop to end: SendImage2TV's thread, GetStateThread,
        // MainListenerThread, the wait for the service, and the autoplay loops through auto.
        mSendImage2TV.SetThreadExitFlag(true);
        listener_thread_exit_flag = false;
        picture_play_exit = false;
        thread_exitflag = true;
        awaitingService = false;
        if (null != getStateThread) {
            getStateThread.interrupt();
            getStateThread = null;
        }
        if (imageSavePath != null) {
            // Removes the saved-image folder and everything under it through the recursive delete
            // below.
            File file = new File(imageSavePath);
            if (file != null)
                delete(file);
        }

        // Unbinding comes before the process is killed, so the service sees this client leave in
        // the normal way.
        unbindService(conn);
        auto = false;
        System.gc();
        super.onDestroy();
        if (mShakeDetector != null)
            mShakeDetector.stop();

        // Ends the whole app process once teardown is done, so static fields start fresh on the
        // next launch. Everything that must happen before exit (unbinding, stopping the shake
        // detector, the stop command) has to stay above this line, so the stop-command thread is
        // waited for: the TV gets its stop before the process dies.
        if (stopThread != null) {
            // The stop thread's remote call must finish before killProcess, or the TV would not
            // get the stop command.
            try {
                stopThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onPause() {
        // Shake events are accepted only while the activity is in the foreground. onResume
        // registers the same listener again.
        if (mShakeDetector != null)
            mShakeDetector.unregisterOnShakeListener(listener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listener is assigned in onCreate, so it exists by the time onResume registers it.
        vt = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        if (mShakeDetector != null)
            mShakeDetector.registerOnShakeListener(listener);

    }

    OnShakeListener listener;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // Back is handled on key-up by finishing. Other keys use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost, not on unbind. Clearing iService makes
            // the worker threads skip their remote calls.
            iService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v("zwh", "Service bind now");
            // Wraps the binder as an IService, so calls on it go to the service.
            iService = IService.Stub.asInterface(service);
            Log.v("zwh", "Service bind ok");
        }
    };

    public boolean checkNetworkInfo()
    {
        // Checks only the Wi-Fi network. CONNECTING counts as connected, so a cast can start while
        // Wi-Fi is still coming up.
        ConnectivityManager conMan = (ConnectivityManager) ct
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        return wifi == NetworkInfo.State.CONNECTED
                || wifi == NetworkInfo.State.CONNECTING;

    }

    private static String enCodePath(String p) {

        String path = p;
        try {
            String[] str = path.split("/");
            int size = str.length;
            // The path needs at least three slash-separated parts. With fewer, str[2] throws
            // ArrayIndexOutOfBoundsException, which the catch below does not handle.
            path = str[0] + "//" + str[2];

            for (int i = 3; i < size; i++) {
                System.out.println(str[i]);
                String s = URLEncoder.encode(str[i], "utf-8");

                path += "/" + s;

            }

            // If encoding fails, the catch returns whatever part of the path was built before the
            // failure.
            return path;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Deletes depth-first, so each directory is emptied before it is deleted. A directory whose
     * listing is null or empty is deleted at once. The results of delete() are not checked.
     */
    public static void delete(File file) {

        if (file.isFile()) {

            file.delete();

            return;

        }

        if (file.isDirectory()) {

            File[] childFiles = file.listFiles();

            if (childFiles == null || childFiles.length == 0) {

                file.delete();

                return;

            }

            for (int i = 0; i < childFiles.length; i++) {

                delete(childFiles[i]);

            }

            file.delete();

        }

    }

    /**
     * A single 900 ms period. onFinish clears flag, which re-enables the cast and rotate buttons.
     * onTick does nothing.
     */
    private CountDownTimer m_countdowntimer = new CountDownTimer(900, 900) {
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {

            flag = false;
        }
    };
    private boolean flag = false;
    /**
     * MainListenerThread waits in 10 ms steps while this is true. It clears the flag once iService
     * is set, and onDestroy clears it too.
     */
    private boolean awaitingService = true;
    private boolean tcast_flag = false;

    /**
     * Keeps GetStateThread looping. The thread sets it true again when it starts, so clearing it
     * before start() has no effect.
     */
    private boolean listener_thread_exit_flag = true;
    private GetStateThread getStateThread = null;

    /**
     * Every pass waits 500 ms, asks the TV for its play status, then waits 700 ms before checking
     * the service's exit flag, about 1.2 s in all. A TV-side exit posts Exit_TcastState and ends
     * the loop, and so does a RemoteException.
     */
    class GetStateThread extends Thread {

        @Override
        public void run() {
            listener_thread_exit_flag = true;
            while (listener_thread_exit_flag) {
                try {
                    // The binding may be lost during a sleep: this pass keeps the one it checked.
                    IService service = iService;
                    // If the binding is gone, this pass skips its remote calls and the loop tries
                    // again.
                    if (service != null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        service.SendCmd(IpMessageConst.MEDIA_getPlayStatus, "");
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Log.v("zwh",
                                "iService.GetPicturePlay_State()>>"
                                        + service.GetPicturePlayExit_State());
                        if (service.GetPicturePlayExit_State()) {
                            Log.v("zwh",
                                    "iService.GetPicturePlay_State()==equal>>"
                                            + service
                                                    .GetPicturePlayExit_State());
                            // The service's flag is cleared first so a later poll does not report
                            // the same exit again. picture_play_exit then makes onDestroy skip its
                            // stop command.
                            service.SetPicturePlayExit_State(false);
                            picture_play_exit = true;

                            Message msg = mHandler.obtainMessage();
                            msg.what = Exit_TcastState;
                            mHandler.sendMessage(msg);
                            listener_thread_exit_flag = false;
                            break;
                        }
                    }

                } catch (RemoteException e) {
                    listener_thread_exit_flag = false;
                    e.printStackTrace();
                }
            }
        }
    }

    private MainListenerThread mainListenerThread = null;

    /**
     * First waits in 10 ms steps for the service and posts SHOW_ROTATE_SAVE once. After that it
     * polls every 500 ms for remote requests and posts each one to mHandler.
     */
    class MainListenerThread extends Thread {
        @Override
        public void run() {
            while (!thread_exitflag) {
                try {
                    while (awaitingService) {
                        if (iService != null) {
                            Log.v("zwh", "iService is not null!");
                            awaitingService = false;

                            Message msg = mHandler.obtainMessage();
                            msg.what = SHOW_ROTATE_SAVE;
                            mHandler.sendMessage(msg);
                            break;
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                Log.e("zwh", e.toString());
                                e.printStackTrace();
                            }

                        }
                    }

                    if (iService != null) {

                        // Each value read is reset to -1 in the service once its message is
                        // posted, so each request is handled only once. -1 means nothing is
                        // pending.
                        int rotate_Times = iService.getRotateTimes();
                        int play_style = iService.getPictureStyle();
                        int auto_play = iService.GetAutoPlayValue();

                        // Autoplay value 1 starts autoplay and 0 stops it. Both messages act only
                        // while casting.
                        if (1 == auto_play) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = Auto_Play_True;
                            mHandler.sendMessage(msg);
                            iService.SetAutoPlayValue(-1);
                        } else if (0 == auto_play) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = Auto_Play_False;
                            mHandler.sendMessage(msg);
                            iService.SetAutoPlayValue(-1);
                        }

                        // In one pass a rotation takes priority over previous/next, and any
                        // pending step waits for a later pass. Style 1 steps back and style 2
                        // steps forward. Copying the count into rotate_time makes the next local
                        // rotate click continue from the TV's angle.
                        if (rotate_Times >= 0) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = RotateImage;
                            msg.arg1 = rotate_Times;
                            rotate_time = rotate_Times;
                            mHandler.sendMessage(msg);
                            iService.SetRotateTimes(-1);

                        } else if (1 == play_style) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = PLAY_PREV;
                            mHandler.sendMessage(msg);
                            iService.SetPictureStyle(-1);

                        } else if (2 == play_style) {

                            Message msg = mHandler.obtainMessage();
                            msg.what = PLAY_NEXT;
                            mHandler.sendMessage(msg);
                            iService.SetPictureStyle(-1);
                        }

                        // A TV-side exit posts Exit_TcastState, clears the service flag, and ends
                        // this loop after the current sleep.
                        if (iService.GetPicturePlayerState()) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = Exit_TcastState;
                            mHandler.sendMessage(msg);
                            iService.SetPicturePlayerState(false);

                            thread_exitflag = true;

                            Log.e("zwh",
                                    "tv_back keyboard is pushed,picture play_exit");
                        }

                    }
                } catch (RemoteException e) {
                    // A remote failure is logged and the loop keeps polling.
                    Log.e("zwh", "Thread exception exit error!");
                    e.printStackTrace();
                }

                try {
                    // The 500 ms wait between polls. An interrupt from onDestroy only cuts this
                    // wait short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e("zwh", e.toString());
                }

                Log.v("zwh", "Main listening thread is alive!");
            }
            Log.e("zwh", "Main listening thread is dead!");
        }
    }

}
