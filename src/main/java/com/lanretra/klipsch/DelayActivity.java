/*
 * Binds four throttled delay sliders to their value labels and to the shared DeviceRepository.
 * While a slider moves, only its label changes; when it settles, the label is set again and
 * setDelay writes the value. Slider positions are loaded from the active device state in onCreate
 * and reloaded the same way when a "004E" packet arrives. The activity registers itself with
 * setListener as its ScanListener, and every callback other than onPacketReceived is empty.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

/**
 * Screen of four delay sliders. Each slider writes its settled value with setDelay: RCA uses
 * index 0, balanced 1, speaker level 2, wireless 3.
 */
public class DelayActivity extends BaseScanActivity implements ScanListener {

    /**
     * Only its visibility is set here: it is shown when rcaMode is true and hidden otherwise.
     */
    LinearLayout container;
    /**
     * Read once in onCreate and never reread, so a change to advanced control does not reach an
     * open screen. When false, the RCA slider's settled value is copied to all other inputs.
     */
    boolean rcaMode;
    ImageButton lockButton;
    DeviceRepository settings;

    /**
     * These are fields rather than locals because the RCA listener and onPacketReceived both reach
     * every slider after onCreate returns.
     */
    ThrottledSlider balancedSlider, speakerLevelSlider, wirelessSlider, rcaSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_delay, frameLayout, true);

        this.setListener(this);

        settings = DeviceRepository.getInstance(getApplicationContext());

        // This flag decides two things: whether an RCA change fans out to the other inputs, and
        // which label and container this screen shows.
        rcaMode = settings.getActiveDeviceState().isAdvancedControl();

        // The labels are final so the anonymous listeners below can capture them.
        final TextView rcaLabel = (TextView) findViewById(R.id.rca_label);
        final TextView balancedLabel = (TextView) findViewById(R.id.balanced_label);
        final TextView speakerLevelLabel = (TextView) findViewById(R.id.speaker_level_label);
        final TextView wirelessLabel = (TextView) findViewById(R.id.wireless_label);

        balancedSlider = (ThrottledSlider) findViewById(R.id.balanced_seeker);
        // Only the settled callback calls setDelay. The label follows every step, but the
        // repository receives just the value the slider comes to rest on.
        balancedSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                balancedLabel.setText(progress + "");
            }

            @Override
            public void onSettledProgress(int progress) {
                balancedLabel.setText(progress + "");
                settings.setDelay(1, progress);
            }
        });

        speakerLevelSlider = (ThrottledSlider) findViewById(R.id.speaker_level_seeker);
        speakerLevelSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speakerLevelLabel.setText(progress + "");
            }

            @Override
            public void onSettledProgress(int progress) {
                speakerLevelLabel.setText(progress + "");
                settings.setDelay(2, progress);
            }
        });

        wirelessSlider = (ThrottledSlider) findViewById(R.id.wireless_seeker);
        wirelessSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                wirelessLabel.setText(progress + "");
            }

            @Override
            public void onSettledProgress(int progress) {
                wirelessLabel.setText(progress + "");
                settings.setDelay(3, progress);
            }
        });

        rcaSlider = (ThrottledSlider) findViewById(R.id.rca_seeker);
        rcaSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rcaLabel.setText(progress + "");
            }

            @Override
            public void onSettledProgress(int progress) {
                rcaLabel.setText(progress + "");
                // Index 0 is always written first. In the linked case the other three indexes are
                // then written with the same value.
                settings.setDelay(0, progress);

                // Without separate RCA mode, the RCA delay drives all other inputs too
                if (!rcaMode) {
                    // For example, with rcaMode false, settling the RCA slider at 12 moves the
                    // other three sliders to 12 and calls setDelay for indexes 1, 2 and 3 with 12.
                    // Together with the write above, all four indexes end at 12.
                    balancedSlider.setProgress(progress);
                    speakerLevelSlider.setProgress(progress);
                    wirelessSlider.setProgress(progress);

                    settings.setDelay(1, progress);
                    settings.setDelay(2, progress);
                    settings.setDelay(3, progress);
                }
            }
        });

        // The listeners are attached before these calls. The mapping is: RCA from getPosition,
        // balanced from getMode, speaker level from getPriority, wireless from getFlags.
        // onPacketReceived repeats the same mapping.
        rcaSlider.setProgress(settings.getActiveDeviceState().getPosition());
        balancedSlider.setProgress(settings.getActiveDeviceState().getMode());
        speakerLevelSlider.setProgress(settings.getActiveDeviceState().getPriority());
        wirelessSlider.setProgress(settings.getActiveDeviceState().getFlags());

        container = (LinearLayout) findViewById(R.id.container);
        TextView label = (TextView) findViewById(R.id.label1);

        lockButton = (ImageButton) findViewById(R.id.lock_button);

        // In linked mode the single visible slider stands for every input, hence the plain "Delay"
        // title.
        if (!rcaMode) {
            container.setVisibility(View.GONE);
            label.setText("Delay");
        } else {
            container.setVisibility(View.VISIBLE);
            label.setText("RCA Delay");
        }

        // The lock button is hidden in both modes.
        lockButton.setVisibility(View.GONE);
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onServiceDiscovered(DiscoveredService discoveredService) {

    }


    @Override
    public void onDeviceFound(BluetoothDevice device) {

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
    public void onPacketReceived(BluetoothDevice device, DeviceCommand command, int status) {
        // Only command code "004E" is acted on; every other code is ignored. The sliders are
        // refreshed from the repository's active device state, not from the command itself.
        switch (command.getCommandCode()) {
            case "004E":
                rcaSlider.setProgress(settings.getActiveDeviceState().getPosition());
                balancedSlider.setProgress(settings.getActiveDeviceState().getMode());
                speakerLevelSlider.setProgress(settings.getActiveDeviceState().getPriority());
                wirelessSlider.setProgress(settings.getActiveDeviceState().getFlags());
                break;
        }
    }

    @Override
    public void onLocationUnavailable() {

    }
}
