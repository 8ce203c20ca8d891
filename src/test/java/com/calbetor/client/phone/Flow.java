package com.calbetor.client.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.Backend;

/** What the tests share: the replacement backend, a signed-in user, and waiting as a user would. */
public final class Flow {

    static {
        // Loads the native graphics runtime on the test's main thread, before any screen's worker
        // thread decodes an image: its first load from two threads at once can abort the JVM.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
    }

    private Flow() {
    }

    /** Starts the replacement backend and signs in as the seed user 10001 (13800000001). */
    public static void signIn() throws InterruptedException {
        Backend.start();
        ServerLayerTest.Outcome login = new ServerLayerTest.Outcome();
        ServerLayer.getInstance().login("13800000001", "123456", login);
        assertTrue(login.await().message, login.success);
    }

    /** Runs the main looper, its clock and real time (for the replies) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(100);
        }
        throw new AssertionError("waited in vain");
    }

    /** Runs the main looper for this long of its clock, with some real time for the replies. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * Clicks as a user would: xUtils drops an @Event click that comes within 300 ms (real time) of
     * the one before, in any screen, so a click waits that long first.
     */
    public static void click(android.view.View view) throws InterruptedException {
        Thread.sleep(310);
        view.performClick();
    }

    /** Waits until the screen starts another and returns that intent. */
    public static Intent next(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens a screen from an intent as Android would, and lets its first replies arrive. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(500);
        return activity;
    }
}
