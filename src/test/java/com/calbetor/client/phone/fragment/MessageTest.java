/*
 * Drives the message tab of TabMainActivity under Robolectric. openMessages opens the tab screen,
 * switches to the message tab and keeps the MessageFragment's view and its list in fields, which
 * the helpers then read. rows and row go through the HeaderViewListAdapter to the data adapter, so
 * the refresh header is never counted. tap, choose and pull act on the page as a user would, then
 * wait for the reply. Each test signs in before it calls openMessages.
 */
package com.calbetor.client.phone.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.MessageCenter;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BillDetailsActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.DoctorMessageActivity;
import com.calbetor.client.phone.activity.SysMessageActivity;
import com.calbetor.client.phone.activity.TabMainActivity;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The messages tab: E7 the letters with the category filter, refresh and paging; E8 opening one. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private Context app;
    /**
     * Set by openMessages; the Flow.next calls read the intents started from this screen.
     */
    private TabMainActivity tabs;
    /**
     * The MessageFragment's view, null until openMessages finds the fragment.
     */
    private View page;
    private ListView list;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Stored before any screen opens, so TabMainActivity finds it already set when it starts.
        PrefUtil.putString(app, "dialog_register", "dialog_register");
    }

    private void openMessages() throws InterruptedException {
        tabs = Flow.open(TabMainActivity.class, new Intent(app, TabMainActivity.class));
        tabs.findViewById(R.id.message_ll).performClick();
        // If no fragment is a MessageFragment, page keeps its old value; on the first call that is
        // null, and the lookup below throws a NullPointerException.
        for (Fragment fragment : tabs.getFragmentManager().getFragments()) {
            if (fragment instanceof MessageFragment) {
                page = fragment.getView();
            }
        }
        list = (ListView) page.findViewById(R.id.message_list);
        // Gives the first page's request time to answer before the test reads rows.
        Flow.idle(1000);
    }

    private int rows() {
        // The list carries a header view, so its adapter is a HeaderViewListAdapter. Counting the
        // wrapped adapter leaves the header out, while list.getCount() would include it.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private MessageCenter row(int i) {
        return (MessageCenter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i);
    }

    /** Taps the row of the letter with this seqId. */
    private void tap(int seqId) {
        for (int i = 0; i < rows(); i++) {
            // The row view is built fresh with getView(i, null, list) rather than taken from the
            // on-screen children, so a row scrolled out of sight can still be tapped.
            if (row(i).getSeqId() == seqId) {
                ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list)
                        .findViewById(R.id.message_item).performClick();
                return;
            }
        }
        // Reached only when no loaded row has this seqId.
        throw new AssertionError("no letter " + seqId);
    }

    private void choose(String category) throws InterruptedException {
        // Opens the category list. If no label matches, nothing is clicked and the old filter
        // stays.
        Flow.click(page.findViewById(R.id.message_class));
        android.view.ViewGroup labels = (android.view.ViewGroup) page.findViewById(R.id.message_class_list);
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (((TextView) labels.getChildAt(i)).getText().toString().equals(category)) {
                labels.getChildAt(i).performClick();
            }
        }
        // Leaves time for the filtered list to load.
        Flow.idle(1000);
    }

    /** Pulls the list down from below its rows, as a user refreshes a short list. */
    private void pull() throws InterruptedException {
        // The drag runs from the middle of the list to its last pixel. For a height of 800 that is
        // y 400 to 799, half the list.
        int from = list.getHeight() / 2;
        int to = list.getHeight() - 1;
        // The down, move and up events are 50 ms apart at x 50 and form one gesture for the list's
        // pull handling.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, to, 0));
        // The list's first child is the header, and the header's first child is its status text.
        TextView header = (TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0);
        // Waits until the header both shows the success text and is on screen, so the refresh
        // reply has been handled.
        Flow.until(() -> header.getText().toString().equals("刷新成功") && header.isShown());
    }

    private void assertAll(String msgType, int count) {
        assertEquals(count, rows());
        for (int i = 0; i < rows(); i++) {
            assertEquals(msgType, row(i).getMsgType());
        }
    }

    @Test
    public void lettersListNewestFirstByCategoryAndPage() throws Exception {
        Flow.signIn();
        openMessages();
        assertEquals("所有消息", ((TextView) page.findViewById(R.id.message_class)).getText().toString());
        // The first page holds 10 letters.
        assertEquals(10, rows());
        assertEquals(8001, row(0).getSeqId());
        assertEquals("王建国", row(1).getSendUserRealName());
        // Scrolling to the end loads the next page.
        list.smoothScrollToPosition(list.getCount() - 1);
        // Scrolling needs time for the next request; the second page brings the total to 12.
        Flow.idle(1500);
        assertEquals(12, rows());
        assertEquals(8012, row(11).getSeqId());

        choose("系统消息");
        // The categories split the 12 letters into 8 system, 2 doctor and 2 unpaid letters: 8 + 2
        // + 2 = 12.
        assertAll("sysMessage", 8);
        choose("医师通知");
        assertAll("dcmsg", 2);
        choose("未付款通知");
        assertAll("pays", 2);
        assertEquals("未付款通知", ((TextView) page.findViewById(R.id.message_class)).getText().toString());
        // A refresh keeps the chosen category. The same 2 unpaid letters come back and the empty
        // image stays hidden.
        pull();
        assertAll("pays", 2);
        assertEquals(View.GONE, page.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void noLettersShowTheEmptyImage() throws Exception {
        Backend.start();
        ServerLayerTest.Outcome login = new ServerLayerTest.Outcome();
        // Signs in a second account directly through ServerLayer instead of Flow.signIn;
        // login.await() waits for its callback.
        ServerLayer.getInstance().login("13900000002", "abc12345", login);
        assertEquals(true, login.await().success);
        openMessages();
        // That account has no letters, so the data adapter is empty and no_data shows.
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void openingALetterShowsItsBillOrMessage() throws Exception {
        Flow.signIn();
        openMessages();
        tap(8001);
        // The unpaid bill's screen gets its payment id and fee as string extras.
        Intent unpaid = Flow.next(tabs);
        assertEquals(BillDetailsNoPayActivity.class.getName(), unpaid.getComponent().getClassName());
        assertEquals("9001", unpaid.getStringExtra("payId"));
        assertEquals("30", unpaid.getStringExtra("fee"));

        tap(8002);
        Intent paid = Flow.next(tabs);
        assertEquals(BillDetailsActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals("payment", paid.getStringExtra("payType"));
        // Opening the intent shows the pay method and order number taken from the server's reply.
        BillDetailsActivity bill = Flow.open(BillDetailsActivity.class, paid);
        assertEquals("支付宝", ((TextView) bill.findViewById(R.id.pay_no)).getText().toString());
        assertEquals("9002", ((TextView) bill.findViewById(R.id.order_number)).getText().toString());

        tap(8005);
        Intent system = Flow.next(tabs);
        assertEquals(SysMessageActivity.class.getName(), system.getComponent().getClassName());
        // The system letter's screen is given the send time with seconds.
        assertEquals("2016-06-10 18:00:00", system.getStringExtra("time"));
        tap(8003);
        Intent doctor = Flow.next(tabs);
        assertEquals(DoctorMessageActivity.class.getName(), doctor.getComponent().getClassName());
        DoctorMessageActivity message = Flow.open(DoctorMessageActivity.class, doctor);
        assertEquals("王建国", ((TextView) message.findViewById(R.id.message_name)).getText().toString());
        // On the doctor message screen the time is shown to the minute.
        assertEquals("2016-06-11 09:00", ((TextView) message.findViewById(R.id.message_time)).getText().toString());

        // A bill the server refuses to show: the network message, no screen.
        NetAccess.setUserId("");
        tap(8001);
        // The refusal arrives asynchronously, so the test waits for the toast before checking that
        // nothing was started.
        Flow.until(() -> app.getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
    }
}
