/*
 * Adapts a list of Presets for a ListView, with one fixed header row in front. Position 0 is the
 * header, a disabled row with its own view type. Every other position maps to the preset one index
 * earlier, shown with its name and MAC address through a cached ViewHolder.
 */
package com.lanretra.klipsch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.klipsch.R;
import com.lanretra.klipsch.data.local.dao.Preset;

import java.util.List;

public class DiscoveredSubAdapter extends BaseAdapter {
    List<Preset> devices;
    Context context;

    public DiscoveredSubAdapter(List<Preset> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getCount() {
        // One extra row for the header: three presets give four rows, and position 2 returns
        // devices.get(1).
        return devices.size()+1;
    }

    @Override
    public Object getItem(int position) {
        if(position==0) {
            return "CONNECTED SUBWOOFERS";
        }
        return devices.get(position-1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only preset rows are enabled, so the header row does not respond to taps.
        return getItemViewType(position)==1;
    }

    @Override
    public int getItemViewType(int position) {
        return position==0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // ListView passes back only a convertView of the same view type, so a reused preset row
        // always carries its ViewHolder tag.
        if(getItemViewType(position) == 0) {
            View v = convertView;
            if(v==null) {
                v = inflater.inflate(R.layout.discovery_list_title, parent,false);
            }
            TextView name = (TextView) v.findViewById(R.id.discovery_title);
            String value = (String) getItem(position);
            name.setText(value);
            return v;
        } else {
            ViewHolder holder;
            View v = convertView;
            if(v==null) {
                v = inflater.inflate(R.layout.discovery_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.sub_icon);
                holder.name = (TextView) v.findViewById(R.id.sub_name);
                holder.address = (TextView) v.findViewById(R.id.sub_address);
                v.setTag(holder);
            }
            Preset preset = (Preset) getItem(position);
            holder = (ViewHolder) v.getTag();

            holder.name.setText(preset.getName());
            // The preset's MAC address is shown in the address field.
            holder.address.setText(preset.getMacAddress());
            return v;
        }
    }

    /**
     * Caches the row's child views on its tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView address;
    }
}
