/*
 * Base activity for a screen that lists every connected device with a volume slider. While in the
 * foreground, it scans over Bluetooth LE for the service UUIDs in
 * BleConnectionHandler.SERVICE_UUIDS and asks DeviceRepository to connect each device found.
 * deviceList, the Preset list behind VolumesListAdapter, follows connection events: discovered
 * services add rows, disconnects remove them, and volume packets redraw the list. onResume
 * rebuilds the list from the repository's connected devices and clears the selected and previous
 * device. A slider change sends command 0040 to that device. Every event is also forwarded to a
 * ScanListener that the subclass must set before onResume.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lanretra.klipsch.R;
import com.lanretra.klipsch.adapter.ItemListener;
import com.lanretra.klipsch.adapter.VolumesListAdapter;
import com.lanretra.klipsch.custom.ScrollDisabledListView;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.local.dao.Preset;
import com.lanretra.klipsch.data.message.BleConnectionHandler;
import com.lanretra.klipsch.data.message.BleConnectionManager.ConnectionCallbacks;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class DeviceDiscoveryActivity extends AppCompatActivity {
    /**
     * The only permission checked and requested, so only the first grant result is read.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
    LocationManager locationManager;
    boolean gpsEnabled = false;
    List<ScanFilter> scanFilters = new ArrayList<>();
    ScanSettings scanSettings;
    /**
     * True from a startScan that actually started the scanner until stopScan. It prevents a second
     * scan with the same callback.
     */
    boolean scanning = false;
    /**
     * Every callback calls this without a null check, so the subclass must call setListener before
     * resume and before any events arrive.
     */
    ScanListener listener;
    /**
     * Limits the enable-Bluetooth prompt to once until Bluetooth is seen on again.
     */
    boolean enableRequested = false;
    VolumesListAdapter volumeAdapter;
    /**
     * Shared by reference with volumeAdapter, so each change here needs notifyDataSetChanged
     * before the list view shows it. Rows are Preset objects taken from the repository's
     * getDeviceStates map.
     */
    List<Preset> deviceList = new ArrayList<>();
    ScrollDisabledListView volumesList;
    Toolbar toolbar;
    DeviceRepository deviceManager;
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Reports each match to the listener, then asks the repository to connect it, with
            // connectionListener receiving its events.
            listener.onDeviceFound(scanResult.getDevice());
            deviceManager.connect(scanResult.getDevice(), connectionListener);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("BaseDiscoveryActivity", "Scan Failed");
        }
    };
    private BluetoothAdapter adapter;
    ConnectionCallbacks connectionListener = new ConnectionCallbacks() {
        @Override
        public void onConnecting(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onDisconnecting(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onServiceDiscovered(DiscoveredService discoveredService) {
            // The new row is the state the repository holds for this device. The adapter then
            // redraws and animates its height to fit the extra row.
            deviceList.add(deviceManager.getDeviceStates().get(discoveredService.getDevice()));
            volumeAdapter.notifyDataSetChanged();
            volumeAdapter.animateHeight();
            listener.onServiceDiscovered(discoveredService);
        }

        @Override
        public void onPacketReceived(BluetoothDevice bluetoothDevice, DeviceCommand deviceCommand, int commandId) {
            switch (deviceCommand.getCommandCode()) {
                // Both codes redraw the list; 0040 is the same code setMasterVolume sends.
                case "0024":
                case "0040":
                    volumeAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Every packet is forwarded whatever its code or device, unlike BaseScanActivity,
            // which forwards only the selected device's packets.
            listener.onPacketReceived(bluetoothDevice, deviceCommand, commandId);
        }

        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            // Removes whatever the state map returns for this device. If no equal entry is in the
            // list, nothing is removed, but the list is still redrawn and resized.
            deviceList.remove(deviceManager.getDeviceStates().get(bluetoothDevice));
            volumeAdapter.notifyDataSetChanged();
            volumeAdapter.animateHeight();
            listener.onDisconnected(bluetoothDevice);
        }
    };

    public void setListener(ScanListener scanListener) {
        listener = scanListener;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_base_discovery);
        scanSettings = new ScanSettings.Builder().setScanMode(2).build();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // One builder is reused. Each build() captures the UUID just set, giving one filter per
        // UUID.
        for (String uuid : BleConnectionHandler.SERVICE_UUIDS) {
            scanFilters.add(builder.setServiceUuid(new ParcelUuid(UUID.fromString(uuid))).build());
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The adapter can be null without Bluetooth hardware. isBluetoothEnabled guards the
        // scanner calls, though getRemoteDevice below uses it directly.
        adapter = ((BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Unlike BaseScanActivity, the permission request and the enable-location dialog come from
        // creation, not from each resume.
        enableScan();
        deviceManager = DeviceRepository.getInstance(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.action_bar);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full display height is the adapter's first height limit. onWindowFocusChanged later
        // narrows it to the space below the toolbar.
        volumeAdapter = new VolumesListAdapter(deviceList, this, displayMetrics.heightPixels, new ItemListener() {
            @Override
            public void onViewSelected(View view) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Show the volume hint only the first time
                if (!defaultSharedPreferences.getBoolean("firstTimeVol", false)) {
                    // Anchored on the view the user selected.
                    new a.a.a.e.a_2(DeviceDiscoveryActivity.this).a(view).a("Tap to toggle volume control").a().a();
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putBoolean("firstTimeVol", true);
                    // apply saves in the background. Because the flag is set right after the hint,
                    // later selections skip it.
                    edit.apply();
                }
            }

            @Override
            public void onItemChanged(int volume, String address) {
                Log.d("BaseDiscoveryActivity", "Master Vol Set: " + volume);
                // The row's address is resolved back to a BluetoothDevice by the repository, then
                // the volume is sent as command 0040.
                setMasterVolume(deviceManager.findDeviceByAddress(address), volume);
            }
        });
        volumesList = (ScrollDisabledListView) findViewById(R.id.volumes_list);
        volumesList.setAdapter(volumeAdapter);
        // A device object is built from DeviceRepository.demoAddress alone and connected as a DEMO
        // service, bypassing the scan.
        final BluetoothDevice remoteDevice = this.adapter.getRemoteDevice(DeviceRepository.demoAddress);
        if (remoteDevice != null) {
            deviceManager.connectDevice(new DiscoveredService(remoteDevice, "DEMO"), connectionListener);
        }
        Button button = (Button) findViewById(R.id.right_actionbar_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.getRemoteDevice(DeviceRepository.demoAddress) != null) {
                    // Adds the demo device from onCreate to the repository's connected devices.
                    // The address lookup is repeated only as a guard.
                    deviceManager.addConnectedDevice(remoteDevice);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Runs on every focus change, gained or lost, after layout, so the toolbar height is
        // known. Example: a 1920-pixel display, a 168-pixel toolbar and a visible frame starting
        // at 72 give 1920 - 168 - 72 = 1680 pixels for the list.
        volumeAdapter.setMaxHeight(displayMetrics.heightPixels - toolbar.getHeight() - rect.top);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume so connections from this screen's scan report here.
        deviceManager.setConnectionListener(connectionListener);
        // Calls startScan directly instead of enableScan, so a resume never shows the location
        // dialog or the permission request.
        if (!locationManager.isProviderEnabled("gps") || !EasyPermissions.hasPermissions(this, locationPermissions)) {
            listener.onLocationUnavailable();
        } else {
            startScan();
        }
        // Cleared and refilled from the repository's connected devices on each resume, so
        // connections made or lost while another screen was in front are picked up.
        deviceList.clear();
        for (BluetoothDevice bluetoothDevice : deviceManager.getConnectedDevices()) {
            deviceList.add(deviceManager.getDeviceStates().get(bluetoothDevice));
        }
        // A device screen built on BaseScanActivity leaves after three seconds unless a selected
        // device is set again before it resumes.
        deviceManager.setSelectedDevice(null);
        deviceManager.setPreviousDevice(null);
        // A single redraw after the rebuild. Unlike the add and remove callbacks, no height
        // animation is run here.
        volumeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan whenever the screen leaves the front. onResume starts it again if
        // location is available.
        stopScan();
        deviceManager.scheduleRefresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is ever requested, so the first result is the one that matters. An
        // interrupted request gives empty arrays and counts as denied.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            listener.onLocationUnavailable();
        }
        // Passing the result on lets EasyPermissions run enableScan again after a grant with code
        // 1339.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(1339)
    private void enableScan() {
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            Log.d("BaseDiscoveryActivity", "Location Permission granted");
            try {
                // A failure here only logs, and the dialog below decides from the earlier value,
                // which starts out false.
                this.gpsEnabled = this.locationManager.isProviderEnabled("gps");
            } catch (Exception unused) {
                Log.d("BaseDiscoveryActivity", "Failed to check location enabled");
            }
            if (!this.gpsEnabled) {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage("Please enable location for bluetooth discovery");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Opens the location settings. Returning resumes this screen, and onResume
                        // rechecks the provider before scanning.
                        builder.getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                builder.show();
                // No scan starts until a later resume finds location on.
                return;
            }
            startScan();
            return;
        }
        Log.d("BaseDiscoveryActivity", "Permission Denied");
        // The answer arrives in onRequestPermissionsResult under the same code 1339.
        EasyPermissions.requestPermissions(this, "Example Audio needs access to coarse location in order to use Bluetooth", 1339, locationPermissions);
    }

    public void startScan() {
        Log.i("BaseDiscoveryActivity", "startScan1");
        StringBuilder sb = new StringBuilder();
        sb.append("BLE ADAPTER ENABLED: ");
        sb.append(isBluetoothEnabled());
        Log.i("BaseDiscoveryActivity", sb.toString());
        // Needs Bluetooth on and no scan running, so repeat calls while scanning do nothing.
        if (isBluetoothEnabled() && !this.scanning) {
            Log.i("BaseDiscoveryActivity", "startScan2");
            this.scanning = true;
            this.adapter.getBluetoothLeScanner().startScan(this.scanFilters, this.scanSettings, this.scanCallback);
        }
        // With Bluetooth off, the user is prompted, and scanning waits for a later startScan after
        // Bluetooth is on.
        if (!isBluetoothEnabled()) {
            requestBluetoothEnable();
        } else {
            // Cleared only once Bluetooth is on, so a declined prompt is not shown again on every
            // resume, and the next time Bluetooth is off the user is asked again.
            this.enableRequested = false;
        }
    }

    private void stopScan() {
        Log.i("BaseDiscoveryActivity", "stopScan1");
        // Stops only a scan started here, and only while the adapter is enabled (with Bluetooth off
        // the scan has ended). The flag is cleared either way so the next resume can restart it.
        if (this.scanning && isBluetoothEnabled()) {
            Log.i("BaseDiscoveryActivity", "stopScan2");
            this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
        }
        this.scanning = false;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = this.adapter;
        // False when the device has no Bluetooth adapter.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void requestBluetoothEnable() {
        if (!this.enableRequested) {
            this.enableRequested = true;
            Log.d("BaseDiscoveryActivity", "Turning BLE on");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Keeps the system prompt from stacking copies or appearing in the recent apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 1337);
        }
    }

    public List<Preset> getConnectedDevices() {
        // Returns the live list that backs the adapter, not a copy. Changes made through it show
        // only after volumeAdapter redraws.
        return deviceList;
    }

    public void setMasterVolume(BluetoothDevice bluetoothDevice, int volume) {
        // Sends command code 0040 with the volume as its value. A packet with this code coming
        // back redraws the list in onPacketReceived.
        deviceManager.sendCommand(bluetoothDevice, "0040", volume);
    }

    public void setMode(BluetoothDevice bluetoothDevice, int mode) {
        // Same path as setMasterVolume, with command code 004A carrying the mode value.
        deviceManager.sendCommand(bluetoothDevice, "004A", mode);
    }
}
