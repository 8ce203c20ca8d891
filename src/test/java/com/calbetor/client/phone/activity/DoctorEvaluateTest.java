/*
 * Exercises the rating screen and the doctor pick list against the test Backend. Each test opens
 * DoctorEvaluateActivity for a doctor id with a fixed video id and waits for the doctor's name to
 * load. It then either sends a rating and reads it back through DoctorDetailsTest.details, or
 * opens DoctorListActivity and finds rows by name with DoctorTabTest helpers. The pick-list tests
 * open the rating screen for a doctor before expecting that doctor in the list. The paging test
 * swaps the backend's queryDoctorList action and puts the real one back in a finally block.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.DoctorEvaluation;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.zenmebex.common.net.NetAccess;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** D8 rating a doctor, D7 picking a doctor rated before for a medical record. */
@RunWith(RobolectricTestRunner.class)
public class DoctorEvaluateTest {

    /**
     * The doctor id goes in as a String extra, unlike the int userId the details screen takes.
     * Every rating screen here uses the same video id.
     */
    private static DoctorEvaluateActivity evaluate(String doctorId) throws InterruptedException {
        return Flow.open(DoctorEvaluateActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DoctorEvaluateActivity.class).putExtra("doctor_id", doctorId).putExtra("videoId", "7002"));
    }

    @Test
    public void aRatingWithTextAndTagsShowsInTheDoctorsDetails() throws Exception {
        Flow.signIn();
        DoctorEvaluateActivity evaluate = evaluate("20003");
        // The name comes from the server. Waiting for it means the doctor is loaded before the
        // rating, text and tag are set and sent.
        Flow.until(() -> DoctorDetailsTest.text(evaluate, R.id.name).equals("林海"));
        ((RatingBar) evaluate.findViewById(R.id.rating)).setRating(4);
        ((EditText) evaluate.findViewById(R.id.content)).setText("处理伤口很细致");
        GridView tags = (GridView) evaluate.findViewById(R.id.grid_view);
        // A null convertView builds a fresh tag cell. Clicking it picks the first tag, which the
        // details row later shows as 专业认真.
        tags.getAdapter().getView(0, null, tags).performClick();
        // The send menu item posts the rating. The result is reported by starting HintActivity
        // with a title extra, not by a toast.
        shadowOf(evaluate).clickMenuItem(R.id.send);
        Intent hint = Flow.next(evaluate);
        assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals("评价成功", hint.getStringExtra("title"));

        DoctorDetailsActivity details = DoctorDetailsTest.details(20003, "1");
        ListView evaluations = (ListView) details.findViewById(R.id.activity_doctor_details_listview);
        // Exactly one row is expected, the new evaluation, and its text, stars and tag must match
        // what was entered.
        Flow.until(() -> evaluations.getAdapter().getCount() == 1);
        View row = evaluations.getAdapter().getView(0, null, evaluations);
        assertEquals("处理伤口很细致", ((TextView) row.findViewById(R.id.activity_doctor_details_item_evaluation)).getText().toString());
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.activity_doctor_details_item_rating)).getRating(), 0);
        ViewGroup rowTags = (ViewGroup) row.findViewById(R.id.activity_doctor_details_flowlayout);
        assertEquals("专业认真", ((TextView) rowTags.getChildAt(0)).getText().toString());
        // The tags reach the server as a JSON array.
        assertEquals("[{\"content\":\"处理伤口很细致\",\"tag\":[\"专业认真\"]}]",
                ((DoctorEvaluation) evaluations.getAdapter().getItem(0)).getEvaluationText());
    }

    @Test
    public void ratingFailsWithoutASessionAndForAnUnknownDoctor() throws Exception {
        // With no session the rating screen still loads the doctor's name, but sending fails and
        // the hint's title reads 评价失败.
        Backend.start();
        NetAccess.setUserId("");
        DoctorEvaluateActivity evaluate = evaluate("20001");
        Flow.until(() -> DoctorDetailsTest.text(evaluate, R.id.name).equals("王建国"));
        shadowOf(evaluate).clickMenuItem(R.id.send);
        assertEquals("评价失败", Flow.next(evaluate).getStringExtra("title"));

        // An unknown doctor id fails the name load, and the only sign of the failure is the 医生不存在
        // toast.
        evaluate("29999");
        Flow.until(() -> "医生不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The position of the doctor's row, or -1. */
    private static int row(ListView list, String name) {
        // The adapter can still be null while the first page loads. The loop checks for that on
        // each pass and returns -1 instead of throwing, so callers can poll this helper.
        for (int i = 0; list.getAdapter() != null && i < DoctorTabTest.rows(list).getCount(); i++) {
            if (DoctorTabTest.text(list, i, R.id.activity_doctor_list_item_name).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aDoctorRatedBeforeIsPickedForAMedicalRecord() throws Exception {
        Flow.signIn();
        DoctorEvaluateActivity evaluate = evaluate("20002");
        Flow.until(() -> DoctorDetailsTest.text(evaluate, R.id.name).equals("陈静"));

        AddMedicalRecordsActivity record = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        Flow.click(record.findViewById(R.id.doctor_name));
        // The pick intent is kept so the list's result can later be handed back against the same
        // request.
        Intent pick = Flow.next(record);
        DoctorListActivity doctors = Flow.open(DoctorListActivity.class, pick);
        // Its menu's 筛选 opens the screening dialog.
        assertTrue(((android.support.v7.widget.Toolbar) doctors.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.doctor_list_menu_screening, 0));
        // The screening dialog must be showing and must be a floating window.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().getWindow().isFloating());
        ListView list = (ListView) doctors.findViewById(R.id.all_departments_list);
        // The doctors rated on this phone (by this test or before it) are listed.
        int[] at = {-1};
        // The lambda stores the found position in a one-element array because captured locals must
        // be effectively final. The wait ends as soon as the row is found.
        Flow.until(() -> (at[0] = row(list, "陈静")) >= 0);
        View row = DoctorTabTest.rows(list).getView(at[0], null, list);
        // The click goes to the row's inner linear layout. That click sets the list's result, with
        // the doctor id as a String extra.
        row.findViewById(R.id.activity_doctor_list_item_linear).performClick();
        assertEquals("20002", shadowOf(doctors).getResultIntent().getStringExtra("doctorId"));
        // Robolectric does not pass results between activities by itself, so the test delivers the
        // list's code and intent to the record screen, which then shows the picked name.
        shadowOf(record).receiveResult(pick, shadowOf(doctors).getResultCode(), shadowOf(doctors).getResultIntent());
        assertEquals("陈静", DoctorDetailsTest.text(record, R.id.doctor_name));

        // The doctors kept on this phone have a list of their own.
        LocalDoctorListActivity local = Flow.open(LocalDoctorListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalDoctorListActivity.class));
        // The local list for doctors kept on this phone must contain the same doctor.
        assertTrue(row((ListView) local.findViewById(R.id.all_departments_list), "陈静") >= 0);
    }

    @Test
    public void thePickListAsksForAFailedPageAgainAndAPageWithoutDoctorsEndsIt() throws Exception {
        Flow.signIn();
        DoctorEvaluateActivity evaluate = evaluate("20002");
        Flow.until(() -> DoctorDetailsTest.text(evaluate, R.id.name).equals("陈静"));
        // A concurrent list, so the backend action can append requested page numbers while the
        // test polls the size.
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        // Page 1 holds 陈静 alone, so the list's end shows; page 2 has no doctors array.
        Backend.Action real = DoctorCollectionTest.failingPage2Once("queryDoctorList.action", pages, (doctors, r) -> {
            if (r.params.optInt("pageNo") == 1) {
                r.params.put("dept", "儿科");
                return doctors.run(r);
            }
            // JSONObject.NULL keeps the doctors key in the reply with a null value, rather than
            // leaving the key out.
            return new JSONObject().put("doctors", JSONObject.NULL);
        });
        try {
            DoctorListActivity pick = Flow.open(DoctorListActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), DoctorListActivity.class));
            zrc.widget.ZrcListView list = (zrc.widget.ZrcListView) pick.findViewById(R.id.all_departments_list);
            // The refresh ends and shows the row; its end in view asks for page 2, which fails.
            Flow.until(() -> pages.size() == 2 && !DoctorCollectionTest.refreshing(list));
            assertTrue(list.getChildCount() > 2);
            // asksForPage2Again checks that the failed page 2 is requested again, using the page
            // numbers recorded so far.
            DoctorCollectionTest.asksForPage2Again(list, pages);
        } finally {
            // Putting the saved action back keeps the override from reaching later tests, even
            // when an assertion above fails.
            Backend.action("queryDoctorList.action", real);
        }
    }

    @Test
    public void ratedDoctorsShowTheirStarsInACommaDecimalLocaleAndAFreeOneNoPrice() throws Exception {
        Flow.signIn();
        // Each rating screen is only opened and allowed to load its doctor. Nothing is sent, and
        // the test then expects both doctors in the list.
        for (String doctorId : new String[] {"20002", "20005"}) {
            DoctorEvaluateActivity evaluate = evaluate(doctorId);
            Flow.until(() -> !DoctorDetailsTest.text(evaluate, R.id.name).isEmpty());
        }
        DoctorListActivity doctors = Flow.open(DoctorListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DoctorListActivity.class));
        ListView list = (ListView) doctors.findViewById(R.id.all_departments_list);
        int[] at = {-1, -1};
        // The same lambda fills both slots. Because && short-circuits, the second lookup runs only
        // after the first doctor is found.
        Flow.until(() -> (at[0] = row(list, "陈静")) >= 0 && (at[1] = row(list, "刘洋")) >= 0);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        View row;
        try {
            // Only the row build runs under the German locale, so any number formatting inside
            // getView meets a comma decimal separator. The stars must still read back as 5.
            row = DoctorTabTest.rows(list).getView(at[0], null, list);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.activity_doctor_list_item_ratingbar)).getRating(), 0);
        TextView price = (TextView) row.findViewById(R.id.activity_doctor_list_item_price);
        assertEquals("25", price.getText().toString());
        // The same row view, scrolled to the free doctor.
        DoctorTabTest.rows(list).getView(at[1], row, list);
        // The second getView passes the first row as convertView, so the adapter reuses that view.
        // The same price TextView must be cleared to empty for the free doctor instead of keeping
        // 25.
        assertEquals("", price.getText().toString());
    }
}
