/*
 * Tests the home tab against the test backend. The banner test waits for the theme download to
 * store banners, then checks that the pager and its dots turn every 5000 ms and that each page
 * opens BrowserActivity. The scan test hands a result back by hand and expects it as a toast. The
 * quick consult tests change sign-in state, profile preferences, the backend's doctor list and the
 * userId NetAccess sends. They check each next screen and its extras, and they restore the doctor
 * statuses they changed.
 */
package com.calbetor.client.phone.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.activity.BasicInformationActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.BrowserActivity;
import com.calbetor.client.phone.activity.KindlyReminderActivity;
import com.calbetor.client.phone.activity.LoginActivity;
import com.calbetor.client.phone.activity.MipcaCaptureActivity;
import com.calbetor.client.phone.activity.TabMainActivity;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.PrefUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.PortalActions;

/** The home tab: E3 the banner carousel, E4 the scan and E6 the quick consult entry. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        PrefUtil.putString(app, "dialog_register", "dialog_register");
    }

    /**
     * Opens the main screen without the whether extra.
     */
    private TabMainActivity open() throws InterruptedException {
        return Flow.open(TabMainActivity.class, new Intent(app, TabMainActivity.class));
    }

    @Test
    public void bannersTurnWithDotsAndOpenTheirPage() throws Exception {
        ServerLayer.getInstance().downloadTheme(new Handler(Looper.getMainLooper()));
        // The pager is built from the stored banners, so the tabs are opened only once the banners
        // preference is non-empty.
        Flow.until(() -> !PrefUtil.getString(app, "banners").isEmpty());
        TabMainActivity tabs = open();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.main_viewpager);
        ViewGroup dots = (ViewGroup) tabs.findViewById(R.id.fragment_llayout);
        // Two banners give two pages and two dots.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        int first = pager.getCurrentItem();
        // With two pages, the other page is 1 - first. After 5000 ms of looper time the carousel
        // has moved once and the shown page's dot is disabled; another 5000 ms brings it back.
        Flow.idle(5000);
        assertEquals(1 - first, pager.getCurrentItem());
        assertEquals(false, dots.getChildAt(1 - first).isEnabled());
        Flow.idle(5000);
        assertEquals(first, pager.getCurrentItem());

        // The first page links to its page, the second (no link) to the about page.
        java.util.Set<String> opened = new java.util.HashSet<String>();
        // Every page child is clicked, and the URLs are collected into a set, so the check does
        // not depend on the order of the pager's children.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent page = shadowOf(tabs).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
            opened.add(page.getStringExtra("url"));
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("http://www.clinic.example/about_app.html",
                "http://app.example/about_app.html")), opened);
    }

    @Test
    public void scanShowsTheScannedText() throws Exception {
        TabMainActivity tabs = open();
        Flow.click(tabs.findViewById(R.id.zxing));
        IntentForResult scan = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(MipcaCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan result is delivered by hand under the result extra, and the screen must echo it
        // as a toast.
        shadowOf(tabs).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "http://qr.example/42"));
        assertEquals("http://qr.example/42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickConsultAsksForLoginThenProfileThenPaysTheUnpaidBill() throws Exception {
        TabMainActivity tabs = open();
        Flow.click(tabs.findViewById(R.id.quick_ask));
        // Signed out, quick consult goes to the login screen.
        Intent login = Flow.next(tabs);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Flow.signIn();
        // Signed in with an empty sex preference, a dialog appears; confirming it opens the
        // profile screen with the stored real name.
        PrefUtil.putString(app, "sex", "");
        Flow.click(tabs.findViewById(R.id.quick_ask));
        ShadowDialog.getLatestDialog().findViewById(R.id.enter_dialog).performClick();
        Intent profile = Flow.next(tabs);
        assertEquals(BasicInformationActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("张明", profile.getStringExtra("realName"));

        // With sex set, an alert for the unpaid bill appears asynchronously, hence the wait.
        // Accepting it opens the bill screen with payId 9001 and fee 30.
        PrefUtil.putString(app, "sex", "1");
        Flow.click(tabs.findViewById(R.id.quick_ask));
        Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent bill = Flow.next(tabs);
        assertEquals(BillDetailsNoPayActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("9001", bill.getStringExtra("payId"));
        assertEquals("30", bill.getStringExtra("fee"));
    }

    @Test
    public void quickConsultWithoutBillsShowsThePriceUnlessNoDoctorIsFree() throws Exception {
        ServerLayerTest.Outcome login = new ServerLayerTest.Outcome();
        // The second account has no unpaid bills, so quick consult goes to the reminder screen
        // with price 20.
        ServerLayer.getInstance().login("13900000002", "abc12345", login);
        assertEquals(true, login.await().success);
        TabMainActivity tabs = open();
        Flow.click(tabs.findViewById(R.id.quick_ask));
        Intent reminder = Flow.next(tabs);
        assertEquals(KindlyReminderActivity.class.getName(), reminder.getComponent().getClassName());
        assertEquals("20", reminder.getStringExtra("price"));

        // Every free doctor goes busy.
        JSONArray doctors = PortalActions.doctors();
        // The doctor list is changed in place, and the backend's next reply reflects the change.
        // Its JSON text is kept so that the statuses can be restored.
        String before = doctors.toString();
        for (int i = 0; i < doctors.length(); i++) {
            doctors.getJSONObject(i).put("onlineStatus", "3");
        }
        try {
            Flow.click(tabs.findViewById(R.id.quick_ask));
            Flow.until(() -> App.noDoctorInfo.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Puts each doctor's onlineStatus back by index from the snapshot, the only field the
            // loop above changed.
            JSONArray seeded = new JSONArray(before);
            for (int i = 0; i < doctors.length(); i++) {
                doctors.getJSONObject(i).put("onlineStatus", seeded.getJSONObject(i).getString("onlineStatus"));
            }
        }
        // A refused request (the session ended on the server) tells of the network.
        NetAccess.setUserId("");
        Flow.click(tabs.findViewById(R.id.quick_ask));
        Flow.until(() -> app.getString(R.string.network_no).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
    }
}
