/*
 * Receives Getui push SDK callbacks. Only the client id callback does anything: it logs the
 * received id at error level. The callbacks for process id, message data, online state and command
 * results are left empty.
 */
package com.zennevex.libs.GetuiPush;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class DemoIntentService extends GTIntentService {

	@Override
	public void onReceiveServicePid(Context context, int pid) {
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.e("TAG", "个推: onReceiveClientId -> " + "clientid = " + clientid);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
	}
}
