/*
 * Wraps an LSIot client as a process-wide singleton that runs request/reply exchanges with
 * gateways and scans for devices. Init must run first: it loads or creates this device's UID,
 * sends incoming data to OnData and events to OnEvent, and connects on a background thread.
 * DataExchange numbers each request, records it in mRequests, arms a timeout on mTimer and
 * publishes the TLV-encoded parameters. OnData matches each reply to its record by sequence number
 * and sender. mRequests and mSeq are shared by callers, the receive path and the timer thread, and
 * every access to them holds the mRequests lock.
 */
package com.daltenix;

import android.content.Context;

import com.daltenix.LSIotLib.LSIot;
import com.daltenix.Tlv.TlvItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 经 IoT 服务器与网关通信. 请求发往主题 "<网关UID>/<本机UID>", 网关回复到 "<本机UID>/<网关UID>",
 * 回复带回请求的 TAG_SEQ. 一个请求在超时前收到的回复都交给它; 一个回复都没有时超时回调带
 * TAG_STATUS = ERR_TIMEOUT (SetParam/DelAssocDev 不看 ErrCode 直接读 STATUS).
 */
public class LSIotApi {
    private static final String IOT_SERVER = "lockserver.example";
    private static final int IOT_PORT = 1883;
    private static final String KEY_MY_UID = "LSIotApiMyUid";

    private static final int CMD_LOGIN = 0x0011;
    private static final int TAG_CMD = 0x0001;
    private static final int TAG_STATUS = 0x0002;
    private static final int TAG_SEQ = 0x0003;
    private static final int TAG_USER = 0x0006;
    private static final int TAG_PWD = 0x0007;
    private static final int ERR_TIMEOUT = -3;

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static LSIotApi instance = new LSIotApi();

    private LSIot mLSIot = null;
    private String mMyUid;
    private volatile boolean mConnected = false;
    /**
     * Volatile because ScanDev and StopScanDev write it while OnEvent reads it from the LSIot
     * callback, with no lock between them.
     */
    private volatile ScanDevRsp mScanDevRsp = null;
    /**
     * Guarded by the mRequests lock and kept to 16 bits, so it always fits the two-byte TAG_SEQ
     * value.
     */
    private int mSeq = 0;
    /**
     * An entry stays until its timeout task removes it, even after a reply arrives, so every reply
     * that comes in before the timeout reaches the same callback.
     */
    private final Map<Integer, Request> mRequests = new HashMap<Integer, Request>();
    /**
     * A daemon Timer runs all tasks one after another on a single background thread, so timeout
     * callbacks run on that thread and not on the caller's.
     */
    private final Timer mTimer = new Timer(true);

    public interface LSIotApiInterface {
        void Event(int EventId, Object Args);
    }

    public interface ScanDevRsp {
        void OnResult(MsgScanDevRsp MsgScanDevRsp);
    }

    public interface LoginRsp {
        void OnResult(String DevUid, int ErrCode);
    }

    public interface DataExchangeRsp {
        void OnResult(String DevUid, int ErrCode, List<TlvItem> RspParamList);
    }

    public static class MsgScanDevRsp {
        public String Uid;
        public String Model;
    }

    private static class Request {
        String DevUid;
        DataExchangeRsp Rsp;
        /**
         * Set by OnData and read by the timeout task, both under the mRequests lock; it decides
         * whether the timeout callback fires.
         */
        boolean Answered;
    }

    private LSIotApi() {
    }

    public static LSIotApi getInstance() {
        return instance;
    }

