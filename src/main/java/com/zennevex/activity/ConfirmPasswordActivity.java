/*
 * Last step of registration or password reset: the user types a new password twice. The same
 * button then either registers the account or resets its password, using the user name, phone
 * number and verification code passed in the intent. The service callback forwards its error code
 * to mHandler, which closes the loading dialog, shows the outcome in a toast and opens the login
 * screen on success.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zennevex.smartlock.R;
import com.zennevex.utils.NetWorkUtils;
import com.daltenix.Account.UserApi;

public class ConfirmPasswordActivity extends Activity {

    private Context context = this;
    private EditText mEtPwd, mEtPwd1;
    private String mTel;
    private String verifyCode;
    private String mUser;
    private boolean mIsRegister;

    LoadingDialog mLoadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_password_activity);
        GetIntentData();
        ViewInit();

        // Created at the end of onCreate, which is still before any click can call show on it.
        mLoadingDialog = new LoadingDialog(this, "正在处理，请稍候...");
    }

    private void GetIntentData() {
        Intent intent = getIntent();
        mUser = intent.getStringExtra("userName");
        mTel = intent.getStringExtra("tel");
        verifyCode = intent.getStringExtra("verifyCode");
        // A missing isRegister extra defaults to true, so a caller must pass false explicitly to
        // get the reset flow.
        mIsRegister = intent.getBooleanExtra("isRegister",true);
    }

    private void ViewInit() {
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEtPwd = (EditText)findViewById(R.id.EtPwd);
        mEtPwd1 = (EditText)findViewById(R.id.EtPwd1);
        findViewById(R.id.BtnOk).setOnClickListener(new OnClickSubmitListener());
    }

    /**
     * what 0 carries the register result and what 1 the reset result; arg1 is the ErrorCode, with
     * 0 meaning success. On success the login screen gets the user and the typed password, with
     * its login tab shown.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 0:
                    mLoadingDialog.close();
                    if(message.arg1 == 0){
                        Toast.makeText(context,R.string.register_succese,Toast.LENGTH_SHORT).show();
                        Intent intent = LoginRegisterActivity.BuildIntent(context, mUser, mEtPwd.getText().toString(),false);
                        startActivity(intent);
                        finish();
                    }else {
                        Toast.makeText(context,R.string.register_failed,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    mLoadingDialog.close();
                    if(message.arg1 == 0){
                        Toast.makeText(context,R.string.reset_psw_success,Toast.LENGTH_SHORT).show();
                        Intent intent = LoginRegisterActivity.BuildIntent(context,mUser, mEtPwd.getText().toString(),false);
                        startActivity(intent);
                        finish();
                    }else {
                        Toast.makeText(context,R.string.reset_psw_failed,Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class OnClickSubmitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The checks run in order: network, empty password, then matching entries. Each
            // failure shows a toast and sends no request.
            if (NetWorkUtils.isNetworkConnected(context)) {

                final String password = mEtPwd.getText().toString();
                String password1 = mEtPwd1.getText().toString();

                // Only the first field is tested for emptiness; an empty second field then fails
                // the equality check below.
                if (password.isEmpty()){
                    Toast.makeText(context,"密码不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }

                // String.equals compares exactly, so case and stray spaces must match too.
                if (password.equals(password1)){
                    if (mIsRegister){

                        // The loading dialog opens before the request and is closed only by the
                        // handler when the result message arrives.
                        mLoadingDialog.show();
                        UserApi.getInstance().Register(mUser, password, mTel, verifyCode, new UserApi.RegisterRsp() {
                            @Override
                            public void OnResult(int ErrorCode) {
                                // Wrapping the result in a Message hands it to mHandler, which was
                                // built on the main thread while the activity was constructed, so
                                // the UI work in handleMessage runs there. what 0 marks a register
                                // result.
                                Message message = new Message();
                                message.what = 0;
                                message.arg1 = ErrorCode;
                                mHandler.sendMessage(message);
                            }
                        });
                    }else {
                        mLoadingDialog.show();
                        UserApi.getInstance().ResetPwd(mUser, password, mTel, verifyCode, new UserApi.ResetPwdRsp() {
                            @Override
                            public void OnResult(int ErrorCode) {
                                Message message = new Message();
                                // what 1 routes the result to the reset branch, which differs from
                                // the register branch only in its toast texts.
                                message.what = 1;
                                message.arg1 = ErrorCode;
                                mHandler.sendMessage(message);
                            }
                        });
                    }
                }else {
                    Toast.makeText(context,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, "当前网络不可用",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
