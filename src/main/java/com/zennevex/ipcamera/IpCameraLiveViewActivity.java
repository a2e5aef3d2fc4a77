/*
 * Shows the live video of one network camera and lets the user steer it, store and recall presets,
 * change picture options, listen, take photos and record. onCreate builds and connects the camera
 * session from the intent's extras. onResume and onPause start and stop the stream, and onDestroy
 * ends the session. Each camera callback is checked against mCamera and passed to mHandler as a
 * Message, so the handling runs on the thread that created the Handler. There it updates shared
 * fields such as mDisplayParam, mRation and mRecordingState and drives the views. Changing the
 * quality saves the setting and reconnects, and the next session state 4 restarts the stream with
 * it.
 */
package com.zennevex.ipcamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevia.base.HiLog;
import com.velrevia.base.HiThread;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.zennevex.smartlock.R;
import com.thecamhi.base.HiToast;
import com.thecamhi.base.HiTools;
import com.thecamhi.base.MyLiveViewGLMonitor;
import com.thecamhi.bean.HiDataValue;
import com.thecamhi.bean.MyCamera;
import com.thecamhi.main.HiActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with mCamera as both the session listener and the play-state listener; those
 * callbacks only forward their data to mHandler.
 */
public class IpCameraLiveViewActivity extends HiActivity implements ICameraIOSessionCallback,ICameraPlayStateCallback, View.OnClickListener {

    /**
     * The single camera session for this screen: created and connected in onCreate, disconnected
     * in onDestroy, and briefly disconnected and reconnected by SetVideoQuality.
     */
    MyCamera                                mCamera;

    String                                  mUid, mUser, mPwd,mNickName;

    /**
     * Set only when a 20737 reply arrives with struArea.u32Area equal to 1; any other reply leaves
     * the previous value.
     */
    VelreViaDefines.HI_P2P_S_MD_PARAM         mMdParam = null;
    /**
     * Last display settings reported by a 12549 reply, null until that reply arrives; Mirror and
     * Flip edit it in place and send the whole struct back.
     */
    VelreViaDefines.HI_P2P_S_DISPLAY          mDisplayParam = null;

    MyLiveViewGLMonitor                     mMyLiveViewGLMonitor;

    View                                    mTopBanner, mCtrlPannel;
    RelativeLayout                          mLayoutCamera;
    ImageView                               mFullScreen;

    View                                    mLeft,mRight,mUp,mDown,mPreSet,mMirror,mFlip,mHd,mSmooth,mMute,mSnapShot,mVideoRec;
    boolean                                 mIsFullScreen = false;
    boolean                                 mIsTalking = false;
    /**
     * Tracks whether startListening was called; the Mute button flips it, and session state 0
     * resets it to false.
     */
    boolean                                 mIsListening = false;
    View mLayoutRecording;
    private static final int RECORDING_STATUS_NONE = 0;
    private static final int RECORDING_STATUS_LOADING = 1;
    private static final int RECORDING_STATUS_ING = 2;
    /**
     * Moves from NONE to LOADING when recording is requested and from ING to LOADING when it is
     * stopped; only play-state commands 3 and 4 set ING and NONE.
     */
    private int                             mRecordingState = RECORDING_STATUS_NONE ;
    /**
     * Screen size in pixels, read once in onCreate; onConfigurationChanged takes the smaller of
     * the two as the portrait width, so the orientation at read time does not matter.
     */
    int                                     mScrenWidth,mScreenHeight;
    /**
     * Height-to-width ratio of the video; stays 0.75 until play-state command 0 reports a frame
     * size, e.g. 1280 by 720 gives 0.5625.
     */
    double                                  mRation = 0.75;
    /**
     * 截图的路径
     */
    String mRootPath;
    /**
     * Path of the recording in progress, kept so the stop branch scans and reports the same file.
     */
    String mRecFileName;
    Timer mTimerVideoRec;
    TimerTaskVideoRec mTimerTaskVideoRec;

    /**
     * Message code the timer task posts every 500 ms; mHandler uses it to blink the recording
     * indicator.
     */
    private static final int WHAT_TIMER_500MS = 0x2710;

