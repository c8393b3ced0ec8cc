/*
 * Passed to onServiceDiscovered once a known service is found on the device. serviceUuid is
 * UUID.toString output, which is lowercase with hyphens.
 */
package com.lanretra.klipsch.data.message;

import android.bluetooth.BluetoothDevice;

/**
 * A connected device and the UUID of the subwoofer service found on it.
 */
public class DiscoveredService {

    private final BluetoothDevice device;
    private final String serviceUuid;

    public DiscoveredService(BluetoothDevice device, String serviceUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }
}
