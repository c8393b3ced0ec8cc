/*
 * Edits the phase of four channels (RCA, balanced, speaker-level, wireless) held in slots 0, 8, 16
 * and 24 of the active device state. Each channel has a slider and a polarity button that shifts
 * it by half a turn. Slider progress is shown as progress − 180 and stored through
 * Filter.setFrequency as toPhaseDegrees(progress), and the same function turns stored values back
 * into slider positions. Values are sent with DeviceRepository.setFilter when a slider settles or
 * a button is pressed. When isLinked is false, the RCA slider and button drive all four channels
 * and the per-channel container is hidden.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class PhaseActivity extends BaseScanActivity implements ScanListener {

    ThrottledSlider rcaSlider;
    ThrottledSlider balancedSlider;
    ThrottledSlider speakerLevelSlider;
    ThrottledSlider wirelessSlider;
    ImageButton lockButton;
    LinearLayout settingsContainer;
    /**
     * These Filters are fetched once in onCreate and never re-read; onPacketReceived repositions
     * the sliders from these same references.
     */
    Filter rcaSetting;
    Filter balancedSetting;
    Filter speakerLevelSetting;
    Filter wirelessSetting;
    /**
     * Copied once from isAdvancedControl; false makes the RCA slider and button apply to every
     * channel.
     */
    boolean isLinked;
    DeviceRepository dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_phase, contentView, true);
        // Passes this activity to the base class as its ScanListener, so packets arrive in
        // onPacketReceived.
        setListener(this);
        dataManager = DeviceRepository.getInstance(getApplicationContext());

        rcaSetting = dataManager.getActiveDeviceState().getSlot0();
        balancedSetting = dataManager.getActiveDeviceState().getSlot8();
        speakerLevelSetting = dataManager.getActiveDeviceState().getSlot16();
        wirelessSetting = dataManager.getActiveDeviceState().getSlot24();

        isLinked = dataManager.getActiveDeviceState().isAdvancedControl();

        final TextView rcaLabel = (TextView) findViewById(R.id.rca_label);
        final TextView balancedLabel = (TextView) findViewById(R.id.balanced_label);
        final TextView speakerLevelLabel = (TextView) findViewById(R.id.speaker_level_label);
        final TextView wirelessLabel = (TextView) findViewById(R.id.wireless_label);

        balancedSlider = (ThrottledSlider) findViewById(R.id.balanced_seeker);
        balancedSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // While the slider moves, only the label changes; it shows progress − 180, so
                // progress 0 shows −180 and progress 180 shows 0.
                balancedLabel.setText("" + (progress - 180));
            }

            @Override
            public void onSettledProgress(int progress) {
                balancedLabel.setText("" + (progress - 180));
                // The stored value is (progress + 180) % 360, so progress 90, shown as −90, stores
                // 270.
                balancedSetting.setFrequency(toPhaseDegrees(progress));
                dataManager.setFilter(balancedSetting);
            }

        });

        speakerLevelSlider = (ThrottledSlider) findViewById(R.id.speaker_level_seeker);
        speakerLevelSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speakerLevelLabel.setText("" + (progress - 180));
            }

            @Override
            public void onSettledProgress(int progress) {
                speakerLevelLabel.setText("" + (progress - 180));
                speakerLevelSetting.setFrequency(toPhaseDegrees(progress));
                dataManager.setFilter(speakerLevelSetting);
            }
        });

        wirelessSlider = (ThrottledSlider) findViewById(R.id.wireless_seeker);
        wirelessSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                wirelessLabel.setText("" + (progress - 180));
            }

            @Override
            public void onSettledProgress(int progress) {
                wirelessLabel.setText("" + (progress - 180));
                wirelessSetting.setFrequency(toPhaseDegrees(progress));
                dataManager.setFilter(wirelessSetting);
            }
        });

        rcaSlider = (ThrottledSlider) findViewById(R.id.rca_seeker);
        rcaSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                rcaLabel.setText("" + (progress - 180));
            }

            @Override
            public void onSettledProgress(int progress) {
                rcaLabel.setText("" + (progress - 180));
                rcaSetting.setFrequency(toPhaseDegrees(progress));
                dataManager.setFilter(rcaSetting);
                // When unlinked, the settled RCA position is copied to the other three sliders,
                // and each of their Filters gets the same converted value and is sent.
                if (!isLinked) {
                    balancedSlider.setProgress(progress);
                    speakerLevelSlider.setProgress(progress);
                    wirelessSlider.setProgress(progress);
                    balancedSetting.setFrequency(toPhaseDegrees(progress));
                    dataManager.setFilter(balancedSetting);
                    dataManager.getActiveDeviceState().getSlot16().setFrequency(progress);
                    speakerLevelSetting.setFrequency(toPhaseDegrees(progress));
                    dataManager.setFilter(speakerLevelSetting);
                    wirelessSetting.setFrequency(toPhaseDegrees(progress));
                    dataManager.setFilter(wirelessSetting);
                }
            }
        });


        final Button rcaPolarityButton = (Button) findViewById(R.id.rca_polarity);
        final Button balancedPolarityButton = (Button) findViewById(R.id.xlr_polarity);
        final Button speakerLevelPolarityButton = (Button) findViewById(R.id.hl_polarity);
        final Button wirelessPolarityButton = (Button) findViewById(R.id.sw_polarity);

        rcaPolarityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flip adds 180 and wraps at 360, so progress 90 becomes 270 and 270 becomes
                // 90; the stored value is then recomputed from the new position.
                rcaSlider.setProgress((rcaSlider.getProgress() + 180) % 360);
                rcaSetting.setFrequency(toPhaseDegrees(rcaSlider.getProgress()));
                dataManager.setFilter(rcaSetting);
                if (!isLinked) {
                    // In unlinked mode, the flipped RCA position is copied to every other channel,
                    // and each one is stored and sent.
                    balancedSlider.setProgress(rcaSlider.getProgress());
                    balancedSetting.setFrequency(toPhaseDegrees(rcaSlider.getProgress()));
                    dataManager.setFilter(balancedSetting);
                    speakerLevelSlider.setProgress(rcaSlider.getProgress());
                    speakerLevelSetting.setFrequency(toPhaseDegrees(rcaSlider.getProgress()));
                    dataManager.setFilter(speakerLevelSetting);
                    wirelessSlider.setProgress(rcaSlider.getProgress());
                    wirelessSetting.setFrequency(toPhaseDegrees(rcaSlider.getProgress()));
                    dataManager.setFilter(wirelessSetting);
                }
            }
        });

        balancedPolarityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips only the balanced channel; unlike the RCA button, nothing is mirrored.
                balancedSlider.setProgress(Math.abs(balancedSlider.getProgress() + 180) % 360);
                balancedSetting.setFrequency(toPhaseDegrees(balancedSlider.getProgress()));
                dataManager.setFilter(balancedSetting);
            }
        });

        speakerLevelPolarityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                speakerLevelSlider.setProgress(Math.abs(speakerLevelSlider.getProgress() + 180) % 360);
                speakerLevelSetting.setFrequency(toPhaseDegrees(speakerLevelSlider.getProgress()));
                dataManager.setFilter(speakerLevelSetting);
            }
        });

        wirelessPolarityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wirelessSlider.setProgress(Math.abs(wirelessSlider.getProgress() + 180) % 360);
                wirelessSetting.setFrequency(toPhaseDegrees(wirelessSlider.getProgress()));
                dataManager.setFilter(wirelessSetting);
            }
        });

        // For inputs from 0 to 359, toPhaseDegrees undoes itself, so it also maps stored values
        // back to positions: a stored 270 gives progress 90.
        rcaSlider.setProgress(toPhaseDegrees(rcaSetting.getFrequency()));
        balancedSlider.setProgress(toPhaseDegrees(balancedSetting.getFrequency()));
        speakerLevelSlider.setProgress(toPhaseDegrees(speakerLevelSetting.getFrequency()));
        wirelessSlider.setProgress(toPhaseDegrees(wirelessSetting.getFrequency()));

        settingsContainer = (LinearLayout) findViewById(R.id.container);

        TextView titleLabel = (TextView) findViewById(R.id.label1);

        // Update section label
        if (!isLinked) {
            settingsContainer.setVisibility(View.GONE);
            titleLabel.setText("Phase");
        } else {
            settingsContainer.setVisibility(View.VISIBLE);
            titleLabel.setText("RCA Phase");
        }

        lockButton = (ImageButton) findViewById(R.id.lock_button);
        // The lock button is hidden on this screen in both modes.
        lockButton.setVisibility(View.GONE);

    }

    /**
     * Adds 180 and wraps into 0 to 359 for non-negative input (0 → 180, 200 → 20). Java's % keeps
     * the sign of the dividend, so −200 gives −20.
     */
    public int toPhaseDegrees(int input) {
        return (input + 180) % 360;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onLocationUnavailable() {

    }

    @Override
    public void onServiceDiscovered(DiscoveredService discoveredService) {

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
    public void onPacketReceived(BluetoothDevice device, DeviceCommand packet, int errorRetryCount) {

        // On "0049", the sliders are repositioned from the cached Filter fields without
        // re-fetching the slots; every other code is ignored.
        switch (packet.getCommandCode()) {

            case "0049":    // FILTER_ID

                rcaSlider.setProgress(toPhaseDegrees(rcaSetting.getFrequency()));
                balancedSlider.setProgress(toPhaseDegrees(balancedSetting.getFrequency()));
                speakerLevelSlider.setProgress(toPhaseDegrees(speakerLevelSetting.getFrequency()));
                wirelessSlider.setProgress(toPhaseDegrees(wirelessSetting.getFrequency()));
                break;

            default:
                break;
        }
    }
}
