/*
 * Sends the phone's Wi-Fi credentials to a device with the Esptouch library, running the broadcast
 * in an AsyncTask and reporting success or failure through an LSmartLinkInterface callback. The
 * SSID is read once when the object is built, while the BSSID is read at each start; both go to
 * the task together with the password, a hidden-SSID flag and the number of results to wait for.
 * SetInterface must be called before the task finishes, or no callback is made.
 */
package com.daltenix;

import android.content.Context;
import android.os.AsyncTask;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;

import java.util.List;

public class LSmartLink 
{
	private Context mContext;
	private EspWifiAdminSimple mWifiAdmin;
	private EsptouchAsyncTask3 mEsptouchAsyncTask3;
	private String mApSsid;
	private LSmartLinkInterface mLSmartLinkInterface = null;
	
	public LSmartLink(Context context)
	{
		mContext = context;
	    mWifiAdmin = new EspWifiAdminSimple(mContext);
	    // Captured once here; StartLSmartLink(String) keeps using this value even if the phone
	    // joins another network later.
	    mApSsid = mWifiAdmin.getWifiConnectedSsid();
	}
	
	// 接口，实现该接口，用与接收SmartLink结果
	public interface LSmartLinkInterface
	{
		void LSmartLinkResult(boolean bSuc);
	}
	
	// 设置结果回调接口
	public void SetInterface(LSmartLinkInterface LSmartLinkInterface)
	{
		this.mLSmartLinkInterface = LSmartLinkInterface;
	}
	
	// 开始SmartLink
	public void StartLSmartLink(String Password)
	{
	    String apBssid = mWifiAdmin.getWifiConnectedBssid();
	    mEsptouchAsyncTask3 = new EsptouchAsyncTask3();
	    // Parameters are positional: SSID, BSSID, password, hidden flag "" (anything but "YES"
	    // counts as not hidden) and result count "1", so one device result is requested.
	    mEsptouchAsyncTask3.execute(mApSsid, 
	        apBssid, Password, "", "1");
	}

    // 开始SmartLink
    public void StartLSmartLink(String ssid, String Password)
    {
        String apBssid = mWifiAdmin.getWifiConnectedBssid();
        mEsptouchAsyncTask3 = new EsptouchAsyncTask3();
        // Same as above, but with a caller-given SSID paired with the BSSID of the network the
        // phone is on now.
        mEsptouchAsyncTask3.execute(ssid,
            apBssid, Password, "", "1");
    }

    // 停止SmartLink
    public void StopLSmartLink()
    {
        if (mEsptouchAsyncTask3 != null &&
            mEsptouchAsyncTask3.getStatus() == AsyncTask.Status.RUNNING)
        {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
            // onPostExecute, so no callback follows a stop.
            mEsptouchAsyncTask3.cancel(true);
        }
    }
	    
    public String GetCurrentSsid()
    {
        return mWifiAdmin.getWifiConnectedSsid();
    }
	
	// 监听SmartLink结果
	private IEsptouchListener myListener = new IEsptouchListener() 
	{
		@Override
		public void onEsptouchResultAdded(IEsptouchResult result)
		{
		}
	};
	
	// 实现SmartLink
	private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> 
	{
	    private final Object mLock = new Object();
	    private IEsptouchTask mEsptouchTask;
	    
	    @Override
	    protected void onPreExecute()
	    {
	    }
	    
	    @Override
	    protected List<IEsptouchResult> doInBackground(String... params)
	    {
	        int taskResultCount = 0;
	        synchronized (mLock) 
	        {
	        	String apSsid = params[0];
	            String apBssid = params[1];
	            String apPassword = params[2];
	            String taskResultCountStr = params[4];
	            // The SSID counts as hidden only for the exact string "YES"; params[4] must parse
	            // as an integer or parseInt throws.
	            boolean isSsidHiddenStr = params[3].equals("YES");
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                	isSsidHiddenStr, mContext);
                mEsptouchTask.setEsptouchListener(myListener);
	        }
	        
	        // Blocks this background thread until the library returns results for taskResultCount
	        // devices.
	        List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
	        return resultList;
	    }
	    
	    @Override
	    protected void onPostExecute(List<IEsptouchResult> result) 
	    {
	        // Only the first result decides the callback; when it is marked cancelled, nothing is
	        // reported.
	        IEsptouchResult firstResult = result.get(0);
	        
	        if (!firstResult.isCancelled())
	        {
	            if (firstResult.isSuc())
	            {
	            	if (mLSmartLinkInterface != null)
	            	{
	            		mLSmartLinkInterface.LSmartLinkResult(true);
	            	}
	            }
	            else
	            {
	            	if (mLSmartLinkInterface != null)
	            	{
	            		mLSmartLinkInterface.LSmartLinkResult(false);
	            	}
	            }
	        }
	    }
	}
}
