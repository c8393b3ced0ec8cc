/*
 * Keeps one Connection record per BluetoothDevice and moves it through connecting, connected,
 * disconnecting and disconnected as GATT events arrive, with every public call and every
 * GattCallback event run on the main thread so the map, queues and flags need no locking. After a
 * link comes up, discovery picks the first known service and finds the write and notify
 * characteristics. It then queues the notify descriptor write, and reports the service once that
 * write is done. Outgoing messages wait in the per-connection queue, and pump starts one write at
 * a time, with writeDone releasing the next. Incoming notifications become DeviceCommand objects
 * numbered by one counter shared by all devices.
 */
package com.lanretra.klipsch.data.message;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.lanretra.klipsch.audio.ExecutorProvider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Talks to subwoofers over Bluetooth LE: one GATT connection per device, one message per
 * characteristic value. Its state is only touched on the main thread: GATT callbacks copy what
 * they got and post it there, and the app's callbacks are called there with the BluetoothDevice
 * object that connect() was given.
 */
public class BleConnectionHandler implements BleConnectionManager {

    private static final String TAG = "BleConnectionHandler";

    /**
     * The subwoofer services this app knows; scans filter on them.
     */
    public static final String[] SERVICE_UUIDS = {
            "91398601-afee-4e3b-88b6-ca2503ef30d9",
            "d8693cbd-da95-4e9d-ae9e-d9db47355a0d"
    };
    /**
     * The characteristic the app writes messages to.
     */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("795ae64f-23c8-472b-a4e1-84d712b507a9");
    /**
     * The characteristic the subwoofer notifies messages on.
     */
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("352598cf-5823-44aa-a2f2-77e3ef8d0689");
    /**
     * Standard Client Characteristic Configuration descriptor; pump writes
     * ENABLE_NOTIFICATION_VALUE to it so the device starts sending notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A Connection starts at CONNECTING. lost() and removeDevice are the only places that set
     * DISCONNECTED.
     */
    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int DISCONNECTING = 2;
    private static final int DISCONNECTED = 3;

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static BleConnectionHandler instance;

    private final Context context;
    private final Executor mainThread;
    /**
     * At most one record per device. isCurrent compares by identity, so a record that has been
     * replaced or removed is treated as stale even though its GattCallback still delivers events.
     */
    private final Map<BluetoothDevice, Connection> connections = new HashMap<>();
    /**
     * Shared by all devices and wraps from Integer.MAX_VALUE back to 1. The first message gets 1,
     * and ids stay positive.
     */
    private int lastPacketId = 0;

    private BleConnectionHandler(Context context, ExecutorProvider executors) {
        this.context = context;
        this.mainThread = executors.getMainThreadExecutor();
    }

    /**
     * Synchronized so two threads cannot build two handlers. The application context is kept
     * rather than an Activity, and the arguments of later calls are ignored.
     */
    public static synchronized BleConnectionHandler getInstance(Context context, ExecutorProvider executors) {
        if (instance == null)
            instance = new BleConnectionHandler(context.getApplicationContext(), executors);
        return instance;
    }

