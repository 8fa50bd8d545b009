/*
 * Shows the alarm types as rows the user ticks. Each tick is written straight into the row's
 * AlarmBean, which SetMsgTypeActivity reads back in onDestroy to keep the chosen positions.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.teldaria.R;
import com.teldaria.model.AlarmBean;

import java.util.List;

public class MsgTypeAdapter extends ArrayAdapter<AlarmBean> {

    public MsgTypeAdapter(Context context, List<AlarmBean> types) {
        super(context, 0, types);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox box = (CheckBox) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_msg_type, parent, false));
        final AlarmBean type = getItem(position);
        box.setText(type.getAlarmName());
        box.setChecked(type.isCheckAlarm());
        // A click listener, unlike a checked-change one, does not fire when a recycled row is
        // rebound above, so only the user's tick reaches the bean.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type.setCheckAlarm(((CheckBox) v).isChecked());
            }
        });
        return box;
    }
}
