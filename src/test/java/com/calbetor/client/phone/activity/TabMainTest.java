/*
 * Opens the tab screen and checks its pager, the login it asks for, and the chain of dialogs it
 * shows. tap is the dialog helper: it clicks a view in the latest dialog, checks that dialog
 * closed, and returns whichever dialog is latest afterwards, so comparing the result with an
 * earlier dialog shows whether a new one appeared. The registration cases keep the tabs' request
 * intent, complete registration, and feed the result back by hand. One case does this through a
 * recreated activity and one through a stopped and restarted one, to check the next screen and the
 * voucher popup.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import backend.AccountActions;
import backend.Backend;

/** E1 the four tabs and E2 the first-launch dialogs and the new-user voucher popup. */
@RunWith(RobolectricTestRunner.class)
public class TabMainTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    private TabMainActivity open() throws InterruptedException {
        // whether=success is the extra that the start and guide screens pass on; these cases open
        // the tabs as if those screens came first.
        return Flow.open(TabMainActivity.class, new Intent(app, TabMainActivity.class).putExtra("whether", "success"));
    }

    /** Taps the view of the latest dialog and returns the dialog shown next. */
    private static Dialog tap(int id) {
        // Only the most recent dialog is searched, so the id must belong to the dialog on top.
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(id).performClick();
        assertFalse(shown.isShowing());
        // If the click opened nothing, this is the same dialog that was just closed.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void personalTabAsksForLoginThenOpens() throws Exception {
        // Marks the promotion as seen, so the first dialog this case meets is the personal guide.
        PrefUtil.putString(app, "dialog_register", "dialog_register");
        TabMainActivity tabs = open();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.tab_main_tabpager);
        tabs.findViewById(R.id.doctor_team_ll).performClick();
        // Pager positions are home 0, doctor team 1, message 2, personal 3.
        assertEquals(1, pager.getCurrentItem());
        tabs.findViewById(R.id.message).performClick();
        assertEquals(2, pager.getCurrentItem());

        tabs.findViewById(R.id.personal_ll).performClick();
        IntentForResult login = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Without a signed-in user, the personal tab starts the login for a result and the pager
        // stays on messages.
        assertEquals(2, pager.getCurrentItem());

        Flow.signIn();
        shadowOf(tabs).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        Flow.idle(300);
        // After signing in and returning OK, the pager moves to the personal tab.
        assertEquals(3, pager.getCurrentItem());
        // The personal guide shows on the first visit only.
        tap(R.id.guide_person_close);
        tabs.findViewById(R.id.home_page).performClick();
        assertEquals(0, pager.getCurrentItem());
        Dialog before = ShadowDialog.getLatestDialog();
        tabs.findViewById(R.id.personal).performClick();
        assertEquals(3, pager.getCurrentItem());
        // Returning to the personal tab shows no dialog, so the latest is still the one seen
        // before.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstLaunchShowsRegisterPromotionAndGuides() throws Exception {
        // Without the dialog_register key, the first open shows the register promotion.
        open();
        Dialog promotion = ShadowDialog.getLatestDialog();
        assertNotNull(promotion.findViewById(R.id.dialog_register));
        tap(R.id.dialog_close);
        tap(R.id.guide_close);
        // Closing the first guide brings up a dismiss view, and dismissing it shows the third
        // guide.
        Dialog three = tap(R.id.guide_dismiss);
        assertNotNull(three.findViewById(R.id.guide_three_close));
        tap(R.id.guide_three_close);
        // Shown once: a second launch goes straight to the tabs.
        open();
        // The second open adds no dialog, so the latest is still the third guide.
        assertEquals(three, ShadowDialog.getLatestDialog());
    }

    @Test
    public void registeringWhileTheTabsWereRecreatedGoesOnToBasicInformation() throws Exception {
        ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class,
                new Intent(app, TabMainActivity.class)).setup();
        tap(R.id.dialog_register);
        IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // recreate replaces the activity instance and the result goes to the new one, which must
        // still go on to basic information.
        TabMainActivity tabs = controller.recreate().get();
        shadowOf(tabs).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(BasicInformationActivity.class.getName(), Flow.next(tabs).getComponent().getClassName());
    }

    @Test
    public void registeringFromThePromotionShowsTheNewUserVoucher() throws Exception {
        ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class,
                new Intent(app, TabMainActivity.class)).setup();
        TabMainActivity tabs = controller.get();
        tap(R.id.dialog_register);
        IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), request.intent.getComponent().getClassName());
        // Pausing and stopping stand for the tabs going behind the register screen.
        controller.pause().stop();

        // The user registers with the code the SMS brings.
        RegisterActivity register = Flow.open(RegisterActivity.class, request.intent);
        // A fresh number each run: "137" plus the first eight digits of nanoTime, so
        // 123456789012345 gives 13712345678, eleven digits.
        String mobile = "137" + String.valueOf(System.nanoTime()).substring(0, 8);
        ((EditText) register.findViewById(R.id.phone)).setText(mobile);
        Flow.click(register.findViewById(R.id.get_code));
        Flow.until(() -> AccountActions.sentCode("1", mobile) != null);
        ((EditText) register.findViewById(R.id.code)).setText(AccountActions.sentCode("1", mobile));
        ((EditText) register.findViewById(R.id.password)).setText("secret123");
        ((CheckBox) register.findViewById(R.id.agree)).setChecked(true);
        Flow.click(register.findViewById(R.id.register));
        Flow.until(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // Restart, then the result, then resume: the order Android follows when an activity comes
        // back with a result.
        controller.restart();
        shadowOf(tabs).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(BasicInformationActivity.class.getName(), Flow.next(tabs).getComponent().getClassName());
        // The voucher popup comes after the next screen starts, so the test waits for it.
        Flow.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.change_dialog_voucher_bg) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.change_dialog_voucher_bg).performClick();
        IntentForResult vouchers = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(DiscountVouchersActivity.class.getName(), vouchers.intent.getComponent().getClassName());
        // The voucher list is opened with a disGone extra whose value equals its own name.
        assertEquals("disGone", vouchers.intent.getStringExtra("disGone"));

        // Once only.
        Dialog popup = ShadowDialog.getLatestDialog();
        // A full pause-to-resume cycle must not show the popup again.
        controller.pause().stop().restart().resume();
        Flow.idle(1000);
        assertEquals(popup, ShadowDialog.getLatestDialog());
    }
}
