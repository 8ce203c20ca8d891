/*
 * Checks the search screen for doctors and hospitals. search fills the box and presses the button,
 * name reads a label from a freshly built list row, and the assertions look at the two ListViews'
 * adapters, the intents a row click starts, and the empty-state view. The cases cover entry from
 * the home and doctor tabs, matching on every word, keeping earlier results, blank input, no
 * match, and opening a doctor while the default locale writes decimals with a comma.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.utils.PrefUtil;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** E5: searching doctors and hospitals by the words typed. */
@RunWith(RobolectricTestRunner.class)
public class SearchRecordsTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Marks the register promotion as seen; without this key TabMainActivity shows that dialog
        // when it opens, as TabMainTest's first-launch case shows.
        PrefUtil.putString(app, "dialog_register", "dialog_register");
    }

    private static void search(SearchRecordsActivity screen, String words) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(words);
        Flow.click(screen.findViewById(R.id.search_button));
        // A fixed idle after the click, so callers read the lists right away; the rating case
        // still waits on the row count explicitly.
        Flow.idle(800);
    }

    private static String name(ListView list, int row, int id) {
        // Passing null as the convert view makes the adapter build a new row, so the text reflects
        // the data at that position and not a reused view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void searchFromBothTabsFindsDoctorsAndHospitalsAndKeepsThem() throws Exception {
        TabMainActivity tabs = Flow.open(TabMainActivity.class, new Intent(app, TabMainActivity.class));
        Flow.click(tabs.findViewById(R.id.et_search));
        Intent fromHome = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SearchRecordsActivity.class.getName(), fromHome.getComponent().getClassName());
        // Switching to the doctor tab brings up its own search button, which must open the same
        // search screen.
        tabs.findViewById(R.id.doctor_team_ll).performClick();
        Flow.click(tabs.findViewById(R.id.btn_top_right_search));
        assertEquals(SearchRecordsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        SearchRecordsActivity screen = Flow.open(SearchRecordsActivity.class, fromHome);
        ListView doctors = (ListView) screen.findViewById(R.id.doctor_list);
        ListView hospitals = (ListView) screen.findViewById(R.id.hospital_list);
        search(screen, "妇幼");
        assertEquals(3, doctors.getAdapter().getCount());
        assertEquals(1, hospitals.getAdapter().getCount());
        assertEquals("福建省妇幼保健院", name(hospitals, 0, R.id.hospital_name));
        assertEquals("陈静", name(doctors, 0, R.id.activity_search_records_doctor_name));
        doctors.getAdapter().getView(0, null, doctors).findViewById(R.id.doctor_layout).performClick();
        Intent doctor = shadowOf(screen).getNextStartedActivity();
        assertEquals(DoctorDetailsActivity.class.getName(), doctor.getComponent().getClassName());
        // The doctor row passes the doctor's id as an int extra named userId, 20002 for 陈静; the
        // hospital row passes its id as MId, 102.
        assertEquals(20002, doctor.getIntExtra("userId", 0));
        hospitals.getAdapter().getView(0, null, hospitals).findViewById(R.id.actiity_hospital).performClick();
        Intent hospital = shadowOf(screen).getNextStartedActivity();
        assertEquals(HospitalDetailsActivity.class.getName(), hospital.getComponent().getClassName());
        assertEquals(102, hospital.getIntExtra("MId", 0));

        // Every word must match: the internists of one hospital, and no hospital.
        search(screen, "内科 福州市第一医院");
        assertEquals(2, doctors.getAdapter().getCount());
        assertEquals(0, hospitals.getAdapter().getCount());

        // The doctors found are kept: the screen shows them again when it opens.
        SearchRecordsActivity again = Flow.open(SearchRecordsActivity.class, fromHome);
        // Five is more than either search returned (three, then two), so the reopened screen shows
        // more than just the latest search.
        assertEquals(5, ((ListView) again.findViewById(R.id.doctor_list)).getAdapter().getCount());
    }

    @Test
    public void blankWordsAreRefusedAndNoMatchShowsTheEmptyText() throws Exception {
        SearchRecordsActivity screen = Flow.open(SearchRecordsActivity.class, new Intent(app, SearchRecordsActivity.class));
        // Only spaces count as blank, and blank input is refused with a toast.
        search(screen, "  ");
        assertEquals("请输入医生或医院的名称", ShadowToast.getTextOfLatestToast());
        search(screen, "牙科 北京");
        // No doctor or hospital matches both words, so the empty view shows and the hospital list
        // has no rows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_empty).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.hospital_list)).getAdapter().getCount());
    }

    @Test
    public void aDoctorFoundInACommaDecimalLocaleOpensWithItsRating() throws Exception {
        SearchRecordsActivity screen = Flow.open(SearchRecordsActivity.class, new Intent(app, SearchRecordsActivity.class));
        search(screen, "陈静");
        ListView doctors = (ListView) screen.findViewById(R.id.doctor_list);
        // Waits for exactly one row, so the click below reaches this doctor and not an earlier
        // result.
        Flow.until(() -> doctors.getAdapter().getCount() == 1);
        Locale locale = Locale.getDefault();
        // The German locale writes 5.0 as "5,0"; clicking under it checks that the rating still
        // reaches the next screen as 5. Restoring the default in finally keeps it from leaking
        // into other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            doctors.getAdapter().getView(0, null, doctors).findViewById(R.id.doctor_layout).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        // Delta 0 demands exactly 5f; the default of 0 would show that the extra is missing.
        assertEquals(5f, shadowOf(screen).getNextStartedActivity().getFloatExtra("EvaluationValueSum", 0), 0);
    }
}
