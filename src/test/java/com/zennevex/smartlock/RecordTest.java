package com.zennevex.smartlock;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.daltenix.Account.UserInfo;
import com.daltenix.DoorLock.DoorLockRecord;
import com.zennevex.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.iot.Lock;

import static com.zennevex.smartlock.RecordKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Records of the simulated locks: sync, all records, one lock's records, detail, warnings, the older list. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    static final String OWNER = "13800000001";
    static final int[] ROW = {R.id.TvDevUid, R.id.TvUser, R.id.TvAction, R.id.TvTime};

    private Lock front, back;

    private void world() throws Exception {
        fresh(OWNER);
        front = lock(OWNER, "0011223344AA", "Front");
        back = lock(OWNER, "0011223344BB", "Back");
    }

    /** Logs in and waits for the grid's start sync to bring n records. */
    private static Activity main(int n) throws Exception {
        Activity main = login(OWNER);
        until("start sync", () -> DoorLockRecord.getInstance().mListRecord.size() == n);
        return main;
    }

    /** Taps the grid's lock cell of that name: the lock's home screen. */
    private static Activity home(Activity main, String name) throws Exception {
        GridView grid = main.findViewById(R.id.GridView);
        tap(grid, cell(main, name));
        return AppDriver.next(3000);
    }

    /** The grid's lock cell of that name. */
    private static View cell(Activity main, String name) throws Exception {
        for (View c : rows((GridView) main.findViewById(R.id.GridView))) {
            if (text(c, R.id.TvName).equals(name)) return c;
        }
        throw new AssertionError("no cell " + name);
    }

    @Test
    public void gridSyncsAtStartAndPullFetchesOnlyNewRecordsNewestFirst() throws Exception {
        world();
        String t1 = now(front);
        front.keypadEvent(ADMIN);
        later();
        String t2 = now(back);
        back.keypadEvent(ADMIN);
        Activity all = open(cell(main(2), "Front"), R.id.LayoutUnlockRecord);
        ListView list = list(fragment(all, DoorlockUnLockRecordFragment.class).getView());
        assertEquals(Arrays.asList("Back|用户:001|密码开锁|" + t2, "Front|用户:001|密码开锁|" + t1), lines(list, ROW));
        later();
        String t3 = now(front);
        front.keypadEvent(ADMIN);
        pull(list);
        refreshed(list);
        pull(list);
        refreshed(list);
        assertEquals(Arrays.asList("Front|用户:001|密码开锁|" + t3, "Back|用户:001|密码开锁|" + t2,
                "Front|用户:001|密码开锁|" + t1), lines(list, ROW));
        assertEquals(3, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void allRecordsFromALockCellShowUnlockAndWarningTabsAndDeleteAll() throws Exception {
        world();
        front.addCard(3, "C3");
        String t = now(front);
        front.cardEvent("C3");
        back.setBattery(10);
        Activity all = open(cell(main(2), "Front"), R.id.LayoutUnlockRecord);
        assertEquals(0, selectedTab(all));
        ListView unlocks = list(fragment(all, DoorlockUnLockRecordFragment.class).getView());
        assertEquals(Arrays.asList("Front|用户:003|卡片开锁|" + t), lines(unlocks, ROW));
        ListView warnings = list(tab(all, 1, DoorlockWarningRecordFragment.class));
        assertEquals(Arrays.asList("Back|低电报警|" + t), lines(warnings, R.id.TvDevUid, R.id.TvAction, R.id.TvTime));

        all.findViewById(R.id.DelAll).performClick();
        yes();
        assertEquals(0, rows(unlocks).size() + rows(warnings).size());
        assertEquals(0, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void oneLocksRecordsRefreshOpenRenameAndDelete() throws Exception {
        world();
        String t1 = now(front);
        front.keypadEvent(ADMIN);
        back.keypadEvent(ADMIN);
        Activity home = home(main(2), "Front");
        Activity recs = open(home, R.id.LayoutUnlockRecord);
        ListView list = list(recs);
        assertEquals(Arrays.asList("用户:001|密码开锁|" + t1), lines(list, R.id.TvUser, R.id.TvAction, R.id.TvTime));

        later();
        unlock(open(home, R.id.LayoutUnlock));
        pull(list);
        refreshed(list);
        assertEquals(Arrays.asList("用户:001|远程开锁", "用户:001|密码开锁"), lines(list, R.id.TvUser, R.id.TvAction));
        String t2 = text(rows(list).get(0), R.id.TvTime);
        assertTrue(t2.compareTo(t1) > 0);

        tap(list, rows(list).get(0));
        Activity detail = AppDriver.next(3000);
        assertEquals(MsgDetailActivity.class, detail.getClass());
        assertEquals(t2, text(detail.getWindow().getDecorView(), R.id.TvTime));

        longPress(list, rows(list).get(1));
        choose(0);
        ((EditText) dialog().findViewById(R.id.EtName)).setText("Mum");
        dialog().findViewById(R.id.BtnOk).performClick();
        assertEquals(Arrays.asList("Mum|远程开锁", "Mum|密码开锁"), lines(list, R.id.TvUser, R.id.TvAction));

        longPress(list, rows(list).get(0));
        choose(1);
        yes();
        assertEquals(Arrays.asList("Mum|密码开锁|" + t1), lines(list, R.id.TvUser, R.id.TvAction, R.id.TvTime));
        assertEquals(2, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void recordDetailShowsTheRecordWithItsSnapshotAndDeletesIt() throws Exception {
        world();
        front.addFingerprint(4, "F4");
        String t = now(front);
        front.fingerprintEvent("F4");
        Activity all = open(cell(main(1), "Front"), R.id.LayoutUnlockRecord);
        ListView list = list(fragment(all, DoorlockUnLockRecordFragment.class).getView());
        tap(list, rows(list).get(0));
        Activity detail = AppDriver.next(3000);
        View v = detail.getWindow().getDecorView();
        assertEquals(Arrays.asList("Front", "用户:004", "指纹开锁", t),
                Arrays.asList(text(v, R.id.TvName), text(v, R.id.TvUser), text(v, R.id.TvType), text(v, R.id.TvTime)));
        ImageView snap = detail.findViewById(R.id.IvSnapShot);
        until("snapshot", () -> snap.getDrawable() != null);
        assertEquals(160, snap.getDrawable().getIntrinsicWidth());

        detail.findViewById(R.id.Del).performClick();
        yes();
        assertTrue(detail.isFinishing());
        back(all);
        assertEquals(0, rows(list).size());
        assertEquals(0, DoorLockRecord.getInstance().mListRecord.size());
    }

    @Test
    public void lockWarningsAreFetchedAndRefreshed() throws Exception {
        world();
        String t1 = now(front);
        front.setBattery(10);
        back.tamper();
        Activity info = open(home(main(2), "Front"), R.id.Setting);
        Activity warn = open(info, R.id.LayoutWarningRecord);
        ListView list = list(warn);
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
        front.addCard(3, "C3");
        String t = now(front);
        front.cardEvent("C3");
        front.setBattery(10);
        back.keypadEvent(ADMIN);
        main(3);
        Activity old = AppDriver.start(DoorlockUserNickNameActivity.BuildIntent(RuntimeEnvironment.getApplication(),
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
        front.keypadEvent(ADMIN);
        front.cardEvent("C3");
        front.fingerprintEvent("F4");
        for (String wrong : new String[]{"111111", "222222", "333333"}) front.keypadEvent(wrong);
        front.tamper();
        front.setBattery(10);
        Activity main = main(6);
        List<String> unlocks = Arrays.asList("指纹开锁", "卡片开锁", "密码开锁");
        List<String> warnings = Arrays.asList("低电报警", "撬锁报警", "连续开锁失败");

        Activity all = open(cell(main, "Front"), R.id.LayoutUnlockRecord);
        ListView list = list(fragment(all, DoorlockUnLockRecordFragment.class).getView());
        assertEquals(unlocks, lines(list, R.id.TvAction));
        for (int i = 0; i < 3; i++) {
            tap(list, rows(list).get(i));
            assertEquals(unlocks.get(i), text(AppDriver.next(3000).getWindow().getDecorView(), R.id.TvType));
        }
        assertEquals(warnings, lines(list(tab(all, 1, DoorlockWarningRecordFragment.class)), R.id.TvAction));

        Activity home = home(main, "Front");
        assertEquals(unlocks, lines(list(open(home, R.id.LayoutUnlockRecord)), R.id.TvAction));
        ListView warn = list(open(open(home, R.id.Setting), R.id.LayoutWarningRecord));
        rows(warn, 3);
        assertEquals(warnings, lines(warn, R.id.TvAction));
    }

    @Test
    public void aNicknameNamesOneUserOfOneLockOnEveryScreen() throws Exception {
        world();
        back.keypadEvent(ADMIN);
        later();
        front.keypadEvent(ADMIN);
        Activity main = main(2);
        Activity all = open(cell(main, "Front"), R.id.LayoutUnlockRecord);
        ListView list = list(fragment(all, DoorlockUnLockRecordFragment.class).getView());
        longPress(list, rows(list).get(0));
        choose(0);
        EditText name = dialog().findViewById(R.id.EtName);
        name.setText("");
        dialog().findViewById(R.id.BtnOk).performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        name.setText("Mum");
        dialog().findViewById(R.id.BtnOk).performClick();
        assertEquals(Arrays.asList("Front|Mum", "Back|用户:001"), lines(list, R.id.TvDevUid, R.id.TvUser));

        tap(list, rows(list).get(0));
        assertEquals("Mum", text(AppDriver.next(3000).getWindow().getDecorView(), R.id.TvUser));
        assertEquals(Arrays.asList("Mum"), lines(list(open(home(main, "Front"), R.id.LayoutUnlockRecord)), R.id.TvUser));
        back(main);
        assertEquals("Front: 用户:Mum 开锁了", text(tab(main, 1, MsgFragment.class), R.id.TvUnlockDesc));
    }
}
