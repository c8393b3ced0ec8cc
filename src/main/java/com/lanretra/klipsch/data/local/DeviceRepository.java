/*
 * Runs device and filter storage work on a background executor and reports back through callbacks.
 * Each method wraps its DAO calls in a Runnable. Only bindDevice moves back to the main-thread
 * executor before calling back, so the other callbacks run on the background thread. A single
 * instance is kept in a static field and reused.
 */
package com.lanretra.klipsch.data.local;

import static com.google.common.base.Preconditions.checkNotNull;

import android.bluetooth.BluetoothDevice;

import com.lanretra.klipsch.audio.ExecutorProvider;
import com.lanretra.klipsch.data.local.dao.DeviceActions;
import com.lanretra.klipsch.data.local.dao.Preset;
import com.lanretra.klipsch.data.local.dao.PresetRepository;
import com.lanretra.klipsch.data.local.filter.FilterDao;

/**
 * Repository to provide access to local persistent data {@link Preset}
 */

public class DeviceRepository implements DeviceActions {

    private static volatile DeviceRepository INSTANCE;

    private PresetRepository deviceDao;
    private FilterDao filterDao;
    private ExecutorProvider appExecutors;

    private DeviceRepository(PresetRepository deviceDao, FilterDao filterDao, ExecutorProvider appExecutors) {
        this.deviceDao = deviceDao;
        this.filterDao = filterDao;
        this.appExecutors = appExecutors;
    }

    public static DeviceRepository getInstance(PresetRepository deviceDao, FilterDao filterDao, ExecutorProvider appExecutors) {
        // Only the arguments of the first call are kept. Later calls get the same instance
        // whatever DAOs or executors they pass.
        if(INSTANCE == null) {
            INSTANCE = new DeviceRepository(deviceDao, filterDao, appExecutors);
        }

        return INSTANCE;
    }

    @Override
    public void applyDeviceData(final Preset preset, final SuccessCallback callback) {
        checkNotNull(preset);
        Runnable originalRunnable = new Runnable() {

            @Override
            public void run() {
                // Filters are inserted only when lastModified(preset) returns something other than
                // -1. onSuccess runs afterwards either way on the background thread, so callback
                // must not be null here.
                if (deviceDao.lastModified(preset) != -1L)
                    filterDao.insert(preset.getItems());
                callback.onSuccess();
            }
        };

        appExecutors.getBackgroundExecutor().execute(originalRunnable);
    }


    @Override
    public void applyDeviceDataWithError(final Preset preset, final ErrorCallback callback) {
        checkNotNull(preset);
        Runnable originalRunnable = new Runnable() {

            @Override
            public void run() {
                // Writes the preset, then updates its filter items, then calls onError whenever a
                // callback was supplied. A null callback is allowed here, unlike in
                // applyDeviceData.
                deviceDao.insert(preset);
                filterDao.update(preset.getItems());
                if (callback != null) {
                    callback.onError();
                }
            }
        };

        appExecutors.getBackgroundExecutor().execute(originalRunnable);
    }

    @Override
    public void bindDevice(final BluetoothDevice device, final ResultCallback callback) {
        Runnable originalRunnable = new Runnable() {

            @Override
            public void run() {
                // Looks the preset up by the Bluetooth MAC address and attaches the filters stored
                // under its id. The result is delivered on the main thread: onResult when a preset
                // is found, onComplete otherwise. For example, an unknown address gives null, so
                // no filters are loaded and onComplete fires.
                final Preset preset = deviceDao.findById(device.getAddress());
                if (preset != null) {
                    preset.setSlots(filterDao.findByDeviceId(preset.getId()));
                }
                appExecutors.getMainThreadExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        if (preset == null) {
                            callback.onComplete();
                        } else {
                            callback.onResult(preset);
                        }
                    }
                });
            }
        };

        appExecutors.getBackgroundExecutor().execute(originalRunnable);
    }

}
