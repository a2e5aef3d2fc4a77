/*
 * Lets the user pick a lock that a gateway reports as associated and add it to their account. On
 * start the activity logs in to the gateway. A successful login starts a 5-second poll of the
 * gateway's associated uid list and turns association on; a failed login shows a toast and
 * retries. The login, poll and add callbacks post a Message to mHandler, and its what code (0 list
 * changed, 1 login result, 2 added, 3 add failed, 4 bound to another admin) picks the UI step.
 * Tapping a listed uid registers it as a door lock.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.AddNewDeviceActivity;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.DoorLock.DoorLockDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AddDoorlockActivity extends Activity {

	View mBack;
	TextView mTvLeftTime;
	RefreshListView mListView;

	/**
	 * The gateway uid travels as the "GwUid" extra that GetIntent reads back, so the two keys must
	 * match.
	 */
	static public Intent BuildIntent(Context context, String gwUid) {
		Intent intent = new Intent(context, AddDoorlockActivity.class);
		intent.putExtra("GwUid", gwUid);
		return intent;
	}

	String mGwUid;
	/**
	 * True between onStart and onStop; GwLogin checks it so login retries stop once the screen is
	 * no longer visible.
	 */
	boolean mShow;

	private void GetIntent() {
		Intent intent = getIntent();
		mGwUid = intent.getStringExtra("GwUid");
	}

	/**
	 * Uids the gateway reports as associated; replaced whole by each successful poll and read by
	 * ListViewAdapter.
	 */
	List<String> mAssocDevList = new ArrayList<String>();
	ListViewAdapter mListViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_doorlock);

		GetIntent();

		ViewInit();

		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getView stored the row's uid as its tag, so the tapped row yields the lock uid
				// directly.
				String uid = (String) view.getTag();
				AddDoorlock(mGwUid, uid);
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling both the task and the timer stops polling and the periodic re-enabling along
		// with the activity.
		if (mTimer != null) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			mTimer.cancel();
			mTimer = null;
		}

		// Leaves the gateway with an association time of 1 instead of the last 60 sent.
		EnableGwAssoc((byte) 1);

		mShow = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		mShow = true;

		// Each start logs in again; a successful login rebuilds the poll timer and cancels any
		// earlier one.
		GwLogin();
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

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the time label turns association back on with 60 without waiting for the
				// timer.
				EnableGwAssoc((byte) 60);
			}
		};
		mTvLeftTime = (TextView) findViewById(R.id.TvLeftTime);
		mTvLeftTime.setOnClickListener(clickListener);
		
		mListView = (RefreshListView) findViewById(R.id.ListView);
	}

	/**
	 * Poll ticks counted since the timer last re-enabled association.
	 */
	int mAssocTimeCnt = 0;

	// 每5秒查询网关的关联设备列表，约1分钟后重新开启关联
	class TimerTask5S extends TimerTask {
		@Override
		public void run() {

			// One GetParam call asks for both the association time and the associated uid list.
			DoorLockApi.MsgGetParamCmd cmd = new DoorLockApi.MsgGetParamCmd();
			cmd.AssocTime = true;
			cmd.AssocDevUidList = true;

			DoorLockApi.getInstance().GetParam(mGwUid, cmd,
					new DoorLockApi.GetParamRsp() {
						@Override
						public void OnResult(String gwUid, int error,
								DoorLockApi.MsgGetParamRsp rsp) {
							// A failed poll or a missing list keeps the previous list on screen.
							if (error == 0) {
								if (rsp.AssocDevUidList != null) {
									mAssocDevList = rsp.AssocDevUidList;
									// The adapter refresh goes through mHandler as code 0, so it
									// runs on the thread that handler was created on.
									mHandler.sendEmptyMessage(0);
								}
							}
						}
					});

			// Ticks run every 5 s from 0 s, so the count reaches 13 at the 60 s tick. It then
			// resets and association is re-enabled, next at 125 s.
			mAssocTimeCnt++;
			if (mAssocTimeCnt > 12) {
				mAssocTimeCnt = 0;
				EnableGwAssoc((byte) 60);
			}
		};
	}

	/**
	 * Sends only AssocTime; a failure is just logged and callers get no result.
	 */
	void EnableGwAssoc(byte assocTime) {
		DoorLockApi.MsgSetParamCmd cmd = new DoorLockApi.MsgSetParamCmd();
		cmd.AssocTime = assocTime;

		DoorLockApi.getInstance().SetParam(mGwUid, cmd,
				new DoorLockApi.SetParamRsp() {
					@Override
					public void OnResult(String gwUid, int error) {
						if (error != 0) {
							Log.d("TAG", "SetParam失败");
						}
					}
				});
	}

	void AddDoorlock(String gwUid, final String uid) {
		// A lock already in the local device list is refused before any network call.
		if (UserInfo.getInstance().GetDoorLockDev(uid) != null) {
			Toast.makeText(AddDoorlockActivity.this, "您已经添加过这把锁了",
					Toast.LENGTH_SHORT).show();
			return;
		}

		DeviceProto.DoorLockDev.Builder doorLockBuilder = DeviceProto.DoorLockDev.newBuilder();

		doorLockBuilder.setUid(uid);
		doorLockBuilder.setDevType(DeviceProto.DEV_TYPE.DOORLOCK);
		doorLockBuilder.setSubType(1);
		doorLockBuilder.setGwUid(gwUid);
		// The name is a fixed prefix plus the uid's last 8 characters, e.g. a uid ending in
		// 12345678 gives suffix 12345678, so uid must be at least 8 long or substring throws.
		doorLockBuilder.setName("智能锁"
				+ uid.substring(uid.length() - 8, uid.length()));
		doorLockBuilder.setVendor("示例厂商");
		doorLockBuilder.setModel("SmartLock");

		UserApi.DevItem devItem = new UserApi.DevItem();
		devItem.Uid = uid;
		devItem.Type = DeviceProto.DEV_TYPE.DOORLOCK.getNumber();
		final DeviceProto.DoorLockDev doorLockDev = doorLockBuilder.build();
		// The account server stores the device as its serialized protobuf bytes.
		devItem.Data = doorLockDev.toByteArray();
		UserApi.getInstance().AddOrUpdateDev(devItem,
				new UserApi.AddOrUpdateDevRsp() {
					@Override
					public void OnResult(int error, JSONObject data) {
						Message msg = new Message();
						msg.arg1 = error;
						msg.obj = data;
						// The lock is added to the local list, and user and device are persisted,
						// only after the server accepts it.
						if (error == 0) {
							UserInfo.getInstance().mDoorLockDevList
									.add(doorLockDev);
							UserInfo.getInstance().StoreUser();
							DoorLockDevice.StoreDevice(doorLockDev.getUid(),
									doorLockDev);
							msg.what = 2;
							mHandler.sendMessage(msg);
						} else if (-2 == error) { // 锁已绑定其他管理员
							// The response data carries the other admin's User and NickName, which
							// case 4 reads.
							msg.what = 4; 
							mHandler.sendMessage(msg);
						} else {
							msg.what = 3;
							mHandler.sendMessage(msg);
						}
					}
				});
	}

	void GwLogin() {
		// Returning here when not visible also ends the retry loop that case 1 starts on failure.
		if (!mShow) {
			return;
		}

		DoorLockApi.MsgLoginCmd loginCmd = new DoorLockApi.MsgLoginCmd();
		loginCmd.User = "admin";
		loginCmd.Pwd = "<GATEWAY_PASSWORD>";

		DoorLockApi.getInstance().Login(mGwUid, loginCmd,
				new DoorLockApi.LoginRsp() {
					@Override
					public void OnResult(String gwUid, int error) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = error;
						mHandler.sendMessage(msg);
					}
				});
	}

	TimerTask mTimerTask;
	Timer mTimer;
	/**
	 * Built on the main thread while the activity is constructed, so every case below runs on the
	 * UI thread, whichever thread posted the message.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			JSONObject jsObj;
			
			switch (msg.what) {
			case 0:
				mListViewAdapter.notifyDataSetChanged();
				break;
			case 1:
				if (msg.arg1 == 0) {
					// Any earlier timer is cancelled so repeated logins, one per onStart, do not
					// stack pollers.
					if (mTimer != null) {
						if (mTimerTask != null) {
							mTimerTask.cancel();
						}
						mTimer.cancel();
					}
					mTimer = new Timer();
					mTimerTask = new TimerTask5S();
					// Polls at once, then every 5000 ms.
					mTimer.schedule(mTimerTask, 0, 5 * 1000);

					EnableGwAssoc((byte) 60);
				} else {
					Toast.makeText(AddDoorlockActivity.this, "无法连接到网关，请确认你的设备工作正常。",
							Toast.LENGTH_SHORT).show();

					// Retries immediately; GwLogin ends the loop once mShow is false.
					GwLogin();
				}
				break;
			case 2:
				Toast.makeText(AddDoorlockActivity.this, "设备添加成功！"
						, Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(AddDoorlockActivity.this, AddNewDeviceActivity.class);
				AddDoorlockActivity.this.startActivity(intent);
				// Finishing removes this list from the back stack after the new screen opens.
				AddDoorlockActivity.this.finish();
				
				// Tells EventBus subscribers that a device was added.
				EventBus.getDefault().post(new EventAddDev(0));
				break;
			case 3:
				Toast.makeText(AddDoorlockActivity.this, "设备添加失败，请重试。",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// obj holds the server data passed from AddDoorlock; optString gives empty text
				// for absent keys.
				jsObj = (JSONObject)msg.obj;
				String user = jsObj.optString( "User");
				String nickName = jsObj.optString("NickName");
				String info = String.format("此锁已绑定管理员%s(昵称：%s)，不能直接添加。", user, nickName);
				Toast.makeText(AddDoorlockActivity.this, info, Toast.LENGTH_LONG).show();
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	class ListViewAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		@SuppressWarnings("deprecation")
		public ListViewAdapter() {
			mInflater = (LayoutInflater) AddDoorlockActivity.this
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads mAssocDevList at call time, so a replaced list appears after
			// notifyDataSetChanged.
			return mAssocDevList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAssocDevList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			String uid = mAssocDevList.get(position);

			// A row is inflated only when no recycled view is given.
			if (view == null) {
				view = mInflater.inflate(R.layout.lvi_dl_assoc, null);
			}

			TextView tvName = (TextView) view.findViewById(R.id.TvName);
			tvName.setText(uid);

			TextView tvStatus = (TextView) view.findViewById(R.id.TvStatus);
			// Same local lookup AddDoorlock uses to refuse duplicates, so the status matches what
			// a tap would do.
			if (null != UserInfo.getInstance().GetDoorLockDev(uid)) {
				tvStatus.setText("已添加");
			} else {
				tvStatus.setText("添加");
			}

			// The item click listener reads this tag back as the lock uid.
			view.setTag(uid);

			return view;
		}
	}
}
