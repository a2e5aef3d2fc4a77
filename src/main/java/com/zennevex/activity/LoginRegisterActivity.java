/*
 * Drives a two-tab screen that either logs a user in or registers a new account by phone number,
 * with ShowPage switching between the panes according to mIsRegister. The button handlers check
 * the input and the network state, then call UserApi asynchronously. Each callback wraps its
 * result code in a Message with its own what value, and mHandler processes that message.
 * Registration is a chain: CheckUser (what 2) must succeed before an SMS code is requested (what
 * 3) and kept in mVerifyCode. The register button compares that code with the typed one before
 * calling Register (what 4). A successful login stores the credentials and opens MainActivity, and
 * leaving through the back key takes two presses within two seconds.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.smartlock.R;
import com.zennevex.utils.Constans;
import com.zennevex.utils.MiscUtils;
import com.zennevex.utils.NetWorkUtils;
import com.zennevex.utils.PreferencesManager;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

/**
 * <b>类描述：</b>注册登录的activity<br>
 * <p>
 *     注册登录的activity
 * </p>
 */
public class LoginRegisterActivity extends Activity {

    /**
     * Set by the first back press and cleared by a what-0 message delivered two seconds later; a
     * second back press while it is true ends the activity.
     */
    boolean isExit = false;

    /**
     * Holds the code returned by the SMS request. It stays empty until a what-3 message with
     * result 0 arrives, and while it is empty the register button rejects every attempt.
     */
    String mVerifyCode = "";

    // 登录
    View mSelLogin;
    TextView mTvLogin;
    // 注册
    View mSelRegister;
    TextView mTvRegister;

    View mLayoutLogin, mLayoutRegister;

    EditText mEtUser, mEtPwd;

    Button mBtnLogin;

    TimeCount mTimeCount;

    EditText mEtRegUser, mEtRegPwd, mEtRegVerifyCode;

    Button mBtnVerifyCode;

    TextView mTvLoginNow;

    Button mBtnReginster;

    //加载提示
    LoadingDialog mLoadingDialog;

    //跳转传递过来的用户名 密码
    String mUser;
    String mPwd;

    /**
     * Chooses which pane ShowPage displays. It starts from the intent extra and is changed by the
     * tab handlers, the "login now" link and a successful registration.
     */
    Boolean mIsRegister = false;

    /**
     * The extra keys must match those read in GetIntent. A null user or password leaves its field
     * blank, because ViewInit fills only non-null values.
     */
    public static Intent BuildIntent(Context context, String user, String pwd, Boolean isRegister){
        Intent i = new Intent(context, LoginRegisterActivity.class);
        i.putExtra("User", user);
        i.putExtra("Pwd", pwd);
        i.putExtra("IsRegister", isRegister);
        return i;
    }

    //获取跳转传递过来的值
    private void GetIntent(){
        mUser = getIntent().getStringExtra("User");
        mPwd = getIntent().getStringExtra("Pwd");
        // getBooleanExtra falls back to false, so an intent without the extra opens the login
        // pane.
        mIsRegister = getIntent().getBooleanExtra("IsRegister", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginregister);

        //获取获取跳转传递过来的值
        GetIntent();

        // GetIntent must run before ViewInit, because ViewInit copies mUser and mPwd into the
        // login fields, and ShowPage needs the views that ViewInit binds. The dialog and the timer
        // are created afterwards but are only touched from click handlers, which cannot fire
        // before onCreate returns.
        ViewInit();

        // 管理登录注册界面
        ShowPage();

        //加载提示
        mLoadingDialog = new LoadingDialog(this, "登录中...");

        //实例化倒计时对象
        mTimeCount = new TimeCount(60000 , 1000);

    }

