/*
 * Shows the user's devices in a grid whose first tile is a logo, built from the device lists held
 * by UserInfo. When the view is created, the device list is fetched and the result is posted to
 * mHandler, which stores it, rebuilds the grid and requests door lock records. While the fragment
 * is resumed, a timer polls the online status of door locks every 60 s. The poll callback fills
 * mListOnlineInfo and posts message 1, so the handler updates the online count and redraws the
 * grid. Taps open live view or lock screens, and long presses open info screens.
 */
package com.zennevex.smartlock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zennevex.activity.AddNewDeviceActivity;
import com.zennevex.activity.MainActivity;
import com.zennevex.ipcamera.IpCameraInfoActivity;
import com.zennevex.ipcamera.IpCameraLiveViewActivity;
import com.zennevex.ys7ipcamera.Ys7PlayActivity;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserApi.DevItem;
import com.daltenix.Account.UserApi.GetDevListRsp;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto.DoorLockDev;
import com.daltenix.DeviceProto.IFishTankDev;
import com.daltenix.DeviceProto.IpCameraDev;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.DoorLock.DoorLockApi.GetOnlineStatusRsp;
import com.daltenix.DoorLock.DoorLockApi.GetRecordRsp;
import com.daltenix.DoorLock.DoorLockDevice;
import com.daltenix.DoorLock.DoorLockRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevFragment extends Fragment implements OnClickListener{
	// Device type numbers shown in the grid
	static final int CAMERA = 2;
	static final int DOORLOCK = 4;

	/**
	 * Set in onCreateView by casting getActivity(), so the host must be a MainActivity. It is also
	 * the Context for every Intent built here.
	 */
	public MainActivity mParentActivity;
	public View mRootView;

	GridView mGridView;
	View mLayoutNoDev;
	TextView mTvOnline;
	GridViewAdapter mGridViewAdpter;

	/**
	 * Created in onResume, then cancelled and set to null in onPause, so polling runs only while
	 * the fragment is resumed.
	 */
	Timer mTimer;
	TimerTask mTimerTask;

	/**
	 * Backing list of GridViewAdapter. RefreshDevList rebuilds it in full: index 0 is the logo
	 * tile, then cameras, fish tanks and door locks in UserInfo's order.
	 */
	List<GridHolder> mGridHolderList = new ArrayList<>();
	/**
	 * Holds the entries from the last successful poll. IsOnline treats any uid found here as
	 * online and ignores the other fields.
	 */
	List<OnlineInfo> mListOnlineInfo = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_dev, container,false);
		mParentActivity = (MainActivity)getActivity();

		ViewInit();
		mGridViewAdpter = new GridViewAdapter(mParentActivity);
		mGridView.setAdapter(mGridViewAdpter);

		// The fetch runs once per view creation, while onResume only redraws from the lists
		// already cached in UserInfo.
		UserApi.getInstance().GetDevList(new GetDevListRsp() {
			@Override
			public void OnResult(int resultCode, List<DevItem> devList) {
				// The list is stored and the grid rebuilt through mHandler, so UserInfo's lists are
				// only changed on the handler's thread, which also reads them, and not in the API callback.
				mHandler.obtainMessage(0, resultCode, 0, devList).sendToTarget();
			}
		});

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// 刷新设备列表
		RefreshDevList();

		// 定时器 60s一次
		mTimer = new Timer();
		mTimerTask = new TimerTask60S();
		// A delay of 0 runs the first poll at once on resume, then every 60000 ms.
		mTimer.schedule(mTimerTask,0,60000);
	}

	@Override
	public void onPause() {
		// A cancelled Timer cannot be scheduled again, which is why onResume creates a new Timer
		// and task each time.
		if(mTimer!=null) {
			if(mTimerTask!=null) {
				mTimerTask.cancel();
			}
			mTimer.cancel();
			mTimer = null;
		}

		super.onPause();
	}

	void ViewInit() {
		mRootView.findViewById(R.id.Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mParentActivity.ToggleMenu();
			}
		});

		mRootView.findViewById(R.id.Add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mParentActivity,AddNewDeviceActivity.class);
				startActivity(intent);
			}
		});

		mTvOnline = (TextView)mRootView.findViewById(R.id.TvOnline);
		mLayoutNoDev = mRootView.findViewById(R.id.LayoutNoDev);
		mRootView.findViewById(R.id.LayoutAddNow).setOnClickListener(new OnClickListener() {
		@Override
			public void onClick(View arg0) {
			Intent intent = new Intent(mParentActivity,AddNewDeviceActivity.class);
			startActivity(intent);
			}
		});

		mGridView = (GridView) mRootView.findViewById(R.id.GridView);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is the logo tile, whose view carries no GridHolder tag, so it returns
				// before getTag would be used.
				if(position == 0) {
					return;
				}

				GridHolder holder = (GridHolder)v.getTag();
				switch (holder.Type) {
				case CAMERA:
					IpCameraDev Dev = (IpCameraDev)holder.Dev;
					Intent intent;
					// The model string "YS7IPC" selects the Ys7 player, and any other model uses
					// the generic live view. Both get the uid, user, password and name.
					if(Dev.getModel().equals("YS7IPC")) {
						intent = Ys7PlayActivity.BuildIntent(mParentActivity, Dev.getUid(), Dev.getUser(), Dev.getPwd(), Dev.getName());
					} else {
						intent = IpCameraLiveViewActivity.BuildIntent(mParentActivity, Dev.getUid(),Dev.getUser(),Dev.getPwd(),Dev.getName());
					}
					startActivity(intent);
					break;
				case DOORLOCK:
					DoorLockDev Dev1 = (DoorLockDev)holder.Dev;
					// The online flag comes from the last poll. Until a poll has succeeded, every
					// lock opens as offline.
					Intent intent1 = DoorLockActivity.BuildIntent(mParentActivity, Dev1.getUid(),IsOnline(Dev1.getUid()));
					startActivity(intent1);
					break;
				// Fish tank tiles and any other type do nothing on tap.
				default:
					break;
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				if(position == 0) {
					return true;
				}
				GridHolder holder = (GridHolder)v.getTag();
				switch (holder.Type) {
				case CAMERA:
					Intent intent = IpCameraInfoActivity.BuildIntent(mParentActivity,holder.Uid);
					startActivity(intent);
					break;
				case DOORLOCK:
					Intent intent1 = DoorLockInfoActivity.BuildIntent(mParentActivity,holder.Uid);
					startActivity(intent1);
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Asks for records of every door lock in UserInfo, starting from the last stored record time.
	 * Results are stored only when resultCode is 0 and the JSON is non-null.
	 */
	void RequestRecord() {
		List<DoorLockDev> mDoorLockDevList = UserInfo.getInstance().mDoorLockDevList;
		// With no door locks, no request is sent.
		if(mDoorLockDevList.size() <= 0) {
			return;
		}

		ArrayList<String> uidList = new ArrayList<>();
		for(DoorLockDev Dev:mDoorLockDevList) {
			uidList.add(Dev.getUid());
		}

		DoorLockApi.getInstance().GetRecord(uidList, -1, DoorLockRecord.getInstance().GetLastRecordTime(), new GetRecordRsp() {
			@Override
			public void OnResult(int resultCode, JSONObject jsObj) {
				if(0 == resultCode && jsObj != null) {
					DoorLockRecord.getInstance().StoreRecord(jsObj);
				}
			}
		});
	}

	void RefreshDevList() {
		mGridHolderList.clear();
		GridHolder holder = new GridHolder();
		// Type -1 marks the logo tile, which getView inflates from R.layout.logo.
		holder.Type = -1;
		mGridHolderList.add(holder);

		for(IpCameraDev Dev : UserInfo.getInstance().mIpCameraDevList) {
			holder = new GridHolder();
			
			holder.Type = Dev.getDevType().getNumber();
			holder.Uid = Dev.getUid();
			holder.Name = Dev.getName();
			holder.Dev = Dev;
			
			mGridHolderList.add(holder);
		}
		for(IFishTankDev Dev : UserInfo.getInstance().mIFishTankDevList) {
			holder = new GridHolder();
			
			holder.Type = Dev.getDevType().getNumber();
			holder.Uid = Dev.getUid();
			holder.Name = Dev.getName();
			holder.Dev = Dev;
			
			mGridHolderList.add(holder);
		}
		for(DoorLockDev Dev : UserInfo.getInstance().mDoorLockDevList) {
			holder = new GridHolder();
			
			holder.Type = Dev.getDevType().getNumber();
			holder.Uid = Dev.getUid();
			holder.Name = Dev.getName();
			holder.Dev = Dev;
			// The battery level shown on the tile is read from the locally loaded DoorLockDevice,
			// not from the BattCap in the online poll.
			DoorLockDevice device = DoorLockDevice.LoadDevice(Dev.getUid());
			holder.BattCap = device.BattCap;
			mGridHolderList.add(holder);
		}
		
		
		mGridViewAdpter.notifyDataSetChanged();

		// A size above 1 means at least one device besides the logo tile. Otherwise the grid is
		// hidden and the empty layout with its add shortcut is shown.
		if(mGridHolderList.size() > 1) {
			mGridView.setVisibility(View.VISIBLE);
			mLayoutNoDev.setVisibility(View.GONE);
		} else {
			mGridView.setVisibility(View.GONE);
			mLayoutNoDev.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Linear search by uid. For example, with 3 polled entries and no match, it compares all 3 and
	 * returns false.
	 */
	boolean IsOnline(String uid) {
		for(OnlineInfo info : mListOnlineInfo) {
			if(info.Uid.equals(uid)) {
				return true;
			}
		}
		return false;
	}

	class TimerTask60S extends TimerTask {
		@Override
		public void run() {
			List<String> uidList = new ArrayList<>();
			// Runs on the Timer's background thread and polls only door locks; cameras and fish
			// tanks are never included.
			for(DoorLockDev Dev : UserInfo.getInstance().mDoorLockDevList) {
				uidList.add(Dev.getUid());
			}
			
			DoorLockApi.getInstance().GetOnlineStatus(uidList, new GetOnlineStatusRsp() {
				@Override
				public void OnResult(int resultCode, JSONObject jsObj) {
					if(0 == resultCode && jsObj != null) {
						// The list is replaced only on success, so a failed poll keeps the
						// previous online state.
						mListOnlineInfo.clear();
						JSONArray jsArr = new JSONArray();
						jsArr = jsObj.optJSONArray("Data");
						// Each element of the Data array becomes one OnlineInfo. Missing keys fall
						// back to the opt defaults: an empty string or 0.
						for(int i=0; i<jsArr.length(); i++) {
							JSONObject jsOl = jsArr.optJSONObject(i);
							OnlineInfo info = new OnlineInfo();
							
							info.Uid = jsOl.optString("Uid");
							info.BattCap = jsOl.optInt("BattCap");
							info.LockStatus = jsOl.optInt("LockStatus");
							info.Time = jsOl.optString("Time");
							
							mListOnlineInfo.add(info);
						}
						// what = 1 makes the handler refresh the online count text and redraw the
						// tiles.
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = resultCode;
						msg.obj = jsObj;
						mHandler.sendMessage(msg);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View arg0) {
		
	}
	
	/**
	 * Created when the fragment is constructed, so it is bound to that thread's Looper. Case 0
	 * handles the device list result and case 1 handles an online status update.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				// arg1 carries the list result code. The list is stored and the grid rebuilt only
				// on 0, but records are requested either way.
				if(0 == msg.arg1) {
					UserInfo.getInstance().StoreUser((List<DevItem>)msg.obj);
					RefreshDevList();
					if(mGridHolderList.size() <= 0) {
						mParentActivity.GoToDevManage();
					}
				}
				RequestRecord();
				break;
			case 1:
				// Counts the entries from the last poll. For example, 2 entries give "当前2台设备在线".
				mTvOnline.setText("当前" + mListOnlineInfo.size() + "台设备在线");
				mGridViewAdpter.notifyDataSetChanged();
				break;
			default:break;
			}
			return false;
		}
	});
	
	public class GridViewAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public GridViewAdapter(Context c) {
			context = c;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {
			return mGridHolderList.size();
		}
		
		@Override
		public final Object getItem(int arg0) {
			return mGridHolderList.get(arg0);
		}
		
		@Override
		public final long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GridHolder holder = mGridHolderList.get(position);
			GviDevView view;
			// convertView is never reused: each call inflates the logo or constructs a new
			// GviDevView.
			if(-1 == holder.Type) {
				return mInflater.inflate(R.layout.logo, null);
			}
			view = new GviDevView(context);
			// Online tiles are drawn at full opacity and offline tiles at half.
			if(IsOnline(holder.Uid)) {
				view.mIvOnline.setImageResource(R.drawable.shebei_list_turnon);
				view.mTvOnline.setText("在线");
				view.setAlpha(1.0f);
			} else {
				view.mIvOnline.setImageResource(R.drawable.shebei_list_turnoff);
				view.mTvOnline.setText("离线");
				view.setAlpha(0.5f);
			}
			
			view.mTvUid.setText(holder.Uid);
			view.mTvName.setText(holder.Name);

			switch(holder.Type) {
			// Cameras are never in the poll, so they are always drawn with the on icon, empty
			// status text and full opacity.
			case CAMERA:
				view.mIvIcon.setImageResource(R.drawable.main_camera);
				view.mIvOnline.setImageResource(R.drawable.shebei_list_turnon);
				view.mTvOnline.setText("");
				view.setAlpha(1.0f);
				break;
			case DOORLOCK:
				final DoorLockDev Dev = (DoorLockDev)holder.Dev;
				view.mIvIcon.setImageResource(R.drawable.shebei_boxicon_lock1);
				// The four buttons on a lock tile open the control, record list, temporary
				// password and info screens for that lock.
				view.mLayoutUnLock.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = DoorlockCtrlActivity.BuildIntent(mParentActivity, Dev.getUid());
						startActivity(intent);
					}
				});
				view.mLayoutUnlockRecord.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = DoorlockAllRecordActivity.BuildIntent(mParentActivity,true,Dev);
						startActivity(intent);
					}
				});
				view.mLayoutTempPwd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = DoorlockAddTempPwdActivity.BuildIntent(mParentActivity, Dev);
						startActivity(intent);
					}
				});
				view.mLayoutConfig.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = DoorLockInfoActivity.BuildIntent(mParentActivity, Dev.getUid());
						startActivity(intent);
					}
				});
				int resId;
				// Lower capacity picks a higher-numbered drawable. For example, BattCap 30 fails
				// <10 and <25 but passes <50, giving battery_three; 80 gives battery_one; 5 gives
				// battery_five.
				if(holder.BattCap < 10) {
					resId = R.drawable.home_ic_battery_five;
				} else if(holder.BattCap < 25){
					resId = R.drawable.home_ic_battery_four;
				} else if(holder.BattCap < 50) {
					resId = R.drawable.home_ic_battery_three;
				} else if(holder.BattCap < 75) {
					resId = R.drawable.home_ic_battery_two;
				} else {
					resId = R.drawable.home_ic_battery_one;
				}
				view.mIvBattCap.setImageResource(resId);
				break;
			}
			// The item click and long-click listeners read this tag back to find the device.
			view.setTag(holder);
			return view;
		}
	}
	
	/**
	 * One grid tile. Type is the device type number, or -1 for the logo tile; Dev is cast to the
	 * concrete device class by Type. compareTo orders tiles by Name.
	 */
	public class GridHolder implements Comparable<GridHolder>  {
		public int Type;
		public String Uid;
		public String Name;
		public Object Dev;
		public int BattCap;
		
		public int compareTo(GridHolder another) {
			return this.Name.compareTo(another.Name);
		}
	}

	/**
	 * One entry from the Data array of the online status reply; only Uid is read in this class.
	 */
	public class OnlineInfo {
		public String Uid;
		public int BattCap;
		public int LockStatus;
		public String Time;
	}
}
