package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.wxapi.WXPayEntryActivity;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** What the wallet's tests share: texts, list rows, the pull of a list, the intent a tap or a WeChat payment starts. */
final class Wallet {

    private Wallet() {
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows of a list (headers and footers left out). */
    static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The view of row i, laid out. */
    static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    /** The text of a pull-to-refresh list's header: 正在刷新…, 刷新成功 or 刷新失败. */
    static String header(ListView list) {
        return ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).getText().toString();
    }

    /** Pulls the list down from its top, as a user refreshes it. */
    static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    /** Drags the list up to its end, as a user scrolls to see more. */
    static void scrollToEnd(ListView list) {
        long t = SystemClock.uptimeMillis();
        int y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y - 30 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, y - 1200, 0));
    }

    /** Taps the view and returns the intent of the screen it starts. */
    static Intent tap(Activity screen, View view) throws InterruptedException {
        Flow.click(view);
        return Flow.next(screen);
    }

    /** Ticks WeChat on the screen and pays; returns the intent of the screen that WeChat's answer starts. */
    static Intent payByWeChat(Activity screen, View pay) throws InterruptedException {
        Flow.click(screen.findViewById(R.id.weixin_checkbox));
        Intent answer = tap(screen, pay);
        assertTrue(is(answer, WXPayEntryActivity.class));
        return Flow.next(Flow.open(WXPayEntryActivity.class, answer));
    }

    /** The screen started for a result (it also leaves the queue of started screens). */
    static IntentForResult forResult(Activity screen) {
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        return started;
    }

    static boolean is(Intent intent, Class<?> screen) {
        return intent != null && screen.getName().equals(intent.getComponent().getClassName());
    }

    /** The result the screen finished with. */
    static Intent result(Activity screen) {
        return shadowOf(screen).getResultIntent();
    }
}
