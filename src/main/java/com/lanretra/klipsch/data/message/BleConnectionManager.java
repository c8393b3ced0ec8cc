/*
 * Contract for the subwoofer link: connect registers the callbacks that receive one device's
 * events, sendPacket queues a DeviceCommand for that device, disconnect drops the link, and
 * removeDevice forgets the device.
 */
package com.lanretra.klipsch.data.message;

import android.bluetooth.BluetoothDevice;

/**
 * Connects subwoofers and exchanges DeviceCommand messages with them.
 */
public interface BleConnectionManager {

    void connect(BluetoothDevice device, ConnectionCallbacks callbacks);

    void disconnect(BluetoothDevice device);

    void sendPacket(BluetoothDevice device, DeviceCommand command);

    void removeDevice(BluetoothDevice device);

    /**
     * Connection events and received messages, for one device at a time.
     */
    interface ConnectionCallbacks {
        void onConnecting(BluetoothDevice device);

        void onConnected(BluetoothDevice device);

        void onDisconnecting(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);

        void onServiceDiscovered(DiscoveredService service);

        /**
         * commandId is a running count of received messages, not a value taken from the message.
         */
        void onPacketReceived(BluetoothDevice device, DeviceCommand command, int commandId);
    }
}
