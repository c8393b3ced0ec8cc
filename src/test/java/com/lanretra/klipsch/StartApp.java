/*
 * Runs DiscoveryActivity with the StandInSubwoofer switched on, lets it work for three seconds,
 * then draws the window into a bitmap and saves it as a PNG, printing where it went. NATIVE
 * graphics mode and the 360 by 640 dp qualifier give the drawing real pixels at a phone's screen
 * size.
 */
package com.lanretra.klipsch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.lanretra.klipsch.standin.StandInSubwoofer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not one of the tests): runs DiscoveryActivity as on a phone with Bluetooth and
 * location on and the location permission granted, with the stand-in subwoofer switched on
 * nearby, then writes a picture of the screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.phoneReady();
        StandInSubwoofer.install(RuntimeEnvironment.getApplication()).switchOn();
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        // Runs the main looper in 100 ms steps for three seconds of wall time, sleeping between
        // steps so work on other threads can progress too.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is filled white first, so any part of the window that draws nothing comes out
        // white rather than transparent.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // The file goes under target/start, which is made if missing; the quality of 100 is
        // ignored for PNG, which is lossless.
        File file = new File("target/start/discovery.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file);
    }
}
