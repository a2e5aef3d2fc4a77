/*
 * Adds a cloud camera from a serial number and verify code. AddDev, which AddYsToNetActivity1 also
 * calls, first registers the camera with the cloud SDK on a worker thread. It then adds a record
 * to the user's account through UserApi, unless a camera with that serial is already listed. Done
 * reports the outcome on the UI thread. Success finishes the calling screen and posts
 * EventAddDev(0), which this screen listens for so it also closes when the add finishes from the
 * network setup screen.
 */
package com.zennevex.ys7ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.ipcamera.IpCameraDevice;
import com.zennevex.smartlock.EventAddDev;
import com.zennevex.smartlock.R;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Adds a cloud camera by serial number and verify code: to the cloud account, then to the user's
 * account as model "YS7IPC" (user = serial, pwd = verify code). A camera the cloud cannot reach
 * goes to AddYsToNetActivity1 to be put on the network first.
 */
public class AddYs7IpCameraActivity extends Activity {

    public static Intent BuildIntent(Context context) {
        return new Intent(context, AddYs7IpCameraActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ys7_ipcamera);
        // The screen stays registered for its whole life so that an event posted from another
        // activity reaches it; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        findViewById(R.id.Back).setOnClickListener(v -> finish());
        findViewById(R.id.BtnAdd).setOnClickListener(v -> {
            String serial = ((EditText) findViewById(R.id.EtSerialNo)).getText().toString().trim();
            String code = ((EditText) findViewById(R.id.EtVerifyCode)).getText().toString().trim();
            // The input is trimmed first, so a field holding only spaces counts as empty.
            if (serial.isEmpty() || code.isEmpty()) {
                Toast.makeText(this, R.string.cam_input_empty, Toast.LENGTH_SHORT).show();
            } else {
                AddDev(this, serial, code);
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // closes this screen also when the add completes from AddYsToNetActivity1
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEventAddDev(EventAddDev eventAddDev) {
        if (eventAddDev.Result == 0) {
            finish();
        }
    }

    /**
     * Cloud account first (on a worker thread), then the user's account unless the camera is there
     * already. On success the activity finishes and EventAddDev(0) is posted.
     */
    static void AddDev(final Activity activity, final String serial, final String code) {
        if (EZOpenSDK.getInstance().getEZAccessToken() == null) {
            // Without an access token the SDK login page is opened, and the add below goes ahead
            // anyway.
            EZOpenSDK.getInstance().openLoginPage();
        }
        final LoadingDialog dlg = new LoadingDialog(activity, activity.getString(R.string.cam_busy));
        dlg.show();
        // addDevice is called synchronously and reports failure by throwing, so it runs off the
        // main thread; every outcome goes back to the UI thread through runOnUiThread.
        new Thread(() -> {
            try {
                EZOpenSDK.getInstance().addDevice(serial, code);
            } catch (final BaseException e) {
                activity.runOnUiThread(() -> {
                    dlg.close();
                    // A camera the cloud cannot find leads to the Wi-Fi setup screen with the same
                    // serial and code. A wrong verify code gets its own message, and any other
                    // error gets the generic failure message.
                    if (e.getErrorCode() == BaseException.DEVICE_NOT_FOUND) {
                        activity.startActivity(AddYsToNetActivity1.BuildIntent(activity, serial, code));
                    } else {
                        Toast.makeText(activity, e.getErrorCode() == BaseException.VERIFY_CODE_WRONG
                                ? R.string.cam_wrong_code : R.string.cam_add_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // A serial already in the user's list counts as success without another server call,
            // so repeating the flow does not add a duplicate record.
            if (UserInfo.getInstance().GetIpCameraDev(serial) != null) {
                Done(activity, dlg, 0);
                return;
            }
            final DeviceProto.IpCameraDev dev = DeviceProto.IpCameraDev.newBuilder()
                    .setUid(serial)
                    .setDevType(DeviceProto.DEV_TYPE.IPCAMERA)
                    .setName(activity.getString(R.string.cam_ys7_name) + serial)
                    .setVendor("EZVIZ")
                    .setModel("YS7IPC")
                    .setUser(serial)
                    .setPwd(code)
                    .build();
            UserApi.DevItem item = new UserApi.DevItem();
            item.Type = DeviceProto.DEV_TYPE.IPCAMERA.getNumber();
            item.Uid = serial;
            item.Data = dev.toByteArray();
            item.ExtData = "";
            // The record goes into the in-memory list and the local device store only after the
            // server returns 0.
            UserApi.getInstance().AddOrUpdateDev(item, (ret, jo) -> {
                if (ret == 0) {
                    UserInfo.getInstance().mIpCameraDevList.add(dev);
                    UserInfo.getInstance().StoreUser();
                    IpCameraDevice.StoreDevice(activity, serial, dev);
                }
                Done(activity, dlg, ret);
            });
        }).start();
    }

    /**
     * Closes the dialog and shows a toast on the UI thread. On success it finishes the given
     * activity and posts EventAddDev(0), so when called from AddYsToNetActivity1 that screen
     * closes and, through the event, this one does too.
     */
    private static void Done(final Activity activity, final LoadingDialog dlg, final int ret) {
        activity.runOnUiThread(() -> {
            dlg.close();
            Toast.makeText(activity, ret == 0 ? R.string.cam_add_ok : R.string.cam_add_failed, Toast.LENGTH_SHORT).show();
            if (ret == 0) {
                activity.finish();
                EventBus.getDefault().post(new EventAddDev(0));
            }
        });
    }
}
