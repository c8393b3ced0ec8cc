/*
 * Lists connected subwoofers and applies one of six modes to all of them. Tapping a list row makes
 * that row's device the repository's selected device and opens SubControlActivity. Each mode
 * button sends its mode to every connected device through setMode, records it in selectedMode and
 * restyles the buttons so only that one looks pressed. When awaitingDevice is true, the next
 * "004A" packet adopts that device's stored revision as the mode. A later "004A" instead pushes
 * the current selectedMode to the sending device. onResume and onDisconnected switch between the
 * device list with its buttons and the search label, based on the adapter's count.
 */
package com.lanretra.klipsch;

import a.a.a.e;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretra.klipsch.adapter.DiscoveredSubAdapter;
import com.lanretra.klipsch.base.DeviceDiscoveryActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class DiscoveryActivity extends DeviceDiscoveryActivity implements ScanListener {

    ListView deviceList2;
    DiscoveredSubAdapter adapter2;
    /**
     * The value -1 means no mode is chosen yet. Values 0 to 5 match the six buttons.
     */
    int selectedMode = -1;

    View searchLabelContainer, buttonsContainer;
    Button modeButton0, modeButton2, modeButton3, modeButton4, modeButton5, modeButton1;
    /**
     * Set true on resume, and on a disconnect that leaves one adapter entry. It decides whether
     * the next "004A" packet reads the mode from the device or writes the mode to it.
     */
    boolean awaitingDevice = true;
    DeviceRepository settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.content_view);
        View layout = getLayoutInflater().inflate(R.layout.activity_discovery, frameLayout, true);

        this.setListener(this);

        settings = DeviceRepository.getInstance(getApplicationContext());

        // The adapter is built over getConnectedDevices(); later calls only notify it to redraw.
        adapter2 = new DiscoveredSubAdapter(getConnectedDevices(), this);
        deviceList2 = (ListView) layout.findViewById(R.id.discovery_list);
        deviceList2.setAdapter(adapter2);

        deviceList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is found by the address text shown in the tapped row's sub_address
                // view. It is stored as the selected device before SubControlActivity starts, so
                // that screen can use it.
                settings.setSelectedDevice(settings.findDeviceByAddress(((TextView) view.findViewById(R.id.sub_address)).getText().toString()));
                Intent intent = new Intent(getBaseContext(), SubControlActivity.class);
                startActivity(intent);
            }
        });

        Button rightBut = (Button) findViewById(R.id.right_actionbar_button);
        rightBut.setVisibility(View.VISIBLE);

        searchLabelContainer = findViewById(R.id.search_label_container);
        buttonsContainer = findViewById(R.id.buttons_container);

        // Button ids do not follow field names: btn3 is bound to modeButton1. Tapping btn1 through
        // btn6 in order therefore sends modes 0, 2, 1, 3, 4 and 5.
        modeButton0 = (Button) findViewById(R.id.btn1);
        modeButton2 = (Button) findViewById(R.id.btn2);
        modeButton1 = (Button) findViewById(R.id.btn3);
        modeButton3 = (Button) findViewById(R.id.btn4);
        modeButton4 = (Button) findViewById(R.id.btn5);
        modeButton5 = (Button) findViewById(R.id.btn6);

        modeButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connected devices the loop does nothing, but selectedMode and the
                // highlight still change.
                for (BluetoothDevice device : settings.getConnectedDevices()) {
                    setMode(device, 0);
                }
                selectedMode = 0;
                highlightSelectedMode();
            }
        });

        modeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (BluetoothDevice device : settings.getConnectedDevices()) {
                    setMode(device, 2);
                }
                selectedMode = 2;
                highlightSelectedMode();
            }
        });

        modeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (BluetoothDevice device : settings.getConnectedDevices()) {
                    setMode(device, 1);
                }
                selectedMode = 1;
                highlightSelectedMode();
            }
        });

        modeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (BluetoothDevice device : settings.getConnectedDevices()) {
                    setMode(device, 3);
                }
                selectedMode = 3;
                highlightSelectedMode();
            }
        });

        modeButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (BluetoothDevice device : settings.getConnectedDevices()) {
                    setMode(device, 4);
                }
                selectedMode = 4;
                highlightSelectedMode();
            }
        });

        modeButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (BluetoothDevice device : settings.getConnectedDevices()) {
                    setMode(device, 5);
                }
                selectedMode = 5;
                highlightSelectedMode();
            }
        });

        // Show the demo hint only on the first launch
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to false, so the chain on rightBut runs only until true has been
        // stored. commit writes the flag synchronously before onCreate returns.
        if (!prefs.getBoolean("firstTime", false)) {
            new e.a_2(this)
                    .a(rightBut)
                    .a("Tap to add a Demo Subwoofer")
                    .a()
                    .a();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstTime", true);
            editor.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arming this makes the first "004A" after returning to the screen set the mode from
        // the device, not send it.
        awaitingDevice = true;

        // The adapter is refreshed first, so the count check below sees the current list.
        adapter2.notifyDataSetChanged();
        // Exactly one entry hides the list and buttons and shows the search label. Any other count
        // shows the list, the buttons and the current highlight.
        if (adapter2.getCount() == 1) {
            buttonsContainer.setVisibility(View.INVISIBLE);
            deviceList2.setVisibility(View.INVISIBLE);
            searchLabelContainer.setVisibility(View.VISIBLE);
        } else {
            deviceList2.setVisibility(View.VISIBLE);
            searchLabelContainer.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            highlightSelectedMode();
        }
    }

    /**
     * All six buttons go back to grey text and the mode_btn background. highlightSelectedMode
     * calls this before styling one button, so at most one looks pressed.
     */
    public void resetModeButtons() {
        modeButton0.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        modeButton2.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        modeButton1.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        modeButton3.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        modeButton4.setTextColor(ContextCompat.getColor(this, R.color.button_grey));
        modeButton5.setTextColor(ContextCompat.getColor(this, R.color.button_grey));

        modeButton0.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        modeButton2.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        modeButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        modeButton3.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        modeButton4.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
        modeButton5.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn));
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onServiceDiscovered(DiscoveredService discoveredService) {
        // Any discovered service shows the list and buttons, whatever the adapter's count.
        adapter2.notifyDataSetChanged();
        buttonsContainer.setVisibility(View.VISIBLE);
        deviceList2.setVisibility(View.VISIBLE);
        searchLabelContainer.setVisibility(View.INVISIBLE);
    }

    public void highlightSelectedMode() {
        // With no selection yet, the first connected device's revision is used as the mode.
        if (selectedMode == -1 && getConnectedDevices().size() > 0) {
            // If nothing is chosen yet and a device is connected, the first device's revision
            // becomes the mode. With no devices, selectedMode stays -1 and nothing is restyled.
            selectedMode = getConnectedDevices().get(0).getRevision();
        }
        if (selectedMode != -1) {
            // The switch has no default, so a mode outside 0 to 5 leaves the buttons as they were.
            switch (selectedMode) {
                case 0:
                    resetModeButtons();
                    modeButton0.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    modeButton0.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn_bg_pressed));
                    break;
                case 1:
                    resetModeButtons();
                    modeButton1.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    modeButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn_bg_pressed));
                    break;
                case 2:
                    resetModeButtons();
                    modeButton2.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    modeButton2.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn_bg_pressed));
                    break;
                case 3:
                    resetModeButtons();
                    modeButton3.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    modeButton3.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn_bg_pressed));
                    break;
                case 4:
                    resetModeButtons();
                    modeButton4.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    modeButton4.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn_bg_pressed));
                    break;
                case 5:
                    resetModeButtons();
                    modeButton5.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    modeButton5.setBackground(ContextCompat.getDrawable(this, R.drawable.mode_btn_bg_pressed));
                    break;
            }
        }
    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        adapter2.notifyDataSetChanged();
        // Only the drop to one entry changes the view. It also re-arms awaitingDevice, so the next
        // device to report sets the mode.
        if (adapter2.getCount() == 1) {
            awaitingDevice = true;
            buttonsContainer.setVisibility(View.INVISIBLE);
            deviceList2.setVisibility(View.INVISIBLE);
            searchLabelContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onConnected(BluetoothDevice device) {

    }

    @Override
    public void onPacketReceived(BluetoothDevice device, DeviceCommand command, int status) {
        switch (command.getCommandCode()) {
            // A "0024" packet only redraws the list.
            case "0024":
                adapter2.notifyDataSetChanged();
                break;
            case "004A":
                if (awaitingDevice) {
                    awaitingDevice = false;
                    // The revision stored for this device becomes the selected mode.
                    selectedMode = settings.getDeviceStates().get(device).getRevision();
                    highlightSelectedMode();
                } else {
                    // After the first report, each further "004A" sends the current selection to
                    // the device that sent it. For example, with selectedMode 3 it calls
                    // setMode(device, 3).
                    setMode(device, selectedMode);
                }
                break;
        }
    }

    @Override
    public void onLocationUnavailable() {

    }
}
