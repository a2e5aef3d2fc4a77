/*
 * Runs the first step of a password reset. The send-code button checks the network and the phone
 * format, then calls CheckUser. Its result goes through mHandler to message 0, which, for an
 * existing user, starts a 60-second countdown and asks for an SMS code in reset mode. Message 1
 * stores the code that comes back. The next-step button compares the typed code with it and hands
 * the phone and code to ConfirmPasswordActivity.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennevex.smartlock.R;
import com.zennevex.utils.MiscUtils;
import com.zennevex.utils.NetWorkUtils;
import com.daltenix.Account.UserApi;

/**
 * 找回密码第一步：手机号须已注册（CheckUser 返回 -1），取得验证码后到 ConfirmPasswordActivity 重置。
 */
public class ForgetActivity extends Activity {
	// 短信验证码模式：1 注册，2 找回密码
	private static final int SMS_MODE_RESET = 2;

	private Context context = this;
	private TimeCount mTimeCount;
	private EditText phoneEditTxt;
	private EditText codeEditTxt;
	private Button sendCodeBtn;
	/**
	 * Null until an SMS request succeeds; while null, next step refuses to continue.
	 */
	private String verifyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);

		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phoneEditTxt = (EditText) findViewById(R.id.register_phone_num);
		codeEditTxt = (EditText) findViewById(R.id.register_verification_code);
		// 60 seconds, ticking once a second.
		mTimeCount = new TimeCount(60000, 1000);
		sendCodeBtn = (Button) findViewById(R.id.register_get_code_btn);
		sendCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEditTxt.getText().toString();
				if (!NetWorkUtils.isNetworkConnected(context)) {
					Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
				} else if (!MiscUtils.IsMobileNumber(phone)) {
					Toast.makeText(context, R.string.input_right_phone_num, Toast.LENGTH_SHORT).show();
				} else {
					UserApi.getInstance().CheckUser(phone, new UserApi.CheckUserRsp() {
						@Override
						public void OnResult(int ret) {
							// Posting through mHandler moves the result onto the main thread,
							// whatever thread the callback used; arg1 carries ret.
							mHandler.obtainMessage(0, ret, 0).sendToTarget();
						}
					});
				}
			}
		});
		findViewById(R.id.register_next_step_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEditTxt.getText().toString();
				String code = codeEditTxt.getText().toString();
				// The typed code is compared with the one delivered by the SmsGetVerifyCode
				// callback; the phone field must also be non-empty.
				if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyCode) && verifyCode.equals(code)) {
					Intent intent = new Intent(context, ConfirmPasswordActivity.class);
					intent.putExtra("userName", phone);
					intent.putExtra("verifyCode", verifyCode);
					// The phone number is sent both as userName and as tel.
					intent.putExtra("tel", phone);
					intent.putExtra("isRegister", false);
					startActivity(intent);
					// Finishing removes this step from the back stack.
					finish();
				} else {
					Toast.makeText(context, R.string.input_right_code, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelled so that no tick touches the button after the activity is gone.
		mTimeCount.cancel();
		super.onDestroy();
	}

	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Disabled on every tick, so repeated clicks during the countdown are ignored. 59999
			// ms left shows "59 秒".
			sendCodeBtn.setEnabled(false);
			sendCodeBtn.setText(millisUntilFinished / 1000 + " 秒");
		}

		@Override
		public void onFinish() {
			sendCodeBtn.setText(R.string.register_code);
			sendCodeBtn.setEnabled(true);
		}
	}

	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// -1 为用户已存在
					if (msg.arg1 == -1) {
						// The countdown starts before the SMS result is known, so the button stays
						// locked for 60 seconds even if sending fails.
						mTimeCount.start();
						UserApi.getInstance().SmsGetVerifyCode(phoneEditTxt.getText().toString(), SMS_MODE_RESET, new UserApi.SmsGetVerifyCodeRsp() {
							@Override
							public void OnResult(int ret, String code) {
								// Message 1 carries ret in arg1 and the code in obj.
								mHandler.obtainMessage(1, ret, 0, code).sendToTarget();
							}
						});
					} else if (msg.arg1 == UserApi.ERR_TIMEOUT) {
						Toast.makeText(context, "网络通信超时", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "该手机号未注册", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					if (msg.arg1 == 0) {
						// Overwritten by each successful request, so only the latest code is
						// accepted.
						verifyCode = (String) msg.obj;
					} else {
						Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
					}
					break;
			}
			return false;
		}
	});
}
