/*
 * Lets the user pick a daily window during which push messages are received, or choose the whole
 * day. The start and end times are kept in `times` as "HH:mm" strings, loaded from shared
 * preferences and saved back each time a time picker closes; the whole-day box is saved each time
 * it changes. When the screen finishes, `finishPre` hands the chosen hour range to the push SDK for
 * all seven weekdays.
 */
package com.teldaria.ui;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.jpush.android.api.JPushInterface;

import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.util.HashSet;
import java.util.Set;

/**
 * 接收消息时间段
 */
public class SetMsgTimeActivity extends MainBaseActivitty {

    @ViewInject(R.id.cb_set_whole_day_alarm)
    CheckBox wholeDayCheckBox;

    @ViewInject(R.id.ll_set_time)
    LinearLayout timeLayout;

    @ViewInject(R.id.tv_start_time)
    TextView startTimeText;

    @ViewInject(R.id.tv_end_time)
    TextView endTimeText;

    /**
     * `times[0]` is the start time and `times[1]` is the end time, both as "HH:mm".
     */
    String[] times = new String[2];

    @Override
    protected void setConnectChangeReceiver() {

    }

    /**
     * Records which row opened the picker; the picker's set and dismiss callbacks read it to know
     * which time to update.
     */
    int pickedViewId = 0;
    TimePickerDialog timePicker = null;

    /**
     * Checking "whole day" hides the start and end rows, since no window is needed; the choice is
     * saved for the next visit.
     */
    @OnCompoundButtonCheckedChange(R.id.cb_set_whole_day_alarm)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SessionStore.getCommonPrefs().edit().putBoolean("_KEY_WHOLE_DAY", isChecked).commit();
        if (isChecked) {
            timeLayout.setVisibility(View.GONE);
        } else {
            timeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The picker is rebuilt before each show so its default hour and callbacks match the row that
     * was tapped.
     */
    @OnClick({R.id.ll_set_start_time, R.id.ll_set_end_time})
    public void onClick(View pickedView) {
        switch (pickedView.getId()) {
            case R.id.ll_set_start_time:
                pickedViewId = R.id.ll_set_start_time;
                buildTimePicker();
                timePicker.show();
                break;

            case R.id.ll_set_end_time:
                pickedViewId = R.id.ll_set_end_time;
                buildTimePicker();
                timePicker.show();
                break;

            default:
                break;
        }
    }

    private void buildTimePicker() {

        final SharedPreferences prefs = SessionStore.getCommonPrefs();

        // A new picker opens at 08:00 for the start time and at 22:00 for the end time, whatever
        // the saved value is.
        int defaultHour = 8;

        switch (pickedViewId) {

            case R.id.ll_set_start_time:
                break;

            case R.id.ll_set_end_time:
                defaultHour = 22;
                break;

            default:
                break;
        }
        timePicker = new TimePickerDialog(context, new OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                switch (pickedViewId) {
                    case R.id.ll_set_start_time:
                        // Pads hours and minutes to two digits, e.g. hour 7 and minute 5 become
                        // "07:05".
                        times[0] = (hour < 10 ? ("0" + hour) : hour) + ":"
                                + (minute < 10 ? ("0" + minute) : minute);
                        break;
                    case R.id.ll_set_end_time:
                        times[1] = (hour < 10 ? ("0" + hour) : hour) + ":"
                                + (minute < 10 ? ("0" + minute) : minute);
                        break;
                    default:
                        break;
                }
            }

        }, defaultHour, 0, true);

        // Runs on every dismiss, including a cancel, and then writes both times as "start,end" to
        // preferences, so a cancel re-saves the unchanged values.
        timePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface senders) {
                prefs.edit().putString("_KEY_RECEIVE_TIME", times[0] + "," + times[1])
                        .commit();
                switch (pickedViewId) {
                    case R.id.ll_set_start_time:
                        startTimeText.setText(times[0]);
                        break;
                    case R.id.ll_set_end_time:
                        endTimeText.setText(times[1]);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_set_msg_time;
    }

    @Override
    protected String getDiyTitle() {
        return getResources().getString(R.string.text_title_set_meg_time);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = SessionStore.getCommonPrefs();

        // Whole-day mode is the default when nothing is saved, and the default window is 08:00 to
        // 22:00.
        boolean wholeDay = prefs.getBoolean("_KEY_WHOLE_DAY", true);
        wholeDayCheckBox.setChecked(wholeDay);
        String receiveTime = prefs.getString("_KEY_RECEIVE_TIME", "08:00,22:00");

        if (receiveTime != null) {
            if (receiveTime.contains(",")) {
                String[] timeS = receiveTime.split(",");
                times[0] = timeS[0];
                times[1] = timeS[1];
                startTimeText.setText(timeS[0]);
                endTimeText.setText(timeS[1]);
            } else {
                // A saved value without a comma cannot be split into start and end, so the screen
                // fails right away.
                throw new RuntimeException("时间段数据有误");
            }
        }
        timeLayout.setVisibility(wholeDay ? View.GONE : View.VISIBLE);

    }

    @Override
    protected void finishPre() {
        super.finishPre();
        if (!wholeDayCheckBox.isChecked()) {
            // Weekdays 0 to 6, so the window applies every day of the week.
            Set<Integer> weekdays = new HashSet<Integer>();
            weekdays.add(1);
            weekdays.add(2);
            weekdays.add(3);
            weekdays.add(4);
            weekdays.add(5);
            weekdays.add(6);
            weekdays.add(0);
            String startTime = times[0];
            String endTime = times[1];
            // Only the hours are used; minutes are dropped, e.g. "08:30" gives 8.
            int startHour = Integer.parseInt(startTime.split(":")[0]);
            int endHour = Integer.parseInt(endTime.split(":")[0]);

            LogUtils.e("开始时间 : " + startHour);
            LogUtils.e("开始时间 : " + endHour);

            // 设定推送时间
            JPushInterface.setPushTime(getApplicationContext(), weekdays, startHour, endHour);
        } else {
            Set<Integer> weekdays = new HashSet<Integer>();
            weekdays.add(1);
            weekdays.add(2);
            weekdays.add(3);
            weekdays.add(4);
            weekdays.add(5);
            weekdays.add(6);
            weekdays.add(0);
            // 设定推送时间
            JPushInterface.setPushTime(getApplicationContext(), weekdays, 0, 23);
        }
    }
}
