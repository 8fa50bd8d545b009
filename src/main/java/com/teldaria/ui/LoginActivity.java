/*
 * Shows a login form that fills in stored account details, can log in automatically, and sends the
 * account and password to UserService. On success it stores credentials according to the two check
 * boxes, sets the returned UserID as the JPush alias and opens HomeActivity2. Alias setting always
 * goes through the handler, so the JPush callback can post the same message again after 60 seconds
 * when it reports a timeout. A settings icon opens a dialog that edits the server URL kept in
 * preferences and in the application object. onCreate creates the progress dialog and the service
 * before loadCredentials, because automatic login calls doLogin at once.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.network.UserService;
import com.teldaria.util.CommonUtils;
import com.teldaria.util.DeviceUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.util.ToastUtils;
import com.teldaria.widget.NiftyDialogBuilder;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Set;

/**
 * 登录界面
 */
public class LoginActivity extends MainBaseActivitty implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Used both for log lines and as the request tag passed to login, which onDestroy cancels.
	 */
	private static String logTag = "LoginActivity";

	@ViewInject(R.id.et_account)
	EditText accountEdit;
	@ViewInject(R.id.et_password)
	EditText passwordEdit;
	@ViewInject(R.id.save_pass)
	CheckBox savePassCheck;
	@ViewInject(R.id.automatic_login)
	CheckBox autoLoginCheck;

	UserService apiClient;
	ProgressDialog progressDialog;

	/**
	 * Message code whose obj carries the alias string to register.
	 */
	private static final int SET_JPUSH_ALIAS = 1001;

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread's
	 * looper; both the first alias call and the delayed retries arrive here.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_JPUSH_ALIAS:
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, tagAliasCallback);
				break;
			default:
				Log.e(logTag, "Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * Code 0 is success; 6002 (timeout) retries the same alias after a delay, but only while the
	 * network is available; every other code is only logged.
	 */
	private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				Log.e(logTag, "Set tag and alias success");
				break;
			case 6002:
				Log.e(logTag,
						"Failed to set alias and tags due to timeout. Try again after 60s.");
				if (DeviceUtils.isNetworkAvailable(getApplicationContext())) {
					// 1000 * 60 = 60000 ms, so the retry runs one minute later with the alias that
					// timed out.
					handler.sendMessageDelayed(
							handler.obtainMessage(SET_JPUSH_ALIAS, alias),
							1000 * 60);
				} else {
					Log.e(logTag, "No network");
				}
				break;
			default:
				String logs = "Failed with errorCode = " + code;
				Log.e(logTag, logs);
			}
		}
	};

	/**
	 * The username is always stored; the password is stored only when the box is ticked and is
	 * otherwise overwritten with an empty string, which loadCredentials reads as "not saved".
	 * Called only after a successful login.
	 */
	private void saveCredentials(String username, String pass) {
		if (savePassCheck.isChecked()) {
			PrefsHelper.putString(this, "USERNAME", username);
			PrefsHelper.putString(this, "PASSWORD", pass);
		} else {
			PrefsHelper.putString(this, "USERNAME", username);
			PrefsHelper.putString(this, "PASSWORD", "");
		}

		PrefsHelper.putBoolean(this, "AUTOMATICLOGIN",
				autoLoginCheck.isChecked());
	}

	/**
	 * The check listeners are already set when this runs, so setting the save box to false here
	 * also clears the auto-login box through onCheckedChanged.
	 */
	private void loadCredentials() {
		String username = PrefsHelper.getString(this, "USERNAME", "");
		String pass = PrefsHelper.getString(this, "PASSWORD", "");
		accountEdit.setText(username);
		passwordEdit.setText(pass);
		// a saved password means it was to be saved, so the box shows that
		savePassCheck.setChecked(!TextUtils.isEmpty(pass));
		boolean automatic = PrefsHelper.getBoolean(this, "AUTOMATICLOGIN",
				false);
		// The progress dialog is shown before doLogin because doLogin dismisses it on every exit
		// path, including a blank account or password.
		if (automatic) {
			savePassCheck.setChecked(true);
			autoLoginCheck.setChecked(true);
			progressDialog.show();
			doLogin();
		}
	}

	/**
	 * Prefilled with the current server URL; confirm accepts only a non-empty URL that
	 * CommonUtils.isValidUrl passes, and otherwise keeps the dialog open and shows a toast.
	 */
	private void showServerDialog() {
		final NiftyDialogBuilder dialog = new NiftyDialogBuilder(this,
				R.style.dialog_untran);

		dialog.withTitle(getString(R.string.text_server_set))
				.withTitleColor("#000000")
				.withInputText(TeldariaApplicaiton.getInstance().serverUrl)
				.withDividerColor("#FFFFFF")
				.isCancelableOnTouchOutside(true)
				.withMessageColor("#FFFFFFFF")
				.withDialogColor("#FFFFFF")
				.isCancelable(true)
				.withDuration(700)
				.withButton1Text(getString(R.string.cancel))
				.withButton2Text(getString(R.string.sure))
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}).setButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newUrl = dialog.getInputText();
						if (!TextUtils.isEmpty(newUrl)
								&& CommonUtils.isValidUrl(newUrl)) {
							PrefsHelper.putString(LoginActivity.this,
									"SERVERURL", newUrl);
							TeldariaApplicaiton.getInstance().serverUrl = newUrl;
							dialog.dismiss();
						} else {
							Toast.makeText(LoginActivity.this,
									R.string.text_server_url_error,
									Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
	}

	/**
	 * The caller must show the progress dialog first. A blank trimmed account or password ends
	 * here with a hint toast and no request; e.g. a password of "  " trims to "" and shows the
	 * password hint.
	 */
	private void doLogin() {
		final String account = accountEdit.getText().toString().trim();
		if (CommonUtils.isBlank(account)) {
			progressDialog.dismiss();
			ToastUtils.showToast(context,
					getResources().getString(R.string.hint_login_account));
			return;
		}
		final String password = passwordEdit.getText().toString().trim();
		if (CommonUtils.isBlank(password)) {
			progressDialog.dismiss();
			ToastUtils.showToast(context,
					getResources().getString(R.string.hint_login_password));
			return;
		}

		progressDialog.setMessage(getString(R.string.loading));

		PathMap params = new PathMap();
		params.put("Name", account);
		params.put("Pass", password);
		// UI work in both callbacks goes through runOnUiThread and the alias goes through the
		// handler, so each reaches the main thread whichever thread runs the callback.
		apiClient.login(params, new ResponseCallback() {
			@Override
			public void onSuccess(final PathMap data) {
				// The user record sits under "Item"; its UserID becomes the push alias.
				PathMap user = data.get("Item", PathMap.class);
				handler.sendMessage(handler.obtainMessage(SET_JPUSH_ALIAS,
						user.getString("UserID")));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Stores the trimmed values that were actually sent, and only after the
						// server accepted them.
						saveCredentials(account, password);
						progressDialog.dismiss();
						startActivity(new Intent(LoginActivity.this,
								HomeActivity2.class));
						// Closing the login screen keeps Back on the home screen from returning
						// here.
						finish();
					}
				});
			}

			@Override
			public void onError(PathMap response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						ToastUtils.showToast(context,
								getString(R.string.login_failed));
					}
				});
			}
		}, logTag);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_login;
	}

	/**
	 * Leaves the base class's connectChangeReceiver null, so no connectivity receiver is
	 * registered for this screen.
	 */
	@Override
	protected void setConnectChangeReceiver() {

	}

	@Override
	protected String getDiyTitle() {
		return null;
	}

	/**
	 * Keeps the boxes consistent: clearing "save password" clears auto-login, and ticking
	 * auto-login ticks "save password", so auto-login is only stored together with a saved
	 * password.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.save_pass:
			if (!isChecked) {
				autoLoginCheck.setChecked(false);
			}
			break;
		case R.id.automatic_login:
			if (isChecked) {
				savePassCheck.setChecked(true);
			}
			break;
		}
	}

	/**
	 * Bound by xUtils injection to both the login button and the settings icon.
	 */
	@OnClick({ R.id.btn_login, R.id.seting_img })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			progressDialog.show();
			doLogin();
			break;
		case R.id.seting_img:
			showServerDialog();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the action bar that the base class set up.
		bar.hide();
		progressDialog = new ProgressDialog(context);

		apiClient = new UserService();

		savePassCheck.setOnCheckedChangeListener(this);
		autoLoginCheck.setOnCheckedChangeListener(this);

		loadCredentials();

		// Registers a single-space alias before any login; a successful login sets the alias again
		// to the UserID.
		handler.sendMessage(handler.obtainMessage(SET_JPUSH_ALIAS, " "));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests made with this screen's tag.
		TeldariaApplicaiton.getInstance().cancelAll(logTag);
	}
}
