/*
 * Runs the first step of sign-up: a phone number and an SMS verification code. A send-code click
 * checks the network and the number's format, then asks UserApi whether the number is taken; the
 * reply comes back as handler message 0. If the number is free, a 60-second countdown starts and
 * an SMS code is requested, whose reply arrives as message 1 and is kept in verifyCode. The next
 * step goes ahead only when the typed code equals that kept code, and then passes the phone and
 * code to ConfirmPasswordActivity.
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

public class RegisterActivity extends Activity {
	private Context context = this;
	private TimeCount mTimeCount;
	private EditText phoneEditTxt;
	private EditText codeEditTxt;
	private Button sendCodeBtn;
	private String verifyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);

		ViewInit();
	}

	private void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		phoneEditTxt = (EditText) findViewById(R.id.register_phone_num);
		codeEditTxt = (EditText) findViewById(R.id.register_verification_code);
		// 60,000 ms in 1,000 ms ticks; with 45,300 ms left, integer division shows 45 seconds on
		// the disabled button.
		mTimeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		sendCodeBtn = (Button) findViewById(R.id.register_get_code_btn);
		Button nextStep = (Button) findViewById(R.id.register_next_step_btn);
		sendCodeBtn.setOnClickListener(new OnClickSendCodeBtnListener());
		nextStep.setOnClickListener(new OnClickNextStepBtnListener());
	}

	@Override
	protected void onDestroy() {
		// Cancelled before the activity goes away so that no later tick or finish touches its
		// button.
		mTimeCount.cancel();
		super.onDestroy();
	}


	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendCodeBtn.setEnabled(false);
			sendCodeBtn.setText(millisUntilFinished / 1000 + " 秒");
		}

		@Override
		public void onFinish() {
			sendCodeBtn.setText(R.string.register_code);
			sendCodeBtn.setEnabled(true);
		}
	}

	private class OnClickSendCodeBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (NetWorkUtils.isNetworkConnected(context)) {
				String tUserid = phoneEditTxt.getText().toString();
				if (MiscUtils.IsMobileNumber(tUserid)) {

					UserApi.getInstance().CheckUser(tUserid, new UserApi.CheckUserRsp() {
						@Override
						public void OnResult(int iErrorCode) {
							Message msg = new Message();

							// Code 0 carries the CheckUser result in arg1, where 0 means the
							// number is free.
							msg.what = 0;
							msg.arg1 = iErrorCode;

							mHandler.sendMessage(msg);
						}
					});

				} else {
					Toast.makeText(context, R.string.input_right_phone_num, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case 0: {
					if (msg.arg1 == 0) {
						// The number is read again from the field at this point, after the
						// CheckUser reply has arrived.
						if (NetWorkUtils.isNetworkConnected(context)) {
							String phone = phoneEditTxt.getText().toString();
							if (MiscUtils.IsMobileNumber(phone)) {
								// The countdown starts before the SMS reply, so the button stays
								// disabled for 60 seconds even when the request fails.
								mTimeCount.start();

								UserApi.getInstance().SmsGetVerifyCode(phone, 1, new UserApi.SmsGetVerifyCodeRsp() {
									@Override
									public void OnResult(int iErrorCode, String strVerifyCode) {
										Message msg = new Message();

										msg.what = 1;
										msg.arg1 = iErrorCode;
										msg.obj = strVerifyCode;

										mHandler.sendMessage(msg);
									}
								});
							} else {
								Toast.makeText(context, R.string.input_right_phone_num, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
						}
					} else {
						// Every nonzero code except a timeout is reported as an already registered
						// user name.
						if (UserApi.ERR_TIMEOUT == msg.arg1) {// 网络通信超时

							Toast.makeText(context, "网络通信超时", Toast.LENGTH_SHORT).show();
						} else {

							Toast.makeText(context, "用户名已注册", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;

				case 1: {
					if (msg.arg1 == 0) {
						// Set only on success; after a failed request verifyCode keeps whatever
						// value it already had.
						verifyCode = (String) msg.obj;
					} else {
						Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}

			return false;
		}
	});


	private class OnClickNextStepBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			String phone = phoneEditTxt.getText().toString();
			String code = codeEditTxt.getText().toString();
			// Phone, typed code and kept code must all be non-empty and the two codes equal;
			// anything else shows the wrong-code toast.
			if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(verifyCode) && verifyCode.equals(code)) {
				Intent intent = new Intent(context, ConfirmPasswordActivity.class);
				intent.putExtra("userName", phone);
				intent.putExtra("verifyCode", verifyCode);
				intent.putExtra("tel", phone);// 手机
				intent.putExtra("isRegister", true);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(context, R.string.input_right_code, Toast.LENGTH_SHORT).show();

			}
		}
	}

}
