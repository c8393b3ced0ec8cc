/*
 * Runs a two-stage subwoofer measurement and draws it on a 1000-point chart spanning 20 to 200 Hz
 * on a log scale. Microphone buffers become a 1 Hz-per-bin dB spectrum that drives a live curve
 * and a running peak. Each start press asks the device, through DeviceRepository, to play its test
 * signal for the current stage; while the device reports it playing, the peak becomes the near- or
 * far-field curve. Device packets report playback state, trigger sending the 16 band peaks when a
 * stage ends, and after far field return corrections that form the correction curve;
 * measurementStage orders these steps.
 */
package com.lanretra.klipsch;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.chart.view.LineChartView;
import com.lanretra.klipsch.audio2.AudioCapture;
import com.lanretra.klipsch.audio2.AudioListener;
import com.lanretra.klipsch.audio2.Fft;
import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class AutoEqActivity extends BaseScanActivity implements ScanListener, AudioListener {

    DeviceRepository deviceManager3;
    LineChartView chartView;
    ImageView stateImage;
    Button startButton;
    Handler handler2;
    LayoutInflater inflater;




    boolean permissionGranted;
    private AudioCapture toneGenerator;
    int sampleRate;
    /**
     * Set only by generator status packets under code 0177; while false, audio buffers move the
     * live curve but leave the near- and far-field curves alone.
     */
    boolean generatorPlaying = false;



    /**
     * True from the first start press until the run finishes or is stopped; onPause sets it back
     * to true after stopping so that onResume can show the restart dialog.
     */
    boolean measuring;
    TextView statusText;

    /**
     * All four curves share one x axis: point k stands for 20·10^(k/999) Hz, so point 0 is 20 Hz
     * and point 999 is 200 Hz; frequencyToBin maps a frequency back to its point.
     */
    private final float[] liveCurve = new float[1000];
    private final float[] nearFieldCurve = new float[1000];
    private final float[] farFieldCurve = new float[1000];
    private final float[] correctionCurve = new float[1000];

    private final String[] frequencyLabels = new String[1000];
    /**
     * Sixteen band frequencies, used both as chart positions and directly as maxSpectrum indices,
     * which works because each spectrum bin is 1 Hz wide; their order matches the 16 levels sent
     * and the 16 corrections received.
     */
    private final int[] bandFrequencies = {20, 23, 26, 30, 34, 39, 45, 52, 60, 69, 79, 91, 105, 121, 139, 160};


    /**
     * Floor in dB for every curve: values at or below it are stored as this level, and it is
     * passed with 0 and its quarter, 20, in the chart setup.
     */
    private int minDb = -80;
    private int sweepOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.content_view);
        inflater = getLayoutInflater();
        inflater.inflate(R.layout.activity_auto_eq, layout, true);
        setListener(this);
        deviceManager3 = DeviceRepository.getInstance(getApplicationContext());
        handler2 = new Handler();

        permissionGranted = false;

        // Both permissions use request code 1337, which onRequestPermissionsResult checks;
        // permissionGranted becomes true here if either one is already held.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user taps
            // Continue in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                Log.d("AutoEqActivity", "Permission Description");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage("Great In Wall needs access to the microphone in order to eq the sub").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(AutoEqActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                1337);
                    }
                });
                builder.create();
                builder.show();


            } else {
                Log.d("AutoEqActivity", "Requesting Permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1337);
            }

        } else {
            Log.d("AutoEqActivity", "Permission Acquired");
            permissionGranted = true;

        }

        if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("AutoEqActivity", "Permission Description");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage("Great In Wall needs access to the microphone in order to eq the sub").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(AutoEqActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1337);
                    }
                });
                builder.create();
                builder.show();


            } else {
                Log.d("AutoEqActivity", "Requesting Permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1337);
            }

        } else {
            Log.d("AutoEqActivity", "Permission Acquired");
            permissionGranted = true;

        }


        chartView = (LineChartView) findViewById(R.id.linechart);
        statusText = (TextView) findViewById(R.id.status_text);

        // Prepare frequency labels

        for (double i=0; i < 1000; i++) {

            // Spreads the 1000 points evenly on a log scale from 20 Hz at i = 0 to 200 Hz at i =
            // 999; only five points get a label. For example, i = 400 gives 20·10^0.4004 ≈ 50.3,
            // labelled 50Hz, and 700, 875 and 999 give 100, 150 and 200 Hz.
            double currentRange = (i / 999);
            int currentFrequency = (int) (20 * Math.pow(10, currentRange));
            switch ((int) i) {
                case 0:
                    case 400:
                        case 700:
                    case 875:
                        case 999:
                            frequencyLabels[(int)i] = String.valueOf(currentFrequency) + "Hz";
                            break;
                            default:
                                frequencyLabels[(int)i] = "";
            }
        }

        // Label format for the chart values
        chartView.a(new DecimalFormat("0dB"));

        // Populate chartView
        for (int i = 0; i < liveCurve.length; i++) {
            // Curves start at minDb so the chart shows an empty floor until audio arrives.
            liveCurve[i] = minDb;
            nearFieldCurve[i] = minDb;
            farFieldCurve[i] = minDb;
            correctionCurve[i] = minDb;
        }

        com.db.chart.model.LineSet live = new com.db.chart.model.LineSet(frequencyLabels, liveCurve);
        com.db.chart.model.LineSet nearField = new com.db.chart.model.LineSet(frequencyLabels, nearFieldCurve);
        com.db.chart.model.LineSet farField = new com.db.chart.model.LineSet(frequencyLabels, farFieldCurve);
        com.db.chart.model.LineSet correction = new com.db.chart.model.LineSet(frequencyLabels, correctionCurve);

        live.d(ContextCompat.getColor(getApplicationContext(), R.color.primary)).b(1f);
        nearField.d(Color.parseColor("#BA68C8")).b(3f);
        farField.d(Color.parseColor("#E91E63")).b(3f);
        correction.d(Color.parseColor("#4CAF50")).b(4f);

        chartView.b(minDb, 0, Math.abs(minDb / 4))
                .b(ContextCompat.getColor(getApplicationContext(), R.color.text))
                .c(ContextCompat.getColor(getApplicationContext(), R.color.text));

        // Draw series
        chartView.a(live);
        // Series are added as live, near field, far field and correction; the numeric indices 0 to
        // 3 used later when updating the chart depend on this order.
        chartView.a(nearField);
        chartView.a(farField);
        chartView.a(correction);


        chartView.a();

        toneGenerator = new AudioCapture(this);
        // The capture rate must stay at 8000 because onAudioBuffer resamples with a fixed 8000.0
        // ratio.
        sampleRate = 8000;
        sweepOrder = 6;
        toneGenerator.setSampleRate(sampleRate);
        toneGenerator.setAudioSource(sweepOrder);
        stateImage = (ImageView)findViewById(R.id.state_img);
        startButton = (Button) findViewById(R.id.start_btn);
        // Each press advances one measurement stage; startMeasurement disables the button and
        // packet handling enables it again.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMeasurement();

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // measuring is still true here only when onPause cut a measurement short; the flag is
        // cleared, and half a second later a dialog that cannot be cancelled appears, whose only
        // button just dismisses it.
        if (measuring){
            measuring = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            View dialogView = inflater.inflate(R.layout.dialog_eq_reset, null);
            builder.setView(dialogView).setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                }
            });

            builder.create();
            handler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Dialog d = builder.show();
                                    d.setCanceledOnTouchOutside(false);
                                    d.setCancelable(false);
                                }
                            }, (1000/2));

        }

        stateImage.setImageResource(R.drawable.sub_nf);
        statusText.setText("PLACE THE PHONE NEAR THE SUBWOOFER");
        // fftSize is 1024; with the 8000 Hz resampling in onAudioBuffer this makes each FFT bin 1
        // Hz wide. The Fft is rebuilt on each resume, while window, once set, is reused.
        fftSize = (int)Math.pow(2, 10);
        fft = new Fft(fftSize);

        // Capture runs whenever the activity is resumed, not only while measuring, so the live
        // curve moves even before a run starts.
        toneGenerator.start();

    }

    @Override
    public void onPause() {
        toneGenerator.stop();

        // stopMeasurement clears measuring, so it is set back to true afterwards to tell onResume
        // that a run was interrupted.
        if (measuring) {
            stopMeasurement();
            measuring = true;
        }

        super.onPause();
    }

    /**
     * Sets all four curves back to minDb and hands them to the chart under the series indices 0 to
     * 3 fixed in onCreate.
     */
    public void resetChart() {
        for (int i = 0; i < liveCurve.length; i++) {
            liveCurve[i] = minDb;
            nearFieldCurve[i] = minDb;
            farFieldCurve[i] = minDb;
            correctionCurve[i] = minDb;

        }

        chartView.a(0, liveCurve);
        chartView.a(1, nearFieldCurve);
        chartView.a(2, farFieldCurve);
        chartView.a(3, correctionCurve);
        chartView.b();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Running peak in dB per 1 Hz bin; only indices below fftSize/2 = 512 are updated, and -1000
     * marks a bin with no reading yet. It is cleared on every start and stop, so each stage keeps
     * only its own peaks.
     */
    double[] maxSpectrum = new double[4000];

    /**
     * Advances measurementStage from -1 to 0 (near field) or from 0 to 1 (far field) and asks the
     * device to play its test signal for that stage; the button stays disabled until a packet
     * handler enables it after the stage completes.
     */
    public void startMeasurement() {
        measuring = true;

        for (int i=0; i<maxSpectrum.length; i++) {
            maxSpectrum[i] = -1000;
        }

        startButton.setText("Go");
        startButton.setClickable(false);
        startButton.setAlpha((float) 0.5);

        // Only the first press of a run keeps the screen on, locks the orientation and clears the
        // chart; the far-field press keeps the near-field curve visible.
        if (measurementStage == -1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            resetChart();
        }

        measurementStage++;

        // A stage above 1 starts no generator and sets no status text.
        switch (measurementStage) {
            case 0:
                deviceManager3.startGenerator(0);
                statusText.setText("COLLECTING SUB NEAR FIELD MEASUREMENTS");
                break;
            case 1:
                statusText.setText("COLLECTING FAR FIELD MEASUREMENTS");
                deviceManager3.startGenerator(1);
                break;
        }

    }



    /**
     * -1 means idle, while 0 and 1 are the near- and far-field stages; the audio and packet
     * callbacks read it to pick which curve to fill and which prefix to send.
     */
    int measurementStage = -1;
    double[] window = null;
    Fft fft;
    int fftSize;

    boolean paused = false;

    @Override
    public void onAudioBuffer(float[] buffer) {

        // Timestamp
        Long rightNow = System.currentTimeMillis();

        // Resample
        double dsRatio = 8000.0 / fftSize;
        // Takes 1024 points evenly across the first 8000 samples with linear interpolation, in
        // steps of 7.8125 samples, so the FFT sees one second at 1024 samples per second and bin i
        // is i Hz. The last read is buffer[7993] (offset 7992 at i = 1023), so a buffer must hold
        // at least 7994 samples; dividing by 32768 scales 16-bit sample values to about ±1.
        double[] resampledInput = new double[fftSize];
        for (double i = 0; i < resampledInput.length; i++) {
            int offset = (int) (dsRatio * i);
            double fractional = (dsRatio * i) - offset;

            resampledInput[(int)i] = (1- fractional) * (buffer[offset] / 32768.0) + (fractional) * (buffer[offset + 1] / 32768.0);
        }

        // Generate Windows
        if (window == null) {
            // Taken once from the Fft and reused for every buffer, since fftSize does not change.
            window = fft.getWindow();
        }

        double[] windowedInput = applyWindow(resampledInput, window);

        // FFT
        double[] im = new double[fftSize];
        // The imaginary input starts at zero because the captured signal is real.
        for (int i = 0; i < fftSize; i++) {
            im[i] = 0.0d;
        }
        double[] amplitudeSpectrum = new double[fftSize / 2];
        // The magnitudes below are read back from windowedInput and im after this call as the real
        // and imaginary parts of the result.
        fft.transform(windowedInput, im);

        for (int i = 0; i< (fftSize / 2); i ++) {
            // Magnitude divided by fftSize/2 = 512 and converted to dB; a zero magnitude gives
            // negative infinity, which the comparisons below turn into minDb and which never
            // raises the peak.
            amplitudeSpectrum[i] =  20 * Math.log10( Math.sqrt(Math.pow(windowedInput[i], 2) + Math.pow(im[i], 2)) / (fftSize / 2));

            // Update max data
            if (amplitudeSpectrum[i] > maxSpectrum[i]) {
                maxSpectrum[i] = amplitudeSpectrum[i];
            }
        }

        // Draw FFT to graph

        for (int i = 20; i <= 200; i ++) {
            // Bin i is i Hz, so only bins 20 to 200 are drawn; frequencyToBin places each one on
            // the chart, e.g. 100 Hz lands at ceil(999·log10 5) = 699.
            int currentIndex = frequencyToBin(i);

            // Real-Time Spectrum
            float liveData = (float)amplitudeSpectrum[i];
            if (liveData > minDb) {
                liveCurve[currentIndex] = liveData;
            } else {
                liveCurve[currentIndex] = minDb;
            }

            // Max Spectrum
            float maxData = (float) maxSpectrum[i];
            // Peaks are copied into a stage curve only while the device reports its generator
            // playing, so the stage curves show the response to the test signal.
            if (generatorPlaying) {
                switch (measurementStage) {
                    case 0:
                        // NEAR FIELD
                        if (maxData > minDb) {
                            nearFieldCurve[currentIndex] = maxData;
                        } else {
                            nearFieldCurve[currentIndex] = minDb;
                        }
                        break;
                    case 1:
                        // FAR FIELD
                        if (maxData > minDb) {
                            farFieldCurve[currentIndex] = maxData;
                        } else {
                            farFieldCurve[currentIndex] = minDb;
                        }
                        break;
                }
            }

            // Interpolate spectrum to address gaps
            int spread = frequencyToBin(i + 1) - currentIndex;


            // Chart points between this frequency and the next are filled by a cubic through bins
            // i-1 to i+2, with mu going from 0 toward 1; e.g. 20 Hz sits at point 0 and 21 Hz at
            // point 22, so points 1 to 21 are filled. At 200 Hz the next position is 1002, and the
            // j < 1000 guard stops the fill.
            for (int j = currentIndex + 1; j < (currentIndex + spread) && j < 1000; j++) {

                // Live Spectrum
                float interpolatedValue = (float)cubicInterpolate(amplitudeSpectrum[i - 1], amplitudeSpectrum[i], amplitudeSpectrum[i + 1], amplitudeSpectrum[i + 2], (float)((float) j - currentIndex) / spread);
                if (interpolatedValue > minDb) {
                    liveCurve[j] = interpolatedValue;
                } else {
                    liveCurve[j] = minDb;
                }

                // Max Spectrum
                float interpolatedMaxValue = (float)cubicInterpolate(maxSpectrum[i - 1], maxSpectrum[i], maxSpectrum[i + 1], maxSpectrum[i + 2], (float)((float) j - currentIndex) / spread);
                if (generatorPlaying) {
                    switch (measurementStage) {
                        case 0:
                            // NEAR FIELD
                            if (interpolatedMaxValue > minDb) {
                                nearFieldCurve[j] = interpolatedMaxValue;
                            } else {
                                nearFieldCurve[j] = minDb;
                            }
                            break;
                        case 1:
                            // FAR FIELD
                            if (interpolatedMaxValue > minDb) {
                                farFieldCurve[j] = interpolatedMaxValue;
                            } else {
                                farFieldCurve[j] = minDb;
                            }
                            break;
                    }
                }
            }
        }

        // Posted so the chart changes run on the view's UI thread; the live series is replaced
        // each time, and a stage series only while measurementStage is 0 or 1.
        chartView.post(new Runnable() {
            @Override
            public void run() {
                chartView.a(0, liveCurve);

                int updateIndex = -1;

                switch (measurementStage) {
                    case 0:
                        // NEAR FIELD
                        chartView.a(1, nearFieldCurve);
                        updateIndex = 1;
                        break;
                    case 1:
                        // FAR FIELD
                        chartView.a(2, farFieldCurve);
                        updateIndex = 2;
                        break;
                }

                if (!paused) chartView.a(updateIndex);
            }
        });



    }

    /**
     * Multiplies element by element into a new array; window must be at least as long as input.
     */
    public double[] applyWindow(double[] input, double[] window) {
        double[] output = new double[input.length];
        for (int i = 0; i < input.length; i ++) {
            output[i] = input[i]*window[i];
        }
        return output;
    }

    /**
     * Inverse of the label mapping: 999·log10(f/20), rounded up, gives 0 for 20 Hz and 999 for 200
     * Hz; above 200 Hz the result passes 999, so callers must keep chart indices below 1000.
     */
    public int frequencyToBin(int frequency) {
        return (int)Math.ceil(999 * Math.log10((double)frequency / 20));
    }

    /**
     * Cubic through four evenly spaced samples: it returns y1 at mu = 0 and y2 at mu = 1, since
     * a0+a1+a2+a3 reduces to y2, while y0 and y3 only shape the curve between those two points.
     */
    public double cubicInterpolate(double y0, double y1, double y2, double y3, double mu) {


        double a0,a1,a2,a3,mu2;
        mu2 = mu*mu;
        a0 = y3 - y2 - y0 + y1;
        a1 = y0 - y1 - a0;
        a2 = y2 - y0;
        a3 = y1;

        return(a0*mu*mu2+a1*mu2+a2*mu+a3);

    }

    /**
     * Returns everything to idle: stage -1, button enabled, generator stopped, screen-on flag and
     * orientation lock released, peaks cleared and chart reset; the button text is left as it was.
     */
    public void stopMeasurement() {
        measuring = false;
        paused = false;
        stateImage.setImageResource(R.drawable.sub_nf);
        statusText.setText("PLACE THE PHONE NEAR THE SUBWOOFER");
        measurementStage = -1;
        startButton.setClickable(true);
        startButton.setAlpha((float) 1);
        deviceManager3.stopGenerator();
        deviceManager3.stopGenerator();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        measurementStage = -1;

        for (int i=0; i<maxSpectrum.length; i++) {
            maxSpectrum[i] = -1000;
        }

        resetChart();
    }

    @Override
    public boolean canGoBack() {
        // While measuring, leaving is refused and a dialog that cannot be cancelled asks for
        // confirmation; YES calls exitActivity, and NO leaves the run going.
        if (measuring) {
           AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setView(getLayoutInflater().inflate(R.layout.dialog_eq_exit, null)).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitActivity();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            builder.create();
            final Dialog d = builder.show();
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the one request code used in onCreate; only the first result is checked, and a
        // denial leaves permissionGranted as it was.
        switch (requestCode) {
            case 1337:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AutoEqActivity", "Permission Granted");
                    permissionGranted = true;
                } else {
                    Log.d("AutoEqActivity", "Permission Denied");
                }
                return;
        }
    }



    @Override
    public void onServiceDiscovered(DiscoveredService device) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onLocationUnavailable() {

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
        switch (command.getCommandCode()) {
            // Logged as a generator status update; payload byte 1 is passed to
            // requestGeneratorStatus.
            case "0176":
                Log.d("AutoEqActivity", "RECEIVED GENERATOR_STATUS_UPDATED_ID");
                short newStatus = (short) command.getPayload()[1];
                deviceManager3.requestGeneratorStatus(newStatus);
                break;
            case "0177":
                // Payload byte 1 is read as the generator and byte 2 as its status, which alone
                // decides the case below.
                short generator = (short) command.getPayload()[1];
                short status = (short) command.getPayload()[2];

                switch (status) {
                    case 0:
                        Log.d("AutoEqActivity", "Generator off");
                        generatorPlaying = false;
                        break;
                    case 1:
                        Log.d("AutoEqActivity", "Generator playing");
                        generatorPlaying = true;
                        break;
                    case 2:
                        Log.d("AutoEqActivity", "Generator done playing");
                        generatorPlaying = false;

                        // Status 2 ends a stage: the peak at each band frequency is read from
                        // maxSpectrum, with the frequency used as the index because bins are 1 Hz,
                        // and scaled to tenths of a dB, e.g. -23.4 dB becomes -234.
                        short[] levels = new short[16];
                        for (int i = 0; i < bandFrequencies.length; i++) {
                            levels[i] = (short) (maxSpectrum[bandFrequencies[i]] * 10);
                        }

                        deviceManager3.stopGenerator();

                        // The message is a two-byte prefix, {0,0} after near field and {0,1} after
                        // far field, followed by the 16 levels at two bytes each from
                        // DeviceCommand.toBytes, 34 bytes in all.
                        byte[] nRoomId = {0x0, 0x0};

                        byte buf[];
                        switch (measurementStage) {
                            case 0:
                                buf = new byte[levels.length*2];
                                for (int i = 0; i < levels.length; i++) {
                                    buf[i*2] = DeviceCommand.toBytes(levels[i])[0];
                                    buf[i*2+1] = DeviceCommand.toBytes(levels[i])[1];
                                }

                                byte[] nRoomId2 = {0x0, 0x0};
                                byte[] nearCommand = DeviceCommand.concat(nRoomId2, buf);
                                deviceManager3.sendRawCommand(nearCommand);

                                // Near field done: the button is enabled again so the next press
                                // moves startMeasurement to stage 1.
                                stateImage.setImageResource(R.drawable.farfield);
                                statusText.setText("PLACE PHONE AT LISTENING POSITION");
                                startButton.setClickable(true);
                                startButton.setAlpha((float) 1);

                                break;
                            case 1:

                                // After far field, the button stays disabled; the 0048 reply with
                                // corrections completes the run.
                                buf = new byte[levels.length*2];
                                for (int i = 0; i < levels.length; i++) {
                                    buf[i*2] = DeviceCommand.toBytes(levels[i])[0];
                                    buf[i*2+1] = DeviceCommand.toBytes(levels[i])[1];
                                }

                                nRoomId = new byte[]{0x0, 0x1};
                                byte[] farCommand = DeviceCommand.concat(nRoomId, buf);
                                deviceManager3.sendRawCommand(farCommand);

                                break;
                            default:
                                break;
                        }

                        break;
                }
                break;
            case "0048":
                byte[] data = command.getPayload();

                short[] corrections = new short[16];
                for (int i = 0; i < corrections.length; i++) {
                    // Sixteen big-endian shorts are read from payload bytes 2 to 33, skipping the
                    // first two; each is a correction in tenths of a dB.
                    corrections[i] = ByteBuffer.wrap(DeviceCommand.copyRange((i+1)*2, (i+1)*2+2, data)).order(ByteOrder.BIG_ENDIAN).getShort();
                }

                // Corrections are used only during the far-field stage; in any other stage the
                // values are read but nothing changes.
                if (measurementStage == 1) {
                    statusText.setText("Calculating Correction Curve");

                    // Calculate correction values
                    for (int i = 0; i < bandFrequencies.length; i ++) {
                        int currentIndex = frequencyToBin(bandFrequencies[i]);
                        // At each band's chart point, correction = far-field level + value/10;
                        // e.g. a far field of -30 dB and a value of -45 give -34.5 dB.
                        correctionCurve[currentIndex] = farFieldCurve[currentIndex] + (((float)corrections[i]) / 10);
                    }

                    // Interpolate values
                    for (int i = 0; i < bandFrequencies.length; i ++) {

                        int currentIndex = frequencyToBin(bandFrequencies[i]);
                        int spread;

                        // The last band, 160 Hz at chart point 903, fills to the end of the chart,
                        // a spread of 97 points.
                        if (i == bandFrequencies.length - 1) {
                            spread = 1000 - currentIndex;
                        } else {
                            spread = frequencyToBin(bandFrequencies[i + 1]) - currentIndex;
                        }



                        for (int j = currentIndex + 1; j < (currentIndex + spread) && j < 1000; j++) {

                            float interpolatedValue;
                            // Where a neighbour band does not exist, the nearest band's value is
                            // repeated: the first band uses itself as y0, the second-last repeats
                            // its upper neighbour as y3, and the last uses itself for y2 and y3.
                            if (i == 0) {
                                interpolatedValue = (float)cubicInterpolate(correctionCurve[frequencyToBin(bandFrequencies[i])] , correctionCurve[frequencyToBin(bandFrequencies[i])], correctionCurve[frequencyToBin(bandFrequencies[i + 1])], correctionCurve[frequencyToBin(bandFrequencies[i + 2])], (float)((float) j - currentIndex) / spread);
                            } else if (i == bandFrequencies.length - 1) {
                                interpolatedValue = (float)cubicInterpolate(correctionCurve[frequencyToBin(bandFrequencies[i - 1])] , correctionCurve[frequencyToBin(bandFrequencies[i])], correctionCurve[frequencyToBin(bandFrequencies[i])], correctionCurve[frequencyToBin(bandFrequencies[i])], (float)((float) j - currentIndex) / spread);
                            } else if (i == bandFrequencies.length -2) {
                                interpolatedValue = (float)cubicInterpolate(correctionCurve[frequencyToBin(bandFrequencies[i - 1])] , correctionCurve[frequencyToBin(bandFrequencies[i])], correctionCurve[frequencyToBin(bandFrequencies[i + 1])], correctionCurve[frequencyToBin(bandFrequencies[i + 1])], (float)((float) j - currentIndex) / spread);
                            } else {
                                interpolatedValue = (float)cubicInterpolate(correctionCurve[frequencyToBin(bandFrequencies[i - 1])] , correctionCurve[frequencyToBin(bandFrequencies[i])], correctionCurve[frequencyToBin(bandFrequencies[i + 1])], correctionCurve[frequencyToBin(bandFrequencies[i + 2])], (float)((float) j - currentIndex) / spread);
                            }

                            // Interpolated values are held at minDb like every other curve.
                            if (interpolatedValue > minDb) {
                                correctionCurve[j] = interpolatedValue;
                            } else {
                                correctionCurve[j] = minDb;
                            }
                        }
                    }





                    // Posted so the chart update runs on the UI thread after all correction points
                    // are computed.
                    chartView.post(new Runnable() {
                        @Override
                        public void run() {
                            chartView.a(3, correctionCurve);

                            chartView.b();
                        }

                    });

                    startButton.setClickable(true);
                    stateImage.setImageResource(R.drawable.sub_nf);
                    startButton.setText("Go Again");
                    startButton.setAlpha((float) 1);
                    statusText.setText("Finished!");
                    // Finishing returns to idle much as stopMeasurement does, but keeps all curves
                    // on the chart and labels the button Go Again; the peaks are cleared only on
                    // the next start.
                    measurementStage = -1;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    measuring = false;

                }


            case "0174":
            default:
                break;
        }



    }
}
