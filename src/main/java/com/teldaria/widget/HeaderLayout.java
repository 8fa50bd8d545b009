/*
 * Inflates a shared header-bar layout and adds it as this layout's child. It then looks up the
 * left and right containers and the subtitle view inside it, so callers can set a title. Both
 * constructors run the same setup, so the inflated bar and the looked-up views exist before any
 * setter is called. Listeners for the left and right image buttons are only stored, through their
 * setters.
 */
package com.teldaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.teldaria.R;

public class HeaderLayout extends LinearLayout {
    private LayoutInflater inflater;
    private View headerBar;

    private LinearLayout leftViewContainer;
    private LinearLayout rightViewContainer;
    private HandyTextView subtitleView;

    private OnLeftImageButtonClickListener leftClickListener;
    private OnRightImageButtonClickListener rightClickListener;

    /**
     * 头部导航条样式
     */
    public enum HeaderStyle {
        DEFAULT_TITLE, TITLE_LIFT_IMAGEBUTTON, TITLE_RIGHT_IMAGEBUTTON, TITLE_DOUBLE_IMAGEBUTTON
    }

    public HeaderLayout(Context context) {
        super(context);
        initHeader(context);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    /**
     * 在headerbar中查找某个view
     */
    public View findHeaderView(int viewId) {
        // Searches inside the inflated bar, not this layout directly; headerBar is assigned in
        // initHeader, so calling this before that would fail.
        return headerBar.findViewById(viewId);
    }

    public void initViews() {
        // Must run after the bar is inflated; the casts assume the inflated layout declares these
        // ids as a LinearLayout and a HandyTextView.
        leftViewContainer = (LinearLayout) findHeaderView(R.id.header_layout_leftview_container);
        rightViewContainer = (LinearLayout) findHeaderView(R.id.header_layout_rightview_container);
        subtitleView = (HandyTextView) findHeaderView(R.id.header_htv_subtitle);
    }


    public void initHeader(Context context) {
        inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the bar's own root layout params are not applied;
        // addView then gives it default params for this layout.
        headerBar = inflater.inflate(R.layout.common_headerbar, null);
        addView(headerBar);
        initViews();
    }

    public void setDefaultTitle(CharSequence title) {
        // A null title hides the subtitle instead of showing empty text, and a later non-null
        // title sets the text without making the view visible again.
        if (title != null) {
            subtitleView.setText(title);
        } else {
            subtitleView.setVisibility(GONE);
        }
    }

    public interface OnLeftImageButtonClickListener {

    }

    public interface OnRightImageButtonClickListener {

    }


    public void setOnLeftImageButtonClickListener(OnLeftImageButtonClickListener listener) {
        this.leftClickListener = listener;
    }

    public void setOnRightImageButtonClickListener(OnRightImageButtonClickListener listener) {
        this.rightClickListener = listener;
    }
}
