/*
 * A row of three equal tabs (all, online, offline devices) declared in activity_car_list. A tap
 * marks that tab as selected, in the highlight colours, and reports its index (0, 1 or 2) to the
 * OnViewClickListener. The first tab starts selected.
 */
package com.teldaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldaria.R;

public class SegmentView extends LinearLayout implements View.OnClickListener {

    public interface OnViewClickListener {
        void onViewClick(View view, int index);
    }

    /**
     * The row is fixed at three tabs, so the texts array must have the same length, and an index
     * outside 0 to 2 in setSegmentText throws ArrayIndexOutOfBoundsException.
     */
    private TextView[] segments = new TextView[3];
    private OnViewClickListener listener;

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] texts = { R.string.text_car_all, R.string.text_car_appear, R.string.text_car_off_line };
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new TextView(context);
            segments[i].setText(texts[i]);
            segments[i].setGravity(Gravity.CENTER);
            segments[i].setPadding(0, padding, 0, padding);
            segments[i].setOnClickListener(this);
            // A width of 0 with weight 1 splits the row into three equal parts, whatever the
            // length of each label.
            addView(segments[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Colours tab 0 as selected and the others as plain before any tap, and reports nothing
        // because no listener is set yet.
        select(0);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public void setSegmentText(String text, int index) {
        segments[index].setText(text);
    }

    @Override
    public void onClick(View view) {
        // Finds the tapped tab by identity, since the three tabs are the only views this listener
        // is set on; tapping the tab that is already selected selects it again and still reports
        // it.
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] == view) {
                select(i);
                if (listener != null) {
                    listener.onViewClick(view, i);
                }
            }
        }
    }

    /**
     * Resets all three tabs on each call so that exactly one is selected; setSelected drives any
     * state-based drawables, while the colours are set directly.
     */
    private void select(int index) {
        for (int i = 0; i < segments.length; i++) {
            segments[i].setSelected(i == index);
            segments[i].setBackgroundColor(getResources().getColor(i == index ? R.color.color_0ba6df : R.color.color_eeeeee));
            segments[i].setTextColor(getResources().getColor(i == index ? R.color.color_FFFFFF : R.color.color_666666));
        }
    }
}
