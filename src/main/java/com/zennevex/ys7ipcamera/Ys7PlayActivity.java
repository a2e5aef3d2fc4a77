/*
 * Plays a live stream from one camera through EZOpenSDK and lets the user take snapshots, record
 * video to external storage, flip the image and switch between portrait and landscape full screen.
 * onCreate reads the four extras that BuildIntent wrote and starts a 500 ms timer. It then either
 * opens the SDK login page, in which case a later YsLoginEvent with Result 0 calls
 * VerifyIpcStatus, or calls VerifyIpcStatus at once. VerifyIpcStatus looks the device up on a
 * worker thread and builds and starts mEZPlayer on the main thread, and the lifecycle methods
 * stop, restart and release that player. Each timer tick posts WHAT_TIMER_500MS to mHandler, which
 * blinks the recording indicator while StartStopVideoRec has mRecordingState at
 * RECORDING_STATUS_ING.
 */
package com.zennevex.ys7ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ezvizuikit.open.EZUIError;
import com.ezvizuikit.open.EZUIKit;
import com.ezvizuikit.open.EZUIPlayer;
import com.zennevex.smartlock.R;
import com.zennevex.ys7ipcamera.Event.YsLoginEvent;
import com.daltenix.YsIpc.YsIpcApi;
import com.thecamhi.base.HiTools;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The EZUIPlayer callbacks further down only log what they receive; the picture shown on screen
 * comes from the EZPlayer built in VerifyIpcStatus.
 */
public class Ys7PlayActivity extends Activity implements View.OnClickListener, EZUIPlayer.EZUIPlayerCallBack {

    /**
     * Filled by GetIntent: mUid goes with the access token in VerifyIpcStatus and names the file
     * in SaveSnapshot, mSerialNo selects the device, mVerifyCode is given to the player and mName
     * becomes the title.
     */
    String mUid;
    String mSerialNo;
    String mVerifyCode;
    String mName;

    /**
     * Starts false to match the portrait layout; the FullScreen click flips it before
     * SetFullScreen applies it, so the flag and the screen stay in step.
     */
    boolean mIsFullScreen = false;

    //视频区域
    RelativeLayout mLayoutCamera;
    SurfaceView mSurfaceView;
    /**
     * This holder is passed straight to the player in VerifyIpcStatus, so frames go to this
     * SurfaceView.
     */
    SurfaceHolder mSurfaceHolder;
    /**
     * Recording indicator; mHandler shows or hides it on each timer tick.
     */
    View mLayoutRecording;

    /**
     * Callers start this activity with the returned intent; the four extra keys must stay the same
     * as the ones GetIntent reads.
     */
    public static Intent BuildIntent(Context context, String uid, String serialNo, String vfCode, String name) {
        Intent intent = new Intent(context, Ys7PlayActivity.class);
        intent.putExtra("Uid", uid);
        intent.putExtra("SerialNo", serialNo);
        intent.putExtra("VerifyCode", vfCode);
        intent.putExtra("Name", name);
        return intent;
    }

    /**
     * Must run before ViewInit, which writes mName into the title, and before VerifyIpcStatus,
     * which uses the serial, verify code and uid.
     */
    private void GetIntent() {
        mUid = getIntent().getStringExtra("Uid");
        mSerialNo = getIntent().getStringExtra("SerialNo");
        mVerifyCode = getIntent().getStringExtra("VerifyCode");
        mName = getIntent().getStringExtra("Name");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ys7_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        // Extras are read before ViewInit and before any path that reaches VerifyIpcStatus, since
        // both use them.
        GetIntent();
        // Registering before the login page can be opened makes sure the YsLoginEvent reply
        // reaches onMessageEvent; the check avoids a second registration, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ViewInit();
        // Snapshot and StartStopVideoRec write under this folder: the external storage root
        // followed by a folder named with the app name string.
        mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(com.xg.hw.R.string.app_name);

        //拿到设备宽高 计算比例
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Kept for onConfigurationChanged, which sizes the portrait video area from the smaller of
        // these two values.
        mScrenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // First tick at once, then every 500 ms on the Timer's own thread; the task only posts a
        // message, so view changes happen on the main thread. onDestroy cancels both.
        mTimerVideoRec = new Timer();
        mTimerTaskVideoRec = new TimerTaskVideoRec();
        mTimerVideoRec.schedule(mTimerTaskVideoRec, 0, 500);

        // 获取AccessToken
        if (EZOpenSDK.getInstance().getEZAccessToken() == null) {
            //没有则打开登陆界面
            EZOpenSDK.getInstance().openLoginPage();
        } else {
            // A token already exists, so the device lookup starts now; otherwise it waits for the
            // login result in onMessageEvent.
            VerifyIpcStatus();
        }
    }

