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

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.zenmebex.common.net.NetAccess;

import java.util.Locale;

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

    private static DoctorEvaluateActivity evaluate(String doctorId) throws InterruptedException {
        return Flow.open(DoctorEvaluateActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DoctorEvaluateActivity.class).putExtra("doctor_id", doctorId).putExtra("videoId", "7002"));
    }

    @Test
    public void aRatingWithTextAndTagsShowsInTheDoctorsDetails() throws Exception {
        Flow.signIn();
        DoctorEvaluateActivity evaluate = evaluate("20003");
        Flow.until(() -> DoctorDetailsTest.text(evaluate, R.id.name).equals("林海"));
        ((RatingBar) evaluate.findViewById(R.id.rating)).setRating(4);
        ((EditText) evaluate.findViewById(R.id.content)).setText("处理伤口很细致");
        GridView tags = (GridView) evaluate.findViewById(R.id.grid_view);
        tags.getAdapter().getView(0, null, tags).performClick();
        shadowOf(evaluate).clickMenuItem(R.id.send);
        Intent hint = Flow.next(evaluate);
        assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals("评价成功", hint.getStringExtra("title"));

        DoctorDetailsActivity details = DoctorDetailsTest.details(20003, "1");
        ListView evaluations = (ListView) details.findViewById(R.id.activity_doctor_details_listview);
        Flow.until(() -> evaluations.getAdapter().getCount() == 1);
        View row = evaluations.getAdapter().getView(0, null, evaluations);
        assertEquals("处理伤口很细致", ((TextView) row.findViewById(R.id.activity_doctor_details_item_evaluation)).getText().toString());
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.activity_doctor_details_item_rating)).getRating(), 0);
        ViewGroup rowTags = (ViewGroup) row.findViewById(R.id.activity_doctor_details_flowlayout);
        assertEquals("专业认真", ((TextView) rowTags.getChildAt(0)).getText().toString());
    }

    @Test
    public void ratingFailsWithoutASessionAndForAnUnknownDoctor() throws Exception {
        Backend.start();
        NetAccess.setUserId("");
        DoctorEvaluateActivity evaluate = evaluate("20001");
        Flow.until(() -> DoctorDetailsTest.text(evaluate, R.id.name).equals("王建国"));
        shadowOf(evaluate).clickMenuItem(R.id.send);
        assertEquals("评价失败", Flow.next(evaluate).getStringExtra("title"));

        evaluate("29999");
        Flow.until(() -> "医生不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The position of the doctor's row, or -1. */
    private static int row(ListView list, String name) {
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
        Intent pick = Flow.next(record);
        DoctorListActivity doctors = Flow.open(DoctorListActivity.class, pick);
        // Its menu's 筛选 opens the screening dialog.
        assertTrue(((android.support.v7.widget.Toolbar) doctors.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.doctor_list_menu_screening, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) doctors.findViewById(R.id.all_departments_list);
        // The doctors rated on this phone (by this test or before it) are listed.
        int[] at = {-1};
        Flow.until(() -> (at[0] = row(list, "陈静")) >= 0);
        View row = DoctorTabTest.rows(list).getView(at[0], null, list);
        row.findViewById(R.id.activity_doctor_list_item_linear).performClick();
        assertEquals("20002", shadowOf(doctors).getResultIntent().getStringExtra("doctorId"));
        shadowOf(record).receiveResult(pick, shadowOf(doctors).getResultCode(), shadowOf(doctors).getResultIntent());
        assertEquals("陈静", DoctorDetailsTest.text(record, R.id.doctor_name));
    }

    @Test
    public void ratedDoctorsShowTheirStarsInACommaDecimalLocaleAndAFreeOneNoPrice() throws Exception {
        Flow.signIn();
        for (String doctorId : new String[] {"20002", "20005"}) {
            DoctorEvaluateActivity evaluate = evaluate(doctorId);
            Flow.until(() -> !DoctorDetailsTest.text(evaluate, R.id.name).isEmpty());
        }
        DoctorListActivity doctors = Flow.open(DoctorListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DoctorListActivity.class));
        ListView list = (ListView) doctors.findViewById(R.id.all_departments_list);
        int[] at = {-1, -1};
        Flow.until(() -> (at[0] = row(list, "陈静")) >= 0 && (at[1] = row(list, "刘洋")) >= 0);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        View row;
        try {
            row = DoctorTabTest.rows(list).getView(at[0], null, list);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.activity_doctor_list_item_ratingbar)).getRating(), 0);
        TextView price = (TextView) row.findViewById(R.id.activity_doctor_list_item_price);
        assertEquals("25", price.getText().toString());
        // The same row view, scrolled to the free doctor.
        DoctorTabTest.rows(list).getView(at[1], row, list);
        assertEquals("", price.getText().toString());
    }
}
