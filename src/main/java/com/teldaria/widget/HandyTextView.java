/*
 * A TextView that turns null text into an empty string before setting it.
 */
package com.teldaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HandyTextView extends TextView {
    public HandyTextView(Context context) {
        super(context);
    }

    public HandyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * TextView's one-argument setText calls this overload, so null passed to either one is shown
     * as empty text.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null)
            text = "";
        super.setText(text, type);
    }

}
