/*
 * Drives a headless launch. The backend starts, the launcher intent opens, and each intent a
 * screen starts is opened in turn until the tabs screen appears or 30 seconds of real time pass.
 * The reached screen is then laid out at 480 by 800, its visible texts are gathered depth first,
 * and its drawing is saved as a PNG. Nothing is asserted, so a timeout still prints and draws
 * whichever screen was reached.
 */
package com.calbetor.client.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * Starts the app as Android would, under Robolectric (its host here): the replacement servers of
 * stubs/ in-process, then the manifest's launcher activity, following each screen it starts (the
 * splash, the guide on a first run, the tabs). Prints the screen it reaches with its visible texts
 * and writes a picture of it to target/launch.png. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Started before the first screen opens, so requests made during its setup have a backend
        // to reach.
        Backend.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(intent);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !(screen instanceof com.calbetor.client.phone.activity.TabMainActivity)) {
            settle(200);
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // opened only once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            } else if (screen instanceof com.calbetor.client.phone.activity.GuideActivity) {
                // The guide waits for its start button; while nothing has been started, the button
                // is clicked again on every pass until an intent appears.
                screen.findViewById(R.id.start).performClick();
            }
        }
        settle(2000);
        View root = screen.getWindow().getDecorView();
        // Fixed exact specs give the picture a known size that does not depend on the emulated
        // display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws Exception {
        // The component's class is loaded by name; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Opens " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void settle(long millis) throws InterruptedException {
        // Each step advances the looper clock 100 ms and sleeps 50 ms of real time: settle(200) is
        // two steps, and settle(2000) is twenty steps with one second of real time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, so texts inside an invisible parent
        // are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
