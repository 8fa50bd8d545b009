/*
 * Supplies the find-password title to the base activity, returns 0 as its layout, and registers no
 * connectivity receiver.
 */
package com.teldaria.ui;

import com.teldaria.R;

public class ForgetPwdActivity extends MainBaseActivitty {

	@Override
	protected int getContentView() {
		return 0;
	}

	@Override
	protected void setConnectChangeReceiver() {

	}

	@Override
	protected String getDiyTitle() {

		return getResources().getString(R.string.text_title_find_pwd);
	}

}
