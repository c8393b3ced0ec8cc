/*
 * Drives the app's screens against the built-in demo subwoofer under Robolectric and checks each
 * setting in two places. The first is the repository's live Preset for the demo device, read by
 * state(). The second is what a fresh bindDevice reads from the database, read by stored(). setUp
 * starts DiscoveryActivity, waits for an active device state, taps the action-bar button that adds
 * the demo, and keeps the demo's BluetoothDevice. openSub taps the demo's row and builds
 * SubControlActivity from the intent it started, and openRow does the same for one row of that
 * screen's list. Each test therefore walks launcher, settings list, then a detail screen, in that
 * order.
 */
package com.lanretra.klipsch;

import static com.lanretra.klipsch.AppTestSupport.drag;
import static com.lanretra.klipsch.AppTestSupport.layOut;
import static com.lanretra.klipsch.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.local.dao.DeviceActions;
import com.lanretra.klipsch.data.local.dao.Preset;
import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.DeviceCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Each settings job on the demo subwoofer, from the launcher through the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoSubwooferTest {

    private DiscoveryActivity discovery;
    private DeviceRepository repository;
    /**
     * The demo subwoofer as the repository lists it, used as the key for getDeviceStates() and
     * bindDevice().
     */
    private BluetoothDevice demo;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.phoneReady();
        startWithDemo();
    }

    /**
     * Also run again after resetSingletons, so it builds every object anew rather than reusing the
     * fields.
     */
    private void startWithDemo() throws Exception {
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        repository = DeviceRepository.getInstance(discovery);
        waitFor(() -> repository.getActiveDeviceState() != null);
        discovery.findViewById(R.id.right_actionbar_button).performClick();
        ListView list = discovery.findViewById(R.id.discovery_list);
        // Two rows means the demo has joined the list, at position 1; the demo is then taken as
        // the first connected device.
        waitFor(() -> list.getAdapter().getCount() == 2);
        demo = repository.getConnectedDevices().get(0);
    }

    private Preset state() {
        // Reads the repository's current Preset for the demo; unlike stored() it does not go
        // through the database.
        return repository.getDeviceStates().get(demo);
    }

    /** What the database holds for the demo subwoofer, read the way a new connection reads it. */
    private Preset stored() throws Exception {
        // A one-slot array lets the anonymous callback hand back the Preset, since a captured
        // local must be effectively final; the wait ends on the first onResult, and onComplete is
        // ignored.
        final Preset[] found = new Preset[1];
        repository.bindDevice(demo, new DeviceActions.ResultCallback() {
            @Override
            public void onResult(Preset preset) {
                found[0] = preset;
            }

            @Override
            public void onComplete() {
            }
        });
        waitFor(() -> found[0] != null);
        return found[0];
    }

    private SubControlActivity openSub() {
        ListView list = discovery.findViewById(R.id.discovery_list);
        // Rows exist as child views only after a layout pass, so the list is laid out before
        // getChildAt(1) is used.
        layOut(list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Robolectric records the started intent rather than launching it, so the next activity is
        // built by hand from that intent.
        return Robolectric.buildActivity(SubControlActivity.class, shadowOf(discovery).getNextStartedActivity()).setup().get();
    }

    private <T extends Activity> T openRow(Activity from, int row, Class<T> type) {
        ListView list = from.findViewById(R.id.sub_control_list);
        // No view is passed, so the row position alone must pick the screen; the assert fails if a
        // different activity was started.
        list.performItemClick(null, row, 0);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Rows are counted from the top of sub_control_list: 0 is the input spinner, 1 to 4 are the
     * trims, and 13 is the advanced-control switch, as the tests below use them.
     */
    private View subRow(SubControlActivity sub, int row) {
        ListView list = sub.findViewById(R.id.sub_control_list);
        layOut(list);
        return list.getChildAt(row);
    }

    @Test
    public void modeButtonSendsTheModeAndHighlightsOnlyThatButton() throws Exception {
        // btn4 is expected to send mode 3, read back as the Preset's revision, so btn1 to btn6
        // give 0 to 5; the reconnect test uses btn6 for 5.
        Button mode3 = discovery.findViewById(R.id.btn4);
        mode3.performClick();

        assertEquals(3, state().getRevision());
        assertEquals(3, stored().getRevision());
        int primary = ContextCompat.getColor(discovery, R.color.primary);
        // Comparing two booleans checks both sides: btn4 must carry the primary text color and the
        // other five must not.
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6}) {
            Button button = discovery.findViewById(id);
            assertEquals(id == R.id.btn4, button.getCurrentTextColor() == primary);
        }
    }

    @Test
    public void volumeSlidersSetTheLevelAndTheMasterSkipsAHiddenSub() throws Exception {
        ListView volumes = discovery.findViewById(R.id.volumes_list);
        layOut(volumes);
        // Row 0 of volumes_list holds the master slider, row 1 the demo's own.
        SeekBar master = volumes.getChildAt(0).findViewById(R.id.seekbar1);
        SeekBar own = volumes.getChildAt(1).findViewById(R.id.seekbar2);

        drag(own, 40);
        assertEquals(40, state().getLevel());
        // The master then sets the demo to its own value, 50, replacing the 40 from the row
        // slider.
        drag(master, 50);
        assertEquals(50, state().getLevel());
        assertEquals(50, stored().getLevel());

        // Tapping the row's volume icon hides the sub from the master, so the master's move to 20
        // leaves the level at 50.
        volumes.getChildAt(1).findViewById(R.id.ic_vol2).performClick();
        drag(master, 20);
        assertEquals(50, state().getLevel());
    }

    @Test
    public void subControlSetsInputTrimsAndAdvancedControl() throws Exception {
        SubControlActivity sub = openSub();
        // Opening the row makes the demo the repository's selected device.
        assertEquals(demo, repository.getSelectedDevice());

        Spinner input = subRow(sub, 0).findViewById(R.id.spinner);
        // A pick from the drop-down, delivered as Android delivers it after the spinner's layout
        input.setSelection(1);
        input.getOnItemSelectedListener().onItemSelected(input, input.getSelectedView(), 1, 1);
        assertEquals(1, state().getInputType());

        // Each trim's value is progress minus 99: 87 gives -12, 80 gives -19, 70 gives -29 and 60
        // gives -39, held in the Preset's minValue, maxValue, rank and index in row order.
        drag(subRow(sub, 1).findViewById(R.id.seeker), 87);
        drag(subRow(sub, 2).findViewById(R.id.seeker), 80);
        drag(subRow(sub, 3).findViewById(R.id.seeker), 70);
        drag(subRow(sub, 4).findViewById(R.id.seeker), 60);
        assertEquals(-12, state().getMinValue());
        assertEquals(-19, state().getMaxValue());
        assertEquals(-29, state().getRank());
        assertEquals(-39, state().getIndex());

        // Row 13's switch turns advanced control on; stored() then checks that the input pick, the
        // last trim and the switch all reached the database.
        subRow(sub, 13).findViewById(R.id.switch1).performClick();
        assertTrue(state().isAdvancedControl());
        Preset stored = stored();
        assertEquals(1, stored.getInputType());
        assertEquals(-39, stored.getIndex());
        assertTrue(stored.isAdvancedControl());
    }

    @Test
    public void rowsFiveToTwelveOpenTheirScreens() {
        SubControlActivity sub = openSub();
        // screens[row - 5] is the activity each row should start, so row 5 is AutoEqActivity and
        // row 12 PowerModeActivity.
        Class<?>[] screens = {AutoEqActivity.class, AutoEqSetupActivity.class, PeqActivity.class, LPFActivity.class,
                PhaseActivity.class, DelayActivity.class, AboutActivity.class, PowerModeActivity.class};
        ListView list = sub.findViewById(R.id.sub_control_list);
        for (int row = 5; row <= 12; row++) {
            // getNextStartedActivity takes each intent off the queue, so every pass checks only
            // the one its own click started.
            list.performItemClick(null, row, 0);
            assertEquals(screens[row - 5].getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private Dialog rename(SubControlActivity sub, String name) {
        // Tapping the action-bar title opens the rename dialog; after the name is typed and saved,
        // the main looper is idled so posted work has run before the caller asserts.
        sub.findViewById(R.id.action_bar_text_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sub_edit_text)).setText(name);
        dialog.findViewById(R.id.save_sub_name).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void renameSendsAGoodNameAndKeepsTheDialogForABadOne() throws Exception {
        SubControlActivity sub = openSub();
        Dialog dialog = rename(sub, "Den Sub");
        assertFalse(dialog.isShowing());
        assertEquals("Den Sub", ((TextView) sub.findViewById(R.id.action_bar_text)).getText().toString());
        assertEquals("Den Sub", state().getName());
        assertEquals("Den Sub", stored().getName());

        // An empty name must keep the dialog open, show the toast and leave the earlier name in
        // place.
        dialog = rename(sub, "");
        assertTrue(dialog.isShowing());
        assertEquals("Name is empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Den Sub", state().getName());
    }

    @Test
    public void nameChecksGiveEachReason() {
        SubControlActivity sub = openSub();
        // Sixteen characters pass and seventeen fail. "Café" fails on é, and a newline fails too.
        // "a\rvery long name here" has 21 characters and a carriage return, so both reasons are
        // reported, joined with " & ".
        assertTrue(sub.isValidName("Sixteen chars ok"));
        assertFalse(sub.isValidName("Seventeen chars!!"));
        assertEquals("Name is too long", ShadowToast.getTextOfLatestToast());
        assertFalse(sub.isValidName("Caf\u00e9"));
        assertEquals("Invalid character", ShadowToast.getTextOfLatestToast());
        assertFalse(sub.isValidName("two\nlines"));
        assertEquals("Invalid character", ShadowToast.getTextOfLatestToast());
        assertFalse(sub.isValidName("a\rvery long name here"));
        assertEquals("Name is too long & Invalid character", ShadowToast.getTextOfLatestToast());
    }

    private static float[] chartValues(LineChartView chart, int set) throws Exception {
        // The chart keeps its line sets in a private field named sets, reached by reflection; each
        // set's values are the float points of one curve.
        Field sets = LineChartView.class.getDeclaredField("sets");
        sets.setAccessible(true);
        return ((List<LineSet>) sets.get(chart)).get(set).getValues();
    }

    private static double db(Filter filter, int hz) {
        // Converts a filter's linear magnitude at hz to decibels: a magnitude of 10^(6/20), about
        // 1.995, gives 6 dB.
        return 20 * Math.log10(filter.magnitudeAt(hz));
    }

    @Test
    public void peqBandsSlidersSaveAndSwitch() throws Exception {
        PeqActivity peq = openRow(openSub(), 7, PeqActivity.class);
        // Band peq3 edits slot 4; its frequency slider shows 60, which is 80 Hz since frequency is
        // progress plus 20.
        peq.findViewById(R.id.peq3).performClick();
        assertEquals(60, ((SeekBar) peq.findViewById(R.id.freq_seeker)).getProgress());

        // Gain is progress minus 10, so 130 gives 150 Hz and 18 gives 8 dB; bandwidth 10 is
        // expected as a quality of 2.75.
        drag(peq.findViewById(R.id.freq_seeker), 130);
        drag(peq.findViewById(R.id.bandwidth_seeker), 10);
        drag(peq.findViewById(R.id.gain_seeker), 18);
        Filter band = state().getSlot4();
        assertEquals(150, band.getFrequency());
        assertEquals(2.75, band.getQuality(), 1e-9);
        assertEquals(8.0, band.getGain(), 1e-9);
        // By the formula below, point 0 is 20 Hz and point 999 is 20 × 49.95 = 999 Hz on a log
        // scale.
        LineChartView chart = peq.findViewById(R.id.linechart);
        // 150 Hz lies at chart point 999 * log(150 / 20) / log(49.95), rounded up: 515.
        waitFor(() -> Math.abs(chartValues(chart, 0)[515] - 8.0) < 0.01);
        Filter stored = stored().getSlot4();
        assertEquals(150, stored.getFrequency());
        assertEquals(8.0, stored.getGain(), 1e-9);

        // Saving opens a dialog of user slots; picking user2 must leave the text "PEQs saved to
        // User2" somewhere in the window, which hasText searches for.
        peq.findViewById(R.id.save_peqs).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.user2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(hasText(peq.getWindow().getDecorView(), "PEQs saved to User2"));

        // switch1 turns PEQ on, both live and in the database.
        peq.findViewById(R.id.switch1).performClick();
        assertTrue(state().isPeqEnabled());
        assertTrue(stored().isPeqEnabled());
    }

    @Test
    public void peqChartShowsTheBandAndTheSumOfAllBands() throws Exception {
        PeqActivity peq = openRow(openSub(), 7, PeqActivity.class);
        LineChartView chart = peq.findViewById(R.id.linechart);
        Preset state = state();
        // Slots 2 to 6 are the five PEQ bands; bands[0] is the band curve 0 is expected to show
        // when the screen opens.
        Filter[] bands = {state.getSlot2(), state.getSlot3(), state.getSlot4(), state.getSlot5(), state.getSlot6()};
        // 100 Hz lies at chart point 412 (999 * log(5) / log(49.95), rounded up).
        double total = 1;
        for (Filter band : bands) {
            total += db(band, 100);
        }
        double expected = total;
        // Curve 1 is expected to hold the summed value at point 412 and curve 0 the single band's
        // dB there.
        waitFor(() -> Math.abs(chartValues(chart, 1)[412] - expected) < 0.01);
        assertEquals(db(bands[0], 100), chartValues(chart, 0)[412], 0.01);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals text exactly, returning
     * on the first match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void lowPassRcaRowDrivesAllFourWithAdvancedControlOff() throws Exception {
        // Row 8 opens the low-pass screen; with advanced control off, the RCA slider is expected
        // to drive all four inputs' slots 7, 15, 23 and 31, eight apart.
        LPFActivity lpf = openRow(openSub(), 8, LPFActivity.class);
        // Low-pass frequency is progress plus 40, so 60 gives 100 Hz.
        drag(lpf.findViewById(R.id.rca_seeker), 60);
        ((Spinner) lpf.findViewById(R.id.spinner1)).setSelection(2);
        // A spinner reports a selection change during layout, so setSelection alone is not heard
        // until the window is laid out.
        layOut(lpf.getWindow().getDecorView());
        Preset stored = stored();
        // The same values must hold in the live Preset and in the database copy.
        for (Preset preset : new Preset[]{state(), stored}) {
            for (Filter filter : new Filter[]{preset.getSlot7(), preset.getSlot15(), preset.getSlot23(), preset.getSlot31()}) {
                assertEquals(100, filter.getFrequency());
                assertEquals(2.0, filter.getGain(), 1e-9);
                assertEquals(0, filter.getQuality(), 1e-9);
            }
        }
    }

    @Test
    public void phasePolarityButtonsFlipTheirOwnInput() throws Exception {
        SubControlActivity sub = openSub();
        // Advanced control is turned on first, so each phase slider and polarity button works on
        // its own input.
        subRow(sub, 13).findViewById(R.id.switch1).performClick();
        PhaseActivity phase = openRow(sub, 9, PhaseActivity.class);
        // Phase progress maps to the slot's value as (progress + 180) % 360, so 200 gives 380 %
        // 360 = 20.
        drag(phase.findViewById(R.id.balanced_seeker), 200);
        assertEquals(20, state().getSlot8().getFrequency());

        // Each polarity button adds 180 degrees to its own input: slot 0 goes from 40 to 220, slot
        // 8 from 20 to 200, and slots 16 and 24 from 40 to 220.
        phase.findViewById(R.id.rca_polarity).performClick();
        phase.findViewById(R.id.xlr_polarity).performClick();
        phase.findViewById(R.id.hl_polarity).performClick();
        phase.findViewById(R.id.sw_polarity).performClick();
        Preset stored = stored();
        for (Preset preset : new Preset[]{state(), stored}) {
            assertEquals(220, preset.getSlot0().getFrequency());
            assertEquals(200, preset.getSlot8().getFrequency());
            assertEquals(220, preset.getSlot16().getFrequency());
            // Every input starts at 40 degrees, so the flip gives 220 here too.
            assertEquals(220, preset.getSlot24().getFrequency());
            assertEquals(0.7, preset.getSlot0().getQuality(), 1e-9);
        }
    }

    @Test
    public void delaySlidersSetEachInputWithAdvancedControlOn() throws Exception {
        SubControlActivity sub = openSub();
        subRow(sub, 13).findViewById(R.id.switch1).performClick();
        // With advanced control on, each delay slider sets only its own input: RCA, balanced,
        // speaker level and wireless land in position, mode, priority and flags.
        DelayActivity delay = openRow(sub, 10, DelayActivity.class);
        drag(delay.findViewById(R.id.rca_seeker), 10);
        drag(delay.findViewById(R.id.balanced_seeker), 20);
        drag(delay.findViewById(R.id.speaker_level_seeker), 30);
        drag(delay.findViewById(R.id.wireless_seeker), 40);
        Preset stored = stored();
        for (Preset preset : new Preset[]{state(), stored}) {
            assertEquals(10, preset.getPosition());
            assertEquals(20, preset.getMode());
            assertEquals(30, preset.getPriority());
            assertEquals(40, preset.getFlags());
        }
    }

    @Test
    public void powerModeSetsModeThresholdAndLedAndTheSwitchRemembersTheLevel() throws Exception {
        PowerModeActivity power = openRow(openSub(), 12, PowerModeActivity.class);
        ((Spinner) power.findViewById(R.id.spinner1)).setSelection(2);
        layOut(power.getWindow().getDecorView());
        drag(power.findViewById(R.id.threshold_seeker), 6);
        SeekBar led = power.findViewById(R.id.led_seeker);
        drag(led, 4);
        assertEquals(2, state().getPowerMode());
        assertEquals(7, state().getPowerThreshold());
        assertEquals(4, state().getLedBrightness());

        // A new device's LED switch starts on; turning it off drops the slider and brightness to
        // 0, and turning it on again restores the earlier 4 rather than leaving 0.
        Switch ledSwitch = power.findViewById(R.id.led_switch);
        assertTrue(ledSwitch.isChecked());
        ledSwitch.performClick();
        assertEquals(0, led.getProgress());
        assertEquals(0, state().getLedBrightness());
        ledSwitch.performClick();
        assertEquals(4, led.getProgress());
        assertEquals(4, state().getLedBrightness());
        Preset stored = stored();
        assertEquals(2, stored.getPowerMode());
        assertEquals(7, stored.getPowerThreshold());
        assertEquals(4, stored.getLedBrightness());
    }

    @Test
    public void aboutShowsWhatTheStateHolds() {
        SubControlActivity sub = openSub();
        // Each pair is a reply code and the text it carries; the About screen must show each text
        // in the field at the same index of ids.
        String[][] texts = {{"0004", "Maker"}, {"0005", "Model X"}, {"0001", "fw 1.2"}, {"0002", "hw 3"},
                {"01D0", "10.0.0.7"}, {"0003", "SN42"}};
        for (String[] text : texts) {
            repository.dispatchCommand(demo, new DeviceCommand(text[0], 1, text[1]), 0, null);
        }
        AboutActivity about = openRow(sub, 11, AboutActivity.class);
        int[] ids = {R.id.manufacturer, R.id.model, R.id.firmware, R.id.hardware, R.id.ip_address, R.id.serial};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i][1], ((TextView) about.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void subwooferRepliesLandInTheirOwnFields() throws Exception {
        // Replies are fed straight to the repository as if the device sent them; each code's
        // payload must end in one Preset field, asserted in the same order below. For example,
        // 0041's {0, 3, -20} gives an index of -20, and 0152's 60 is expected back as an LED
        // brightness of 6.
        String[] codes = {"0040", "004A", "0045", "0041", "004E", "0022", "0023", "0152", "0170", "0172", "002A"};
        byte[][] payloads = {{0, 33}, {0, 4}, {0, 2}, {0, 3, -20}, {0, 1, 15}, {0, 1}, {0, 8}, {0, 60}, {0, 1}, {0, 1},
                {1, 1, 0, 0, 0, 0, 0}};
        for (int i = 0; i < codes.length; i++) {
            repository.dispatchCommand(demo, new DeviceCommand(codes[i], 1, payloads[i]), 1, null);
        }
        // The filter reply is built by encoding a Filter for slot 15 at 90 Hz and decoding the
        // bytes, so it takes the same path as a received message.
        byte[] filter = new DeviceCommand("0049", 1, new Filter(15, 7, 90, 0.7, 2, null)).toBytes();
        repository.dispatchCommand(demo, DeviceCommand.fromBytes(filter), 1, null);
        Preset stored = stored();
        for (Preset preset : new Preset[]{state(), stored}) {
            assertArrayEquals(new int[]{33, 4, 2, -20, 15, 1, 8, 6, 90}, new int[]{preset.getLevel(), preset.getRevision(),
                    preset.getInputType(), preset.getIndex(), preset.getMode(), preset.getPowerMode(), preset.getPowerThreshold(),
                    preset.getLedBrightness(), preset.getSlot15().getFrequency()});
            assertArrayEquals(new boolean[]{true, true, true}, new boolean[]{preset.isAutoEqCalibrated(), preset.isAutoEqEnabled(), preset.isPeqEnabled()});
        }
    }

    @Test
    public void settingsAndFiltersComeBackWhenTheSubIsConnectedAgain() throws Exception {
        // btn6 sets mode 5, and a gain drag to 3 gives 3 - 10 = -7 dB on band 1; stored() is
        // called only to wait until the database holds the change.
        discovery.findViewById(R.id.btn6).performClick();
        PeqActivity peq = openRow(openSub(), 7, PeqActivity.class);
        drag(peq.findViewById(R.id.gain_seeker), 3);
        stored();

        // Dropping the singletons and starting again makes the repository read the demo back from
        // the database, so these values come from what was stored; slots 2 and 10 both carry the
        // gain.
        AppTestSupport.resetSingletons();
        startWithDemo();
        assertEquals(5, state().getRevision());
        assertEquals(-7.0, state().getSlot2().getGain(), 1e-9);
        assertEquals(-7.0, state().getSlot10().getGain(), 1e-9);
    }
}
