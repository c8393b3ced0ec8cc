/*
 * Keeps the app's view of connected Bluetooth devices by joining a remote BLE connection source
 * and a local store of per-device Preset records. A connection first saves a fresh Preset locally,
 * then reads it back through bindDevice. On the main thread it records the device and asks the
 * device for its whole state with a burst of request packets. Each reply goes through
 * dispatchCommand, which updates that device's Preset, saves it and forwards the packet to the
 * current listener. The fields connectedDevices, deviceStates, selectedDevice and previousDevice
 * are shared by these callbacks and are changed inside main-looper posts.
 */
package com.lanretra.klipsch.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanretra.klipsch.audio.ExecutorProvider;
import com.lanretra.klipsch.data.local.Database;
import com.lanretra.klipsch.data.local.dao.DeviceActions;
import com.lanretra.klipsch.data.local.dao.Preset;
import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.BleConnectionHandler;
import com.lanretra.klipsch.data.message.BleConnectionManager;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both data sources at once: connection calls go to remoteDataSource, storage calls go to
 * localDataSource, and the cached state in between is kept here.
 */
public class DeviceRepository implements BleConnectionManager, DeviceActions {

    private final BleConnectionManager remoteDataSource;
    private final DeviceActions localDataSource;
    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static DeviceRepository instance = null;
    private List<BluetoothDevice> connectedDevices = new ArrayList<>();
    /**
     * Holds one Preset per device and is filled by loadDeviceState; dispatchCommand,
     * addConnectedDevice and setAdvancedControl read from it without a null check, so they need an
     * entry here first.
     */
    private Map<BluetoothDevice, Preset> deviceStates = new HashMap<>();
    private BluetoothDevice selectedDevice;
    /**
     * Holds the device that was selected when it disconnected, so that a later reconnect with the
     * same address makes it selected again.
     */
    private BluetoothDevice previousDevice;
    private BluetoothDevice demoDevice;
    /**
     * The last callbacks given to connect, connectDevice or setConnectionListener; disconnect and
     * packet events are sent here, so a newer caller takes them over.
     */
    private ConnectionCallbacks connectionListener;
    /**
     * Made on the thread that builds the repository; it runs only the delayed refresh and is
     * cleared by cancelRefresh.
     */
    private Handler handler;
    // A device with this address is treated as the built-in demo device
    public static String demoAddress = "AA:BB:CC:DD:EE:FF";

    private DeviceRepository(BleConnectionManager remoteDataSource,
                               DeviceActions localDataSource) {
        this.remoteDataSource = remoteDataSource;
        this.localDataSource = localDataSource;
        handler = new Handler();
    }

    /**
     * The application context is used for both data sources, so the singleton does not keep an
     * Activity alive. Both sources are built once, on the first call.
     */
    public static DeviceRepository getInstance(Context context) {

        if (instance == null) {
            Database database = Database.getInstance(context.getApplicationContext());

            // The second argument is the local repository class of the same simple name, in the
            // local package, so it has to be written with its full name.
            instance = new DeviceRepository(BleConnectionHandler.getInstance(context.getApplicationContext(), ExecutorProvider.getInstance()),
                    com.lanretra.klipsch.data.local.DeviceRepository.getInstance(database.deviceDao(), database.filterDao(), ExecutorProvider.getInstance()));
        }
        return instance;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        return connectedDevices;
    }

    public Map<BluetoothDevice, Preset> getDeviceStates() {
        return deviceStates;
    }

    /**
     * Searches connectedDevices from start to end and returns the first device whose address
     * matches, or null. The demo device is never in that list, so it is never found here.
     */
    public BluetoothDevice findDeviceByAddress(String address) {
        for (BluetoothDevice device : getConnectedDevices()) {
            if (device.getAddress().equals(address))
                return device;
        }
        return null;
    }

    /**
     * Asks the remote source to drop every connected device. The list entries are removed later,
     * in the onDisconnected post, and not while this loop runs over them.
     */
    public void refreshDevices() {
        for (BluetoothDevice device : getConnectedDevices())
            remoteDataSource.disconnect(device);
    }

    @Override
    public void applyDeviceData(Preset preset, SuccessCallback successCallback) {
        localDataSource.applyDeviceData(preset, successCallback);
    }

    @Override
    public void applyDeviceDataWithError(Preset preset, ErrorCallback errorCallback) {
    }

    @Override
    public void bindDevice(BluetoothDevice device, ResultCallback callback) {
        localDataSource.bindDevice(device, callback);
    }

