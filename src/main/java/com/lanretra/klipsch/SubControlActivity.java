/*
 * Main settings screen for the active subwoofer, shown inside BaseScanActivity's content area. The
 * action bar shows the device name, and tapping it opens a rename dialog whose input must pass
 * isValidName before setDeviceName is called. A SettingsListAdapter builds the setting rows, and
 * taps on the navigation rows open the matching detail activity by list position. When certain
 * command packets arrive, onPacketReceived rebuilds the rows on the main thread so they show the
 * repository's latest values.
 */
package com.lanretra.klipsch;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretra.klipsch.adapter.SettingsListAdapter;
import com.lanretra.klipsch.base.BaseScanActivity;
import com.lanretra.klipsch.base.ScanListener;
import com.lanretra.klipsch.data.DeviceRepository;
import com.lanretra.klipsch.data.message.DeviceCommand;
import com.lanretra.klipsch.data.message.DiscoveredService;

public class SubControlActivity extends BaseScanActivity implements ScanListener {
    SettingsListAdapter listAdapter;
    View rootView;
    DeviceRepository settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_view);
        // With attachToRoot true, inflate returns contentView itself, so rootView is the parent
        // layout that holds the settings list.
        rootView = getLayoutInflater().inflate(R.layout.activity_sub_control, contentView, true);
        this.setListener(this);
        this.settings = DeviceRepository.getInstance(getApplicationContext());
        // The action bar image is hidden and the text container shown; that container becomes the
        // rename button below.
        ImageView icon = (ImageView) findViewById(R.id.action_bar_image);
        icon.setVisibility(View.INVISIBLE);
        LinearLayout buttonBack = (LinearLayout) findViewById(R.id.action_bar_text_container);
        buttonBack.setVisibility(View.VISIBLE);
        final TextView actionBarText = (TextView) findViewById(R.id.action_bar_text);
        actionBarText.setText(settings.getActiveDeviceState().getName());

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AlertDialogCustom);
                builder.setView(getLayoutInflater().inflate(R.layout.dialog_name_change, null));
                // show() creates the dialog's content, so its views can be looked up only after
                // this call.
                final AlertDialog dialog = builder.show();

                TextView label1 = (TextView) dialog.findViewById(R.id.dialog_label1);
                final EditText text = (EditText) dialog.findViewById(R.id.sub_edit_text);
                Button save = (Button) dialog.findViewById(R.id.save_sub_name);
                text.setText(actionBarText.getText());
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An invalid name keeps the dialog open, and isValidName has already shown
                        // the reason as a toast. A valid name updates the title first, then the
                        // device, then closes the dialog.
                        if (isValidName(text.getText().toString())) {
                            actionBarText.setText(text.getText().toString());
                            settings.setDeviceName(text.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        listAdapter = new SettingsListAdapter(this);
        ListView settingsList = (ListView) rootView.findViewById(R.id.sub_control_list);
        settingsList.setAdapter(listAdapter);
        // Positions match the row order in SettingsListAdapter.getView: 5 to 12 open a detail
        // screen, while rows 0 to 4 and 13 have no case and take their input through their own
        // spinner, sliders or switch.
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 5:
                        Intent autoEqIntent = new Intent(getBaseContext(), AutoEqActivity.class);
                        startActivity(autoEqIntent);
                        break;
                    case 6:
                        Intent autoEqSetupIntent = new Intent(getBaseContext(), AutoEqSetupActivity.class);
                        startActivity(autoEqSetupIntent);
                        break;
                    case 7:
                        Intent peqIntent = new Intent(getBaseContext(), PeqActivity.class);
                        startActivity(peqIntent);
                        break;
                    case 8:
                        Intent lpfIntent = new Intent(getBaseContext(), LPFActivity.class);
                        startActivity(lpfIntent);
                        break;
                    case 9:
                        Intent phaseIntent = new Intent(getBaseContext(), PhaseActivity.class);
                        startActivity(phaseIntent);
                        break;
                    case 10:
                        Intent delayIntent = new Intent(getBaseContext(), DelayActivity.class);
                        startActivity(delayIntent);
                        break;
                    case 11:
                        Intent aboutIntent = new Intent(getBaseContext(), AboutActivity.class);
                        startActivity(aboutIntent);
                        break;
                    case 12:
                        Intent powerIntent = new Intent(getBaseContext(), PowerModeActivity.class);
                        startActivity(powerIntent);
                        break;
                }
            }
        });


    }

    /**
     * Accepts 1 to 16 UTF-16 chars, all ASCII, with no CR or LF. Line breaks are ASCII, so the
     * ASCII test alone would let them through; hence the separate check. The non-short-circuit &
     * evaluates every test.
     */
    public boolean isValidName(String name) {
        boolean valid = true;
        valid = valid & (name.length() > 0);
        valid = valid & (name.length() <= 16);
        valid = valid & (name.matches("\\A\\p{ASCII}*\\z"));
        valid = valid & (!name.matches("(?s).*[\\n\\r].*"));

        // Builds one toast from every failed test joined by " & "; "empty" and "too long" exclude
        // each other. Example: a 20-char name holding an accented letter gives "Name is too long &
        // Invalid character".
        if (!valid) {
            String errorMessage = "";
            if (name.length() <= 0) {
                errorMessage += ((errorMessage.length() == 0) ? "" : " & ") + "Name is empty";
            } else if (name.length() > 16) {
                errorMessage += ((errorMessage.length() == 0) ? "" : " & ") + "Name is too long";
            }
            if ((!name.matches("\\A\\p{ASCII}*\\z")) | (name.matches("(?s).*[\\n\\r].*"))) {
                errorMessage += ((errorMessage.length() == 0) ? "" : " & ") + "Invalid character";
            }
            if (errorMessage.length() > 0) {
                Toast.makeText(rootView.getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        return valid;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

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
    public void onLocationUnavailable() {

    }

    @Override
    public void onPacketReceived(BluetoothDevice device, DeviceCommand command, int status) {
        // Adapter updates are posted to the main looper so they run on the UI thread, whichever
        // thread delivers the packet. notifyDataSetChanged makes getView rebuild every row from
        // the active device state.
        switch (command.getCommandCode()) {
            case "0041":
            case "0170":
            case "0172":
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.notifyDataSetChanged();
                    }
                });
                break;
            // Raising suppressSelection first makes the rebuilt input spinner skip its first
            // selection callback, so the refreshed input is not sent back through setInput.
            case "0045":
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.setSuppressSelection(true);
                        listAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Override
    public boolean canGoBack() {
        return true;
    }
}
