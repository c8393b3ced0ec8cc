/*
 * Shows a switch that turns auto EQ on or off for the active device through DeviceRepository. The
 * switch is dimmed and ignores clicks until the active device state reports calibration. The same
 * check reruns when packets 0170 or 0172 arrive, so the switch follows later state changes.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class AutoEqSetupActivity extends BaseScanActivity implements ScanListener {

    DeviceRepository settings;
    Switch eqSwitch;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final RelativeLayout mainView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_auto_eq_setup, mainView, true);
        setListener(this);
        settings = DeviceRepository.getInstance(getApplicationContext());


        eqSwitch = (Switch) findViewById(R.id.eq_switch);
        // By the time the click handler runs, the switch has already toggled; the new checked
        // state is passed on as 1 or 0.
        eqSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final boolean on = ((Switch) v).isChecked();
                settings.setAutoEqEnabled(on ? 1 : 0);
            }
        });
        
        // An uncalibrated device gets a dimmed switch that ignores clicks. setChecked runs only
        // when the device is calibrated, so otherwise the switch keeps its layout default.
        if((settings.getActiveDeviceState().isAutoEqCalibrated()) == false){
        	eqSwitch.setAlpha(.5f);
    		eqSwitch.setClickable(false);
        }
        else
        {
        	eqSwitch.setAlpha(1f);
    		eqSwitch.setClickable(true);
    		eqSwitch.setChecked(settings.getActiveDeviceState().isAutoEqEnabled());
        }
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device) {

    }

    @Override
    public void onLocationUnavailable() {

    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onServiceDiscovered(final DiscoveredService service) {
    	

    }

    @Override
    public void onConnecting(final BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(final BluetoothDevice device) {

    }

    @Override
    public void onDisconnecting(final BluetoothDevice device) {

    }

    @Override
    public void onConnected(final BluetoothDevice device) {

    }

    @Override
    public void onPacketReceived(final BluetoothDevice endPoint, final DeviceCommand message, final int service) {
        final String opCode = message.getCommandCode();
        switch (opCode) {
            // Both codes rerun the calibration check from onCreate against the device state held
            // at that moment.
            case "0170":
            case "0172":
            	if((settings.getActiveDeviceState().isAutoEqCalibrated()) == false){
                	eqSwitch.setAlpha(.5f);
            		eqSwitch.setClickable(false);
                }
                else
                {
                	eqSwitch.setAlpha(1f);
            		eqSwitch.setClickable(true);
            		eqSwitch.setChecked(settings.getActiveDeviceState().isAutoEqEnabled());
                }
                break;
            default:
                break;
        }
    }


}
