/*
 * Edits a five-band parametric EQ held in the active device's state and plots it on a chart whose
 * x axis runs logarithmically from 20 Hz to 1000 Hz. loadPresetMode binds band1–band5 to one group
 * of five filter slots chosen by presetIndex, precomputes each band's decibel levels and their
 * total, and selects band 1. Slider callbacks edit currentBand in place, and redrawCurveAsync then
 * rebuilds the selected band's curve and the total on a background executor. saveFilters writes
 * the changes through DeviceRepository. Packet "0049" reruns loadPresetMode, and "002A" refreshes
 * the on/off switch.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.lanretra.klipsch.audio.ExecutorProvider;
import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.DiscoveredService;
import com.lanretra.klipsch.data.message.DeviceCommand;

import java.text.DecimalFormat;

/**
 * Registers itself as the ScanListener in onCreate through setListener, but of the listener
 * callbacks only onPacketReceived acts.
 */
public class PeqActivity extends BaseScanActivity implements ScanListener {

    Button peq1Button;
    Button peq2Button;
    Button peq3Button;
    Button peq4Button;
    Button peq5Button;
    ImageButton saveButton;

    /**
     * Read once in onCreate from device state. When false, the preset spinner is hidden and
     * saveFilters mirrors each edit into four slot groups; when true, it writes currentBand alone.
     */
    boolean presetsLocked;
    /**
     * Set only when presets are unlocked. The first saveFilters call consumes it to copy slots 2–6
     * into the other three slot groups, then clears it.
     */
    boolean needsFullSync;

    ExecutorProvider executor;
    DeviceRepository repository;

    private LineChartView chart;

    ThrottledSlider freqSlider;
    TextView freqLabel;

    ThrottledSlider bandwidthSlider;
    TextView bandwidthLabel;

    ThrottledSlider gainSlider;
    TextView gainLabel;

    Filter band1;
    Filter band2;
    Filter band3;
    Filter band4;
    Filter band5;
    /**
     * The band the sliders edit. It is null until loadPresetMode runs, so any slider callback or
     * updateSliders before then would fail; afterwards it is always one of band1–band5.
     */
    Filter currentBand;

    Switch eqSwitch;
    DecimalFormat bandwidthFormat = new DecimalFormat(".#");

    /**
     * Band number 1–5 of currentBand. saveFilters and redrawCurveAsync switch on it to pick the
     * slots and level array, so it must change together with currentBand.
     */
    int selectedMode = 1;
    /**
     * Spinner position 0–3, which loadPresetMode turns into slot group 2–6, 10–14, 18–22 or 26–30.
     */
    int presetIndex = 0;
    /**
     * Floor in dB for every plotted level, so log10 of a zero or negative response (−∞ or NaN)
     * never reaches the chart; both fail the "> minDb" test and are replaced.
     */
    private int minDb = -75;

    /**
     * Number of x positions on the chart; freqLabels, bandCurve and totalCurve each hold one value
     * per position.
     */
    private final int sampleCount  = 1000;
    private final int minFrequency = 20;
    private final int binCount = sampleCount;
    /**
     * Used as the exponent's denominator in the label loop, so index 999 maps to exactly 20 × 50 =
     * 1000 Hz.
     */
    private final int lastBinIndex = binCount - 1;
    /**
     * Chart-space curves with one value per x position, filled by redrawCurveAsync from the
     * per-hertz level arrays below.
     */
    private float[] bandCurve = new float[binCount];
    private float[] totalCurve = new float[binCount];

    String[] freqLabels = new String[binCount];

    /**
     * Indexed by whole hertz, not by chart position. The five extra entries let the cubic
     * interpolation read index i + 2 for i up to 999.
     */
    float[] currentLevels = new float[binCount+5];
    float[] totalLevels   = new float[binCount+5];
    float[] band1Levels   = new float[binCount+5];
    float[] band2Levels   = new float[binCount+5];
    float[] band3Levels   = new float[binCount+5];
    float[] band4Levels   = new float[binCount+5];
    float[] band5Levels   = new float[binCount+5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The PEQ layout is inflated into the base class's content_view container; inflatedView
        // anchors the save snackbars.
        final RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_view);
        final View inflatedView = getLayoutInflater().inflate(R.layout.activity_peq, contentLayout, true);
        setListener(this);