    /**
     * Quality read from mCamera on session state 4; the Hd and Smooth buttons pass 0 and 1 to
     * SetVideoQuality.
     */
    int mVideoQualiity  = 1;


    /**
     * Phase of the recording blink, flipped on each timer tick only while recording.
     */
    boolean mFlashFlg = false;
    /**
     * Runs on the Timer's own thread, so it only posts to mHandler and leaves all view work to the
     * handler.
     */
    class TimerTaskVideoRec extends TimerTask {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(WHAT_TIMER_500MS);
        }

    }

    /**
     * Packs the credentials and display name under the same extra keys that GetIntent reads back;
     * the keys in the two methods must match.
     */
    public static Intent BuildIntent(Context ctx, String uid, String user, String pwd, String nickname) {
        Intent it = new Intent(ctx,IpCameraLiveViewActivity.class);
        it.putExtra("Uid", uid);
        it.putExtra("User", user);
        it.putExtra("Pwd", pwd);
        it.putExtra("NickName",nickname);
        return it;
    }

    /**
     * A missing extra comes back as null.
     */
    private void GetIntent() {
        mUid = getIntent().getStringExtra("Uid");
        mUser = getIntent().getStringExtra("User");
        mPwd = getIntent().getStringExtra("Pwd");
        mNickName = getIntent().getStringExtra("NickName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcamera_live_view);
        // Keeps the display awake for as long as this window shows the live view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GetIntent();
        // The camera is connected before ViewInit, which then binds it to the GL monitor; the
        // listeners are registered here and again in onResume.
        mCamera = new MyCamera(mNickName, mUid, mUser, mPwd);
        mCamera.connect();
        mCamera.registerIOSessionListener(this);
        mCamera.registerPlayStateListener(this);
        ViewInit();
        // Folder for photos and recordings: the external storage root plus the app name string;
        // Snapshot and StartStopVideoRec create it with mkdir when it is missing.
        mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getResources().getString(com.xg.hw.R.string.app_name);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScrenWidth = dm.widthPixels;
        mScreenHeight  = dm.heightPixels;
        // Ticks every 500 ms from creation until onDestroy cancels it, whether or not a recording
        // is running.
        mTimerVideoRec = new Timer();
        mTimerTaskVideoRec = new TimerTaskVideoRec();
        mTimerVideoRec.schedule(mTimerTaskVideoRec, 0, 500);
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IpCameraLiveViewActivity.this.finish();
            }
        });

        // 查看相册
        findViewById(R.id.Library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an app that can view the external images collection of the media store.
                Intent intent1 = new Intent(Intent.ACTION_VIEW,Uri.parse("content://media/external/images/media"));
                startActivity(intent1);
            }
        });


        ((TextView)findViewById(R.id.TvTitle)).setText(mNickName);
        mTopBanner = findViewById(R.id.TopBanner);
        mCtrlPannel = findViewById(R.id.CtrlPannel);
        mLayoutCamera = (RelativeLayout) findViewById(R.id.LayoutCamera);
        mLayoutRecording = findViewById(R.id.LayoutRecording);

        mFullScreen = (ImageView)findViewById(R.id.FullScreen);
        mFullScreen.setOnClickListener(this);
        mMyLiveViewGLMonitor = (MyLiveViewGLMonitor)findViewById(R.id.monitor_live_view);
        // Returning false leaves each touch event to the monitor's own handling.
        mMyLiveViewGLMonitor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The binding is set both ways: the monitor knows the camera, and the camera knows where
        // to draw live frames.
        mMyLiveViewGLMonitor.setCamera(mCamera);
        mCamera.setLiveShowMonitor(mMyLiveViewGLMonitor);

        // All these controls share this activity's onClick, which dispatches on the view id.
        mLeft = findViewById(R.id.Left);mLeft.setOnClickListener(this);
        mRight = findViewById(R.id.Right);mRight.setOnClickListener(this);
        mUp = findViewById(R.id.Up);mUp.setOnClickListener(this);
        mDown = findViewById(R.id.Down);mDown.setOnClickListener(this);
        mPreSet = findViewById(R.id.PreSet);mPreSet.setOnClickListener(this);
        mMirror = findViewById(R.id.Mirror);mMirror.setOnClickListener(this);
        mFlip = findViewById(R.id.Flip);
        mFlip.setOnClickListener(this);
        mHd = findViewById(R.id.Hd);mHd.setOnClickListener(this);
        mSmooth = findViewById(R.id.Smooth);mSmooth.setOnClickListener(this);
        mMute = findViewById(R.id.Mute);mMute.setOnClickListener(this);
        mSnapShot = findViewById(R.id.SnapShot);mSnapShot.setOnClickListener(this);
        mVideoRec = findViewById(R.id.VideoRec);mVideoRec.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            // Restarts the stream at the stored quality each time the screen returns; onPause
            // stops it.
            mCamera.startLiveShow(mCamera.getVideoQuality(), mMyLiveViewGLMonitor);
            mCamera.registerIOSessionListener(this);
            mCamera.registerPlayStateListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCamera != null) {
            // With the stream stopped and the listeners dropped, no callbacks reach mHandler until
            // onResume.
            mCamera.stopLiveShow();
            mCamera.unregisterPlayStateListener(this);
            mCamera.unregisterIOSessionListener(this);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        mCamera.stopListening();
        // The task is cancelled along with the Timer, so no further 500 ms message is queued.
        if (mTimerVideoRec != null) {
            if (mTimerTaskVideoRec != null) {
                mTimerTaskVideoRec.cancel();
                mTimerTaskVideoRec = null;
            }
            mTimerVideoRec.cancel();
            mTimerVideoRec = null;
        }
        // A reconnect still pending from SetVideoQuality is dropped, and the session made in
        // onCreate ends with the screen.
        mHandler.removeCallbacksAndMessages(null);
        mCamera.disconnect();
    }

    @Override
    public void onBackPressed() {
        // Recording is stopped after the default back handling; StartStopVideoRec acts only in
        // state ING, not while LOADING.
        super.onBackPressed();
        if (RECORDING_STATUS_ING ==mRecordingState ) {
            StartStopVideoRec();
        }
    }

    /**
     * Writes the frame in the background to a file named by the camera uid under android/data/<app
     * name> on external storage and stores it on mCamera.snapshot. It then broadcasts the
     * camera_init_end action.
     */
    private void saveSnapshot(final Bitmap frame)
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Log.d("TAG", Environment.getExternalStorageDirectory().getAbsolutePath() +"/");
                File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/");
                Log.d("TAG", root.getAbsolutePath() +"/android/data/"+getResources().getString(com.xg.hw.R.string.app_name));
                File file=new File(root.getAbsolutePath() +"/android/data/"+getResources().getString(com.xg.hw.R.string.app_name));
                // mkdir creates only the last path level, so the android/data part must already
                // exist for the folder to be made.
                if ( !root.exists())
                    root.mkdir();
                if ( !file.exists() )
                    file.mkdir();
                // The file name is the uid alone, so every save for the same camera uses the same
                // path.
                HiTools.saveBitmap(frame, file.getAbsolutePath() + "/" + mCamera.getUid());
                HiLog.v(file.getAbsolutePath() + "/" + mCamera.getUid());
                HiLog.e(frame==null?"frame is null":"frame not null");
                mCamera.snapshot=frame;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.e("velrevia", "onPostExecute");
                Intent intent=new Intent();
                intent.setAction("camera_init_end");
                // Sent only after the file work is done, because onPostExecute runs after
                // doInBackground returns.
                sendBroadcast(intent);
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.FullScreen:
                // Each tap flips the stored mode and applies it; mIsFullScreen is the only record
                // of which mode is shown.
                mIsFullScreen = !mIsFullScreen;
                SetFullScreen(mIsFullScreen);
                break;
            case R.id.Left: {
                // The four direction buttons send the same command, 33025, and differ only in the
                // second argument: 1, 2, 3 and 4 for Left, Right, Up and Down.
                byte[] param = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0x01, 0x01, (short) 0x32, (short) 0x032);
                mCamera.sendIOCtrl(33025, param);
                break;
            }
            case R.id.Right: {
                byte[] param = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0x02, 0x01, (short)0x32, (short)0x032);
                mCamera.sendIOCtrl(33025, param);
                break;
            }
            case R.id.Up: {
                byte[] param = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0x03, 0x01, (short) 0x32, (short) 0x032);
                mCamera.sendIOCtrl(33025, param);
                break;
            }
            case R.id.Down: {
                byte[] param = VelreViaDefines.HI_P2P_S_PTZ_CTRL.parseContent(0, 0x04, 0x01, (short) 0x32, (short) 0x032);
                mCamera.sendIOCtrl(33025, param);
                break;
            }
            case R.id.PreSet: {
                // Opens the preset popup anchored to this button.
                ClickPreset(v);
                break;
            }
            case R.id.Mirror: {
                // Until a reply with display settings has arrived, a tap does nothing.
                if (null == mDisplayParam) return;
                // Any value other than 1 becomes 1, so the field always ends as 0 or 1 before the
                // full struct is sent with 12550.
                if (1 == mDisplayParam.u32Mirror) {
                    mDisplayParam.u32Mirror = 0;
                } else {
                    mDisplayParam.u32Mirror = 1;
                }
                Log.d("TAG", "镜像:" + mDisplayParam.u32Mirror);
                // 设置
                mCamera.sendIOCtrl(12550, mDisplayParam.parseContent());
            }
            break;

            case R.id.Flip: {
                // Same toggle as Mirror but on u32Flip; both send every display field, so each
                // keeps the other's current value.
                if (null == mDisplayParam) return;
                if (1 == mDisplayParam.u32Flip) {
                    mDisplayParam.u32Flip = 0;
                } else {
                    mDisplayParam.u32Flip = 1;
                }
                Log.d("TAG", "翻转:" + mDisplayParam.u32Flip);
                // 设置
                mCamera.sendIOCtrl(12550, mDisplayParam.parseContent());
            }
            break;
            case R.id.Hd: {
                 // Hd passes 0 and Smooth passes 1; SetVideoQuality ignores a value equal to the
                 // current quality.
                 SetVideoQuality(0);
                break;
            }
            case R.id.Smooth:
                SetVideoQuality(1);
                break;
            case R.id.Mute:
                // When HiDataValue.ANDROID_VERSION is 6 or more, the permissions are only checked,
                // not requested; a missing one shows a toast and leaves listening unchanged.
                if (HiDataValue.ANDROID_VERSION >= 6) {
                    if (!checkPermission(Manifest.permission.RECORD_AUDIO) || !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this,getString(R.string.tips_no_permission),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (mIsListening) {
                    mCamera.stopListening();
                } else {
                    //开始声音监听
                    mCamera.startListening();
                }
               // Flipped after the call, so it records the state just requested.
               mIsListening = !mIsListening;
                break;
            case R.id.SnapShot:
                // Snapshot needs CAMERA and WRITE_EXTERNAL_STORAGE on these versions, while
                // recording below needs only WRITE_EXTERNAL_STORAGE.
                if (HiDataValue.ANDROID_VERSION >= 6) {
                    if (!checkPermission(Manifest.permission.CAMERA) || !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this,getString(R.string.tips_no_permission),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Snapshot();
                break;
            case R.id.VideoRec:
                if (HiDataValue.ANDROID_VERSION >= 6) {
                    if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this,getString(R.string.tips_no_permission),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                StartStopVideoRec();
                break;
        }
    }

    /**
     * Full screen sets FLAG_FULLSCREEN, asks for landscape and hides the banner and control panel.
     * Leaving it clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, asks for portrait and shows
     * them again. The icon is swapped to match the new mode.
     */
    void SetFullScreen(boolean bFullscreen) {
        if (bFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mTopBanner.setVisibility(View.GONE);
            mCtrlPannel.setVisibility(View.GONE);
            mFullScreen.setImageResource(R.drawable.nofullscreen);
        }else{
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mTopBanner.setVisibility(View.VISIBLE);
                mCtrlPannel.setVisibility(View.VISIBLE);
            mFullScreen.setImageResource(R.drawable.fullscreen);
        }
    }

    /**
     * True only when the permission is already granted to this app.
     */
    private boolean checkPermission(String permission) {
        int checkPermission = ContextCompat.checkSelfPermission(this, permission);
        return checkPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void receiveIOCtrlData(HiCamera hiCamera, int avChannel, byte[] data, int type) {
        // Callbacks for any other camera are dropped.
        if (hiCamera != mCamera) return;

        // The payload travels in a Bundle and the routing in the Message fields. arg1 carries
        // avChannel, which mHandler matches against 12549 and 20737; arg2 carries type, and only 0
        // is handled.
        Bundle bd = new Bundle();
        bd.putByteArray("data", data);
        Message msg = mHandler.obtainMessage();
        msg.what = PasswordSettingActivity.MSG_HI_RECEIVE_IO_CTRL;
        msg.obj = hiCamera;
        msg.arg1 = avChannel;
        msg.arg2 = type;
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    /**
     * Last preset slot read; it is kept when no button is checked, so it starts at 0 and otherwise
     * repeats the previous choice.
     */
    private int mSelPresetPos = 0;

    /**
     * Returns the index of the first checked button from RbPos0 to RbPos7, e.g. 5 when RbPos5 is
     * checked; call it only after ClickPreset has set the button fields.
     */
    int GetSelPresetPos() {
        if (mRbPos0.isChecked()) mSelPresetPos = 0;
        else if (mRbPos1.isChecked()) mSelPresetPos = 1;
        else if (mRbPos2.isChecked()) mSelPresetPos = 2;
        else if (mRbPos3.isChecked()) mSelPresetPos = 3;
        else if (mRbPos4.isChecked()) mSelPresetPos = 4;
        else if (mRbPos5.isChecked()) mSelPresetPos = 5;
        else if (mRbPos6.isChecked()) mSelPresetPos = 6;
        else if (mRbPos7.isChecked()) mSelPresetPos = 7;
        return mSelPresetPos;
    }

    PopupWindow mPopupWindow;
    RadioGroup mRgPreset1,mRgPreset2;
    RadioButton mRbPos0,mRbPos1,mRbPos2,mRbPos3,mRbPos4,mRbPos5,mRbPos6,mRbPos7;

    /**
     * Builds a new popup on every tap and replaces the group and button fields with the new views,
     * so GetSelPresetPos reads the latest popup.
     */
    private void ClickPreset(View anchor) {
        final View contentView = getLayoutInflater().inflate(R.layout.popview_preset, null, false);
        mPopupWindow = new PopupWindow(contentView);
        ColorDrawable cd = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        mPopupWindow.setBackgroundDrawable(cd);
        // A transparent background together with outside touch and focus lets a tap outside the
        // popup close it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        int pixel = HiTools.dip2px(this, 20);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int bottom = HiTools.dip2px(this, 90);
        // Shown at the bottom centre of the window with no offset; the anchor only supplies the
        // window.
        mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        mRgPreset1 = (RadioGroup)contentView.findViewById(R.id.RgPreset1);
        mRgPreset2 = (RadioGroup)contentView.findViewById(R.id.RgPreset2);
        mRbPos0 = (RadioButton)contentView.findViewById(R.id.RbPos0);
        mRbPos1 = (RadioButton)contentView.findViewById(R.id.RbPos1);
        mRbPos2 = (RadioButton)contentView.findViewById(R.id.RbPos2);
        mRbPos3 = (RadioButton)contentView.findViewById(R.id.RbPos3);
        mRbPos4 = (RadioButton)contentView.findViewById(R.id.RbPos4);
        mRbPos5 = (RadioButton)contentView.findViewById(R.id.RbPos5);
        mRbPos6 = (RadioButton)contentView.findViewById(R.id.RbPos6);
        mRbPos7 = (RadioButton)contentView.findViewById(R.id.RbPos7);

        mRbPos0.setOnCheckedChangeListener(mRbListener);
        mRbPos1.setOnCheckedChangeListener(mRbListener);
        mRbPos2.setOnCheckedChangeListener(mRbListener);
        mRbPos3.setOnCheckedChangeListener(mRbListener);
        mRbPos4.setOnCheckedChangeListener(mRbListener);
        mRbPos5.setOnCheckedChangeListener(mRbListener);
        mRbPos6.setOnCheckedChangeListener(mRbListener);
        mRbPos7.setOnCheckedChangeListener(mRbListener);

        Button btnSetPos = (Button)contentView.findViewById(R.id.btn_preset_set);
        btnSetPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set sends 0x18 and Call sends 0x17 with the chosen slot, both as command 33027;
                // only Set shows a toast.
                byte[] param = VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 0x18, GetSelPresetPos());
                mCamera.sendIOCtrl(33027, param);
                HiToast.showToast(IpCameraLiveViewActivity.this, getString(R.string.tips_preset_set_btn));
            }
        });

        Button btnCallPos = (Button)contentView.findViewById(R.id.btn_preset_call);
        btnCallPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] param = VelreViaDefines.HI_P2P_S_PTZ_PRESET.parseContent(0, 0x17, GetSelPresetPos());
                mCamera.sendIOCtrl(33027, param);
            }
        });
    }

    /**
     * Reacts to every change, checked or not: a change on RbPos0 to RbPos3 clears mRgPreset2, and
     * one on RbPos4 to RbPos7 clears mRgPreset1.
     */
    CompoundButton.OnCheckedChangeListener  mRbListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {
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

    @Override
    public void receiveSessionState(HiCamera hiCamera, int errorCode) {
        // Same filtering and hand-off as receiveIOCtrlData; the error code travels in arg1 to the
        // session-state branch of mHandler.
        if (mCamera != hiCamera) {
            return;
        }
        Message msg = mHandler.obtainMessage();
        msg.what = PasswordSettingActivity.MSG_HI_SESSION_STATE;
        msg.arg1 = errorCode;
        msg.obj = hiCamera;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the video area takes the whole parent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams params = mLayoutCamera.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mLayoutCamera.setLayoutParams(params);
        } else {
            // 竖屏时按画面宽高比计算高度
            int width = mScrenWidth > mScreenHeight ? mScreenHeight : mScrenWidth;
            ViewGroup.LayoutParams params = mLayoutCamera.getLayoutParams();
            params.width = width;
            // Height is the width times mRation, truncated: e.g. 1080 * 0.75 = 810, or 607 once a
            // 1280 by 720 frame has set the ratio to 0.5625.
            params.height = (int) (params.width * mRation);
            Log.d("TAG", "P W=" + params.width + " H=" + params.height);
            mLayoutCamera.setLayoutParams(params);
        }
    }

    private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Packs the three values as command, width and height for the play-state branch of mHandler;
     * width and height are read only for command 0.
     */
    @Override
    public void callbackState(HiCamera camera, final int state1, int state2, int optional) {
        if (mCamera != camera) {
            return;
        }
        Bundle bd = new Bundle();
        bd.putInt("command", state1);
        bd.putInt("width", state2);
        bd.putInt("height", optional);
        Message msg = mHandler.obtainMessage();
        msg.what = -2147483647;
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    @Override
    public void callbackPlayUTC(HiCamera hiCamera, int playUTC) {

    }

    /**
     * Posts message -2147483646 about every 100 ms for as long as the HiThread isRunning flag
     * stays true.
     */
    private class ProgressThread extends HiThread {

        @Override
        public void run() {
            while (isRunning) {
                sleep(100);
                Message msg = mHandler.obtainMessage();
                msg.what = -2147483646;
                mHandler.sendMessage(msg);
            }
        }

    }



    /**
     * Created as a field while the activity is built, so its callback runs on the main thread;
     * every camera callback and timer tick is funnelled here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                //IO命令数据的回调
                case PasswordSettingActivity.MSG_HI_RECEIVE_IO_CTRL: {

                    // Only replies of type 0 are parsed.
                    if (msg.arg2 != 0)
                        break;

                    MyCamera camera = (MyCamera) msg.obj;
                    byte[] data = msg.getData().getByteArray("data");
                    switch (msg.arg1) {
                        case 12549:
                            // Replaces the display settings that Mirror and Flip toggle.
                            mDisplayParam = new VelreViaDefines.HI_P2P_S_DISPLAY(data);
                            break;

                        case 20737: {
                            VelreViaDefines.HI_P2P_S_MD_PARAM param = new VelreViaDefines.HI_P2P_S_MD_PARAM(data);
                            // Keeps the motion-detection reply only for area 1, the area sent when
                            // play-state command 0 arrives.
                            if (param.struArea.u32Area == 1) {
                                mMdParam = param;
                            }
                            break;
                        }
                    }
                }
                break;

                //连接状态的回调
                case PasswordSettingActivity.MSG_HI_SESSION_STATE: {

                    int arg1 = msg.arg1;
                    switch (arg1) {
                        case 0:
                            // On state 0, listening is stopped and the flag cleared, so the next
                            // Mute tap starts listening again.
                            if (mIsListening) {
                                mIsListening = false;
                                mCamera.stopListening();
                            }
                            break;

                        case 4:
                            // State 4 restarts the stream at the stored quality, which is how a
                            // change from SetVideoQuality takes effect after the reconnect.
                            // Quality 0 gives mHd the nopress background and mSmooth the press
                            // one, 1 does the reverse, and other values leave both unchanged.
                            mVideoQualiity = mCamera.getVideoQuality();
                            mCamera.startLiveShow(mVideoQualiity, mMyLiveViewGLMonitor);
                            if (mVideoQualiity == 0) {
                                mHd.setBackgroundResource(R.drawable.camera_corners_nopress);
                                mSmooth.setBackgroundResource(R.drawable.camera_corners_press);
                            } else if (1 == mVideoQualiity) {
                                mHd.setBackgroundResource(R.drawable.camera_corners_press);
                                mSmooth.setBackgroundResource(R.drawable.camera_corners_nopress);
                            }
                            break;
                    }
                }
                    break;

                case WHAT_TIMER_500MS: {
                    // Two ticks make one blink, so while recording the indicator is on for 500 ms
                    // and off for 500 ms; otherwise it stays hidden.
                    if (RECORDING_STATUS_ING == mRecordingState) {
                        mFlashFlg = !mFlashFlg;
                        if (mFlashFlg) {
                            mLayoutRecording.setVisibility(View.VISIBLE);
                        } else {
                            mLayoutRecording.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mLayoutRecording.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                //播放状态的回调
                case -2147483647 : {
                    Bundle bd = msg.getData();
                    int command = bd.getInt("command");
                    switch (command) {
                        case 0:
                            // Command 0 carries the frame size; the ratio is stored here so that
                            // the next orientation change sizes the video area with it.
                            IpCameraLiveViewActivity.this.mRation = (double)bd.getInt("height") / (double)bd.getInt("width");
                            //1  获取显示参数
                            mCamera.sendIOCtrl(12549, null);
                            //2 动态监测
                            VelreViaDefines.HI_P2P_S_MD_PARAM param = new VelreViaDefines.HI_P2P_S_MD_PARAM(0, new VelreViaDefines.HI_P2P_S_MD_AREA(0x01, 0, 0, 0, 0, 0, 0));
                            // Sends 20737 naming area 1 with every other area field zero; the
                            // 20737 branch above keeps the reply.
                            mCamera.sendIOCtrl(20737, param.parseContent());

                            break;
                        case 3:
                            //录像开始
                            mRecordingState = RECORDING_STATUS_ING;
                            mLayoutRecording.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            //录像结束
                            mRecordingState = RECORDING_STATUS_NONE;
                            mLayoutRecording.setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;
                }
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    /**
     * 视频画质的设置
     */
    private void SetVideoQuality(int value) {
        // Returns early when there is no camera or the value equals the stored quality.
        if (mCamera == null) return;
        int curQuality = mCamera.getVideoQuality();
        if (value == mCamera.getVideoQuality()) return;
        // The new quality is stored and saved to the database, then the session is dropped and
        // reconnected 500 ms later; session state 4 then restarts the stream with it.
        mCamera.setVideoQuality(value);
        mCamera.updateInDatabase(this);

        mCamera.disconnect();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCamera.connect();
            }
        }, 500);
    }

    /**
     * 截图
     */
    private void Snapshot(){
		if(mCamera!=null){
			// When HiTools.isSDCardValid fails, nothing is saved and a no-SD-card toast is shown.
			if(HiTools.isSDCardValid()){
				File file = new File(mRootPath + "/");
                if (!file.exists()) {
                    // A failed mkdir is only logged; the save below then decides whether the
                    // snapshot succeeds.
                    if (! file.mkdir()) {
                        Log.d("TAG","mkdir 失败" + file.getAbsolutePath());
                    }
				}
				// Argument 0 to getFileNameWithTime is used for photos here, and 1 for recordings.
				String fname = HiTools.getFileNameWithTime(0);
				final String str = file.getAbsoluteFile() + "/" + fname;
                Bitmap bm = null;
                if (mCamera != null) {
                    bm = mCamera.getSnapshot();

                }
				boolean ret = false;
                if(bm!=null){
                    ret = HiTools.saveImage(str, bm);
                }

                // Success needs both a frame from getSnapshot and a true result from saveImage;
                // only then is the media scanner told about the file and the path shown.
                if (ret && bm!=null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str));
                    this.sendBroadcast(intent);
                    Toast.makeText(this,"照片已经保存:"+str,Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this,getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
                }
			}else{
                Toast.makeText(this,getText(R.string.tips_no_sdcard).toString(),Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Inserts the image at path bp into the media store titled pName, printing any exception, and
     * then requests a scan of the same path either way.
     */
    private void SaveToPhone(String bp, String pName) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), bp, pName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + bp)));
    }

    /**
     * Start needs state NONE and stop needs state ING; in LOADING, a tap does nothing until
     * play-state command 3 or 4 arrives.
     */
    private void StartStopVideoRec() {
        if (RECORDING_STATUS_NONE == mRecordingState) {
            mRecordingState = RECORDING_STATUS_LOADING;
            final File file = new File(mRootPath + "/");
            if (!file.exists()) {
                file.mkdir();
            }
            // Each start makes a new time-based name in mRootPath and keeps it for the stop
            // branch.
            mRecFileName = file + "/" + HiTools.getFileNameWithTime(1);
            mCamera.startRecording(mRecFileName);
        }else if (RECORDING_STATUS_ING == mRecordingState) {
            mRecordingState = RECORDING_STATUS_LOADING;
            // The file is scanned and reported right after stopRecording returns, without waiting
            // for command 4.
            mCamera.stopRecording();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mRecFileName));
            this.sendBroadcast(intent);

            Toast.makeText(this,"录像已经保存:"+mRecFileName,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        if (mCamera.getChipVersion() == 1 && mCamera != null) {
            Bitmap bm = mCamera.getSnapshot();

        }
        super.finish();
    }

    /**
     * Formats the current time in the default time zone as year, month and day joined by hyphens.
     */
    public String getTimeForNow() {
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dates = sFormat.format(System.currentTimeMillis());
        return dates;
    }

    private void clickZoomFocus(ImageView button){

    }


    /**
     * Opens the last entry of a folder, in listFiles order, in a viewer. It reverses the list,
     * scans the first file with the media scanner, then starts ACTION_VIEW on the resulting uri
     * and disconnects.
     */
    class PictureScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context context;
        private MediaScannerConnection mMs;
        private File mFile;
        File[] allFiles;

        public PictureScanner(Context context,String dirPath) {
            File imgDir= new File(dirPath);
            // dirPath must list at least one file, because the first entry is read right after.
            allFiles = imgDir.listFiles();
            swap(allFiles);

            this.context = context;
            mFile = allFiles[0];
            mMs = new MediaScannerConnection(context,this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // Scanning can start only once the connection made in the constructor is up.
            mMs.scanFile(mFile.getAbsolutePath(),null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            context.startActivity(i);
            mMs.disconnect();

        }

        /**
         * Reverses the array in place by swapping the ends toward the middle; with 5 files, the
         * pairs 0-4 and 1-3 swap and index 2 stays.
         */
        private void swap(File[] arrays) {
            int count = arrays.length;
            for (int i = 0 ; i < count/2; i++) {
                File temp = arrays[i];
                arrays[i] = arrays[count-1-i];
                arrays[count-1-i] = temp;
            }
        }
    };

}
