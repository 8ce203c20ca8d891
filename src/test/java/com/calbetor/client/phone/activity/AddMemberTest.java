/*
 * Drives the family-member screens (add, field-by-field edit, and the allergy lists) and checks
 * two things: the server's copy of the member and the UserDao row kept on the device. Each test
 * signs in, opens screens through Flow and fills them through UserInput. It then reads the member
 * back through FamilyActions. The JSONObject that FamilyActions.member returns is polled after
 * later edits and written to directly, so the tests treat it as the backend's live record. Members
 * created here end with parentId set to -1 on that record.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.net.Dict;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.AccountActions;
import backend.Backend;
import backend.FamilyActions;

/** F5 adding a member, F6 editing a member field by field, F7 a member's history lists. */
@RunWith(RobolectricTestRunner.class)
public class AddMemberTest {

    /**
     * Application context, used only to build UserDao instances that read the local user table.
     */
    private Context app;

    /**
     * Every test starts from a signed-in session. The context is taken afterwards, from the
     * application Robolectric has built.
     */
    @Before
    public void setUp() throws InterruptedException {
        Flow.signIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** Picks default tags by index and types one more, then saves (AddTagActivity). */
    private static void tags(AddTagActivity screen, String typed, int... picked) throws InterruptedException {
        // Default tags are children of the flow layout in display order, so each index picks that
        // default. An empty typed string adds nothing: the first test picks index 0 with "" and
        // expects exactly one drug on the server.
        ViewGroup defaults = (ViewGroup) screen.findViewById(R.id.activity_add_drug_flowlayout);
        for (int i : picked) {
            defaults.getChildAt(i).performClick();
        }
        ((EditText) screen.findViewById(R.id.activity_add_drug_edit_text)).setText(typed);
        // Saving comes last, so both the picked defaults and the typed text are included.
        shadowOf(screen).clickMenuItem(R.id.save_tag_menu);
    }

    /** Opens a member for editing as the archive's header does, once the list stored its row. */
    private AddMemberActivity edit(String id) throws InterruptedException {
        // The family list is what writes the member's row locally. The edit screen is opened only
        // after UserDao can find that row by userId.
        Flow.open(FamilyMembersActivity.class, new Intent());
        Flow.until(() -> new UserDao(app).findByKey("userId", id) != null);
        // Opened with the member's id and a change extra, which the add tests do not pass. The
        // oneself test passes personal as that extra instead.
        return Flow.open(AddMemberActivity.class, new Intent().putExtra("userId", id).putExtra("change", "chage"));
    }

    /** The id of the member with this name, as the family list stores it. */
    private String stored(String name) throws InterruptedException {
        // A one-element array, because the lambda may only capture effectively final locals but
        // must carry the found id back out.
        String[] id = new String[1];
        Flow.open(FamilyMembersActivity.class, new Intent());
        Flow.until(() -> {
            for (User user : new UserDao(app).findAll()) {
                // Every row is scanned, and a non-matching row keeps the earlier value. If several
                // rows share the name, the last match in findAll's order wins.
                id[0] = name.equals(user.getRealName()) ? String.valueOf(user.getUserId()) : id[0];
            }
            // The condition holds only once some row matched, so a name that never gets stored
            // keeps it false.
            return id[0] != null;
        });
        return id[0];
    }

    @Test
    public void aNewMemberReachesTheServerWithEveryFieldAndShowsInTheList() throws Exception {
        // The list starts the add screen from its menu. The start intent is kept so the add
        // screen's result can later be delivered against it.
        FamilyMembersActivity list = Flow.open(FamilyMembersActivity.class, new Intent());
        shadowOf(list).clickMenuItem(R.id.allergic_drug_menu_add);
        Intent start = Flow.next(list);
        AddMemberActivity add = Flow.open(AddMemberActivity.class, start);
        UserInput.type(add, R.id.member_name_ll, "张小明");
        UserInput.choose(add, R.id.member_sex_ll, 0);
        UserInput.date(add, R.id.member_birthday_ll, 2015, 5, 20);
        UserInput.place(add, R.id.member_place_ll, 2, 1, 1);
        UserInput.street(add, 1);
        UserInput.type(add, R.id.member_hight_ll, "110");
        UserInput.type(add, R.id.member_weight_ll, "19");
        UserInput.type(add, R.id.member_phone_ll, "13600000009");
        UserInput.choose(add, R.id.relationship, 0);
        UserInput.photo(add, R.id.member_head_ll);
        Flow.click(add.findViewById(R.id.member_allergy_ll));
        AddTagActivity drugs = Flow.open(AddTagActivity.class, Flow.next(add));
        // Allergy drugs get only default index 0 and no typed text. Allergy items get only the
        // typed tag. This is why the server shows one entry in each list.
        tags(drugs, "", 0);
        Flow.click(add.findViewById(R.id.member_allergy_items_ll));
        AddTagActivity items = Flow.open(AddTagActivity.class, Flow.next(add));
        tags(items, "芒果");

        // After the save finishes the screen, the result is handed to the list by hand, because
        // the shadow activity does not route it on its own.
        shadowOf(add).clickMenuItem(R.id.information_menu);
        Flow.until(add::isFinishing);
        shadowOf(list).receiveResult(start, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        ListView rows = (ListView) list.findViewById(R.id.family_members_list);
        // The row label is the name followed by the chosen relationship in parentheses.
        Flow.until(() -> UserInput.row(rows, R.id.member_name, "张小明 (儿子)") != null);

        String id = stored("张小明");
        JSONObject member = FamilyActions.member(id);
        // The server fields are joined with | in a fixed order. Sex choice 0 is stored as 1. The
        // date typed as 2015, 5, 20 lands as 2015-05-20, with the month taken as given. The place
        // and street picks fill province, city, district, communityId and community.
        assertEquals("1|2015-05-20|广东省|深圳市|南山区|440305|粤海街道|110|19|13600000009|儿子",
                String.join("|", member.optString("sex"), member.optString("birthday"), member.optString("province"),
                        member.optString("city"), member.optString("district"), member.optString("communityId"),
                        member.optString("community"), member.optString("height"), member.optString("weight"),
                        member.optString("contactInfo"), member.optString("parentTag")));
        // Only the upload prefix of the head URL is fixed; the rest is not checked.
        assertTrue(member.optString("head").startsWith("http://127.0.0.1:18080/dronline/upload/"));
        // History flag 0 holds the allergy drugs and flag 3 the allergy items.
        assertEquals("[\"青霉素\"]", FamilyActions.history(id, 0).toString());
        assertEquals("[\"芒果\"]", FamilyActions.history(id, 3).toString());
        member.put("parentId", -1);
    }

    @Test
    public void aTagDeletedBeforeTheMemberIsSavedIsNotSaved() throws Exception {
        // Opened with an empty intent, so no list waits for the result. The member is found
        // afterwards by name through stored.
        AddMemberActivity add = Flow.open(AddMemberActivity.class, new Intent());
        UserInput.type(add, R.id.member_name_ll, "吴十");
        UserInput.choose(add, R.id.member_sex_ll, 1);
        UserInput.date(add, R.id.member_birthday_ll, 2010, 1, 2);
        UserInput.place(add, R.id.member_place_ll, 1, 0, 2);
        Flow.click(add.findViewById(R.id.member_allergy_items_ll));
        AddTagActivity items = Flow.open(AddTagActivity.class, Flow.next(add));
        // One default (index 0) plus the typed tag are saved. The tag screen then starts
        // ListShowActivity, which shows them both.
        tags(items, "芒果", 0);
        ListShowActivity shown = Flow.open(ListShowActivity.class, Flow.next(items));
        ListView rows = (ListView) shown.findViewById(R.id.activity_allergic_drug_list);
        Flow.until(() -> UserInput.row(rows, R.id.activity_allergic_drug_name, "芒果") != null);
        // The typed tag is swiped away before the member itself is saved. Of the two tags, only
        // the default one may reach the server.
        UserInput.swipeDelete(rows, "芒果");
        shown.finish();

        shadowOf(add).clickMenuItem(R.id.information_menu);
        Flow.until(add::isFinishing);
        String id = stored("吴十");
        assertEquals("[\"花粉\"]", FamilyActions.history(id, 3).toString());
        FamilyActions.member(id).put("parentId", -1);
    }

    @Test
    public void eachEditPostsAtOnceAndLandsOnThatMember() throws Exception {
        // The member is created directly on the backend under account 10001. The account's own
        // weight is recorded so the test can prove that member edits never land on the account.
        String id = FamilyActions.addMember("10001", "孙八");
        String ownWeight = AccountActions.user("10001").optString("weight");
        AddMemberActivity edit = edit(id);
        // Read once before any edit. Later checks poll this same object as the edit replies update
        // it.
        JSONObject member = FamilyActions.member(id);
        // Each edit's reply is in before the next, as a user waits: a late reply stores its older copy.
        UserInput.type(edit, R.id.member_name_ll, "孙小八");
        // The name edit must be in the local row before the weight is typed.
        Flow.until(() -> "孙小八".equals(new UserDao(app).findByKey("userId", id).getRealName()));
        UserInput.type(edit, R.id.member_weight_ll, "30");
        Flow.until(() -> "30".equals(new UserDao(app).findByKey("userId", id).getWeight()));
        // Changing the place fills community on the server copy. The street is picked only once
        // that has happened.
        UserInput.place(edit, R.id.member_place_ll, 0, 0, 3);
        Flow.until(() -> member.has("community"));
        UserInput.street(edit, 1);
        UserInput.photo(edit, R.id.member_head_ll);
        // Head and street arrive in separate replies, so the test waits for both before asserting.
        Flow.until(() -> member.optString("head").startsWith("http") && "万寿路街道".equals(member.optString("community")));

        assertEquals("孙小八|30|北京市|海淀区|110108", String.join("|", member.optString("realName"),
                member.optString("weight"), member.optString("province"), member.optString("district"),
                member.optString("communityId")));
        // The account's weight is unchanged after the member's weight was set to 30.
        assertEquals(ownWeight, AccountActions.user("10001").optString("weight"));
        // The local row's head must catch up with the server's head before the row is compared
        // field by field.
        Flow.until(() -> member.optString("head").equals(new UserDao(app).findByKey("userId", id).getHead()));
        User row = new UserDao(app).findByKey("userId", id);
        assertEquals("孙小八|30|" + member.optString("head"), row.getRealName() + "|" + row.getWeight() + "|" + row.getHead());

        // Back is pressed with a null event. The result intent then carries the member's id as a
        // long, which is why the string id is parsed before comparing.
        edit.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(Long.parseLong(id), shadowOf(edit).getResultIntent().getLongExtra("userId", 0));
        member.put("parentId", -1);
    }

    @Test
    public void oneselfKeepsTheLoginPhoneHasNoRelationAndEditsLandOnTheAccount() throws Exception {
        // The personal extra with the account's own id opens the screen on oneself.
        AddMemberActivity own = Flow.open(AddMemberActivity.class,
                new Intent().putExtra("userId", "10001").putExtra("change", "personal"));
        assertEquals(View.GONE, own.findViewById(R.id.relationship).getVisibility());
        // For oneself, the phone field is disabled and shows the login phone, and the relationship
        // row is hidden.
        assertTrue(!own.findViewById(R.id.member_phone_ll).isEnabled());
        assertEquals("13800000001", ((TextView) own.findViewById(R.id.member_phone)).getText().toString());
        // The finally block puts back a fixed height of 172 even if a wait fails, because account
        // 10001 is shared by every test.
        try {
            UserInput.type(own, R.id.member_hight_ll, "175");
            // The edit must reach both the server account and the local row for 10001.
            Flow.until(() -> "175".equals(AccountActions.user("10001").optString("height")));
            Flow.until(() -> "175".equals(new UserDao(app).findByKey("userId", "10001").getHeight()));
        } finally {
            AccountActions.user("10001").put("height", "172");
        }
    }

    @Test
    public void aMembersListsGrowAndShrinkPerFlagThroughTheSwipe() throws Exception {
        String id = FamilyActions.addMember("10001", "周九");
        AddMemberActivity edit = edit(id);
        Flow.click(edit.findViewById(R.id.member_allergy_items_ll));
        AddTagActivity add = Flow.open(AddTagActivity.class, Flow.next(edit));
        // The title shows that the items list opened (flag 3).
        assertEquals("您的过敏物品", ((TextView) add.findViewById(R.id.type_name)).getText().toString());
        tags(add, "芒果", 0);
        ListShowActivity shown = Flow.open(ListShowActivity.class, Flow.next(add));
        ListView rows = (ListView) shown.findViewById(R.id.activity_allergic_drug_list);
        // Two rows: the picked default plus the typed tag. The server list holds the same two, in
        // that order.
        Flow.until(() -> rows.getAdapter().getCount() == 2 && UserInput.row(rows, R.id.activity_allergic_drug_name, "芒果") != null);
        assertEquals("[\"花粉\",\"芒果\"]", FamilyActions.history(id, 3).toString());

        // A swipe deletes on the server at once, with no separate save.
        UserInput.swipeDelete(rows, "芒果");
        Flow.until(() -> UserInput.row(rows, R.id.activity_allergic_drug_name, "芒果") == null);
        assertEquals("[\"花粉\"]", FamilyActions.history(id, 3).toString());

        // More are added to what is held; the held ones come preselected and are not sent again.
        shadowOf(shown).clickMenuItem(R.id.allergic_drug_menu_add);
        AddTagActivity more = Flow.open(AddTagActivity.class, Flow.next(shown));
        // The tag already held is the first default child and has no click listener, so it cannot
        // be picked or sent again.
        View held = ((ViewGroup) more.findViewById(R.id.activity_add_drug_flowlayout)).getChildAt(0);
        assertTrue(!held.hasOnClickListeners());
        // Picking default index 1 adds one tag beside the held one. The drug list (flag 0) stays
        // empty.
        tags(more, "", 1);
        Flow.open(ListShowActivity.class, Flow.next(more));
        assertEquals("[\"花粉\",\"尘螨\"]", FamilyActions.history(id, 3).toString());
        assertEquals("[]", FamilyActions.history(id, 0).toString());
        FamilyActions.member(id).put("parentId", -1);
    }

    @Test
    public void aMemberWhoseHeadFailsToUploadClosesTheScreenAndKeepsTheOnlyDistrictOfItsCity() throws Exception {
        AddMemberActivity add = Flow.open(AddMemberActivity.class, new Intent());
        UserInput.type(add, R.id.member_name_ll, "冯十二");
        UserInput.choose(add, R.id.member_sex_ll, 0);
        UserInput.date(add, R.id.member_birthday_ll, 2012, 3, 4);
        // Place picks 5, 0, 0 choose a city with a single district, and that district fills the
        // field without a further choice.
        UserInput.place(add, R.id.member_place_ll, 5, 0, 0);
        assertEquals("台湾\t台北市\t中正区", ((TextView) add.findViewById(R.id.member_place)).getText().toString());
        // photo returns the crop intent. Its output URI must differ from the fixed DCIM head path.
        Intent crop = UserInput.photo(add, R.id.member_head_ll);
        assertNotEquals(Uri.fromFile(new File("/sdcard/DCIM/head.jpg")), crop.getParcelableExtra("output"));

        // Backend.action swaps in a handler for UPT_USER_INFO that always fails and returns the
        // previous handler. The finally block puts that handler back so later tests post normally.
        Backend.Action real = Backend.action(Dict.TRS_CODE.UPT_USER_INFO, r -> {
            throw new Backend.Failure("1011", "上传失败");
        });
        try {
            shadowOf(add).clickMenuItem(R.id.information_menu);
            Flow.until(add::isFinishing);
        } finally {
            Backend.action(Dict.TRS_CODE.UPT_USER_INFO, real);
        }
        // The add still succeeds and closes the screen. Only the head upload fails, which the last
        // toast reports.
        assertEquals("添加成功,头像上传失败!", ShadowToast.getTextOfLatestToast());
        JSONObject member = FamilyActions.member(stored("冯十二"));
        // The single district is stored together with its community id.
        assertEquals("中正区|710101", member.optString("district") + "|" + member.optString("communityId"));
        member.put("parentId", -1);
    }

    @Test
    public void aTypedTagSavedAgainWhileOnItsWayIsSentOnce() throws Exception {
        String id = FamilyActions.addMember("10001", "褚十三");
        AddTagActivity add = Flow.open(AddTagActivity.class, new Intent().putExtra("userId", id).putExtra("flag", 3));
        // The typed tag is saved once by tags, then saved again at once while that save may still
        // be in progress.
        tags(add, "芒果");
        shadowOf(add).clickMenuItem(R.id.save_tag_menu);
        Flow.until(add::isFinishing);
        // The result lists the typed tag only once, even though save was clicked twice.
        assertEquals("[\"芒果\"]", shadowOf(add).getResultIntent().getStringExtra("getDrugNames"));
        FamilyActions.member(id).put("parentId", -1);
    }
}
