/*
 * Connection callbacks plus scan hits, missing location and a back-navigation veto, all called by
 * scanning activities.
 */
package com.lanretra.klipsch.base;

import android.bluetooth.BluetoothDevice;

import com.lanretra.klipsch.data.message.BleConnectionManager.ConnectionCallbacks;

public interface ScanListener extends ConnectionCallbacks {
    void onDeviceFound(BluetoothDevice bluetoothDevice);

    void onLocationUnavailable();

    boolean canGoBack();
}
