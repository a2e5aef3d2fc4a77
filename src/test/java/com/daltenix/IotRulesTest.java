/*
 * Tests the lock and gateway protocol rules against a gateway and locks registered in IotWorld.
 * Before each test the app is launched through AppDriver so that LSIotApi is connected. Each test
 * sends requests through LSIotApi or DoorLockApi and collects callback results in blocking queues.
 * Polls use timeouts, so a missing reply fails quickly, and a final poll that must return null
 * catches any extra reply. The cases cover TLV encoding, timeouts on a silent gateway, matching
 * relayed replies to their requests, the pairing window and unbinding, password output, timer
 * cleanup and resend targeting.
 */
package com.daltenix;

import com.daltenix.DoorLock.DoorLockApi;
import com.daltenix.Tlv.TlvItem;
import com.zennevex.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.iot.Gateway;
import standin.iot.IotWorld;
import standin.iot.Lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the lock and gateway screens: TLV, LSIotApi's request handling, pairing, the temporary password. */
@RunWith(RobolectricTestRunner.class)
public class IotRulesTest {
    static final String GW = "A1B2C3D4E5F6";
    /**
     * LOCK8 is an eight-byte id and LOCK6 a six-byte one, written in hex, so both id lengths are
     * exercised.
     */
    static final String LOCK8 = "0011223344556677";
    static final String LOCK6 = "AABBCCDDEEFF";

    private Gateway mGw;

    @Before
    public void world() throws Exception {
        AppDriver.reset();
        AppDriver.launch(); // LaunchActivity connects LSIotApi
        mGw = IotWorld.get().addGateway(GW);
    }

    @Test
    public void tlvIsTagAndLengthBigEndianAndBrokenInputDecodesToNull() {
        // Each item is a 2-byte tag, a 2-byte length and then the value, so the total is 4+1 +
        // 4+300 = 309, and the length 300 is written as 0x01 0x2C.
        byte[] e = Tlv.Encode(Arrays.asList(item(0x0102, new byte[]{9}), item(0x10, new byte[300])));
        assertArrayEquals(new byte[]{1, 2, 0, 1, 9, 0, 0x10, 1, 0x2C}, Arrays.copyOf(e, 9));
        assertEquals(309, e.length);
        List<TlvItem> d = Tlv.Decode(e);
        assertEquals(9, Tlv.GetTlvItem(d, 0x0102).Value[0]);
        assertEquals(300, Tlv.GetTlvItem(d, 0x10).Value.length);
        assertNull(Tlv.Decode(Arrays.copyOf(e, 308))); // 值不全
        assertNull(Tlv.Decode(Arrays.copyOf(e, 7))); // 头不全
        // GetTlvItem accepts a null list, which is what a failed decode returns.
        assertNull(Tlv.GetTlvItem(null, 1));
    }

