// Stands in for a 433 MHz door lock behind a gateway (see IotWorld): keypad and user passwords,
// cards, fingerprints, the offline temporary password, its own clock, and records that it reports
// to the cloud through its gateway (kept until the gateway is reachable).
package standin.iot;

import com.daltenix.LSIotApi;
import com.daltenix.DoorLock.DoorLockApi;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Lock {
    // record events (Evt)
    public static final int EVT_PASSWORD = 1;
    public static final int EVT_CARD = 2;
    public static final int EVT_FINGERPRINT = 3;
    public static final int EVT_REMOTE = 4;
    public static final int EVT_TEMP_PASSWORD = 6;
    public static final int EVT_LOW_BATTERY = 16;
    public static final int EVT_UNLOCK_FAILURES = 17;
    public static final int EVT_TAMPER = 18;
    private static final int[] VALID_MIN = {15, 30, 60, 120, 240, 720, 1440};

    public final String uid;
    private final IotWorld mWorld;
    private final String mAdminPwd;
    private final Map<String, Integer> mPasswords = new HashMap<String, Integer>();
    private final Map<String, Integer> mCards = new HashMap<String, Integer>();
    private final Map<String, Integer> mFingers = new HashMap<String, Integer>();
    private final Queue<long[]> mPending = new ConcurrentLinkedQueue<long[]>();
    volatile Gateway mGateway;
    private volatile long mClockOffset;
    private volatile int mBattery = 100;
    private int mFailures;
    private int mResends;

    Lock(IotWorld world, String uid, String adminPwd) {
        mWorld = world;
        this.uid = uid;
        mAdminPwd = adminPwd;
        mPasswords.put(adminPwd, 1);
    }

    // the next n Nz frames are answered 1: "send it again"
    public synchronized void askResend(int n) {
        mResends = n;
    }

    public synchronized void addPassword(int dlUser, String pwd) {
        mPasswords.put(pwd, dlUser);
    }

    public synchronized void addCard(int dlUser, String card) {
        mCards.put(card, dlUser);
    }

    public synchronized void addFingerprint(int dlUser, String finger) {
        mFingers.put(finger, dlUser);
    }

    // a card held to the reader; true when the lock opens (an unknown one counts as a failure)
    public boolean cardEvent(String card) {
        return credential(mCards, card, EVT_CARD);
    }

    // a finger on the sensor; true when the lock opens
    public boolean fingerprintEvent(String finger) {
        return credential(mFingers, finger, EVT_FINGERPRINT);
    }

    // someone forces the lock
    public void tamper() {
        synchronized (this) {
            report(EVT_TAMPER, 0);
        }
        flush();
    }

    private boolean credential(Map<String, Integer> known, String key, int evt) {
        Integer user;
        synchronized (this) {
            user = known.get(key);
            if (user != null) {
                mFailures = 0;
                report(evt, user);
            } else if (++mFailures == 3) {
                mFailures = 0;
                report(EVT_UNLOCK_FAILURES, 0);
            }
        }
        flush();
        return user != null;
    }

    // the pairing button: joins the first reachable gateway whose pairing window is open
    public boolean pair() {
        for (Gateway gw : mWorld.mGateways.values()) {
            if (gw.isPairing()) {
                gw.associate(this);
                return true;
            }
        }
        return false;
    }

    public Gateway gateway() {
        return mGateway;
    }

    public boolean isOnline() {
        Gateway gw = mGateway;
        return gw != null && gw.reachable();
    }

    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
        return c;
    }

    public int battery() {
        return mBattery;
    }

    public void setBattery(int percent) {
        synchronized (this) {
            if (percent < 20 && mBattery >= 20) {
                report(EVT_LOW_BATTERY, 0);
            }
            mBattery = percent;
        }
        flush();
    }

    // a code typed on the lock's own keypad; true when the lock opens. Three wrong codes in a row
    // raise a warning.
    public boolean keypadEvent(String code) {
        boolean open;
        synchronized (this) {
            Integer user = mPasswords.get(code);
            open = user != null || isTempPassword(code);
            if (open) {
                mFailures = 0;
                report(user != null ? EVT_PASSWORD : EVT_TEMP_PASSWORD, user != null ? user : 0);
            } else if (++mFailures == 3) {
                mFailures = 0;
                report(EVT_UNLOCK_FAILURES, 0);
            }
        }
        flush();
        return open;
    }

    // DoorLockApi.GuestPasswordEncrypt for a quarter-hour start within the last 24 h whose
    // validity still covers the lock's clock
    private boolean isTempPassword(String code) {
        if (!mAdminPwd.matches("\\d{6}")) {
            return false;
        }
        byte[] admin = new byte[6];
        for (int i = 0; i < 6; i++) {
            admin[i] = (byte) (mAdminPwd.charAt(i) - '0');
        }
        Calendar now = clock();
        Calendar from = (Calendar) now.clone();
        from.set(Calendar.MINUTE, from.get(Calendar.MINUTE) / 15 * 15);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i <= 96; i++, from.add(Calendar.MINUTE, -15)) {
            byte[] time = {(byte) (from.get(Calendar.YEAR) - 2000), (byte) (from.get(Calendar.MONTH) + 1),
                    (byte) from.get(Calendar.DAY_OF_MONTH), (byte) from.get(Calendar.HOUR_OF_DAY),
                    (byte) from.get(Calendar.MINUTE)};
            for (int v = 1; v <= VALID_MIN.length; v++) {
                if (now.getTimeInMillis() < from.getTimeInMillis() + VALID_MIN[v - 1] * 60000L
                        && code.equals(String.valueOf(DoorLockApi.getInstance().GuestPasswordEncrypt(admin, time, (byte) v)))) {
                    return true;
                }
            }
        }
        return false;
    }

    // a frame relayed by the gateway; returns the lock's answer, null for a frame it does not know
    synchronized byte[] onFrame(byte[] f) {
        if (f.length >= 3 && f[0] == (byte) 0xFF && f[1] == 0x20 && f.length >= 3 + f[2]) { // 开锁
            Integer user = mPasswords.get(new String(f, 3, f[2]));
            if (user != null) {
                report(EVT_REMOTE, user);
            }
            return new byte[]{(byte) 0xFF, 0x20, (byte) (user != null ? 0 : 1)};
        }
        if (f.length >= 8 && f[0] == (byte) 0xFF && f[1] == 0x24) { // 校时
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2000 + f[2], f[3] - 1, f[4], f[5], f[6]);
            mClockOffset = c.getTimeInMillis() - System.currentTimeMillis();
            return new byte[]{(byte) 0xFF, 0x24, 0};
        }
        if (f.length == 27 && f[0] == (byte) 0xEF && f[1] == 0x02 && f[8] == 0x0A) { // Nz 开锁 (明文管理员密码)
            if (mResends > 0) {
                mResends--;
                return new byte[]{(byte) 0xEF, 1, 0};
            }
            byte[] key = LSIotApi.HexStringToBytes((mAdminPwd + "FFFFFFFFFFFFFFFF").substring(0, 16));
            boolean ok = Arrays.equals(Arrays.copyOfRange(f, 9, 17), key);
            if (ok) {
                report(EVT_REMOTE, 1);
            }
            return new byte[]{(byte) 0xEF, (byte) (ok ? 0 : 2), 0};
        }
        return null;
    }

    private void report(int evt, int dlUser) {
        mPending.add(new long[]{dlUser, evt, clock().getTimeInMillis()});
    }

    // hands kept records to the cloud while the gateway is reachable; not under the lock's monitor
    void flush() {
        IotWorld.RecordSink sink = mWorld.mRecordSink;
        if (sink == null || !isOnline()) {
            return;
        }
        long[] r;
        while ((r = mPending.poll()) != null) {
            sink.onRecord(uid, (int) r[0], (int) r[1], r[2]);
        }
    }
}
