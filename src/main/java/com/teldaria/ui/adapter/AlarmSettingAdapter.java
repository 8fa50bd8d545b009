/*
 * Shows the rows of the car_setting_info array, one label per row, for CarAlarmSettingActivity,
 * which opens the matching screen by row position.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.teldaria.R;

public class AlarmSettingAdapter extends ArrayAdapter<String> {

    public AlarmSettingAdapter(Context context, String[] items) {
        super(context, R.layout.item_list_text, items);
    }
}