    @Override
    public void connect(final BluetoothDevice device, final ConnectionCallbacks callbacks) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // A live attempt or link is left alone. A record that is DISCONNECTING or
                // DISCONNECTED has its old gatt closed and is replaced, after which its callback's
                // events fail isCurrent.
                Connection old = connections.get(device);
                if (old != null && (old.state == CONNECTING || old.state == CONNECTED))
                    return;
                if (old != null && old.gatt != null)
                    old.gatt.close();
                final Connection c = new Connection(device, callbacks);
                connections.put(device, c);
                // Posted rather than called inline, so onConnecting runs after this runnable has
                // returned and connectGatt has been issued.
                mainThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onConnecting(device);
                    }
                });
                BluetoothGatt gatt;
                // The transport overload of connectGatt exists from API 23 and forces an LE link.
                // autoConnect false makes a direct connection attempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    gatt = device.connectGatt(context, false, new GattCallback(c), BluetoothDevice.TRANSPORT_LE);
                else
                    gatt = device.connectGatt(context, false, new GattCallback(c));
                if (c.gatt == null)
                    c.gatt = gatt;
            }
        });
    }

    @Override
    public void disconnect(final BluetoothDevice device) {
        onMain(new Runnable() {
            @Override
            public void run() {
                final Connection c = connections.get(device);
                if (c == null || c.state == DISCONNECTED || c.state == DISCONNECTING)
                    return;
                boolean wasConnected = c.state == CONNECTED;
                // Set before gatt.disconnect so that sendPacket drops new messages from now on,
                // and so that a success that arrives late fails connected()'s CONNECTING check.
                c.state = DISCONNECTING;
                // Posted ahead of the lost() below, so the app hears onDisconnecting before
                // onDisconnected.
                mainThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        c.callbacks.onDisconnecting(c.device);
                    }
                });
                if (c.gatt != null)
                    c.gatt.disconnect();
                // A connection attempt that never completed reports no state change of its own.
                if (!wasConnected) {
                    mainThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            lost(c);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void sendPacket(final BluetoothDevice device, final DeviceCommand command) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Messages sent while CONNECTING are kept in the queue. pump starts nothing until
                // the state is CONNECTED and the write characteristic is known.
                Connection c = device == null ? null : connections.get(device);
                if (c == null || c.state == DISCONNECTED || c.state == DISCONNECTING) {
                    Log.d(TAG, "sendPacket: not connected, dropped " + command.getCommandCode());
                    return;
                }
                c.queue.add(command.toBytes());
                pump(c);
            }
        });
    }

    @Override
    public void removeDevice(final BluetoothDevice device) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Taking the record out of the map first makes every later event from its gatt
                // fail isCurrent. No onDisconnected is sent, and the gatt is closed instead of
                // disconnected.
                Connection c = connections.remove(device);
                if (c != null) {
                    c.state = DISCONNECTED;
                    if (c.gatt != null)
                        c.gatt.close();
                }
            }
        });
    }

    /**
     * Runs the step inline when already on the main looper, so a call made from the main thread
     * takes effect before it returns; otherwise the step is posted.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainThread.execute(r);
    }

    private boolean isCurrent(Connection c) {
        return connections.get(c.device) == c;
    }

    /**
     * A stale record's gatt is closed because nothing else owns it. A current record that is no
     * longer CONNECTING, for example because disconnect was called, is ignored. A false result
     * from discoverServices is only logged, and the connection stays CONNECTED without a service.
     */
    private void connected(Connection c, BluetoothGatt gatt) {
        if (!isCurrent(c) || c.state != CONNECTING) {
            if (!isCurrent(c))
                gatt.close();
            return;
        }
        c.gatt = gatt;
        c.state = CONNECTED;
        c.callbacks.onConnected(c.device);
        if (!gatt.discoverServices())
            Log.d(TAG, "discoverServices failed for " + c.device.getAddress());
    }

    /**
     * Idempotent through the DISCONNECTED check, so the lost() posted by disconnect and a later
     * state change do not report twice. busy is cleared because a write that is in flight will
     * never complete.
     */
    private void lost(Connection c) {
        if (c.state == DISCONNECTED)
            return;
        c.state = DISCONNECTED;
        c.queue.clear();
        c.busy = false;
        if (isCurrent(c))
            c.callbacks.onDisconnected(c.device);
    }

    private void servicesDiscovered(Connection c, BluetoothGatt gatt) {
        // Only the first successful discovery is handled, because serviceUuid is set below. The
        // entries of SERVICE_UUIDS are tried in order and the first match wins.
        if (!isCurrent(c) || c.state != CONNECTED || c.serviceUuid != null)
            return;
        BluetoothGattService service = null;
        for (String uuid : SERVICE_UUIDS) {
            service = gatt.getService(UUID.fromString(uuid));
            if (service != null)
                break;
        }
        if (service == null) {
            Log.d(TAG, "no subwoofer service on " + c.device.getAddress());
            return;
        }
        c.serviceUuid = service.getUuid().toString();
        // If the service lacks the expected UUID, find falls back to the first characteristic that
        // has a write property.
        c.writeCharacteristic = find(service, WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        BluetoothGattCharacteristic notify = find(service, NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattDescriptor config = null;
        // setCharacteristicNotification only registers the listener on this side. The descriptor
        // write queued below is what tells the device to notify.
        if (notify != null && gatt.setCharacteristicNotification(notify, true))
            config = notify.getDescriptor(CLIENT_CONFIG_UUID);
        else
            Log.d(TAG, "notifications not enabled on " + c.device.getAddress());
        if (config != null) {
            // The service is reported once this write is done, ahead of any message.
            c.queue.addFirst(config);
            // addFirst puts the descriptor ahead of any messages that were queued while
            // connecting.
            pump(c);
        } else {
            reportService(c);
        }
    }

    /**
     * Tries the exact UUID first, then the first characteristic whose properties share any bit
     * with the mask, and otherwise returns null. For example, with the mask
     * WRITE|WRITE_NO_RESPONSE, a characteristic offering only WRITE_NO_RESPONSE matches.
     */
    private static BluetoothGattCharacteristic find(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic != null)
            return characteristic;
        for (BluetoothGattCharacteristic other : service.getCharacteristics()) {
            if ((other.getProperties() & properties) != 0)
                return other;
        }
        return null;
    }

    private void reportService(Connection c) {
        c.callbacks.onServiceDiscovered(new DiscoveredService(c.device, c.serviceUuid));
    }

    /**
     * Starts the next write unless one is in flight. Each entry is either message bytes for the
     * write characteristic or the notify characteristic's configuration descriptor.
     */
    @SuppressWarnings("deprecation")
    private void pump(Connection c) {
        // At most one GATT operation is in flight at a time. The loop only goes round again when a
        // write failed to start and busy stayed false, so the next entry is tried at once.
        while (!c.busy && c.state == CONNECTED && c.gatt != null && !c.queue.isEmpty()) {
            Object next = c.queue.peek();
            boolean started;
            if (next instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) next;
                byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                // From API 33 the call takes the value and returns a status code. Earlier versions
                // need the value set on the object and return a boolean.
                if (Build.VERSION.SDK_INT >= 33) {
                    started = c.gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    descriptor.setValue(value);
                    started = c.gatt.writeDescriptor(descriptor);
                }
                // The descriptor is removed whether or not its write started. On failure no
                // onDescriptorWrite will come, so the service is reported here instead.
                c.queue.poll();
                if (!started)
                    reportService(c);
            } else {
                // Messages wait until the service is known.
                BluetoothGattCharacteristic characteristic = c.writeCharacteristic;
                // While serviceUuid is still null, discovery has not finished, so the messages
                // stay queued. Once the service is known without a write characteristic,
                // everything queued then or later is dropped.
                if (characteristic == null) {
                    if (c.serviceUuid != null) {
                        Log.d(TAG, "no write characteristic, dropped " + c.queue.size() + " messages");
                        c.queue.clear();
                    }
                    return;
                }
                // Polled before the write, so a write that fails to start loses the message rather
                // than retrying it.
                byte[] value = (byte[]) c.queue.poll();
                // An acknowledged write is used when the characteristic allows it. For example, a
                // characteristic with only WRITE_NO_RESPONSE gets WRITE_TYPE_NO_RESPONSE.
                int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                if (Build.VERSION.SDK_INT >= 33) {
                    started = c.gatt.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    characteristic.setWriteType(writeType);
                    characteristic.setValue(value);
                    started = c.gatt.writeCharacteristic(characteristic);
                }
                if (!started)
                    Log.d(TAG, "write failed, dropped a message to " + c.device.getAddress());
            }
            // Stays true until writeDone, which is the only place that frees the slot for the next
            // entry.
            c.busy = started;
        }
    }

    /**
     * The write status is not looked at, so any completion frees the slot, and a descriptor
     * completion reports the service even if that write failed.
     */
    private void writeDone(Connection c, boolean descriptor) {
        if (!isCurrent(c))
            return;
        c.busy = false;
        if (descriptor)
            reportService(c);
        pump(c);
    }

    private void received(Connection c, byte[] value) {
        if (!isCurrent(c) || c.state != CONNECTED)
            return;
        // Fewer than three bytes cannot hold the code and type that fromBytes reads.
        if (value == null || value.length < 3) {
            Log.d(TAG, "short message ignored");
            return;
        }
        lastPacketId = lastPacketId == Integer.MAX_VALUE ? 1 : lastPacketId + 1;
        c.callbacks.onPacketReceived(c.device, DeviceCommand.fromBytes(value), lastPacketId);
    }

    private static class Connection {
        final BluetoothDevice device;
        final ConnectionCallbacks callbacks;
        /**
         * Holds byte[] messages and, once per connection, the notify descriptor. pump tells the
         * two apart with instanceof.
         */
        final Deque<Object> queue = new ArrayDeque<>();
        BluetoothGatt gatt;
        BluetoothGattCharacteristic writeCharacteristic;
        String serviceUuid;
        int state = CONNECTING;
        boolean busy;

        Connection(BluetoothDevice device, ConnectionCallbacks callbacks) {
            this.device = device;
            this.callbacks = callbacks;
        }
    }

    /**
     * One per connection. May be called on any thread: it copies what it needs and posts.
     */
    private class GattCallback extends BluetoothGattCallback {

        /**
         * Each attempt gets its own callback bound to its own record, so events from an older gatt
         * identify the stale record they belong to.
         */
        private final Connection connection;

        GattCallback(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            // Worked out on the binder thread and captured as finals before posting. Connected
            // with a non-success status counts as down. Other states, such as STATE_CONNECTING,
            // are ignored.
            final boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            final boolean down = newState == BluetoothProfile.STATE_DISCONNECTED || !up && newState == BluetoothProfile.STATE_CONNECTED;
            mainThread.execute(new Runnable() {
                @Override
                public void run() {
                    if (up) {
                        connected(connection, gatt);
                    } else if (down) {
                        // A link that came up with a failed status is torn down before the record
                        // is marked lost.
                        if (newState == BluetoothProfile.STATE_CONNECTED)
                            gatt.disconnect();
                        lost(connection);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // A failed discovery is dropped here, and the connection stays CONNECTED without a
            // service.
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;
            mainThread.execute(new Runnable() {
                @Override
                public void run() {
                    servicesDiscovered(connection, gatt);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mainThread.execute(new Runnable() {
                @Override
                public void run() {
                    writeDone(connection, true);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mainThread.execute(new Runnable() {
                @Override
                public void run() {
                    writeDone(connection, false);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Below API 33 the bytes live in the characteristic object, which a later notification
            // can overwrite. The copy is taken on this thread, before posting.
            byte[] value = characteristic.getValue();
            changed(value == null ? null : value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Since API 33 the value comes as an argument; the two-argument form is not called.
            changed(value == null ? null : value.clone());
        }

        /**
         * Only posts the bytes; received() does the staleness, state and length checks on the main
         * thread.
         */
        private void changed(final byte[] value) {
            mainThread.execute(new Runnable() {
                @Override
                public void run() {
                    received(connection, value);
                }
            });
        }
    }
}
