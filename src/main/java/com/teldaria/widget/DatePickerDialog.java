/*
 * Shows a date picker and a 24-hour time picker in a full-width dialog pinned to the bottom of the
 * screen, and reports the choice through OnDatePickerClickListener. onCreateDialog builds the
 * window, looks up the pickers and buttons, seeds the date picker with the current date and routes
 * both buttons to onClick. On confirm, formatSelection reads the pickers directly and hands the
 * listener a string of the form yyyy-MM-dd H:m, while cancel only calls onCancel. Neither button
 * dismisses the dialog here.
 */
package com.teldaria.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teldaria.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements View.OnClickListener {

    private OnDatePickerClickListener listener;

    private RelativeLayout pickerContainer;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView cancelView;
    private TextView sureView;

    /**
     * Written by the date-change callback and by formatSelection; formatSelection recomputes both
     * from the pickers, so these hold the most recently changed or confirmed values.
     */
    String selectedDate;
    String selectedTime;

    private Calendar calendar;

    /**
     * Called from onCreateDialog after the pickers have been looked up. The date picker starts at
     * the current date, and its callback keeps calendar and selectedDate up to date. The time
     * listener does nothing, so the time is read only on confirm.
     */
    private void initPickers() {

        calendar = Calendar.getInstance();

        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        selectedDate = format.format(calendar.getTime());
                    }
                });
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            }
        });

    }

    /**
     * Reads the pickers directly, so the result does not depend on the change callbacks having
     * fired. The month is zero-based in both DatePicker and Calendar, so it passes through
     * unchanged. Hour and minute are not zero-padded: 9:05 comes out as "9:5".
     */
    @SuppressLint("SimpleDateFormat")
    private String formatSelection() {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        selectedDate = format.format(c.getTime());
        selectedTime = timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
        return selectedDate + " " + selectedTime;
    }

    /**
     * Dispatches by view id. The listener is checked first, so when none is set both buttons are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (listener != null) {
            if (vId == R.id.text_cancel) {
                listener.onCancel();
            } else if (vId == R.id.text_sure) {
                listener.onSure(formatSelection());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog datePickerDialog = new Dialog(getActivity(), R.style.CustomDatePickerDialog);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.setContentView(R.layout.date_view);
        datePickerDialog.setCanceledOnTouchOutside(true);
        Window window = datePickerDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        // Bottom gravity with full width and wrapped height makes the dialog a sheet along the
        // bottom edge.
        wl.gravity = Gravity.BOTTOM;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wl);
        pickerContainer = (RelativeLayout) datePickerDialog.findViewById(R.id.date_linear);
        pickerContainer.setVisibility(View.VISIBLE);
        datePicker = (DatePicker) datePickerDialog.findViewById(R.id.dpPicker);
        timePicker = (TimePicker) datePickerDialog.findViewById(R.id.tpPicker);

        cancelView = (TextView) datePickerDialog.findViewById(R.id.text_cancel);
        sureView = (TextView) datePickerDialog.findViewById(R.id.text_sure);

        // initPickers must run after the findViewById calls above, because it uses datePicker and
        // timePicker.
        initPickers();

        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        return datePickerDialog;
    }

    public void setOnDatePickerClickListener(OnDatePickerClickListener listener) {
        this.listener = listener;
    }

    /**
     * onSure receives the formatted date and time, for example "yyyy-MM-dd 14:30" with the date
     * filled in.
     */
    public interface OnDatePickerClickListener {
        public void onCancel();

        public void onSure(String sureDateTime);
    }
}
