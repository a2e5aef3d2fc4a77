/*
 * Changes the logged-in user's password. The button checks that both fields are filled and that
 * the confirmation matches, shows the loading dialog and calls UserApi.Modify. mHandler receives
 * the result on the main thread, closes the dialog and, on success, saves the new password through
 * UserInfo and finishes.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zennevex.smartlock.R;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

/**
 * 登录后修改密码（UserApi.Modify）。新密码存入 UserInfo，供下次启动自动登录。
 */
public class SetUserPwdActivity extends Activity {
    private Context context = this;
    private EditText mEtOld, mEtNew, mEtConfirm;
    private LoadingDialog mLoadingDialog;
    /**
     * Held in a field because the handler needs it after the asynchronous call; it is set before
     * Modify is called.
     */
    private String mNewPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_pwd);
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEtOld = (EditText) findViewById(R.id.edt_current_password);
        mEtNew = (EditText) findViewById(R.id.edt_new_password);
        mEtConfirm = (EditText) findViewById(R.id.edt_confirm_password);
        findViewById(R.id.update_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = mEtOld.getText().toString();
                String newPwd = mEtNew.getText().toString();
                // An empty confirmation is caught by the equality check below, since the new
                // password is already non-empty.
                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
                    Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!newPwd.equals(mEtConfirm.getText().toString())) {
                    Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    mNewPwd = newPwd;
                    mLoadingDialog.show();
                    // The new password comes first and the old one second.
                    UserApi.getInstance().Modify(newPwd, oldPwd, new UserApi.ModifyRsp() {
                        @Override
                        public void OnResult(int ret) {
                            // Forwarded through mHandler so that dialog and UserInfo updates run
                            // on the main thread; arg1 is the result code.
                            mHandler.obtainMessage(0, ret, 0).sendToTarget();
                        }
                    });
                }
            }
        });
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Closed before the branch, so the dialog goes away on failure as well.
            mLoadingDialog.close();
            if (msg.arg1 == 0) {
                // Stored only after the server accepts the change, so the saved password matches
                // the account.
                UserInfo.getInstance().mPwd = mNewPwd;
                UserInfo.getInstance().StoreUser();
                Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(context, "密码修改失败", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    });
}
