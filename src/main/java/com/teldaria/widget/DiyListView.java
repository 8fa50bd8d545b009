/*
 * A ListView whose onLayout hands customTop and customBottom to the superclass instead of the
 * given top and bottom when customBoundsEnabled is true. The fields start as false and 0, so by
 * default the given bounds pass through unchanged.
 */
package com.teldaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DiyListView extends ListView {

    private boolean customBoundsEnabled = false;
    private int customTop = 0;
    private int customBottom = 0;

    public DiyListView(Context context) {
        super(context);
    }

    public DiyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (customBoundsEnabled) {
            super.onLayout(changed, left, customTop, right, customBottom);
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

}
