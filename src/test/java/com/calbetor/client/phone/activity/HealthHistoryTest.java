/*
 * Tests the signed-in user's three health history lists: drug allergies, past history and family
 * history. All three use the activity_allergic_drug list and name ids. addTo walks the common
 * path: open the list, wait for its seeded entry, open the add screen from the menu, click a
 * preset tag, save, and then open the list again from the intent the add screen starts.
 * addAndDelete adds a swipe delete and checks FamilyActions.history for user 10001 after each
 * step, where the flag 0, 1 or 2 picks allergies, past or family history. Backend actions that
 * tests replace are put back in finally blocks.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.net.Dict;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

import backend.Backend;
import backend.FamilyActions;

/** F8 own drug allergies, F9 own past medical history, F10 own family history. */
@RunWith(RobolectricTestRunner.class)
public class HealthHistoryTest {

    @Before
    public void setUp() throws InterruptedException {
        Flow.signIn();
    }

    private static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.activity_allergic_drug_list);
    }

    /** How many names the list screen holds. */
    private static int held(Activity list) {
        // The list's adapter is wrapped in a HeaderViewListAdapter, so the names are counted on
        // the wrapped adapter, leaving header and footer views out.
        return ((HeaderViewListAdapter) rows(list).getAdapter()).getWrappedAdapter().getCount();
    }

    /** Opens the list screen, waits for the name, adds the default tag picked and saves with the menu item. */
    private static <T extends Activity> T addTo(Class<T> list, String held, int addMenu, int picked, int saveMenu)
            throws InterruptedException {
        T shown = Flow.open(list, new Intent());
        Flow.until(() -> UserInput.row(rows(shown), R.id.activity_allergic_drug_name, held) != null);
        shadowOf(shown).clickMenuItem(addMenu);
        Intent addIntent = Flow.next(shown);
        // Each list starts a different add screen, so the class is read from the intent itself.
        // The cast to an Activity class is unchecked.
        Activity add = Flow.open((Class<? extends Activity>) classOf(addIntent), addIntent);
        ViewGroup tags = (ViewGroup) add.findViewById(R.id.activity_add_drug_flowlayout);
        // Whichever of the two tag layouts the add screen has is used. A screen with neither would
        // throw NullPointerException at the click.
        tags = tags != null ? tags : (ViewGroup) add.findViewById(R.id.activity_add_family_flowlayout);
        tags.getChildAt(picked).performClick();
        shadowOf(add).clickMenuItem(saveMenu);
        // Waiting for the add screen to finish ensures the save's reply came back and the
        // follow-up intent has been started.
        Flow.until(add::isFinishing);
        return Flow.open(list, Flow.next(add));
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // A missing class is rethrown as IllegalStateException, so the helper declares no
            // checked exception.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds, then swipes the new name away again: both reach the server, and the seed stays as it was. */
    private static void addAndDelete(Class<? extends Activity> list, int flag, String held, int addMenu, int picked,
            String name, int saveMenu) throws Exception {
        Activity shown = addTo(list, held, addMenu, picked, saveMenu);
        Flow.until(() -> UserInput.row(rows(shown), R.id.activity_allergic_drug_name, name) != null);
        // The server list's JSON text must hold the seed and then the new name, in that order. For
        // allergies that is ["青霉素","磺胺类"].
        assertEquals("[\"" + held + "\",\"" + name + "\"]", FamilyActions.history("10001", flag).toString());
        UserInput.swipeDelete(rows(shown), name);
        Flow.until(() -> UserInput.row(rows(shown), R.id.activity_allergic_drug_name, name) == null);
        // After the swipe the server list is back to the seed alone, so the delete reached the
        // server.
        assertEquals("[\"" + held + "\"]", FamilyActions.history("10001", flag).toString());
    }

    @Test
    public void ownDrugAllergiesAreSavedFromTheMenuAndDeletedOnTheServer() throws Exception {
        // Flag 0 selects drug allergies. Preset tag index 2 must produce 磺胺类, and saving uses the
        // shared information_menu item.
        addAndDelete(AllergicDrugActivity.class, 0, "青霉素", R.id.allergic_drug_menu_add, 2, "磺胺类",
                R.id.information_menu);
    }

    @Test
    public void ownPastHistoryIsAddedAndDeleted() throws Exception {
        addAndDelete(PastMedicalHistoryActivity.class, 1, "高血压", R.id.past_medical_history_menu_add, 2, "冠心病",
                R.id.information_menu);
    }

    @Test
    public void ownFamilyHistoryIsAddedAndDeleted() throws Exception {
        // The family list reuses the allergy screen's add menu id, and its preset tag index 3 must
        // produce 哮喘.
        addAndDelete(FamilyHistoryActivity.class, 2, "糖尿病", R.id.allergic_drug_menu_add, 3, "哮喘",
                R.id.information_menu);
    }

    @Test
    public void nothingPickedIsNotSavedAndAnEntryGoneFromTheServerStaysListed() throws Exception {
        AddDrugActivity add = Flow.open(AddDrugActivity.class, new Intent());
        shadowOf(add).clickMenuItem(R.id.information_menu);
        // Saving with no tag picked shows a toast and leaves the add screen open.
        assertEquals("未添加药物，请添加!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        FamilyHistoryActivity list = Flow.open(FamilyHistoryActivity.class, new Intent());
        Flow.until(() -> UserInput.row(rows(list), R.id.activity_allergic_drug_name, "糖尿病") != null);
        // With the seed removed on the server, the swipe delete fails. The row must stay listed
        // behind a network toast, and finally appends the seed again for later tests.
        FamilyActions.history("10001", 2).remove(0);
        try {
            UserInput.swipeDelete(rows(list), "糖尿病");
            Flow.until(() -> "网络不给力,请稍候再次!".equals(ShadowToast.getTextOfLatestToast()));
            assertNotNull(UserInput.row(rows(list), R.id.activity_allergic_drug_name, "糖尿病"));
        } finally {
            FamilyActions.history("10001", 2).put("糖尿病");
        }
    }

    @Test
    public void aReplyWithoutHistoryNeitherCrashesNorKeepsReopeningTheAddScreen() throws Exception {
        FamilyHistoryActivity family = Flow.open(FamilyHistoryActivity.class, new Intent());
        PastMedicalHistoryActivity past = Flow.open(PastMedicalHistoryActivity.class, new Intent());
        AllergicDrugActivity drugs = Flow.open(AllergicDrugActivity.class, new Intent());
        Flow.until(() -> held(family) == 1 && held(past) == 1 && held(drugs) == 1);
        // "List" only inside a value: a refresh leaves the lists as they are.
        Backend.Action real = Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_ID, r -> new JSONObject().put("remark", "List"));
        try {
            ((ZrcListView) rows(family)).refresh();
            ((ZrcListView) rows(past)).refresh();
            ((ZrcListView) rows(drugs)).refresh();
            // After the refreshes each list still holds its single seeded entry.
            Flow.idle(500);
            assertEquals(1, held(family));
            assertEquals(1, held(past));
            assertEquals(1, held(drugs));

            // No past history on record: the add screen opens once; backing out of it is the end.
            Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_ID,
                    r -> new JSONObject().put("List", new JSONArray().put(new JSONObject().put("userId", "10001"))));
            PastMedicalHistoryActivity list = Flow.open(PastMedicalHistoryActivity.class, new Intent());
            // Opening the list when the user has no past history starts the add screen on its own.
            Intent addIntent = Flow.next(list);
            AddMedicalHistoryActivity add = Flow.open(AddMedicalHistoryActivity.class, addIntent);
            add.onBackPressed();
            // The add screen's result after back is handed to the list by hand, since Robolectric
            // does not deliver it.
            shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
            Flow.idle(500);
            // No second add screen may start after that result, or the list would keep reopening
            // it.
            assertNull(shadowOf(list).getNextStartedActivity());
        } finally {
            Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_ID, real);
        }
    }

    @Test
    public void aTypedFamilyHistorySavedAgainAfterAFailureIsSentOnce() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        Backend.Action real = Backend.action(Dict.TRS_CODE.SAVE_USER_INFO, r -> {
            sent.add(r.params.optString("familyHistory"));
            // Every save fails with code 1000, so the add screen stays open and the same text can
            // be saved again.
            throw new Backend.Failure("1000", "保存失败");
        });
        try {
            AddFamilyActivity add = Flow.open(AddFamilyActivity.class, new Intent());
            ((EditText) add.findViewById(R.id.activity_add_family_edit_text)).setText("哮喘");
            shadowOf(add).clickMenuItem(R.id.information_menu);
            Flow.until(() -> sent.size() == 1);
            shadowOf(add).clickMenuItem(R.id.information_menu);
            Flow.until(() -> sent.size() == 2);
            // The second request must carry the typed entry once, as ["哮喘"], so the failed first
            // attempt did not leave the text appended twice.
            assertEquals("[\"哮喘\"]", sent.get(1));
        } finally {
            Backend.action(Dict.TRS_CODE.SAVE_USER_INFO, real);
        }
    }
}
