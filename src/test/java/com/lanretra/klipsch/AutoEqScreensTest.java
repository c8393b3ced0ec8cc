package com.lanretra.klipsch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.db.chart.view.LineChartView;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.standin.StandInMicrophone;
import com.lanretra.klipsch.standin.StandInSubwoofer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A whole auto EQ run on each screen, with the stand-in subwoofer selected as the app selects it
 * and the stand-in microphone hearing its generators.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoEqScreensTest {

    /**
     * The band centres in Hz. Position i matches the i-th level in a 0048 payload and the i-th
     * entry of sub.getCorrections(); position 6 is 45 Hz.
     */
    private static final int[] BANDS = {20, 23, 26, 30, 34, 39, 45, 52, 60, 69, 79, 91, 105, 121, 139, 160};
    private StandInSubwoofer sub;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.phoneReady();
        sub = StandInSubwoofer.install(RuntimeEnvironment.getApplication());
        sub.switchOn();
        StandInMicrophone.install();
    }

    @After
    public void tearDown() {
        StandInMicrophone.uninstall();
    }

    @Test
    public void autoEqFromTheSettingsRowMeasuresTheRoomAndDrawsTheCorrection() throws Exception {
        DiscoveryActivity discovery = selectStandIn();
        SubControlActivity subControl = Robolectric.buildActivity(SubControlActivity.class,
                shadowOf(discovery).getNextStartedActivity()).setup().get();
        ListView settings = subControl.findViewById(R.id.sub_control_list);
        // Passing 0 to measure gives unspecified specs. The layout of 320 by 2000 makes the row
        // views exist, so getChildAt(5) returns a row to click.
        settings.measure(0, 0);
        settings.layout(0, 0, 320, 2000);
        settings.performItemClick(settings.getChildAt(5), 5, 5);
        Intent row = shadowOf(subControl).getNextStartedActivity();
        ActivityController<AutoEqActivity> screen = Robolectric.buildActivity(AutoEqActivity.class, row).setup();
        ImageView picture = screen.get().findViewById(R.id.state_img);

        // The far-field picture is checked only here; the demo passes an empty check.
        run(screen, () -> assertEquals(R.drawable.farfield, shadowOf(picture.getDrawable()).getCreatedFromResId()));
    }

    @Test
    public void autoEqDemoMeasuresTheRoomAndAnimatesTheCorrection() throws Exception {
        selectStandIn();
        run(Robolectric.buildActivity(AutoEqDemoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AutoEqDemoActivity.class)).setup(), () -> { });
    }

    @Test
    public void withoutTheMicrophonePermissionBothScreensAskForIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Granted so that RECORD_AUDIO is the only permission asked for, matching the single-entry
        // array expected below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : Arrays.asList(AutoEqActivity.class, AutoEqDemoActivity.class)) {
            // Straight away
            ActivityController<? extends Activity> direct = Robolectric.buildActivity(screen).setup();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                    shadowOf(direct.get()).getLastRequestedPermission().requestedPermissions);
            direct.pause().stop().destroy();

            // After the rationale's Continue
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
            ActivityController<? extends Activity> explained = Robolectric.buildActivity(screen).setup();
            assertNull(shadowOf(explained.get()).getLastRequestedPermission());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                    shadowOf(explained.get()).getLastRequestedPermission().requestedPermissions);
            explained.pause().stop().destroy();
            // Cleared so the next screen class starts again from the direct case.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        }
    }

    /** Waits for the stand-in on the launcher screen and taps its row. */
    private DiscoveryActivity selectStandIn() throws Exception {
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        ListView list = discovery.findViewById(R.id.discovery_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.performItemClick(list.getChildAt(1), 1, 1);
        return discovery;
    }

    private void run(ActivityController<? extends Activity> screen, Runnable listeningPicture) throws Exception {
        Activity activity = screen.get();
        LineChartView chart = activity.findViewById(R.id.linechart);
        TextView status = activity.findViewById(R.id.status_text);
        Button go = activity.findViewById(R.id.start_btn);
        // Later checks read these arrays again. They see the screen's updates only while the
        // screen writes into these same arrays instead of replacing them.
        float[] live = chart.getData().get(0).getValues();
        float[] near = chart.getData().get(1).getValues();
        // point(100) is 699.
        int hz100 = point(100);

        // Near field: the live spectrum and the near-field curve rise while generator 0 plays
        go.performClick();
        assertEquals("COLLECTING SUB NEAR FIELD MEASUREMENTS", status.getText().toString());
        // Waits for three things at once: generator 0 playing, and both the live and near-field
        // curves above -60 at 100 Hz.
        passUntil(() -> sub.getPlayingGenerator() == 0 && live[hz100] > -60 && near[hz100] > -60);
        passUntil(go::isClickable);
        assertEquals("PLACE PHONE AT LISTENING POSITION", status.getText().toString());
        listeningPicture.run();
        short[] nearLevels = levelsSent(0);
        // Levels are in tenths of a dB, so each must lie between -45 and -30 dB.
        for (short level : nearLevels)
            assertTrue("flat generator heard at " + level, level > -450 && level < -300);

        // Far field: the corrections come back and the curve drawn meets the near field again
        go.performClick();
        assertEquals("COLLECTING FAR FIELD MEASUREMENTS", status.getText().toString());
        passUntil(() -> "Finished!".equals(status.getText().toString()));
        levelsSent(1);
        // Index 6 of the corrections is the 45 Hz band.
        assertTrue("the room's bump at 45 Hz is corrected", sub.getCorrections()[6] < -30);
        float[] correction = chart.getData().get(3).getValues();
        for (int i = 0; i < BANDS.length; i++)
            assertEquals(nearLevels[i] / 10f, correction[point(BANDS[i])], 0.5f);
        assertEquals("Go Again", go.getText().toString());
        assertTrue(go.isClickable());
        // Once the run has finished, the live spectrum has to fall back to -80 at 100 Hz.
        passUntil(() -> live[hz100] == -80);

        // Leaving during a new run stops it; coming back shows the restart dialog and starts idle
        go.performClick();
        passUntil(() -> sub.getPlayingGenerator() == 0);
        // Pausing and resuming stands in for leaving the screen and coming back.
        screen.pause().resume();
        passUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // -1 means no generator is playing, so the pause stopped the run.
        assertEquals(-1, sub.getPlayingGenerator());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        go.performClick();
        assertEquals("COLLECTING SUB NEAR FIELD MEASUREMENTS", status.getText().toString());

        // Back while measuring asks first: NO stays, YES leaves
        activity.findViewById(R.id.back_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // NO must close the dialog and leave the activity running; the second back press then
        // accepts with YES.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The controller is taken through its remaining lifecycle so that this screen is destroyed
        // before the test ends.
        screen.pause().stop().destroy();
    }

    /** The 16 levels of the last 0048 of this stage the subwoofer got, tenths of a dB. */
    private short[] levelsSent(int stage) {
        byte[] payload = null;
        for (DeviceCommand command : sub.getReceived()) {
            // The loop keeps the last matching command, so a later 0048 for the same stage
            // replaces an earlier one; payload[1] carries the stage.
            if (command.getCommandCode().equals("0048") && command.getPayload()[1] == stage)
                payload = command.getPayload();
        }
        // 34 bytes: two leading bytes, then 16 little-endian shorts in the remaining 32.
        assertEquals(34, payload.length);
        short[] levels = new short[16];
        ByteBuffer.wrap(payload, 2, 32).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(levels);
        return levels;
    }

    /** The chart point of a frequency: 1000 points from 20 to 200 Hz, logarithmic. */
    private static int point(int hz) {
        // For example, 45 Hz gives 999·log10(2.25) = 351.8, which rounds up to 352; 20 Hz gives 0
        // and 200 Hz gives 999.
        return (int) Math.ceil(999 * Math.log10(hz / 20.0));
    }

    /** Lets wall-clock time (the microphone) and looper time (the subwoofer) pass together. */
    private static void passUntil(Callable<Boolean> condition) throws Exception {
        // Each pass sleeps 50 ms of real time and then moves the looper clock 50 ms, keeping the
        // microphone's threads and the subwoofer's posted timers in step. The deadline is 15
        // seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
