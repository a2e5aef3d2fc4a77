/*
 * Runs the main screen: a drawer whose menu rows open other activities, with one fragment at a
 * time shown in the content area. onCreate builds the drawer views, shows a MainFragment, asks
 * UserApi for the current user and, at most once per 15 days, checks for a newer app version. Both
 * network callbacks pass their results to mHandler as message codes, so the view work (refreshing
 * user info, showing the new-version dialog) runs on the thread that created the handler. The same
 * handler clears the back-key flag two seconds after a first press, which gives the
 * press-twice-to-exit rule.
 */
package com.zennevex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.smartlock.DoorlockAddTempPwdActivity;
import com.zennevex.smartlock.R;
import com.zennevex.utils.GlideUtils;
import com.zennevex.utils.PreferencesManager;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_DONE = 2;
	private static final int NOTIFYCATION_ID = 17;


	/**
	 * Set by the first back press and cleared by message 5 two seconds later; a back press while
	 * it is true ends the app.
	 */
	boolean mIsExit = false;
	public DrawerLayout mDrawerLayout;
	public ActionBarDrawerToggle mDrawerToggle;
	public TextView mTvUser;
	public TextView mTvNickName;
	public ImageView mIvUserIcon;
	public View mLayoutMyDoorLock;
	public View mLayoutDevManage;
	public View mLayoutTempPwd;
	public View mLayoutUserCenter;
    public View mLayoutModifyPwd;
	public View mLayoutManual;
    public View mLayoutAbout;
	public View mLogout;

	public View mLayoutMyDoorLockInd;
	public View mLayoutDevManageInd;
	public View mLayoutTempPwdInd;
	public View mLayoutUserCenterInd;
	public View mLayoutModifyPwdInd;
	public View mLayoutManualInd;
	public View mLayoutAboutInd;
	public FragmentManager mFragmentManager;
	/**
	 * The one fragment currently added to LayoutContent; StartFragment removes it before adding
	 * the next.
	 */
	public Fragment mFragment = null;

	/**
	 * Written by the version-check callback before message 0 is sent, and read when the user
	 * accepts the download dialog.
	 */
	String mNewVerUrl;

	/**
	 * Message codes: 123 refreshes the drawer's user info after GetUser succeeds, 0 shows the
	 * new-version dialog, 5 clears the exit flag; every other code is ignored.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case 123:
					SetUserInfo();
					break;

				case 0:
					// A dialog is not shown on an activity that is already finishing, because the
					// version reply can arrive after the user has left.
					if (!isFinishing()) ShowNoticeDialog();
					break;

				case 5:
					mIsExit = false;
					break;

				default:
					break;
			}

			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_drawer);

		ViewInit();

		// Must be set before StartFragment, which begins its transaction on this manager.
		mFragmentManager = getFragmentManager();
		StartFragment(new MainFragment());

		//取用户头像信息
		UserApi.getInstance().GetUser(new UserApi.GetUserRsp() {
			@Override
			public void OnResult(int iErrorCode, UserApi.User user) {
				// Only a successful reply updates UserInfo; on error the drawer keeps the cached
				// values set in ViewInit.
				if (iErrorCode == 0) {
					UserInfo.getInstance().StoreUser(user);
					// SetUserInfo is reached through the handler so that it touches the views on
					// their own thread and not on whichever thread UserApi calls back on.
					mHandler.sendEmptyMessage(123);
				}
			}
		});

		CheckNewVer();
	}

	void ViewInit() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mTvUser = (TextView) findViewById(R.id.TvUser);
		// Filled from cached UserInfo first; SetUserInfo later replaces these and puts a
		// placeholder in place of an empty nickname.
		mTvUser.setText(UserInfo.getInstance().mUser);

		mTvNickName = (TextView) findViewById(R.id.TvNickName);
		mTvNickName.setText(UserInfo.getInstance().mNickName);

		mIvUserIcon = (ImageView) findViewById(R.id.IvUserIcon);
		GlideUtils.showUserIcon(this, mIvUserIcon);

		mLayoutMyDoorLock = (View) findViewById(R.id.LayoutMyDoorLock);
		mLayoutMyDoorLock.setOnClickListener(this);

		mLayoutDevManage = (View) findViewById(R.id.LayoutDevManage);
		mLayoutDevManage.setOnClickListener(this);

		mLayoutTempPwd = (View) findViewById(R.id.LayoutTempPwd);
		mLayoutTempPwd.setOnClickListener(this);

		mLayoutUserCenter = (View) findViewById(R.id.LayoutUserCenter);
		mLayoutUserCenter.setOnClickListener(this);

        mLayoutModifyPwd = (View) findViewById(R.id.LayoutModifyPwd);
        mLayoutModifyPwd.setOnClickListener(this);

        mLayoutManual = (View) findViewById(R.id.LayoutManual);
        mLayoutManual.setOnClickListener(this);

		mLayoutAbout = (View) findViewById(R.id.LayoutAbout);
		mLayoutAbout.setOnClickListener(this);

		mLogout = (View) findViewById(R.id.LayoutLogout);
		mLogout.setOnClickListener(this);

		mLayoutMyDoorLockInd = (View) findViewById(R.id.LayoutMyDoorLockInd);
		mLayoutDevManageInd = (View) findViewById(R.id.LayoutDevManageInd);
		mLayoutTempPwdInd = (View) findViewById(R.id.LayoutTempPwdInd);
		mLayoutUserCenterInd = (View) findViewById(R.id.LayoutUserCenterInd);
        mLayoutModifyPwdInd = (View) findViewById(R.id.LayoutModifyPwdInd);
		mLayoutManualInd = (View) findViewById(R.id.LayoutManualInd);
		mLayoutAboutInd = (View) findViewById(R.id.LayoutAboutInd);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reads UserInfo each time the screen returns, so changes made while another activity
		// was in front show up here.
		SetUserInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FragmentTransaction tfx = mFragmentManager.beginTransaction();

		if (null != mFragment) {
			tfx.remove(mFragment);
			mFragment = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back never reaches the default handling, so it never closes the activity directly; Exit
		// decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * First press shows a toast and schedules message 5 after 2000 ms; a second press before that
	 * message arrives finishes and ends the process. Example: presses at 0 s and 1.5 s exit, while
	 * presses at 0 s and 2.5 s only show the toast twice.
	 */
	private void Exit() {
		if (!mIsExit) {
			mIsExit = true;
			Toast.makeText(getApplicationContext(), R.string.press_again_finish, Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(5, 2000);

		} else {
			finish();
			System.exit(0);
		}

	}


	void SetUserInfo() {
		GlideUtils.showUserIcon(this, mIvUserIcon);
		mTvUser.setText(UserInfo.getInstance().mUser);

		// A null or zero-length nickname shows the fixed not-set placeholder text instead.
		if (UserInfo.getInstance().mNickName != null && UserInfo.getInstance().mNickName.length() > 0) {
			mTvNickName.setText(UserInfo.getInstance().mNickName);
		}
		else {
			mTvNickName.setText("昵称(未设置)");
		}
	}

	@Override
	public void onClick(View v) {
		// Every case, including the door-lock row that does nothing else, falls through to
		// ToggleMenu below, which closes the drawer the row was clicked in.
		switch (v.getId()) {
			case R.id.LayoutMyDoorLock:
				break;

			case R.id.LayoutDevManage:
				GoToDevManage();
				break;

			case R.id.LayoutTempPwd:
				GoToTempPwd();
				break;

			case R.id.LayoutUserCenter:
				Intent intent = new Intent(this, UserCenterActivity.class);
				startActivity(intent);
				break;

			case R.id.LayoutModifyPwd:
				Intent intent1 = new Intent(this, SetUserPwdActivity.class);
				intent1.putExtra("isUser", true);
				startActivity(intent1);
				break;

			case R.id.LayoutManual:
				startActivity(H5Activity.BuildIntent(MainActivity.this, "使用说明",
						"http://smartlock.example/app/instructions/Instructions.htm"));
				break;
			case R.id.LayoutAbout:
				Intent intent2 = new Intent(this, AboutActivity.class);
				startActivity(intent2);
				break;

			// Clears the saved password and stores UserInfo, fires Logout without waiting for or
			// checking its reply, then opens the login screen with the current user name and
			// closes this screen.
			case R.id.LayoutLogout: {//退出登陆
				PreferencesManager.getInstance(getApplicationContext());
				UserInfo.getInstance().mPwd = "";
				UserInfo.getInstance().StoreUser();

				UserApi.getInstance().Logout(new UserApi.LogoutRsp() {
					@Override
					public void OnResult(int iErrorCode) {

					}
				});

				startActivity(LoginRegisterActivity.BuildIntent(this, UserInfo.getInstance().mUser, "", false));
				finish();
				break;
			}

			default:
				break;
		}

		ToggleMenu();
	}

	public void GoToDevManage() {
		Intent intent = new Intent(this, AddNewDeviceActivity.class);
		startActivity(intent);
	}

	public void GoToTempPwd() {
		Intent intent = new Intent(this, DoorlockAddTempPwdActivity.class);
		startActivity(intent);
	}

	/**
	 * A null fragment is ignored. The old fragment is removed and the new one added in the same
	 * transaction, so LayoutContent holds one fragment at a time; commit applies the change
	 * asynchronously.
	 */
	public void StartFragment(Fragment frg) {
		if (null == frg) {
			return;
		}

		FragmentTransaction tfx = mFragmentManager.beginTransaction();

		if (null != mFragment) {
			tfx.remove(mFragment);
			mFragment = null;
		}


		mFragment = frg;

		tfx.add(R.id.LayoutContent, mFragment);
		tfx.show(mFragment);
		tfx.commit();

	}

	public void ToggleMenu() {
		// Opens the start-side drawer when it is closed and closes every drawer when it is open.
		boolean isOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

		if (isOpen) {
			mDrawerLayout.closeDrawers();
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}

	}


	void CheckNewVer() {
		PreferencesManager pm = PreferencesManager.getInstance(getApplicationContext());
		// Stored as a string of seconds; the default "0" makes the first launch always check. The
		// threshold is 24 * 60 * 60 * 15 = 1,296,000 seconds.
		long lastCheckTimestamp = Long.valueOf(pm.getStringValue("LastNewVerCheckTime", "0"));
		long iTimeNow = System.currentTimeMillis() / 1000;

		//如果离上次检查已经超过15天
		if (iTimeNow - lastCheckTimestamp > 24 * 60 * 60 * 15) {
			UserApi.getInstance().CheckNewVersion(SmartLockApp.APP_ID, SmartLockApp.APP_VER_CODE, SmartLockApp.APP_VER_NAME, new UserApi.CheckNewVersionRsp() {
				@Override
				public void OnResult(int iErrorCode, JSONObject jo) {
					if (iErrorCode == 0 && jo != null) {
						mNewVerUrl = jo.optString("Url");

						// The check time is saved only when a URL longer than one character comes
						// back, so an answer with no new version leads to another check on the
						// next launch.
						if (mNewVerUrl.length() > 1) {
							mHandler.sendEmptyMessage(0);
							pm.setStringValue("LastNewVerCheckTime", "" + iTimeNow);
						}
					}
				}
			});
		}
	}

	/**
	 * The positive button opens mNewVerUrl with ACTION_VIEW; the negative one only dismisses.
	 */
	private void ShowNoticeDialog() {
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新版本");
		builder.setMessage("检测到新版本，您要下载吗?");


		// 更新
		builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();


				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNewVerUrl));
				startActivity(intent);
			}
		});
		// 稍后更新
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
}
