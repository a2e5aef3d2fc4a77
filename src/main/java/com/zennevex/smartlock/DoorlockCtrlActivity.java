/*
 * Lets the user type a numeric password on an on-screen keypad and send a remote unlock request
 * for one door lock, which is looked up by uid in the signed-in account's lock list. The unlock
 * request goes through DoorLockApi, and its callback posts a message to mHandler, which updates
 * the icon, shows a toast and on success finishes with RESULT_FIRST_USER. The typed password can
 * be remembered per user and per lock in PreferencesManager: LoadPwd fills the field in onCreate,
 * and StorePwd writes or clears it on each unlock.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.utils.PreferencesManager;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;

import java.util.List;

public class DoorlockCtrlActivity extends Activity implements View.OnClickListener {
	View mBack;
	View mInfo;
	EditText mEtPwd;
	TextView mTvName;
	ImageView mIvLock;
	CheckBox mCbRememberPwd;
	
	/**
	 * True only between onStart and onStop, and only once the lock was found; GwLogin does nothing
	 * while it is false.
	 */
	boolean mShow;
	/**
	 * Used both to find the lock in the account list and as part of the preference key for the
	 * remembered password.
	 */
	String mDoorLockUid;
	DeviceProto.DoorLockDev mDoorLockDev;
	LoadingDialog mLoadingDialog;

	/**
	 * The extra key must match the one read in GetIntent.
	 */
	public static Intent BuildIntent(Context context, String DoorLockUid) {
		Intent intent = new Intent(context, DoorlockCtrlActivity.class);
		intent.putExtra("DoorLockUid", DoorLockUid);
		return intent;
	}

	private void GetIntent() {
		Intent intent = getIntent();
		mDoorLockUid = intent.getStringExtra("DoorLockUid");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorlock_ctrl);

		GetIntent();
		ViewInit();
		
		// Linear search; the first device whose uid equals the extra is used, and if none matches
		// the screen shows a toast and closes.
		List<DeviceProto.DoorLockDev> listDoorLockDev = UserInfo.getInstance().mDoorLockDevList;
		for (DeviceProto.DoorLockDev doorLockDev : listDoorLockDev) {
			if (doorLockDev.getUid().equals(mDoorLockUid)) {
				mDoorLockDev = doorLockDev;
				break;
			}
		}
		if (mDoorLockDev == null) {
			Toast.makeText(this, "找不到门锁", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mTvName.setText(mDoorLockDev.getName());
		mLoadingDialog = new LoadingDialog(this, "正在连接锁，请稍候...");
		
		// The default result is cancelled; only a successful unlock in mHandler replaces it with
		// RESULT_FIRST_USER, so the caller can tell the two apart.
		setResult(RESULT_CANCELED);
		
		String sPwd = LoadPwd();
		mEtPwd.setText(sPwd);
		// LoadPwd returns "" rather than null, so an empty value here means nothing was
		// remembered, and the checkbox starts unchecked.
		if (sPwd.equalsIgnoreCase("")) {
			mCbRememberPwd.setChecked(false);
		} else {
			mCbRememberPwd.setChecked(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mDoorLockDev != null) {
			mShow = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		mShow = false;
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	void ViewInit() {
		mBack = findViewById(R.id.Back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEtPwd = (EditText) findViewById(R.id.EtPwd);
		mIvLock = (ImageView) findViewById(R.id.IvLock);
		mTvName = (TextView) findViewById(R.id.TvName);
		mCbRememberPwd = (CheckBox) findViewById(R.id.CbRememberPwd);
		mCbRememberPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
			}
		});
		
		findViewById(R.id.Num0).setOnClickListener(this);
		findViewById(R.id.Num1).setOnClickListener(this);
		findViewById(R.id.Num2).setOnClickListener(this);
		findViewById(R.id.Num3).setOnClickListener(this);
		findViewById(R.id.Num4).setOnClickListener(this);
		findViewById(R.id.Num5).setOnClickListener(this);
		findViewById(R.id.Num6).setOnClickListener(this);
		findViewById(R.id.Num7).setOnClickListener(this);
		findViewById(R.id.Num8).setOnClickListener(this);
		findViewById(R.id.Num9).setOnClickListener(this);
		findViewById(R.id.NumStar).setOnClickListener(this);
		findViewById(R.id.NumNum).setOnClickListener(this);
		findViewById(R.id.BtnUnlock).setOnClickListener(this);
		findViewById(R.id.BtnAuthUnlock).setOnClickListener(this);
		findViewById(R.id.BtnRecord).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.Num0:
				mEtPwd.append("0");
				break;
			case R.id.Num1:
				mEtPwd.append("1");
				break;
			case R.id.Num2:
				mEtPwd.append("2");
				break;
			case R.id.Num3:
				mEtPwd.append("3");
				break;
			case R.id.Num4:
				mEtPwd.append("4");
				break;
			case R.id.Num5:
				mEtPwd.append("5");
				break;
			case R.id.Num6:
				mEtPwd.append("6");
				break;
			case R.id.Num7:
				mEtPwd.append("7");
				break;
			case R.id.Num8:
				mEtPwd.append("8");
				break;
			case R.id.Num9:
				mEtPwd.append("9");
				break;
			// The star key acts as backspace; on an empty field nothing changes.
			case R.id.NumStar: {
				// Backspace: drop the last digit
				String sPwd = mEtPwd.getText().toString();
				if (sPwd.length() > 0) {
					sPwd = sPwd.substring(0, sPwd.length() - 1);
					mEtPwd.setText(sPwd);
				}
			}
				break;
			case R.id.BtnUnlock:
				// Resets the icon to locked before the request; the result arrives later as a what
				// 0 message whose arg1 is the API's return code.
				mIvLock.setImageResource(R.drawable.lock);
				mLoadingDialog.show();
				DoorLockApi.getInstance().CanboUnLock(mDoorLockDev.getGwUid(), mDoorLockDev.getUid(), mEtPwd.getText().toString(), new DoorLockApi.CanboUnLockRsp() {
					@Override
					public void OnResult(int nRet) {
						// mHandler was created on the thread that built the activity, so the
						// result is applied to the views there, whatever thread this callback runs
						// on.
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = nRet;
						mHandler.sendMessage(msg);
					}
				});
				// Runs right after sending, before the result is known, so a wrong password is
				// also remembered; an unchecked box overwrites the stored value with "".
				if (mCbRememberPwd.isChecked()) {
					StorePwd(mEtPwd.getText().toString());
				} else {
					StorePwd("");
				}
				break;
				case R.id.BtnAuthUnlock:
					startActivity(DoorlockAddTempPwdActivity.BuildIntent(this, mDoorLockDev));
					break;
				case R.id.BtnRecord:
					startActivity(DoorlockRecordActivity.BuildIntent(this, mDoorLockDev));
					break;

			default:
				break;
		}
	}
	
	/**
	 * what 0 carries the unlock result: 0 means unlocked (the screen finishes), 1 means wrong
	 * password, and any other code means communication failure. what 1 carries the gateway login
	 * result.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					mLoadingDialog.close();
					if (msg.arg1 == 0) {
						mIvLock.setImageResource(R.drawable.unlock);
						Toast.makeText(DoorlockCtrlActivity.this, "开锁成功", Toast.LENGTH_LONG).show();
						setResult(RESULT_FIRST_USER);
						finish();
					} else if (1 == msg.arg1) {
						Toast.makeText(DoorlockCtrlActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(DoorlockCtrlActivity.this, "通信失败", Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 1: {
					if (msg.arg1 == 0) {
						Log.d("TAG", "登录网关成功");
					} else {
						// A failed login calls GwLogin again, so retries continue until one
						// succeeds or onStop clears mShow.
						GwLogin();
					}
				}
					break;
			}
			return false;
		}
	});
	
	/**
	 * Sends a fixed login to the lock's gateway; the reply comes back through mHandler as what 1.
	 */
	void GwLogin() {
		if (!mShow) {
			return;
		}
		DoorLockApi.MsgLoginCmd msgLoginCmd = new DoorLockApi.MsgLoginCmd();
		msgLoginCmd.User = "admin";
		msgLoginCmd.Pwd = "12345678";
		DoorLockApi.getInstance().Login(mDoorLockDev.getGwUid(), msgLoginCmd, new DoorLockApi.LoginRsp() {
			@Override
			public void OnResult(String GwUid, int nRet) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = nRet;
				mHandler.sendMessage(msg);
			}
		});
	}

	private void StorePwd(String pwd) {
		// The key joins the current user and the lock uid with a dash; for example, user "u1" and
		// lock "L7" give "u1-L7", so each account keeps its own password per lock.
		PreferencesManager.getInstance(DoorlockCtrlActivity.this.getApplicationContext()).setStringValue(UserInfo.getInstance().mUser + "-" + mDoorLockUid, pwd);
	}

	private String LoadPwd() {
		String pwd;
		pwd = PreferencesManager.getInstance(DoorlockCtrlActivity.this.getApplicationContext()).getStringValue(UserInfo.getInstance().mUser + "-" + mDoorLockUid);
		// A missing key becomes "", which onCreate relies on for its empty check.
		if (pwd == null) {
			pwd = "";
		}
		return pwd;
	}
}
