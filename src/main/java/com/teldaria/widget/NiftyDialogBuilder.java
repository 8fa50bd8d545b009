/*
 * A dialog with a title, a divider, one input line and two buttons, set up by chained calls that
 * each return the builder, then show(). withInputText fills the input line, and getInputText reads
 * what the user typed. show() fades the dialog in over the withDuration time.
 */
package com.teldaria.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldaria.R;

public class NiftyDialogBuilder extends Dialog {

    private View dialogLayout;
    private TextView titleView;
    private View dividerView;
    private EditText inputEdit;
    private Button button1;
    private Button button2;
    private int duration;

    public NiftyDialogBuilder(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_layout);
        dialogLayout = findViewById(R.id.dialog_main);
        titleView = (TextView) findViewById(R.id.dialog_title);
        dividerView = findViewById(R.id.dialog_divider);
        inputEdit = (EditText) findViewById(R.id.dialog_input);
        button1 = (Button) findViewById(R.id.dialog_button1);
        button2 = (Button) findViewById(R.id.dialog_button2);
    }

    public NiftyDialogBuilder withTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public NiftyDialogBuilder withTitleColor(String color) {
        titleView.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDividerColor(String color) {
        dividerView.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    /**
     * The input line is the dialog's message area, so this colours its text.
     */
    public NiftyDialogBuilder withMessageColor(String color) {
        inputEdit.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDialogColor(String color) {
        dialogLayout.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public NiftyDialogBuilder isCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public NiftyDialogBuilder withDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        button1.setText(text);
        return this;
    }

    public NiftyDialogBuilder withButton2Text(CharSequence text) {
        button2.setText(text);
        return this;
    }

    public NiftyDialogBuilder setButton1Click(View.OnClickListener listener) {
        button1.setOnClickListener(listener);
        return this;
    }

    public NiftyDialogBuilder setButton2Click(View.OnClickListener listener) {
        button2.setOnClickListener(listener);
        return this;
    }

    public String getInputText() {
        return inputEdit.getText().toString();
    }

    /**
     * Puts text in the input line for the user to edit, e.g. the current server address.
     */
    public NiftyDialogBuilder withInputText(String text) {
        inputEdit.setText(text);
        return this;
    }

    @Override
    public void show() {
        super.show();
        dialogLayout.setAlpha(0f);
        dialogLayout.animate().alpha(1f).setDuration(duration);
    }
}
