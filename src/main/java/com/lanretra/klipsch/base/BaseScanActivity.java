/*
 * Base activity for a screen that works with one selected device. While in the foreground, it
 * scans over Bluetooth LE for devices that advertise a service UUID in
 * BleConnectionHandler.SERVICE_UUIDS, and it asks DeviceRepository to connect each one it finds.
 * Connection events go to a ScanListener, which the subclass must install with setListener before
 * onResume runs. onResume registers the callbacks, arms a three-second exit if no device is
 * selected, and scans only when the gps provider is on and coarse location is granted. onPause
 * stops the scan and cancels that exit. Losing the selected device while resumed leaves the
 * screen.
 */
package com.lanretra.klipsch.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanretra.klipsch.R;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.BleConnectionHandler;
import com.lanretra.klipsch.data.message.BleConnectionManager.ConnectionCallbacks;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseScanActivity extends AppCompatActivity {
    /**
     * The only permission checked and requested. onRequestPermissionsResult therefore looks only
     * at the first grant result.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
    LocationManager locationManager;
    DeviceRepository deviceManager;
    /**
     * The last value read by enableScan. If the provider check throws, it keeps its earlier value,
     * which starts out false, and the enable-location dialog is shown.
     */
    boolean gpsEnabled = false;
    /**
     * One filter per service UUID, built in onCreate. A result that matches any one of them
     * reaches scanCallback.
     */
    List<ScanFilter> scanFilters = new ArrayList<>();
    ScanSettings scanSettings;
    /**
     * True from a startScan that actually started the scanner until the next stopScan. It stops
     * startScan from starting a second scan with the same callback.
     */
    boolean scanning = false;
    /**
     * Every callback below calls this without a null check, so setListener must have been called
     * before the first resume or scan result.
     */
    ScanListener listener;
    /**
     * Set when the enable-Bluetooth prompt is shown, so repeated startScan calls while Bluetooth
     * stays off show the prompt at most once.
     */
    boolean enableRequested = false;
    Toolbar toolbar;
    /**
     * True only between onResume and onPause. onDisconnected checks it, so a disconnect while in
     * the background does not close the screen.
     */
    boolean resumed = false;
    /**
     * Holds the delayed exit posted in onResume. removeCallbacksAndMessages(null) on this handler
     * cancels it.
     */
    Handler handler;
    RelativeLayout indicatorView;
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Each match is first reported to the listener and then handed to the repository to
            // connect, with connectionListener as the target for its events.
            listener.onDeviceFound(scanResult.getDevice());
            deviceManager.connect(scanResult.getDevice(), connectionListener);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("BaseActivity", "Scan Failed");
        }
    };
    private BluetoothAdapter adapter;
    ConnectionCallbacks connectionListener = new ConnectionCallbacks() {
        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            listener.onDisconnected(bluetoothDevice);
            // Reference comparison: the screen exits only if the same BluetoothDevice object held
            // as selected has dropped, and only while resumed. exitActivity skips the canGoBack
            // veto.
            if (deviceManager.getSelectedDevice() == bluetoothDevice && resumed) {
                exitActivity();
            }
        }

        @Override
        public void onDisconnecting(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onConnecting(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onServiceDiscovered(DiscoveredService discoveredService) {
            Log.d("BaseActivity", "BASE GOT CONNECTED");
            listener.onServiceDiscovered(discoveredService);
            // Compares by address rather than by reference. The null check comes first, so
            // getAddress is never called on a missing selected device. Clearing the handler
            // cancels the pending three-second exit.
            if (deviceManager.getSelectedDevice() != null && discoveredService.getDevice().getAddress().equals(deviceManager.getSelectedDevice().getAddress())) {
                handler.removeCallbacksAndMessages(null);
                indicatorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPacketReceived(BluetoothDevice bluetoothDevice, DeviceCommand deviceCommand, int commandId) {
            // Packets from any device other than the selected one (compared by reference) are
            // dropped instead of forwarded.
            if (bluetoothDevice == deviceManager.getSelectedDevice()) {
                listener.onPacketReceived(bluetoothDevice, deviceCommand, commandId);
            }
        }
    };

    public void setListener(ScanListener scanListener) {
        listener = scanListener;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_base);
        scanSettings = new ScanSettings.Builder().setScanMode(1).build();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // One builder is reused. Each build() captures the UUID that was just set, so the list
        // gets one distinct filter per UUID.
        for (String uuid : BleConnectionHandler.SERVICE_UUIDS) {
            scanFilters.add(builder.setServiceUuid(new ParcelUuid(UUID.fromString(uuid))).build());
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The adapter can be null on hardware without Bluetooth. isBluetoothEnabled guards each
        // scanner call against that.
        adapter = ((BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        deviceManager = DeviceRepository.getInstance(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.action_bar);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Button button = (Button) findViewById(R.id.back_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        handler = new Handler();
        indicatorView = (RelativeLayout) findViewById(R.id.indicator_view);
    }

    @Override
    public void onBackPressed() {
        // The subclass's listener decides. Returning false keeps the user on this screen.
        if (listener.canGoBack()) {
            super.onBackPressed();
        }
    }

    public void exitActivity() {
        // Goes straight to the superclass, so timed exits and disconnect exits are not vetoed by
        // canGoBack.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume, before any scan starts, so connections made by this screen's
        // scan report here.
        deviceManager.setConnectionListener(connectionListener);
        if (deviceManager.getSelectedDevice() == null) {
            // Without a selected device, show the indicator and leave the screen after a delay
            indicatorView.setVisibility(View.VISIBLE);
            // Fires after 3000 ms. It is cancelled by onPause, or by onServiceDiscovered once a
            // selected device has been set and its service is found.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitActivity();
                }
            }, 3000);
        }
        // With both the provider and the permission present, enableScan's own checks pass and it
        // goes straight to startScan. Otherwise only the listener is told, and no dialog or
        // permission request comes from a resume.
        if (!locationManager.isProviderEnabled("gps") || !EasyPermissions.hasPermissions(this, locationPermissions)) {
            listener.onLocationUnavailable();
        } else {
            enableScan();
        }
        // Set after the scan checks, so a disconnect that arrives while onResume is still running
        // does not exit yet.
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
        deviceManager.scheduleRefresh();
        resumed = false;
        // Cancels the pending exit so it cannot fire while the screen is in the background.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is ever requested, so the first result is the one that matters. An
        // interrupted request gives empty arrays and counts as denied.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            listener.onLocationUnavailable();
        }
        // Handing the result to EasyPermissions lets it run enableScan again, the
        // @AfterPermissionGranted(1339) method, when the request was granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The annotation's code matches the request code used below, which is how EasyPermissions
     * finds this method after a grant.
     */
    @AfterPermissionGranted(1339)
    private void enableScan() {
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            Log.d("BaseActivity", "Location Permission granted");
            try {
                // Read inside try, so a failure only logs and the dialog below decides from the
                // earlier value.
                this.gpsEnabled = this.locationManager.isProviderEnabled("gps");
            } catch (Exception unused) {
                Log.d("BaseActivity", "Failed to check location enabled");
            }
            if (!this.gpsEnabled) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage("Please enable location for bluetooth discovery");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Opens the system location settings. When the user comes back, onResume
                        // checks the provider again.
                        builder.getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                builder.show();
                // Returns without scanning. The scan starts on a later resume once location is on.
                return;
            }
            startScan();
            return;
        }
        Log.d("BaseActivity", "Permission Denied");
        // Requests the permission under code 1339 with a rationale. The answer arrives in
        // onRequestPermissionsResult.
        EasyPermissions.requestPermissions(this, "Example Bass needs access to coarse location in order to use Bluetooth", 1339, locationPermissions);
    }

    public void startScan() {
        Log.i("BaseActivity", "startScan1");
        StringBuilder sb = new StringBuilder();
        sb.append("BLE ADAPTER ENABLED: ");
        sb.append(isBluetoothEnabled());
        Log.i("BaseActivity", sb.toString());
        // Requires Bluetooth on and no scan running, so calling this again while scanning changes
        // nothing.
        if (isBluetoothEnabled() && !this.scanning) {
            Log.i("BaseActivity", "startScan2");
            this.scanning = true;
            this.adapter.getBluetoothLeScanner().startScan(this.scanFilters, this.scanSettings, this.scanCallback);
        }
        // When Bluetooth is off, the user is prompted instead, and scanning waits for a later
        // startScan after Bluetooth is on.
        if (!isBluetoothEnabled()) {
            requestBluetoothEnable();
        } else {
            // Cleared only once Bluetooth is on, so a declined prompt is not shown again on every
            // resume, and the next time Bluetooth is off the user is asked again.
            this.enableRequested = false;
        }
    }

    private void stopScan() {
        Log.i("BaseActivity", "stopScan1");
        // Only stops a scan started here, and only while the adapter is enabled (with Bluetooth off
        // there is no scanner and the scan has ended). The flag is cleared either way so the next
        // resume can restart it.
        if (this.scanning && isBluetoothEnabled()) {
            Log.i("BaseActivity", "stopScan2");
            this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
        }
        this.scanning = false;
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = this.adapter;
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void requestBluetoothEnable() {
        if (!this.enableRequested) {
            this.enableRequested = true;
            Log.d("BaseActivity", "Turning BLE on");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // SINGLE_TOP and EXCLUDE_FROM_RECENTS keep the system prompt from stacking copies or
            // showing in the recent apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 1337);
        }
    }
}
