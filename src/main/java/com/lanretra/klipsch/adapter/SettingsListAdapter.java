/*
 * Builds the fourteen rows of the subwoofer settings list. Each row reads its current value from
 * DeviceRepository's active device state and writes changes back through the repository's setters.
 * Row 0 is an input spinner, rows 1 to 4 are trim sliders, rows 6 and 13 are switches, and the
 * other rows are title bars whose taps the hosting activity handles by position. Every getView
 * call inflates a fresh row and binds new listeners, so notifyDataSetChanged refreshes all values.
 * The suppressSelection flag is shared between the input spinner's listener and callers that want
 * the spinner's next selection ignored.
 */
package com.lanretra.klipsch.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.klipsch.R;
import com.lanretra.klipsch.custom.ThrottledSlider;
import com.lanretra.klipsch.data.DeviceRepository;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * When true, the next input spinner selection callback is skipped instead of sent to setInput;
     * that callback clears the flag either way.
     */
    boolean suppressSelection = false;
    Context context;
    DeviceRepository settings;

    public SettingsListAdapter(Context context) {
        this.context = context;
        settings = DeviceRepository.getInstance(context);
    }

    /**
     * SubControlActivity calls this before a refresh so the rebuilt spinner does not resend the
     * input.
     */
    public void setSuppressSelection(boolean value) {
        this.suppressSelection = value;
    }

    @Override
    public int getCount() {
        // Fixed row count. Positions 0 to 13 each have a case in getView, and SubControlActivity's
        // click handler relies on the same numbering, so reordering rows here needs the same
        // change there.
        return 14;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects or ids; getView reads every value straight from the
        // repository.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v;

        switch (position) {
            case 0:
                v = inflater.inflate(R.layout.setup_list_item_drop_list, parent, false);
                final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);

                final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.context,
                        R.array.input_spinner_options, R.layout.spinner_item);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinner.setAdapter(adapter);
                // SRC_ATOP keeps the shape of the spinner's background drawable and paints it in
                // the text color.
                spinner.getBackground().setColorFilter(context.getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);
                // Input types above 2 all select spinner index 2. Example: type 4 selects index 2,
                // and the status label below reads "XLR".
                if(settings.getActiveDeviceState().getInputType()>2) {
                    spinner.setSelection(2);
                } else {
                    spinner.setSelection(settings.getActiveDeviceState().getInputType());
                }
                // the selection set above must not be sent back to the device
                suppressSelection = true;
                final TextView statusLabel = (TextView) v.findViewById(R.id.label2);
                // Types 0 and 1 leave the status label as inflated.
                if(settings.getActiveDeviceState().getInputType()==2) {
                    statusLabel.setText("Scanning");
                } else if(settings.getActiveDeviceState().getInputType()==3) {
                    statusLabel.setText("RCA");
                } else if(settings.getActiveDeviceState().getInputType()==4) {
                    statusLabel.setText("XLR");
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The first callback after the row is built reports the selection set
                        // above; the flag raised there makes it be skipped. Choosing index 2 sends
                        // it and shows "Scanning", and any other index clears the label.
                        if (!suppressSelection) {
                            settings.setInput(position);
                            if(position==2) {
                                statusLabel.setText("Scanning");
                            } else {
                                statusLabel.setText("");
                            }

                        }
                        // Cleared after every callback, so only one callback per rebuild or per
                        // setSuppressSelection(true) is swallowed and later user choices are sent.
                        suppressSelection = false;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                break;
            //RCA
            case 1:
                // Row 1 trims the RCA input. Rows 2 to 4 repeat this pattern with a different
                // getter and setTrim first arguments 1 to 3.
                v = inflater.inflate(R.layout.setup_list_item_seeker, parent, false);
                final TextView label1 = (TextView) v.findViewById(R.id.label1);
                final TextView label2 = (TextView) v.findViewById(R.id.label2);
                TextView label3 = (TextView) v.findViewById(R.id.label3);
                TextView label4 = (TextView) v.findViewById(R.id.label4);

                label1.setText("RCA Input Trim");
                // Trim values are offset by 99 on the slider, with -99 and 0 as the labelled ends.
                // Example: a stored value of -12 sets progress 87, and settling at 87 sends
                // setTrim(0, -12).
                label2.setText(settings.getActiveDeviceState().getMinValue() + "");
                label3.setText("-99");
                label4.setText("0");

                ThrottledSlider slider = (ThrottledSlider) v.findViewById(R.id.seeker);
                slider.setProgress(settings.getActiveDeviceState().getMinValue() + 99);
                // The label tracks every move; only onSettledProgress sends the trim.
                slider.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        label2.setText(progress - 99 + "");
                    }

                    @Override
                    public void onSettledProgress(int progress) {
                        label2.setText(progress - 99 + "");
                        settings.setTrim(0, progress - 99);
                    }
                });
                break;
            //Balanced
            case 2:
                v = inflater.inflate(R.layout.setup_list_item_seeker, null);
                final TextView label5 = (TextView) v.findViewById(R.id.label1);
                final TextView label6 = (TextView) v.findViewById(R.id.label2);
                TextView label7 = (TextView) v.findViewById(R.id.label3);
                TextView label8 = (TextView) v.findViewById(R.id.label4);

                label5.setText("Balanced Input Trim");
                // Same offset as row 1, reading getMaxValue and sending setTrim index 1.
                label6.setText(settings.getActiveDeviceState().getMaxValue() + "");
                label7.setText("-99");
                label8.setText("0");

                ThrottledSlider slider2 = (ThrottledSlider) v.findViewById(R.id.seeker);
                slider2.setProgress(settings.getActiveDeviceState().getMaxValue() + 99);
                slider2.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        label6.setText(progress - 99 + "");
                    }

                    @Override
                    public void onSettledProgress(int progress) {
                        label6.setText(progress - 99 + "");
                        settings.setTrim(1, progress - 99);
                    }
                });
                break;
            //High-Level
            case 3:
                v = inflater.inflate(R.layout.setup_list_item_seeker, null);
                final TextView label9 = (TextView) v.findViewById(R.id.label1);
                final TextView label10 = (TextView) v.findViewById(R.id.label2);
                TextView label11 = (TextView) v.findViewById(R.id.label3);
                TextView label12 = (TextView) v.findViewById(R.id.label4);

                label9.setText("High-Level Trim");
                // Same offset, reading getRank and sending setTrim index 2.
                label10.setText(settings.getActiveDeviceState().getRank() + "");
                label11.setText("-99");
                label12.setText("0");

                ThrottledSlider slider3 = (ThrottledSlider) v.findViewById(R.id.seeker);
                slider3.setProgress(settings.getActiveDeviceState().getRank() + 99);
                slider3.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        label10.setText(progress - 99 + "");
                    }

                    @Override
                    public void onSettledProgress(int progress) {
                        label10.setText(progress - 99 + "");
                        settings.setTrim(2, progress - 99);
                    }
                });
                break;
            case 4:
                v = inflater.inflate(R.layout.setup_list_item_seeker, null);
                final TextView label13 = (TextView) v.findViewById(R.id.label1);
                final TextView label14 = (TextView) v.findViewById(R.id.label2);
                TextView label15 = (TextView) v.findViewById(R.id.label3);
                TextView label16 = (TextView) v.findViewById(R.id.label4);

                label13.setText("Wireless Input Trim");
                // Same offset, reading getIndex and sending setTrim index 3.
                label14.setText(settings.getActiveDeviceState().getIndex() + "");
                label15.setText("-99");
                label16.setText("0");

                ThrottledSlider slider4 = (ThrottledSlider) v.findViewById(R.id.seeker);
                slider4.setProgress(settings.getActiveDeviceState().getIndex() + 99);
                slider4.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        label14.setText(progress - 99 + "");
                    }

                    @Override
                    public void onSettledProgress(int progress) {
                        label14.setText(progress - 99 + "");
                        settings.setTrim(3, progress - 99);
                    }
                });
                break;
            case 5:
                // Title rows only show a label; SubControlActivity opens the matching screen when
                // the row is tapped.
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label17 = (TextView) v.findViewById(R.id.label);
                label17.setText("Auto EQ");
                break;
            case 6:
                v = inflater.inflate(R.layout.setup_list_item_switch, null);
                TextView label18 = (TextView) v.findViewById(R.id.label);
                label18.setText("Auto EQ Off/On");
                final Switch switch_ = (Switch) v.findViewById(R.id.switch1);
                // Sends 1 or 0 from the switch's state after a user tap; the setChecked call below
                // does not trigger this click listener.
                switch_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean on = ((Switch) v).isChecked();
                        settings.setAutoEqEnabled((on) ? 1 : 0);
                    }
                });
                // When not calibrated, the switch is dimmed and unclickable and keeps its inflated
                // checked state.
                if(settings.getActiveDeviceState().isAutoEqCalibrated()) {
                    switch_.setAlpha((float) 1.0);
                    switch_.setClickable(true);
                    // A calibrated device shows its stored enabled state and accepts taps.
                    switch_.setChecked(settings.getActiveDeviceState().isAutoEqEnabled());
                } else {
                    switch_.setAlpha((float) 0.25);
                    switch_.setClickable(false);
                }
                break;
            case 7:
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label19 = (TextView) v.findViewById(R.id.label);
                label19.setText("Parametric EQ");
                break;
            case 8:
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label20 = (TextView) v.findViewById(R.id.label);
                label20.setText("Low Pass Filter");
                break;
            case 9:
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label21 = (TextView) v.findViewById(R.id.label);
                label21.setText("Phase");
                break;
            case 10:
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label22 = (TextView) v.findViewById(R.id.label);
                label22.setText("Delay");
                break;
            case 11:
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label23 = (TextView) v.findViewById(R.id.label);
                label23.setText("About");
                break;
            case 12:
                v = inflater.inflate(R.layout.setup_list_item_title_bar, null);
                TextView label24 = (TextView) v.findViewById(R.id.label);
                label24.setText("Power Mode");
                break;
            case 13:
                v = inflater.inflate(R.layout.setup_list_item_switch, null);
                TextView label25 = (TextView) v.findViewById(R.id.label);
                label25.setText("Advanced Control");
                Switch switch_2 = (Switch) v.findViewById(R.id.switch1);
                // As with Auto EQ, this handler runs on user taps only, so the setChecked call
                // below just shows the stored state.
                switch_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean on = ((Switch) v).isChecked();
                        if(on) {
                            settings.setAdvancedControl(true);
                        } else {
                            settings.setAdvancedControl(false);
                        }
                    }
                });
                switch_2.setChecked(settings.getActiveDeviceState().isAdvancedControl());
                break;
            default:
                // Only reached for positions beyond 13, which getCount does not produce.
                v = convertView;
        }
        return v;
    }
}
