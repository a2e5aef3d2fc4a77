package com.zennevex.smartlock;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennevex.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static com.zennevex.smartlock.RecordKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Members: sharing one's locks with other registered users, who then use them. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
    static final String OWNER = "13800000001", MEMBER = "13900000002", OTHER = "13900000003";

    private static boolean shared(View row) {
        ImageView iv = row.findViewById(R.id.IvDevShare);
        return shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.shebei_list_turnon;
    }

    /** Members tab → Add: shares the locks of those rows with the user; back on the members tab. */
    private static void addMember(Activity main, String user, int... lockRows) throws Exception {
        Activity add = open(tab(main, 2, MemberFragment.class), R.id.Add);
        ((EditText) add.findViewById(R.id.EtUser)).setText(user);
        for (int i : lockRows) rows(list(add)).get(i).findViewById(R.id.IvDevShare).performClick();
        add.findViewById(R.id.BtnOk).performClick();
        until("shared", add::isFinishing);
        back(main);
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
        ((EditText) add.findViewById(R.id.EtUser)).setText(MEMBER);
        rows(list(add)).get(0).findViewById(R.id.IvDevShare).performClick();
        add.findViewById(R.id.BtnOk).performClick();
        until("shared", add::isFinishing);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        back(main);
        ListView list = list(members);
        rows(list, 1);
        assertEquals(Arrays.asList(MEMBER), lines(list, R.id.TvUser));
        tap(list, rows(list).get(0));
        Activity edit = AppDriver.next(3000);
        until("shared locks marked", () -> shared(rowsNow(list(edit)).get(0)));
        assertFalse(shared(rowsNow(list(edit)).get(1)));
        rowsNow(list(edit)).get(0).findViewById(R.id.IvDevShare).performClick();
        rowsNow(list(edit)).get(1).findViewById(R.id.IvDevShare).performClick();
        edit.findViewById(R.id.BtnOk).performClick();
        AppDriver.idle(500);

        main.findViewById(R.id.LayoutLogout).performClick();
        Activity mine = typeLogin(AppDriver.next(3000), MEMBER);
        GridView grid = mine.findViewById(R.id.GridView);
        until("shared lock in the grid", () -> rowsNow(grid).size() == 1);
        View cell = rowsNow(grid).get(0);
        assertEquals("Back", text(cell, R.id.TvName));
        unlock(open(cell, R.id.LayoutUnLock));
        assertEquals("开锁成功", ShadowToast.getTextOfLatestToast());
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

        longPress(list, rows(list).get(0));
        yes();
        rows(list, 1);
        tap(list, rows(list).get(0));
        Activity edit = AppDriver.next(3000);
        edit.findViewById(R.id.Del).performClick();
        yes();
        until("deleted", edit::isFinishing);
        back(main);
        rows(list, 0);
    }

    @Test
    public void addMemberNeedsAnotherRegisteredNumberAndALock() throws Exception {
        fresh(OWNER);
        lock(OWNER, "0011223344AA", "Front");
        Activity add = open(tab(login(OWNER), 2, MemberFragment.class), R.id.Add);
        EditText user = add.findViewById(R.id.EtUser);
        String[][] tries = {{"1390000", "请输入正确的用户(手机号码)"}, {OWNER, "您输入的是自己的账号"},
                {MEMBER, "最少要分享一把锁"}};
        for (String[] t : tries) {
            user.setText(t[0]);
            add.findViewById(R.id.BtnOk).performClick();
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
        rows(list(add)).get(0).findViewById(R.id.IvDevShare).performClick();
        add.findViewById(R.id.BtnOk).performClick();
        until("unknown user", () -> "你输入的用户名不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }
}
