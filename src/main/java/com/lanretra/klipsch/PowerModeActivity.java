/*
 * Screen for a device's power mode, power threshold and LED brightness, shown inside
 * BaseScanActivity's content area and registered as its own scan listener. onCreate wires a
 * spinner and two ThrottledSliders to DeviceRepository setters, then loads their starting values
 * from the repository's active device state. The LED switch and the LED slider share that state's
 * ledOff field: -1 means the LED is on, and any other value is the brightness saved when the
 * switch was turned off. onPacketReceived pulls fresh values from the same state when a matching
 * command arrives.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class PowerModeActivity extends BaseScanActivity implements ScanListener {
    /**
     * Shared repository instance; every control reads the active device state from it and sends
     * its changes through its setters.
     */
    DeviceRepository settings;
    Spinner modeSpinner;

    Switch ledSwitch;
    ThrottledSlider thresholdSeeker;
    TextView ledLabel;
    ThrottledSlider ledSeeker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_power_mode, contentView, true);
        // Registers this activity as the ScanListener, so onPacketReceived below can refresh the
        // controls.
        this.setListener(this);
        this.settings = DeviceRepository.getInstance(getApplicationContext());
        this.ledSwitch = (Switch) findViewById(R.id.led_switch);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getBaseContext(), R.array.power_spinner_options, R.layout.spinner_item);
        modeSpinner = (Spinner) findViewById(R.id.spinner1);
        modeSpinner.setAdapter(adapter);
        modeSpinner.getBackground().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position is sent unchanged as the power mode, so the order of items
                // in power_spinner_options decides which number each choice sends.
                settings.setPowerMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        final TextView thresholdLabel = (TextView) findViewById(R.id.threshold_label);
        thresholdSeeker = (ThrottledSlider) findViewById(R.id.threshold_seeker);
        thresholdSeeker.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider is zero-based and the threshold one-based: progress 4 shows and sends
                // 5. The label follows every move, but only the settled value is sent.
                thresholdLabel.setText(progress+1+"");
            }

            @Override
            public void onSettledProgress(int progress) {
                thresholdLabel.setText(progress+1+"");
                settings.setPowerThreshold(progress+1);
            }
        });

        ledLabel = (TextView) findViewById(R.id.led_label);
        ledSeeker = (ThrottledSlider) findViewById(R.id.led_seeker);
        ledSeeker.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ledLabel.setText(progress+"");
                // Dragging the slider while the switch is off turns the LED back on: the switch is
                // checked and ledOff is cleared to -1. setChecked does not fire the click
                // listener, so the new level goes out only through onSettledProgress. The fromUser
                // test keeps programmatic setProgress calls, such as the switch's setProgress(0),
                // from re-checking it.
                if(!ledSwitch.isChecked() && fromUser) {
                    ledSwitch.setChecked(true);
                    settings.getActiveDeviceState().setLedOff(-1);
                }
            }

            @Override
            public void onSettledProgress(int progress) {
                ledLabel.setText(progress+"");
                settings.setLedBrightness(progress);
            }
        });

        ledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off saves the current level in ledOff and sends 0; turning on restores
                // and sends that saved level, then clears ledOff. Example: at 40, off stores 40
                // and sends 0; on moves the slider back to 40, sends 40 and leaves ledOff at -1.
                boolean on = ((Switch) v).isChecked();
                if (!on) {
                    settings.getActiveDeviceState().setLedOff(ledSeeker.getProgress());
                    ledSeeker.setProgress(0);
                    settings.setLedBrightness(0);
                } else {
                    ledSeeker.setProgress(settings.getActiveDeviceState().getLedOff());
                    settings.setLedBrightness(settings.getActiveDeviceState().getLedOff());
                    settings.getActiveDeviceState().setLedOff(-1);
                }
            }
        });

        // Starting values are applied after the listeners are attached; the stored threshold is
        // shifted down by one to fit the slider's zero-based range.
        modeSpinner.setSelection(settings.getActiveDeviceState().getPowerMode());
        thresholdSeeker.setProgress(settings.getActiveDeviceState().getPowerThreshold()-1);
        ledSeeker.setProgress(settings.getActiveDeviceState().getLedBrightness());


        // A saved ledOff level means the LED was switched off, so the switch starts unchecked;
        // setChecked sends nothing here because only clicks are handled.
        if(settings.getActiveDeviceState().getLedOff() != -1) {
            ledSwitch.setChecked(false);
        } else {
            ledSwitch.setChecked(true);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onServiceDiscovered(DiscoveredService service) {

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
    public void onLocationUnavailable() {

    }

    @Override
    public void onPacketReceived(BluetoothDevice device, DeviceCommand command, int status) {
        // Each command code refreshes the control it belongs to from the repository's active
        // device state; any other code is ignored.
        switch (command.getCommandCode()) {
            case "0022":
                modeSpinner.setSelection(settings.getActiveDeviceState().getPowerMode());
                break;
            case "0023":
                thresholdSeeker.setProgress(settings.getActiveDeviceState().getPowerThreshold()-1);
                break;
            case "0152":
                // A saved ledOff level unchecks the switch; the slider then shows the stored
                // brightness.
                if(settings.getActiveDeviceState().getLedOff() != -1) {
                    ledSwitch.setChecked(false);
                }
                ledSeeker.setProgress(settings.getActiveDeviceState().getLedBrightness());
                break;
        }
    }

    @Override
    public boolean canGoBack() {
        return true;
    }
}
