/*
 * Shows the unlock history of one door lock, which the caller passes in as a serialized protobuf.
 * The visible list is a filtered copy of the shared DoorLockRecord store, keeping only records
 * whose DevUid matches this lock, and it is rebuilt on every resume. Pull-to-refresh asks
 * DoorLockApi for records newer than the last stored time for all of the account's locks; the
 * reply is posted to mHandler, which stores it and refilters the list. A long press on a row
 * offers to give that row's lock-user number a nickname, kept in DoorLockRecordNickName, or to
 * delete the record from the shared store.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.SmartLockApp;
import com.zennevex.utils.RefreshListView;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.DoorLock.DoorLockRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DoorlockRecordActivity extends Activity {
	TextView mTvTipsNoData;
	RefreshListView mListView;
	ListViewAdapter mListViewAdapter;
	EditText mEtPwd;
	AlertDialog mDlg;
	/**
	 * Only records for this lock, copied out of the shared store by RefreshRecord; the adapter
	 * reads nothing else.
	 */
	List<com.daltenix.DoorLock.DoorLockRecord.Record> mListUnLockRecord = new ArrayList<DoorLockRecord.Record>();
	
	DeviceProto.DoorLockDev mDoorLockDev = null;
	/**
	 * Nickname store keyed by a device uid and a lock-user number; the dialog writes to it and
	 * every row reads from it.
	 */
	DoorLockRecord.DoorLockRecordNickName mDoorLockRecordNicName;


	public static Intent BuildIntent(Context context, DeviceProto.DoorLockDev doorLock) {
		Intent intent = new Intent(context, DoorlockRecordActivity.class);
		// The whole device is sent as protobuf bytes and rebuilt with parseFrom in GetIntent.
		intent.putExtra("DoorLockByteArray", doorLock.toByteArray());
		return intent;
	}

	private void GetIntent() {
		Intent intent = getIntent();
		byte[] byteArray = intent.getByteArrayExtra("DoorLockByteArray");
		if (byteArray != null) {
			try {
				// A parse failure leaves mDoorLockDev null, which onCreate treats the same as a
				// missing extra.
				mDoorLockDev = DeviceProto.DoorLockDev.parseFrom(byteArray);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorlock_record);
		
		GetIntent();
		ViewInit();
		if (mDoorLockDev == null) {
			finish();
		}

		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getView tags each row with its record, so the click reads the record from the
				// view instead of mapping position to an index.
				DoorLockRecord.Record msgInfo = (DoorLockRecord.Record) view.getTag();
				startActivity(MsgDetailActivity.BuildIntent(DoorlockRecordActivity.this, msgInfo));
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final DoorLockRecord.Record record = (DoorLockRecord.Record) view.getTag();
				// The item index picks the action: 0 opens the rename dialog, and 1 asks for
				// confirmation and then deletes.
				String[] items = new String[] { "1.编辑用户名称", "2.删除本记录" };
				AlertDialog.Builder builder = new AlertDialog.Builder(DoorlockRecordActivity.this);
				builder.setTitle("请选择您的操作");
				builder.setIcon(R.drawable.ic_launcher);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
							case 0:
								ShowModifyNameDialog(record);
								break;
							case 1:
								new AlertDialog.Builder(DoorlockRecordActivity.this).setTitle("提示")
										.setMessage("您确定要删除此记录吗?")
										.setPositiveButton("是", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Deletes from the shared store, persists it, and
												// then rebuilds the local filtered list so the row
												// disappears.
												DoorLockRecord.getInstance().DelRecord(record);
												DoorLockRecord.getInstance().StoreRecord();
												RefreshRecord();
											}
										}).setNegativeButton("否", null).show();
								break;
							default:
								break;
						}
					}
				});
				builder.create().show();
				return true;
			}
		});

		// The refresh indicator is ended in mHandler on both success and error.
		mListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				RequestRecord();
			}
		});
		
		// The adapter calls getString on this store for every row, so it must exist before
		// onResume first fills the list.
		mDoorLockRecordNicName = new DoorLockRecord.DoorLockRecordNickName(SmartLockApp.mContext);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RefreshRecord();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	void ViewInit() {
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.Refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mTvTipsNoData = (TextView) findViewById(R.id.TvTipsNoData);
		mListView = (RefreshListView) findViewById(R.id.ListView);

	}
	
	/**
	 * Prefills the field with the current nickname; OK saves a non-empty name and Cancel closes
	 * without saving.
	 */
	void ShowModifyNameDialog(final DoorLockRecord.Record record) {
		final String sName = mDoorLockRecordNicName.getString(record.DevUid, record.DlUser);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

		View dlgView = LayoutInflater.from(this).inflate(R.layout.dlg_edit_dluser_name, null);
		
		TextView TvTitle = (TextView) dlgView.findViewById(R.id.TvTitle);
		final TextView TvDlUser = (TextView) dlgView.findViewById(R.id.TvDlUser);
		final EditText EtName = (EditText) dlgView.findViewById(R.id.EtName);
		
		try {
			// A numeric user is zero-padded to three digits, so "7" shows as 007; a non-numeric
			// value throws and is shown unchanged.
			TvDlUser.setText("用户:" + String.format("%03d", Integer.valueOf(record.DlUser)));
		} catch (NumberFormatException e) {
			TvDlUser.setText("用户:" + record.DlUser);
		}
		EtName.setText(sName);
		TvTitle.setText("编辑用户名称");
		
		builder.setView(dlgView);
		dlgView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String sName = EtName.getText().toString();
				// An empty name only shows a toast, and the dialog stays open.
				if (TextUtils.isEmpty(sName)) {
					Toast.makeText(DoorlockRecordActivity.this, "请输入名称", Toast.LENGTH_SHORT).show();
					return;
				}
				mDoorLockRecordNicName.putString(record.DevUid, record.DlUser, sName);
				// Every row with the same DevUid and DlUser picks up the new name when the list is
				// redrawn.
				mListViewAdapter.notifyDataSetChanged();
				mDlg.dismiss();
			}
		});
		
		dlgView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mDlg.dismiss();
			}
		});

		// The dialog is kept in mDlg because the custom OK and Cancel buttons must dismiss it
		// themselves; its window size is set after show, once the window exists.
		mDlg = builder.show();
		WindowManager.LayoutParams lParams = mDlg.getWindow().getAttributes();
		lParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDlg.getWindow().setAttributes(lParams);
	}
	
	
	
	class ListViewAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListViewAdapter() {
		}

		@Override
		public int getCount() {
			return mListUnLockRecord.size();
		}

		@Override
		public Object getItem(int position) {
			return mListUnLockRecord.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, and resets every field it sets, so a recycled row shows
		 * nothing left over from its earlier record.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DoorLockRecord.Record record = mListUnLockRecord.get(position);
			View view = null;
			if (null == convertView) {
				view = mInflater.inflate(R.layout.lvi_doorlock_record, null);
			} else {
				view = convertView;
			}
			TextView TvDevUid = (TextView)view.findViewById(R.id.TvDevUid);
			TvDevUid.setVisibility(View.GONE);

			TextView TvUser = (TextView) view.findViewById(R.id.TvUser);
			String sName = mDoorLockRecordNicName.getString(record.DevUid, record.DlUser);
			// A non-empty nickname replaces the zero-padded user number shown otherwise.
			if (sName.length() > 0) {
				TvUser.setText(sName);
			} else {
				try {
					TvUser.setText("用户:" + String.format("%03d", Integer.valueOf(record.DlUser)));
				} catch (NumberFormatException e) {
					TvUser.setText("用户:" + record.DlUser);
				}
			}
			
			TextView TvAction = (TextView) view.findViewById(R.id.TvAction);
			String sActionText;
			// Maps the numeric record type to a label; type 4 and any value outside 0 to 6 get
			// placeholder labels.
			switch (record.Type) {
				case 0:
					sActionText = "指纹开锁";
					break;
				case 1:
					sActionText = "密码开锁";
					break;
				case 2:
					sActionText = "卡片开锁";
					break;
				case 3:
					sActionText = "远程开锁";
					break;
				case 4:
					sActionText = "（未知）";
					break;
				case 5:
					sActionText = "人脸开锁";
					break;
				case 6:
					sActionText = "临时密码开锁";
					break;
				default:
					sActionText = "未知类型";
					break;
			}
			TvAction.setText(sActionText);
			
			TextView TvTime = (TextView) view.findViewById(R.id.TvTime);
			TvTime.setText(record.Time);

			view.setTag(record);

			return view;
		}
	}

	/**
	 * Clears and refilters from the shared store, then shows the no-data tip only when no record
	 * matches this lock.
	 */
	void RefreshRecord() {
		mListUnLockRecord.clear();
		for (DoorLockRecord.Record record: DoorLockRecord.getInstance().mListUnLockRecord) {
			if (record.DevUid.equals(mDoorLockDev.getUid())) {
				mListUnLockRecord.add(record);
			}
		}
		mListViewAdapter.notifyDataSetChanged();
		if (mListUnLockRecord.size() > 0) {
			mTvTipsNoData.setVisibility(View.GONE);
		} else {
			mTvTipsNoData.setVisibility(View.VISIBLE);

		}
	}
	
	private final Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// On success the JSON reply is merged into the shared store before refiltering; on
			// error only the refresh indicator is ended.
			switch (msg.what) {
				case 0: {
					if (msg.arg1 == 0) {
						JSONObject obj = (JSONObject) msg.obj;
						DoorLockRecord.getInstance().StoreRecord(obj);
						mListView.onRefreshComplete();
						RefreshRecord();
					} else {
						Log.d("TAG", "读取锁记录出错");
						mListView.onRefreshComplete();
					}

				}
					break;
			}
			return false;
		}
	});
	
	void RequestRecord() {
		List<DeviceProto.DoorLockDev> listDoorLockDev = UserInfo.getInstance().mDoorLockDevList;
		if (listDoorLockDev.size() > 0) {
			ArrayList<String> listDevUid = new ArrayList<String>();
			for (DeviceProto.DoorLockDev doorLockDev : listDoorLockDev) {
				listDevUid.add(doorLockDev.getUid());
			}
			// Asks for records for every lock in the account, not only this one, starting from the
			// newest stored record time; with no locks, no request is sent.
			DoorLockApi.getInstance().GetRecord(listDevUid, -1, DoorLockRecord.getInstance().GetLastRecordTime(), new DoorLockApi.GetRecordRsp() {
				@Override
				public void OnResult(int nRet, JSONObject obj) {
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = nRet;
					msg.obj = obj;
					mHandler.sendMessage(msg);
				}
			});
		}
	}

}
