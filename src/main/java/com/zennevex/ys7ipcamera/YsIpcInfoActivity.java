/*
 * Shows one IP camera, found by the UID passed in the Intent, and lets the user rename or delete
 * it, syncing the change with the account server through UserApi. The camera record is reloaded
 * from UserInfo on every resume, and the Save and delete handlers work on that record. Server
 * replies are posted to mHandler as message 3, which shows a toast, closes the loading dialog and,
 * on result 0, finishes the activity. On success each handler also updates the local camera list
 * in UserInfo.
 */
package com.zennevex.ys7ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennevex.activity.LoadingDialog;
import com.zennevex.smartlock.R;
import com.daltenix.Account.UserApi;
import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class YsIpcInfoActivity extends Activity
{
    private Button mBtnDel;
    TextView mTvType;
    TextView mTvUid;
    TextView mTvVendor;
    TextView mTvModel;
    private LoadingDialog loadingDialog;
    Timer mTimer;
    TimerTask mTimerTask;
    private EditText mEtName;

    DeviceProto.IpCameraDev mIpCameraDev;
    boolean mShow;
	private String mUid;
	
	public static Intent BuildIntent(Context mContext, String uid)
	{
	    // Building the Intent here keeps the UID under the "Uid" extra that GetIntentData reads
	    // back.
	    Intent it = new Intent(mContext, YsIpcInfoActivity.class);
	    it.putExtra("Uid", uid);
	    return it;
	}
	
	void GetIntentData()
	{
	    Intent it = getIntent();
	    mUid = it.getStringExtra("Uid");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ysipc_info);

        GetIntentData();
        
        ViewInit();

		EZOpenSDK mEZOpenSDK;
		mEZOpenSDK = EZOpenSDK.getInstance();
		// When the SDK holds no access token yet, its login page is opened.
		if (mEZOpenSDK.getEZAccessToken() == null)
		{
			mEZOpenSDK.openLoginPage();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		mShow = true;
		
		// Reloads the camera on each resume, so the screen shows the latest data held in UserInfo.
		RefreshView();
	}

	@Override
	protected void onPause() 
	{
	    mShow = false;
		super.onPause();
	}

    private void ViewInit()
	{
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}});

		findViewById(R.id.Save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
			    // Copies the protobuf record with only the name changed; mIpCameraDev is the one
			    // loaded by the last RefreshView.
			    DeviceProto.IpCameraDev.Builder builder = mIpCameraDev.toBuilder();
			    builder.setName(mEtName.getText().toString());
			    // 修改设备名称并同步到账户
				DeviceProto.IpCameraDev Dev = builder.build();
				
                UserApi.DevItem mDevItem = new UserApi.DevItem();
				mDevItem.Type = Dev.getDevType().getNumber();
				mDevItem.Uid = Dev.getUid();
				// The server item carries the type number, the UID and the whole serialized record
				// as Data.
				mDevItem.Data = Dev.toByteArray();

                UserApi.getInstance().AddOrUpdateDev(mDevItem, new UserApi.AddOrUpdateDevRsp()
				{
					@Override
					public void OnResult(int result, JSONObject jo)
					{
					    // The reply is handed to mHandler, so the toast and finish run on the main
					    // thread, while the local list is updated right here in the callback.
					    Message msg = mHandler.obtainMessage();
					    msg.what = 3;
					    msg.arg1 = result;
					    mHandler.sendMessage(msg);
						if (result == 0)
						{
							// 成功更新，更新本地设备数据
							for (int i = 0; i < UserInfo.getInstance().mIpCameraDevList.size(); i++)
							{
								// Every entry with a matching UID is replaced, and the list is
								// then saved with StoreUser.
								if (UserInfo.getInstance().mIpCameraDevList.get(i).getUid().equals(mIpCameraDev.getUid()))
								{
									UserInfo.getInstance().mIpCameraDevList.set(i, Dev);
								}
							}

							UserInfo.getInstance().StoreUser();
						}
					}});
			}});

		loadingDialog = new LoadingDialog(YsIpcInfoActivity.this, "");
        mEtName = (EditText)findViewById(R.id.EtName);
		mTvType = (TextView)findViewById(R.id.TvType);
		mTvUid = (TextView)findViewById(R.id.TvUid);
		mTvVendor = (TextView)findViewById(R.id.changshan_txt);
		mTvModel = (TextView)findViewById(R.id.TvModel);
        mEtName = (EditText)findViewById(R.id.EtName); 
		mBtnDel = findViewById(R.id.delete_device_btn);
		mBtnDel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// 从萤石账户中删除设备
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							// Runs on a separate thread; its result is only logged, and the
							// account deletion below starts without waiting for it.
							boolean isSuccess = EZOpenSDK.getInstance().deleteDevice(mIpCameraDev.getUser());
							if (isSuccess)
							{
								Log.d("TAG", "从萤石账户中删除成功，再从账户中删除");
							}
						} catch (BaseException e)
						{
							Log.d("TAG", e.toString()+"");
							e.printStackTrace();
						}
					}
				}).start();
				// 从账户中删除设备
				UserApi.getInstance().DelDev(mUid, DeviceProto.DEV_TYPE.IPCAMERA.getNumber(), new UserApi.DelDevRsp()
				{
					@Override
					public void OnResult(int result)
					{
					    Message msg = mHandler.obtainMessage();
					    msg.what = 3;
					    msg.arg1 = result;
					    mHandler.sendMessage(msg);
						if (result == 0)
						{
							// 成功删除，删除本地设备数据
							for (DeviceProto.IpCameraDev ip :  UserInfo.getInstance().mIpCameraDevList)
							{
								// Only the first camera with this UID is removed; the break
								// matters, since continuing the for-each after remove would throw
								// ConcurrentModificationException.
								if (ip.getUid().equals(mUid))
								{
									UserInfo.getInstance().mIpCameraDevList.remove(ip);
									break;
								}
							}
						}
					}});
			}
		});
	}

	void RefreshView()
	{
		// GetIpCameraDev(mUid) must find a camera; the name field is reset to the stored name, so
		// unsaved edits are replaced on each resume.
		mIpCameraDev = UserInfo.getInstance().GetIpCameraDev(mUid);
        mEtName.setText(mIpCameraDev.getName());
		mTvType.setText("");
		mTvUid.setText(mIpCameraDev.getUid());
        mTvVendor.setText(mIpCameraDev.getVendor());
        mTvModel.setText(mIpCameraDev.getModel());
	}
    
	/**
	 * Built on the main thread at construction, so its messages run there; message 3 carries the
	 * server result in arg1, with 0 meaning success.
	 */
	Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch(msg.what)
			{
			    default:
			        break;
			        
			    case 2:
			        if (msg.arg1 == 0)
				    {
					    Toast.makeText(YsIpcInfoActivity.this,"",Toast.LENGTH_SHORT).show();
				    }
				    else
				    {
					    Toast.makeText(YsIpcInfoActivity.this,"",Toast.LENGTH_SHORT).show();
				    }
			        break;
			        
			    case 3:
			        if (msg.arg1 == 0)
			        {
			            Toast.makeText(YsIpcInfoActivity.this,"",Toast.LENGTH_SHORT).show();
					    finish(); 
			        }
			        else
			        {
			            Toast.makeText(YsIpcInfoActivity.this,"",Toast.LENGTH_SHORT).show();
			        }
					loadingDialog.close();
			        break;
			}
			
			return false;
		}
	});

    @Override
    protected void onDestroy()
    {
        if (mTimer != null)
		{
            if (mTimerTask != null)
            {
                mTimerTask.cancel();
            }

		    mTimer.cancel();
		    mTimer = null;
		}
        
        super.onDestroy();
    }
}
