/*
 * Wraps seek bar callbacks so one listener gets every raw change plus two rate-limited streams of
 * user drags. Throttled progress comes when more than 33 ms have passed, and settled progress at
 * most every 250 ms. If a settled update was skipped, both streams get one final delivery on
 * release. Listeners set the ordinary way are ignored.
 */
package com.lanretra.klipsch.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar that reports progress to a {@link ThrottledProgressListener} at limited rates.
 */
public class ThrottledSlider extends AppCompatSeekBar {

    ThrottledProgressListener listener;

    public ThrottledSlider(Context context) {
        super(context);
    }

    public ThrottledSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThrottledSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignoring this leaves the wrapper installed by setOnThrottledSeekBarChangeListener as the
     * only listener on the seek bar.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        /* ignore application level event listeners */
    }


    /**
     * Use this instead.
     */
    public void setOnThrottledSeekBarChangeListener(ThrottledProgressListener progressListener) {
        // progressListener must be non-null because the wrapper calls it on every event without a
        // check; calling this again replaces both the listener and the wrapper.
        this.listener = progressListener;
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            int lastProgress;

            private long lastSettledTime = 0;

            private long lastThrottledTime = 0;

            // set when a settled update was skipped, reset when it is delivered
            boolean pendingUpdate = false;

            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress, fromUser);
                lastProgress = progress;

                if (fromUser) {
                    // throttled updates at most every 33 ms
                    if (System.currentTimeMillis() - lastThrottledTime > 33) {
                        lastThrottledTime = System.currentTimeMillis();
                        listener.onThrottledProgress(lastProgress);
                    }

                    // settled updates at most every 250 ms
                    if (System.currentTimeMillis() - lastSettledTime < 250) {
                        // Example: the first drag step is always settled since lastSettledTime
                        // starts at 0; say it is sent at 0 ms. A step at 100 ms is then held as
                        // pending, and a step at 300 ms is sent and clears the flag.
                        pendingUpdate = true;
                    } else {
                        pendingUpdate = false;
                        listener.onSettledProgress(lastProgress);

                        lastSettledTime = System.currentTimeMillis();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);

                // If a settled update was skipped, release sends the last progress through both
                // streams so the listener ends on the final dragged position.
                if (pendingUpdate) {
                    listener.onThrottledProgress(lastProgress);
                    listener.onSettledProgress(lastProgress);

                    pendingUpdate = false;
                }
            }
        });
    }

    public static abstract class ThrottledProgressListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onThrottledProgress(int throttledProgress) {

        }

        /**
         * The only abstract method; the other callbacks default to doing nothing.
         */
        public abstract void onSettledProgress(int settledProgress);
    }
}