    /**
     * Back and Library get their own listeners while every other control shares onClick; mName
     * must already be set for the title.
     */
    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.Library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system viewer on the external images collection, where snapshots can
                // be listed once the scan broadcast in Snapshot has been handled.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media"));
                startActivity(i);
            }
        });

        ((TextView)findViewById(R.id.TvTitle)).setText(mName);

        mTopBanner = findViewById(R.id.TopBanner);
        mCtrlPannel = findViewById(R.id.CtrlPannel);

        mLayoutCamera = (RelativeLayout) findViewById(R.id.LayoutCamera);
        mLayoutRecording = findViewById(R.id.LayoutRecording);

        mFullScreen = (ImageView) findViewById(R.id.FullScreen);
        // Left, Right, Up, Down, PreSet and Mirror share this listener too, but onClick has no
        // case for them, so their taps reach the default branch and do nothing.
        mFullScreen.setOnClickListener(this);
        mLeft = findViewById(R.id.Left);
        mLeft.setOnClickListener(this);
        mRight = findViewById(R.id.Right);
        mRight.setOnClickListener(this);
        mUp = findViewById(R.id.Up);
        mUp.setOnClickListener(this);
        mDown = findViewById(R.id.Down);
        mDown.setOnClickListener(this);
        mPreSet = findViewById(R.id.PreSet);
        mPreSet.setOnClickListener(this);
        mMirror = findViewById(R.id.Mirror);
        mMirror.setOnClickListener(this);
        mFlip = findViewById(R.id.Flip);
        mFlip.setOnClickListener(this);
        mHd = findViewById(R.id.Hd);
        mHd.setOnClickListener(this);
        mSmooth = findViewById(R.id.Smooth);
        mSmooth.setOnClickListener(this);
        mMute = findViewById(R.id.Mute);
        mMute.setOnClickListener(this);
        mSnapShot = findViewById(R.id.SnapShot);
        mSnapShot.setOnClickListener(this);
        mVideoRec = findViewById(R.id.VideoRec);
        mVideoRec.setOnClickListener(this);


        mSurfaceView = (SurfaceView) findViewById(R.id.CameraSurfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        // These callbacks only log; the player receives the holder directly in VerifyIpcStatus
        // instead of waiting for surfaceCreated.
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d("TAG", "surfaceCreated()");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                Log.d("TAG", "surfaceChanged()");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d("TAG", "surfaceDestroyed()");
            }
        });
    }

    /**
     * mEZPlayer stays null until VerifyIpcStatus has built it once its worker thread has found the
     * device, so the first start happens there and this only restarts the stream after a pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != mEZPlayer) {
            mEZPlayer.startRealPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mEZPlayer) {
            mEZPlayer.stopRealPlay();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops later login events from starting a device lookup for this finished
        // screen; the task and timer are cancelled so no more WHAT_TIMER_500MS messages are
        // posted.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (null != mTimerVideoRec) {
            if(null != mTimerTaskVideoRec) {
                mTimerTaskVideoRec.cancel();
                mTimerTaskVideoRec = null;
            }
            mTimerVideoRec.cancel();
            mTimerVideoRec = null;
        }
        // mEZPlayer is left non-null after release; the isDestroyed check in VerifyIpcStatus keeps
        // a new player from being built after this point.
        if (null != mEZPlayer) {
            mEZPlayer.release();
        }
    }

    /**
     * super runs first and calls finish, but the activity is not yet destroyed, so the player
     * still exists and an open recording can be stopped, scanned and reported.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (RECORDING_STATUS_ING == mRecordingState)
            StartStopVideoRec();
    }

    /**
     * Each call starts a new thread for the blocking SDK lookup, keeping it off the main thread;
     * the result is handed back with runOnUiThread.
     */
    void VerifyIpcStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TAG", "mSerialNo=" + mSerialNo);
                    // Failure throws BaseException, which sends the user to AddYsToNetActivity1
                    // with the serial and verify code; success goes on to report the token and
                    // build the player.
                    mEZDeviceInfo = EZOpenSDK.getInstance().getDeviceInfo(mSerialNo);
                    if (mEZDeviceInfo != null) {
                        Log.d("TAG", "eZDeviceInfo=" + mEZDeviceInfo.toString() + " Serial=" + mEZDeviceInfo.getDeviceSerial() + "  No=" + mEZDeviceInfo.getCameraNum());
                        // Sends the current access token for mUid; the reply is ignored, so
                        // playback starts whether or not the update succeeds.
                        YsIpcApi.getInstance().UpdateAccessToken(mUid,
                                EZOpenSDK.getInstance().getEZAccessToken().getAccessToken(), new YsIpcApi.UpdateAccessTokenRsp() {
                                    @Override
                                    public void OnResult(int result, JSONObject rsp) {

                                    }
                                });
                        // The handler, surface and verify code are set before startRealPlay so the
                        // first frames and events have somewhere to go. mEZPlayer is assigned on
                        // the main thread, where onResume, onPause, the click handlers and
                        // onDestroy read it, and not at all once the screen is destroyed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed()) return;
                                mEZPlayer = EZOpenSDK.getInstance().createPlayer(mEZDeviceInfo.getDeviceSerial(), mEZDeviceInfo.getCameraNum());
                                mEZPlayer.setHandler(mHandler);
                                mEZPlayer.setSurfaceHold(mSurfaceHolder);
                                mEZPlayer.setPlayVerifyCode(mVerifyCode);
                                mEZPlayer.startRealPlay();
                            }
                        });
                    } else {
                        // A null result leaves mEZPlayer null, so snapshot, recording and the
                        // lifecycle calls skip the player until a later lookup succeeds.
                        Log.d("TAG", "尚未明确在什么条件下会进入这个分支");
                    }
                } catch (BaseException e) {
                    Log.d("TAG", "Err=" + e.toString());
                    // 打开设备添加页面
                    Intent intent = AddYsToNetActivity1.BuildIntent(Ys7PlayActivity.this,
                            mSerialNo, mVerifyCode);
                    Ys7PlayActivity.this.startActivity(intent);
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * EventBus delivers this on the main thread; any Result other than 0 is only logged, and no
     * lookup starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(YsLoginEvent evt) {
        Log.d("TAG", "萤石账号登录结果=" + evt.Result);
        if (evt.Result == 0) {
            Log.d("TAG", "萤石账号登录成功, 将AccessToken更新到后台");
            VerifyIpcStatus();
        }
    }

    /**
     * Blink phase: flips on each tick while recording, so the indicator shows for 500 ms and hides
     * for 500 ms, a one-second cycle.
     */
    boolean mFlashFlg = false;
    /**
     * Created during field setup on the main thread, so its messages run there; it is also handed
     * to the player, whose messages fall to the default branch and are only logged. Returning
     * false lets Handler.handleMessage run after this callback.
     */
    private Handler mHandler = new Handler (new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_TIMER_500MS:
                    if (RECORDING_STATUS_ING == mRecordingState) {
                        mFlashFlg = !mFlashFlg;
                        if (mFlashFlg)
                            mLayoutRecording.setVisibility(View.VISIBLE);
                        else
                            mLayoutRecording.setVisibility(View.INVISIBLE);
                    } else {
                        // Any state other than recording forces the indicator hidden, which also
                        // clears the VISIBLE that StartStopVideoRec sets when recording starts.
                        mLayoutRecording.setVisibility(View.INVISIBLE);
                    }
                    break;
                default: {
                    Log.d("TAG", "msg.what=" + msg.what);
                }
            }
            return false;
        }
    });

    /**
     * Black layout that fills its parent, with a wrap-content progress bar centred in it that
     * spins the launcher icon.
     */
    private View initProgressBar() {
        // 设置progressBar布局样式
        RelativeLayout rtLayout = new RelativeLayout(this);
        rtLayout.setBackgroundColor(Color.parseColor("#000000"));
        rtLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 创建progressBar
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        rtLayout.addView(progressBar, params);
        return rtLayout;
    }

    /**
     * Writes the bitmap on a background thread to android/data/<app name>/<mUid> under the storage
     * root; the name is the same for each device, so each save replaces the previous file.
     */
    private void SaveSnapshot(final Bitmap bitmap) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("TAG", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                File sdDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                Log.d("TAG", sdDir.getAbsolutePath() + "/android/data/" + getResources().getString(com.xg.hw.R.string.app_name));
                File dir = new File(sdDir.getAbsolutePath() + "/android/data/" + getResources().getString(com.xg.hw.R.string.app_name));
                if (!sdDir.exists()) {
                    sdDir.mkdir();
                }
                if (!dir.exists()) {
                    dir.mkdir();
                }
                String jpegName = dir.getAbsolutePath() + "/" + mUid;
                SaveBitmap(bitmap, jpegName);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * A null bitmap returns before any file is touched; otherwise an existing file is deleted and
     * rewritten as PNG, where Bitmap.compress ignores the quality of 90. Errors are only printed,
     * so callers cannot tell whether the write worked.
     */
    public static void SaveBitmap(Bitmap bitmap, String jpegName) {
        if (null == bitmap)
            return;
        File f = new File(jpegName);
        if (f.exists()) {
            f.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(f)) {
            // Flushes only when compress reports success; the try block closes the stream either
            // way.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                fos.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // SnapShot and VideoRec both ask AndPermission for storage and camera permissions with
        // request code 100 and act only in onSucceed; the other cases run at once.
        switch (v.getId()) {
            case R.id.SnapShot:
                AndPermission.with(this)
                        .requestCode(100)
                        .permission(
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA)
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                                AndPermission.rationaleDialog(Ys7PlayActivity.this, rationale).show();
                            }
                        })
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                // Reached only once the permissions are granted; a denial goes to
                                // onFailed and shows the settings dialog instead.
                                Snapshot();
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // 提示用户到设置中授权
                                AndPermission.defaultSettingDialog(Ys7PlayActivity.this, 400).setTitle("权限申请失败")
                                        .setMessage("您拒绝了我们必要的一些权限，将无法正常工作，请在设置中授权！").setPositiveButton("好，去设置").show();
                            }
                        })
                        .start();
                break;
            case R.id.VideoRec: {
                AndPermission.with(this)
                        .requestCode(100)
                        .permission(
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA)
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                                AndPermission.rationaleDialog(Ys7PlayActivity.this, rationale).show();
                            }
                        })
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                                StartStopVideoRec();
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // 提示用户到设置中授权
                                AndPermission.defaultSettingDialog(Ys7PlayActivity.this, 400).setTitle("权限申请失败")
                                        .setMessage("您拒绝了我们必要的一些权限，将无法正常工作，请在设置中授权！").setPositiveButton("好，去设置").show();
                            }
                        })
                        .start();
            }
            break;
            case R.id.Flip:
                // Needs mEZDeviceInfo from VerifyIpcStatus; the SDK call runs on the main thread
                // and any exception is caught and dropped, so a failed flip leaves no message.
                if (null != mEZDeviceInfo)
                    try {
                        Log.d("TAG", "FlipFlipFlipFlipFlipFlipFlipFlip");
                        EZOpenSDK.getInstance().controlVideoFlip(mEZDeviceInfo.getDeviceSerial(), mEZDeviceInfo.getCameraNum(), EZConstants.EZPTZDisplayCommand.EZPTZDisplayCommandFlip);
                    } catch (Exception e) {

                    }
                break;
            case R.id.FullScreen:
                // Toggle, then apply, so repeated taps alternate between landscape full screen and
                // portrait.
                mIsFullScreen = !mIsFullScreen;
                SetFullScreen(mIsFullScreen);
                break;
            case R.id.Hd:
                SetVideoQuality(0);
                break;
            case R.id.Smooth:
                SetVideoQuality(1);
                break;
            case R.id.Mute:
                mIsListening = !mIsListening;
                break;
            default:
                break;
        }
    }
    /**
     * true hides the banner and control panel, sets FLAG_FULLSCREEN and asks for landscape; false
     * undoes each of these and asks for portrait. The camera area itself is resized in
     * onConfigurationChanged when the orientation change reaches it.
     */
    void SetFullScreen(boolean tag) {
        if (tag) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 横屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //隐藏标题栏
            mTopBanner.setVisibility(View.GONE);
            mCtrlPannel.setVisibility(View.GONE);
            mFullScreen.setImageResource(R.drawable.nofullscreen);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // Clearing the bit in the attributes and writing them back removes FLAG_FULLSCREEN,
            // the same as a clearFlags call for it.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            //显示标题栏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mTopBanner.setVisibility(View.VISIBLE);
            mCtrlPannel.setVisibility(View.VISIBLE);
            mFullScreen.setImageResource(R.drawable.fullscreen);
        }
    }

    String mRootPath;
    ImageView mFullScreen;
    View mTopBanner;
    View mCtrlPannel;
    View mLeft;
    View mUp;
    View mRight;
    View mDown;
    View mPreSet;
    View mMirror;
    View mHd;
    View mSmooth;
    View mMute;
    View mSnapShot;
    View mVideoRec;
    View mFlip;
    /**
     * Recording state.
     */
    private static final int RECORDING_STATUS_NONE = 0;
    private static final int RECORDING_STATUS_LOADING = 1;
    private static final int RECORDING_STATUS_ING = 2;
    private int mRecordingState = RECORDING_STATUS_NONE;
    Timer mTimerVideoRec;
    TimerTaskVideoRec mTimerTaskVideoRec;


    /**
     * Runs on the Timer thread, where views must not be touched, so it only posts WHAT_TIMER_500MS
     * to mHandler.
     */
    class TimerTaskVideoRec extends TimerTask {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(WHAT_TIMER_500MS);

        }
    }
    /**
     * Scans one file and then opens it in a viewer: the constructor lists the folder, reverses the
     * list and takes its first entry, which was the last entry listFiles gave, and then connects;
     * the connect callback scans that file and the completion callback opens the uri it gets back
     * and disconnects.
     */
    class PictureScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private Context context;
        File[] allFiles;
        private File mFile;

        /**
         * newFile must name a directory with at least one entry, since listFiles returns null for
         * a path that is not a directory and allFiles[0] needs an element.
         */
        public PictureScanner(Context context, String newFile) {
            File parentDirectory = new File(newFile);
            allFiles = parentDirectory.listFiles();
            swap(allFiles);
            this.context = context;
            mFile = allFiles[0];
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();

        }

        @Override

        public void onMediaScannerConnected() {

            // A null mime type lets the scanner work out the type from the file extension.
            mMs.scanFile(mFile.getAbsolutePath(), null);

        }

        @Override

        public void onScanCompleted(String path, Uri uri) {

            // Opens whatever uri the scan returned, then drops the scanner connection, since only
            // one file is scanned.
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(uri);

            context.startActivity(intent);

            mMs.disconnect();

        }

        // 倒序排列文件
        private void swap(File[] mLists) {

            // Reverses in place by swapping pairs from both ends toward the middle: for length 5,
            // indexes 0 and 4 swap, then 1 and 3, and 2 stays put.
            int length = mLists.length;

            for (int i = 0; i < length / 2; i++) {

                File t = mLists[i];

                mLists[i] = mLists[length - 1 - i];

                mLists[length - 1 - i] = t;

            }

        }

    }
    /**
     * True only for PERMISSION_GRANTED; any other result returns false.
     */
    private boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * what code of the timer ticks; mHandler also gets the player's messages, so this value has to
     * stay distinct from their codes.
     */
    private static final int WHAT_TIMER_500MS = 10000;


    /**
     * Landscape gives the video area the whole parent; portrait fixes the width to the smaller
     * screen side and the height to width times mRation. Example: on a 1080x1920 screen, width
     * 1080 and height (int)(1080 * 0.75) = 810.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams params = mLayoutCamera.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mLayoutCamera.setLayoutParams(params);
        } else {
            // Taking the smaller side gives the portrait width even when onCreate measured the
            // screen while it was in landscape.
            int nWidth = mScrenWidth > mScreenHeight ? mScreenHeight : mScrenWidth;
            ViewGroup.LayoutParams params = mLayoutCamera.getLayoutParams();
            params.width = nWidth;
            // 保持宽高比固定
            params.height = (int) (params.width * mRation);
            Log.d("TAG", "P W=" + params.width + " H=" + params.height);
            mLayoutCamera.setLayoutParams(params);
        }
    }
    /**
     * Height divided by width for the portrait video area; 0.75 gives a 4:3 frame.
     */
    double mRation = 0.75;
    int mScreenHeight;
    int mScrenWidth;
    /**
     * Reached from the permission callback: makes sure mRootPath exists, names the file with
     * HiTools.getFileNameWithTime, grabs a frame from the player and saves it with HiTools, then
     * broadcasts a media scan so image viewers can list it.
     */
    private void Snapshot() {
        if (HiTools.isSDCardValid()) {
            // 保存路径
            File sdIotDir = new File(mRootPath + "/");
            if (!sdIotDir.exists()) {
                boolean result = sdIotDir.mkdir();
                if (!result) {
                    Log.d("TAG", "mkdir 失败" + sdIotDir.getAbsolutePath());
                }
            }

            String mNowTime = HiTools.getFileNameWithTime(0);
            String filePath = sdIotDir.getAbsoluteFile() + "/" + mNowTime;

            // Without a player there is no frame, so the failure toast is shown instead.
            Bitmap bmp = mEZPlayer != null ? mEZPlayer.capturePicture() : null;
            Log.d("TAG", "frame=" + bmp + " file=" + filePath);
            if (bmp != null && HiTools.saveImage(filePath, bmp)) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
                sendBroadcast(intent);
                Toast.makeText(this, "照片已经保存:" + filePath, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts the file into the MediaStore images table under photoName and then broadcasts a scan
     * of the same path; a failed insert is printed and the broadcast still goes out.
     */
    private void SaveToPhone(String path, String photoName) {
        try {
            MediaStore.Images.Media.insertImage(this.getContentResolver(), path, photoName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(intent);
    }

    /**
     * Toggles recording: from NONE it creates mRootPath, picks a time-based file name and starts
     * local recording to it; from ING it stops, broadcasts a scan of that same file and shows its
     * path in a toast.
     */
    private void StartStopVideoRec() {
        // 播放器尚未创建时无法录像
        if (mEZPlayer == null) {
            return;
        }
        if (mRecordingState == RECORDING_STATUS_NONE) {
            mRecordingState = RECORDING_STATUS_ING;
            // 保存路径
            File sdIotDir = new File(mRootPath + "/");
            if (!sdIotDir.exists()) {
                sdIotDir.mkdir();
            }
            // Kept in a field because the stop branch, reached on a later call, scans and reports
            // this exact path.
            mRecFileName = sdIotDir + "/" + HiTools.getFileNameWithTime(1);
            mLayoutRecording.setVisibility(View.VISIBLE);
            Log.d("TAG", "Rec File=" + mRecFileName);
            mEZPlayer.startLocalRecordWithFile(mRecFileName);
        } else if (mRecordingState == RECORDING_STATUS_ING) {
            mRecordingState = RECORDING_STATUS_NONE;
            mEZPlayer.stopLocalRecord();
            Intent backIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mRecFileName));
            sendBroadcast(backIntent);
            Toast.makeText(this, "录像已经保存:" + mRecFileName, Toast.LENGTH_SHORT).show();
        }
    }

    String mRecFileName;
    /**
     * Null until the main-thread block in VerifyIpcStatus builds it; each method here that uses it
     * checks for null first.
     */
    EZPlayer mEZPlayer;
    /**
     * Written on the worker thread in VerifyIpcStatus and read on the main thread by the player
     * setup and the Flip case.
     */
    EZDeviceInfo mEZDeviceInfo;
    boolean mIsTalking = false;
    boolean mIsListening = false;
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Today's date as year-month-day, using the device's default time zone.
     */
    public String getTimeForNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(System.currentTimeMillis());
    }

    // 初始化萤石
    private void PreparePlay() {
        // 初始化萤石播放器
        EZUIKit.setDebug(true);
        // TextUtils.isEmpty treats null and "" alike, so without a domain initWithAppKey is used;
        // a set domain goes to initWithAppKeyGlobal. The access token is set after either init.
        if (TextUtils.isEmpty(mGlobalAreaDomain)) {
            // 中国大陆区初始化,直接使用appkey即可
            EZUIKit.initWithAppKey(getApplication(), "YOUR_EZVIZ_APP_KEY");
        } else {
            // 全球初始化
            EZUIKit.initWithAppKeyGlobal(getApplication(), "YOUR_EZVIZ_APP_KEY", mGlobalAreaDomain);
        }
        // 设置AccessToken
        EZUIKit.setAccessToken("YOUR_EZVIZ_ACCESS_TOKEN");
    }

    private void SetSurfaceSize() {
        // 获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    @Override
    public void onPlaySuccess() {
        Log.d("TAG", "onPlaySuccess");
    }

    @Override
    public void onPlayFail(EZUIError error) {
        Log.d("TAG", "onPlayFail");
        if (!error.getErrorString().equals("UE104")) {
            error.getErrorString().equalsIgnoreCase("UE108");
        }
    }

    @Override
    public void onVideoSizeChange(int width, int height) {
        Log.d("TAG", "onVideoSizeChange  width = " + width + "   height = " + height);
    }

    @Override
    public void onPrepared() {
        Log.d("TAG", "onPrepared");
    }

    @Override
    public void onPlayTime(Calendar calendar) {

        // calendar can be null, so the time is printed only when one is given.
        Log.d("TAG", "onPlayTime");
        if (calendar != null) {
            Log.d("TAG", "onPlayTime calendar = " + calendar.getTime().toString());
        }
    }

    @Override
    public void onPlayFinish() {
        Log.d("TAG", "onPlayFinish");
    }

    private String mGlobalAreaDomain;
    private int mSelPresetPos = 0;
    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
        }
    };
    private void clickZoomFocus(final ImageView imageView) {

    }

    private void SetVideoQuality(int tag) {

    }

    PopupWindow mPopupWindow;
    // 预置位
    RadioGroup mRgPreset1;
    RadioGroup mRgPreset2;
    RadioButton mRbPos0;
    RadioButton mRbPos1;
    RadioButton mRbPos2;
    RadioButton mRbPos3;
    RadioButton mRbPos4;
    RadioButton mRbPos5;
    RadioButton mRbPos6;
    RadioButton mRbPos7;


    /**
     * Makes the two radio groups act as one group of eight: checking one of positions 0 to 3
     * clears the second group, and positions 4 to 7 clear the first.
     */
    CompoundButton.OnCheckedChangeListener mRbListener= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.RbPos0:
                    mRgPreset2.clearCheck();
                    break;
                case R.id.RbPos1:
                    mRgPreset2.clearCheck();
                    break;
                case R.id.RbPos2:
                    mRgPreset2.clearCheck();
                    break;
                case R.id.RbPos3:
                    mRgPreset2.clearCheck();
                    break;
                case R.id.RbPos4:
                    mRgPreset1.clearCheck();
                    break;
                case R.id.RbPos5:
                    mRgPreset1.clearCheck();
                    break;
                case R.id.RbPos6:
                    mRgPreset1.clearCheck();
                    break;
                case R.id.RbPos7:
                    mRgPreset1.clearCheck();
                    break;
            }
        }
    };
    /**
     * Returns the first checked position from 0 to 7; with none checked it keeps and returns the
     * previous mSelPresetPos, which starts at 0.
     */
    int GetSelPresetPos() {
        if (mRbPos0.isChecked())
            mSelPresetPos = 0;
        else if (mRbPos1.isChecked())
            mSelPresetPos = 1;
        else if (mRbPos2.isChecked())
            mSelPresetPos = 2;
        else if (mRbPos3.isChecked())
            mSelPresetPos = 3;
        else if (mRbPos4.isChecked())
            mSelPresetPos = 4;
        else if (mRbPos5.isChecked())
            mSelPresetPos = 5;
        else if (mRbPos6.isChecked())
            mSelPresetPos = 6;
        else if (mRbPos7.isChecked())
            mSelPresetPos = 7;
        return mSelPresetPos;
    }
}
