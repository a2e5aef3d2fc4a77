/*
 * Shows the logged-in user, nickname and avatar, and lets the user change the last two. Saving the
 * nickname calls UserApi.Update asynchronously; mHandler receives the result on the main thread
 * and, on success, stores the nickname in UserInfo. A new avatar comes from the gallery or, once
 * camera permission is granted, from the camera. onActivityResult writes it to a per-user file in
 * app storage, records that path in UserInfo and reloads the image view.
 */
package com.zennevex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.zennevex.smartlock.R;
import com.zennevex.utils.GlideUtils;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 个人中心：修改昵称（UserApi.Update）和头像。头像只保存在本地，路径记在 UserInfo.mHeadPic。
 */
public class UserCenterActivity extends Activity {
    /**
     * Album and camera results are told apart by these request codes in onActivityResult.
     */
    private static final int REQ_ALBUM = 1;
    /**
     * Also used as the permission request code.
     */
    private static final int REQ_CAMERA = 2;

    private Context context = this;
    private ImageView mIvHeadPic;
    private EditText mEtNickName;
    private SelectHeadPicDialog mHeadPicDialog;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.TvUser)).setText(UserInfo.getInstance().mUser);
        mEtNickName = (EditText) findViewById(R.id.EtNickName);
        mEtNickName.setText(UserInfo.getInstance().mNickName);
        mIvHeadPic = (ImageView) findViewById(R.id.IvHeadPic);
        GlideUtils.showUserIcon(this, mIvHeadPic);

        mHeadPicDialog = new SelectHeadPicDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice dismisses the dialog before starting anything else.
                mHeadPicDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQ_ALBUM);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadPicDialog.dismiss();
                // The camera opens only from onSucceed; a denied permission only shows a toast.
                AndPermission.with(UserCenterActivity.this)
                        .requestCode(REQ_CAMERA)
                        .permission(Manifest.permission.CAMERA)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, List<String> grantPermissions) {
                                // No output file is given, so the result carries a thumbnail in
                                // the "data" extra, which onActivityResult reads.
                                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
                            }

                            @Override
                            public void onFailed(int requestCode, List<String> deniedPermissions) {
                                Toast.makeText(context, "未取得相机权限", Toast.LENGTH_SHORT).show();
                            }
                        }).start();
            }
        });
        findViewById(R.id.LayoutHeadPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadPicDialog.show();
            }
        });

        findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a nickname of only spaces counts as empty and is rejected.
                final String nickName = mEtNickName.getText().toString().trim();
                if (TextUtils.isEmpty(nickName)) {
                    Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                mLoadingDialog.show();
                UserApi.getInstance().Update(nickName, null, null, new UserApi.UpdateRsp() {
                    @Override
                    public void OnResult(int ret) {
                        // The submitted nickname travels in obj, so the handler stores exactly
                        // what was sent even if the field has changed since.
                        mHandler.obtainMessage(0, ret, 0, nickName).sendToTarget();
                    }
                });
            }
        });
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Closed before checking the result, so both outcomes hide the dialog.
            mLoadingDialog.close();
            if (msg.arg1 == 0) {
                // Saved and persisted only on success; on failure the old nickname stays in
                // UserInfo.
                UserInfo.getInstance().mNickName = (String) msg.obj;
                UserInfo.getInstance().StoreUser();
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture, or one without data, leaves the current avatar untouched.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // One file per user name (user U gets head_U.jpg); each new avatar overwrites the previous
        // one.
        File file = new File(getFilesDir(), "head_" + UserInfo.getInstance().mUser + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            // The finally block closes the output stream on every path, including a failed copy or
            // compress.
            try {
                if (requestCode == REQ_ALBUM) {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                } else {
                    // 未指定输出文件时相机只返回缩略图，作头像足够
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "头像保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is saved and persisted before redisplaying, so the view loads the new file.
        UserInfo.getInstance().mHeadPic = file.getPath();
        UserInfo.getInstance().StoreUser();
        GlideUtils.showUserIcon(this, mIvHeadPic);
    }
}
