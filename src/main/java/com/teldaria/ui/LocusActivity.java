/*
 * Pattern lock whose behaviour depends on the ISOPENLOCK extra. Mode 1 stores a new pattern once
 * it is entered twice the same, mode 2 clears the saved pattern after a correct entry, mode 3 just
 * checks it, and mode 4 checks it and then opens login. The pattern is kept as a string under
 * _KEY_GRAPHICS_PASSWORD. Back is consumed, so the relogin dialog is the other way out; it sets an
 * empty push alias and clears the session and preferences.
 */
package com.teldaria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.util.DeviceUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.widget.AlertDialog;
import com.teldaria.widget.LocusPassView;

import java.util.Set;

public class LocusActivity extends MainBaseActivitty implements View.OnClickListener {
	private TextView forgetPassText, promptText;

	/**
	 * First entry in mode 1, held until the confirming entry; null or empty means the next pattern
	 * counts as a first entry.
	 */
	private String firstPassword = null;

	/**
	 * The ISOPENLOCK extra and the stored pattern, both read once in onCreate.
	 */
	private String lockType, savedPassword;

	/******************************** 注销账户事件 **************************************/
	private Handler aliasHandler = new Handler() {
		// Message 1001 carries an alias string and passes it to JPush with no tags; aliasCallback
		// reposts the same message after a timeout.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				Log.d(TAG, "Set alias in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, aliasCallback);
				break;

			default:
				Log.e(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * Code 0 is logged as success. Code 6002 is treated as a timeout and retried after 60 s, but
	 * only while the network is available. Any other code is only logged.
	 */
	private final TagAliasCallback aliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.e(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.e(TAG, logs);
				if (DeviceUtils.isNetworkAvailable(getApplicationContext())) {
					aliasHandler.sendMessageDelayed(aliasHandler
							.obtainMessage(1001, alias),
							1000 * 60);
				} else {
					Log.e(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}

		}

	};

	@Override
	protected int getContentView() {
		return R.layout.activity_locus;
	}

	private void initLockView() {
		LocusPassView mLocusPassWordView = (LocusPassView) findViewById(R.id.locusview);
		forgetPassText = (TextView) findViewById(R.id.forget_pass);
		promptText = (TextView) findViewById(R.id.prompt_lock_text);
		// In mode 1, a mismatched confirmation keeps firstPassword, so the next pattern is
		// compared against it again until forgetPass resets it.
		mLocusPassWordView.setOnCompleteListener(new LocusPassView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				if (lockType.equals("1")) {
					if (TextUtils.isEmpty(firstPassword)) {
						firstPassword = mPassword;
						promptText.setText(R.string.please_confirm_password);
					} else {
						if (!firstPassword.equals(mPassword)) {
							promptText.setText(R.string.password_error);
							Toast.makeText(LocusActivity.this,
									R.string.password_error,
									Toast.LENGTH_SHORT).show();
						} else {
							PrefsHelper.putString(LocusActivity.this,
									"_KEY_GRAPHICS_PASSWORD", mPassword);
							firstPassword = null;
							finish();
						}
					}
				} else if (lockType.equals("2")) {
					// An empty stored value never matches, so with no saved pattern modes 2, 3 and
					// 4 can only report an error.
					if (!TextUtils.isEmpty(savedPassword)
							&& savedPassword.equals(mPassword)) {
						// Mode 2 removes the lock by storing an empty pattern.
						PrefsHelper.putString(LocusActivity.this,
								"_KEY_GRAPHICS_PASSWORD", "");
						finish();
					} else {
						promptText.setText(R.string.password_error);
						Toast.makeText(LocusActivity.this,
								R.string.password_error, Toast.LENGTH_SHORT)
								.show();
					}
				} else if (lockType.equals("3")) {
					if (!TextUtils.isEmpty(savedPassword)
							&& savedPassword.equals(mPassword)) {
						finish();
					} else {
						promptText.setText(R.string.password_error);
						Toast.makeText(LocusActivity.this,
								R.string.password_error, Toast.LENGTH_SHORT)
								.show();
					}
				} else if (lockType.equals("4")) {
					if (!TextUtils.isEmpty(savedPassword)
							&& savedPassword.equals(mPassword)) {
						startActivity(new Intent(LocusActivity.this,
								LoginActivity.class));
						finish();
					} else {
						promptText.setText(R.string.password_error);
						Toast.makeText(LocusActivity.this,
								R.string.password_error, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		forgetPassText.setOnClickListener(this);
	}


	private void readLockType() {
		lockType = getIntent().getStringExtra("ISOPENLOCK");
		savedPassword = PrefsHelper.getString(LocusActivity.this,
				"_KEY_GRAPHICS_PASSWORD", "");	
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// readLockType must run before initLockView, whose listener and onClick read lockType.
		bar.hide();
		readLockType();
		initLockView();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so back cannot dismiss the lock.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected String getDiyTitle() {
		return null;
	}

	/**
	 * The forget link restarts mode 1 by dropping the first entry and offers relogin in modes 2,
	 * 3 and 4.
	 */
	@Override
	public void onClick(View v) {
		if (lockType.equals("1")) {
			if (!TextUtils.isEmpty(firstPassword)) {
				firstPassword = null;
			}
			promptText.setText(R.string.password);
		} else if (lockType.equals("2") || lockType.equals("3") || lockType.equals("4")) {
			showReloginDialog();
		}
	}


	private void showReloginDialog() {	
		new AlertDialog(LocusActivity.this)
				.build()
				.setTitle(
						getString(R.string.when_relogin_you_can_reset_the_password))
				.setPositiveButton(getString(R.string.relogin),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Message 1001 with an empty alias is queued before the session
								// and preferences are cleared.
								aliasHandler.sendMessage(aliasHandler
										.obtainMessage(1001,
												""));
								SessionStore.clearUser();

								clearUserSettings();
								Intent mIntent = new Intent(
										LocusActivity.this,
										LoginActivity.class);
								// NEW_TASK with CLEAR_TASK removes every activity in the task, so
								// login starts a fresh task.
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(mIntent);
								finish();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();

	}

	/**
	 * 注销账户，恢复默认设置
	 */
	private void clearUserSettings() {
		// USERNAME and _KEY_MAP are read before clear and written back after it, so the login
		// name and map choice survive whatever clear removes.
		String username = PrefsHelper.getString(LocusActivity.this,
				"USERNAME", "");
		String map = PrefsHelper.getString(LocusActivity.this, "_KEY_MAP",
				getString(R.string.text_baidu_map));
		PrefsHelper.clear();
		PrefsHelper.putString(LocusActivity.this, "USERNAME", username);
		PrefsHelper.putString(LocusActivity.this, "_KEY_MAP", map);
	}

	@Override
	protected void setConnectChangeReceiver() {
	}
}
