/*
 * Asks for the coarse location permission before the first step of adding a gateway to the
 * network. Pressing Next asks AndPermission for that permission. A grant opens AddGwToNetActivity2
 * and closes this screen, while a denial shows a dialog that leads to system settings. The back
 * control only closes the screen, and the gateway-list control replaces this screen with
 * GwListInLanActivity.
 */
package com.zennevex.smartlock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

public class AddGwToNetActivity1 extends Activity {
    View mBack;

    /**
     * Builds an explicit intent for this screen with no extras, so callers need nothing else to
     * start it.
     */
    public static Intent BuildIntent(Context context)
    {
        Intent intent = new Intent(context, AddGwToNetActivity1.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gw_to_net1);

        GetIntent();
        ViewInit();
    }

    private void GetIntent()
    {
    }

    private void ViewInit()
    {
        mBack = findViewById(R.id.Back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Calling finish() after startActivity replaces this screen with the LAN gateway list, so
        // pressing back from the list skips this step.
        findViewById(R.id.GwList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = GwListInLanActivity.BuildIntent(AddGwToNetActivity1.this);
                startActivity(intent);
                finish();
            }
        });

        Button btnNext = (Button) findViewById(R.id.BtnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is passed to the rationale and result callbacks, but the
                // listeners below ignore it and act on the outcome alone.
                AndPermission.with(AddGwToNetActivity1.this)
                        .requestCode(100)
                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                                //选择弹出显示包含权限说明和用户是否同意授权的对话框
                                AndPermission.rationaleDialog(AddGwToNetActivity1.this, rationale).show();
                            }
                        })
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                                //表示权限申请成功,做跳转的操作
                                Intent intent = AddGwToNetActivity2.BuildIntent(AddGwToNetActivity1.this);
                                // Only a successful grant reaches the Wi-Fi setup step, and
                                // finish() removes this screen from the back stack.
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                                // On denial the user gets AndPermission's settings dialog with
                                // request code 400, whose message says the location permission is
                                // needed to read the SSID. Nothing here moves on to the next step.
                                AndPermission.defaultSettingDialog(AddGwToNetActivity1.this, 400)
                                        .setTitle("权限申请失败")
                                        .setMessage("安卓系统要求取得位置权限后才能获取SSID，请在设置中授权！")
                                        .setPositiveButton("好，去设置")
                                        .show();
                            }
                        }).start();
            }
        });
    }
}
