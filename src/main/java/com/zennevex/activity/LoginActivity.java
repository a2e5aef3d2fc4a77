/*
 * Collects a user name and password and signs in. The login button checks the network and that
 * both fields are filled, shows a loading dialog and calls UserApi.Login, whose callback posts
 * what 1 to mHandler. On code 0 the handler saves the user name, stores the credentials in
 * UserInfo, opens the main screen, registers the push token when there is one, and finishes. A
 * terms checkbox enables the login button, and text links open the terms page, registration and
 * password recovery. Back uses a two-press exit driven by mIsExit and a delayed what 0 message.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zennevex.utils.NetWorkUtils;
import com.zennevex.utils.PreferencesManager;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends Activity {

	private Button mBtnLogin;
	/**
	 * Set by the first back press and cleared 2000 ms later by handler message what 0. A second
	 * press inside that window exits.
	 */
	private boolean mIsExit = false;
	private EditText mEtUser;
	private EditText mEtPwd;
	private String mUser;
	private String mPwd;
	private LoadingDialog mLoadingDialog ;
	/**
	 * Starts checked, so the login button begins enabled; unchecking the box disables login.
	 */
	private CheckBox isReadDoc;

	private class OnClickDocListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Reuses H5Activity to show the terms page under a fixed title.
			startActivity(H5Activity.BuildIntent(LoginActivity.this, "使用条款和隐私政策", "http://agreement.example/app/user_agreement.htm"));
		}
	}
	private class OnClickCheckBoxListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The state is read after the click has already toggled the box, so the button follows
			// the box's new state.
			boolean isChecked=isReadDoc.isChecked();
			mBtnLogin.setEnabled(isChecked);

		}
	}
	private class OnClickLoginListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(NetWorkUtils.isNetworkConnected(LoginActivity.this)){
				String user = mEtUser.getText().toString() ;
				String pwd = mEtPwd.getText().toString() ;
				// Empty fields never reach the server, and the dialog is shown only when a request
				// is actually sent.
				if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)){
					mLoadingDialog.show();
					UserApi.getInstance().Login(user, pwd, new UserApi.LoginRsp() {
						@Override
						public void OnResult(int result) {
							Message message = new Message() ;
							message.what = 1 ;
							message.arg1 = result ;
							// what 1 routes the result code to the login branch of mHandler.
							mHandler.sendMessage(message);
						}
					});
				}else{
					Toast.makeText(LoginActivity.this, R.string.please_enter_the_correct_username_and_password, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(LoginActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
			}
		}

	}

	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// what 0 ends the double-back window; what 1 carries the login result in arg1.
			switch (msg.what) {
			case 0:
				mIsExit = false ;
				break;
				
			case 1:
				if(msg.arg1 == 0){
					// The saved "User" value is what LaunchActivity reads back on the next start
					// to sign in automatically.
					PreferencesManager.getInstance(getApplicationContext()).setStringValue("User", mEtUser.getText().toString());
			    	UserInfo.getInstance().mUser =  mEtUser.getText().toString();
			    	UserInfo.getInstance().mPwd = mEtPwd.getText().toString() ;
			    	// The UserInfo fields are set before StoreUser, so it works on the values just
			    	// entered.
			    	UserInfo.getInstance().StoreUser() ;

	            	Intent intent = new Intent(LoginActivity.this, MainActivity.class);
	    			startActivity(intent);
	    			
	    			if(!TextUtils.isEmpty(Constans.XG_TOKEN)){
						UserApi.getInstance().RegPushInfo(SmartLockApp.APP_VER_CODE , "XG", Constans.XG_TOKEN, new UserApi.RegPushInfoRsp() {
							@Override
							public void OnResult(int result) {
								
							}
						});
						
					}
	    			// The dialog is closed before finish so it does not outlive this activity.
	    			mLoadingDialog.close();
	    			finish() ;
				}else{
					mLoadingDialog.close();
					Toast.makeText(LoginActivity.this, R.string.login_failure, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			return false;
		}
	});
	
	/**
	 * The "User" and "Pwd" extras pre-fill the input fields. Either may be null, and ViewInit
	 * skips a null value.
	 */
	public static Intent BuildIntent(Context context, String user, String pwd){
		Intent intent = new Intent(context, LoginActivity.class) ;
		intent.putExtra("User", user);
		intent.putExtra("Pwd", pwd);
		return intent ;
	}
	
	private void GetIntent(){
		mUser = getIntent().getStringExtra("User") ;
		mPwd = getIntent().getStringExtra("Pwd") ;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		GetIntent() ;
		ViewInit() ;
	}
	
	
	private void ViewInit(){
		mLoadingDialog = new LoadingDialog(this, "登录中...") ;
		mEtUser = (EditText)findViewById(R.id.EtUser) ;
		mEtPwd = (EditText)findViewById(R.id.EtPwd) ;
		// The null checks leave a field empty when the launching intent carried no value for it.
		if(mUser != null)
			mEtUser.setText(mUser);
		if(mPwd != null)
			mEtPwd.setText(mPwd) ;
		isReadDoc = (CheckBox) findViewById(R.id.login_check_box);
		isReadDoc.setChecked(true);
		TextView readDoc = (TextView) findViewById(R.id.login_doc);
		mBtnLogin = (Button) findViewById(R.id.login_btn);
		TextView register_txt = (TextView) findViewById(R.id.login_register_txt) ;
		TextView login_forget_txt = (TextView) findViewById(R.id.login_forget_txt) ;
		// Toggling this box only swaps the transformation method that shows or hides the password;
		// the typed text is unchanged.
		CheckBox cbLoginPwd = (CheckBox) findViewById(R.id.CbShowPwd);
		cbLoginPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		isReadDoc.setOnClickListener(new OnClickCheckBoxListener());
		readDoc.setOnClickListener(new OnClickDocListener());
		mBtnLogin.setOnClickListener(new OnClickLoginListener());
		register_txt.setOnClickListener(new OnClickRegisterListener());
		login_forget_txt.setOnClickListener(new OnClickForgetListener());
		
	}
	
	private class OnClickRegisterListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class) ;
			startActivity(intent);
		}
		
	}
	private class OnClickForgetListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, ForgetActivity.class) ;
			startActivity(intent);
			
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Exit() ;
			// For back, the super call is skipped, so the default back action does not close the
			// screen and Exit decides instead.
			return false ;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void Exit(){
		if (!mIsExit) {
			mIsExit = true;
			Toast.makeText(getApplicationContext(), R.string.press_again_finish, Toast.LENGTH_SHORT).show();
			// Message what 0 arrives after 2000 ms and resets mIsExit, ending the window for the
			// second press.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			// A second press within the window finishes this screen and ends the process.
			System.exit(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The guard means nothing happens when this activity never registered with the default
		// EventBus.
		if(EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

}
