/*
 * Drives the doctor details screen under Robolectric against the test Backend. Most tests sign in,
 * open DoctorDetailsActivity with the same extras a doctor row sends, wait for the screen's
 * asynchronous load, and then read view texts and adapter counts. The static helpers details and
 * text are shared with DoctorEvaluateTest, which uses them to check that a new rating shows up
 * here. Other tests follow the screen on to hospital details, the dialer and the map search
 * screen, and open pharmacy details from the purchase screen. Global state that a test changes
 * (App.assignIsFree, the default Locale) is put back in finally blocks, so later tests in the same
 * process see the usual values.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calbetor.client.phone.App;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.net.NetAccessTest;
import com.zenmebex.common.utils.PrefUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** D3 doctor details with evaluations, D4 collecting, D5 hospital details, D10 pharmacy details. */
@RunWith(RobolectricTestRunner.class)
public class DoctorDetailsTest {

    /** The details as a doctor row opens them. */
    static DoctorDetailsActivity details(int doctorId, String status) throws InterruptedException {
        // Every call passes the same empty name and the same rating sum and price. The tests
        // expect a different name and, in the free-consultation test, a different price, so the
        // shown values come from the server reply and not from these extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorDetailsActivity.class)
                .putExtra("userId", doctorId).putExtra("realName", "").putExtra("flag", 0f)
                .putExtra("EvaluationValueSum", "10.0").putExtra("headImage", "").putExtra("onlineStatus", status)
                .putExtra("price", "30");
        DoctorDetailsActivity details = Flow.open(DoctorDetailsActivity.class, intent);
        // The department and title line is filled only once the details reply arrives, so a
        // non-empty value marks the load as done. Returning earlier would let callers read empty
        // views.
        Flow.until(() -> text(details, R.id.activity_doctor_detail_dept_title).length() > 0);
        return details;
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen has no view with that id.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The tag chip with this text. */
    private static View chip(Activity screen, String tag) {
        // The flow layout holds one TextView per evaluation tag, and the loop matches each one on
        // its exact displayed text.
        ViewGroup chips = (ViewGroup) screen.findViewById(R.id.activity_evaluate_flowlayout);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(tag)) {
                return chips.getChildAt(i);
            }
        }
        // Throwing here means a missing chip fails the test with the tag's name, instead of with a
        // NullPointerException at performClick.
        throw new AssertionError("no tag " + tag);
    }

    @Test
    public void detailsShowTheDoctorHospitalAndEvaluationsFilteredByTag() throws Exception {
        Flow.signIn();
        DoctorDetailsActivity details = details(20001, "6");
        assertEquals("王建国", text(details, R.id.activity_doctor_detail_name));
        assertEquals("内科 主任医师", text(details, R.id.activity_doctor_detail_dept_title));
        assertEquals("(¥30元/次)", text(details, R.id.activity_doctor_detail_price));
        assertEquals("立即咨询", text(details, R.id.activity_doctor_detail_price_tt));
        assertEquals("福州市第一医院", text(details, R.id.doctor_hospital));

        ListView evaluations = (ListView) details.findViewById(R.id.activity_doctor_details_listview);
        // The first load shows 8 evaluations before any chip is chosen. The 全部评价 chip widens this
        // to all 12, and the count label agrees. The 亲切友好 chip narrows it to 2. So each chip click
        // reloads the list with its own filter.
        Flow.until(() -> evaluations.getAdapter().getCount() == 8);
        assertEquals(7, ((ViewGroup) details.findViewById(R.id.activity_evaluate_flowlayout)).getChildCount());
        // A null convertView makes the adapter build a fresh row, so position 0 can be read
        // without the list being laid out. Position 0 is expected to hold the newest evaluation.
        View newest = evaluations.getAdapter().getView(0, null, evaluations);
        assertEquals("血压控制得很好", ((TextView) newest.findViewById(R.id.activity_doctor_details_item_evaluation)).getText().toString());
        chip(details, "全部评价").performClick();
        Flow.until(() -> evaluations.getAdapter().getCount() == 12);
        assertEquals("(12人评价)", text(details, R.id.activity_doctor_details_evaluation_num));
        chip(details, "亲切友好").performClick();
        Flow.until(() -> evaluations.getAdapter().getCount() == 2);
    }

    @Test
    public void commentsWithoutTagsShowTheirTextAndStarsShowInACommaDecimalLocale() throws Exception {
        Flow.signIn();
        // Without tags as the rating screen saves it, with an empty tag list, without a tag field.
        for (String comment : new String[] {"{\"content\":\"没有标签\",\"tag\":\"\"}",
                "{\"content\":\"空标签\",\"tag\":[]}", "{\"content\":\"无标签字段\"}"}) {
            NetAccessTest.Outcome<String> saved = new NetAccessTest.Outcome<String>();
            // All three comments go to the same doctor and video with a 4.5 rating, so the rows
            // differ only in how the tag field is written. If a save fails, the outcome's message
            // becomes the assertion message.
            ServerLayer.getInstance().saveDoctorEvaluation("20010", "7002", 4.5f, comment, saved);
            assertTrue(saved.await().message, saved.success);
        }
        DoctorDetailsActivity details = details(20010, "1");
        ListView evaluations = (ListView) details.findViewById(R.id.activity_doctor_details_listview);
        Flow.until(() -> evaluations.getAdapter().getCount() == 3);
        List<String> texts = new ArrayList<String>();
        Locale locale = Locale.getDefault();
        // The rows are built under the German locale, whose decimal separator is a comma. The
        // stars must still read back as 4.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            for (int i = 0; i < 3; i++) {
                View row = evaluations.getAdapter().getView(i, null, evaluations);
                texts.add(((TextView) row.findViewById(R.id.activity_doctor_details_item_evaluation)).getText().toString());
                assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.activity_doctor_details_item_rating)).getRating(), 0);
            }
        } finally {
            // Restoring the locale in finally keeps the comma-decimal default from leaking into
            // later tests when an assertion fails.
            Locale.setDefault(locale);
        }
        // containsAll makes the check independent of the order in which the three saves are
        // listed. The collected texts serve as the failure message.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("没有标签", "空标签", "无标签字段")));
    }

    @Test
    public void freeConsultationsShowTheOriginalPriceAndADoctorWithoutHospitalHasNoHospitalRow() throws Exception {
        Flow.signIn();
        // assignIsFree is a static flag, so the finally block resets it. Left true, it would
        // change the price labels seen by later tests.
        App.assignIsFree = true;
        try {
            DoctorDetailsActivity details = details(20012, "1");
            // With the flag set, the price line shows the server's price marked as the original
            // price, and the button offers a free consultation. The hospital row is GONE because
            // this doctor has no hospital.
            assertEquals("(原价¥20元/次)", text(details, R.id.activity_doctor_detail_price));
            assertEquals("免费咨询", text(details, R.id.activity_doctor_detail_price_tt));
            assertEquals(View.GONE, details.findViewById(R.id.doctor_hospital_ll).getVisibility());
        } finally {
            App.assignIsFree = false;
        }
    }

    @Test
    public void collectingADoctorKeepsIt() throws Exception {
        Flow.signIn();
        DoctorDetailsActivity details = details(20003, "1");
        assertEquals("收藏医生", text(details, R.id.activity_doctor_details_check_text));
        details.findViewById(R.id.activity_doctor_detail_collection).performClick();
        Flow.until(() -> text(details, R.id.activity_doctor_details_check_text).equals("取消收藏"));

        // A second details screen for the same doctor loads the collection state afresh. Seeing
        // 取消收藏 there shows that the change lasted beyond the first screen.
        DoctorDetailsActivity again = details(20003, "1");
        Flow.until(() -> text(again, R.id.activity_doctor_details_check_text).equals("取消收藏"));
    }

    @Test
    public void collectingAsksToSignInAndFailsWithoutASession() throws Exception {
        Backend.start();
        // The backend is started but nobody signs in and the user id is empty, so the first tap on
        // collect starts LoginActivity instead of collecting.
        NetAccess.setUserId("");
        DoctorDetailsActivity details = details(20004, "6");
        details.findViewById(R.id.activity_doctor_detail_collection).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // Credentials kept from before, but the server holds no session for this start.
        PrefUtil.putString(details, "mobile", "13800000001");
        PrefUtil.putString(details, "password", "123456");
        details.findViewById(R.id.activity_doctor_detail_collection).performClick();
        // The second tap shows a progress dialog. It is captured before the wait so the wait
        // tracks that very dialog. Once it closes, the label must still read 收藏医生, so the failed
        // attempt left the doctor uncollected.
        Dialog progress = ShadowDialog.getLatestDialog();
        Flow.until(() -> !progress.isShowing());
        assertEquals("收藏医生", text(details, R.id.activity_doctor_details_check_text));
    }

    @Test
    public void hospitalDetailsShowAndCallAndLocate() throws Exception {
        Flow.signIn();
        DoctorDetailsActivity details = details(20001, "6");
        Flow.click(details.findViewById(R.id.activity_doctor_hospital));
        // Flow.next hands back the intent the hospital click started. Opening it as a real
        // activity lets the hospital screen run its own load.
        HospitalDetailsActivity hospital = Flow.open(HospitalDetailsActivity.class, Flow.next(details));
        Flow.until(() -> text(hospital, R.id.details_address).length() > 0);
        assertEquals("福州市第一医院", text(hospital, R.id.details_hospital));
        assertEquals("福州市鼓楼区八一七北路190号", text(hospital, R.id.details_address));
        assertEquals("0591-87000001; 0591-87000002", text(hospital, R.id.details_phone));
        assertEquals(4, ((ListView) hospital.findViewById(R.id.activity_hospital_doctor_listview)).getAdapter().getCount());

        // Two clicks on the states view toggle the description label between 收起 and 查看全部.
        Flow.click(hospital.findViewById(R.id.details_states));
        assertEquals("收起", text(hospital, R.id.details_tt));
        Flow.click(hospital.findViewById(R.id.details_states));
        assertEquals("查看全部", text(hospital, R.id.details_tt));

        Flow.click(hospital.findViewById(R.id.call_phone));
        // Item index 2 of the call dialog is a third number, beyond the two shown in the phone
        // line. So the dialog lists more numbers than that line does.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent call = shadowOf(hospital).getNextStartedActivity();
        // The screen is expected to place the call with ACTION_CALL rather than open the dialer
        // with ACTION_DIAL.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0591-87000003", call.getDataString());

        Flow.click(hospital.findViewById(R.id.location_ima));
        Intent locate = shadowOf(hospital).getNextStartedActivity();
        assertEquals(BaiduPoiSearchActivity.class.getName(), locate.getComponent().getClassName());
        // The map screen is opened from the captured intent, so the test can check that its
        // address field carries the hospital's address.
        BaiduPoiSearchActivity map = Flow.open(BaiduPoiSearchActivity.class, locate);
        assertEquals("福州市鼓楼区八一七北路190号", text(map, R.id.poi_address));
    }

    @Test
    public void consultWaitsForAStatusWhenTheDoctorsDetailsFail() throws Exception {
        Flow.signIn();
        // Only a userId is passed, and the backend does not know that id. Without a details reply
        // no online status is set, so the consult tap starts nothing.
        DoctorDetailsActivity details = Flow.open(DoctorDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DoctorDetailsActivity.class).putExtra("userId", 29999));
        Flow.click(details.findViewById(R.id.consult));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void pharmacyDetailsOpenFromThePurchase() throws Exception {
        Flow.signIn();
        SelectPurchaseActivity purchase = Flow.open(SelectPurchaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectPurchaseActivity.class));
        Flow.click(purchase.findViewById(R.id.activity_select_purchase_details));
        PharmacyDetailsActivity pharmacy = Flow.open(PharmacyDetailsActivity.class, Flow.next(purchase));
        // isShown on the decor view confirms only that the pharmacy screen was created and
        // attached; its contents are not checked.
        assertEquals(true, pharmacy.getWindow().getDecorView().isShown());
    }
}
