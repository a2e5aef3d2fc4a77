// Stand-in for the Getui push SDK's service base class: the callbacks the app's service overrides.
// The push SDK starts the app's service (named in the manifest) once it has registered with the push
// server; here a start hands the service this install's client id (32 hex digits, made once and kept).
// No push message reaches it.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Process;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.UUID;

public abstract class GTIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = getSharedPreferences("getui_standin", MODE_PRIVATE);
        String cid = p.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("cid", cid).apply();
        }
        onReceiveServicePid(this, Process.myPid());
        onReceiveClientId(this, cid);
        onReceiveOnlineState(this, true);
        return START_NOT_STICKY;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
