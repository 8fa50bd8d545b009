/*
 * Base activity that installs a custom action bar view, routes clicks on its title and side
 * controls to overridable hooks, then sets the subclass layout and runs xUtils view injection. In
 * onCreate the order is action bar setup, setContentView with getContentView(), ViewUtils.inject,
 * then context and TAG, so subclasses can use injected views and context only after super.onCreate
 * returns. A receiver placed in connectChangeReceiver before super.onCreate is registered for
 * connectivity broadcasts there and unregistered in onDestroy. finish runs the finishPre hook
 * first.
 */
package com.teldaria.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldaria.R;
import com.lidroid.xutils.ViewUtils;

/**
 * 该类是activity的基类，封装好基本的Action Bar视图，
 * 提供重载函数设置Action Bar的title和右边按钮的选择事件等
 */
public abstract class MainBaseActivitty extends FragmentActivity {
	/**
	 * Static, so it is shared by all activities and holds the simple class name of the one created
	 * most recently.
	 */
	public static String TAG; // 日志Tag
	// ActionBar中的控件
	protected ActionBar bar;
	protected RelativeLayout actionbarLayout;
	protected TextView textCenter;
	protected TextView textTitleRight;
	protected ImageView imagTitleLeft;
	protected ImageView imagTitleRight;
	/**
	 * Set in onCreate after injection; null until then.
	 */
	protected Context context; // 上下文
	protected BroadcastReceiver connectChangeReceiver = null; // 网络连接状态改变广播接收器

	protected abstract String getDiyTitle();

	protected abstract int getContentView();

	protected abstract void setConnectChangeReceiver();

	/**
	 * Runs inside finish just before the activity closes; empty by default.
	 */
	protected void finishPre() {

	}

	@Override
	public void finish() {
		finishPre();
		super.finish();
	}

	protected int getIcon() {
		return R.drawable.icon_hands;
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		bar = getActionBar();
		if (null != bar) {
			// 返回箭头可操作
			bar.setDisplayHomeAsUpEnabled(true);
			// 显示自定义样式
			bar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setCustomView(R.layout.actionbar_mytitle_theme);
			// Runs before setContentView, so the view lookups in setTitleInfo find controls inside
			// the custom action bar view; the activity label is used as the title.
			setTitleInfo(getTitle().toString());
		}
	}

	/**
	 * 设置ActionBar的显示内容
	 */
	protected void setTitleInfo(String title) {
		actionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_Layout);
		// 中间文本框
		textCenter = (TextView) findViewById(R.id.text_title_center);
		if (!TextUtils.isEmpty(title)) {
			textCenter.setText(title);
		}
		// 左边图标
		imagTitleLeft = (ImageView) findViewById(R.id.imag_title_left);
		imagTitleLeft.setImageResource(R.drawable.icon_hands);
		imagTitleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTitleLeftImg();
			}
		});

		// 右边图标
		imagTitleRight = (ImageView) findViewById(R.id.imag_title_right);
		imagTitleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setTitleRightImg();
			}
		});

		textCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTitleCenterText();
			}
		});
		// 右边文本框
		textTitleRight = (TextView) findViewById(R.id.text_title_right);
		textTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitleRightText();
			}
		});
	}

	/**
	 * Default left-icon action closes the activity through finish, which also runs finishPre.
	 */
	protected void setTitleLeftImg() {
		finish();
	}

	protected void setTitleRightImg() {
	}

	protected void setTitleRightText() {

	}

	protected void setTitleCenterText() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化ActionBar
		initActionBar();

		// Injection must follow setContentView so the @ViewInject fields resolve against the
		// subclass layout.
		setContentView(getContentView());
		ViewUtils.inject(this);
		context = this;
		TAG = getClass().getSimpleName();
		// Registered only when a subclass filled the field before this point; onDestroy checks the
		// same field before unregistering.
		if (null != connectChangeReceiver) {
			// 注册网络连接状态改变广播
			IntentFilter actionFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectChangeReceiver, actionFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != connectChangeReceiver) {
			unregisterReceiver(connectChangeReceiver);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
