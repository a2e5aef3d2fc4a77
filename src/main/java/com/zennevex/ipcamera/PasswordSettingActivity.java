/*
 * Changes an IP camera's password. The three form fields are checked first, then a camera session
 * is opened with the stored user name and the typed current password. When that session reports
 * state 4, the handler sends a set-auth command built from the old and new credentials. Session
 * and IO callbacks reach the activity through receiveSessionState and receiveIOCtrlData, which
 * turn them into handler messages so that every reaction runs on the activity's thread. On a
 * success reply the new password is saved to the camera object, its database, the local device
 * record and the account service; the session is then restarted and the screen closes. The tap
 * handler and these callbacks share state through mCamera and newPassword.
 */
package com.zennevex.ipcamera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;
import com.zennevex.smartlock.R;
import com.daltenix.Account.UserApi;
import com.daltenix.DeviceProto;
import com.thecamhi.bean.MyCamera;
import com.thecamhi.main.HiActivity;

import org.json.JSONObject;

/**
 * Listens to the session it creates itself, and ignores callbacks from any other camera instance.
 */
public class PasswordSettingActivity extends HiActivity implements
		ICameraIOSessionCallback {
	// Handler message types
	static final int MSG_HI_SESSION_STATE = -1879048191;
	static final int MSG_HI_RECEIVE_IO_CTRL = -1879048189;
	// IO control command that sets the camera credentials
	private static final int CMD_SET_AUTH = 28934;

	private EditText edt_current_password;
	private EditText edt_new_password;
	private EditText edt_confirm_password;
	private MyCamera mCamera = null;
	/**
	 * Set on every tap of the update button, even when validation then rejects it. The handler
	 * reads it later to build the set-auth payload and to store the new password.
	 */
	private String newPassword;

	String mUid;
	/**
	 * Loaded in onCreate from the uid. Its Dev record supplies the user name for the connection
	 * and is rebuilt with the new password on success.
	 */
	IpCameraDevice mIpCameraDevice;

	/**
	 * Callers pass the camera uid, which goes under the "Uid" extra that GetIntent reads back.
	 */
	public static Intent BuildIntent(Context ctx, String uid) {
		Intent intent = new Intent(ctx, PasswordSettingActivity.class);
		intent.putExtra("Uid", uid);
		return intent;
	}

	private void GetIntent() {
		mUid = getIntent().getStringExtra("Uid");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);
		// Must run before LoadDevice, which needs mUid.
		GetIntent();
		getIntent().getStringExtra("uid");

		mIpCameraDevice = IpCameraDevice.LoadDevice(this, mUid);
		initView();
	}

	private void initView() {

		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordSettingActivity.this.finish();
			}
		});

		edt_current_password = (EditText) findViewById(R.id.edt_current_password);
		edt_new_password = (EditText) findViewById(R.id.edt_new_password);
		edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);

		CheckBox cbOld = (CheckBox) findViewById(R.id.CbShowPwdOld);
		cbOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					edt_current_password
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					edt_current_password
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});
		CheckBox cbNew = (CheckBox) findViewById(R.id.CbShowPwdNew);
		cbNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					edt_new_password
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					edt_new_password
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});

		CheckBox cbConfirm = (CheckBox) findViewById(R.id.CbShowPwdConfirm);
		cbConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					edt_confirm_password
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					edt_confirm_password
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});

		Button next_button = (Button) findViewById(R.id.update_password_btn);
		next_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updatePassword();
			}
		});
	}

	/**
	 * Every session and IO callback passes through this handler. Returning false hands the message
	 * on to the Handler's own handleMessage.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HI_SESSION_STATE: {

				// The codes are named only by their log text: 1 is connecting, 3 is a wrong
				// password, 0 is disconnected and 4 is logged in.
				switch (msg.arg1) {
				case 1:
					Log.d("TAG", "CAMERA_CONNECTION_STATE_CONNECTING");
					break;
				case 3:
					Log.d("TAG", "CAMERA_CONNECTION_STATE_WRONG_PASSWORD");
					Toast.makeText(PasswordSettingActivity.this, "原密码错误",
							Toast.LENGTH_LONG).show();
					break;
				case 0:
					Log.d("TAG", "CAMERA_CONNECTION_STATE_DISCONNECTED");
					break;
				case 4:
					Log.d("TAG", "登录成功");
					// mCamera was built with the typed current password, so getPassword returns
					// the old value here. For example, with user "admin", old password "1234" and
					// new password "5678", the old key packs admin/1234 and the new key packs
					// admin/5678. The set command then carries the new key first and the old key
					// second.
					byte[] pszOldKey = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0,
							mCamera.getUsername(), mCamera.getPassword());
					byte[] pszNewKey = VelreViaDefines.HI_P2P_S_AUTH.parseContent(0,
							mCamera.getUsername(), newPassword);
					mCamera.sendIOCtrl(
							CMD_SET_AUTH,
							VelreViaDefines.HI_P2P_SET_AUTH.parseContent(pszNewKey, pszOldKey));
					break;

				}
			}
				break;
			case MSG_HI_RECEIVE_IO_CTRL: {
				// As receiveIOCtrlData fills the message, arg2 holds the callback's type argument
				// and arg1 its channel argument. Only a zero type is handled as a reply; any other
				// type shows "failed" and hides the progress.
				if (msg.arg2 == 0) {
					// 设置密码反馈
					if (msg.arg1 == CMD_SET_AUTH) {
						// The password is stored and persisted before the disconnect, so the
						// reconnect one second later uses the new credentials; onDestroy drops it
						// if the screen is gone by then.
						mCamera.setPassword(newPassword);
						mCamera.updateInDatabase(PasswordSettingActivity.this);
						mCamera.disconnect();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mCamera.connect();
							}
						}, 1000);
						dismissLoadingProgress();
						// Proto messages are immutable, so the record is copied into a builder,
						// given the new password, rebuilt and stored again under the same uid.
						DeviceProto.IpCameraDev.Builder b = mIpCameraDevice.Dev.toBuilder();
						b.setPwd(newPassword);
						mIpCameraDevice.Dev = b.build();
						IpCameraDevice.StoreDevice(PasswordSettingActivity.this, mUid, mIpCameraDevice.Dev);
						{
							// The server copy carries the device type number, the uid and the
							// whole serialized record. Its result callback ignores the outcome.
							UserApi.DevItem dev = new UserApi.DevItem();
							dev.Type = mIpCameraDevice.Dev.getDevType()
									.getNumber();
							dev.Uid = mIpCameraDevice.Dev.getUid();
							dev.Data = mIpCameraDevice.Dev.toByteArray();
							UserApi.getInstance().AddOrUpdateDev(dev,
									new UserApi.AddOrUpdateDevRsp() {

										@Override
										public void OnResult(int code,
												JSONObject Msg) {
										}
									});
						}
						finish();
						Toast.makeText(
								PasswordSettingActivity.this,
								getString(R.string.tips_modify_security_code_ok),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PasswordSettingActivity.this, "failed",
							Toast.LENGTH_SHORT).show();
					dismissLoadingProgress();
				}
			}
				break;

			}
			return false;
		}
	});

	@Override
	public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data,
			int type) {
		// This identity check drops callbacks from sessions that updatePassword has since
		// replaced.
		if (camera != mCamera) {
			return;
		}
		// The raw payload travels in the bundle under "data", but the handler reads only the what
		// and arg fields.
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		Message msg = handler.obtainMessage();
		msg.what = MSG_HI_RECEIVE_IO_CTRL;
		msg.obj = camera;
		msg.arg1 = avChannel;
		msg.arg2 = type;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveSessionState(HiCamera camera, int errorCode) {
		if (camera != mCamera) {
			return;
		}

		Message msg = handler.obtainMessage();
		msg.what = MSG_HI_SESSION_STATE;
		msg.arg1 = errorCode;
		msg.obj = camera;
		handler.sendMessage(msg);
	}

	/**
	 * Runs on each button tap and replaces mCamera with a fresh session each time, ending the
	 * previous one.
	 */
	public void updatePassword() {
		String oldPassword = edt_current_password.getText().toString();
		newPassword = edt_new_password.getText().toString();
		String confirmPassword = edt_confirm_password.getText().toString();

		// Rejects a new password containing any of ~ = & \ " space or +; for example, "ab+12"
		// stops here. An empty new password with an empty confirmation passes both checks.
		if (newPassword.contains("~") || newPassword.contains("=")
				|| newPassword.contains("&") || newPassword.contains("\\")
				|| newPassword.contains("\"") || newPassword.contains(" ")
				|| newPassword.contains("+")) {
			Toast.makeText(PasswordSettingActivity.this,
					getText(R.string.tips_password_wrong_contains).toString(),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!newPassword.equals(confirmPassword)) {
			Toast.makeText(PasswordSettingActivity.this,
					getText(R.string.tips_new_passwords_do_not_match)
							.toString(), Toast.LENGTH_SHORT).show();
			return;
		}

		// Connect with the old credentials; the new password is sent once logged in
		if (mCamera != null)
			mCamera.disconnect();
		// The user name always comes from the stored device record; only the password is typed by
		// the user.
		mCamera = new MyCamera("", mUid, mIpCameraDevice.Dev.getUser(),
				oldPassword);
		Log.d("TAG", "Dev: Connect Uid=" + mUid + " User="
				+ mIpCameraDevice.Dev.getUser());
		mCamera.registerIOSessionListener(this);
		mCamera.connect();
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the listener again after onPause removed it, so a session that is still
		// running reports to this screen once more.
		if (mCamera != null)
			mCamera.registerIOSessionListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// No session callbacks reach this screen while it is paused.
		if (mCamera != null)
			mCamera.unregisterIOSessionListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending reconnect is dropped and the last session ends with the screen.
		handler.removeCallbacksAndMessages(null);
		if (mCamera != null)
			mCamera.disconnect();
	}

}
