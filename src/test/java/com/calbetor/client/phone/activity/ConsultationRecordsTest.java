/*
 * Covers consultation history (SearchRecordActivity and SearchRecordFragment), a record's details
 * (RecordDetailsActivity) and the summary after paying (SeeRecordActivity), run against the
 * Backend after Flow.signIn. History rows are found by diagnosis and clicked only once their pay
 * state has made them clickable. Unpaid records lead to a dialog and then
 * BillDetailsNoPayActivity, and paid ones lead to RecordDetailsActivity. The paging tests swap the
 * findAllDoctorRecordHistory.action handler through DoctorCollectionTest.failingPage2Once, which
 * logs each pageNo and fails the first request for page 2. Each restores the saved handler in
 * finally, so later tests see the original.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.SearchRecord;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SearchReacordListAdapter;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.calbetor.client.phone.fragment.SearchRecordFragment;
import com.zenmebex.common.utils.PrefUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** R6 consultation history, R7 a consultation's record, R8 the record after paying. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationRecordsTest {

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
    }

    /**
     * Reads a TextView's text by id; any other view type fails with a ClassCastException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row of the history with this diagnosis, once its pay state has come. */
    private static View row(ListView list, String diagnosis) throws InterruptedException {
        // The row exists before its pay state arrives, but the doctor line gets its click listener
        // only when that reply lands, so a click made earlier would do nothing.
        View row = MedicalRecordsTest.row(list, diagnosis);
        Flow.until(() -> row.findViewById(R.id.record_doctor_line).hasOnClickListeners());
        // Returns the doctor line rather than the whole row, because the click listener sits on
        // that line.
        return row.findViewById(R.id.record_doctor_line);
    }

    private static RecordDetailsActivity details(String seqId) throws Exception {
        RecordDetailsActivity details = Flow.open(RecordDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordDetailsActivity.class).putExtra("seqId", seqId));
        // A non-empty name means the record's reply has been applied to the screen.
        Flow.until(() -> !text(details, R.id.details_name).isEmpty());
        return details;
    }

    @Test
    public void historyLeadsUnpaidRowToPaymentAndPaidRowToRecord() throws Exception {
        SearchRecordActivity history = Flow.open(SearchRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchRecordActivity.class));
        ListView list = (ListView) history.findViewById(R.id.all_record_list);
        // Record 7001 is the unpaid one; its row shows the doctor's name and the date in short
        // form.
        View unpaid = row(list, "原发性高血压");
        assertTrue(MedicalRecordsTest.shows(unpaid, "王建国") && MedicalRecordsTest.shows(unpaid, "16/06/12"));
        // Clicking an unpaid row asks for payment first, and only the dialog's positive button
        // starts the bill screen.
        unpaid.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您尚有未付款账单，请支付后再进行咨询。", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent pay = Flow.next(history);
        assertEquals(BillDetailsNoPayActivity.class.getName(), pay.getComponent().getClassName());
        // Both ids go to the bill screen: payId 9001 for the bill and seqId 7001 for the record.
        assertEquals("9001", pay.getStringExtra("payId"));
        assertEquals("7001", pay.getStringExtra("seqId"));

        // Record 7002 is paid, so its row opens the details without a dialog.
        row(list, "急性上呼吸道感染").performClick();
        Intent record = Flow.next(history);
        assertEquals(RecordDetailsActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("7002", record.getStringExtra("seqId"));
    }

    @Test
    public void aLateReplyLeavesARowThatShowsAnotherRecordAlone() throws Exception {
        SearchRecordActivity history = Flow.open(SearchRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchRecordActivity.class));
        ListView list = (ListView) history.findViewById(R.id.all_record_list);
        // Waits until the first row's pay state has arrived.
        row(list, "原发性高血压");
        SearchReacordListAdapter rows = (SearchReacordListAdapter) DoctorTabTest.rows(list);
        // A record the server no longer knows: its own reply is a refusal.
        rows.addData(new SearchRecord(new JSONObject().put("seqId", 7999).put("createDate", "null")));
        rows.notifyDataSetChanged();
        // The rows' order is not fixed, so the test takes position 0 if it holds record 7001, and
        // otherwise 1.
        int unpaid = ((SearchRecord) rows.getItem(0)).getseqId() == 7001 ? 0 : 1;
        // Binding a fresh view to the unpaid record sends that record's pay-state request.
        View view = rows.getView(unpaid, null, list);
        // Scrolled before the unpaid record's reply: the same view now shows the other record.
        rows.getView(rows.getCount() - 1, view, list);
        Flow.idle(2000);
        // After 2000 ms neither the late 7001 reply nor the 7999 refusal may have made the reused
        // view clickable.
        assertFalse(view.findViewById(R.id.record_doctor_line).hasOnClickListeners());
    }

    @Test
    public void historyAsksForAFailedPageAgainAndEndsOnRepliesWithoutAList() throws Exception {
        boolean[] none = {false};
        // Copy-on-write because the backend handler appends to the list while the test's polling
        // reads it.
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        // Page 1 gets the real history until none is set; every other page, and every page
        // afterwards, gets a reply whose List is JSON null.
        Backend.Action real = DoctorCollectionTest.failingPage2Once("findAllDoctorRecordHistory.action", pages, (history, r) ->
                r.params.optInt("pageNo") == 1 && !none[0] ? history.run(r) : new JSONObject().put("List", JSONObject.NULL));
        try {
            SearchRecordActivity screen = Flow.open(SearchRecordActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SearchRecordActivity.class));
            zrc.widget.ZrcListView list = (zrc.widget.ZrcListView) screen.findViewById(R.id.all_record_list);
            // The shared check expects pages [1, 2, 2]: page 1, the failed page 2, and page 2
            // asked for again.
            DoctorCollectionTest.asksForPage2Again(list, pages);

            // From now on page 1 also comes without a list, so the refresh ends with the empty
            // image showing.
            none[0] = true;
            list.refresh();
            Flow.until(() -> screen.findViewById(R.id.record_image).getVisibility() == View.VISIBLE);
        } finally {
            // Restores the handler even when the test fails.
            Backend.action("findAllDoctorRecordHistory.action", real);
        }
    }

    @Test
    public void memberWithoutConsultationsSeesPlaceholder() throws Exception {
        // Switches the cached user to 10101 before the tab loads; the test expects this member to
        // have no history.
        PrefUtil.putLong(RuntimeEnvironment.getApplication(), "cacheUserId", 10101L);
        SearchRecordFragment tab = MedicalRecordsTest.archive(SearchRecordFragment.class);
        Flow.until(() -> tab.getView().findViewById(R.id.record_image).getVisibility() == View.VISIBLE);
        // With the placeholder shown, the list itself is hidden.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.all_record_list).getVisibility());
    }

    @Test
    public void paidRecordShowsVisitDiagnosisEvaluationPhotosDrugsAndSigns() throws Exception {
        RecordDetailsActivity details = details("7002");
        assertEquals("陈静", text(details, R.id.details_name));
        assertEquals("福建省妇幼保健院", text(details, R.id.details_hospital));
        assertEquals("张明", text(details, R.id.record_consultation_visits));
        assertEquals("2016-06-05 10:40:00", text(details, R.id.record_consultation_time));
        // The duration is shown as a whole number of minutes.
        assertEquals("8分钟", text(details, R.id.record_consultation_duration));
        assertEquals("孩子发热两天", text(details, R.id.record_chief_complaint));
        assertEquals(View.GONE, details.findViewById(R.id.linear_record_hpi).getVisibility());
        assertEquals("血常规：白细胞偏高", text(details, R.id.icf));
        assertEquals("急性上呼吸道感染", text(details, R.id.record_diagnosis));
        assertEquals("多饮水，体温超过38.5℃时服退热药", text(details, R.id.record_suggest));
        // Rating 4.5, compared within 0.01.
        assertEquals(4.5f, ((RatingBar) details.findViewById(R.id.record_ratingBar)).getRating(), 0.01);
        ViewGroup tags = (ViewGroup) details.findViewById(R.id.activity_ui_flowlayout);
        assertEquals("专业认真", ((TextView) tags.getChildAt(0)).getText().toString());
        // Two evaluation tags, the first checked by its text.
        assertEquals(2, tags.getChildCount());
        // One related photo and one drug row.
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.relevant_photo)).getChildCount());
        ListView drugs = (ListView) details.findViewById(R.id.activity_record_details_listview);
        assertEquals(1, drugs.getAdapter().getCount());
        assertTrue(MedicalRecordsTest.shows(drugs.getAdapter().getView(0, null, drugs), "小儿氨酚黄那敏颗粒"));
        // Each sign is written as name:value followed by a tab, including the last one.
        assertEquals("体温:38.6℃\t心率:110次/分\t", text(details, R.id.physcial_sign));
        Toolbar toolbar = (Toolbar) details.findViewById(R.id.toolbar);
        // A paid record has no bill menu item.
        assertNull(toolbar.getMenu().findItem(R.id.record_detais_menu));

        Flow.click(details.findViewById(R.id.activity_record_details_vodie));
        Intent video = Flow.next(details);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video URL is built from doctor 20002 and record 7002 as 20002_7002.mp4 on the local
        // server.
        assertEquals("http://127.0.0.1:18080/dronline/video/20002_7002.mp4", video.getDataString());
        Flow.click(details.findViewById(R.id.activity_ui_quick_purchase));
        assertEquals(SelectPurchaseActivity.class.getName(), Flow.next(details).getComponent().getClassName());
        details.findViewById(R.id.details_head).performClick();
        Intent doctor = Flow.next(details);
        assertEquals(DoctorDetailsActivity.class.getName(), doctor.getComponent().getClassName());
        // Tapping the head opens that doctor's details, keyed by userId 20002.
        assertEquals("20002", doctor.getStringExtra("userId"));
    }

    @Test
    public void unpaidRecordOffersTheBillAndHasNoVideoOrEvaluation() throws Exception {
        RecordDetailsActivity details = details("7001");
        // An unpaid record has no evaluation, so the no_comment text shows and the photo strip is
        // hidden.
        assertEquals(details.getString(R.string.no_comment), text(details, R.id.record_content));
        assertEquals(View.GONE, details.findViewById(R.id.relevant_photo_scroll).getVisibility());
        Toolbar toolbar = (Toolbar) details.findViewById(R.id.toolbar);
        // The bill menu item exists only for an unpaid record and opens the bill for payId 9001.
        assertNotNull(toolbar.getMenu().findItem(R.id.record_detais_menu));
        shadowOf(details).clickMenuItem(R.id.record_detais_menu);
        Intent pay = Flow.next(details);
        assertEquals(BillDetailsNoPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("9001", pay.getStringExtra("payId"));

        Flow.click(details.findViewById(R.id.activity_record_details_vodie));
        // With no recording, the video button shows a toast instead of starting an activity.
        assertEquals("暂无录像!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void summaryAfterPayingOpensTheRecord() throws Exception {
        SeeRecordActivity summary = Flow.open(SeeRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SeeRecordActivity.class).putExtra("seqId", "7002"));
        // The summary's detail button starts RecordDetailsActivity, which the test then opens from
        // the captured intent.
        Flow.click(summary.findViewById(R.id.activity_see_record_detail));
        Intent intent = Flow.next(summary);
        assertEquals(RecordDetailsActivity.class.getName(), intent.getComponent().getClassName());
        RecordDetailsActivity details = Flow.open(RecordDetailsActivity.class, intent);
        Flow.until(() -> "急性上呼吸道感染".equals(text(details, R.id.record_diagnosis)));
        // The summary's menu item finishes the summary.
        shadowOf(summary).clickMenuItem(R.id.activity_see_record_menu);
        assertTrue(summary.isFinishing());
    }

    @Test
    public void aFailedPageIsAskedAgainAndAPageWithoutListEndsLoading() throws Exception {
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        Backend.Action real = DoctorCollectionTest.failingPage2Once("findAllDoctorRecordHistory.action", pages, (history, r) -> {
            int page = r.params.optInt("pageNo");
            // Ten on page 1, one on page 2; page 3 has a List that is no list.
            return page < 3 ? MedicalRecordsTest.records(page == 1 ? 0 : 10, page == 1 ? 10 : 11)
                    : new JSONObject().put("List", "");
        });
        try {
            SearchRecordFragment tab = MedicalRecordsTest.archive(SearchRecordFragment.class);
            ListView list = (ListView) tab.getView().findViewById(R.id.all_record_list);
            // The list's adapter counts two entries besides the rows, so ten rows give a count of
            // 12.
            Flow.until(() -> list.getAdapter().getCount() - 2 == 10);
            list.smoothScrollToPosition(list.getCount() - 1);
            // Scrolling to the end asks for page 2, which fails once; the test waits for that load
            // to end.
            Flow.until(() -> pages.contains(2) && !DoctorTabTest.loading(list));
            // The next scroll asks for page 2 again and adds the eleventh row.
            DoctorTabTest.scrollToEndAgain(list);
            Flow.until(() -> list.getAdapter().getCount() - 2 == 11);
            DoctorTabTest.scrollToEndAgain(list);
            // Page 3's List is an empty string, not an array, which ends loading with pages [1, 2,
            // 2, 3].
            Flow.until(() -> pages.size() == 4 && !DoctorTabTest.loading(list));
            DoctorTabTest.scrollToEndAgain(list);
            Flow.idle(500);
            // A further scroll to the end after that asks for no more pages, so the count stays at
            // four.
            assertEquals(4, pages.size());
        } finally {
            Backend.action("findAllDoctorRecordHistory.action", real);
        }
    }
}
