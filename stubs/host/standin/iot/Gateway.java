// Stands in for a 433 MHz lock gateway (model GW433DL): answers the app's TLV requests that reach
// it through the IoT server and relays frames to its associated locks (see IotWorld).
package standin.iot;

import com.daltenix.LSIotApi;
import com.daltenix.Tlv;
import com.daltenix.Tlv.TlvItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Decodes each request on the IoT thread; one without a command or sequence item gets no reply,
 * and every other reply repeats those two items and ends with a one-byte status. For a send-data
 * request the status goes out at once, and the lock's answer follows RADIO_MS later as a separate
 * receive-data message, only if that lock still belongs to this gateway and the gateway is
 * reachable. Lock membership is kept on both sides: associate takes the lock out of its old
 * gateway's list, and delete clears the lock's gateway. The pairing deadline that set-param stores
 * is read by isPairing, and get-param reports it as whole seconds left, capped at 127.
 */
public class Gateway {
    static final String MODEL = "GW433DL";

    private static final int CMD_LOGIN = 0x11;
    private static final int CMD_GET_PARAM = 0x12;
    private static final int CMD_SET_PARAM = 0x13;
    private static final int CMD_SEND_DATA = 0x16;
    private static final int CMD_RECV_DATA = 0x17;
    private static final int CMD_DEL_ASSOC_DEV = 0x18;
    private static final int TAG_CMD = 0x01;
    private static final int TAG_STATUS = 0x02;
    private static final int TAG_SEQ = 0x03;
    private static final int TAG_USER = 0x06;
    private static final int TAG_DATA_RELAY = 0x10;
    private static final int TAG_433M_DEV_UID = 0x11;
    private static final int TAG_UID6B_LIST = 0x12;
    private static final int TAG_ASSOC_TIME = 0x13;
    private static final int TAG_UID8B_LIST = 0x14;
    private static final int ERR_AUTH_FAIL = -2;
    private static final int ERR_PARAM_ERROR = -6;
    private static final int ERR_PARAM_MISSING = -7;

    public final String uid;
    private final IotWorld mWorld;
    final List<Lock> mLocks = new CopyOnWriteArrayList<Lock>();
    volatile boolean mOnNetwork;
    volatile boolean mAnswering = true;
    volatile String mSsid;
    volatile String mWifiPwd;
    private volatile long mAssocUntil;

    Gateway(IotWorld world, String uid) {
        mWorld = world;
        this.uid = uid;
    }

    // a new lock, already associated with this gateway
    public Lock addLock(String lockUid, String adminPwd) {
        Lock l = mWorld.addLock(lockUid, adminPwd);
        associate(l);
        return l;
    }

    // false: powered off / out of reach; nothing it gets is answered and its locks are offline
    public void setAnswering(boolean answering) {
        mAnswering = answering;
        flushLocks();
    }

    public boolean isOnNetwork() {
        return mOnNetwork;
    }

    // the Wi-Fi credentials esptouch handed over (null before)
    public String wifiSsid() {
        return mSsid;
    }

    public String wifiPassword() {
        return mWifiPwd;
    }

    // the pairing window SetParam(AssocTime) opened
    public boolean isPairing() {
        return reachable() && System.currentTimeMillis() < mAssocUntil;
    }

    boolean reachable() {
        return mOnNetwork && mAnswering;
    }

    void associate(Lock l) {
        Gateway old = l.mGateway;
        if (old != null) {
            old.mLocks.remove(l);
        }
        l.mGateway = this;
        mLocks.add(l);
        l.flush();
    }

    void flushLocks() {
        for (Lock l : mLocks) {
            l.flush();
        }
    }

    private Lock find(List<TlvItem> req) {
        TlvItem id = Tlv.GetTlvItem(req, TAG_433M_DEV_UID);
        if (id == null) {
            return null;
        }
        String lockUid = LSIotApi.BytesToHexString(id.Value);
        for (Lock l : mLocks) {
            if (l.uid.equals(lockUid)) {
                return l;
            }
        }
        return null;
    }

