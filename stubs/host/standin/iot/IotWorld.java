// Stands in for what lies behind the native libLSIot: the IoT server (a topic broker), the lock
// gateways on the phone's LAN and their 433 MHz door locks. Device work and every callback into
// the app run on one background thread ("iot-world"); the app posts to its handlers itself.
package standin.iot;

import com.daltenix.LSIotLib.LSIot;
import com.espressif.iot.esptouch.EsptouchTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IotWorld {
    // a lock's record on its way to the cloud; timeMs is the lock's clock
    public interface RecordSink {
        void onRecord(String lockUid, int dlUser, int evt, long timeMs);
    }

    static final int HOP_MS = 50;
    static final int RADIO_MS = 100;
    static final int SCAN_MS = 300;

    private static IotWorld sWorld;

    final ScheduledExecutorService mExec = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "iot-world");
        t.setDaemon(true);
        return t;
    });
    final Map<String, Gateway> mGateways = new ConcurrentHashMap<String, Gateway>();
    final Map<String, Lock> mLocks = new ConcurrentHashMap<String, Lock>();
    final List<ShadowLSIot> mClients = new CopyOnWriteArrayList<ShadowLSIot>();
    volatile RecordSink mRecordSink;

    public static synchronized IotWorld get() {
        if (sWorld == null) {
            sWorld = new IotWorld();
            EsptouchTask.sProvisioner = sWorld::provision;
        }
        return sWorld;
    }

    public void setRecordSink(RecordSink sink) {
        mRecordSink = sink;
        for (Lock l : mLocks.values()) {
            l.flush();
        }
    }

    // a gateway already on the LAN and the IoT server
    public Gateway addGateway(String uid) {
        return addGateway(uid, true);
    }

    // onNetwork false: fresh out of the box, waiting for Wi-Fi provisioning (esptouch)
    public Gateway addGateway(String uid, boolean onNetwork) {
        Gateway gw = new Gateway(this, uid);
        gw.mOnNetwork = onNetwork;
        mGateways.put(uid, gw);
        return gw;
    }

    // a lock not paired with any gateway; uid is 12 or 16 hex digits, adminPwd belongs to user 1
    public Lock addLock(String uid, String adminPwd) {
        Lock l = new Lock(this, uid.toUpperCase(), adminPwd);
        mLocks.put(l.uid, l);
        return l;
    }

    public Lock lock(String uid) {
        return mLocks.get(uid);
    }

    // battery percent of an online lock, -1 when offline or unknown
    public int battCap(String uid) {
        Lock l = mLocks.get(uid);
        return l != null && l.isOnline() ? l.battery() : -1;
    }

    // forget every gateway and lock (the app's connection stays)
    public void reset() {
        mGateways.clear();
        mLocks.clear();
    }

    boolean provision(String ssid, String password, int timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            boolean found = false;
            for (Gateway gw : mGateways.values()) {
                if (!gw.mOnNetwork && gw.mAnswering) {
                    gw.mSsid = ssid;
                    gw.mWifiPwd = password;
                    gw.mOnNetwork = true;
                    gw.flushLocks();
                    found = true;
                }
            }
            if (found) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(100);
        }
    }

    int connect(final ShadowLSIot client) {
        if (client.mUid == null || client.mUid.isEmpty()) {
            return -1;
        }
        if (!mClients.contains(client)) {
            mClients.add(client);
        }
        mExec.schedule(() -> client.event(LSIot.EVT_ID_SERVER_CONNECT_OK, null), HOP_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    // topic "<gateway uid>/<sender uid>"
    int publish(ShadowLSIot client, String topic, final byte[] payload) {
        final int i = topic.indexOf('/');
        if (!mClients.contains(client) || i < 0) {
            return -1;
        }
        final Gateway gw = mGateways.get(topic.substring(0, i));
        final String from = topic.substring(i + 1);
        mExec.schedule(() -> {
            if (gw != null && gw.reachable()) {
                gw.onRequest(from, payload);
            }
        }, HOP_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    void send(final String topic, final byte[] payload) {
        mExec.schedule(() -> {
            for (ShadowLSIot c : mClients) {
                if (c.subscribed(topic)) {
                    c.dataIn(topic, payload);
                }
            }
        }, HOP_MS, TimeUnit.MILLISECONDS);
    }

    // LAN discovery: every reachable gateway of that model (any when empty) answers once
    void scan(final ShadowLSIot client, String productId) {
        final int gen = client.mScanGen;
        for (Gateway gw : mGateways.values()) {
            if (!gw.reachable() || productId != null && !productId.isEmpty() && !productId.equals(Gateway.MODEL)) {
                continue;
            }
            final byte[] found;
            try {
                found = new JSONObject().put("Uid", gw.uid).put("Model", Gateway.MODEL).toString().getBytes();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            mExec.schedule(() -> {
                if (client.mScanGen == gen) {
                    client.event(LSIot.EVT_ID_SCAN_FOUND, found);
                }
            }, SCAN_MS, TimeUnit.MILLISECONDS);
        }
    }
}
