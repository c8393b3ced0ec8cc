// Stand-in for a real subwoofer on Bluetooth LE (the peripheral the app talks to), for Robolectric.
package com.lanretra.klipsch.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.BleConnectionHandler;
import com.lanretra.klipsch.data.message.DeviceCommand;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A subwoofer: it advertises its service to matching scans while on, accepts GATT connections,
 * answers the messages the app writes (posted on the main looper, never inside the write: an ask
 * gets what it holds, a set is reported back only when it changed what it holds, a filter set never)
 * and plays its test-tone generators, which {@link StandInMicrophone} hears.
 * <p>
 * Use: {@code StandInSubwoofer sub = StandInSubwoofer.install(context); sub.switchOn();} after the
 * Bluetooth adapter is enabled ({@code shadowOf(adapter).setEnabled(true)}); {@link #getDevice()}
 * is the BluetoothDevice that scans report. Install again in each test: Robolectric resets its
 * Bluetooth devices between tests.
 */
public class StandInSubwoofer {

    private static final String TAG = "StandInSubwoofer";

    public static final String ADDRESS = "5C:0E:8B:21:4D:70";
    public static final String NAME = "Stand-in Sub";
    public static final UUID SERVICE_UUID = UUID.fromString(BleConnectionHandler.SERVICE_UUIDS[0]);
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How often it advertises while on. */
    public static final long ADVERTISE_INTERVAL_MS = 1000;
    /** How long a generator plays before it says it is done. */
    public static final long GENERATOR_MS = 3000;
    /** Auto EQ corrections are limited to this many tenths of a dB either way. */
    public static final int MAX_CORRECTION = 120;
    /** The PEQ bands that 0029 stores as a device preset. */
    public static final int[] PEQ_SLOTS = {2, 3, 4, 5, 6};

    private static volatile StandInSubwoofer current;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final List<DeviceCommand> received = new ArrayList<>();
    private boolean on;

    // What it stores: simple values as their payload, texts, per-input trims and delays, filters
    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final int[] trims = {4, 5, 6, 7};
    private final int[] delays = {0, 2, 4, 6};
    private final byte[][] filters = new byte[32][];
    private final Map<Integer, byte[][]> presets = new HashMap<>();
    private int ledLevel = 7;
    private boolean peqOn = true;

    // Generators and the auto EQ measurement
    private volatile int playing = -1;
    private final int[] generatorStates = new int[4];
    private Runnable generatorDone;
    private short[] nearLevels;
    private short[] corrections;

    private StandInSubwoofer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothAdapter adapter = adapter(this.context);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });

        texts.put("0001", "1.0.4");
        texts.put("0002", "B2");
        texts.put("0003", "SI-000123");
        texts.put("0004", "Stand-in Audio");
        texts.put("0005", "SI-12");
        texts.put("0024", NAME);
        texts.put("01D0", "192.168.1.50");
        values.put("0040", new byte[]{0, 50});
        values.put("004A", new byte[]{0, 0});
        values.put("0045", new byte[]{0, 0});
        values.put("0022", new byte[]{0, 1});
        values.put("0023", new byte[]{0, 5});
        values.put("0170", new byte[]{0, 1});
        values.put("0172", new byte[]{0, 0});

        // Each block of eight: a high pass at the base, five PEQ bands at base+2..6, a low pass at
        // base+7 (the app's Preset slots).
        int[] peqFrequencies = {35, 55, 75, 95, 125};
        double[] peqGains = {-2.0, 1.5, 0.0, -1.0, 3.0};
        for (int base = 0; base < 32; base += 8) {
            putFilter(new Filter(base, 20, 25, 0.71, 0, null));
            for (int i = 0; i < 5; i++)
                putFilter(new Filter(base + 2 + i, 9, peqFrequencies[i], 1.5, peqGains[i], null));
            putFilter(new Filter(base + 7, 7, 150, 0.71, 0, null));
        }
    }

    /**
     * Makes the stand-in (off) and makes it the one the GATT shadow and the microphone use.
     */
    public static StandInSubwoofer install(Context context) {
        StandInSubwoofer old = current;
        if (old != null)
            old.handler.removeCallbacksAndMessages(null);
        current = new StandInSubwoofer(context);
        return current;
    }

    public static StandInSubwoofer current() {
        return current;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Starts advertising; the first advertisement is posted at once, then every
     * ADVERTISE_INTERVAL_MS.
     */
    public void switchOn() {
        if (on)
            return;
        on = true;
        handler.post(advertiser);
    }

    /**
     * Stops advertising and generators and drops every connection (the app's GATT callback gets
     * STATE_DISCONNECTED).
     */
    public void switchOff() {
        if (!on)
            return;
        on = false;
        handler.removeCallbacksAndMessages(null);
        generatorDone = null;
        playing = -1;
        Arrays.fill(generatorStates, 0);
        List<Link> dropped = new ArrayList<>(links);
        links.clear();
        for (Link link : dropped)
            shadowOf(link.gatt).notifyDisconnection(ADDRESS);
    }

    /**
     * Changes a delay on its own side (as from its own controls) and reports it to the app.
     */
    public void changeDelay(int input, int value) {
        delays[input] = value;
        broadcast("004E", new byte[]{0, (byte) input, (byte) value});
    }

    /**
     * True while an app holds a GATT connection to it.
     */
    public boolean isConnected() {
        for (Link link : links) {
            if (shadowOf(link.gatt).isConnected())
                return true;
        }
        return false;
    }

    /**
     * Every message the app wrote, in order.
     */
    public List<DeviceCommand> getReceived() {
        return new ArrayList<>(received);
    }

    /**
     * The payload it would report for code (as an answer to an ask of {0, sub} for the codes that
     * take one), or null.
     */
    public byte[] getPayload(String code, int sub) {
        return current(code, new byte[]{0, (byte) sub});
    }

    /**
     * The value it holds for a {0, v} code (0040, 004A, 0045, 0022, 0023, 0170, 0172), the LED
     * level 0..10 for 0152, or 002A's on flag.
     */
    public int getValue(String code) {
        if (code.equals("0152"))
            return ledLevel;
        if (code.equals("002A"))
            return peqOn ? 1 : 0;
        byte[] payload = values.get(code);
        return payload == null ? 0 : payload[payload.length - 1];
    }

    public String getText(String code) {
        return texts.get(code);
    }

    /** input 0 RCA, 1 balanced, 2 high level, 3 wireless */
    public int getTrim(int input) {
        return trims[input];
    }

    public int getDelay(int input) {
        return delays[input];
    }

    public Filter getFilter(int slot) {
        return filters[slot] == null ? null : new DeviceCommand("0049", 1, filters[slot]).getFilter();
    }

    /**
     * The PEQ bands (PEQ_SLOTS) stored by 0029 {0, n}, or null.
     */
    public Filter[] getStoredPreset(int n) {
        byte[][] stored = presets.get(n);
        if (stored == null)
            return null;
        Filter[] result = new Filter[stored.length];
        for (int i = 0; i < stored.length; i++)
            result[i] = new DeviceCommand("0049", 1, stored[i]).getFilter();
        return result;
    }

    /**
     * The generator playing now, or -1.
     */
    public int getPlayingGenerator() {
        return playing;
    }

    /** 0 off, 1 playing, 2 done */
    public int getGeneratorState(int n) {
        return generatorStates[n];
    }

    /**
     * The corrections of the last far-field 0048, tenths of a dB, or null.
     */
    public short[] getCorrections() {
        return corrections == null ? null : corrections.clone();
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!on)
                return;
            advertise();
            handler.postDelayed(this, ADVERTISE_INTERVAL_MS);
        }
    };

    private void advertise() {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled())
            return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        // Every report carries a fixed RSSI of -55 and the same advertisement, where a real scan
        // reports the signal strength it measures each time.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            // A scan without a callback gets nothing here; on the platform, a scan started with a
            // PendingIntent still gets its results through that intent.
            if (scan.scanCallback() == null)
                continue;
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (!matches) {
                for (ScanFilter filter : scan.scanFilters()) {
                    if (filter.matches(result)) {
                        matches = true;
                        break;
                    }
                }
            }
            if (matches)
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Flags, the complete list of 128-bit service UUIDs (little-endian) and the complete name.
     */
    private static byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        buffer.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE_UUID.getLeastSignificantBits())
                .putLong(SERVICE_UUID.getMostSignificantBits());
        buffer.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return buffer.array();
    }

    /**
     * Runs inside the app's connectGatt: offers a fresh copy of the service and connects, or, while
     * off, fails the attempt a little later as a radio would.
     */
    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!on) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shadow.getGattCallback() != null)
                        shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, ADVERTISE_INTERVAL_MS);
            return;
        }
        for (Link old : new ArrayList<>(links)) {
            if (!shadowOf(old.gatt).isConnected())
                links.remove(old);
        }
        Link link = new Link(gatt);
        links.add(link);
        shadow.addDiscoverableService(link.service);
        shadow.allowCharacteristicNotification(link.notify);
        shadow.notifyConnection(ADDRESS);
    }

    /**
     * Called by {@link StandInGattShadow} after a successful write of value to characteristic.
     */
    static void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        final StandInSubwoofer sub = current;
        if (sub == null || value == null)
            return;
        final byte[] data = value.clone();
        for (final Link link : new ArrayList<>(sub.links)) {
            if (link.write == characteristic) {
                sub.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sub.handle(link, data);
                    }
                });
            }
        }
    }

    private void handle(Link link, byte[] data) {
        if (!on || !links.contains(link))
            return;
        if (data.length < 3) {
            Log.d(TAG, "short write ignored");
            return;
        }
        DeviceCommand command = DeviceCommand.fromBytes(data);
        received.add(command);
        String code = command.getCommandCode();
        byte[] payload = command.getPayload();
        if (command.getType() == 0) {
            if (code.equals("0177")) {
                int n = payload.length > 1 ? payload[1] : 0;
                reply(link, code, 0, new byte[]{0, (byte) n, (byte) generatorState(n)});
                return;
            }
            byte[] answer = current(code, payload);
            if (answer != null)
                reply(link, code, 0, answer);
            else
                Log.d(TAG, "no answer for ask " + code);
            return;
        }
        switch (code) {
            case "0041":
            case "004E":
                if (payload.length >= 3 && payload[1] >= 0 && payload[1] < 4) {
                    int[] held = code.equals("0041") ? trims : delays;
                    if (held[payload[1]] != payload[2]) {
                        held[payload[1]] = payload[2];
                        reply(link, code, 1, payload);
                    }
                }
                break;
            case "0049":
                if (payload.length >= 9 && payload[1] >= 0 && payload[1] < 32)
                    filters[payload[1]] = payload.clone();
                break;
            case "0152":
                if (ledLevel != command.getValue()) {
                    ledLevel = command.getValue();
                    reply(link, code, 1, current(code, payload));
                }
                break;
            case "002A":
                if (payload.length >= 2 && peqOn != (payload[1] != 0)) {
                    peqOn = payload[1] != 0;
                    reply(link, code, 1, payload);
                }
                break;
            case "0029":
                byte[][] stored = new byte[PEQ_SLOTS.length][];
                for (int i = 0; i < PEQ_SLOTS.length; i++)
                    stored[i] = filters[PEQ_SLOTS[i]].clone();
                presets.put(command.getValue(), stored);
                reply(link, code, 1, payload);
                break;
            case "0174":
                reply(link, code, 1, payload);
                startGenerator(command.getValue());
                break;
            case "0175":
                reply(link, code, 1, payload);
                stopGenerator();
                break;
            case "0048":
                measure(link, payload);
                break;
            default:
                boolean changed;
                if (texts.containsKey(code))
                    changed = !command.getText().equals(texts.put(code, command.getText()));
                else
                    changed = !Arrays.equals(payload, values.put(code, payload.clone()));
                if (changed)
                    reply(link, code, 1, payload);
                break;
        }
    }

    /**
     * The payload that reports what it holds for code; ask is the asking payload ({0, sub} for the
     * codes that take one).
     */
    private byte[] current(String code, byte[] ask) {
        int sub = ask.length > 1 ? ask[1] : 0;
        switch (code) {
            case "0041":
                return sub >= 0 && sub < 4 ? new byte[]{0, (byte) sub, (byte) trims[sub]} : null;
            case "004E":
                return sub >= 0 && sub < 4 ? new byte[]{0, (byte) sub, (byte) delays[sub]} : null;
            case "0049":
                return sub >= 0 && sub < 32 && filters[sub] != null ? filters[sub].clone() : null;
            case "0152":
                return new byte[]{0, (byte) (ledLevel * 10)};
            case "002A":
                return new byte[]{1, (byte) (peqOn ? 1 : 0), 0, 0, 0, 0, 0};
            case "0177":
                return new byte[]{0, (byte) sub, (byte) generatorState(sub)};
            default:
                if (texts.containsKey(code))
                    return texts.get(code).getBytes(StandardCharsets.UTF_8);
                byte[] payload = values.get(code);
                return payload == null ? null : payload.clone();
        }
    }

    private int generatorState(int n) {
        return n >= 0 && n < generatorStates.length ? generatorStates[n] : 0;
    }

    private void startGenerator(final int n) {
        if (n < 0 || n >= generatorStates.length)
            return;
        if (generatorDone != null)
            handler.removeCallbacks(generatorDone);
        if (playing >= 0 && playing != n)
            generatorStates[playing] = 0;
        playing = n;
        generatorStates[n] = 1;
        broadcast("0176", new byte[]{0, (byte) n});
        generatorDone = new Runnable() {
            @Override
            public void run() {
                generatorDone = null;
                playing = -1;
                generatorStates[n] = 2;
                broadcast("0176", new byte[]{0, (byte) n});
            }
        };
        handler.postDelayed(generatorDone, GENERATOR_MS);
    }

    private void stopGenerator() {
        if (generatorDone != null) {
            handler.removeCallbacks(generatorDone);
            generatorDone = null;
        }
        int n = playing;
        playing = -1;
        Arrays.fill(generatorStates, 0);
        if (n >= 0)
            broadcast("0176", new byte[]{0, (byte) n});
    }

    /**
     * 0048 {0, stage} + 16 levels (low byte first, tenths of dB). The near field (stage 0) is kept;
     * the far field (stage 1) is answered with {0, 1} + 16 corrections, near minus far, big-endian.
     */
    private void measure(Link link, byte[] payload) {
        if (payload.length < 2 + 32) {
            Log.d(TAG, "0048 too short");
            return;
        }
        short[] levels = new short[16];
        ByteBuffer in = ByteBuffer.wrap(payload, 2, 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16; i++)
            levels[i] = in.getShort();
        if (payload[1] == 0) {
            nearLevels = levels;
            return;
        }
        short[] result = new short[16];
        ByteBuffer out = ByteBuffer.allocate(2 + 32).order(ByteOrder.BIG_ENDIAN);
        out.put((byte) 0).put((byte) 1);
        for (int i = 0; i < 16; i++) {
            int correction = nearLevels == null ? 0 : nearLevels[i] - levels[i];
            result[i] = (short) Math.max(-MAX_CORRECTION, Math.min(MAX_CORRECTION, correction));
            out.putShort(result[i]);
        }
        corrections = result;
        reply(link, "0048", 1, out.array());
    }

    private void broadcast(String code, byte[] payload) {
        for (Link link : new ArrayList<>(links))
            reply(link, code, 1, payload);
    }

    /**
     * Notifies one message, if that app is connected and enabled notifications.
     */
    private void reply(Link link, String code, int type, byte[] payload) {
        ShadowBluetoothGatt shadow = shadowOf(link.gatt);
        if (!shadow.isConnected() || shadow.isClosed() || shadow.getGattCallback() == null)
            return;
        BluetoothGattDescriptor config = link.notify.getDescriptor(CLIENT_CONFIG_UUID);
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Log.d(TAG, "notifications not enabled, " + code + " not sent");
            return;
        }
        byte[] value = new DeviceCommand(code, type, payload).toBytes();
        link.notify.setValue(value);
        // The value reaches the app whole whatever its length, as a direct call on the main
        // looper; on a real link a notification carries at most the negotiated ATT MTU less three
        // bytes, 20 at the default MTU, and callbacks come on a Binder thread unless connectGatt
        // was given a handler.
        shadow.getGattCallback().onCharacteristicChanged(link.gatt, link.notify, value);
    }

    private void putFilter(Filter filter) {
        filters[filter.getIndex()] = new DeviceCommand("0049", 1, filter).getPayload();
    }

    /**
     * One app connection, with its own copy of the service.
     */
    private static class Link {
        final BluetoothGatt gatt;
        final BluetoothGattService service;
        final BluetoothGattCharacteristic write;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            write = new BluetoothGattCharacteristic(BleConnectionHandler.WRITE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            notify = new BluetoothGattCharacteristic(BleConnectionHandler.NOTIFY_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
        }
    }
}
