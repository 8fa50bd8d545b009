/*
 * Shows the rows of a report, one title line and one detail line each, by pageFlag: 1 mileage per
 * day, 2 overspeed periods, 3 stops, 4 ignition (ACC) periods, 5 one row per device of the user.
 * Server times are UTC and shown in the device's zone; durations arrive in seconds.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.network.PathMap;
import com.teldaria.util.DateUtils;

import java.util.List;

public class DeviceStatAdapter extends ArrayAdapter<PathMap> {

    private static final String TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

    private int pageFlag;

    public DeviceStatAdapter(Context context, List<PathMap> items, int pageFlag) {
        // Passing 0 as the layout is harmless because getView always inflates item_two_lines
        // itself and never calls the superclass.
        super(context, 0, items);
        this.pageFlag = pageFlag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the same two-line layout, so any recycled view can be refilled without
        // checking its type.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_two_lines, parent, false);
        }
        PathMap row = getItem(position);
        String title;
        String detail;
        switch (pageFlag) {
        case 1:
            title = row.getString("_Date");
            detail = label(R.string.car_single_mileage, row.getString("_Mileage") + " km");
            break;
        case 2:
            title = period(row);
            detail = label(R.string.stat_max_speed, row.getString("_MaxSpeed") + " km/h") + ", " + duration(row);
            break;
        case 4:
            title = period(row);
            detail = label(R.string.acc_status, getContext().getString(
                    row.getInt("_Acc", 0) == 1 ? R.string.acc_on : R.string.acc_off)) + ", " + duration(row);
            break;
        case 5:
            title = row.getString("_DeviceName");
            detail = label(R.string.car_single_mileage, row.getString("_Mileage") + " km")
                    + ", " + label(R.string.stat_overspeed_count, row.getString("_OverspeedCount"))
                    + ", " + label(R.string.stat_stop_count, row.getString("_StopCount"))
                    + ", " + label(R.string.stat_alarm_count, row.getString("_AlarmCount"));
            break;
        // The report is treated as a stop report here, so the row shows only its period and how
        // long it lasted.
        default:
            // 3, and any other flag, which the activity queries as a stop report.
            title = period(row);
            detail = duration(row);
            break;
        }
        ((TextView) convertView.findViewById(R.id.tv_line_title)).setText(title);
        ((TextView) convertView.findViewById(R.id.tv_line_detail)).setText(detail);
        return convertView;
    }

    private String label(int labelRes, String value) {
        return getContext().getString(labelRes) + ": " + value;
    }

    private String period(PathMap row) {
        // Both ends keep the server pattern but are moved from UTC to the device's zone; text that
        // cannot be parsed is shown as it came.
        return DateUtils.convertTimeZone(row.getString("_StartTime"), TIME_PATTERN, TIME_PATTERN) + " ~ "
                + DateUtils.convertTimeZone(row.getString("_EndTime"), TIME_PATTERN, TIME_PATTERN);
    }

    private String duration(PathMap row) {
        // A missing _Duration counts as 0 and shows as 0 h 0 min 0 s.
        int seconds = row.getInt("_Duration", 0);
        // Splits the seconds into hours, minutes and seconds. For example, 3725 gives 3725/3600 =
        // 1 h, 3725%3600 = 125 and 125/60 = 2 min, and 3725%60 = 5 s.
        return label(R.string.stat_duration, seconds / 3600 + getContext().getString(R.string.text_time_unit_hour)
                + " " + seconds % 3600 / 60 + getContext().getString(R.string.text_time_unit_min)
                + " " + seconds % 60 + getContext().getString(R.string.text_time_unit_second));
    }
}
