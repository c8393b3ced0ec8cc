package com.lanretra.klipsch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.BleConnectionManager.ConnectionCallbacks;
import com.lanretra.klipsch.data.message.DiscoveredService;
import com.lanretra.klipsch.standin.StandInSubwoofer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The jobs, tried as a user would from the launcher, against the stand-in subwoofer.
 */
@RunWith(RobolectricTestRunner.class)
public class SubwooferTest {

    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Application app;
    private StandInSubwoofer sub;
    private ActivityController<DiscoveryActivity> discovery;
    private DeviceRepository repository;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.phoneReady();
        app = RuntimeEnvironment.getApplication();
        sub = StandInSubwoofer.install(app);
        sub.switchOn();
    }

    /** Starts the launcher and waits until the stand-in is listed and has answered every ask. */
    private ListView startListed() throws Exception {
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        repository = DeviceRepository.getInstance(app);
        ListView list = discovery.get().findViewById(R.id.discovery_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        AppTestSupport.waitFor(() -> hasAsked("01D0") && repository.getDeviceStates().get(sub.getDevice()).getUrl() != null);
        layout(list);
        return list;
    }

    private boolean hasAsked(String code) {
        return sub.getReceived().stream().anyMatch(c -> c.getCommandCode().equals(code));
    }

    /** Taps the stand-in's row in the launcher's list, as the user opens it. */
    private ActivityController<SubControlActivity> openSub() throws Exception {
        ListView list = startListed();
        list.performItemClick(list.getChildAt(1), 1, 1);
        return open(discovery, SubControlActivity.class);
    }

    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        from.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps the settings list's row position with a finger and returns the screen it starts. */
    private static <T extends Activity> ActivityController<T> openRow(ActivityController<SubControlActivity> control, int position, Class<T> type) throws Exception {
        AppTestSupport.settle();
        ListView list = control.get().findViewById(R.id.sub_control_list);
        layout(list);
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 200));
        return open(control, type);
    }

    private static void back(ActivityController<?> screen, ActivityController<?> to) {
        screen.pause().stop().destroy();
        to.resume();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 3000);
    }

    /** Drags a slider through the given positions and lets go. */
    private static void drag(SeekBar bar, int... positions) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        for (int position : positions) {
            bar.setProgress(position);
            listener.onProgressChanged(bar, position, true);
        }
        listener.onStopTrackingTouch(bar);
    }

    private static SeekBar seekBar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void runFor(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Test
    public void firstStartAsksForLocationAndBluetoothAndLocationSettings() throws Exception {
        // No permission yet, and the system says a rationale is due: the rationale comes first.
        shadowOf(app).denyPermissions(LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);
        // An interrupted request gives empty results.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runFor(StandInSubwoofer.ADVERTISE_INTERVAL_MS);
        ListView list = activity.findViewById(R.id.discovery_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        // Location off: the dialog offers the system's location settings.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(DiscoveryActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // Bluetooth off: the app asks for it to be turned on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        DiscoveryActivity third = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(third).getNextStartedActivityForResult();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", asked.intent.getAction());
    }

    @Test
    public void standInIsFoundConnectedAndListedWithItsNameAndVolume() throws Exception {
        ListView list = startListed();
        TextView name = list.getChildAt(1).findViewById(R.id.sub_name);
        assertEquals(StandInSubwoofer.NAME, name.getText().toString());
        ListView volumes = discovery.get().findViewById(R.id.volumes_list);
        layout(volumes);
        assertEquals(sub.getValue("0040"), ((SeekBar) volumes.getChildAt(1).findViewById(R.id.seekbar2)).getProgress());
    }

    @Test
    public void everyScreenShowsTheReportedValuesAndSendsItsChanges() throws Exception {
        ActivityController<SubControlActivity> control = openSub();
        // Settings list: input and trims
        ListView settings = control.get().findViewById(R.id.sub_control_list);
        layout(settings);
        assertEquals(sub.getValue("0045"), ((Spinner) settings.getChildAt(0).findViewById(R.id.spinner)).getSelectedItemPosition());
        for (int input = 0; input < 4; input++) {
            TextView trim = settings.getChildAt(1 + input).findViewById(R.id.label2);
            assertEquals(String.valueOf(sub.getTrim(input)), trim.getText().toString());
        }
        drag(settings.getChildAt(2).findViewById(R.id.seeker), 87);
        AppTestSupport.waitFor(() -> sub.getTrim(1) == -12);

        ActivityController<DelayActivity> delay = openRow(control, 10, DelayActivity.class);
        assertEquals(sub.getDelay(0), seekBar(delay.get(), R.id.rca_seeker).getProgress());
        assertEquals(sub.getDelay(3), seekBar(delay.get(), R.id.wireless_seeker).getProgress());
        drag(seekBar(delay.get(), R.id.rca_seeker), 9);
        AppTestSupport.waitFor(() -> sub.getDelay(0) == 9 && sub.getDelay(3) == 9);
        back(delay, control);

        ActivityController<LPFActivity> lpf = openRow(control, 8, LPFActivity.class);
        assertEquals(sub.getFilter(7).getFrequency() - 40, seekBar(lpf.get(), R.id.rca_seeker).getProgress());
        drag(seekBar(lpf.get(), R.id.rca_seeker), 60);
        AppTestSupport.waitFor(() -> sub.getFilter(7).getFrequency() == 100);
        back(lpf, control);

        ActivityController<PhaseActivity> phase = openRow(control, 9, PhaseActivity.class);
        assertEquals((sub.getFilter(0).getFrequency() + 180) % 360, seekBar(phase.get(), R.id.rca_seeker).getProgress());
        drag(seekBar(phase.get(), R.id.rca_seeker), 270);
        AppTestSupport.waitFor(() -> sub.getFilter(0).getFrequency() == 90);
        back(phase, control);

        ActivityController<PeqActivity> peq = openRow(control, 7, PeqActivity.class);
        assertEquals(sub.getFilter(2).getFrequency() - 20, seekBar(peq.get(), R.id.freq_seeker).getProgress());
        assertEquals((int) sub.getFilter(2).getGain() + 10, seekBar(peq.get(), R.id.gain_seeker).getProgress());
        // The first edit, of band 2, reaches the live slot 3, and band 2 stays selected.
        peq.get().findViewById(R.id.peq2).performClick();
        drag(seekBar(peq.get(), R.id.freq_seeker), 60);
        AppTestSupport.waitFor(() -> sub.getFilter(3).getFrequency() == 80);
        runFor(500);
        assertEquals(2, peq.get().selectedMode);
        assertEquals(60, seekBar(peq.get(), R.id.freq_seeker).getProgress());
        back(peq, control);

        ActivityController<PowerModeActivity> power = openRow(control, 12, PowerModeActivity.class);
        assertEquals(sub.getValue("0022"), ((Spinner) power.get().findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(sub.getValue("0023") - 1, seekBar(power.get(), R.id.threshold_seeker).getProgress());
        drag(seekBar(power.get(), R.id.threshold_seeker), 7);
        AppTestSupport.waitFor(() -> sub.getValue("0023") == 8);
        // A new subwoofer's LED switch shows on; off and on again restores the level.
        Switch led = power.get().findViewById(R.id.led_switch);
        assertTrue(led.isChecked());
        int level = seekBar(power.get(), R.id.led_seeker).getProgress();
        led.performClick();
        AppTestSupport.waitFor(() -> sub.getValue("0152") == 0);
        led.performClick();
        AppTestSupport.waitFor(() -> sub.getValue("0152") == level && led.isChecked());
        back(power, control);

        ActivityController<AboutActivity> about = openRow(control, 11, AboutActivity.class);
        int[] ids = {R.id.firmware, R.id.hardware, R.id.serial, R.id.manufacturer, R.id.model, R.id.ip_address};
        String[] codes = {"0001", "0002", "0003", "0004", "0005", "01D0"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(sub.getText(codes[i]), ((TextView) about.get().findViewById(ids[i])).getText().toString());
    }

    @Test
    public void aRecycledVolumeRowMovesOnlyTheSubItNowShowsWithTheMaster() throws Exception {
        startListed();
        discovery.get().findViewById(R.id.right_actionbar_button).performClick();
        ListView volumes = discovery.get().findViewById(R.id.volumes_list);
        AppTestSupport.waitFor(() -> volumes.getAdapter().getCount() == 3);
        AppTestSupport.layOut(volumes);
        // The stand-in's row (50) scrolls out and its view comes back for the demo (75).
        SeekBar row = (SeekBar) volumes.getAdapter().getView(2, volumes.getChildAt(1), volumes).findViewById(R.id.seekbar2);
        AppTestSupport.drag(volumes.getChildAt(0).findViewById(R.id.seekbar1), 85);
        assertEquals(85, row.getProgress());
        AppTestSupport.waitFor(() -> sub.getValue("0040") == 60);
        assertEquals(85, repository.getActiveDeviceState().getLevel());
    }

    @Test
    public void bluetoothOffWhileScanning_scansAgainWhenOn_andAScreenAsksToTurnItOnOnce() throws Exception {
        ListView list = startListed();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        sub.switchOff();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        bluetoothOff(adapter);
        discovery.pause();
        shadowOf(adapter).setEnabled(true);
        discovery.resume();
        sub.switchOn();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && hasAsked("01D0"));

        layout(list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ActivityController<SubControlActivity> control = open(discovery, SubControlActivity.class);
        // An interrupted permission request gives empty results.
        control.get().onRequestPermissionsResult(1339, new String[0], new int[0]);
        while (shadowOf(control.get()).getNextStartedActivityForResult() != null) ;
        bluetoothOff(adapter);
        control.pause().resume();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE",
                shadowOf(control.get()).getNextStartedActivityForResult().intent.getAction());
        // Declined: resuming does not ask again.
        control.pause().resume();
        assertNull(shadowOf(control.get()).getNextStartedActivityForResult());
    }

    /** Turns Bluetooth off; the platform then ends every running scan. */
    private static void bluetoothOff(BluetoothAdapter adapter) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(adapter).setEnabled(false);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans()))
            scanner.stopScan(scan.scanCallback());
    }

    @Test
    public void connectDeviceTellsTheCallbacksItIsGiven() throws Exception {
        DiscoveredService[] told = new DiscoveredService[1];
        ConnectionCallbacks callbacks = (ConnectionCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onServiceDiscovered"))
                        told[0] = (DiscoveredService) args[0];
                    return null;
                });
        DeviceRepository.getInstance(app).connectDevice(new DiscoveredService(sub.getDevice(), StandInSubwoofer.SERVICE_UUID.toString()), callbacks);
        AppTestSupport.waitFor(() -> told[0] != null);
        assertEquals(sub.getDevice(), told[0].getDevice());
    }

    @Test
    public void aModeTapSendsABoundedNumberOf004ASets() throws Exception {
        startListed();
        // The device's own mode is shown first (the reply to the app's ask).
        AppTestSupport.waitFor(() -> !discovery.get().awaitingDevice);
        discovery.get().findViewById(R.id.btn2).performClick();
        AppTestSupport.waitFor(() -> sub.getValue("004A") == 2);
        runUntilQuiet();
        long sets = modeSets();
        assertTrue(sets <= 2);
        runUntilQuiet();
        assertEquals(sets, modeSets());
        assertEquals(2, sub.getValue("004A"));
    }

    /** Gives each reply time to be stored and heard, twice over. */
    private static void runUntilQuiet() throws Exception {
        for (int i = 0; i < 2; i++) {
            runFor(500);
            AppTestSupport.settle();
        }
    }

    private long modeSets() {
        return sub.getReceived().stream().filter(c -> c.getCommandCode().equals("004A") && c.getType() == 1).count();
    }

    @Test
    public void aDelayChangedOnTheSubwooferReachesTheOpenDelayScreen() throws Exception {
        ActivityController<DelayActivity> delay = openRow(openSub(), 10, DelayActivity.class);
        sub.changeDelay(1, 11);
        AppTestSupport.waitFor(() -> seekBar(delay.get(), R.id.balanced_seeker).getProgress() == 11);
    }

    @Test
    public void autoEqSwitchesAreUsableWhenAvailableAndSend0172() throws Exception {
        ActivityController<SubControlActivity> control = openSub();
        ListView settings = control.get().findViewById(R.id.sub_control_list);
        layout(settings);
        Switch row = settings.getChildAt(6).findViewById(R.id.switch1);
        assertTrue(row.isClickable());
        row.performClick();
        AppTestSupport.waitFor(() -> sub.getValue("0172") == 1);

        ActivityController<AutoEqSetupActivity> setup = openRow(control, 6, AutoEqSetupActivity.class);
        Switch eq = setup.get().findViewById(R.id.eq_switch);
        assertTrue(eq.isClickable());
        assertTrue(eq.isChecked());
        eq.performClick();
        AppTestSupport.waitFor(() -> sub.getValue("0172") == 0);
    }

    @Test
    public void switchingOffDropsItAndLeavesItsScreen_leavingTheAppDisconnectsAfter3s() throws Exception {
        ActivityController<SubControlActivity> control = openSub();
        sub.switchOff();
        AppTestSupport.waitFor(() -> control.get().isFinishing());
        back(control, discovery);
        ListView list = discovery.get().findViewById(R.id.discovery_list);
        assertEquals(1, list.getAdapter().getCount());

        // Back on: found again; leaving the app for under 3 s keeps it, for 3 s disconnects it.
        sub.switchOn();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && sub.isConnected());
        discovery.pause();
        runFor(2000);
        discovery.resume();
        runFor(2000);
        assertTrue(sub.isConnected());
        discovery.pause().stop();
        runFor(3100);
        assertFalse(sub.isConnected());
    }
}
