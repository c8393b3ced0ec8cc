/*
 * Shared set-up and timing helpers for the Robolectric tests. phoneReady belongs first in each
 * setUp. It nulls the app's singletons by reflection, so the repository, database and connection
 * handler are rebuilt for the new test. It then grants permissions and turns on GPS and Bluetooth
 * through shadows. waitFor and settle run the main looper by hand while real background threads
 * run. drag and layOut reproduce a user drag and a full layout, which the tests would not
 * otherwise get.
 */
package com.lanretra.klipsch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.lanretra.klipsch.audio.ExecutorProvider;

import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Puts the phone in the state the app expects (Bluetooth and location on, location permission
 * granted), clears the app's singletons between tests, and waits for work on the app's
 * background executor.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void phoneReady() throws Exception {
        // Runs first so that no singleton from an earlier test, tied to that test's application,
        // carries over.
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted as well, so the auto EQ screens start without asking for the
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    public static void resetSingletons() throws Exception {
        // Two classes named DeviceRepository in different packages, with fields named instance and
        // INSTANCE; getDeclaredField throws NoSuchFieldException if a name no longer matches, so
        // renaming a field breaks every test that calls this.
        setStatic(com.lanretra.klipsch.data.DeviceRepository.class, "instance");
        setStatic(com.lanretra.klipsch.data.local.DeviceRepository.class, "INSTANCE");
        setStatic(com.lanretra.klipsch.data.local.Database.class, "INSTANCE");
        setStatic(com.lanretra.klipsch.data.message.BleConnectionHandler.class, "instance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field takes null as its target object; the field's value itself is set to null.
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, giving the background executor time.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second wall-clock deadline. Each pass runs the looper before checking, so
        // main-thread work posted since the last check is done first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Sleeping gives background threads real time, because the main looper advances only
            // when idle is called.
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper, waits until the app's background executor has run what was queued
     * (each stored message), then runs the main looper again, where the screens hear them.
     */
    public static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the same executor as the app's work. The boolean that await
        // returns is ignored, so after 10 seconds this carries on without failing.
        ExecutorProvider.getInstance().getBackgroundExecutor().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves a SeekBar as a user drag does: touch down, a change from the user, release.
     */
    public static void drag(SeekBar bar, int progress) throws Exception {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // ProgressBar.setProgressInternal takes progress, fromUser and animate. Passing fromUser
        // true makes the listener's onProgressChanged see a user change, which the public
        // setProgress does not report.
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        set.invoke(bar, progress, true, false);
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out a view tall enough for every row of a list.
     */
    public static void layOut(View view) {
        // Exactly 480 by 4000 pixels, so that a list creates row views for every item that fits
        // within 4000 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
