/*
 * Callback for a selected view and for a changed value at an index.
 */
package com.lanretra.klipsch.adapter;

import android.view.View;

public interface ItemListener {
    void onViewSelected(View v);
    void onItemChanged(int index, String value);
}
