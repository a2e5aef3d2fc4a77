/*
 * Shows a P2P camera's stored record and lets the user rename or delete it. BuildIntent sends a
 * camera whose model is "YS7IPC" to another screen and otherwise passes the uid as an extra.
 * onResume reloads the record from IpCameraDevice every time the screen returns, so mDev holds the
 * latest copy. Save and Delete call UserApi asynchronously and change local state only when the
 * result is 0. Both then post the result code to mHandler, which closes the loading dialog, shows
 * a toast and finishes the screen on success.
 */
package com.zennevex.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.smartlock.R;
import com.zennevex.ys7ipcamera.YsIpcInfoActivity;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;

/**
 * Info screen of a P2P camera: name (rename), uid, model, the camera password, delete. For a cloud
 * camera (model "YS7IPC") BuildIntent gives YsIpcInfoActivity instead.
 */
public class IpCameraInfoActivity extends Activity {
    private String mUid;
    private DeviceProto.IpCameraDev mDev;
    private EditText mEtName;
    private LoadingDialog mLoadingDialog;

    public static Intent BuildIntent(Context context, String uid) {
        DeviceProto.IpCameraDev dev = UserInfo.getInstance().GetIpCameraDev(uid);
        // A null dev, meaning the uid is not in the user's list, falls through to this screen
        // rather than the cloud one.
        if (dev != null && dev.getModel().equals("YS7IPC")) {
            return YsIpcInfoActivity.BuildIntent(context, uid);
        }
        Intent intent = new Intent(context, IpCameraInfoActivity.class);
        intent.putExtra("Uid", uid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcamera_info);
        mUid = getIntent().getStringExtra("Uid");
        mLoadingDialog = new LoadingDialog(this, getString(R.string.cam_busy));
        mEtName = (EditText) findViewById(R.id.EtName);
        findViewById(R.id.Back).setOnClickListener(v -> finish());
        findViewById(R.id.Save).setOnClickListener(v -> Save());
        findViewById(R.id.LayoutCameraPwd).setOnClickListener(v -> startActivity(PasswordSettingActivity.BuildIntent(this, mUid)));
        findViewById(R.id.delete_device_btn).setOnClickListener(v -> Delete());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // read again: the password screen may have changed the record
        mDev = IpCameraDevice.LoadDevice(this, mUid).Dev;
        mEtName.setText(mDev.getName());
        ((TextView) findViewById(R.id.TvUid)).setText(mDev.getUid());
        ((TextView) findViewById(R.id.TvModel)).setText(mDev.getModel());
    }

    void Save() {
        // Builds a new record from mDev with only the name replaced, so mDev must already be
        // loaded by onResume; every other field goes to the server unchanged.
        final DeviceProto.IpCameraDev dev = mDev.toBuilder().setName(mEtName.getText().toString()).build();
        UserApi.DevItem item = new UserApi.DevItem();
        item.Type = DeviceProto.DEV_TYPE.IPCAMERA.getNumber();
        item.Uid = mUid;
        item.Data = dev.toByteArray();
        item.ExtData = "";
        mLoadingDialog.show();
        UserApi.getInstance().AddOrUpdateDev(item, (ret, jo) -> {
            if (ret == 0) {
                // The local record is written only after the server accepts, so a failed save
                // leaves it as it was.
                IpCameraDevice.StoreDevice(this, mUid, dev);
                UserInfo.getInstance().StoreUser();
            }
            // mHandler was created on the main thread, so this hands ret, in arg1, to that thread
            // for the dialog and toast.
            mHandler.obtainMessage(0, ret, 0).sendToTarget();
        });
    }

    void Delete() {
        mLoadingDialog.show();
        UserApi.getInstance().DelDev(mUid, DeviceProto.DEV_TYPE.IPCAMERA.getNumber(), ret -> {
            if (ret == 0) {
                // Removes the entry GetIpCameraDev finds for this uid from the in-memory list,
                // then StoreUser saves the changed user.
                UserInfo.getInstance().mIpCameraDevList.remove(UserInfo.getInstance().GetIpCameraDev(mUid));
                UserInfo.getInstance().StoreUser();
            }
            mHandler.obtainMessage(0, ret, 0).sendToTarget();
        });
    }

    /**
     * arg1: the result of a save or delete; on success back to the device grid.
     */
    Handler mHandler = new Handler(msg -> {
        mLoadingDialog.close();
        Toast.makeText(this, msg.arg1 == 0 ? R.string.cam_op_ok : R.string.cam_op_failed, Toast.LENGTH_SHORT).show();
        // Only a zero result closes the screen; on failure the user stays here and can try again.
        if (msg.arg1 == 0) {
            finish();
        }
        return true;
    });
}