    /**
     * Synchronized and idempotent: a second call returns as soon as mLSIot exists. Connect runs on
     * a new thread, so Init returns before the link is up, and mConnected turns true only when
     * EVT_ID_SERVER_CONNECT_OK arrives.
     */
    public synchronized void Init(Context ctx) {
        if (mLSIot != null) {
            return;
        }
        mMyUid = SharedPreferencesUtil.getString(ctx, KEY_MY_UID);
        // The stored value is "" on first launch, so a random UUID without dashes, upper-cased (32
        // hex characters), is generated and saved, which keeps the client UID the same across
        // restarts.
        if (mMyUid.length() == 0) {
            mMyUid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            SharedPreferencesUtil.putString(ctx, KEY_MY_UID, mMyUid);
        }
        mLSIot = new LSIot();
        mLSIot.SetInterface(new LSIot.LSIotInterface() {
            @Override
            public boolean DataInCb(String topic, byte[] msg) {
                OnData(topic, msg);
                return true;
            }

            @Override
            public boolean EvtCb(int event, byte[] msg) {
                OnEvent(event, msg);
                return true;
            }
        });
        mLSIot.Init(IOT_SERVER, IOT_PORT, mMyUid, "", mMyUid, false, 10000, 60);
        new Thread() {
            @Override
            public void run() {
                mLSIot.Connect();
            }
        }.start();
    }

    public String GetMyUid() {
        return mMyUid;
    }

    public boolean IsConnectedToServer() {
        return mConnected;
    }

    // 最近一次 ScanDev 的回调接收结果
    public void ScanDev(String DestUid, ScanDevRsp Rsp) {
        mScanDevRsp = Rsp;
        if (mLSIot != null) {
            mLSIot.ScanDev("");
        }
    }

    public void StopScanDev() {
        // Cleared before the client stops, so scan events still in flight are dropped by OnEvent.
        mScanDevRsp = null;
        if (mLSIot != null) {
            mLSIot.StopScanDev();
        }
    }

    /**
     * Always returns 0. The result is the first byte of the reply's TAG_STATUS, sign-extended, or
     * ErrCode when that tag is absent. On timeout the synthetic status is ERR_TIMEOUT, so Rsp gets
     * -3. Rsp may be null.
     */
    public int Login(String DevUid, String User, String Pwd, final LoginRsp Rsp, int TimeoutMs) {
        List<TlvItem> ParamList = new ArrayList<TlvItem>();
        // CMD_LOGIN (0x0011) fits in one byte, so the command travels as a one-byte value; user
        // and password use the platform default charset.
        ParamList.add(Item(TAG_CMD, new byte[]{CMD_LOGIN}));
        ParamList.add(Item(TAG_USER, User.getBytes()));
        ParamList.add(Item(TAG_PWD, Pwd.getBytes()));
        return DataExchange(DevUid, ParamList, new DataExchangeRsp() {
            @Override
            public void OnResult(String DevUid, int ErrCode, List<TlvItem> RspParamList) {
                TlvItem Status = Tlv.GetTlvItem(RspParamList, TAG_STATUS);
                if (Rsp != null) {
                    Rsp.OnResult(DevUid, Status == null ? ErrCode : Status.Value[0]);
                }
            }
        }, TimeoutMs);
    }

