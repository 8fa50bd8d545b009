/*
 * Shows the session user's name and login name, with two actions. One opens UpdatePwdActivity. The
 * other switches account: it clears the session and restarts at LoginActivity in a fresh task.
 */
package com.teldaria.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class UserInfoActivity extends MainBaseActivitty {

	@ViewInject(R.id.tv_name_text)
	TextView nameLabel;

	@ViewInject(R.id.tv_name)
	TextView nameText;

	@ViewInject(R.id.tv_account_text)
	TextView accountLabel;

	@ViewInject(R.id.tv_account)
	TextView accountText;

	@OnClick({ R.id.ll_upd_pwd, R.id.btn_change_account })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_account:
			logout();
			break;
		case R.id.ll_upd_pwd:
			openUpdatePwd();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		// The labels are built from string resources with a colon appended.
		nameLabel.setText(res.getString(R.string.text_name) + ":");
		accountLabel.setText(res.getString(R.string.text_account) + ":");
		// The session user is read once per creation, so a change made on another screen shows
		// only when this activity is recreated.
		User user = SessionStore.loadUser();
		nameText.setText(user.username);
		accountText.setText(user.loginName);

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_userinfo;
	}

	@Override
	protected String getDiyTitle() {
		return getResources().getString(R.string.text_title_account_info);
	}

	@Override
	protected void setConnectChangeReceiver() {

	}

	private void logout() {
		// The session is cleared before the login screen starts, so nothing from the old account
		// is left for it to read.
		SessionStore.clearUser();

		// a new task without the session's screens, so back on the login screen leaves the app
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void openUpdatePwd() {
		startActivity(new Intent(context, UpdatePwdActivity.class));
	}

}