    @Override
    public void connect(BluetoothDevice device, ConnectionCallbacks callbacks) {
        // Fails at once on null, because the listeners below call it without checking.
        com.google.common.base.Preconditions.checkNotNull(callbacks);
        connectionListener = callbacks;
        remoteDataSource.connect(device, new ConnectionCallbacks() {
            @Override
            public void onServiceDiscovered(DiscoveredService service) {
                // A new Preset is made from the device's name, address and service UUID, and
                // loadDeviceState then saves it and reads it back.
                Preset deviceState = new Preset(service.getDevice().getName(), service.getDevice().getAddress(), service.getServiceUuid());
                loadDeviceState(deviceState, service.getDevice(), callbacks);
            }

            @Override
            public void onConnecting(BluetoothDevice device) {
                callbacks.onConnecting(device);
            }

            @Override
            public void onConnected(BluetoothDevice device) {

            }

            @Override
            public void onDisconnecting(BluetoothDevice device) {
                // Goes to connectionListener and not to callbacks, so a listener set later through
                // setConnectionListener gets the disconnect events.
                connectionListener.onDisconnecting(device);
            }

            @Override
            public void onDisconnected(BluetoothDevice device) {

                // The state change is posted to the main looper, so it happens on the same thread
                // as loadDeviceState's update and not on the BLE callback thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onDisconnected(device);
                        Log.d("Repository", " ********** DISCONNECTED **********");
                        connectedDevices.remove(device);
                        // Compares references. When the selected device drops, previousDevice
                        // remembers it, and getActiveDeviceState can still return its Preset.
                        if (selectedDevice == device) {
                            previousDevice = selectedDevice;
                            selectedDevice = null;
                        }
                        remoteDataSource.removeDevice(device);
                    }
                });
            }

