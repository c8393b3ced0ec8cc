/*
 * Callback-based contract for applying a Preset to a device, with either a success hook or an
 * error hook, and for binding a BluetoothDevice whose Preset results and completion arrive through
 * ResultCallback.
 */
package com.lanretra.klipsch.data.local.dao;

import android.bluetooth.BluetoothDevice;

public interface DeviceActions {

    void applyDeviceData(final Preset presetEntry,
                                SuccessCallback callback);

    void applyDeviceDataWithError(final Preset presetEntry,
                                  ErrorCallback callback);

    void bindDevice(BluetoothDevice bluetoothDevice, ResultCallback callback);

    interface ErrorCallback {
        void onError();
    }

    interface SuccessCallback {
        void onSuccess();
    }

    interface ResultCallback {
        void onResult(Preset presetEntry);

        void onComplete();
    }
}
