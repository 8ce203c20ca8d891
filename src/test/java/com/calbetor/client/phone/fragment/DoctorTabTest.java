/*
 * Tests the doctor tab and the doctor team fragment against the test backend, which some tests
 * swap for their own replies and restore in finally. The helpers read list rows through the
 * unwrapped adapter, check the loading footer and drive scrolls, pulls and popup choices. Lists
 * load 10 rows on the first page and 12 after the next page. A department filter narrows them to
 * 4, and a region filter to 2. Failures are checked too: an empty recommended reply, missing
 * filter config, a failed page that is asked for again, and a failed team list that reloads once.
 */
package com.calbetor.client.phone.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.DoctorCollectionTest;
import com.calbetor.client.phone.activity.DoctorDetailsActivity;
import com.calbetor.client.phone.activity.SelectRegionActivity;
import com.calbetor.client.phone.activity.TabMainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import zrc.widget.ZrcListView;

/** D1 recommended doctors, D2 all doctors with their filters, D9 the doctor team page. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTabTest {

    private TabMainActivity tabs;

    /**
     * Each test starts signed in, on the doctor tab of a main screen opened with whether=success.
     */
    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        tabs = Flow.open(TabMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabMainActivity.class).putExtra("whether", "success"));
        Flow.click(tabs.findViewById(R.id.doctor_team));
    }

    /** The rows of a list (without its header and footer). */
    public static ListAdapter rows(ListView list) {
        // Unwraps a HeaderViewListAdapter so the count and positions cover data rows only. A plain
        // adapter, or a null one, is returned as it is.
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** A text of row i. */
    public static String text(ListView list, int i, int id) {
        // Binds a fresh row view for position i on each call, so the text reflects formatting at
        // the moment of the call.
        return ((TextView) rows(list).getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** Whether the list's footer shows that more rows are loading. */
    public static boolean loading(ListView list) {
        // The footer is the last entry of the full adapter, at getCount() - 1. Its first child is
        // the loading indicator, which counts as loading only while VISIBLE.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        return ((android.view.ViewGroup) footer).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /** Scrolls the list to its top and down to its end again, as a user asking for more. */
    public static void scrollToEndAgain(ListView list) throws InterruptedException {
        // Jumping to the top and running the looper for 100 ms before scrolling back gives the
        // list a new reach-the-end scroll, rather than leaving it at the end where it already was.
        list.setSelection(0);
        Flow.idle(100);
        list.smoothScrollToPosition(list.getCount() - 1);
    }

    @Test
    public void recommendedDoctorsShowAndOpenTheirDetails() throws Exception {
        ListView list = (ListView) tabs.findViewById(R.id.all_record_list);
        // rows() may be null before the adapter is set, hence the null check before the count of
        // three recommended doctors.
        Flow.until(() -> rows(list) != null && rows(list).getCount() == 3);
        assertEquals("王建国", text(list, 0, R.id.activity_doctor_list_item_name));
        assertEquals("内科", text(list, 0, R.id.activity_doctor_list_item_dept));
        assertEquals("主任医师", text(list, 0, R.id.activity_doctor_list_item_title));
        assertEquals("8.8", text(list, 0, R.id.raiting_num));
        assertEquals("30元", text(list, 0, R.id.activity_doctor_list_item_price));
        assertEquals("陈静", text(list, 1, R.id.activity_doctor_list_item_name));

        View row = rows(list).getView(0, null, list);
        row.findViewById(R.id.activity_doctor_list_item_linear).performClick();
        // Tapping a row starts DoctorDetailsActivity with the doctor's userId as an int and
        // onlineStatus as a string.
        Intent details = shadowOf(tabs).getNextStartedActivity();
        assertEquals(DoctorDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(20001, details.getIntExtra("userId", 0));
        assertEquals("6", details.getStringExtra("onlineStatus"));
    }

    @Test
    public void allDoctorsPageAndFilterByDepartmentAndRegion() throws Exception {
        ((ViewPager) tabs.findViewById(R.id.doctor_viewpager)).setCurrentItem(1);
        ListView list = (ListView) tabs.findViewById(R.id.all_doctor_list);
        // The first page brings 10 rows. Reaching the end loads a second page of 2, making 12.
        Flow.until(() -> rows(list).getCount() == 10);
        list.smoothScrollToPosition(list.getCount() - 1);
        Flow.until(() -> rows(list).getCount() == 12);

        Flow.click(tabs.findViewById(R.id.select_department_layout));
        // pick(1) takes the second choice. The department filter cuts the list to 4, and the
        // region filter on top of it cuts it to 2.
        pick(1);
        assertEquals("内科", ((TextView) tabs.findViewById(R.id.dept_title)).getText().toString());
        Flow.until(() -> rows(list).getCount() == 4);
        Flow.click(tabs.findViewById(R.id.select_region_layout));
        pick(1);
        assertEquals("鼓楼区", ((TextView) tabs.findViewById(R.id.region_title)).getText().toString());
        Flow.until(() -> rows(list).getCount() == 2);
        assertEquals("王建国", text(list, 0, R.id.activity_doctor_list_item_name));
        assertEquals("免费", text(list, 1, R.id.activity_doctor_list_item_price));
    }

    @Test
    public void ratingsShowWithAPointInACommaDecimalLocale() throws Exception {
        ListView recommended = (ListView) tabs.findViewById(R.id.all_record_list);
        Flow.until(() -> rows(recommended) != null && rows(recommended).getCount() == 3);
        ((ViewPager) tabs.findViewById(R.id.doctor_viewpager)).setCurrentItem(1);
        ListView all = (ListView) tabs.findViewById(R.id.all_doctor_list);
        Flow.until(() -> rows(all).getCount() == 10);
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY, locale-dependent number formatting prints 8,8. Because text()
        // rebinds rows now, the rating must still read 8.8. The previous default is put back in
        // finally, so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("8.8", text(recommended, 0, R.id.raiting_num));
            assertEquals("王建国", text(all, 0, R.id.activity_doctor_list_item_name));
            assertEquals("8.8", text(all, 0, R.id.raiting_num));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Taps choice i of the open popup. */
    private static void pick(int i) {
        // Takes the newest popup the application shadow has seen, which is the one opened by the
        // click just before.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = (ListView) popup.getContentView().findViewById(R.id.list);
        rows(choices).getView(i, null, choices).findViewById(R.id.select_dept_re).performClick();
    }

    @Test
    public void doctorTeamPagesAndFiltersByDepartmentAndRegion() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Hosts the fragment in a bare Activity; commitNow attaches it synchronously, so its views
        // can be found straight away.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new DoctorTeamFragment()).commitNow();
        ListView list = (ListView) host.findViewById(R.id.fragment_all_departments_list);
        Flow.until(() -> list.getAdapter().getCount() == 10);
        // The recommended doctors fill the strip.
        assertEquals(3, ((android.view.ViewGroup) host.findViewById(R.id.doctor_horizontalListView)).getChildCount());
        pullUp((PullToRefreshScrollView) host.findViewById(R.id.pull_scrollview));
        Flow.until(() -> list.getAdapter().getCount() == 12);
        // On the last page the hint shows for two seconds, without holding the screen.
        TextView loading = (TextView) host.findViewById(R.id.loading);
        pullUp((PullToRefreshScrollView) host.findViewById(R.id.pull_scrollview));
        // After 12 rows there is no further page, so another pull shows the last-page hint instead
        // of loading.
        assertEquals("已经是最后一页!", loading.getText().toString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Running the looper 2100 ms, just past the two-second display, must hide the hint.
        Flow.idle(2100);
        assertEquals(View.GONE, loading.getVisibility());

        Flow.click(host.findViewById(R.id.select_address));
        GridView depts = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.doctor_department);
        // The department choices are in a GridView inside the latest dialog; choice 1 narrows the
        // list to 4.
        depts.getAdapter().getView(1, null, depts).findViewById(R.id.dept_layout).performClick();
        Flow.until(() -> list.getAdapter().getCount() == 4);

        Flow.click(host.findViewById(R.id.change_address));
        Intent pick = shadowOf(host).getNextStartedActivity();
        SelectRegionActivity regions = Flow.open(SelectRegionActivity.class, pick);
        ListView choices = (ListView) regions.findViewById(R.id.activity_select_region_list);
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.activity_select_region_item_layout).performClick();
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.activity_select_region_item_layout).performClick();
        // The region screen's own result code and intent are passed back by hand.
        shadowOf(host).receiveResult(pick, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("鼓楼区", ((TextView) host.findViewById(R.id.area_name)).getText().toString());
        Flow.until(() -> list.getAdapter().getCount() == 2);
        // Choosing the region also started a reload two seconds on: it is over first.
        Thread.sleep(2100);
        Flow.idle(100);
        Flow.until(() -> list.getAdapter().getCount() == 2);
        // Clearing the region lists the department's doctors anew, with the recommended strip.
        Flow.click(host.findViewById(R.id.delects));
        // Both conditions are waited for together, because the list count and the recommended
        // strip may update at different times.
        Flow.until(() -> list.getAdapter().getCount() == 4 && host.findViewById(R.id.tuijian).getVisibility() == View.VISIBLE);
    }

    /** Pulls the scroll view up from its end. */
    private static void pullUp(PullToRefreshScrollView pull) throws InterruptedException {
        // Scrolls to the bottom of the content, then sends a down near the bottom and an up near
        // the top 100 ms later. This makes an upward drag over almost the view's height, with no
        // move events.
        ScrollView scroll = pull.getRefreshableView();
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, pull.getHeight() - 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void recommendedListEmptiesWhenNoneAreRecommended() throws Exception {
        ListView list = (ListView) tabs.findViewById(R.id.all_record_list);
        Flow.until(() -> rows(list) != null && rows(list).getCount() == 3);
        // A one-element array lets the lambda refer to the action it replaces. real[0] is read
        // only when a request arrives, after Backend.action has returned the old action.
        Backend.Action[] real = new Backend.Action[1];
        // Only queries with a recommend parameter get an empty JSON object; all other queries go
        // to the replaced action.
        real[0] = Backend.action("queryDoctorList.action", r -> r.params.has("recommend") ? new JSONObject() : real[0].run(r));
        try {
            ((ZrcListView) list).refresh();
            // no_data is a sibling of the list in its parent and must show once the refreshed
            // recommended query returns nothing.
            Flow.until(() -> ((View) list.getParent()).findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        } finally {
            Backend.action("queryDoctorList.action", real[0]);
        }
    }

    @Test
    public void allDoctorsWithoutConfigAndAfterAFailedPage() throws Exception {
        // CopyOnWriteArrayList lets the test read the recorded page numbers while more are being
        // appended, without a ConcurrentModificationException.
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        // The config file is served as null, so neither filter popup gets any choices; the old Raw
        // is kept so it can be restored.
        Backend.Raw config = Backend.raw("dronline_config.json", r -> null);
        Backend.Action real = DoctorCollectionTest.failingPage2Once("queryDoctorList.action", pages, Backend.Action::run);
        try {
            // A fresh main screen is opened here, after the overrides, because the one from setUp
            // has already loaded the config.
            TabMainActivity tabs = Flow.open(TabMainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TabMainActivity.class).putExtra("whether", "success"));
            Flow.click(tabs.findViewById(R.id.doctor_team));
            ((ViewPager) tabs.findViewById(R.id.doctor_viewpager)).setCurrentItem(1);
            ListView list = (ListView) tabs.findViewById(R.id.all_doctor_list);
            Flow.until(() -> rows(list).getCount() == 10);
            // The config could not be had: both popups open with no choices.
            for (int id : new int[] {R.id.select_department_layout, R.id.select_region_layout}) {
                Flow.click(tabs.findViewById(id));
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                ListView choices = (ListView) popup.getContentView().findViewById(R.id.list);
                assertEquals(0, choices.getCount());
                popup.dismiss();
            }

            // Page 2 fails once: the load ends and the next one asks for page 2 again.
            list.smoothScrollToPosition(list.getCount() - 1);
            // Waits until page 2 has been asked for and the footer no longer shows loading,
            // meaning the failed load has ended.
            Flow.until(() -> pages.contains(2) && !loading(list));
            scrollToEndAgain(list);
            // A second reach-the-end asks for page 2 again, which now succeeds: 10 + 2 = 12.
            Flow.until(() -> rows(list).getCount() == 12);
            // A pull-down starts over at page 1.
            list.setSelection(0);
            ((ZrcListView) list).refresh();
            // Refreshing from the top starts over at page 1, leaving its 10 rows.
            Flow.until(() -> rows(list).getCount() == 10);
        } finally {
            Backend.raw("dronline_config.json", config);
            Backend.action("queryDoctorList.action", real);
        }
    }

    @Test
    public void doctorTeamReloadsAFailedListOnce() throws Exception {
        Backend.Action[] real = new Backend.Action[1];
        // asked counts only the non-recommend list requests, and each one is answered with an
        // error.
        int[] asked = {0};
        real[0] = Backend.action("queryDoctorList.action", r -> {
            if (r.params.has("recommend")) {
                return real[0].run(r);
            }
            asked[0]++;
            throw new Backend.Failure("9999", "服务器忙");
        });
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            host.getFragmentManager().beginTransaction().add(android.R.id.content, new DoctorTeamFragment()).commitNow();
            // Both first requests fail; one reload follows two seconds later, and no more.
            Flow.until(() -> asked[0] >= 3);
            // Twenty rounds of 100 ms looper time and 200 ms real sleep give about 6 seconds, long
            // enough for another two-second reload to show. asked must still be 3.
            for (int i = 0; i < 20; i++) {
                Flow.idle(100);
                Thread.sleep(200);
            }
            assertEquals(3, asked[0]);
        } finally {
            Backend.action("queryDoctorList.action", real[0]);
        }
    }
}
