/*
 * An ExpandableListView whose layout pass can use fixed top and bottom values instead of those the
 * parent supplies; setCustomBounds switches this on and sets the values.
 */
package com.teldaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class DiyExpandableListView extends ExpandableListView {

	private boolean customBoundsEnabled = false;
	private int customTop = 0;
	private int customBottom = 0;

	public DiyExpandableListView(Context context) {
		super(context);
	}

	public DiyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiyExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCustomBounds(boolean customBoundsEnabled, int customTop,
			int customBottom) {
		this.customBoundsEnabled = customBoundsEnabled;
		this.customTop = customTop;
		this.customBottom = customBottom;
	}

	/**
	 * When enabled, customTop and customBottom replace top and bottom in the call to the
	 * superclass, while changed, left and right pass through. For example, setCustomBounds(true,
	 * 0, 300) passes 0 and 300 whatever the real bounds are.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (customBoundsEnabled) {
			super.onLayout(changed, left, customTop, right, customBottom);
		} else {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
