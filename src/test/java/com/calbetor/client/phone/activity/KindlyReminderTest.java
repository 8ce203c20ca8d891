/*
 * Checks the patient-picking screen shown before a video consultation: it lists the signed-in
 * user's family with a checkbox per member, lets one member be chosen, and starts
 * VideoWaitActivity for that member. Every test signs in first and opens the screen through open,
 * which adds a price extra of 30 and waits until the family list has loaded.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** V1 choosing the patient: KindlyReminderActivity lists the family and starts the wait. */
@RunWith(RobolectricTestRunner.class)
public class KindlyReminderTest {

    @Before
    public void setUp() throws InterruptedException {
        Flow.signIn();
    }

    private static View member(KindlyReminderActivity screen, String name) {
        // Returns the list row whose family_name label shows this name, or null while no such row
        // is there.
        return UserInput.row((ListView) screen.findViewById(R.id.record_listview), R.id.family_name, name);
    }

    private static boolean checked(KindlyReminderActivity screen, String name) {
        return ((CheckBox) member(screen, name).findViewById(R.id.family_id)).isChecked();
    }

    private static KindlyReminderActivity open(Intent intent) throws InterruptedException {
        // The price always goes in as a string extra, so every test sees the same 30.
        KindlyReminderActivity screen = Flow.open(KindlyReminderActivity.class, intent.putExtra("price", "30"));
        // A known member's row appearing is the sign that the asynchronous family list has
        // arrived.
        Flow.until(() -> member(screen, "王秀兰") != null);
        return screen;
    }

    @Test
    public void listsTheFamilyAndStartsTheWaitForTheChosenMember() throws Exception {
        KindlyReminderActivity screen = open(new Intent().putExtra("doctor_id", "20001").putExtra("doctorName", "王建国")
                .putExtra("doctorDept", "内科").putExtra("doctorTitle", "主任医师"));
        // The signed-in user starts checked; tapping another member's row moves the single check
        // over to that member.
        assertTrue(checked(screen, "张明"));
        assertFalse(checked(screen, "张小雨"));
        member(screen, "张小雨").findViewById(R.id.click_layout).performClick();
        // Lets the click handler and the list redraw finish before the checkboxes are read.
        Flow.idle(100);
        assertTrue(checked(screen, "张小雨"));
        assertFalse(checked(screen, "张明"));

        Flow.click(screen.findViewById(R.id.inquiry_into));
        Intent wait = Flow.next(screen);
        assertEquals(VideoWaitActivity.class.getName(), wait.getComponent().getClassName());
        // userId carries the chosen member's id, not the account's, and the doctor extras are
        // passed through from the screen's own intent.
        assertEquals("10101", wait.getStringExtra("userId"));
        assertEquals("张小雨", wait.getStringExtra("realName"));
        assertEquals("20001", wait.getStringExtra("doctor_id"));
        assertEquals("王建国", wait.getStringExtra("doctorName"));

        // An OK result with result 1 from the wait screen makes this screen finish as well.
        shadowOf(screen).receiveResult(wait, Activity.RESULT_OK, new Intent().putExtra("result", "1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aQuickConsultShowsThePriceAndLinesUpTheUserForAnyDoctor() throws Exception {
        // The quick extra turns the screen into a consultation not tied to any doctor.
        KindlyReminderActivity screen = open(new Intent().putExtra("quick", "quick"));
        TextView price = (TextView) screen.findViewById(R.id.cost_of_the_inquiry);
        assertEquals("¥30.00", price.getText().toString());
        // The price is shown with two decimals and without the strike-through paint flag.
        assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("咨询问诊", ((TextView) screen.findViewById(R.id.inquiry_into)).getText().toString());

        Flow.click(screen.findViewById(R.id.inquiry_into));
        Intent wait = Flow.next(screen);
        // With no member tapped the signed-in account 10001 is used, and with no doctor_id extra
        // the wait is not bound to one doctor.
        assertEquals("10001", wait.getStringExtra("userId"));
        assertFalse(wait.hasExtra("doctor_id"));
    }
}
