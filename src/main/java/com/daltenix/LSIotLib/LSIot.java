/*
 * Java side of the native "LSIot" library: it loads the library when the class initialises,
 * exposes native calls for setup, connection, topic subscribe and publish, and device scanning,
 * and forwards incoming data and events to one registered listener. Callbacks arriving with no
 * listener set are dropped, the context argument is not passed on, and the listener's boolean
 * results are ignored.
 */
package com.daltenix.LSIotLib;

public class LSIot {
    // 事件
    public final static int EVT_ID_SERVER_CONNECT_OK = 0;   // IdServer 连接成功
    public final static int EVT_IDSERVER_CONNECT_LOST = 1;  // IdServer 连接已断开
    public final static int EVT_ID_SCAN_FOUND = 4096;       // 扫描到设备

    /**
     * Replaced by each SetInterface call; only the last listener receives callbacks.
     */
    private LSIotInterface mLSIotInterface = null;

    static {
        // Runs once at class initialisation; if the library cannot be found, UnsatisfiedLinkError
        // is thrown.
        System.loadLibrary("LSIot");
    }

    public void SetInterface(LSIotInterface LSIot) {
        mLSIotInterface = LSIot;
    }

    public void DataInCb(String topic, byte[] msg, Object context) {
        if (mLSIotInterface != null) {
            mLSIotInterface.DataInCb(topic, msg);
        }
    }


    public void EvtCb(int event, byte[] msg, Object context) {
        if (mLSIotInterface != null) {
            mLSIotInterface.EvtCb(event, msg);
        }
    }

    // 回调接口
    public interface LSIotInterface {
        boolean DataInCb(String topic, byte[] msg);                 // 数据到来
        boolean EvtCb(int event, byte[] msg);                       // 事件
    }

    /**
     * Returns an int status from the native side.
     */
    public native int Init(String eIotServerIp, int eIotServerPort, String uid, String secret, String username, boolean isSsl, int commandTimeoutMs, int keepAliveInterval);

    public native int Connect();

    public native int Disconnect();

    public native int Subscribe(String topicFilter, int qos);

    public native int UnSubscribe(String topicFilter);

    public native int Publish(String topicName, byte[] payload, int payloadLen, int qos);

    public native void ScanDev(String ProductId);

    public native void StopScanDev();
}
