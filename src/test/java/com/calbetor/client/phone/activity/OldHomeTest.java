/*
 * Drives the app's older home, personal centre and message centre screens under Robolectric
 * against the local Backend, which is started before each test. Each test signs in, opens a
 * screen, clicks its views, and checks the texts, the stored prefs and which activity a click
 * starts, as read through Flow.next. Tests that need an odd reply swap one Backend action for a
 * replacement. They restore the returned original in a finally block so that later tests get the
 * normal reply again.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.calbetor.client.phone.net.Dict;
import com.calbetor.client.phone.utils.SlidingMenu;
import com.zenmebex.common.devicelayer.activity.DeviceLayerActivity;
import com.zenmebex.common.utils.PrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** E10: the screens nothing starts: MainActivity, PersonCenterActivity, MessageCenterActivity. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeTest {

    /**
     * The application context, refreshed in setUp for every test because Robolectric gives each
     * test its own application.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The server has to be up before any sign-in or screen makes a request.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Clicks the view with this id and returns the class name of the activity that the click
     * started. Each call takes one started intent, so consecutive calls check separate clicks.
     */
    private static String opens(Activity screen, int id) throws InterruptedException {
        Flow.click(screen.findViewById(id));
        return Flow.next(screen).getComponent().getClassName();
    }

    // Main screen: hints unpaid letters, wears the theme, opens its menu. The name stays short: the
    // test's temp dir is in the cache path, and xUtils' download lock hash ignores the tail of a long
    // path, so the theme's icons would share one lock and all but one fail "download exists".
    @Test
    public void mainScreen() throws Exception {
        // The sign-in has to come first, because the menu's name and the unpaid-bill hint come
        // from the signed-in user.
        Flow.signIn();
        // The theme is downloaded before MainActivity exists. The test then waits for the icons
        // pref and for one icon file on disk, so that the screen finds the theme ready and the
        // about button shows a BitmapDrawable instead of its resource.
        ServerLayer.getInstance().downloadTheme(new Handler(Looper.getMainLooper()));
        Flow.until(() -> !PrefUtil.getString(app, "icons").isEmpty());
        // The first icon's localUrl is the folder under the cache dir that holds the theme's image
        // files.
        String icons = com.calbetor.client.phone.bussiness.bean.Icon.fromJsonArray(PrefUtil.getString(app, "icons")).get(0).localUrl;
        Flow.until(() -> new File(app.getCacheDir(), icons + "/quick_ask.png").exists());
        MainActivity main = Flow.open(MainActivity.class, new Intent(app, MainActivity.class));
        // One unpaid bill: the message icon shakes.
        ImageView message = (ImageView) main.findViewById(R.id.message);
        // The drawable only turns into this frame once the unpaid-letters check has answered, so
        // the test waits for it and does not assert at once.
        Flow.until(() -> shadowOf(message.getDrawable()).getCreatedFromResId() == R.drawable.drawer_indicator_open8);
        assertEquals(BitmapDrawable.class, ((ImageButton) main.findViewById(R.id.about_app)).getDrawable().getClass());
        assertEquals("张明", ((TextView) main.findViewById(R.id.name)).getText().toString());

        // The drawer has to be open before its items are clicked.
        Flow.click(main.findViewById(R.id.drawer_indicator));
        assertEquals(true, ((SlidingMenu) main.findViewById(R.id.id_menu)).isOpened());
        assertEquals(SearchRecordActivity.class.getName(), opens(main, R.id.save_data));
        assertEquals(PersonCenterActivity.class.getName(), opens(main, R.id.click_percer));
        assertEquals(MessageCenterActivity.class.getName(), opens(main, R.id.message_detail));
        assertEquals(DoctorListActivity.class.getName(), opens(main, R.id.doctor_list));
        assertEquals(FeedbackActivity.class.getName(), opens(main, R.id.feedback));
        assertEquals(BrowserActivity.class.getName(), opens(main, R.id.about_us));
        // With an unpaid bill, quick ask first shows a dialog. Its positive button leads to that
        // bill's details, carrying the bill's payId.
        Flow.click(main.findViewById(R.id.quick_ask));
        Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent bill = Flow.next(main);
        assertEquals(BillDetailsNoPayActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("9001", bill.getStringExtra("payId"));

        // Logging out from the menu: the menu then asks to log in first.
        Flow.click(main.findViewById(R.id.logOper));
        // Logging out resets the name to the no_login text asynchronously, so the test waits for
        // that instead of checking right away.
        Flow.until(() -> main.getString(R.string.no_login).equals(((TextView) main.findViewById(R.id.name)).getText().toString()));
        Flow.click(main.findViewById(R.id.click_percer));
        Intent login = Flow.next(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The redirect extra lets the login screen go on to the personal centre that was asked
        // for.
        assertEquals(PersonCenterActivity.class.getName(), login.getStringExtra("redirect"));
    }

    @Test
    public void mainScreenStopsPollingAndRotatingOnceDestroyed() throws Exception {
        Flow.signIn();
        ServerLayer.getInstance().downloadTheme(new Handler(Looper.getMainLooper()));
        Flow.until(() -> !PrefUtil.getString(app, "banners").isEmpty());
        // One-element arrays let the lambdas change the counts and the original action.
        int[] letters = {0};
        Backend.Action[] real = new Backend.Action[1];
        // Backend.action returns the action it replaces. The wrapper counts each letters request,
        // then hands it to that original, which is stored in real[0] before any request can
        // arrive.
        real[0] = Backend.action("getLetters.action", r -> {
            letters[0]++;
            return real[0].run(r);
        });
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
            ViewPager banners = (ViewPager) main.get().findViewById(R.id.activity_main_ima);
            // Six seconds of looper time turn the banner pager once, from page 0 to page 1.
            Flow.idle(6000);
            assertEquals(1, banners.getCurrentItem());
            main.pause().stop().destroy();
            // A snapshot taken right after destroy. Any later request would mean that polling
            // outlived the screen.
            int asked = letters[0];
            int[] turns = {0};
            banners.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    turns[0]++;
                }
            });
            // Eleven minutes of looper time would let any leftover banner rotation or letter poll
            // run many times, so both counts must stay unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            Flow.idle(500);
            assertEquals(0, turns[0]);
            assertEquals(asked, letters[0]);
        } finally {
            // Puts the original letters action back even if an assertion failed.
            Backend.action("getLetters.action", real[0]);
        }
    }

    @Test
    public void personCenterOpensHistoriesAndUploadsTheAvatar() throws Exception {
        Flow.signIn();
        PersonCenterActivity center = Flow.open(PersonCenterActivity.class, new Intent(app, PersonCenterActivity.class));
        assertEquals("张明", ((TextView) center.findViewById(R.id.name)).getText().toString());
        assertEquals(AllergicDrugActivity.class.getName(), opens(center, R.id.allergy_drug_linear));
        assertEquals(PastMedicalHistoryActivity.class.getName(), opens(center, R.id.disease_history_linear));
        assertEquals(FamilyHistoryActivity.class.getName(), opens(center, R.id.family_history_linear));
        // A reply without a list (no records saved yet) opens the add screen, which leads on to the list.
        Backend.Action real = Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_ID, r -> new JSONObject().put("userId", "10001"));
        try {
            Flow.click(center.findViewById(R.id.allergy_drug_linear));
            Intent add = Flow.next(center);
            assertEquals(AddDrugActivity.class.getName(), add.getComponent().getClassName());
            assertEquals(AllergicDrugActivity.class.getName(), add.getStringExtra("redirect"));
        } finally {
            Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_ID, real);
        }

        // A picture from the gallery, cropped, becomes the head.
        File photo = new File(app.getFilesDir(), "face.jpg");
        // An 8×8 bitmap, written as a JPEG into the files dir, stands as the gallery's picture.
        // The same bitmap is later returned as the cropped data.
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        face.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
        center.findViewById(R.id.head).performClick();
        // Item 1 of the head dialog is the gallery choice. It starts DeviceLayerActivity through
        // the application, not through the centre.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DeviceLayerActivity layer = Flow.open(DeviceLayerActivity.class, pick);
        IntentForResult gallery = shadowOf(layer).getNextStartedActivityForResult();
        // The device layer's gallery request is answered with a one-path array under
        // device_layout_result, and the layer then makes the centre start the crop.
        shadowOf(layer).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("device_layout_result", new String[] {photo.getPath()}));
        IntentForResult crop = shadowOf(center).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The head pref is read before the crop result, so the wait below only ends on a new value
        // written by the upload.
        String before = PrefUtil.getString(app, "head");
        shadowOf(center).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
        Flow.until(() -> !PrefUtil.getString(app, "head").equals(before));
        assertEquals(true, PrefUtil.getString(app, "head").startsWith("http://127.0.0.1:18080/dronline/upload/"));
    }

    @Test
    public void messageCenterListsFiltersAndOpensLetters() throws Exception {
        Flow.signIn();
        MessageCenterActivity center = Flow.open(MessageCenterActivity.class, new Intent(app, MessageCenterActivity.class));
        ListView list = (ListView) center.findViewById(R.id.message_list);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // The first page holds ten letters. The two class filters split them into two and eight.
        Flow.until(() -> rows.getWrappedAdapter().getCount() == 10);
        choose(center, "医师通知");
        Flow.until(() -> rows.getWrappedAdapter().getCount() == 2);
        choose(center, "系统消息");
        Flow.until(() -> rows.getWrappedAdapter().getCount() == 8);
        // Builds row 0 through the wrapped adapter and clicks it, because Robolectric does not lay
        // out the list's rows.
        rows.getWrappedAdapter().getView(0, null, list).findViewById(R.id.message_item).performClick();
        Intent system = Flow.next(center);
        assertEquals(SysMessageActivity.class.getName(), system.getComponent().getClassName());

        // Backing out of the centre reports RESULT_OK to whichever screen opened it.
        center.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
    }

    @Test
    public void messageCenterAsksForAFailedPageAgainAndEndsARefreshWithoutAList() throws Exception {
        Flow.signIn();
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        // The wrapper makes page 2 of the letters fail once and records each page that is asked
        // for, passing every request on to the original action.
        Backend.Action real = DoctorCollectionTest.failingPage2Once("queryUserLetters.action", pages, Backend.Action::run);
        try {
            MessageCenterActivity center = Flow.open(MessageCenterActivity.class, new Intent(app, MessageCenterActivity.class));
            ListView list = (ListView) center.findViewById(R.id.message_list);
            HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
            Flow.until(() -> rows.getWrappedAdapter().getCount() == 10);
            // Scrolling to the last row asks for page 2, which fails. The wait also requires the
            // loading footer to be gone, so the second scroll can start a new load.
            list.smoothScrollToPosition(list.getCount() - 1);
            Flow.until(() -> pages.contains(2) && !DoctorTabTest.loading(list));
            DoctorTabTest.scrollToEndAgain(list);
            Flow.until(() -> rows.getWrappedAdapter().getCount() == 12);
            // Page 2 appears twice in a row, a failed request and then its retry. The retry adds
            // two letters, for twelve in all.
            assertEquals(Arrays.asList(2, 2), pages.subList(pages.indexOf(2), pages.indexOf(2) + 2));

            // A reply without a list. The refresh from the top must still stop spinning.
            Backend.action("queryUserLetters.action", r -> new JSONObject());
            list.setSelection(0);
            ((zrc.widget.ZrcListView) list).refresh();
            Flow.idle(1000);
            assertFalse(DoctorCollectionTest.refreshing(list));
        } finally {
            Backend.action("queryUserLetters.action", real);
        }
    }

    /** Picks the message class with this label. */
    private static void choose(MessageCenterActivity center, String label) throws InterruptedException {
        // Opens the class list. Every child whose text equals the label is clicked, and a label
        // with no match clicks nothing.
        Flow.click(center.findViewById(R.id.message_class));
        android.view.ViewGroup labels = (android.view.ViewGroup) center.findViewById(R.id.message_class_list);
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i)).getText().toString().equals(label)) {
                labels.getChildAt(i).performClick();
            }
        }
    }
}