            @Override
            public void onPacketReceived(BluetoothDevice device, DeviceCommand command, int commandId) {
                // Incoming packets go through the same path as demo commands, with the real
                // commandId. Because that id is not 0, dispatchCommand forwards the packet.
                dispatchCommand(device, command, commandId, callbacks);
            }
        });
    }

    @Override
    public void disconnect(BluetoothDevice device) {

    }

    /**
     * Sends a value command to the given device, with 1 as the second argument; every setter in
     * this class passes 1, and every request passes 0.
     */
    public void sendCommand(BluetoothDevice device, String code, int value) {
        sendPacket(device, new DeviceCommand(code, 1, value));
    }

    /**
     * Targets the selected device. The setters below all go through here, so they act on whichever
     * device is selected when they are called.
     */
    public void sendCommand(DeviceCommand command) {
        sendPacket(selectedDevice, command);
    }

    @Override
    public void sendPacket(BluetoothDevice device, DeviceCommand command) {
        // The demo device has no real connection, so the command is applied locally
        if (deviceStates.get(device) != null && deviceStates.get(device).isDemoDevice()) {
            Log.d("Repository", "DEMO DEVICE setValue");
            dispatchCommand(device, command, 0, null);
        } else {
            remoteDataSource.sendPacket(device, command);
        }
    }

    @Override
    public void removeDevice(BluetoothDevice device) {

    }

    /**
     * Adds a device only once. It needs a deviceStates entry for the device and a set
     * connectionListener, because both are used without a check.
     */
    public void addConnectedDevice(BluetoothDevice device){
        if (!connectedDevices.contains(device)){
            connectedDevices.add(device);
            connectionListener.onServiceDiscovered(new DiscoveredService(device, deviceStates.get(device).getModelUuid()));
        }
    }

    /**
     * Unlike connect, this does not open a remote connection: it only saves the Preset and
     * registers the device through loadDeviceState.
     */
    public void connectDevice(DiscoveredService service, ConnectionCallbacks callback) {
        // As in connect, the callbacks passed here receive the events for this device.
        connectionListener = callback;
        Preset deviceState = new Preset(service.getDevice().getName(), service.getDevice().getAddress(), service.getServiceUuid());

        // Matched by exact string, so the demo address has to use the same upper-case letters and
        // colon format.
        if (service.getDevice().getAddress().equals(demoAddress)) {
            demoDevice = service.getDevice();
            deviceState.setName("Demo Subwoofer");
            // A demo preset is stored but loadDeviceState never puts it in connectedDevices or
            // queries it; sendPacket handles its commands locally.
            deviceState.setDemoDevice(true);
        }
        loadDeviceState(deviceState, service.getDevice(), callback);
    }

    /**
     * Sends a fixed series of queries. The replies come back one by one and fill the device's
     * Preset through dispatchCommand. A demo device skips this, because loadDeviceState calls it
     * only for non-demo presets.
     */
    public void requestInitialState(BluetoothDevice device) {
        sendPacket(device, new DeviceCommand("0040", 0));
        sendPacket(device, new DeviceCommand("004A", 0));
        sendPacket(device, new DeviceCommand("0024", 0));
        // Each filter request sends only the slot number as a byte payload. The slots queried here
        // are 0, 2–8, 10–16, 18–24 and 26–31.
        requestFilter(device, 0, 20);
        requestFilter(device, 7, 7);
        requestFilter(device, 2, 9);
        requestFilter(device, 3, 9);
        requestFilter(device, 4, 9);
        requestFilter(device, 5, 9);
        requestFilter(device, 6, 9);
        requestFilter(device, 8, 20);
        requestFilter(device, 15, 7);
        requestFilter(device, 10, 9);
        requestFilter(device, 11, 9);
        requestFilter(device, 12, 9);
        requestFilter(device, 13, 9);
        requestFilter(device, 14, 9);
        requestFilter(device, 16, 20);
        requestFilter(device, 23, 7);
        requestFilter(device, 18, 9);
        requestFilter(device, 19, 9);
        requestFilter(device, 20, 9);
        requestFilter(device, 21, 9);
        requestFilter(device, 22, 9);
        requestFilter(device, 24, 20);
        requestFilter(device, 31, 7);
        requestFilter(device, 26, 9);
        requestFilter(device, 27, 9);
        requestFilter(device, 28, 9);
        requestFilter(device, 29, 9);
        requestFilter(device, 30, 9);
        sendPacket(device, new DeviceCommand("0045", 0, 0));
        // The second byte of each of these payloads runs from 0 to 3, the same range that
        // dispatchCommand's subcommand branches for 0041 and 004E handle.
        byte[] output = new byte[]{0,0};
        byte[] input = new byte[]{0,1};
        byte[] button = new byte[]{0,2};
        byte[] feedback = new byte[]{0,3};

        sendPacket(device, new DeviceCommand("0041", 0, output));
        sendPacket(device, new DeviceCommand("0041", 0, input));
        sendPacket(device, new DeviceCommand("0041", 0, button));
        sendPacket(device, new DeviceCommand("0041", 0, feedback));

        sendPacket(device, new DeviceCommand("004E", 0, output));
        sendPacket(device, new DeviceCommand("004E", 0, input));
        sendPacket(device, new DeviceCommand("004E", 0, button));
        sendPacket(device, new DeviceCommand("004E", 0, feedback));

        sendPacket(device, new DeviceCommand("0022", 0));
        sendPacket(device, new DeviceCommand("0023", 0));
        sendPacket(device, new DeviceCommand("0172" , 0));
        sendPacket(device, new DeviceCommand("0170", 0));
        sendPacket(device, new DeviceCommand("0004", 0));
        sendPacket(device, new DeviceCommand("0001", 0));
        sendPacket(device, new DeviceCommand("0002", 0));
        sendPacket(device, new DeviceCommand("0005", 0));
        sendPacket(device, new DeviceCommand("0003", 0));
        sendPacket(device, new DeviceCommand("01D0", 0));
        sendPacket(device, new DeviceCommand("002A", 0, 1));
    }

    /**
     * Saves the given Preset first, then reads the stored record back with bindDevice. The Preset
     * passed to onResult, and not the one passed in, is the one kept in deviceStates.
     */
    public void loadDeviceState(Preset deviceState, BluetoothDevice device, ConnectionCallbacks callbacks) {

        applyDeviceData(deviceState, new SuccessCallback() {
            @Override
            public void onSuccess() {

                localDataSource.bindDevice(device, new ResultCallback() {
                    @Override
                    public void onResult(Preset deviceState) {
                        // Posted to the main looper so that it runs on the same thread as the
                        // onDisconnected update to these collections.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // A device that is already connected keeps its current state, so a
                                // repeated discovery does not overwrite the Preset that was being
                                // filled.
                                if (!connectedDevices.contains(device)) {
                                    deviceStates.put(device, deviceState);

                                    // Matches by address and not by reference, because a reconnect
                                    // may hand back a different BluetoothDevice object for the
                                    // same hardware.
                                    if (getPreviousDevice() != null && device.getAddress().equals(getPreviousDevice().getAddress())) {

                                        setSelectedDevice(device);
                                        previousDevice = null;
                                    }
                                    if (!deviceState.isDemoDevice()) {
                                        connectedDevices.add(device);
                                        connectionListener.onServiceDiscovered(new DiscoveredService(device, deviceState.getModelUuid()));
                                        requestInitialState(device);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // bindDevice found no stored record; the device is not added to the lists.
                        Log.d("Repository", "DEVICE DOESN'T EXIST");
                    }
                });
            }
        });
    }

    /**
     * Every case calls deviceStates.get(device) without checking it, so the device must have been
     * loaded through loadDeviceState first. Codes that no case matches change nothing, but the
     * state is still saved.
     */
    public void dispatchCommand(BluetoothDevice device, DeviceCommand command, int commandId, ConnectionCallbacks callbacks) {
// Update local state
        String commandCode = command.getCommandCode();

        switch (commandCode) {
            case "0004":
                deviceStates.get(device).setAlias(command.getText());
                break;
            case "0022":
                deviceStates.get(device).setPowerMode(command.getValue());
                break;
            case "0023":
                deviceStates.get(device).setPowerThreshold(command.getValue());
                break;
            case "0040":
                deviceStates.get(device).setLevel(command.getValue());
                break;
            case "004A":
                deviceStates.get(device).setRevision(command.getValue());
                break;
            case "0049":

                deviceStates.get(device).updateSlot(command.getFilter());
                break;
            case "0041":

                // Subcommands 0–3 each set a different field; any other subcommand leaves the
                // state as it is.
                if (command.getSubCommand() == 0) {
                    deviceStates.get(device).setMinValue(command.getValue());

                } else if (command.getSubCommand() == 1) {
                    deviceStates.get(device).setMaxValue(command.getValue());

                } else if (command.getSubCommand() == 2) {
                    deviceStates.get(device).setRank(command.getValue());

                } else if (command.getSubCommand() == 3) {
                    deviceStates.get(device).setIndex(command.getValue());
                }
                break;
            case "0045":

                deviceStates.get(device).setInputType(command.getValue());
                break;
            case "004E":

                if (command.getSubCommand() == 0) {
                    deviceStates.get(device).setPosition(command.getValue());

                } else if (command.getSubCommand() == 1) {

                    deviceStates.get(device).setMode(command.getValue());

                } else if (command.getSubCommand() == 2) {
                    deviceStates.get(device).setPriority(command.getValue());

                } else if (command.getSubCommand() == 3) {

                    deviceStates.get(device).setFlags(command.getValue());
                }

                break;

            case   "0024":
                deviceStates.get(device).setName(command.getText());
                break;
            case      "0152":
                // A subwoofer reports the level x 10 (integer division, so 57 is stored as 5); the
                // demo device's own set (commandId 0) carries the level itself.
                deviceStates.get(device).setLedBrightness(commandId != 0 ? command.getValue()/10 : command.getValue());
                break;
            case           "0170":

                // Any extended value that is not zero counts as true; for example, 0 gives false
                // and 2 gives true. The same holds for 0172 and 002A.
                deviceStates.get(device).setAutoEqCalibrated(command.getExtendedValue() != 0);
                break;
            case      "0172":
                deviceStates.get(device).setAutoEqEnabled(command.getExtendedValue() != 0);
                break;
            case        "002A":
                deviceStates.get(device).setPeqEnabled(command.getExtendedValue() != 0);
                break;
            case "0005":
                deviceStates.get(device).setTag(command.getText());
                break;
            case "0003":
                deviceStates.get(device).setPath(command.getText());
                break;
            case "01D0":
                deviceStates.get(device).setUrl(command.getText());
                break;
            case "0002":
                deviceStates.get(device).setHost(command.getText());
                break;
            case "0001":
                deviceStates.get(device).setToken(command.getText());
                break;
                default: break;

        }
        // After saving, a packet is forwarded only when commandId is not 0. Demo commands enter
        // with 0, so they update state but are never echoed to the listener.
        localDataSource.applyDeviceDataWithError(deviceStates.get(device), new ErrorCallback() {
            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (commandId != 0) {
                            connectionListener.onPacketReceived(device, command, commandId);
                        }
                    }
                });
            }
        });

    }

    /**
     * Needs a selected device that has a Preset, or the first line fails. The change is saved
     * locally only; nothing is sent to the device.
     */
    public void setAdvancedControl(boolean enabled) {
        deviceStates.get(selectedDevice).setAdvancedControl(enabled);
        localDataSource.applyDeviceDataWithError(deviceStates.get(selectedDevice), null);
    }

    public void setSelectedDevice(BluetoothDevice device) {
        selectedDevice = device;
    }

    public BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    public BluetoothDevice getPreviousDevice() {
        return previousDevice;
    }

    public void setPreviousDevice(BluetoothDevice device) {
        previousDevice = device;
    }

    /**
     * Falls back in order: previous, selected, demo. For example, if the selected device has just
     * disconnected (selectedDevice is null and previousDevice has a state), the previous device's
     * Preset is returned. If neither has a state, the demo Preset is returned, which may also be
     * null.
     */
    public Preset getActiveDeviceState() {

        if (selectedDevice == null && deviceStates.get(previousDevice) != null) {
            return deviceStates.get(previousDevice);
        } else if (deviceStates.get(selectedDevice) != null) {
            return deviceStates.get(selectedDevice);
        }else{
            return deviceStates.get(demoDevice);
        }
    }

    /**
     * Swapping listeners also drops any pending delayed refresh, since cancelRefresh clears
     * everything queued on the handler.
     */
    public void setConnectionListener(ConnectionCallbacks callbacks) {
        connectionListener = callbacks;
        cancelRefresh();
    }

    /**
     * Disconnects all devices 3000 ms later on the handler's thread, unless cancelRefresh or
     * setConnectionListener runs first. Each call queues its own refresh.
     */
    public void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
            }
        }, 3000);
    }

    public void cancelRefresh() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setPowerMode(int mode) {
        sendCommand(new DeviceCommand("0022", 1, mode));
    }

    public void setPowerThreshold(int threshold) {
        sendCommand(new DeviceCommand("0023", 1, threshold));
    }

    public void setDeviceName(String name) {
        sendCommand(new DeviceCommand("0024", 1, name));
    }

    /**
     * Two-byte payload: 0, then the first byte that DeviceCommand.toBytes returns for the preset
     * number.
     */
    public void savePeqPreset(int preset) {
        byte[] presetArray = DeviceCommand.toBytes(preset);
        byte[] presetBytes = new byte[]{0, presetArray[0]};
        sendCommand(new DeviceCommand("0029", 1, presetBytes));
    }

    /**
     * Three-byte payload: 0, then the first byte of toBytes for the input, then for the value.
     */
    public void setTrim(int input, int value) {

        byte[] valuesArray = new byte[]{0, DeviceCommand.toBytes(input)[0] ,DeviceCommand.toBytes(value)[0]};
        sendCommand(new DeviceCommand("0041", 1, valuesArray));
    }
    public void setInput(int value) {

        sendCommand(new DeviceCommand("0045", 1, value));
    }

    public void sendRawCommand(byte[] data) {
        sendCommand(new DeviceCommand("0048", 1, data));
    }

    public void setFilter(Filter filter) {
        sendCommand(new DeviceCommand("0049", 1, filter));
    }

    /**
     * The payload is 0 followed by the first byte that toBytes gives for slotid, so only that one
     * byte tells the slot.
     */
    public void requestFilter(BluetoothDevice device, int slotid, int type) {

        Log.d("Repository", "Filter get should send both index and type");

        byte[] values = new byte[]{0, DeviceCommand.toBytes(slotid)[0]};
        sendPacket(device, new DeviceCommand("0049", 0, values));

    }

    public void setDelay(int input, int value) {

        // The cast keeps the low 8 bits, so an input of 200 is sent as -56.
        byte[] valuesArray = new byte[]{0, (byte) input, DeviceCommand.toBytes(value)[0]};
        sendCommand(new DeviceCommand("004E", 1, valuesArray));
    }

    public void setLedBrightness(int value){
        sendCommand(new DeviceCommand("0152", 1,value));
    }
    public void setAutoEqEnabled(int value){
        sendCommand(new DeviceCommand("0172", 1,value));
    }
    public void startGenerator(int generator){

        // The cast keeps the low 8 bits of the generator number, just as in setDelay.
        byte[] valuesArray = new byte[]{0, (byte) generator};
        sendCommand(new DeviceCommand("0174", 1,valuesArray));
    }
    public void stopGenerator() {
        sendCommand(new DeviceCommand("0175", 1));
    }
    /**
     * Uses the same two-byte layout as startGenerator, but with 0 as the second argument, as the
     * other requests in this class do.
     */
    public void requestGeneratorStatus( int generator ){
        byte[] valuesArray = new byte[]{0, (byte) generator};
        sendCommand(new DeviceCommand("0177", 0,valuesArray));
    }
    public void setPeqEnabled(boolean state) {
        // This is a 7-byte payload: a leading 1, then 1 for on or 0 for off, then five
        // zero bytes.
        byte[] valuesArray = new byte[]{1, (byte) (state?1:0), 0, 0, 0, 0, 0};
        sendCommand(new DeviceCommand("002A", 1, valuesArray));
    }

}