    private static TlvItem item(int tag, byte[] value) {
        TlvItem item = new TlvItem();
        item.Tag = tag;
        item.Value = value;
        return item;
    }

    // [N, uid0, uid1, ...] of the locks whose uid has that many bytes
    private TlvItem uidList(int tag, int bytes) {
        List<Lock> ls = new ArrayList<Lock>();
        for (Lock l : mLocks) {
            if (l.uid.length() == bytes * 2) {
                ls.add(l);
            }
        }
        byte[] v = new byte[1 + ls.size() * bytes];
        v[0] = (byte) ls.size();
        for (int i = 0; i < ls.size(); i++) {
            System.arraycopy(LSIotApi.HexStringToBytes(ls.get(i).uid), 0, v, 1 + i * bytes, bytes);
        }
        return item(tag, v);
    }

    // on the IoT thread
    void onRequest(String from, byte[] payload) {
        List<TlvItem> req = Tlv.Decode(payload);
        TlvItem cmd = Tlv.GetTlvItem(req, TAG_CMD);
        final TlvItem seq = Tlv.GetTlvItem(req, TAG_SEQ);
        if (cmd == null || seq == null) {
            return;
        }
        final String topic = from + "/" + uid;
        List<TlvItem> rsp = new ArrayList<TlvItem>();
        rsp.add(cmd);
        rsp.add(seq);
        int status = 0;
        switch (cmd.Value[0]) {
            case CMD_LOGIN: // 只认用户名
                TlvItem user = Tlv.GetTlvItem(req, TAG_USER);
                if (user == null || !"admin".equals(new String(user.Value))) {
                    status = ERR_AUTH_FAIL;
                }
                break;
            case CMD_GET_PARAM:
                long left = Math.max(0, (mAssocUntil - System.currentTimeMillis() + 999) / 1000);
                rsp.add(item(TAG_ASSOC_TIME, new byte[]{(byte) Math.min(left, 127)}));
                rsp.add(uidList(TAG_UID8B_LIST, 8));
                rsp.add(uidList(TAG_UID6B_LIST, 6));
                break;
            case CMD_SET_PARAM:
                TlvItem time = Tlv.GetTlvItem(req, TAG_ASSOC_TIME);
                if (time == null) {
                    status = ERR_PARAM_MISSING;
                } else {
                    mAssocUntil = System.currentTimeMillis() + (time.Value[0] & 0xFF) * 1000L;
                }
                break;
            case CMD_DEL_ASSOC_DEV:
                Lock gone = find(req);
                if (gone == null) {
                    status = ERR_PARAM_ERROR;
                } else {
                    mLocks.remove(gone);
                    gone.mGateway = null;
                }
                break;
            case CMD_SEND_DATA:
                final Lock to = find(req);
                final TlvItem data = Tlv.GetTlvItem(req, TAG_DATA_RELAY);
                final TlvItem id = Tlv.GetTlvItem(req, TAG_433M_DEV_UID);
                if (to == null || data == null) {
                    status = ERR_PARAM_ERROR;
                    break;
                }
                mWorld.mExec.schedule(() -> {
                    if (to.mGateway != this || !reachable()) {
                        return;
                    }
                    byte[] answer = to.onFrame(data.Value);
                    to.flush();
                    if (answer != null) {
                        List<TlvItem> recv = new ArrayList<TlvItem>();
                        recv.add(item(TAG_CMD, new byte[]{CMD_RECV_DATA}));
                        recv.add(seq);
                        recv.add(id);
                        recv.add(item(TAG_DATA_RELAY, answer));
                        mWorld.send(topic, Tlv.Encode(recv));
                    }
                }, IotWorld.RADIO_MS, TimeUnit.MILLISECONDS);
                break;
            default:
                status = ERR_PARAM_ERROR;
        }
        rsp.add(item(TAG_STATUS, new byte[]{(byte) status}));
        mWorld.send(topic, Tlv.Encode(rsp));
    }
}
