// Stand-in for the radio link from the app's GATT client to the subwoofer stand-in: hands what the app
// writes to StandInSubwoofer. Registered with shadows= in src/test/resources/robolectric.properties.
package com.lanretra.klipsch.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric's BluetoothGatt shadow, plus: each successful characteristic write also reaches
 * {@link StandInSubwoofer}, which answers later on the main looper.
 */
@Implements(BluetoothGatt.class)
public class StandInGattShadow extends ShadowBluetoothGatt {

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        if (written)
            StandInSubwoofer.written(characteristic, value);
        return written;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int status = super.writeCharacteristic(characteristic, value, writeType);
        if (status == BluetoothGatt.GATT_SUCCESS)
            StandInSubwoofer.written(characteristic, value);
        return status;
    }
}
