/*
 * Robolectric tests of the record screens for two simulated locks, Front and Back, in one owner's
 * account. Each test builds the world with world() and makes lock events. It then waits in main()
 * for the start sync to bring the expected number of records into DoorLockRecord's shared list.
 * Finally it reads rows from the all-records screen, a lock's own record list, the detail screen
 * or the older per-lock lists. Rows are compared as "a|b|c" strings through lines, so the order of
 * ids passed fixes the order inside each expected string.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.daltenix.Account.UserInfo;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudServer;
import standin.iot.Lock;

import static com.zennevex.AppDriver.*;
import static com.zennevex.smartlock.RecordKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Records of the simulated locks: sync, all records, one lock's records, detail, warnings, the older list. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    static final String OWNER = "13800000001";
    /**
     * Lock name, user, action and time, the columns of an all-records unlock row.
     */
    static final int[] ROW = {R.id.TvDevUid, R.id.TvUser, R.id.TvAction, R.id.TvTime};

    private Lock front, back;

    private void world() throws Exception {
        fresh(OWNER);
        front = lock(OWNER, "0011223344AA", "Front");
        back = lock(OWNER, "0011223344BB", "Back");
    }

    /**
     * Logs the owner in and waits for the start sync to hold exactly this many records.
     */
    private static Activity main(int records) throws Exception {
        return loginSynced(OWNER, records);
    }

    /** The all-records screen from the Front lock's cell. */
    private Activity allRecords(Activity main) throws Exception {
        return open(gridCell(main, front.uid), R.id.LayoutUnlockRecord);
    }

    /** Taps the Front lock's cell: the lock's home screen. */
    private Activity home(Activity main) throws Exception {
        return tapCell(main, front.uid);
    }

    @Test
    public void gridSyncsAtStartAndPullFetchesOnlyNewRecordsNewestFirst() throws Exception {
        world();
        String t1 = now(front);
        front.keypadEvent(LOCK_ADMIN_PWD);
        // Puts t2 in a later second than t1 so the two records sort apart.
        later();
        String t2 = now(back);
        back.keypadEvent(LOCK_ADMIN_PWD);
        Activity all = allRecords(main(2));
        ListView list = unlockList(all);
        // Newest first: Back's record at t2 above Front's at t1.
        assertEquals(Arrays.asList("Back|用户:001|密码开锁|" + t2, "Front|用户:001|密码开锁|" + t1), lines(list, ROW));
        later();
        String t3 = now(front);
        front.keypadEvent(LOCK_ADMIN_PWD);
        pullToRefresh(list);
        // The second pull finds nothing newer than t3, so the list keeps three rows and the shared
        // list holds three records rather than duplicates.
        pullToRefresh(list);
        assertEquals(Arrays.asList("Front|用户:001|密码开锁|" + t3, "Back|用户:001|密码开锁|" + t2,
                "Front|用户:001|密码开锁|" + t1), lines(list, ROW));
        assertEquals(3, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void allRecordsFromALockCellShowUnlockAndWarningTabsAndDeleteAll() throws Exception {
        world();
        String t = cardUnlock(front);
        // A low battery level on Back makes a warning record, listed only on the warning tab.
        back.setBattery(10);
        Activity all = allRecords(main(2));
        assertEquals(0, selectedTab(all));
        ListView unlocks = unlockList(all);
        assertEquals(Arrays.asList("Front|用户:003|卡片开锁|" + t), lines(unlocks, ROW));
        ListView warnings = list(tab(all, 1, DoorlockWarningRecordFragment.class));
        // Warning rows are read without a user text.
        assertEquals(Arrays.asList("Back|低电报警|" + t), lines(warnings, R.id.TvDevUid, R.id.TvAction, R.id.TvTime));

        all.findViewById(R.id.DelAll).performClick();
        yes();
        // Deleting all empties both tabs and the shared record list.
        assertEquals(0, rows(unlocks).size() + rows(warnings).size());
        assertEquals(0, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void oneLocksRecordsRefreshOpenRenameAndDelete() throws Exception {
        world();
        String t1 = now(front);
        front.keypadEvent(LOCK_ADMIN_PWD);
        back.keypadEvent(LOCK_ADMIN_PWD);
        Activity home = home(main(2));
        Activity recs = open(home, R.id.LayoutUnlockRecord);
        ListView list = list(recs);
        // A lock's own list leaves out Back's record and has no lock-name column.
        assertEquals(Arrays.asList("用户:001|密码开锁|" + t1), lines(list, R.id.TvUser, R.id.TvAction, R.id.TvTime));

        later();
        // Unlocks from the app's unlock screen, which the lock records as a remote unlock under
        // user 001.
        unlock(open(home, R.id.LayoutUnlock));
        pullToRefresh(list);
        assertEquals(Arrays.asList("用户:001|远程开锁", "用户:001|密码开锁"), lines(list, R.id.TvUser, R.id.TvAction));
        String t2 = text(rows(list).get(0), R.id.TvTime);
        // Times compare as text because the yyyy-MM-dd HH:mm:ss format sorts in time order.
        assertTrue(t2.compareTo(t1) > 0);

        Activity detail = openRow(list, 0);
        assertEquals(MsgDetailActivity.class, detail.getClass());
        assertEquals(t2, text(detail, R.id.TvTime));

        // Renaming user 001 from the older row relabels both rows, since both unlocks carry that
        // user number on this lock.
        longPress(list, rows(list).get(1));
        pickInDialog(0);
        ((EditText) dialog().findViewById(R.id.EtName)).setText("Mum");
        dialog().findViewById(R.id.BtnOk).performClick();
        assertEquals(Arrays.asList("Mum|远程开锁", "Mum|密码开锁"), lines(list, R.id.TvUser, R.id.TvAction));

        longPress(list, rows(list).get(0));
        // The second dialog entry deletes the record once yes is answered.
        pickInDialog(1);
        yes();
        assertEquals(Arrays.asList("Mum|密码开锁|" + t1), lines(list, R.id.TvUser, R.id.TvAction, R.id.TvTime));
        // Deleting the remote unlock leaves Front's keypad record and Back's record in the shared
        // list.
        assertEquals(2, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void recordDetailShowsTheRecordWithItsSnapshotAndDeletesIt() throws Exception {
        world();
        front.addFingerprint(4, "F4");
        String t = now(front);
        // User 4 is the number the fingerprint was given in addFingerprint.
        front.fingerprintEvent("F4");
        Activity all = allRecords(main(1));
        ListView list = unlockList(all);
        Activity detail = openRow(list, 0);
        assertEquals(Arrays.asList("Front", "用户:004", "指纹开锁", t), Arrays.asList(text(detail, R.id.TvName),
                text(detail, R.id.TvUser), text(detail, R.id.TvType), text(detail, R.id.TvTime)));
        ImageView snap = detail.findViewById(R.id.IvSnapShot);
        until("snapshot", () -> snap.getDrawable() != null);
        // The snapshot arrives after the screen opens, so the test waits for it before checking
        // its width.
        assertEquals(160, snap.getDrawable().getIntrinsicWidth());

        detail.findViewById(R.id.Del).performClick();
        yes();
        assertTrue(detail.isFinishing());
        // Back on the all-records screen, the deleted record is gone from its list too.
        returnTo(all);
        assertEquals(0, rows(list).size());
        assertEquals(0, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void lockWarningsAreFetchedAndRefreshed() throws Exception {
        world();
        String t1 = now(front);
        front.setBattery(10);
        back.tamper();
        // The lock's settings screen leads to its warning list.
        Activity info = open(home(main(2)), R.id.Setting);
        Activity warn = open(info, R.id.LayoutWarningRecord);
        ListView list = list(warn);
        // One row, because Back's tamper belongs to the other lock.
        rows(list, 1);
        later();
        String t2 = now(front);
        front.tamper();
        warn.findViewById(R.id.Refresh).performClick();
        rows(list, 2);
        assertEquals(Arrays.asList("用户编号: 0|撬锁报警|" + t2, "用户编号: 0|低电报警|" + t1),
                lines(list, R.id.TvUser, R.id.TvAction, R.id.TvTime));
    }

    @Test
    public void olderRecordListShowsOneLocksUnlocks() throws Exception {
        world();
        String t = cardUnlock(front);
        front.setBattery(10);
        back.keypadEvent(LOCK_ADMIN_PWD);
        // Three records, of which the older list shows only Front's unlock, with its own user and
        // action labels.
        main(3);
        Activity old = start(DoorlockUserNickNameActivity.BuildIntent(RuntimeEnvironment.getApplication(),
                UserInfo.getInstance().GetDoorLockDev(front.uid)));
        ListView list = list(old);
        rows(list, 1);
        assertEquals(Arrays.asList("用户: 3|开锁|" + t), lines(list, R.id.TvUser, R.id.TvAction, R.id.TvTime));
    }

    @Test
    public void eachEventHasItsClassAndOneLabelOnEveryScreen() throws Exception {
        world();
        front.addCard(3, "C3");
        front.addFingerprint(4, "F4");
        front.keypadEvent(LOCK_ADMIN_PWD);
        front.cardEvent("C3");
        front.fingerprintEvent("F4");
        // Three wrong codes in a row make a single failure warning, so six records are awaited:
        // three unlocks and three warnings.
        for (String wrong : new String[]{"111111", "222222", "333333"}) front.keypadEvent(wrong);
        front.tamper();
        front.setBattery(10);
        Activity main = main(6);
        List<String> unlocks = Arrays.asList("指纹开锁", "卡片开锁", "密码开锁");
        List<String> warnings = Arrays.asList("低电报警", "撬锁报警", "连续开锁失败");

        Activity all = allRecords(main);
        ListView list = unlockList(all);
        // Each list shows the events in reverse of the order they happened.
        assertEquals(unlocks, lines(list, R.id.TvAction));
        for (int i = 0; i < 3; i++) {
            // Each row's detail screen names the same type as its row.
            assertEquals(unlocks.get(i), text(openRow(list, i), R.id.TvType));
        }
        assertEquals(warnings, lines(list(tab(all, 1, DoorlockWarningRecordFragment.class)), R.id.TvAction));

        Activity home = home(main);
        assertEquals(unlocks, lines(list(open(home, R.id.LayoutUnlockRecord)), R.id.TvAction));
        ListView warn = list(open(open(home, R.id.Setting), R.id.LayoutWarningRecord));
        // The lock's own warning list loads after it opens, so the test waits for all three rows.
        rows(warn, 3);
        assertEquals(warnings, lines(warn, R.id.TvAction));
    }

    @Test
    public void aNicknameNamesOneUserOfOneLockOnEveryScreen() throws Exception {
        world();
        back.keypadEvent(LOCK_ADMIN_PWD);
        later();
        front.keypadEvent(LOCK_ADMIN_PWD);
        Activity main = main(2);
        Activity all = allRecords(main);
        ListView list = unlockList(all);
        longPress(list, rows(list).get(0));
        pickInDialog(0);
        EditText name = dialog().findViewById(R.id.EtName);
        name.setText("");
        dialog().findViewById(R.id.BtnOk).performClick();
        // An empty name is refused with a toast and leaves the dialog open.
        assertEquals("请输入名称", latestToast());
        assertTrue(dialog().isShowing());
        name.setText("Mum");
        dialog().findViewById(R.id.BtnOk).performClick();
        // Only Front's row is renamed and Back's user 001 keeps its number label, so a nickname is
        // bound to the lock and the user together.
        assertEquals(Arrays.asList("Front|Mum", "Back|用户:001"), lines(list, R.id.TvDevUid, R.id.TvUser));

        assertEquals("Mum", text(openRow(list, 0), R.id.TvUser));
        assertEquals(Arrays.asList("Mum"), lines(list(open(home(main), R.id.LayoutUnlockRecord)), R.id.TvUser));
        returnTo(main);
        // The messages tab's newest-unlock text uses the nickname too.
        assertEquals("Front: 用户:Mum 开锁了", text(tab(main, 1, MsgFragment.class), R.id.TvUnlockDesc));
    }

    @Test
    public void aFailedPullEndsTheRefreshOnEveryRecordList() throws Exception {
        world();
        front.keypadEvent(LOCK_ADMIN_PWD);
        Activity main = main(1);
        Activity all = allRecords(main);
        // Each pull gets an error reply, and pullToRefresh's assertion proves the header still
        // hides.
        pullFailing(unlockList(all));
        pullFailing(list(tab(all, 1, DoorlockWarningRecordFragment.class)));
        pullFailing(list(open(home(main), R.id.LayoutUnlockRecord)));
    }

    /** The cloud answers the next record fetch with an error while the user pulls the list. */
    private static void pullFailing(ListView list) throws Exception {
        // Only the next GetRecordEx reply is replaced.
        CloudServer.get().answerNext("GetRecordEx", new JSONObject().put("Ret", -1));
        pullToRefresh(list);
    }

    @Test
    public void aLocksOlderListsTakeAReplyWithEmptyOrNoData() throws Exception {
        world();
        cardUnlock(front);
        front.setBattery(10);
        main(2);
        DeviceProto.DoorLockDev dev = UserInfo.getInstance().GetDoorLockDev(front.uid);
        // The older unlock list and the lock's warning activity each start with one record: the
        // card unlock and the low battery warning.
        for (Intent i : Arrays.asList(DoorlockUserNickNameActivity.BuildIntent(RuntimeEnvironment.getApplication(), dev),
                DoorlockWarningRecordActivity.BuildIntent(RuntimeEnvironment.getApplication(), dev))) {
            Activity a = start(i);
            rows(list(a), 1);
            // First a reply with an empty Data array, then one with no Data key at all. Each
            // empties the list, and the following normal refresh brings the record back.
            for (String reply : new String[]{"{Ret:0,Data:[]}", "{Ret:0}"}) {
                CloudServer.get().answerNext("GetRecordEx", new JSONObject(reply));
                a.findViewById(R.id.Refresh).performClick();
                rows(list(a), 0);
                a.findViewById(R.id.Refresh).performClick();
                rows(list(a), 1);
            }
        }
    }

    @Test
    public void aRecordWithoutAUserNumberShowsOnEveryScreen() throws Exception {
        world();
        // The cloud's first sync reply is a record with an id, lock, type, event and time, but no
        // user number.
        CloudServer.get().answerNext("GetRecordEx", new JSONObject().put("Ret", 0).put("Data", new JSONArray().put(
                new JSONObject().put("Id", 1).put("DevUid", front.uid).put("Type", 1).put("Evt", 1).put("Time", now(front)))));
        Activity main = main(1);
        ListView all = unlockList(allRecords(main));
        for (ListView list : Arrays.asList(all, list(open(home(main), R.id.LayoutUnlockRecord)))) {
            // With no number the user label is the bare prefix, on both the all-records list and
            // the lock's own list.
            assertEquals(Arrays.asList("用户:"), lines(list, R.id.TvUser));
            longPress(list, rows(list).get(0));
            pickInDialog(0);
            // The rename dialog shows the same bare label; cancel closes it before the row is
            // opened.
            assertEquals("用户:", text(dialog().getWindow().getDecorView(), R.id.TvDlUser));
            dialog().findViewById(R.id.BtnCancel).performClick();
            assertEquals("用户:", text(openRow(list, 0), R.id.TvUser));
        }
    }
}
