// Stands in for the native libLSIot behind com.daltenix.LSIotLib.LSIot: a Robolectric shadow that
// skips loadLibrary and connects the app's LSIot object to the in-JVM IotWorld.
package standin.iot;

import com.daltenix.LSIotLib.LSIot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(value = LSIot.class)
public class ShadowLSIot {
    @RealObject
    private LSIot mReal;
    String mUid;
    private final Set<String> mFilters = new CopyOnWriteArraySet<String>();
    volatile int mScanGen;

    /**
     * Robolectric runs this empty body in place of LSIot's static initializer, so none of that
     * initializer's code runs when the class loads under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int Init(String eIotServerIp, int eIotServerPort, String uid, String secret, String username,
            boolean isSsl, int commandTimeoutMs, int keepAliveInterval) {
        mUid = uid;
        return 0;
    }

    @Implementation
    protected int Connect() {
        return IotWorld.get().connect(this);
    }

    @Implementation
    protected int Disconnect() {
        IotWorld.get().mClients.remove(this);
        return 0;
    }

    @Implementation
    protected int Subscribe(String topicFilter, int qos) {
        mFilters.add(topicFilter);
        return 0;
    }

    @Implementation
    protected int UnSubscribe(String topicFilter) {
        mFilters.remove(topicFilter);
        return 0;
    }

    @Implementation
    protected int Publish(String topicName, byte[] payload, int payloadLen, int qos) {
        return IotWorld.get().publish(this, topicName, Arrays.copyOf(payload, payloadLen));
    }

    @Implementation
    protected void ScanDev(String ProductId) {
        IotWorld.get().scan(this, ProductId);
    }

    @Implementation
    protected void StopScanDev() {
        mScanGen++;
    }

    // MQTT style: "a/b" or "a/#"
    boolean subscribed(String topic) {
        for (String f : mFilters) {
            if (f.equals(topic) || f.endsWith("/#") && topic.startsWith(f.substring(0, f.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    void dataIn(String topic, byte[] msg) {
        mReal.DataInCb(topic, msg, null);
    }

    void event(int event, byte[] msg) {
        mReal.EvtCb(event, msg, null);
    }
}