    /**
     * Always returns 0. If Init has not run, nothing is published but the timeout still fires, so
     * Rsp is still called once with ERR_TIMEOUT.
     */
    public int DataExchange(final String DevUid, List<TlvItem> ParamList, DataExchangeRsp Rsp, int TimeoutMs) {
        final Request Req = new Request();
        Req.DevUid = DevUid;
        Req.Rsp = Rsp;
        final int Seq;
        synchronized (mRequests) {
            // Wraps from 65535 to 0, so 0 becomes a valid sequence after wrap-around.
            mSeq = (mSeq + 1) & 0xFFFF;
            Seq = mSeq;
            // Registered before publishing, so a reply that arrives at once still finds its
            // request.
            mRequests.put(Seq, Req);
        }
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (mRequests) {
                    // Removed whether or not the request was answered, so a reply that arrives
                    // after this point finds no entry and OnData ignores it.
                    mRequests.remove(Seq);
                    if (Req.Answered) {
                        return;
                    }
                }
                // The callback runs outside the lock, so user code never holds mRequests.
                List<TlvItem> List = new ArrayList<TlvItem>();
                // ERR_TIMEOUT is stored as the byte 0xFD, which reads back as -3 from Value[0].
                List.add(Item(TAG_STATUS, new byte[]{ERR_TIMEOUT}));
                Req.Rsp.OnResult(DevUid, ERR_TIMEOUT, List);
            }
        }, TimeoutMs);
        // Copied so that adding TAG_SEQ does not change the caller's list.
        List<TlvItem> List = new ArrayList<TlvItem>(ParamList);
        // Big-endian: sequence 300 becomes {0x01, 0x2C}.
        List.add(Item(TAG_SEQ, new byte[]{(byte) (Seq >> 8), (byte) Seq}));
        byte[] Data = Tlv.Encode(List);
        if (mLSIot != null) {
            mLSIot.Publish(DevUid + "/" + mMyUid, Data, Data.length, 1);
        }
        return 0;
    }

    void OnData(String topic, byte[] msg) {
        // The sender UID is the text after the first '/': topic "ME/GW1" gives "GW1". A topic
        // without '/' gives the whole topic.
        String DevUid = topic.substring(topic.indexOf('/') + 1);
        List<TlvItem> List = Tlv.Decode(msg);
        TlvItem SeqItem = Tlv.GetTlvItem(List, TAG_SEQ);
        // Decode returns null for a malformed payload; GetTlvItem then returns null and the
        // message is dropped here.
        if (SeqItem == null || SeqItem.Value.length != 2) {
            return;
        }
        Request Req;
        synchronized (mRequests) {
            // The & 0xFF masks stop sign extension: {0x01, 0x2C} gives 256 + 44 = 300, not a
            // negative number.
            Req = mRequests.get(((SeqItem.Value[0] & 0xFF) << 8) | (SeqItem.Value[1] & 0xFF));
            // The sender must also match, so a reply from another gateway that carries the same
            // sequence number is ignored.
            if (Req == null || !Req.DevUid.equals(DevUid)) {
                return;
            }
            // Marks the request so the timeout task skips its error callback; the entry stays, so
            // later replies are delivered too.
            Req.Answered = true;
        }
        // ErrCode is 0 for any matched reply; the list passed on is the full decoded payload,
        // TAG_SEQ included.
        Req.Rsp.OnResult(DevUid, 0, List);
    }

    void OnEvent(int event, byte[] msg) {
        switch (event) {
            case LSIot.EVT_ID_SERVER_CONNECT_OK:
                mConnected = true;
                // Subscribes on every successful connect, reconnects included, so replies
                // addressed to this UID keep arriving.
                mLSIot.Subscribe(mMyUid + "/#", 1);
                break;
            case LSIot.EVT_IDSERVER_CONNECT_LOST:
                mConnected = false;
                break;
            case LSIot.EVT_ID_SCAN_FOUND:
                // Read once into a local so a StopScanDev that runs between the null check and the
                // call cannot cause a NullPointerException.
                ScanDevRsp Rsp = mScanDevRsp;
                if (Rsp == null) {
                    break;
                }
                try {
                    JSONObject jo = new JSONObject(new String(msg));
                    MsgScanDevRsp Dev = new MsgScanDevRsp();
                    Dev.Uid = jo.getString("Uid");
                    Dev.Model = jo.getString("Model");
                    Rsp.OnResult(Dev);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    static TlvItem Item(int Tag, byte[] Value) {
        TlvItem Item = new TlvItem();
        Item.Tag = Tag;
        Item.Value = Value;
        return Item;
    }

    /**
     * Two upper-case hex digits per byte: {0x0A, 0xFF} becomes "0AFF".
     */
    public static String ByteArray2String(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String BytesToHexString(byte[] b) {
        return ByteArray2String(b, 0, b.length);
    }

    public static byte[] HexStringToBytes(String hex) {
        // Odd lengths drop the last character ("ABC" gives {0xAB}); a non-hex pair throws
        // NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
