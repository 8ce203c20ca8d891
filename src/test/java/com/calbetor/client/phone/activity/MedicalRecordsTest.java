/*
 * Tests the medical-record screens — the own list, a family member's archive tab, the add and edit
 * form, checkup details and photo enlargement — against the backend, with a media content provider
 * registered for gallery picks. Static helpers are used by other tests too: save posts a record as
 * the add screen would, row scrolls a list until some row shows a text, holds searches the adapter
 * items, archive opens a family archive and returns one of its fragment tabs, and records(from,
 * to) builds a server page. Tests that swap a backend action restore it in finally. Several tests
 * count records as the adapter count minus two, the rows it reports besides the records.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.calbetor.client.phone.fragment.MyMedicalRecordFragment;
import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.devicelayer.activity.MediaStoreProvider;
import com.zenmebex.common.devicelayer.activity.PhotoPickTest;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.PrefUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import zrc.widget.ZrcListView;

import backend.Backend;
import backend.FamilyActions;

/** R1 records lists, R2 add, R3 edit, R4 delete, R5 checkup, R10 enlarge. */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordsTest {

    /**
     * An already uploaded photo URL; a record saved with it must keep exactly this URL through an
     * edit.
     */
    static final String PHOTO = "http://www.clinic-portal.example/app/v1/android/images/record_5002_1.png";

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        // Registers MediaStoreProvider under the MediaStore authority so PhotoPickTest's gallery
        // picks resolve to image rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Saves a record on the server as the add screen does. */
    static void save(String userId, String content, String... photos) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("userId", userId);
        data.put("content", content);
        // Photos go to the server as a JSONArray of URLs; with no photos given it is an empty
        // array.
        data.put("photo", new JSONArray(Arrays.asList(photos)));
        ServerLayerTest.Outcome out = new ServerLayerTest.Outcome();
        // Goes through the same network layer as the app; await blocks until the reply and the
        // assertion prints its message on failure.
        NetAccess.postForJSONResult("saveUserHealthRecords.action", data, out, true);
        assertTrue(out.await().message, out.success);
    }

    /** Scrolls the list until a row shows this text and returns the row, or null. */
    static View row(ListView list, String text) throws InterruptedException {
        // Each step moves the first visible position by one less than the visible children, so
        // windows overlap by a row; Math.max keeps the step at least 1. With 6 children shown,
        // windows start at 0, 5, 10 and so on until the count is passed.
        for (int first = 0; first < list.getCount(); first += Math.max(1, list.getChildCount() - 1)) {
            list.setSelection(first);
            // Lets the list lay out its children for the new selection before they are searched.
            Flow.idle(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        // Depth-first search: a TextView matches only on exactly this text, a ViewGroup matches
        // when any descendant does, and any other view never matches.
        if (view instanceof TextView) {
            // contentEquals compares with the CharSequence directly, so styled text is compared by
            // its characters.
            return text.contentEquals(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the list holds a record with this text. */
    static boolean holds(ListView list, String content) {
        // Reads adapter items rather than views, so it finds records scrolled off screen; items
        // that are not UserRecords, such as the extra rows, are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof UserRecords && ((UserRecords) item).getContent().equals(content)) {
                return true;
            }
        }
        return false;
    }

    /** The family archive of the cached member (or of oneself): a tab of its pager. */
    static <T extends Fragment> T archive(Class<T> tab) throws Exception {
        FamilyArchivesActivity archive = Flow.open(FamilyArchivesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FamilyArchivesActivity.class));
        // Returns the first fragment of the requested class the activity's manager holds; the tab
        // has to be attached by the time Flow.open returns.
        for (Fragment f : archive.getFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return tab.cast(f);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static ZrcListView list(View screen) {
        return (ZrcListView) screen.findViewById(R.id.my_medical_records_list);
    }

    private static MyMedicalRecordActivity records() throws Exception {
        return Flow.open(MyMedicalRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyMedicalRecordActivity.class));
    }

    @Test
    public void ownRecordsShowTextOrCheckup() throws Exception {
        MyMedicalRecordActivity screen = records();
        ListView list = list(screen.getWindow().getDecorView());
        View own = row(list, "头痛三天，服用布洛芬后缓解");
        assertEquals("16/06/10", ((TextView) own.findViewById(R.id.record_doctor_year)).getText().toString());
        assertEquals("09:20", ((TextView) own.findViewById(R.id.record_doctor_time)).getText().toString());
        assertEquals(View.VISIBLE, own.findViewById(R.id.photo).getVisibility());
        View checkup = row(list, "体检信息");
        assertEquals(View.VISIBLE, checkup.findViewById(R.id.record_ima).getVisibility());
        assertNotNull(row(list, "季节性过敏，打喷嚏流鼻涕"));
        assertEquals(View.GONE, screen.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void aRefreshReplyWithoutTheListKeepsTheRows() throws Exception {
        ListView list = list(records().getWindow().getDecorView());
        Flow.until(() -> holds(list, "季节性过敏，打喷嚏流鼻涕"));
        // Replaces the list action with a reply that has a remark but no List key, to check the
        // refresh keeps the rows it has.
        Backend.Action real = Backend.action(Dict.TRS_CODE.FIND_USER_HEALTH_RECORDS, r -> new JSONObject().put("remark", "List"));
        try {
            ((ZrcListView) list).refresh();
            // Gives the refresh time to finish before the rows are checked again; the real action
            // is back by then.
            Flow.idle(500);
        } finally {
            Backend.action(Dict.TRS_CODE.FIND_USER_HEALTH_RECORDS, real);
        }
        assertTrue(holds(list, "季节性过敏，打喷嚏流鼻涕"));
    }

    @Test
    public void memberWithoutRecordsSeesEmptyViewThenPagesOnScroll() throws Exception {
        // Selects member 10102 for the archive; that member starts with no records, so no_data is
        // shown.
        PrefUtil.putLong(RuntimeEnvironment.getApplication(), "cacheUserId", 10102L);
        MyMedicalRecordFragment tab = archive(MyMedicalRecordFragment.class);
        ListView list = list(tab.getView());
        Flow.until(() -> tab.getView().findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

        // Eleven records, one more than the ten the first load shows, so the eleventh only arrives
        // when scrolling reaches the end.
        for (int i = 1; i <= 11; i++) {
            save("10102", "复诊记录" + i);
        }
        // Reloads the tab for this member so the new records replace the empty view.
        tab.refreshData("10102");
        Flow.until(() -> list.getAdapter().getCount() - 2 == 10);
        // Reaching the last row makes the list ask for the next page, bringing the count to
        // eleven.
        list.smoothScrollToPosition(list.getCount() - 1);
        Flow.until(() -> list.getAdapter().getCount() - 2 == 11);
        assertNotNull(row(list, "复诊记录1"));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void addRecordWithGalleryPhotoAndDoctor() throws Exception {
        MyMedicalRecordActivity records = records();
        shadowOf(records).clickMenuItem(R.id.allergic_drug_menu_add);
        Intent addIntent = Flow.next(records);
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class, addIntent);

        ((EditText) add.findViewById(R.id.editText1)).setText("  咳嗽一周，夜间加重 ");
        // image adds a picture to the gallery and returns its local path; pickFromGallery then
        // picks that one photo.
        String picked = PhotoPickTest.image("cough.jpg");
        PhotoPickTest.pickFromGallery(add, 1);
        // Two cells: the picked photo and the add tile.
        assertEquals(2, ((GridView) add.findViewById(R.id.gridView1)).getAdapter().getCount());

        Flow.click(add.findViewById(R.id.doctor_name));
        Intent pick = Flow.next(add);
        assertEquals(DoctorListActivity.class.getName(), pick.getComponent().getClassName());
        // The doctor list reports its choice through realName and doctorId extras, which the form
        // keeps for the save.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("realName", "王建国").putExtra("doctorId", "20001"));

        shadowOf(add).clickMenuItem(R.id.information_menu);
        Flow.until(add::isFinishing);
        assertEquals(add.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Hands the add screen's result back to the list screen as the system would, which makes
        // it reload.
        shadowOf(records).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        ListView list = list(records.getWindow().getDecorView());
        Flow.until(() -> holds(list, "咳嗽一周，夜间加重"));
        // Position 0 is not a record, so the newly saved record is read at position 1.
        UserRecords saved = (UserRecords) list.getAdapter().getItem(1);
        assertEquals("王建国", saved.getDoctorName());
        assertEquals("20001", saved.getDoctorId());
        assertEquals(1, saved.getPhotos().size());
        // The saved photo is the copy uploaded to the test server, not the local path of the
        // picked file.
        assertTrue(saved.getPhotos().get(0), saved.getPhotos().get(0).startsWith("http://127.0.0.1:18080/dronline/upload/"));
        assertFalse(saved.getPhotos().contains(picked));
    }

    @Test
    public void emptyFormIsRefusedAndFailedUploadKeepsTheForm() throws Exception {
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        ((EditText) add.findViewById(R.id.editText1)).setText("   ");
        // Text of only spaces and no photos is refused with a toast and the form stays open.
        shadowOf(add).clickMenuItem(R.id.information_menu);
        Flow.idle(300);
        assertEquals("没有保存任何资料，请输入需要文字或上传图片！", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // The server refuses the upload (the session has ended): the form stays as it was.
        PhotoPickTest.image("rash.jpg");
        PhotoPickTest.pickFromGallery(add, 1);
        ServerLayerTest.Outcome out = new ServerLayerTest.Outcome();
        // Logging out on the server ends the session, so the photo upload made when saving is
        // refused.
        NetAccess.postForJSONResult("logout.action", new HashMap<String, String>(), out, true);
        out.await();
        shadowOf(add).clickMenuItem(R.id.information_menu);
        Flow.until(() -> "图片上传失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void editSelfEnteredRecordKeepsUploadedPhotos() throws Exception {
        save("10001", "腰痛，久坐后加重", PHOTO);
        MyMedicalRecordFragment tab = archive(MyMedicalRecordFragment.class);
        // Tapping the record opens the form in edit mode, filled with its text and its uploaded
        // photo.
        row(list(tab.getView()), "腰痛，久坐后加重").findViewById(R.id.my_record).performClick();
        Intent editIntent = Flow.next(tab.getActivity());
        AddMedicalRecordsActivity edit = Flow.open(AddMedicalRecordsActivity.class, editIntent);
        EditText text = (EditText) edit.findViewById(R.id.editText1);
        assertEquals("腰痛，久坐后加重", text.getText().toString());
        // The existing photo plus the add tile.
        assertEquals(2, ((GridView) edit.findViewById(R.id.gridView1)).getAdapter().getCount());

        text.setText("腰痛好转，继续理疗");
        shadowOf(edit).clickMenuItem(R.id.information_menu);
        Flow.until(edit::isFinishing);
        shadowOf(tab.getActivity()).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ListView list = list(tab.getView());
        Flow.until(() -> holds(list, "腰痛好转，继续理疗"));
        // An edit replaces the record's text rather than adding a second record.
        assertFalse(holds(list, "腰痛，久坐后加重"));
        row(list, "腰痛好转，继续理疗").findViewById(R.id.my_record).performClick();
        // The opened record travels in the user_record_key extra; its photo list is still just
        // PHOTO, neither uploaded again nor duplicated.
        UserRecords record = Flow.next(tab.getActivity()).getParcelableExtra("user_record_key");
        assertEquals(Collections.singletonList(PHOTO), record.getPhotos());
    }

    @Test
    public void longPressDeletesRecordOnTheServer() throws Exception {
        save("10001", "待删除的记录");
        ZrcListView list = list(records().getWindow().getDecorView());
        // A long press asks for confirmation; the positive button sends the delete.
        row(list, "待删除的记录").findViewById(R.id.my_record).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(holds(list, "待删除的记录"));
        // Reloading from the server shows the record is gone there too, while the other records
        // stay.
        list.refresh();
        Flow.idle(500);
        assertTrue(holds(list, "头痛三天，服用布洛芬后缓解"));
        assertFalse(holds(list, "待删除的记录"));
    }

    @Test
    public void deleteRemovesTheConfirmedRecordThoughItsRowShowsAnotherByTheReply() throws Exception {
        save("10001", "滚动前删除的记录");
        ListView list = list(records().getWindow().getDecorView());
        View row = row(list, "滚动前删除的记录");
        row.findViewById(R.id.my_record).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Scrolled before the reply: the row's view now shows another record.
        int other = list.getPositionForView(row) == 1 ? 2 : 1;
        UserRecords shown = (UserRecords) list.getItemAtPosition(other);
        // getView with row as the recycled view rebinds it to the neighbour before the delete
        // reply arrives; the reply must still remove the confirmed record, not the one the view
        // now shows.
        list.getAdapter().getView(other, row, list);
        Flow.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(holds(list, "滚动前删除的记录"));
        assertTrue(holds(list, shown.getContent()));
    }

    @Test
    public void deleteCancelledOrRefusedByServerKeepsTheRow() throws Exception {
        save("10001", "重复删除的记录");
        MyMedicalRecordActivity screen = records();
        ListView list = list(screen.getWindow().getDecorView());
        View row = row(list, "重复删除的记录");
        row.findViewById(R.id.my_record).performLongClick();
        // The negative button cancels with a toast and sends nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Flow.idle(100);
        assertEquals("取消删除", ShadowToast.getTextOfLatestToast());

        // Deleted elsewhere meanwhile: the server no longer knows it.
        Map<String, String> gone = new HashMap<String, String>();
        // Deletes the same record straight on the server by its seqId, so the screen's later
        // delete names a record the server no longer has.
        gone.put("seqId", ((UserRecords) list.getItemAtPosition(list.getPositionForView(row))).getSeqId());
        ServerLayerTest.Outcome out = new ServerLayerTest.Outcome();
        NetAccess.postForJSONResult("delUserHealthCourseById.action", gone, out, true);
        assertTrue(out.await().success);
        row.findViewById(R.id.my_record).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused delete shows network_failed and the row stays in the list.
        Flow.until(() -> screen.getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(holds(list, "重复删除的记录"));
    }

    @Test
    public void checkupRecordOpensExaminationWithPhotos() throws Exception {
        MyMedicalRecordFragment tab = archive(MyMedicalRecordFragment.class);
        // A checkup row opens ExaminationInformationActivity instead of the edit form.
        row(list(tab.getView()), "体检信息").findViewById(R.id.my_record).performClick();
        Intent intent = Flow.next(tab.getActivity());
        assertEquals(ExaminationInformationActivity.class.getName(), intent.getComponent().getClassName());
        ExaminationInformationActivity exam = Flow.open(ExaminationInformationActivity.class, intent);
        assertEquals("2016-05-20", ((TextView) exam.findViewById(R.id.activity_exa_date)).getText().toString());
        assertEquals("东街社区卫生服务中心", ((TextView) exam.findViewById(R.id.activity_exa_name)).getText().toString());
        assertEquals("血压130/85mmHg，空腹血糖5.6mmol/L，心电图正常",
                ((TextView) exam.findViewById(R.id.activity_exa_data)).getText().toString());
        // One child view per checkup photo.
        assertEquals(2, ((ViewGroup) exam.findViewById(R.id.activity_examinationt_photo)).getChildCount());
    }

    @Test
    public void tapOnDraftPhotoEnlargesItAndOnlyAPhotoDeletesOnLongPress() throws Exception {
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        PhotoPickTest.image("a.jpg");
        PhotoPickTest.image("b.jpg");
        PhotoPickTest.pickFromGallery(add, 2);
        GridView grid = (GridView) add.findViewById(R.id.gridView1);
        // Three cells: the two photos and the add tile.
        Flow.until(() -> grid.getChildCount() == 3);
        // Each photo fills a cell of 100dp, whatever its own size.
        assertEquals(Math.round(100 * add.getResources().getDisplayMetrics().density), grid.getChildAt(1).getHeight());
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent intent = Flow.next(add);
        // The tapped cell's position goes in the index extra, and the enlarged view shows it
        // one-based out of the photo count.
        assertEquals(1, intent.getIntExtra("index", -1));
        EnlargeImageActivity enlarge = Flow.open(EnlargeImageActivity.class, intent);
        assertEquals("2/2", ((TextView) enlarge.findViewById(R.id.enlarge_index)).getText().toString());

        // The last photo deleted, its cell becomes the add tile, which deletes nothing.
        grid.getChildAt(1).findViewById(R.id.imageView).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until(() -> grid.getChildCount() == 2);
        // performLongClick returns false because the add tile has no long-click action, and the
        // adapter still counts two cells.
        assertFalse(grid.getChildAt(1).findViewById(R.id.imageView).performLongClick());
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
        // addMember returns the new member's id; eleven records make one full first page plus one
        // more.
        String id = FamilyActions.addMember("10001", "卫十四");
        for (int i = 1; i <= 11; i++) {
            save(id, "随访记录" + i);
        }
        // Setting the member's id as userId makes MyMedicalRecordActivity list that member's
        // records.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "userId", id);
        ListView list = list(records().getWindow().getDecorView());
        Flow.until(() -> list.getAdapter().getCount() - 2 == 10);
        // The session ends, so the next page is refused; signed in again, the user pulls for it once more.
        ServerLayerTest.Outcome out = new ServerLayerTest.Outcome();
        NetAccess.postForJSONResult("logout.action", new HashMap<String, String>(), out, true);
        out.await();
        // Scrolling to the end while logged out asks for page 2, which is refused with
        // network_failed.
        list.smoothScrollToPosition(list.getCount() - 1);
        Flow.until(() -> list.getContext().getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
        Flow.signIn();
        // Back to the top and down to the end again makes the list ask for page 2 once more now
        // the session is back.
        list.setSelection(0);
        list.smoothScrollToPosition(list.getCount() - 1);
        Flow.until(() -> list.getAdapter().getCount() - 2 == 11);
        // Sets the added member's parentId to -1 in the backend data once the test has passed.
        FamilyActions.member(id).put("parentId", -1);
    }

    /** Records from..to-1 as the server lists them. */
    static JSONObject records(int from, int to) throws Exception {
        // Builds a List of to minus from records with seqId 8000 plus i; records(11, 12) is one
        // record with seqId 8011 and records(11, 11) an empty List.
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            list.put(new JSONObject().put("seqId", String.valueOf(8000 + i)).put("content", "记录" + i)
                    .put("inputer", "").put("createDate", "2016-06-10 09:20:00"));
        }
        return new JSONObject().put("List", list);
    }

    @Test
    public void aBadRowIsSkippedAndAFailedPageIsAskedAgain() throws Exception {
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        // Installs a handler for the list action and returns the previous one, restored in
        // finally; pages is handed to it and checked below for a request of page 2.
        Backend.Action real = DoctorCollectionTest.failingPage2Once("findUserHealthRecords.action", pages, (records, r) -> {
            int page = r.params.optInt("pageNo");
            if (page == 1) {
                // Ten records and, in their midst, a row that is none.
                JSONObject first = records(0, 11);
                first.getJSONArray("List").put(5, "坏行");
                return first;
            }
            // Page 2 holds the one record 8011; any later page is an empty List.
            return records(11, page == 2 ? 12 : 11);
        });
        try {
            MyMedicalRecordFragment tab = archive(MyMedicalRecordFragment.class);
            ListView list = list(tab.getView());
            Flow.until(() -> list.getAdapter().getCount() - 2 == 10);
            list.smoothScrollToPosition(list.getCount() - 1);
            // Waits until page 2 has been requested and loading has stopped, then scrolls to the
            // end again to ask for it once more.
            Flow.until(() -> pages.contains(2) && !DoctorTabTest.loading(list));
            DoctorTabTest.scrollToEndAgain(list);
            Flow.until(() -> holds(list, "记录11"));
        } finally {
            Backend.action("findUserHealthRecords.action", real);
        }
    }
}
