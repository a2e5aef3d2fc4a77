/*
 * Tests of lock sharing between registered users: an owner puts other users' numbers on the
 * members tab, picks which of his locks each of them gets, edits or deletes them, and a member
 * then logs in to see and unlock what was shared. Each test registers its users with fresh, gives
 * OWNER locks with lock, logs in, and works the Add and edit screens through the share icon on
 * each lock row. Whether a row is shared is read from the drawable that icon was created from.
 * CloudServer.answerNext forces a single rejected save to check retry behaviour.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.cloud.CloudServer;

import static com.zennevex.AppDriver.*;
import static com.zennevex.smartlock.RecordKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Members: sharing one's locks with other registered users, who then use them. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    /**
     * OWNER holds the locks; MEMBER and OTHER receive them, but a test that leaves one of them out
     * of fresh gets an unregistered number.
     */
    static final String OWNER = "13800000001", MEMBER = "13900000002", OTHER = "13900000003";

    /**
     * A row counts as shared only when its icon came from shebei_list_turnon; any other drawable
     * counts as not shared.
     */
    private static boolean shared(View row) {
        ImageView iv = row.findViewById(R.id.IvDevShare);
        return shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.shebei_list_turnon;
    }

    /** Members tab → Add: shares the locks of those rows with the user; back on the members tab. */
    private static void addMember(Activity main, String user, int... lockRows) throws Exception {
        // Tab index 2 is the members tab; returnTo brings MainActivity back so the caller can read
        // the updated list.
        share(open(tab(main, 2, MemberFragment.class), R.id.Add), user, lockRows);
        returnTo(main);
    }

    /** On the add-member screen: shares the locks of those rows with the user. */
    private static void share(Activity add, String user, int... lockRows) throws Exception {
        type(add, R.id.EtUser, user);
        // Each click toggles that lock's share icon; the row indices follow the order of the locks
        // in the list.
        for (int i : lockRows) rows(list(add)).get(i).findViewById(R.id.IvDevShare).performClick();
        add.findViewById(R.id.BtnOk).performClick();
        // The add screen finishes only once the share has been accepted.
        until("shared", add::isFinishing);
    }

    @Test
    public void ownerAddsAndEditsAMemberWhoThenSeesAndUnlocksTheSharedLock() throws Exception {
        fresh(OWNER, MEMBER);
        lock(OWNER, "0011223344AA", "Front");
        lock(OWNER, "0011223344BB", "Back");
        Activity main = login(OWNER);
        View members = tab(main, 2, MemberFragment.class);
        Activity add = open(members, R.id.Add);
        assertEquals(Arrays.asList("Front", "Back"), lines(list(add), R.id.TvName));
        share(add, MEMBER, 0);
        assertEquals("分享成功", latestToast());
        returnTo(main);
        ListView list = list(members);
        rows(list, 1);
        assertEquals(Arrays.asList(MEMBER), lines(list, R.id.TvUser));
        Activity edit = openRow(list, 0);
        // The marks for already shared locks arrive after the edit screen opens, so they are
        // awaited before anything is toggled.
        until("shared locks marked", () -> shared(rowsNow(list(edit)).get(0)));
        assertFalse(shared(rowsNow(list(edit)).get(1)));
        // Toggling both rows turns Front off and Back on, so only Back stays shared.
        rowsNow(list(edit)).get(0).findViewById(R.id.IvDevShare).performClick();
        rowsNow(list(edit)).get(1).findViewById(R.id.IvDevShare).performClick();
        edit.findViewById(R.id.BtnOk).performClick();
        idle(500);

        // Logging out from the main screen and in as MEMBER shows only the lock still shared.
        Activity mine = typeLogin(open(main, R.id.LayoutLogout), MEMBER);
        GridView grid = mine.findViewById(R.id.GridView);
        until("shared lock in the grid", () -> rowsNow(grid).size() == 1);
        View cell = rowsNow(grid).get(0);
        assertEquals("Back", text(cell, R.id.TvName));
        unlock(open(cell, R.id.LayoutUnLock));
        assertEquals("开锁成功", latestToast());
        // The member owns no lock, and the shared one is not offered on his own Add screen.
        assertEquals(Collections.emptyList(), lines(list(open(tab(mine, 2, MemberFragment.class), R.id.Add)), R.id.TvName));
    }

    @Test
    public void aMemberIsDeletedByLongPressOrFromTheEditScreen() throws Exception {
        fresh(OWNER, MEMBER, OTHER);
        lock(OWNER, "0011223344AA", "Front");
        Activity main = login(OWNER);
        addMember(main, MEMBER, 0);
        addMember(main, OTHER, 0);
        ListView list = list(tab(main, 2, MemberFragment.class));
        rows(list, 2);
        assertEquals(Arrays.asList(MEMBER, OTHER), lines(list, R.id.TvUser));

        // The long press and its confirmation remove MEMBER, leaving OTHER for the edit screen's
        // delete.
        longPress(list, rows(list).get(0));
        yes();
        rows(list, 1);
        Activity edit = openRow(list, 0);
        edit.findViewById(R.id.Del).performClick();
        yes();
        until("deleted", edit::isFinishing);
        returnTo(main);
        rows(list, 0);
    }

    @Test
    public void addMemberNeedsAnotherRegisteredNumberAndALock() throws Exception {
        fresh(OWNER);
        lock(OWNER, "0011223344AA", "Front");
        Activity add = open(tab(login(OWNER), 2, MemberFragment.class), R.id.Add);
        EditText user = add.findViewById(R.id.EtUser);
        // These three are refused in this order with no wait: a malformed number, the owner's own
        // number, and no lock ticked.
        String[][] tries = {{"1390000", "请输入正确的用户(手机号码)"}, {OWNER, "您输入的是自己的账号"},
                {MEMBER, "最少要分享一把锁"}};
        for (String[] t : tries) {
            user.setText(t[0]);
            add.findViewById(R.id.BtnOk).performClick();
            assertEquals(t[1], latestToast());
        }
        rows(list(add)).get(0).findViewById(R.id.IvDevShare).performClick();
        add.findViewById(R.id.BtnOk).performClick();
        // With a lock ticked the request reaches the cloud, where MEMBER was never registered, and
        // the screen stays open.
        untilToast("你输入的用户名不存在", 10000);
        assertFalse(add.isFinishing());
    }

    @Test
    public void aRejectedEditStaysOpenWithTheChangesForARetry() throws Exception {
        fresh(OWNER, MEMBER);
        lock(OWNER, "0011223344AA", "Front");
        lock(OWNER, "0011223344BB", "Back");
        Activity main = login(OWNER);
        addMember(main, MEMBER, 0);
        ListView list = list(tab(main, 2, MemberFragment.class));
        rows(list, 1);
        Activity edit = openRow(list, 0);
        until("shared locks marked", () -> shared(rowsNow(list(edit)).get(0)));
        rowsNow(list(edit)).get(1).findViewById(R.id.IvDevShare).performClick();
        // Only the next AddOrUpdateMember gets Ret -1; the retry gets the normal answer and closes
        // the screen.
        CloudServer.get().answerNext("AddOrUpdateMember", new JSONObject().put("Ret", -1));
        edit.findViewById(R.id.BtnOk).performClick();
        untilToast("设置失败，请重试。", 10000);
        assertFalse(edit.isFinishing());
        // After the failure both marks are still set, so the retry sends the same changes.
        assertTrue(shared(rowsNow(list(edit)).get(0)) && shared(rowsNow(list(edit)).get(1)));
        edit.findViewById(R.id.BtnOk).performClick();
        until("saved", edit::isFinishing);
    }
}
