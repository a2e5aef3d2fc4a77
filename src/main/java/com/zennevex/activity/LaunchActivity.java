/*
 * Runs at start-up to sign in again with the saved account. onCreate initialises the SDK
 * singletons, and GetUserInfo loads the stored user, checks the network and either starts an
 * asynchronous login or sets a failure status at once. The login callback posts a message to
 * mHandler, which maps the result code into the shared mLoginStatus. mLoginRunnable, first posted
 * after 2000 ms, reads that status and either keeps waiting with the loading dialog or leaves for
 * the main screen or the account screen.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zennevex.smartlock.R;
import com.zennevex.utils.Constans;
import com.zennevex.utils.NetWorkUtils;
import com.zennevex.utils.PreferencesManager;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.LSIotApi;

public class LaunchActivity extends Activity {
	/**
	 * Values for mLoginStatus. Only STAUS_LOGINING makes mLoginRunnable wait; every other value
	 * finishes this screen.
	 */
	final int STAUS_LOGINSUCCESS = 0;
    final int STAUS_LOGINING = 1;
    final int STAUS_AUTHFAIL = 2;
    final int STAUS_TIMOUT = 3;
    final int STATUS_NOPARAM = 4;
    final int STATUS_NETWORE_UNREACHABLE = 5;
    
    /**
     * GetUserInfo and mHandler write this field, and mLoginRunnable reads it. All three run
     * through the Handler created with this activity.
     */
    int mLoginStatus = STAUS_LOGINING;
    private LoadingDialog mLoadingDialog;

    
    
    // Polls the login status and moves on to the next screen once it is settled
    Runnable mLoginRunnable = new Runnable() {
        @Override
        public void run() {
            switch (mLoginStatus) {
                case STAUS_LOGINSUCCESS:
                	mLoadingDialog.close();
                	Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                	startActivity(intent);
                	finish();

                    break;
                // Stays in this branch, re-posting every 500 ms, until the handler records a login
                // result or the screen is destroyed (onDestroy removes the pending run).
                case STAUS_LOGINING:
                    if(!mLoadingDialog.isShowing())
                    	mLoadingDialog.show();
                    mHandler.postDelayed(mLoginRunnable, 500);
                    break;
                case STAUS_AUTHFAIL:
                	Toast.makeText(LaunchActivity.this, R.string.login_failure, Toast.LENGTH_SHORT).show();
                	// Each failure route reopens the account screen with the cached user and
                	// password, then finishes, so going back does not return to this screen.
                	Intent intent1 = LoginRegisterActivity.BuildIntent(LaunchActivity.this, UserInfo.getInstance().mUser, UserInfo.getInstance().mPwd, false) ;
                    startActivity(intent1) ;
                    finish() ;
                    break;
                case STAUS_TIMOUT:
                	Toast.makeText(LaunchActivity.this, "通信超时，无法连接到服务器，请确保网络通信正常。", Toast.LENGTH_SHORT).show();
                	Intent intent2 = LoginRegisterActivity.BuildIntent(LaunchActivity.this, UserInfo.getInstance().mUser, UserInfo.getInstance().mPwd, false) ;
                    startActivity(intent2) ;
                    finish() ;
                    break;
                // No message is shown when no saved user or password exists; the account screen
                // opens directly.
                case STATUS_NOPARAM:
                	Intent intent3 = LoginRegisterActivity.BuildIntent(LaunchActivity.this, UserInfo.getInstance().mUser, UserInfo.getInstance().mPwd, false) ;
                    startActivity(intent3) ;
                    finish() ;
                    break;
                case STATUS_NETWORE_UNREACHABLE:
                	Toast.makeText(LaunchActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                	Intent intent4 = LoginRegisterActivity.BuildIntent(LaunchActivity.this, UserInfo.getInstance().mUser, UserInfo.getInstance().mPwd, false) ;
                    startActivity(intent4) ;
                    finish() ;
                    break;
            }
        }
    };
    
    /**
     * Message what 0 carries the login result code in arg1, where 0 means success.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Login result
                    if (msg.arg1 == 0) {
                        // Push registration is sent only after a successful login and only when a
                        // push token is present. Its result is ignored.
                        if(!TextUtils.isEmpty(Constans.XG_TOKEN)){
                            UserApi.getInstance().RegPushInfo(SmartLockApp.APP_VER_CODE , "XG", Constans.XG_TOKEN, new UserApi.RegPushInfoRsp() {
                                @Override
                                public void OnResult(int result) {
                                    
                                }
                            });
                        }
                        mLoginStatus = STAUS_LOGINSUCCESS;
                    } else {
                        // Any nonzero code other than a timeout counts as an authentication
                        // failure. For example, ERR_AUTH_FAIL and an unknown code both give
                        // STAUS_AUTHFAIL.
                        switch (msg.arg1) {
                            case UserApi.ERR_TIMEOUT:
                                mLoginStatus = STAUS_TIMOUT;
                                break;
                            case UserApi.ERR_AUTH_FAIL:
                                mLoginStatus = STAUS_AUTHFAIL;
                                break;
                            default:
                                mLoginStatus = STAUS_AUTHFAIL;
                                break;
                        }
                    }
                    break;
            }

            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;

        }
    });

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_activity);

		// Both singletons must be initialised before GetUserInfo uses UserInfo and UserApi.
		LSIotApi.getInstance().Init(SmartLockApp.mContext);
		UserInfo.getInstance().Init(SmartLockApp.mContext);
		// The dialog must exist before the runnable's first run, which calls show or close on it.
		mLoadingDialog = new LoadingDialog(this, "正在登录，请稍候...");
		GetUserInfo() ;
		// The 2000 ms delay keeps the launch screen visible. If the login has already settled by
		// then, the first run routes onward at once.
		mHandler.postDelayed(mLoginRunnable, 2000);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops the 500 ms polling from touching a destroyed
		// activity, and the dialog is closed with it.
		mHandler.removeCallbacks(mLoginRunnable);
		mLoadingDialog.close();
		super.onDestroy();
	}
	
	/**
	 * Sets mLoginStatus immediately for the no-network and no-credentials cases. The status stays
	 * LOGINING only when both checks pass, until the asynchronous callback reports back.
	 */
	private void GetUserInfo(){
    	String user = PreferencesManager.getInstance(getApplicationContext()).getStringValue("User");
    	// The checks and the login below read mUser and mPwd from UserInfo after LoadUser has been
    	// given the saved user name.
    	UserInfo.getInstance().LoadUser(user) ;
    	if(NetWorkUtils.isNetworkConnected(this)) {
            if (!TextUtils.isEmpty(UserInfo.getInstance().mUser) && !TextUtils.isEmpty(UserInfo.getInstance().mPwd)) {
                mLoginStatus = STAUS_LOGINING ;
                UserApi.getInstance().Login(UserInfo.getInstance().mUser, UserInfo.getInstance().mPwd, new UserApi.LoginRsp() {
                    @Override
                    public void OnResult(int result) {
                        // The callback only forwards the code; the status change happens inside
                        // mHandler.
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = result;
                        mHandler.sendMessage(message);
                    }
                });
            }else {
                mLoginStatus = STATUS_NOPARAM;
            }
        } else {
            mLoginStatus = STATUS_NETWORE_UNREACHABLE;
        }

    	
    }

}
