/*
 * Launches the start screen as the launcher would and follows where it goes next. With credentials
 * stored, it signs in and opens the guide on the first run; later runs show the saved
 * advertisement, with a skip button that leads to the tabs, and an advertisement whose cached
 * image is gone shows from its address. Other cases cover a stored password the server refuses,
 * the guide's start button, and a version check that fails or whose reply lacks fields.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.bean.Banner;
import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.utils.CheckUpdateAndInstall;
import com.zenmebex.common.utils.PrefUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** B1 the launch and B2 the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launchSignsInThenGuideOnFirstRunAndAdvertisementAfter() throws Exception {
        // Stored credentials for the account the backend knows; the start screen signs in with
        // them.
        PrefUtil.putString(app, "mobile", "13800000001");
        PrefUtil.putString(app, "password", "123456");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher entry must be StartActivity.
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        // First run: version check, theme download and auto-login, then the guide.
        Intent next = Flow.next(Robolectric.buildActivity(StartActivity.class, launch).setup().get());
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("success", next.getStringExtra("whether"));
        // The sign-in saved the account's user id, and the banner and advertisement lists were
        // saved for later runs.
        assertEquals("10001", PrefUtil.getString(app, "userId"));
        assertFalse(PrefUtil.getString(app, "banners").isEmpty());
        assertFalse(PrefUtil.getString(app, "advertisement").isEmpty());

        // Later runs show the current advertisement; Skip goes on to the tabs.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        View skip = start.findViewById(R.id.start_skip);
        // The skip button appears only once the advertisement shows, so the test waits for it
        // before clicking.
        Flow.until(() -> skip.getVisibility() == View.VISIBLE);
        Flow.click(skip);
        assertEquals(TabMainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // An advertisement whose image is not cached shows from its address (offline, so that the
        // start doesn't download it again first).
        Banner ad = Banner.fromJsonArray(PrefUtil.getString(app, "advertisement")).get(0);
        // Deleting the cached file leaves only the advertisement's address, and with no active
        // network the start does not fetch the image again first.
        new File(app.getCacheDir(), ad.localUrls.get(0)).delete();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImageView image = (ImageView) Robolectric.buildActivity(StartActivity.class, launch).setup().get().findViewById(R.id.strat_ima);
        // The image must end up as something other than the launch icon placeholder, meaning the
        // advertisement was loaded from its address.
        Flow.until(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.launch_icon_phone);
    }

    @Test
    public void aWrongStoredPasswordOpensTheTabsOnce() throws Exception {
        PrefUtil.putString(app, "mobile", "13800000001");
        PrefUtil.putString(app, "password", "wrong1");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup().get();
        // Even with the refused password, the start goes on, to the tabs rather than the guide.
        assertEquals(TabMainActivity.class.getName(), Flow.next(start).getComponent().getClassName());
        // After a long idle no second screen was started, so the failed sign-in leads to the tabs
        // once; the stored password was also wiped.
        Flow.idle(4000);
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(PrefUtil.getString(app, "password").isEmpty());
    }

    @Test
    public void guideStartOpensTheTabs() throws Exception {
        // The guide passes the whether extra through to the tabs unchanged.
        Intent intent = new Intent(app, GuideActivity.class).putExtra("whether", "success");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        Flow.click(guide.findViewById(R.id.start));
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("success", next.getStringExtra("whether"));
    }

    @Test
    public void launchGoesOnWhenTheVersionCheckFailsOrItsReplyLacksAField() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A server error, then a reply without updateDescription, forcedUpdate and remark.
        for (String action : new String[] {"no_such.action", "dronline_config.json"}) {
            // Each pass points the update check at a different address before launching; reaching
            // any next screen shows that the start did not stop on the failure.
            CheckUpdateAndInstall.init(app.getString(R.string.server_path) + action,
                    Dict.CHANNEL_CALBETOR_CLIENT_PHONE, Dict.ANDROID_DEVICE_CODE);
            assertNotNull(Flow.next(Robolectric.buildActivity(StartActivity.class, launch).setup().get()));
        }
    }
}
