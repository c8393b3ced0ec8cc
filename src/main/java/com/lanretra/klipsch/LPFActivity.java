/*
 * Lets the user edit four low-pass filter channels of the active device: RCA, balanced,
 * speaker-level and wireless. Each channel has a cutoff slider and a gain spinner, and changes go
 * to the device through the DeviceRepository singleton. The four Filter fields come from slots 7,
 * 15, 23 and 31 of the active device state. The listeners edit them in place and then send them
 * with setFilter or as a "0049" DeviceCommand. When isLinked is false, the RCA handlers copy every
 * change onto the other three channels and the per-channel container is hidden. A received "0049"
 * packet calls refreshControls, which re-reads the slots and repositions every control.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class LPFActivity extends BaseScanActivity implements ScanListener {
    ThrottledSlider rcaSlider;
    ThrottledSlider balancedSlider;
    ThrottledSlider speakerLevelSlider;
    ThrottledSlider wirelessSlider;
    Spinner rcaSpinner;
    Spinner balancedSpinner;
    Spinner speakerLevelSpinner;
    Spinner wirelessSpinner;
    ImageButton lockButton;
    LinearLayout settingsContainer;
    /**
     * These Filter objects are fetched from the active device state and the listeners change them
     * directly; refreshControls replaces all four references with freshly fetched ones.
     */
    Filter rcaSetting;
    Filter balancedSetting;
    Filter speakerLevelSetting;
    Filter wirelessSetting;
    /**
     * Copied once in onCreate from isAdvancedControl; false makes the RCA controls drive all four
     * channels and hides the settings container.
     */
    boolean isLinked;
    DeviceRepository dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_lpf, contentView, true);
        // Passes this activity to the base class as its ScanListener, so device events arrive in
        // the callbacks at the end of the class.
        setListener(this);
        dataManager = DeviceRepository.getInstance(getApplicationContext());

        // Slot indices 7, 15, 23 and 31 are used again in refreshControls and, read fresh from the
        // repository, in the settled handlers of the RCA and wireless sliders.
        rcaSetting = dataManager.getActiveDeviceState().getSlot7();
        balancedSetting = dataManager.getActiveDeviceState().getSlot15();
        speakerLevelSetting = dataManager.getActiveDeviceState().getSlot23();
        wirelessSetting = dataManager.getActiveDeviceState().getSlot31();

        isLinked = dataManager.getActiveDeviceState().isAdvancedControl();

        // One adapter serves all four spinners, and every handler below treats positions 0 to 3 as
        // gains 0.0 to 3.0, so the order of the array entries matters.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getBaseContext(),
                R.array.spinner_options, R.layout.spinner_item);

        balancedSpinner = (Spinner) findViewById(R.id.spinner2);
        balancedSpinner.setAdapter(adapter);
        // Tints the spinner background with the text colour; SRC_ATOP keeps the drawable's shape
        // and replaces only its colour.
        balancedSpinner.getBackground().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);

        balancedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position maps straight to the gain, for example pos 2 gives 2.0; a position
                // above 3 keeps the previous gain, but the filter is still sent.
                if (pos == 0) {
                    balancedSetting.setGain(0.0);
                } else if (pos == 1) {
                    balancedSetting.setGain(1.0);
                } else if (pos == 2) {
                    balancedSetting.setGain(2.0);
                } else if (pos == 3) {
                    balancedSetting.setGain(3.0);
                }
                dataManager.setFilter(balancedSetting);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        speakerLevelSpinner = (Spinner) findViewById(R.id.spinner3);
        speakerLevelSpinner.setAdapter(adapter);
        speakerLevelSpinner.getBackground().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);

        speakerLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    speakerLevelSetting.setGain(0.0);
                } else if (pos == 1) {
                    speakerLevelSetting.setGain(1.0);
                } else if (pos == 2) {
                    speakerLevelSetting.setGain(2.0);
                } else if (pos == 3) {
                    speakerLevelSetting.setGain(3.0);
                }
                dataManager.setFilter(speakerLevelSetting);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        wirelessSpinner = (Spinner) findViewById(R.id.spinner4);
        wirelessSpinner.setAdapter(adapter);
        wirelessSpinner.getBackground().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);

        wirelessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    wirelessSetting.setGain(0.0);
                } else if (pos == 1) {
                    wirelessSetting.setGain(1.0);
                } else if (pos == 2) {
                    wirelessSetting.setGain(2.0);
                } else if (pos == 3) {
                    wirelessSetting.setGain(3.0);
                }
                dataManager.setFilter(wirelessSetting);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rcaSpinner = (Spinner) findViewById(R.id.spinner1);
        rcaSpinner.setAdapter(adapter);
        rcaSpinner.getBackground().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);

        rcaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    rcaSetting.setGain(0.0);
                } else if (pos == 1) {
                    rcaSetting.setGain(1.0);
                } else if (pos == 2) {
                    rcaSetting.setGain(2.0);
                } else if (pos == 3) {
                    rcaSetting.setGain(3.0);
                }
                dataManager.setFilter(rcaSetting);

                // When not linked, the RCA gain is mirrored onto the other three channels: their
                // spinners are moved to show it, then each Filter gets the same gain and is sent
                // in its own setFilter call.
                if (!isLinked) {
                    balancedSpinner.setSelection(pos);
                    speakerLevelSpinner.setSelection(pos);
                    wirelessSpinner.setSelection(pos);
                    balancedSetting.setGain(rcaSetting.getGain());
                    dataManager.setFilter(balancedSetting);
                    speakerLevelSetting.setGain(rcaSetting.getGain());
                    dataManager.setFilter(speakerLevelSetting);
                    wirelessSetting.setGain(rcaSetting.getGain());
                    dataManager.setFilter(wirelessSetting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView rcaLabel = (TextView) findViewById(R.id.rca_label);
        final TextView balancedLabel = (TextView) findViewById(R.id.balanced_label);
        final TextView speakerLevelLabel = (TextView) findViewById(R.id.speaker_level_label);
        final TextView wirelessLabel = (TextView) findViewById(R.id.wireless_label);

        balancedSlider = (ThrottledSlider) findViewById(R.id.balanced_seeker);
        balancedSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            // While the slider moves, only the label and the in-memory Filter change; nothing is
            // sent until onSettledProgress.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress is offset by 40 to give the cutoff, so progress 0 shows 40 and progress
                // 80 shows 120; refreshControls subtracts 40 to go back.
                balancedLabel.setText("" + (progress + 40));
                balancedSetting.setFrequency(progress + 40);
            }

            @Override
            public void onSettledProgress(int progress) {
                // The label and frequency are set again here because the settled value can differ
                // from the last value seen in onProgressChanged.
                balancedLabel.setText("" + (progress + 40));
                balancedSetting.setFrequency(progress + 40);
                dataManager.setFilter(balancedSetting);
            }
        });

        speakerLevelSlider = (ThrottledSlider) findViewById(R.id.speaker_level_seeker);
        speakerLevelSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                speakerLevelLabel.setText("" + (progress + 40));
                speakerLevelSetting.setFrequency(progress + 40);
            }

            @Override
            public void onSettledProgress(int progress) {
                speakerLevelLabel.setText("" + (progress + 40));
                speakerLevelSetting.setFrequency(progress + 40);
                dataManager.setFilter(speakerLevelSetting);
            }
        });

        wirelessSlider = (ThrottledSlider) findViewById(R.id.wireless_seeker);
        wirelessSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                wirelessLabel.setText("" + (progress + 40));
                wirelessSetting.setFrequency(progress + 40);
            }

            @Override
            public void onSettledProgress(int progress) {
                wirelessLabel.setText("" + (progress + 40));
                // Unlike the balanced and speaker-level rows, this writes to the Filter fetched
                // fresh from slot 31 and sends it as a "0049" DeviceCommand instead of calling
                // setFilter.
                dataManager.getActiveDeviceState().getSlot31().setFrequency(progress + 40);
                dataManager.sendCommand(new DeviceCommand("0049", 1, dataManager.getActiveDeviceState().getSlot31()));
            }
        });

        rcaSlider = (ThrottledSlider) findViewById(R.id.rca_seeker);
        rcaSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                rcaLabel.setText("" + (progress + 40));
                rcaSetting.setFrequency(progress + 40);

                // During an unlinked drag, the other three Filters follow the RCA cutoff in memory
                // only; their sliders move and their values are sent once the drag settles.
                if (!isLinked) {
                    balancedSetting.setFrequency(progress + 40);
                    speakerLevelSetting.setFrequency(progress + 40);
                    wirelessSetting.setFrequency(progress + 40);
                }
            }

            @Override
            public void onSettledProgress(int progress) {
                rcaLabel.setText("" + (progress + 40));
                // Reads slot 7 fresh from the repository rather than using rcaSetting, then sends
                // it as a "0049" command.
                dataManager.getActiveDeviceState().getSlot7().setFrequency(progress + 40);
                dataManager.sendCommand(new DeviceCommand("0049", 1, dataManager.getActiveDeviceState().getSlot7()));

                // Mirrors the settled cutoff: each other slider is moved to the same progress, and
                // slots 15, 23 and 31 are each updated to progress + 40 and sent in a separate
                // "0049" command.
                if (!isLinked) {
                    balancedSlider.setProgress(progress);
                    speakerLevelSlider.setProgress(progress);
                    wirelessSlider.setProgress(progress);
                    dataManager.getActiveDeviceState().getSlot15().setFrequency(progress + 40);
                    dataManager.sendCommand(new DeviceCommand("0049", 1, dataManager.getActiveDeviceState().getSlot15()));
                    dataManager.getActiveDeviceState().getSlot23().setFrequency(progress + 40);
                    dataManager.sendCommand(new DeviceCommand("0049", 1, dataManager.getActiveDeviceState().getSlot23()));
                    dataManager.getActiveDeviceState().getSlot31().setFrequency(progress + 40);
                    dataManager.sendCommand(new DeviceCommand("0049", 1, dataManager.getActiveDeviceState().getSlot31()));
                }
            }
        });

        // Must run after every slider and spinner above has been looked up, because
        // refreshControls uses all eight of them.
        refreshControls();

        TextView titleLabel = (TextView) findViewById(R.id.label1);

        settingsContainer = (LinearLayout) findViewById(R.id.container);

        // Update section label
        if (!isLinked) {
            // When unlinked, the per-channel container is hidden and the title is generic, because
            // the RCA controls then set every channel.
            settingsContainer.setVisibility(View.GONE);
            titleLabel.setText("Low Pass");
        } else {
            settingsContainer.setVisibility(View.VISIBLE);
            titleLabel.setText("RCA Low Pass");
        }

        lockButton = (ImageButton) findViewById(R.id.lock_button);
        // The lock button is hidden on this screen in both modes.
        lockButton.setVisibility(View.GONE);
    }

    /**
     * Re-fetches the four slots, so the fields and controls show whatever the repository now
     * holds. Each slider is set to the frequency minus 40 (a frequency of 100 gives progress 60).
     * Each spinner is selected from its gain, and a gain outside 0 to 3 leaves that spinner as it
     * was. Spinners can report programmatic selections to onItemSelected, which sends the filter
     * again.
     */
    public void refreshControls() {
        rcaSetting = dataManager.getActiveDeviceState().getSlot7();
        balancedSetting = dataManager.getActiveDeviceState().getSlot15();
        speakerLevelSetting = dataManager.getActiveDeviceState().getSlot23();
        wirelessSetting = dataManager.getActiveDeviceState().getSlot31();

        rcaSlider.setProgress(rcaSetting.getFrequency() - 40);
        balancedSlider.setProgress(balancedSetting.getFrequency() - 40);
        speakerLevelSlider.setProgress(speakerLevelSetting.getFrequency() - 40);
        wirelessSlider.setProgress(wirelessSetting.getFrequency() - 40);

        // The cast truncates, so a gain of 2.7 selects position 2 and a gain of 3.9 selects
        // position 3.
        switch ((int) rcaSetting.getGain()) {
            case 0:
                rcaSpinner.setSelection(0);
                break;
            case 1:
                rcaSpinner.setSelection(1);
                break;
            case 2:
                rcaSpinner.setSelection(2);
                break;
            case 3:
                rcaSpinner.setSelection(3);
                break;
            default:
                break;
        }

        switch ((int) balancedSetting.getGain()) {
            case 0:
                balancedSpinner.setSelection(0);
                break;
            case 1:
                balancedSpinner.setSelection(1);
                break;
            case 2:
                balancedSpinner.setSelection(2);
                break;
            case 3:
                balancedSpinner.setSelection(3);
                break;
            default:
                break;
        }

        switch ((int) speakerLevelSetting.getGain()) {
            case 0:
                speakerLevelSpinner.setSelection(0);
                break;
            case 1:
                speakerLevelSpinner.setSelection(1);
                break;
            case 2:
                speakerLevelSpinner.setSelection(2);
                break;
            case 3:
                speakerLevelSpinner.setSelection(3);
                break;
            default:
                break;
        }

        switch ((int) wirelessSetting.getGain()) {
            case 0:
                wirelessSpinner.setSelection(0);
                break;
            case 1:
                wirelessSpinner.setSelection(1);
                break;
            case 2:
                wirelessSpinner.setSelection(2);
                break;
            case 3:
                wirelessSpinner.setSelection(3);
                break;
            default:
                break;
        }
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

        // Only "0049", the code the filter updates on this screen use, triggers a refresh; every
        // other code is ignored.
        switch (packet.getCommandCode()) {

            case "0049":    // FILTER_ID
                // Debug log marking that a filter packet arrived, before the controls are rebuilt
                // from the repository.
                Log.d("LPFActivity", "****************** FILTER_ID *****************");

                refreshControls();
                break;

            default:
                break;
        }
    }
}
