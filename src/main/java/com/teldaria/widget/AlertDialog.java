/*
 * Wraps a Dialog built from view_alertdialog in a chained builder with an optional title, an
 * optional message and up to two buttons. Calls must come in this order: constructor, build(), any
 * setters, then show(). The setters write into views that build() creates, and show() reads the
 * has* flags the setters raise to decide what becomes visible and which background each button
 * gets. Every button click runs the caller's listener and then dismisses the dialog.
 */
package com.teldaria.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldaria.R;

public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout contentLayout;
	private TextView titleView;
	private TextView messageView;
	private Button negativeButton;
	private Button positiveButton;

	private ImageView dividerView;

	private Display display;

	/**
	 * Raised by the matching setters and read only by updateButtons; nothing here ever resets
	 * them.
	 */
	private boolean hasTitle = false;
	private boolean hasMessage = false;
	private boolean hasPositive = false;
	private boolean hasNegative = false;

	public AlertDialog(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * Runs once from show(), after all setters. build() starts every part as GONE, and this method
	 * only turns parts on. With neither title nor message a default hint title is shown; with no
	 * buttons a single sure button appears that only dismisses the dialog.
	 */
	private void updateButtons() {
		if (!hasTitle && !hasMessage) {
			titleView.setText(R.string.hint);
			titleView.setVisibility(View.VISIBLE);
		}

		if (hasTitle) {
			titleView.setVisibility(View.VISIBLE);
		}

		if (hasMessage) {
			messageView.setVisibility(View.VISIBLE);
		}

		if (!hasPositive && !hasNegative) {
			positiveButton.setText(R.string.sure);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton
					.setBackgroundResource(R.drawable.alertdialog_single_selector);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		// 如果两个按钮同时存在
		if (hasPositive && hasNegative) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton
					.setBackgroundResource(R.drawable.alertdialog_right_selector);

			negativeButton.setVisibility(View.VISIBLE);
			negativeButton
					.setBackgroundResource(R.drawable.alertdialog_left_selector);

			// The divider appears only when both buttons are shown; a lone button uses the single
			// selector as its background.
			dividerView.setVisibility(View.VISIBLE);
		}
		// 如果只有确定按钮
		if (hasPositive && !hasNegative) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton
					.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
		// 如果只有取消按钮
		if (!hasPositive && hasNegative) {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton
					.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}

	/**
	 * Must be called before any setter. It inflates the layout, hides every optional part and
	 * sizes the content to 85% of the display width, for example 918 px on a 1080 px wide display,
	 * with the height wrapping its content.
	 */
	public AlertDialog build() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_alertdialog, null);

		contentLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);

		titleView = (TextView) view.findViewById(R.id.txt_title);
		titleView.setVisibility(View.GONE);

		messageView = (TextView) view.findViewById(R.id.txt_msg);
		messageView.setVisibility(View.GONE);

		negativeButton = (Button) view.findViewById(R.id.btn_neg);
		negativeButton.setVisibility(View.GONE);

		positiveButton = (Button) view.findViewById(R.id.btn_pos);
		positiveButton.setVisibility(View.GONE);

		dividerView = (ImageView) view.findViewById(R.id.img_line);
		dividerView.setVisibility(View.GONE);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(params);
		return this;
	}

	public AlertDialog setTitle(String title) {
		hasTitle = true;
		// An empty string falls back to a default resource instead of showing a blank title; the
		// message and button setters do the same with their own defaults.
		if ("".equals(title)) {
			titleView.setText(R.string.title);
		} else {
			titleView.setText(title);
		}
		return this;
	}

	public AlertDialog setPositiveButton(String text,
			final android.view.View.OnClickListener listener) {
		hasPositive = true;
		if ("".equals(text)) {
			positiveButton.setText(R.string.sure);
		} else {
			positiveButton.setText(text);
		}
		// The listener is called without a null check, so it must not be null; it runs while the
		// dialog is still showing, and the dialog is dismissed afterwards.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public AlertDialog setMessage(String msg) {
		hasMessage = true;
		if ("".equals(msg)) {
			messageView.setText(R.string.content);
		} else {
			messageView.setText(msg);
		}
		return this;
	}

	public AlertDialog setNegativeButton(String text,
			final android.view.View.OnClickListener listener) {
		hasNegative = true;
		if ("".equals(text)) {
			negativeButton.setText(R.string.cancel);
		} else {
			negativeButton.setText(text);
		}
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * Visibility is worked out here rather than in the setters, so the order in which the setters
	 * were called does not matter.
	 */
	public void show() {
		updateButtons();
		dialog.show();
	}
}
