/*
 * Sends Wi-Fi credentials to a cloud camera so it can join the network, then adds the camera.
 * BuildIntent passes the serial and verify code as extras, and the SSID field is prefilled from
 * the phone's current connection. ConfigWifi runs the SDK's Wi-Fi setup on a worker thread behind
 * a loading dialog. On success it hands over to AddYs7IpCameraActivity.AddDev, which finishes this
 * screen once the add succeeds.
 */
package com.zennevex.ys7ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.smartlock.R;
import com.videogo.openapi.EZOpenSDK;

/**
 * Puts a cloud camera on the phone's Wi-Fi (SSID and password), then adds it to the cloud account
 * and the user's account through AddYs7IpCameraActivity.AddDev.
 */
public class AddYsToNetActivity1 extends Activity {
    String mSerialNo, mVerifyCode;
    EditText mEtSsid, mEtWifiPwd;

    public static Intent BuildIntent(Context context, String serialNo, String verifyCode) {
        Intent intent = new Intent(context, AddYsToNetActivity1.class);
        intent.putExtra("SerialNo", serialNo);
        intent.putExtra("VerifyCode", verifyCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ys_to_net1);
        mSerialNo = getIntent().getStringExtra("SerialNo");
        mVerifyCode = getIntent().getStringExtra("VerifyCode");
        ((TextView) findViewById(R.id.TvSerialNo)).setText(mSerialNo);
        mEtSsid = (EditText) findViewById(R.id.EtSsid);
        mEtWifiPwd = (EditText) findViewById(R.id.EtWifiPwd);
        // the SSID comes quoted, or as "<unknown ssid>" when it cannot be read
        String ssid = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        // Strips the surrounding quotes, so the name Home in quotes becomes Home. A value that
        // does not start with a quote leaves the field empty for the user to fill in.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"")) {
            mEtSsid.setText(ssid.substring(1, ssid.length() - 1));
        }
        findViewById(R.id.Back).setOnClickListener(v -> finish());
        findViewById(R.id.BtnNext).setOnClickListener(v -> ConfigWifi());
    }

    void ConfigWifi() {
        final String ssid = mEtSsid.getText().toString();
        // An empty password is allowed; only the SSID is checked.
        final String pwd = mEtWifiPwd.getText().toString();
        if (ssid.isEmpty()) {
            Toast.makeText(this, R.string.cam_ssid_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        final LoadingDialog dlg = new LoadingDialog(this, getString(R.string.cam_net_busy));
        dlg.show();
        new Thread(() -> {
            // The call's result is awaited on this worker thread, so the UI stays responsive while
            // the dialog shows.
            final boolean ok = EZOpenSDK.getInstance().startConfigWifi(mSerialNo, ssid, pwd);
            runOnUiThread(() -> {
                dlg.close();
                if (ok) {
                    // Here this still means the activity; AddDev shows its own dialog and finishes
                    // this screen on success.
                    AddYs7IpCameraActivity.AddDev(this, mSerialNo, mVerifyCode);
                } else {
                    Toast.makeText(this, R.string.cam_net_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
