/*
 * Runs a two-stage subwoofer measurement. The microphone feeds onAudioBuffer, which turns each
 * buffer into a spectrum of 1 Hz bins (at the 8000 Hz capture rate set in onCreate) and draws live
 * and peak curves on a log-frequency chart from 20 to 200 Hz. startMeasurement moves stage from -1
 * to 0 (near field) and then 1 (far field), asking DeviceRepository to start a generator each
 * time. Peaks go into a stage curve only while the device reports that generator playing. When the
 * device reports it done, band gains from the peak spectrum are sent back, and the reply to the
 * far-field stage becomes a correction curve that CurveAnimator animates onto the chart.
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

public class AutoEqDemoActivity extends BaseScanActivity implements ScanListener, AudioListener {
    private AudioCapture recorder;
    private int bufferCount;

    boolean micGranted;
    /**
     * Always 1024, set in onResume; onAudioBuffer uses it for both the resample step and the
     * number of FFT bins.
     */
    int fftSize;
    int sampleRate;
    LineChartView chart;
    TextView statusText;
    //Bluetooth
    DeviceRepository dataManager;

    //UI
    Button startButton;
    // Activity-global objects
    LayoutInflater inflater;
    Fft fft;

    /**
     * True from startMeasurement until stopMeasurement or the start of the correction animation.
     * onPause sets it back to true after stopping, so onResume can tell the user the run was
     * interrupted, and canGoBack asks for confirmation while it is set.
     */
    boolean measuring;
    /**
     * Follows the generator state carried in packet 0177; near and far curves are only updated
     * while it is true.
     */
    boolean generatorPlaying = false;
    /**
     * Runs the delayed resume dialog and every CurveAnimator step on the thread that created it in
     * onCreate.
     */
    Handler handler3;
    /**
     * The four curves share 1000 points on a logarithmic axis, 20 Hz at index 0 to 200 Hz at index
     * 999 (see freqToCurveIndex); labels holds the tick text for each point.
     */
    private final float[] liveCurve = new float[1000];
    private final float[] nearCurve = new float[1000];
    private final float[] farCurve = new float[1000];
    private final float[] correctionCurve = new float[1000];
    private final String[] labels = new String[1000];
    /**
     * Sixteen band centres in Hz. Because FFT bins are 1 Hz wide they index peakSpectrum directly,
     * and freqToCurveIndex maps each one to a correction-curve point.
     */
    private final int[] bandCentersHz = {20, 23, 26, 30, 34, 39, 45, 52, 60, 69, 79, 91, 105, 121, 139, 160};
    /**
     * Lowest plotted level in dB; curve values are clamped to at least this and reset to it.
     */
    private int floorDb = -80;

    /**
     * True while CurveAnimator is stepping; onAudioBuffer then skips its chart.a(i) call for the
     * stage channel.
     */
    boolean correcting = false;
    private static final String TAG = "AutoEqDemoActivity";


    /**
     * -1 when idle, 0 during the near-field stage, 1 during the far-field stage; startMeasurement
     * increments it, and stopMeasurement or the finished correction sets it back to -1.
     */
    int stage = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout mainView = (RelativeLayout) findViewById(R.id.content_view);
        getLayoutInflater().inflate(R.layout.activity_auto_eq_demo, mainView, true);
        setListener(this);
        dataManager = DeviceRepository.getInstance(getApplicationContext());
        handler3 = new Handler();
        // Permissions
        micGranted = false;

        final int micPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);

        final int fileAccessCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permission requests in onCreate use request code 1337, the only code
        // onRequestPermissionsResult handles.
        if (micPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Log.d(TAG, "Permission Description");

                // With a rationale, nothing is requested until the user taps Continue, and the
                // request is then made from the dialog's click handler.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Great In Wall needs access to the microphone in order to eq the sub")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                ActivityCompat.requestPermissions(AutoEqDemoActivity.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        1337);
                            }
                        });

                builder.create();
                builder.show();

            } else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "Requesting Permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1337);

            }
        } else {
            Log.d(TAG, "Permission Acquired");
            micGranted = true;
        }
        // Same flow as the microphone check, for storage write access.
        if (fileAccessCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Log.d(TAG, "Permission Description");

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Great In Wall needs access to the microphone in order to eq the sub")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                ActivityCompat.requestPermissions(AutoEqDemoActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1337);
                            }
                        });

                builder.create();
                builder.show();

            } else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "Requesting Permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1337);

            }
        } else {
            Log.d(TAG, "Permission Acquired");
            micGranted = true;
        }

        // Chart
        chart = (LineChartView) findViewById(R.id.linechart);
        statusText = (TextView) findViewById(R.id.status_text);

        // Config
        for (double idx = 0; idx < 1000; idx++) {
            final int frequency = (int) (20 * Math.pow(10, (idx / 999)));
            switch ((int) idx) {
                case 0:
                case 400:
                case 700:
                case 875:
                case 999:
                    labels[(int) idx] = String.valueOf(frequency) + "Hz";
                    break;
                default:
                    labels[(int) idx] = "";
            }
        }

        // Construct chart arrays
        final DecimalFormat decimalFormat = new DecimalFormat("0dB");
        chart.a(decimalFormat); // axis labels
        // Every curve starts at floorDb, so nothing shows above the floor before a measurement.
        for (int i = 0; i < liveCurve.length; i++) {
            liveCurve[i] = floorDb;
            nearCurve[i] = floorDb;
            farCurve[i] = floorDb;
            correctionCurve[i] = floorDb;

        }


        // The order in which these sets are added below matches the channel numbers (0 live, 1
        // near, 2 far, 3 correction) used in every later chart.a(index, curve) call.
        final com.db.chart.model.LineSet liveSet = new com.db.chart.model.LineSet(labels, liveCurve);
        final com.db.chart.model.LineSet nearSet = new com.db.chart.model.LineSet(labels, nearCurve);
        final com.db.chart.model.LineSet farSet = new com.db.chart.model.LineSet(labels, farCurve);
        final com.db.chart.model.LineSet correctionSet = new com.db.chart.model.LineSet(labels, correctionCurve);


        liveSet.d(Color.parseColor("#ff8800")).b(1f);
        nearSet.d(Color.parseColor("#BA68C8")).b(3f);
        farSet.d(Color.parseColor("#E91E63")).b(3f);
        correctionSet.d(Color.parseColor("#4CAF50")).b(4f);
        // Math.abs((int) floorDb / 4) gives 20 for the floor of -80.
        chart.b(floorDb, 0, Math.abs((int) floorDb / 4)).b(Color.parseColor("#ffffff")).c(Color.parseColor("#ffffff"));

        chart.a(liveSet); //0
        chart.a(nearSet); //1
        chart.a(farSet); //2
        chart.a(correctionSet); //3


        chart.a();

        // Capture runs at 8000 Hz; onAudioBuffer assumes that rate when it resamples to 1 Hz bins.
        recorder = new AudioCapture(this);
        sampleRate = 8000;
        bufferCount = 6;
        recorder.setSampleRate(sampleRate);
        recorder.setAudioSource(bufferCount);

        startButton = (Button) findViewById(R.id.start_btn);
        // Each tap advances one stage. The button stays disabled during a stage and is re-enabled
        // when the device finishes the near-field run or when the correction animation ends.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                startMeasurement();
            }
        });
    }

    @Override
    public void onResume() {
        inflater = getLayoutInflater();
        super.onResume();

        // Make an AlertDialog notifying the user if they were playing a test and it got paused
        // Then reset the test status
        if (measuring) {
            measuring = false;
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

            final View eqExitDialog = inflater.inflate(R.layout.dialog_eq_reset, null);
            dialogBuilder.setView(eqExitDialog).setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.create();

            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = dialogBuilder.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                }
            }, 500);
        }

        statusText.setText("PLACE THE PHONE NEAR THE SUBWOOFER");

        // 2^10 = 1024 points. A new Fft is built on each resume, but window is fetched only once;
        // that works because the size never changes.
        fftSize = (int) Math.pow(2.0, 10.0);
        fft = new Fft(fftSize);

        // Start activity devices
        recorder.start();

    }

    @Override
    public void onPause() {
        recorder.stop();
        // stopMeasurement clears measuring and stops the generator, so measuring is set back to
        // true afterwards to flag the interruption for onResume.
        if (measuring) {
            stopMeasurement();
            measuring = true;
        }

        super.onPause();
    }

    /**
     * Returns all four curves to floorDb and pushes each array into its chart channel.
     */
    public void resetChart() {
        for (int i = 0; i < liveCurve.length; i++) {
            liveCurve[i] = floorDb;
            nearCurve[i] = floorDb;
            farCurve[i] = floorDb;
            correctionCurve[i] = floorDb;

        }
        chart.a(0, liveCurve);
        chart.a(1, nearCurve);
        chart.a(2, farCurve);
        chart.a(3, correctionCurve);

        chart.b();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Window taken from fft on the first buffer, then multiplied into every chunk before the
     * transform.
     */
    double[] window = null;
    /**
     * Running maximum in dB for each 1 Hz bin since the current stage began, with -1000 marking an
     * unset bin. onAudioBuffer only writes indices below fftSize/2.
     */
    double[] peakSpectrum = new double[4000];

    /**
     * Starts the next stage. peakSpectrum is cleared each time so the far-field peaks do not
     * inherit near-field maxima.
     */
    public void startMeasurement() {
        measuring = true;
        for (int i = 0; i < peakSpectrum.length; i++) {
            peakSpectrum[i] = -1000;
        }
        startButton.setText("Go");
        startButton.setClickable(false);
        startButton.setAlpha(.5f);
        // Only the first stage keeps the screen on, fixes the orientation and clears the chart, so
        // the near curve stays visible during the far-field stage.
        if (stage == -1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            resetChart();
        }

        stage++;


        // Stage 0 starts generator 0 and stage 1 starts generator 1; any other value starts
        // nothing.
        switch (stage) {
            case 0://near field
                dataManager.startGenerator(0);
                statusText.setText("COLLECTING SUB NEAR FIELD MEASUREMENTS");
                break;
            case 1://far field:
                statusText.setText("COLLECTING FAR FIELD MEASUREMENTS");
                dataManager.startGenerator(1);
                break;
            default:
                break;
        }
    }


    @Override
    public void onAudioBuffer(final float[] buffer) {


        final Long ts = System.currentTimeMillis();

        // binScalar is 8000/1024 = 7.8125. Picking 1024 points spaced 7.8125 samples apart from
        // one second of 8000 Hz audio gives an effective rate of 1024 Hz, so bin k is k Hz. The
        // last point reads buffer[7992] and buffer[7993], so a buffer must hold at least 7994
        // samples.
        final double binScalar = 8000.0 / fftSize;
        double[] chunk = new double[fftSize];

        // Resample/hope to get a vaguely-representative chunk of audio
        for (double i = 0; i < chunk.length; i++) {
            // Linear interpolation between neighbouring samples. For example, i = 1 gives position
            // 7.8125, so the point is 0.1875·buffer[7] + 0.8125·buffer[8]; dividing by 32768
            // scales 16-bit sample values to about -1..1.
            final double position = (i * binScalar);
            final int he = (int) position;
            final double wat = position - he;
            chunk[(int) i] = (((1 - wat) * buffer[he] / 32768.0) + (buffer[he + 1] / 32768.0) * wat);
        }

        if (window == null) {
            window = fft.getWindow();
        }

        chunk = multiply(chunk, window);

        final double[] re = chunk;
        // The imaginary input is all zeros; the transform's results are read back from re and im.
        final double[] im = new double[fftSize];

        for (int i = 0; i < fftSize; i++) {
            im[i] = 0;
        }
        double[] magn = new double[fftSize / 2];

        fft.transform(re, im);

        for (int i = 0; i < fftSize / 2; i++) {
            // Each bin's magnitude is divided by fftSize/2 = 512 before taking 20·log10, and
            // peakSpectrum keeps the largest dB value each bin has seen.
            magn[i] = 20 * Math.log10(Math.sqrt(Math.pow(re[i], 2.0) + Math.pow(im[i], 2.0)) / (fftSize / 2));
            if (magn[i] > peakSpectrum[i]) {
                peakSpectrum[i] = magn[i];
            }
        }


        // Only 20 to 200 Hz is plotted. Each Hz lands on one curve point, and the points up to the
        // next Hz are filled by cubic interpolation through bins i-1 to i+2. For example, 20 Hz is
        // index 0 and 21 Hz is index 22, so points 1 to 21 use mu = j/22.
        for (int i = 20; i <= 200; i++) {
            final int fftIndex = freqToCurveIndex(i);
            // Live
            final float liveMagn = (float) magn[i];
            if (liveMagn > floorDb) {
                liveCurve[fftIndex] = (liveMagn);
            } else {
                liveCurve[fftIndex] = floorDb;
            }

            // peak and interpolation
            final float magMax = (float) peakSpectrum[i];

            // Peaks are copied into a stage curve only while the generator is reported playing:
            // nearCurve in stage 0, farCurve in stage 1.
            if (generatorPlaying) {
                switch (stage) {
                    case 0:
                        if (magMax > floorDb) {
                            nearCurve[fftIndex] = (magMax);
                        } else {
                            nearCurve[fftIndex] = floorDb;
                        }

                        break;
                    case 1:
                        if (magMax > floorDb) {
                            farCurve[fftIndex] = (magMax);
                        } else {
                            farCurve[fftIndex] = floorDb;
                        }
                        break;
                    default:
                        break;
                }
            }


            // At 200 Hz the next index is freqToCurveIndex(201) = 1002, so the j < 1000 bound in
            // the fill loop stops it at the last point.
            final int nextFftIndex = freqToCurveIndex(i + 1);
            final int nFFTBins = (nextFftIndex - fftIndex);

            // Fill in the buckets between this fft bin and the next(ish) by interpolating
            for (int j = fftIndex + 1; j < (fftIndex + (nFFTBins)) && j < 1000; j++) {
                // Live
                final float interpolateLive = (float) cubicInterpolate(magn[i - 1], magn[i], magn[i + 1], magn[i + 2], ((float) j - fftIndex) / (nFFTBins));
                if (interpolateLive > floorDb) {
                    liveCurve[j] = interpolateLive;
                } else {
                    liveCurve[j] = floorDb;
                }

                // peak
                final float magMaxInterp = (float) cubicInterpolate(peakSpectrum[i - 1], peakSpectrum[i], peakSpectrum[i + 1], peakSpectrum[i + 2], ((float) j - fftIndex) / (nFFTBins));
                if (generatorPlaying) {
                    switch (stage) {
                        case 0:
                            if (magMaxInterp > floorDb) {
                                nearCurve[j] = (magMaxInterp);
                            } else {
                                nearCurve[j] = floorDb;
                            }
                            break;
                        case 1:
                            if (magMaxInterp > floorDb) {
                                farCurve[j] = (magMaxInterp);
                            } else {
                                farCurve[j] = floorDb;
                            }
                        default:
                            break;
                    }
                }
            }

        }
        // The chart update is queued through chart.post and reads the shared arrays when it runs.
        // i is the stage's channel (1 or 2), or -1 outside a stage, and the final call is skipped
        // while the correction animation runs.
        chart.post(new Runnable() {
            @Override
            public void run() {
                int i = 1;
                chart.a(0, liveCurve);
                switch (stage) {
                    case 0:
                        chart.a(1, nearCurve);
                        i = 1;
                        break;
                    case 1:
                        chart.a(2, farCurve);
                        i = 2;
                        break;
                    default:
                        i = -1;
                        break;
                }

                if (!correcting) {
                    chart.a(i);
                }
            }
        });
    }

    /**
     * Element-wise product used to apply the window; b must be at least as long as a, and a new
     * array is returned.
     */
    public double[] multiply(final double[] a, final double[] b) {
        final double[] out = new double[a.length];
        for (int q = 0; q < a.length; q++) {
            out[q] = a[q] * b[q];
        }
        return out;
    }


    /**
     * ceil(999·log10(f/20)) maps a frequency onto the 1000-point log axis. 20 Hz gives 0, 200 Hz
     * gives 999, and 160 Hz gives ceil(902.2) = 903. Frequencies above 200 Hz give indices past
     * the arrays, and those below 20 Hz give negative ones.
     */
    public int freqToCurveIndex(final int freq) {
        return (int) Math.ceil(999 * (Math.log10(((double) freq / 20))));
    }

    /**
     * Cubic through four equally spaced samples, evaluated between y1 and y2. mu = 0 returns y1,
     * and mu = 1 returns a0+a1+a2+a3 = y2, so neighbouring segments meet at the sample points.
     */
    public double cubicInterpolate(final double y0, final double y1, final double y2, final double y3, final double mu) {
        final double mu2 = (mu * mu);
        final double a0 = y3 - y2 - y0 + y1;
        final double a1 = y0 - y1 - a0;
        final double a2 = y2 - y0;
        final double a3 = y1;

        return (a0 * (double) mu * mu2 + a1 * mu2 + a2 * mu + a3);
    }


    /**
     * Returns to idle: clears the flags and stage, stops the generator, releases the screen and
     * orientation locks, resets the peaks and clears the chart.
     */
    public void stopMeasurement() {
        measuring = false;
        correcting = false;
        statusText.setText("PLACE THE PHONE NEAR THE SUBWOOFER");
        stage = -1;
        startButton.setClickable(true);
        startButton.setAlpha(1);

        dataManager.stopGenerator();
        dataManager.stopGenerator();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


        // Reset saved peak spectrum
        stage = -1;
        for (int i = 0; i < peakSpectrum.length; i++) {
            peakSpectrum[i] = -1000;
        }
        resetChart();

    }


    /**
     * Handles code 1337 from both requests in onCreate. An empty grantResults means the request
     * was cancelled, and it is logged as denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1337: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission Granted");
                    micGranted = true;

                } else {
                    Log.d(TAG, "Permission Denied");
                }
                return;
            }
        }
    }

    /**
     * Moves a curve toward a target in place. Each run adds increment to curve, queues a chart
     * update for its channel, and re-posts itself on handler3 after stepDelayMs until
     * remainingSteps runs out. It then clears correcting and calls onDone.
     */
    public class CurveAnimator implements Runnable {

        float[] increment;
        private int remainingSteps;
        private int stepDelayMs;
        float[] curve;
        int channel;
        OnFinishedListener onDone;

        /**
         * o is the array that is stepped in place; increment must be at least as long as it.
         */
        public CurveAnimator(final int steps, final int delay, final float[] increment, final float[] o, final int channel, final OnFinishedListener onDone) {
            remainingSteps = steps;
            stepDelayMs = delay;
            this.increment = increment;
            curve = o;
            this.channel = channel;
            this.onDone = onDone;
        }

        public void run() {
            for (int i = 0; i < curve.length; i++) {
                curve[i] += increment[i];
            }

            chart.post(new Runnable() {
                @Override
                public void run() {
                    chart.a(channel, curve);
                    chart.a(channel);

                }
            });
            // Pre-decrement: with steps = 60 the body runs 60 times, and the last run ends the
            // animation instead of re-posting.
            if (--remainingSteps > 0) {
                handler3.postDelayed(this, stepDelayMs);
            } else {
                correcting = false;
                if (onDone != null) onDone.onFinished();
            }
        }
    }

    /**
     * Splits the gap between from and to into equal per-point increments, and the from array
     * itself is stepped. durationMs must be at least 1000 because integer division happens first:
     * 2000 gives 2·30 = 60 steps of 2000/60 = 33 ms.
     */
    public void animateCurve(final float[] from, final float[] to, final int channel, final int durationMs, final OnFinishedListener onDone) {
        final int len = from.length;
        final float[] increment = new float[len];
        final int steps = durationMs / 1000 * 30;
        final int stepDelay = durationMs / steps;
        for (int i = 0; i < len; i++) {
            increment[i] = (to[i] - from[i]) / steps;
        }
        final CurveAnimator animation = new CurveAnimator(steps, stepDelay, increment, from, channel, onDone);
        // correcting is set before the first step is posted, so onAudioBuffer drops its
        // stage-channel call right away.
        correcting = true;
        handler3.post(animation);
    }

    interface OnFinishedListener {
        public void onFinished();
    }


    @Override
    public void onServiceDiscovered(final DiscoveredService service) {

    }

    @Override
    public void onConnecting(final BluetoothDevice device) {

    }

    @Override
    public void onDeviceFound(final BluetoothDevice device) {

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

    /**
     * Drives the measurement from device packets, switching on the command code; 0174 is ignored.
     */
    @Override
    public void onPacketReceived(final BluetoothDevice endPoint, final DeviceCommand message, final int service) {

        final String opCode = message.getCommandCode();


        switch (opCode) {

            case "0174":
                break;
            case "0176":
                Log.d(TAG, "RECEIVED GENERATOR_STATUS_UPDATED_ID");
                // Byte 1 of the payload is passed on as the generator whose status is requested.
                final short generator = (short) message.getPayload()[1];

                dataManager.requestGeneratorStatus(generator);

                break;
            case "0177":

                // Byte 2 of the payload carries the generator state: 0 off, 1 playing, 2 done.
                final short sa = (short) message.getPayload()[1];
                final short at = (short) message.getPayload()[2];

                switch (at) {
                    case 0:
                        Log.d(TAG, "Generator off");
                        generatorPlaying = false;
                        break;
                    case 1:
                        Log.d(TAG, "Generator playing");
                        generatorPlaying = true;

                        break;
                    case 2:
                        Log.d(TAG, "Generator done playing");
                        generatorPlaying = false;

                        // Each gain is the stage's peak level at a band centre in tenths of dB,
                        // cast to short; for example, a peak of -42.37 dB becomes -423. Indexing
                        // peakSpectrum by Hz depends on the 1 Hz bins.
                        final short[] gains = new short[bandCentersHz.length];

                        for (int i = 0; i < bandCentersHz.length; i++) {
                            gains[i] = (short) (peakSpectrum[bandCentersHz[i]] * 10);
                        }

                        dataManager.stopGenerator();

                        // The two-byte prefixes differ only in their second byte: 0 for near-field
                        // gains and 1 for far-field gains. Each gain follows as the two bytes from
                        // DeviceCommand.toBytes, giving 2 + 32 bytes in all.
                        final byte[] cmd = new byte[2];
                        cmd[0] = 0;
                        cmd[1] = 0;
                        final byte[] cmd2 = new byte[2];
                        cmd2[0] = 0;
                        cmd2[1] = 1;

                        switch (stage) {
                            case 0:
                                final byte[] data = new byte[gains.length * 2];
                                for (int i = 0; i < gains.length; i++) {
                                    data[i * 2] = DeviceCommand.toBytes(gains[i])[0];
                                    data[i * 2 + 1] = DeviceCommand.toBytes(gains[i])[1];
                                }
                                final byte[] payload = DeviceCommand.concat(cmd, data);
                                dataManager.sendRawCommand(payload);
                                // After the near-field run the button is re-enabled so the user
                                // can move the phone and start the far-field stage.
                                statusText.setText("PLACE PHONE AT LISTENING POSITION");
                                startButton.setClickable(true);
                                startButton.setAlpha(1);
                                break;
                            case 1:
                                final byte[] data2 = new byte[gains.length * 2];
                                for (int i = 0; i < gains.length; i++) {
                                    data2[i * 2] = DeviceCommand.toBytes(gains[i])[0];
                                    data2[i * 2 + 1] = DeviceCommand.toBytes(gains[i])[1];
                                }
                                final byte[] payload2 = DeviceCommand.concat(cmd2, data2);
                                dataManager.sendRawCommand(payload2);


                                break;
                        }
                        break;
                }
                break;

            // Reads 16 big-endian shorts from payload bytes 2 to 33, skipping the first two bytes,
            // so the payload must hold at least 34 bytes.
            case "0048":
                final byte[] payload = message.getPayload();
                final String[] gains = new String[16];
                for (int idx = 0; idx < gains.length; idx++) {
                    final short band = ByteBuffer.wrap(DeviceCommand.copyRange((idx + 1) * 2, ((idx + 1) * 2) + 2, payload)).order(ByteOrder.BIG_ENDIAN).getShort();
                    gains[idx] = String.valueOf(band);
                }

                // Only in the far-field stage is this reply turned into a correction curve.
                if ((gains[0] != null) & (stage == 1)) {

                    statusText.setText("Calculating Correction Curve");

                    // Each band point is the far-field level plus the returned gain, which is in
                    // tenths of dB: a far level of -30.0 dB with a gain of 45 gives -25.5 dB.
                    for (int i = 0; i < bandCentersHz.length; i++) {
                        final int curveIndex = freqToCurveIndex(bandCentersHz[i]);
                        final float freqMax = farCurve[curveIndex];

                        correctionCurve[curveIndex] = (freqMax + ((float) Float.parseFloat(gains[i]) / 10f));
                    }

                    // Fill in the buckets between this fft bin and the next(ish) by interpolating
                    for (int i = 0; i < bandCentersHz.length; i++) {
                        // A second pass fills the points between band centres, with the last band
                        // spanning from its point to 999. At the edges it repeats an endpoint
                        // instead of reading band indices -1, 16 or 17, which flattens the curve
                        // there.
                        final int curveIndex = freqToCurveIndex(bandCentersHz[i]);
                        int nFFTBins = 0;
                        if (i == bandCentersHz.length - 1) {
                            nFFTBins = 1000 - curveIndex;
                        } else {
                            final int nextFftIndex = freqToCurveIndex(bandCentersHz[i + 1]);
                            nFFTBins = (nextFftIndex - curveIndex);
                        }

                        // Fill in the buckets between this fft bin and the next(ish) by interpolating
                        for (int j = curveIndex + 1; j < (curveIndex + (nFFTBins)) && j < 1000; j++) {
                            float interpolateLive = 0f;
                            if (i == 0) {
                                interpolateLive = (float) cubicInterpolate(correctionCurve[freqToCurveIndex(bandCentersHz[i])], correctionCurve[freqToCurveIndex(bandCentersHz[i])], correctionCurve[freqToCurveIndex(bandCentersHz[i + 1])], correctionCurve[freqToCurveIndex(bandCentersHz[i + 2])], ((float) j - curveIndex) / (nFFTBins));
                            } else if (i == bandCentersHz.length - 1) {
                                //Flatten out the EQ to avoid overflowing bounds
                                interpolateLive = (float) cubicInterpolate(correctionCurve[freqToCurveIndex(bandCentersHz[i - 1])], correctionCurve[freqToCurveIndex(bandCentersHz[i])], correctionCurve[freqToCurveIndex(bandCentersHz[i])], correctionCurve[freqToCurveIndex(bandCentersHz[i])], ((float) j - curveIndex) / (nFFTBins));
                            } else if (i == bandCentersHz.length - 2) {
                                interpolateLive = (float) cubicInterpolate(correctionCurve[freqToCurveIndex(bandCentersHz[i - 1])], correctionCurve[freqToCurveIndex(bandCentersHz[i])], correctionCurve[freqToCurveIndex(bandCentersHz[i + 1])], correctionCurve[freqToCurveIndex(bandCentersHz[i + 1])], ((float) j - curveIndex) / (nFFTBins));
                            } else {
                                interpolateLive = (float) cubicInterpolate(correctionCurve[freqToCurveIndex(bandCentersHz[i - 1])], correctionCurve[freqToCurveIndex(bandCentersHz[i])], correctionCurve[freqToCurveIndex(bandCentersHz[i + 1])], correctionCurve[freqToCurveIndex(bandCentersHz[i + 2])], ((float) j - curveIndex) / (nFFTBins));
                            }
                            // Interpolated points are clamped to floorDb like the measured curves.
                            if (interpolateLive > floorDb) {
                                correctionCurve[j] = interpolateLive;
                            } else {
                                correctionCurve[j] = floorDb;
                            }
                        }
                    }

                    // Animates from a copy of farCurve into channel 3, so the far-field
                    // measurement stays as it is.
                    animateCurve(farCurve.clone(), correctionCurve, 3, 2000, new OnFinishedListener() {
                        @Override
                        public void onFinished() {

                            startButton.setClickable(true);
                            startButton.setText("Go Again");
                            startButton.setAlpha(1);
                            statusText.setText("Finished!");
                            stage = -1;
                        }
                    });
                    // The screen lock is released, orientation unlocked and measuring cleared as
                    // soon as the animation starts, not when it ends; stage stays 1 until
                    // onFinished.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


                    measuring = false;

                }
                break;
        }


    }

    @Override
    public void onLocationUnavailable() {

    }


    /**
     * Returns true when idle, so leaving is allowed. During a measurement it returns false and
     * shows a confirm dialog that cannot be cancelled; YES calls exitActivity.
     */
    @Override
    public boolean canGoBack() {
        if (measuring) {
            final AlertDialog.Builder exitDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            final View eqExitDialog = getLayoutInflater().inflate(R.layout.dialog_eq_exit, null);
            exitDialog.setView(eqExitDialog)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            exitActivity();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            exitDialog.create();
            final Dialog dialog = exitDialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } else {
            return true;
        }
        return false;
    }
}
