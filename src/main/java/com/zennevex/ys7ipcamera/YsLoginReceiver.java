package com.zennevex.ys7ipcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennevex.ys7ipcamera.Event.YsLoginEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the cloud camera SDK's login announcement (manifest action
 * com.videogo.action.LOGIN_SUCCESS) and hands it on to the screens as YsLoginEvent.
 */
public class YsLoginReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new YsLoginEvent(YsLoginEvent.LOGIN_SUCCESS));
    }
}