    @Test
    public void requestToASilentGatewayEndsOnceWithATimeoutStatus() throws Exception {
        // The gateway receives the request but never answers, so only the 300 ms timeout can end
        // it.
        mGw.setAnswering(false);
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        LSIotApi.getInstance().DataExchange(GW, Collections.singletonList(item(1, new byte[]{0x12})),
                (uid, err, list) -> got.add(new Object[]{uid, err, list}), 300);
        Object[] r = got.poll(3, TimeUnit.SECONDS);
        // The callback carries the gateway uid and ERR_TIMEOUT as its error.
        assertEquals(GW + " " + DoorLockApi.ERR_TIMEOUT, r[0] + " " + r[1]);
        @SuppressWarnings("unchecked") List<TlvItem> list = (List<TlvItem>) r[2];
        assertEquals(DoorLockApi.ERR_TIMEOUT, Tlv.GetTlvItem(list, 0x02).Value[0]); // SetParam/DelAssocDev 直接读 STATUS
        // No second callback may arrive within half a second, so the request ends exactly once.
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void relayRepliesReachTheRequestTheyAnswer() throws Exception {
        mGw.addLock(LOCK8, "123456");
        mGw.addLock(LOCK6, "654321");
        // Both relays are in flight at the same time, one to each lock. The two locks reply
        // differently, so a reply delivered to the wrong request fails the test.
        BlockingQueue<String> a = relay(LOCK8, "123456");
        BlockingQueue<String> b = relay(LOCK6, "123456");
        assertEquals("16 ", a.poll(3, TimeUnit.SECONDS)); // 网关的应答, 然后是锁的回复
        assertEquals("17 FF2000", a.poll(3, TimeUnit.SECONDS));
        assertEquals("16 ", b.poll(3, TimeUnit.SECONDS));
        assertEquals("17 FF2001", b.poll(3, TimeUnit.SECONDS));
        // No third reply may reach the first request.
        assertNull(a.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pairingWindowLetsALockJoinAndUnbindingTakesItOff() throws Exception {
        mGw.addLock(LOCK6, "123456");
        Lock lock = IotWorld.get().addLock(LOCK8, "123456");
        DoorLockApi api = DoorLockApi.getInstance();
        // Before the pairing window is opened, a new lock cannot join.
        assertFalse(lock.pair());
        BlockingQueue<Integer> set = new LinkedBlockingQueue<>();
        DoorLockApi.MsgSetParamCmd open = new DoorLockApi.MsgSetParamCmd();
        open.AssocTime = 60;
        api.SetParam(GW, open, (uid, err) -> set.add(err));
        assertEquals(0, (int) set.poll(3, TimeUnit.SECONDS));
        assertTrue(lock.pair());
        // LOCK6, already on the gateway, is listed first and the newly paired LOCK8 after it.
        assertEquals(Arrays.asList(LOCK6, LOCK8), assoc());

        BlockingQueue<Integer> del = new LinkedBlockingQueue<>();
        api.DelAssocDev(GW, LOCK6, (uid, err) -> del.add(err));
        assertEquals(0, (int) del.poll(3, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(LOCK8), assoc());
        // Deleting the same lock a second time reports ERR_PARAM_ERROR instead of succeeding.
        api.DelAssocDev(GW, LOCK6, (uid, err) -> del.add(err));
        assertEquals(DoorLockApi.ERR_PARAM_ERROR, (int) del.poll(3, TimeUnit.SECONDS));

        DoorLockApi.MsgSetParamCmd close = new DoorLockApi.MsgSetParamCmd();
        close.AssocTime = 1;
        api.SetParam(GW, close, (uid, err) -> set.add(err));
        assertEquals(0, (int) set.poll(3, TimeUnit.SECONDS));
        // After AssocTime 1, waiting 1100 ms must leave the window closed, so a further lock is
        // refused.
        Thread.sleep(1100);
        assertFalse(IotWorld.get().addLock("112233445566", "1").pair());
    }

    @Test
    public void temporaryPasswordNumberForKnownInputs() {
        DoorLockApi api = DoorLockApi.getInstance();
        // Fixed expected numbers pin down the password computation, so any change to it fails this
        // test.
        assertEquals(43370136L, api.GuestPasswordEncrypt(new byte[]{1, 2, 3, 4, 5, 6}, new byte[]{24, 5, 6, 7, 45}, (byte) 3));
        assertEquals(34244395L, api.GuestPasswordEncrypt(new byte[]{9, 8, 7, 6, 5, 4}, new byte[]{30, 12, 31, 23, 0}, (byte) 7));
        assertEquals(97133137L, api.GuestPasswordEncrypt(new byte[6], new byte[]{24, 5, 6, 7, 30}, (byte) 1));
    }

    // CanboUnLock's frame to the lock through the gateway: each reply as "<cmd hex> <relay hex>"
    private static BlockingQueue<String> relay(String lock, String pwd) {
        // Frame layout is 0xFF, 0x20, the password length and then the password bytes; for
        // example, "123456" gives a 9-byte frame.
        byte[] frame = new byte[3 + pwd.length()];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x20;
        frame[2] = (byte) pwd.length();
        System.arraycopy(pwd.getBytes(), 0, frame, 3, pwd.length());
        // Tag 1 carries command 0x16, tag 0x11 the lock id as bytes and tag 0x10 the frame.
        List<TlvItem> req = Arrays.asList(item(1, new byte[]{0x16}), item(0x11, LSIotApi.HexStringToBytes(lock)), item(0x10, frame));
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        LSIotApi.getInstance().DataExchange(GW, req, (uid, err, list) -> {
            TlvItem data = Tlv.GetTlvItem(list, 0x10);
            // A reply without tag 0x10 is recorded with an empty second part.
            got.add(LSIotApi.BytesToHexString(Tlv.GetTlvItem(list, 1).Value) + " "
                    + (data == null ? "" : LSIotApi.BytesToHexString(data.Value)));
        }, 3000);
        return got;
    }

    private List<String> assoc() throws InterruptedException {
        BlockingQueue<List<String>> got = new LinkedBlockingQueue<>();
        DoorLockApi.getInstance().GetParam(GW, new DoorLockApi.MsgGetParamCmd(), (uid, err, rsp) ->
                got.add(err == 0 ? rsp.AssocDevUidList : new ArrayList<>()));
        // Returns null if no reply arrives within three seconds.
        return got.poll(3, TimeUnit.SECONDS);
    }

    private static TlvItem item(int tag, byte[] value) {
        TlvItem t = new TlvItem();
        t.Tag = tag;
        t.Value = value;
        return t;
    }

    @Test
    public void overlappingRelaysEachEndOnceAndLeaveNoTimerThread() throws Exception {
        mGw.addLock(LOCK8, "123456");
        // Threads that existed before the test are excluded, so only threads started during this
        // test are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        BlockingQueue<Integer> a = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> b = new LinkedBlockingQueue<>();
        DoorLockApi.getInstance().CanboUnLock(GW, LOCK8, "123456", a::add);
        DoorLockApi.getInstance().CanboUnLock(GW, LOCK6, "123456", b::add); // 网关没有这把锁: 锁不回复
        assertEquals(0, (int) a.poll(3, TimeUnit.SECONDS));
        // The unanswered unlock may take up to 17 s to report ERR_TIMEOUT.
        assertEquals(DoorLockApi.ERR_TIMEOUT, (int) b.poll(17, TimeUnit.SECONDS));
        // The answered unlock must not also receive a late timeout after its success.
        assertNull(a.poll(500, TimeUnit.MILLISECONDS));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The Timer- prefix matches the default names of java.util.Timer threads; each new one
            // must end within 2 s, so no timer is left running.
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(2000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }

    @Test
    public void nzRetryGoesToItsOwnLockWhenAnotherCommandStartedMeanwhile() throws Exception {
        // askResend(1) makes LOCK8 ask for one resend, so its retry happens while the LOCK6 unlock
        // is already in flight.
        mGw.addLock(LOCK8, "123456").askResend(1);
        mGw.addLock(LOCK6, "654321");
        BlockingQueue<Integer> a = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> b = new LinkedBlockingQueue<>();
        DoorLockApi.getInstance().NzUnlock(GW, LOCK8, "123456", a::add);
        DoorLockApi.getInstance().NzUnlock(GW, LOCK6, "111111", b::add);
        assertEquals(2, (int) b.poll(3, TimeUnit.SECONDS)); // 密码不对
        assertEquals(0, (int) a.poll(3, TimeUnit.SECONDS)); // 重发仍是 LOCK8 和它的密码
    }
}
