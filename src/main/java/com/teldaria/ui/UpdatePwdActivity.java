/*
 * Lets the logged-in user change their password. The three fields are checked when each one loses
 * focus, and checked again in order when update is pressed. Only if all three pass does
 * UserService.changePassword get the user id, the session's old password, the new password and the
 * token. On success the session user and any saved "PASSWORD" preference take the new value, a
 * toast shows and the screen closes. On error the server's "msg" is toasted.
 */
package com.teldaria.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.network.UserService;
import com.teldaria.util.CommonUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.util.ToastUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;

public class UpdatePwdActivity extends MainBaseActivitty {

	@ViewInject(R.id.et_oldpwd)
	EditText oldPwdInput;
	@ViewInject(R.id.et_newpwd)
	EditText newPwdInput;
	@ViewInject(R.id.et_confirm_newpwd)
	EditText confirmPwdInput;
	

	/**
	 * Cancel closes the screen without a request. Update runs the full validation before anything
	 * is sent.
	 */
	@OnClick({ R.id.btn_update, R.id.btn_cancal })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancal:
			finish();
			break;
		case R.id.btn_update:
			this.submitUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run only when a field loses focus, so a toast appears as the user leaves a bad field.
	 * The boolean result is ignored here.
	 */
	@OnFocusChange({ R.id.et_oldpwd, R.id.et_newpwd, R.id.et_confirm_newpwd })
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {

		case R.id.et_oldpwd: {
			if (!hasFocus) {
				this.checkOldPwd();
			}
		}
			break;
		case R.id.et_newpwd: {
			if (!hasFocus) {
				this.checkNewPwd();
			}
		}
			break;
		case R.id.et_confirm_newpwd: {
			if (!hasFocus) {
				this.checkConfirmPwd();
			}
		}
			break;

		}
	}

	@Override
	protected void setConnectChangeReceiver() {

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_update_pwd;
	}

	@Override
	protected String getDiyTitle() {
		return getResources().getString(R.string.text_title_upd_pwd);
	}

	/**
	 * 检查原始密码
	 */
	private boolean checkOldPwd() {
		// After trimming, an empty entry shows the prompt toast. Otherwise the entry must equal
		// the password held in the session user: with a stored "abc123", typing " abc123 " trims
		// to a match and passes.
		String oldPwdString = oldPwdInput.getText().toString().trim();
		if (CommonUtils.isEmpty(oldPwdString)) {
			ToastUtils.showToast(
					context,
					getResources().getString(R.string.hint_updpwd_oldpwd));
		} else {
			User user = SessionStore.loadUser();
			String pwd = user.password;
			// With no stored password there is nothing to compare against, so this returns false
			// without a toast.
			if (pwd == null) {
				return false;
			}
			if (pwd != null && !pwd.equals(oldPwdString)) {
				ToastUtils
						.showToast(
								context,
								getResources()
										.getString(
												R.string.hint_updpwd_oldpwd_error));

			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查新密码
	 */
	private boolean checkNewPwd() {
		String newPwdString = newPwdInput.getText().toString().trim();
		// Emptiness is tested first, then the CommonUtils.isValidPassword rule. Each failure shows
		// its own toast and returns false.
		if (CommonUtils.isEmpty(newPwdString)) {
			ToastUtils.showToast(
					context,
					getResources().getString(
							R.string.hint_updpwd_newpwd_invaild));

		} else if (!CommonUtils.isValidPassword(newPwdString)) {
			ToastUtils.showToast(context, getResources()
					.getString(R.string.hint_updpwd_newpwd));
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 确认新密码
	 */
	private boolean checkConfirmPwd() {
		// The empty test looks at the new-password field, not the confirm field. The match is
		// exact after trimming: "pass1" and "pass1 " pass, but "pass1" and "Pass1" fail.
		String newPwdString = newPwdInput.getText().toString().trim();
		String confirmPwdString = confirmPwdInput.getText().toString().trim();
		if (CommonUtils.isEmpty(newPwdString)) {
			ToastUtils.showToast(context, getResources()
					.getString(R.string.hint_updpwd_confirmpwd));
		} else if (!confirmPwdString.equals(newPwdString)) {
			ToastUtils
					.showToast(
							context,
							getResources().getString(
									R.string.updpwd_oldpwd_confirm_not_same));
		} else {
			return true;
		}
		return false;

	}

	/**
	 * 提交修改请求
	 */
	private void submitUpdate() {
		// The && chain short-circuits, so checking stops at the first failing field and at most
		// one toast is shown.
		boolean isPass = this.checkOldPwd() && this.checkNewPwd()
				&& this.checkConfirmPwd();
		if (isPass) {
			UserService userService = new UserService();
			ResponseCallback callback = new ResponseCallback() {

				@Override
				public void onSuccess(final PathMap result) {
					// Toasts, field reads and finish() are run through runOnUiThread because they
					// belong on the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// the new password is the session's from now on, and the saved one if any
							User user = SessionStore.loadUser();
							user.password = newPwdInput.getText().toString().trim();
							SessionStore.saveUser(user);
							// The preference is rewritten only if a password was already saved
							// there, so a user who never saved one stays unsaved.
							if (!TextUtils.isEmpty(PrefsHelper.getString(context, "PASSWORD", ""))) {
								PrefsHelper.putString(context, "PASSWORD", user.password);
							}
							ToastUtils
									.showToast(
											context,
											getResources()
													.getString(R.string.hint_updpwd_succ));
							finish();
						}
					});

				}

				@Override
				public void onError(final PathMap pathMap) {
					// The server's message is shown as-is. The screen stays open so the user can
					// retry.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtils.showToast(context,
									pathMap.getString("msg"));
						}
					});

				}

			};

			PathMap params = new PathMap();
			User user = SessionStore.loadUser();
			params.put("UserID", user.userId);
			// The old password comes from the session rather than the field; checkOldPwd has
			// already required that the two match after trimming.
			params.put("OldPass", user.password);
			params.put("NewPass", newPwdInput.getText().toString().trim());
			params.put("Token", user.token);
			userService.changePassword(params, callback, TAG);
		}
	}

}
