// Stand-in for the ESPTouch SDK's EsptouchTask: instead of UDP broadcasts it hands SSID and
// password to the simulated gateways through sProvisioner, which the host's IoT world installs.
// Without one, or when no gateway answers, the task fails after TIMEOUT_MS.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    static final int TIMEOUT_MS = 15000;

    public interface Provisioner {
        // true once a gateway has taken the credentials and answered
        boolean provision(String ssid, String password, int timeoutMs) throws InterruptedException;
    }

    public static volatile Provisioner sProvisioner;

    private final String mSsid;
    private final String mPassword;
    private IEsptouchListener mListener;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        mSsid = apSsid;
        mPassword = apPassword;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        boolean suc = false;
        boolean cancelled = false;
        try {
            Provisioner p = sProvisioner;
            if (p != null) {
                suc = p.provision(mSsid, mPassword, TIMEOUT_MS);
            } else {
                Thread.sleep(TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            cancelled = true;
        }
        final boolean isSuc = suc;
        final boolean isCancelled = cancelled;
        IEsptouchResult result = new IEsptouchResult() {
            @Override
            public boolean isSuc() {
                return isSuc;
            }

            @Override
            public boolean isCancelled() {
                return isCancelled;
            }
        };
        if (isSuc && mListener != null) {
            mListener.onEsptouchResultAdded(result);
        }
        return Collections.singletonList(result);
    }
}