        repository = DeviceRepository.getInstance(getApplicationContext());
        executor = ExecutorProvider.getInstance();

        presetsLocked = repository.getActiveDeviceState().isLocked();

        if(!presetsLocked) {
            needsFullSync = true;
        }

        View spinnerContainer = (View) findViewById(R.id.spinner_container);

        // With unlocked presets the spinner is hidden, so the user cannot move presetIndex off 0
        // and edits work on slots 2–6.
        if(!presetsLocked) {
            spinnerContainer.setVisibility(View.GONE);
        }
        saveButton = (ImageButton) findViewById(R.id.save_peqs);

        // Each dialog button saves the current PEQs to a fixed preset number through savePeqPreset
        // (User1 0, User2 1, Cinema 2, Music 3) and then closes the dialog.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext(), R.style.AlertDialogCustom);
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_peq_save, null);
                dialogBuilder.setView(dialogLayout);

                dialogBuilder.create();

                // The four buttons are looked up on the dialog returned by show(), so the dialog
                // must be shown before findViewById can find them.
                final AlertDialog dialog = dialogBuilder.show();

                Button u1 = (Button) dialog.findViewById(R.id.user1);
                u1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repository.savePeqPreset(0);
                        Snackbar.make(inflatedView, "PEQs saved to User1", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

                Button u2 = (Button) dialog.findViewById(R.id.user2);
                u2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repository.savePeqPreset(1);
                        Snackbar.make(inflatedView, "PEQs saved to User2", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

                Button cinema = (Button) dialog.findViewById(R.id.cinema);
                cinema.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repository.savePeqPreset(2);
                        Snackbar.make(inflatedView, "PEQs saved to Cinema", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

                Button music = (Button) dialog.findViewById(R.id.music);
                music.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repository.savePeqPreset(3);
                        Snackbar.make(inflatedView, "PEQs saved to Music", Snackbar.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
            }
        });

        chart = (LineChartView)findViewById(R.id.linechart);
        chart.a(new DecimalFormat("0dB"));
        chart.b(-25, 25, 10)
                .b( ResourcesCompat.getColor(getResources(), R.color.text, null) )
                .c( ResourcesCompat.getColor(getResources(), R.color.text, null) );

        Paint gridPaint = new Paint();
        Paint borderPaint = new Paint();

        borderPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.black50, null) );

        gridPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.text, null) );

        chart.setVerticalGridPaint(gridPaint);
        chart.a(2, 6, borderPaint, sampleCount);

        boolean[] freqLabelDrawn = {false, false, false, false, false, false};

        // Generate labels for frequencies; each marker frequency is labelled only at its first index
        for (double i = 0; i < binCount; i++) {
            // Maps index i to 20 × 50^(i/999) Hz, truncated to an int. Index 0 gives 20 Hz, index
            // 999 gives 1000 Hz, and each step is about 0.39% higher.
            int freq = (int)((double)minFrequency * Math.pow(50.0, i / (double)lastBinIndex));

            // Near 20 Hz each step adds under 0.1 Hz, so about a dozen neighbouring indices
            // truncate to the same value. Without the flags, a marker label would repeat across
            // all of them.
            switch(freq) {
                case (20): if(!freqLabelDrawn[0]) { freqLabelDrawn[0] = true; freqLabels[(int) i] = String.valueOf(freq) + "Hz" ; break; } else { freqLabels[(int) i] = ""; break; }
                case (50): if(!freqLabelDrawn[1]) { freqLabelDrawn[1] = true; freqLabels[(int) i] = String.valueOf(freq) + "Hz" ; break; } else { freqLabels[(int) i] = ""; break; }
                case (100): if(!freqLabelDrawn[2]) { freqLabelDrawn[2] = true; freqLabels[(int) i] = String.valueOf(freq) + "Hz" ; break; } else { freqLabels[(int) i] = ""; break; }
                case (200): if(!freqLabelDrawn[3]) { freqLabelDrawn[3] = true; freqLabels[(int) i] = String.valueOf(freq) + "Hz" ; break; } else { freqLabels[(int) i] = ""; break; }
                // This case is keyed to a truncated value of 501, so the "500Hz" label lands on
                // the first index whose frequency truncates to 501, not 500.
                case (501): if(!freqLabelDrawn[4]) { freqLabelDrawn[4] = true; freqLabels[(int) i] = "500Hz" ; break; } else { freqLabels[(int) i] = ""; break; }
                case (1000): if(!freqLabelDrawn[5]) { freqLabelDrawn[5] = true; freqLabels[(int) i] = String.valueOf(freq) + "Hz" ; break; } else { freqLabels[(int) i] = ""; break; }
                default:
                    freqLabels[(int) i] = "";
            }
        }

        // Both series share freqLabels. Their value arrays, bandCurve and totalCurve, are the ones
        // redrawCurveAsync later overwrites in place.
        LineSet bandSeries = new LineSet(freqLabels, bandCurve);
        LineSet totalSeries = new LineSet(freqLabels, totalCurve);

        bandSeries.d( ResourcesCompat.getColor(getResources(), R.color.primary, null))
                .b(5.0F)
                .e( ResourcesCompat.getColor(getResources(), R.color.secondary50, null));
        totalSeries.d(ResourcesCompat.getColor(getResources(), R.color.grey400, null))
                .b(5.0F);

        chart.a(bandSeries);
        chart.a(totalSeries);

        chart.a();

        // Code for Presets Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.peq_spinner_options, R.layout.spinner_item);

        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        spinner.setAdapter(adapter);
        spinner.getBackground().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);
        // Picking a preset rebinds the five bands to that preset's slots and reselects band 1.
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        presetIndex = pos;
                        loadPresetMode();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        freqSlider = (ThrottledSlider) findViewById(R.id.freq_seeker);
        freqLabel = (TextView) findViewById(R.id.freq_label);

        freqSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                // Progress is offset by 20, so progress 0 is 20 Hz. This callback only changes
                // currentBand in memory and the label.
                currentBand.setFrequency(value + 20);
                freqLabel.setText(currentBand.getFrequency() + "Hz");
            }

            @Override
            public void onSettledProgress(int progress) {
                currentBand.setFrequency(progress + 20);
                // Of the three callbacks, only this one calls saveFilters, so only settled values
                // are sent through the repository.
                saveFilters();

                freqLabel.setText(currentBand.getFrequency() + "Hz");
            }

            @Override
            public void onThrottledProgress(int progress) {
                redrawCurveAsync();
                // The vertical marker is moved to currentBand's frequency after each redraw
                // request.
                chart.setVertLineFreq(currentBand.getFrequency());
            }
        });

        bandwidthSlider = (ThrottledSlider) findViewById(R.id.bandwidth_seeker);
        bandwidthLabel = (TextView) findViewById(R.id.bandwidth_label);

        bandwidthSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                // Q = progress × 0.225 + 0.5, so progress 0 gives 0.5 and progress 4 gives 1.4,
                // shown as "1.4" by the ".#" format.
                currentBand.setQuality((value * 0.225) + 0.5);
                bandwidthLabel.setText(bandwidthFormat.format(currentBand.getQuality()));
            }

            @Override
            public void onSettledProgress(int progress) {
                currentBand.setQuality((progress * 0.225) + 0.5);
                saveFilters();
            }

            @Override
            public void onThrottledProgress(int progress) {
                redrawCurveAsync();
            }
        });

        gainSlider = (ThrottledSlider) findViewById(R.id.gain_seeker);
        gainLabel = (TextView) findViewById(R.id.gain_label);

        gainSlider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                // Gain = progress − 10 dB: progress 0 is −10 dB, 10 is 0 dB and 20 is +10 dB.
                currentBand.setGain(value - 10);
                gainLabel.setText((int)currentBand.getGain() + "dB");
            }

            @Override
            public void onSettledProgress(int progress) {
                currentBand.setGain(progress - 10);
                gainLabel.setText((int)currentBand.getGain() + "dB");
                saveFilters();
            }

            @Override
            public void onThrottledProgress(int progress) {
                redrawCurveAsync();
            }
        });

        peq1Button = (Button) findViewById(R.id.peq1);
        peq1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetModeButtons(); //reset button colors and backgrounds

                peq1Button.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary));
                peq1Button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.mode_btn_bg_pressed));
                // Each band button sets currentBand and selectedMode together, then moves the
                // sliders to that band's values before redrawing. peq2–peq5 repeat this pattern
                // for their own band.
                currentBand = band1;
                selectedMode = 1;
                updateSliders();
                redrawCurveAsync();
            }
        });

        peq2Button = (Button) findViewById(R.id.peq2);
        peq2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetModeButtons();

                peq2Button.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary));
                peq2Button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.mode_btn_bg_pressed));
                currentBand = band2;
                selectedMode = 2;
                updateSliders();
                redrawCurveAsync();
            }
        });

        peq3Button = (Button) findViewById(R.id.peq3);
        peq3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetModeButtons();

                peq3Button.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary));
                peq3Button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.mode_btn_bg_pressed));
                currentBand = band3;
                selectedMode = 3;
                updateSliders();
                redrawCurveAsync();
            }
        });

        peq4Button = (Button) findViewById(R.id.peq4);
        peq4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetModeButtons();

                peq4Button.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary));
                peq4Button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.mode_btn_bg_pressed));
                currentBand = band4;
                selectedMode = 4;
                updateSliders();
                redrawCurveAsync();
            }
        });

        peq5Button = (Button) findViewById(R.id.peq5);
        peq5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetModeButtons();

                peq5Button.setTextColor(ContextCompat.getColor(v.getContext(), R.color.primary));
                peq5Button.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.mode_btn_bg_pressed));
                currentBand = band5;
                selectedMode = 5;
                updateSliders();
                redrawCurveAsync();
            }
        });

        eqSwitch = (Switch) findViewById(R.id.switch1);
        // Only a user tap sends the change. The setChecked calls below and in onPacketReceived do
        // not fire an OnClickListener, so state read from the device is not written back.
        eqSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch sw = (Switch) v;

                // A checked switch turns the PEQ on.
                boolean enabled = sw.isChecked();
                repository.setPeqEnabled(enabled);
            }
        });

        // Starts from the device's stored PEQ state. onPacketReceived updates it again on command
        // "002A".
        eqSwitch.setChecked(repository.getActiveDeviceState().isPeqEnabled());

        // Runs last because it assigns currentBand, which the slider callbacks and updateSliders
        // dereference.
        loadPresetMode();
    }

    /**
     * Returns all five band buttons to the unselected colour and background; callers then
     * highlight the one they select.
     */
    public void resetModeButtons() {
        peq1Button.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        peq2Button.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        peq3Button.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        peq4Button.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        peq5Button.setTextColor(ContextCompat.getColor(this, R.color.button_grey));

        peq1Button.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        peq2Button.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        peq3Button.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        peq4Button.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        peq5Button.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
    }

    /**
     * Writes currentBand, and on the first save all live bands first, through the repository. Which
     * objects are written depends on needsFullSync, presetsLocked and selectedMode.
     */
    public void saveFilters() {
        Filter filtDebug;

        // Slot groups are 2–6, 10–14, 18–22 and 26–30, and band n sits at slot 1 + n plus 0, 8, 16
        // or 24. The first save copies each slot of the 2–6 group into its three counterparts, so
        // band 1's slot 2 goes to 10, 18 and 26.
        if (needsFullSync) {
            filtDebug = repository.getActiveDeviceState().getSlot10();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot2());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot18();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot2());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot26();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot2());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot11();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot3());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot19();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot3());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot27();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot3());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot12();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot4());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot20();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot4());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot28();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot4());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot13();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot5());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot21();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot5());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot29();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot5());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot14();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot6());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot22();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot6());
            repository.setFilter(filtDebug);

            filtDebug = repository.getActiveDeviceState().getSlot30();
            filtDebug.copyFrom(repository.getActiveDeviceState().getSlot6());
            repository.setFilter(filtDebug);

            // This save and later ones take the per-band paths below.
            needsFullSync = false;
        }
        // Unlocked: the edited band is written to the same position in all four groups, keeping
        // them identical. For example, band 3 goes to slots 4, 12, 20 and 28.
        if(!presetsLocked) {
            switch (selectedMode) {
                case 1:
                    filtDebug = repository.getActiveDeviceState().getSlot2();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot10();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot18();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot26();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);
                    break;
                case 2:
                    filtDebug = repository.getActiveDeviceState().getSlot3();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot11();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot19();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot27();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);
                    break;

                case 3:
                    filtDebug = repository.getActiveDeviceState().getSlot4();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot12();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot20();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot28();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);
                    break;

                case 4:
                    filtDebug = repository.getActiveDeviceState().getSlot5();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot13();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot21();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot29();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);
                    break;

                case 5:
                    filtDebug = repository.getActiveDeviceState().getSlot6();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot14();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot22();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);

                    filtDebug = repository.getActiveDeviceState().getSlot30();
                    filtDebug.copyFrom(currentBand);
                    repository.setFilter(filtDebug);
                    break;
            }
        } else {
            // Locked: only currentBand is written, which is the slot object loadPresetMode took
            // from the preset chosen in the spinner.
            repository.setFilter(currentBand);
        }
    }

    public void updateSliders() {
            // Inverts the slider formulas: progress is frequency − 20, (Q − 0.5) × 4.444… (the
            // same as dividing by 0.225), and gain + 10. The int casts truncate toward zero.
            freqSlider.setProgress(currentBand.getFrequency() - 20);

            bandwidthSlider.setProgress((int) ((currentBand.getQuality() - 0.5) * 4.444444444444445));

            gainSlider.setProgress((int) currentBand.getGain() + 10);

        chart.setVertLineFreq(currentBand.getFrequency());
    }

    public void loadPresetMode() {
        // Preset index n selects slots 2–6 shifted by 8n, so 0 gives 2–6 and 3 gives 26–30. Any
        // other index leaves the previously bound bands in place.
        switch(presetIndex) {
            case(0):
                band1 = repository.getActiveDeviceState().getSlot2();
                band2 = repository.getActiveDeviceState().getSlot3();
                band3 = repository.getActiveDeviceState().getSlot4();
                band4 = repository.getActiveDeviceState().getSlot5();
                band5 = repository.getActiveDeviceState().getSlot6();
            break;
            case(1):
                band1 = repository.getActiveDeviceState().getSlot10();
                band2 = repository.getActiveDeviceState().getSlot11();
                band3 = repository.getActiveDeviceState().getSlot12();
                band4 = repository.getActiveDeviceState().getSlot13();
                band5 = repository.getActiveDeviceState().getSlot14();
                break;
            case(2):
                band1 = repository.getActiveDeviceState().getSlot18();
                band2 = repository.getActiveDeviceState().getSlot19();
                band3 = repository.getActiveDeviceState().getSlot20();
                band4 = repository.getActiveDeviceState().getSlot21();
                band5 = repository.getActiveDeviceState().getSlot22();
                break;
            case(3):
                band1 = repository.getActiveDeviceState().getSlot26();
                band2 = repository.getActiveDeviceState().getSlot27();
                band3 = repository.getActiveDeviceState().getSlot28();
                band4 = repository.getActiveDeviceState().getSlot29();
                band5 = repository.getActiveDeviceState().getSlot30();
                break;
        }

        Log.d("PEQFragmentController", band1.toString());

        // Recomputes every band at each whole hertz from 0 to 1004 as 20·log10 of responseAt. The
        // per-band values stored here are not floored.
        for(int i = 0; i < band1Levels.length; i++) {
            band1Levels[i] = (float)(20 * Math.log10(band1.responseAt(i)));
            band2Levels[i] = (float)(20 * Math.log10(band2.responseAt(i)));
            band3Levels[i] = (float)(20 * Math.log10(band3.responseAt(i)));
            band4Levels[i] = (float)(20 * Math.log10(band4.responseAt(i)));
            band5Levels[i] = (float)(20 * Math.log10(band5.responseAt(i)));

            // The total is 1 plus the five band levels in dB, floored at minDb. A −∞ or NaN term
            // fails the comparison, so that point ends at the floor.
            float sum = 1 + band1Levels[i] + band2Levels[i] + band3Levels[i] + band4Levels[i] + band5Levels[i];

            if (sum > minDb) {
                totalLevels[i] = sum;
            } else {
                totalLevels[i] = minDb;
            }
        }

        // Each load reselects band 1, so a preset change or a "0049" packet switches editing away
        // from whatever band was selected.
        resetModeButtons();

        peq1Button.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.primary));
        peq1Button.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.mode_btn_bg_pressed));
        currentBand = band1;
        selectedMode = 1;

        updateSliders();
        redrawCurveAsync();
    }

    public void redrawCurveAsync() {
        // The level and curve work runs on the executor's disk thread; only the chart refresh is
        // posted back to the UI thread through chart.post.
        executor.getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                // Only currentBand's response is recomputed per hertz. The total is updated by
                // removing the selected band's stored level and adding the new one, so the other
                // four responses are not evaluated again.
                for(int i = 0; i < band1Levels.length; i++) {
                    float bandLevel = (float)(20 * Math.log10(currentBand.responseAt(i)));

                    if (bandLevel > minDb) {
                        currentLevels[i] = bandLevel;
                    } else {
                        currentLevels[i] = minDb;
                    }

                    // selectedMode picks which band array supplies the old level to remove and
                    // receives the new floored level, so it must match currentBand.
                    switch(selectedMode) {
                        case(1):
                            totalLevels[i] -= band1Levels[i];

                            if (bandLevel > minDb) {
                                band1Levels[i] = bandLevel;
                            } else {
                                band1Levels[i] = minDb;
                            }
                            break;

                        case(2):
                            totalLevels[i] -= band2Levels[i];

                            if (bandLevel > minDb) {
                                band2Levels[i] = bandLevel;
                            } else {
                                band2Levels[i] = minDb;
                            }
                            break;

                        case(3):
                            totalLevels[i] -= band3Levels[i];

                            if (bandLevel > minDb) {
                                band3Levels[i] = bandLevel;
                            } else {
                                band3Levels[i] = minDb;
                            }
                            break;

                        case(4):
                            totalLevels[i] -= band4Levels[i];

                            if (bandLevel > minDb) {
                                band4Levels[i] = bandLevel;
                            } else {
                                band4Levels[i] = minDb;
                            }
                            break;

                        case(5):
                            totalLevels[i] -= band5Levels[i];

                            if (bandLevel > minDb) {
                                band5Levels[i] = bandLevel;
                            } else {
                                band5Levels[i] = minDb;
                            }
                            break;
                    }

                    totalLevels[i] += bandLevel;

                    if(totalLevels[i] < minDb) {
                        totalLevels[i] = minDb;
                    }
                }

                // map each frequency onto the log-scaled chart points
                for(int i = 20; i < 1000; i++) {
                    // Level arrays are per hertz, but chart points are log-spaced. Each hertz i
                    // from 20 to 999 lands at chart index frequencyToIndex(i), for example 20 → 0
                    // and 21 → 13.
                    int freqIndex = frequencyToIndex(i);
                    bandCurve[freqIndex] = currentLevels[i];
                    totalCurve[freqIndex] = totalLevels[i];

                    // fill gaps by interpolation
                    int nextFreqIndex = frequencyToIndex(i + 1);

                    // Low frequencies spread over many points (20 → 21 Hz spans 13), higher ones
                    // over fewer. The points in between are filled by cubicInterpolate through
                    // levels i − 1 to i + 2, with mu = (k − freqIndex) / steps; for 20 → 21 Hz
                    // that is 1/13 to 12/13.
                    int steps = nextFreqIndex - freqIndex;

                    for(int k = freqIndex + 1; k < freqIndex + steps; k++) {
                        // Keeps k inside the 1000-point chart arrays; when steps is 1 or less, the
                        // inner loop does not run at all.
                        if(k >= 1000) continue;

                        // Reads levels i − 1 and i + 2, which for i = 20 and i = 999 are 19 and
                        // 1001, both within the 1005-entry per-hertz arrays.
                        float value = (float) cubicInterpolate(currentLevels[i - 1], currentLevels[i], currentLevels[i + 1], currentLevels[i + 2] , (float)(k - freqIndex) / (float)(steps));
                        if (value > minDb) {
                            bandCurve[k] = value;
                        } else {
                            bandCurve[k] = minDb;
                        }

                        float value2 = (float) cubicInterpolate(totalLevels[i - 1], totalLevels[i], totalLevels[i + 1], totalLevels[i + 2] , (float)(k - freqIndex) / (float)(steps));
                        if (value2 > minDb) {
                            totalCurve[k] = value2;
                        } else {
                            totalCurve[k] = minDb;
                        }
                    }
                }

                chart.a(0, bandCurve);
                chart.a(1, totalCurve);

                chart.post(new Runnable() {
                    public void run() {
                        chart.b();
                    }
                });
            }
        });
    }

    // Position of a frequency on the chart's logarithmic x axis
    private int frequencyToIndex(int freq) {
        // Mirrors the label mapping but uses 49.95 instead of 50 and rounds up. 20 Hz maps to 0,
        // 999 Hz to exactly 999, and 1000 Hz to 1000, one past the last point.
        double s = 999.0 * (Math.log10(((double) freq / 20.0)) / (Math.log10(49.95)));
        return (int) Math.ceil(s);
    }

    /**
     * @param y0 Point 0
     * @param y1 Point 1
     * @param y2 Point 2
     * @param y3 Point 3
     * @param mu The ratio from y1 to y2 to take.  Must be between 0 and 1.
     */
    private double cubicInterpolate(double y0, double y1, double y2, double y3, double mu) {
        // The curve passes through y1 at mu = 0 and y2 at mu = 1. For example, y = 0, 0, 10, 10 at
        // mu = 0.5 gives 5, since a0 and a1 are 0 and a2 × 0.5 = 5.
        double a0,a1,a2,a3,mu2;
        mu2 = mu*mu;
        a0 = y3 - y2 - y0 + y1;
        a1 = y0 - y1 - a0;
        a2 = y2 - y0;
        a3 = y1;
        return(a0*mu*mu2+a1*mu2+a2*mu+a3);
    }

    /**
     * The scan and connection callbacks below do nothing here; onPacketReceived is the only one
     * that reacts to the device.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onLocationUnavailable() {

    }

    @Override
    public boolean canGoBack() {
        // Back navigation is always allowed from this screen.
        return true;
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
    public void onPacketReceived(BluetoothDevice device, DeviceCommand packet, int requestId) {
        // Command codes are compared as strings, and codes other than these two are ignored.
        switch(packet.getCommandCode()) {
            // Rebinds and recomputes all bands from the repository's current device state and
            // reselects band 1.
            case "0049":
                loadPresetMode();
                break;
            // Command "002A" refreshes the PEQ switch from device state.
            case "002A":
                eqSwitch.setChecked(repository.getActiveDeviceState().isPeqEnabled());
                break;
        }
    }
}
