/*
 * Robolectric tests of the messages tab, built on RecordKit's helpers. Each test resets the
 * simulated world with fresh, adds locks and their events, logs in through the login screen and
 * taps tab 1 to reach MsgFragment. The tab's unlock and warning summaries are read as text.
 * Tapping either summary opens the all-records screen with the matching tab selected.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.iot.Lock;

import static com.zennevex.AppDriver.*;
import static com.zennevex.smartlock.RecordKit.*;
import static org.junit.Assert.assertEquals;

/** The messages tab: the newest unlock and warning, each opening all records on its tab. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest {
    static final String OWNER = "13800000001";

    @Test
    public void messagesTabShowsTheNewestUnlockAndWarningAndOpensTheirTabs() throws Exception {
        fresh(OWNER);
        Lock front = lock(OWNER, "0011223344AA", "Front");
        Lock back = lock(OWNER, "0011223344BB", "Back");
        front.keypadEvent(LOCK_ADMIN_PWD);
        back.setBattery(10);
        // Pushes the last two events into a later second than the first two, so they are the
        // newest of each kind.
        later();
        String t = cardUnlock(back);
        front.tamper();
        // Four records: Front's keypad unlock, Back's low battery, Back's card unlock and Front's
        // tamper.
        Activity main = loginSynced(OWNER, 4);

        View msg = tab(main, 1, MsgFragment.class);
        assertEquals("Back: 用户:003 开锁了|" + t + "|Front:撬锁报警|" + t, text(msg, R.id.TvUnlockDesc) + "|"
                + text(msg, R.id.TvUnlockTime) + "|" + text(msg, R.id.TvWarningDesc) + "|" + text(msg, R.id.TvWarningTime));
        Activity all = open(msg, R.id.LayoutUnlockMsg);
        assertEquals(0, selectedTab(all));
        // Both locks' unlocks are listed, not just the newest one summarised on the tab.
        assertEquals(2, rows(unlockList(all)).size());
        all = open(msg, R.id.LayoutWarningMsg);
        assertEquals(1, selectedTab(all));
        assertEquals(2, rows(list(fragment(all, DoorlockWarningRecordFragment.class).getView())).size());
    }

    @Test
    public void aUserWithoutLocksSeesNoMessagesAndEmptyRecordTabs() throws Exception {
        fresh(OWNER);
        View msg = tab(login(OWNER), 1, MsgFragment.class);
        assertEquals("暂无开锁消息|暂无报警消息", text(msg, R.id.TvUnlockDesc) + "|" + text(msg, R.id.TvWarningDesc));
        Activity all = open(msg, R.id.LayoutWarningMsg);
        assertEquals(1, selectedTab(all));
        // With no records the unlock tab's list is empty and shows its no-data tip.
        View unlocks = fragment(all, DoorlockUnLockRecordFragment.class).getView();
        assertEquals(0, rows(list(unlocks)).size());
        assertEquals(View.VISIBLE, unlocks.findViewById(R.id.TvTipsNoData).getVisibility());
    }

    @Test
    public void aWarningPullWithoutLocksEndsTheRefresh() throws Exception {
        fresh(OWNER);
        Activity all = open(tab(login(OWNER), 1, MsgFragment.class), R.id.LayoutUnlockMsg);
        // Passes only if the refresh header hides within pullToRefresh's wait, with no locks to
        // fetch records for.
        pullToRefresh(list(tab(all, 1, DoorlockWarningRecordFragment.class)));
    }
}
