package com.lanretra.klipsch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.lanretra.klipsch.audio.ExecutorProvider;
import com.lanretra.klipsch.data.message.BleConnectionHandler;
import com.lanretra.klipsch.data.message.BleConnectionManager.ConnectionCallbacks;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;
import com.lanretra.klipsch.standin.StandInSubwoofer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * BleConnectionHandler's rules, against the stand-in subwoofer.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionHandlerTest {

    private StandInSubwoofer sub;
    private BleConnectionHandler handler;
    /** Another object for the stand-in's address than the one scans report. */
    private BluetoothDevice device;
    private final List<String> events = new ArrayList<>();
    /**
     * packets and ids fill together, one entry per onPacketReceived, so the same index refers to
     * the same reply.
     */
    private final List<DeviceCommand> packets = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();

    private final ConnectionCallbacks callbacks = new ConnectionCallbacks() {
        private void event(String name, BluetoothDevice d) {
            assertSame(device, d);
            // Fails the test if a callback arrives on any thread other than the main one.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(name);
        }

        @Override public void onConnecting(BluetoothDevice d) { event("connecting", d); }
        @Override public void onConnected(BluetoothDevice d) { event("connected", d); }
        @Override public void onDisconnecting(BluetoothDevice d) { event("disconnecting", d); }
        @Override public void onDisconnected(BluetoothDevice d) { event("disconnected", d); }
        @Override public void onServiceDiscovered(DiscoveredService s) { event("service", s.getDevice()); }

        @Override
        public void onPacketReceived(BluetoothDevice d, DeviceCommand command, int id) {
            event("packet", d);
            packets.add(command);
            ids.add(id);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppTestSupport.phoneReady();
        Context app = RuntimeEnvironment.getApplication();
        sub = StandInSubwoofer.install(app);
        sub.switchOn();
        device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(StandInSubwoofer.ADDRESS);
        // phoneReady has nulled the singleton, so this returns a fresh handler for each test.
        handler = BleConnectionHandler.getInstance(app, ExecutorProvider.getInstance());
        handler.connect(device, callbacks);
        AppTestSupport.waitFor(() -> events.contains("service"));
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connectGatt adds a gatt to the shadow's list, so the newest one is last.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void aSecondConnectIsIgnoredWhileConnected() throws Exception {
        handler.connect(device, callbacks);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one gatt and one connecting event, so the second connect did nothing.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertEquals(1, events.stream().filter("connecting"::equals).count());
    }

    @Test
    public void writesGoOneAtATimeInOrderAndEachReplyHasANonZeroId() throws Exception {
        DeviceCommand first = new DeviceCommand("0040", 1, 30);
        handler.sendPacket(device, first);
        handler.sendPacket(device, new DeviceCommand("0040", 0));
        handler.sendPacket(device, new DeviceCommand("0045", 1, 2));
        // Only the first is written until its onCharacteristicWrite is handled.
        assertArrayEquals(first.toBytes(), shadowOf(gatt()).getLatestWrittenBytes());
        AppTestSupport.waitFor(() -> packets.size() == 3);
        assertEquals(30, sub.getValue("0040"));
        assertEquals(2, sub.getValue("0045"));
        assertEquals(30, packets.get(1).getValue());
        for (int id : ids)
            assertNotEquals(0, id);
    }

    @Test
    public void disconnectTellsDisconnectingThenDisconnected_removeDeviceClosesTheGatt() throws Exception {
        handler.disconnect(device);
        AppTestSupport.waitFor(() -> events.contains("disconnected"));
        // disconnecting must come before disconnected; closing the gatt happens only in
        // removeDevice, after both events.
        assertTrue(events.indexOf("disconnecting") < events.indexOf("disconnected"));
        handler.removeDevice(device);
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void aLostConnectionIsReported() throws Exception {
        sub.switchOff();
        AppTestSupport.waitFor(() -> events.contains("disconnected"));
        assertTrue(!events.contains("disconnecting"));
    }
}
