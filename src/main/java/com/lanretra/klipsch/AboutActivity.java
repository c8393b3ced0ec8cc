/*
 * Shows details of the active device from DeviceRepository in six text views, filling them all
 * once when the screen is created and then refreshing single views as device packets arrive.
 * onCreate places the activity_about layout inside the base class's content_view container and
 * registers this activity as its scan listener, which is how onPacketReceived is reached. Both
 * paths read from the repository's active device state, not from packet contents, and the other
 * scan callbacks do nothing.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class AboutActivity extends BaseScanActivity implements ScanListener{

    DeviceRepository deviceManager2;
    TextView manufacturerText, modelText,firmwareText, hardwareText, ipAddressText, serialText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into content_view, which must exist after super.onCreate; the TextView
        // lookups below only work because this inflate runs first.
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_about, layout, true);
        // Registers this activity with the base class for scan and packet callbacks.
        setListener(this);
        deviceManager2 = DeviceRepository.getInstance(getApplicationContext());

        manufacturerText = (TextView)findViewById(R.id.manufacturer);
        modelText = (TextView)findViewById(R.id.model);
        firmwareText = (TextView)findViewById(R.id.firmware);
        hardwareText = (TextView)findViewById(R.id.hardware);
        ipAddressText = (TextView)findViewById(R.id.ip_address);
        serialText = (TextView)findViewById(R.id.serial);

        // Each view is paired with a state getter in the same way onPacketReceived pairs them, so
        // a changed pairing must be made in both places; for example, the manufacturer view shows
        // getAlias here and again on code 0004.
        manufacturerText.setText(deviceManager2.getActiveDeviceState().getAlias());
        modelText.setText(deviceManager2.getActiveDeviceState().getTag());
        firmwareText.setText(deviceManager2.getActiveDeviceState().getToken());
        hardwareText.setText(deviceManager2.getActiveDeviceState().getHost());
        ipAddressText.setText(deviceManager2.getActiveDeviceState().getUrl());
        serialText.setText(deviceManager2.getActiveDeviceState().getPath());


    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onLocationUnavailable() {

    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onServiceDiscovered(DiscoveredService device) {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onConnected(BluetoothDevice device) {

    }

    @Override
    public void onPacketReceived(BluetoothDevice device, DeviceCommand command, int id) {
        // Refresh the field whose value the packet updated
        switch (command.getCommandCode()) {
            case "0004":
                manufacturerText.setText(deviceManager2.getActiveDeviceState().getAlias());
                break;
            case "0005":
                modelText.setText(deviceManager2.getActiveDeviceState().getTag());
                break;
            case "0001":

                firmwareText.setText(deviceManager2.getActiveDeviceState().getToken());
                break;
            case "0002":
                hardwareText.setText(deviceManager2.getActiveDeviceState().getHost());
                break;
            case "01D0":
                ipAddressText.setText(deviceManager2.getActiveDeviceState().getUrl());
                break;
            case "0003":
                serialText.setText(deviceManager2.getActiveDeviceState().getPath());
                break;

            default:
                break;
        }
    }
}
