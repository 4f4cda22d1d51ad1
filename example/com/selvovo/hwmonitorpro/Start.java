/*
 * Runs the app's main screen under Robolectric from a plain main method, so that it can be watched
 * without a device. main passes the run time to the JUnit test through the start.seconds system
 * property, because JUnitCore creates the test instance itself. The test builds and resumes
 * MainActivity. It then advances the paused main looper in real time, renders the decor view into
 * a PNG, and drives the activity to destroyed. The exit code reports whether the test passed.
 */
package com.selvovo.hwmonitorpro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the Android host here: builds and resumes MainActivity, keeps
 * its main loop running in real time for the seconds given, writes the window to
 * target/screen.png and finishes the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // The property must be set before runClasses. With no argument, the run lasts 5 seconds.
        // An argument that is not a number makes parseInt throw inside the test, which then fails.
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "5");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 when every test passed, 1 otherwise, after each failure's stack trace has
        // gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // For example, "5" gives an end time 5000 ms after now.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Sleeping 50 ms of wall time and then idling the looper by 50 ms keeps delayed posts,
            // such as once-per-second refreshes, near real time while background threads get real
            // time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View window = controller.get().getWindow().getDecorView();
        DisplayMetrics metrics = controller.get().getResources().getDisplayMetrics();
        // Measuring and laying out with the display's size gives the view the same size as the
        // bitmap it is drawn into.
        window.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
