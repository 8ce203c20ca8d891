/*
 * Covers the family member list and member archives against the test Backend. FamilyActions lets
 * tests add members, change a member's parent, and check what the server holds. setUp signs in
 * before every test. Rows are found by their "name (relation)" label, and clicks go to the
 * family_layout inside each row. Tapping a member stores its id under cacheUserId, and the archive
 * screen reads that key to decide whose archive it shows. Members also land in the local UserDao
 * table, which tests check after deletes and failed replies.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.utils.PrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.FamilyActions;

/** F1 a member's archive, F2 the family list, F3 switching to a member, F4 deleting one. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMembersTest {

    private Context app;

    @Before
    public void setUp() throws InterruptedException {
        Flow.signIn();
        // The application context is kept for UserDao and PrefUtil checks made outside any screen.
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View member(FamilyMembersActivity list, String label) {
        // UserInput.row gives null when no row has the label, and this helper passes that null on,
        // so tests can wait for a row to appear or disappear.
        View row = UserInput.row((ListView) list.findViewById(R.id.family_members_list), R.id.member_name, label);
        return row == null ? null : row.findViewById(R.id.family_layout);
    }

    private static FamilyMembersActivity list(String label) throws InterruptedException {
        FamilyMembersActivity list = Flow.open(FamilyMembersActivity.class, new Intent());
        // Waiting for the label ensures the family reply has been rendered before the caller looks
        // up rows.
        Flow.until(() -> member(list, label) != null);
        return list;
    }

    @Test
    public void archiveShowsOneselfWithTheTwoRecordTabsAndEachGuideOnce() throws Exception {
        // As on a fresh install: the only stored user is oneself, stored by the sign-in.
        new UserDao(app).dropTable();
        // Signing in again after the drop stores oneself once more, so the archive has a user to
        // show.
        Flow.signIn();
        FamilyArchivesActivity archive = Flow.open(FamilyArchivesActivity.class, new Intent());
        assertEquals("张明", text(archive, R.id.activity_name));
        // The archive opens with a guide dialog, and clicking its add button must dismiss it.
        Dialog family = ShadowDialog.getLatestDialog();
        family.findViewById(R.id.dialog_guide_add).performClick();
        assertFalse(family.isShowing());

        ViewPager pager = (ViewPager) archive.findViewById(R.id.family_viewpager);
        assertEquals("咨询记录", pager.getAdapter().getPageTitle(0));
        assertEquals("个人病历", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        // Moving to the second tab shows the medical-record guide. After it is dismissed,
        // switching away and back must not show a new dialog, so the latest dialog is still the
        // same instance.
        Dialog medical = ShadowDialog.getLatestDialog();
        assertNotNull(medical.findViewById(R.id.dialog_guide_medical));
        medical.findViewById(R.id.dialog_guide_medical).performClick();
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertSame(medical, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theFamilyIsListedAndATapOpensThatMembersArchive() throws Exception {
        FamilyMembersActivity list = list("张小雨 (女儿)");
        assertNotNull(member(list, "张明 (本人)"));
        assertNotNull(member(list, "王秀兰 (母亲)"));
        // The list reply also stores members locally, so id 10102 is found in UserDao.
        assertNotNull(new UserDao(app).findByKey("userId", "10102"));

        member(list, "张小雨 (女儿)").performClick();
        Intent archive = Flow.next(list);
        // The tap stores the member's id as cacheUserId before the archive starts, and the opened
        // archive shows that member's name.
        assertEquals(10101, PrefUtil.getLong(app, "cacheUserId"));
        FamilyArchivesActivity shown = Flow.open(FamilyArchivesActivity.class, archive);
        assertEquals("张小雨", text(shown, R.id.activity_name));
    }

    @Test
    public void aLongPressDeletesAMemberButNeverOneself() throws Exception {
        String id = FamilyActions.addMember("10001", "赵六");
        FamilyMembersActivity list = list("赵六 (儿子)");
        member(list, "张明 (本人)").performLongClick();
        // A long press on oneself opens no dialog, so the user can never delete their own entry.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        member(list, "赵六 (儿子)").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until(() -> member(list, "赵六 (儿子)") == null);
        // Confirming deletes the member on the server, where FamilyActions.member gives null, and
        // also from the local table.
        assertNull(FamilyActions.member(id));
        assertNull(new UserDao(app).findByKey("userId", id));
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheMember() throws Exception {
        String id = FamilyActions.addMember("10001", "钱七");
        FamilyMembersActivity list = list("钱七 (儿子)");
        // Meanwhile the member left this account (deleted on another phone).
        FamilyActions.member(id).put("parentId", -1);
        member(list, "钱七 (儿子)").performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A fixed idle is used instead of a wait because the expected outcome is that nothing
        // changes. The member stays in the list and in the local table.
        Flow.idle(1500);
        assertNotNull(member(list, "钱七 (儿子)"));
        assertNotNull(new UserDao(app).findByKey("userId", id));
    }

    @Test
    public void twoMembersDeletedBeforeTheRepliesGoAndNoArchiveOpens() throws Exception {
        FamilyActions.addMember("10001", "孙八");
        FamilyActions.addMember("10001", "周九");
        FamilyMembersActivity list = list("周九 (儿子)");
        // Idling first lets the list settle, so the views captured next are the ones the touch
        // events reach.
        Flow.idle(1000);
        View first = member(list, "孙八 (儿子)");
        View second = member(list, "周九 (儿子)");
        // A finger held on the row: the delete dialog, and no tap when it lifts.
        long t = SystemClock.uptimeMillis();
        // The down and up events share the start time t, so they form one gesture. The one-second
        // idle between them lets the long press fire before the release.
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Flow.idle(1000);
        first.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Flow.idle(100);
        assertNull(shadowOf(list).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second delete is confirmed without waiting for the first reply. Both rows must go
        // while oneself and the other member stay.
        second.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until(() -> member(list, "孙八 (儿子)") == null && member(list, "周九 (儿子)") == null);
        assertNotNull(member(list, "张明 (本人)"));
        assertNotNull(member(list, "张小雨 (女儿)"));
    }

    @Test
    public void aReplyWithoutTheListKeepsTheMembersShownAndStored() throws Exception {
        FamilyMembersActivity list = list("张小雨 (女儿)");
        // Backend.action returns the action it replaces, which is restored in finally. The stub
        // answers with an empty userList, and that reply must not clear the members shown or
        // stored.
        Backend.Action real = Backend.action(Dict.TRS_CODE.FIND_USER_FAMILY_LIST, r -> new JSONObject().put("userList", new JSONArray()));
        try {
            list.refresh();
            Flow.idle(500);
        } finally {
            Backend.action(Dict.TRS_CODE.FIND_USER_FAMILY_LIST, real);
        }
        assertNotNull(member(list, "张小雨 (女儿)"));
        assertNotNull(new UserDao(app).findByKey("userId", "10101"));
    }

    @Test
    public void theBlankHeaderOfAMemberNotStoredOpensNothing() throws Exception {
        // No member with id 10199 is stored locally, so the archive header is blank. Tapping its
        // parent view must start nothing.
        PrefUtil.putLong(app, "cacheUserId", 10199L);
        FamilyArchivesActivity archive = Flow.open(FamilyArchivesActivity.class, new Intent());
        Flow.click((View) archive.findViewById(R.id.head).getParent());
        assertNull(shadowOf(archive).getNextStartedActivity());
    }
}