    /**
     * Binds every view and attaches all listeners. The login, verify-code and register buttons
     * only start requests and leave every result to mHandler.
     */
    private void ViewInit() {

        mSelLogin = findViewById(R.id.SelLogin);
        mTvLogin = (TextView) findViewById(R.id.TvLogin);
        mSelRegister = findViewById(R.id.SelRegister);
        mTvRegister = (TextView) findViewById(R.id.TvRegister);

        mLayoutLogin = findViewById(R.id.LayoutLogin);
        mLayoutRegister = findViewById(R.id.LayoutRegister);

        mSelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsRegister = false;
                // 管理登录注册界面
                ShowPage();
            }
        });

        mSelRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsRegister = true;
                // 管理登录注册界面
                ShowPage();
            }
        });

        // 登录ui
        mEtUser = (EditText)findViewById(R.id.EtUser);
        mEtPwd = (EditText)findViewById(R.id.EtPwd);
        if(mUser != null){
            mEtUser.setText(mUser);
        }
        if(mPwd != null){
            mEtPwd.setText(mPwd);
        }
        mBtnLogin = (Button) findViewById(R.id.BtnLogin);


        // 忘记密码
        View TvForgetPwd = findViewById(R.id.TvForgetPwd);
        TvForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 忘记密码
                Intent intent = new Intent(LoginRegisterActivity.this, ForgetActivity.class);
                startActivity(intent);
            }
        });

        //密码明文还是暗文显示
        CheckBox cbShowPwd = (CheckBox)findViewById(R.id.CbShowPwd);
        cbShowPwd.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    // HideReturnsTransformationMethod shows the password as plain text; unchecking
                    // the box restores the masked dots.
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });



        // 登录
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 进行网络判断
                // 当前网络不可用
                if(!NetWorkUtils.isNetworkConnected(LoginRegisterActivity.this)) {
                    Toast.makeText(LoginRegisterActivity.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both fields must be non-empty; otherwise a toast appears, no request is sent and
                // the loading dialog never shows.
                final String User = mEtUser.getText().toString();
                final String Pwd = mEtPwd.getText().toString();

                // 判断输入的帐号，密码是否空
                if (TextUtils.isEmpty(User) || TextUtils.isEmpty(Pwd)) {
                    Toast.makeText(LoginRegisterActivity.this, R.string.please_enter_the_correct_username_and_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog is shown before the call and closed in both what-1 branches, so every
                // login result, success or failure, dismisses it.
                mLoadingDialog.show();
                UserApi.getInstance().Login(User, Pwd, new UserApi.LoginRsp() {
                    @Override
                    public void OnResult(int iRet) {
                        // The callback only forwards the result code. All UI work happens in
                        // mHandler, which was built without a Looper argument and so runs on the
                        // thread that constructed the activity, whatever thread UserApi calls back
                        // on.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = iRet;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        });



        // 注册ui
        // 注册手机号
        mEtRegUser = (EditText)findViewById(R.id.EtRegUser);
        // 注册密码
        mEtRegPwd = (EditText)findViewById(R.id.EtRegPwd);
        // 密码明文还是暗文显示
        CheckBox cbRegShowPwd = (CheckBox)findViewById(R.id.CbRegShowPwd);
        cbRegShowPwd.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    mEtRegPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mEtRegPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // 验证码
        mEtRegVerifyCode = (EditText)findViewById(R.id.EtRegVerifyCode);

        // 获取验证码
        mBtnVerifyCode = (Button) findViewById(R.id.BtnVerifyCode);
        mBtnVerifyCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The phone format and the network are checked before CheckUser. The countdown
                // does not start here, only after a what-2 result of 0.
                final String phone = mEtRegUser.getText().toString();
                if(!MiscUtils.IsMobileNumber(phone)) {
                    Toast.makeText(LoginRegisterActivity.this, R.string.input_right_phone_num, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 进行网络判断
                // 当前网络不可用
                if(!NetWorkUtils.isNetworkConnected(LoginRegisterActivity.this)) {
                    Toast.makeText(LoginRegisterActivity.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The CheckUser result arrives as what 2. A result of 0 leads to the SMS request;
                // any other value is reported as a timeout or as an already registered number.
                UserApi.getInstance().CheckUser(phone, new UserApi.CheckUserRsp() {
                                            @Override
                                            public void OnResult(int iRet) {
                                                Message msg = new Message();
                                                msg.what = 2;
                                                msg.arg1 = iRet;
                                                mHandler.sendMessage(msg);
                                            }
                                        }

                );

            }
        });

        // 现在登录
        mTvLoginNow = (TextView) findViewById(R.id.TvLoginNow);
        mTvLoginNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 显示登录界面
                mIsRegister = false;
                ShowPage();
            }
        });

        // 注册
        mBtnReginster = (Button) findViewById(R.id.BtnReginster);
        mBtnReginster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 注册

                String phone = mEtRegUser.getText().toString();
                if(!MiscUtils.IsMobileNumber(phone)) {
                    Toast.makeText(LoginRegisterActivity.this, R.string.input_right_phone_num, Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = mEtRegPwd.getText().toString();
                if(TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginRegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                String verifyCode = mEtRegVerifyCode.getText().toString();
                // The typed code must equal mVerifyCode exactly. Because mVerifyCode starts as ""
                // and is set only by a successful what-3 message, registration is impossible until
                // an SMS code has been received.
                if(mVerifyCode == null || mVerifyCode.length() <= 0 || TextUtils.isEmpty(verifyCode) || !mVerifyCode.equals(verifyCode)){
                    Toast.makeText(LoginRegisterActivity.this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 进行网络判断
                // 当前网络不可用
                if(!NetWorkUtils.isNetworkConnected(LoginRegisterActivity.this)) {
                    Toast.makeText(LoginRegisterActivity.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                    return;
                }

                mLoadingDialog.show();
                // The phone number is passed twice, as the first and the third argument, and the
                // result comes back as what 4.
                UserApi.getInstance().Register(phone, password, phone, verifyCode,
                        new UserApi.RegisterRsp() {
                            @Override
                            public void OnResult(int iRet) {
                                Message msg = new Message();
                                msg.what = 4;
                                msg.arg1 = iRet;
                                mHandler.sendMessage(msg);
                            }
                        }
                );

            }
        });


    }

    /**
     * <b>方法描述：</b>管理登录界面与注册界面<br>
     * <p>管理登录界面与注册界面</p>
     */
    void ShowPage() {

        // The selected tab gets login_toptab_bg2 with RED text and the other tab gets
        // login_toptab_bg1 with WHITE text. Only one of the two layouts is VISIBLE at a time.
        if (mIsRegister) {
            // 注册界面
            mLayoutLogin.setVisibility(View.GONE);
            mLayoutRegister.setVisibility(View.VISIBLE);

            mSelLogin.setBackgroundResource(R.drawable.login_toptab_bg1);
            mTvLogin.setTextColor(ContextCompat.getColor(this, R.color.WHITE));
            mSelRegister.setBackgroundResource(R.drawable.login_toptab_bg2);
            mTvRegister.setTextColor(ContextCompat.getColor(this, R.color.RED));
        } else {
            mLayoutLogin.setVisibility(View.VISIBLE);
            mLayoutRegister.setVisibility(View.GONE);

            mSelLogin.setBackgroundResource(R.drawable.login_toptab_bg2);
            mTvLogin.setTextColor(ContextCompat.getColor(this, R.color.RED));
            mSelRegister.setBackgroundResource(R.drawable.login_toptab_bg1);
            mTvRegister.setTextColor(ContextCompat.getColor(this, R.color.WHITE));
        }

    }

    /**
     * <b>类描述：</b>倒计时<br>
     * <p>
     *     获取验证码按钮的倒计时
     * </p>
     */
    private class TimeCount extends CountDownTimer {
        /**
         * Built in onCreate with 60000 ms and 1000 ms, which gives a one-minute countdown with one
         * tick per second.
         */
        public  TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the button label and re-enables it once the minute runs out. cancel() in
            // onDestroy stops the timer without reaching this.
            mBtnVerifyCode.setText(R.string.register_code);
            mBtnVerifyCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBtnVerifyCode.setEnabled(false);
            // Integer division truncates: with 59500 ms left, 59500 / 1000 = 59, so the button
            // reads "59 秒".
            mBtnVerifyCode.setText((millisUntilFinished / 1000) + " 秒");
        }
    }

    /**
     * <p>
     * 处理消息
     * </p>
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The what values are 0 for the back-press reset, 1 for login, 2 for the user check, 3
            // for the SMS code and 4 for registration. arg1 carries the UserApi result code, and 0
            // means success.
            switch (msg.what) {
                case 0:
                    isExit = false;
                    break;
                case 1:
                    if(msg.arg1 == 0) {
                        // The user name and password are read from the fields as they stand when
                        // the result arrives. They are saved to preferences under "User" and
                        // stored through UserInfo.
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("User", mEtUser.getText().toString());

                        // 登录成功
                        // 保存登录用户名
                        UserInfo.getInstance().mUser = mEtUser.getText().toString();
                        UserInfo.getInstance().mPwd = mEtPwd.getText().toString();
                        //保存user 和pwd
                        UserInfo.getInstance().StoreUser();
                        //跳转到主界面
                        Intent intent = new Intent(LoginRegisterActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Push registration is attempted only when a token is present, and its
                        // result is ignored.
                        if(!TextUtils.isEmpty(Constans.XG_TOKEN)){
                            UserApi.getInstance().RegPushInfo(SmartLockApp.APP_VER_CODE, "XG", Constans.XG_TOKEN,
                                    new UserApi.RegPushInfoRsp() {
                                        @Override
                                        public void OnResult(int iRet) {

                                        }
                                    }
                            );
                        }
                        //隐藏加载提示
                        mLoadingDialog.close();
                        //结束当前activity
                        finish();
                    } else {
                        mLoadingDialog.close();
                        Toast.makeText(LoginRegisterActivity.this, R.string.login_failure, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // The network is checked again here, and the phone is read again from the
                    // field. The SMS request therefore goes to the number present when the result
                    // arrives, which may differ from the number CheckUser received.
                    if(msg.arg1 == 0) {
                        // 进行网络判断
                        // 当前网络不可用
                        if(!NetWorkUtils.isNetworkConnected(LoginRegisterActivity.this)) {
                            Toast.makeText(LoginRegisterActivity.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        // The countdown starts only after both checks pass; an early return leaves
                        // the button enabled. The SMS result comes back as what 3, with the code
                        // in obj.
                        String phone = mEtRegUser.getText().toString();
                        if(!MiscUtils.IsMobileNumber(phone)) {
                            Toast.makeText(LoginRegisterActivity.this, R.string.input_right_phone_num, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // 开启倒计时
                        mTimeCount.start();
                        //获取验证码 注册
                        //1注册
                        UserApi.getInstance().SmsGetVerifyCode(phone, 1,
                                new UserApi.SmsGetVerifyCodeRsp() {
                                    @Override
                                    public void OnResult(int iRet, String strVerifyCode) {
                                        Message msg = new Message();
                                        msg.what = 3;
                                        msg.arg1 = iRet;
                                        msg.obj = strVerifyCode;
                                        mHandler.sendMessage(msg);
                                    }
                                }
                        );
                    } else {
                        // Only ERR_TIMEOUT gets its own message; every other nonzero result is
                        // shown as an already registered user.
                        if(UserApi.ERR_TIMEOUT == msg.arg1) {
                            Toast.makeText(LoginRegisterActivity.this,"网络通信超时" , Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginRegisterActivity.this, "用户名已注册", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 3:
                    if(msg.arg1 == 0) {
                        // The code is replaced only on success, so a failed request keeps any code
                        // received earlier.
                        mVerifyCode = (String) msg.obj;
                    } else {
                        Toast.makeText(LoginRegisterActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    //隐藏加载提示
                    mLoadingDialog.close();
                    // The dialog is closed before branching, so both outcomes dismiss it. On
                    // success the phone and password are copied into the login fields and the
                    // login pane is shown, but the user must still press login.
                    if(msg.arg1 == 0) {
                        Toast.makeText(LoginRegisterActivity.this, R.string.register_succese, Toast.LENGTH_SHORT).show();
                        mEtUser.setText(mEtRegUser.getText().toString());
                        mEtPwd.setText(mEtRegPwd.getText().toString());
                        mIsRegister = false;
                        ShowPage();
                    } else {
                        Toast.makeText(LoginRegisterActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing here.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching the button after the activity is
        // destroyed.
        mTimeCount.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super, so the default finish does not happen; exit() decides
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // The first press sets the flag, shows a toast and schedules what 0 after 2000 ms. A press
        // at 1500 ms exits, while a press at 2500 ms finds the flag cleared and counts as a new
        // first press.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), R.string.press_again_finish, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            // After finish(), System.exit(0) ends the whole process.
            System.exit(0);
        }
    }
}
