/*
 * Registration screen that only supplies its title; it returns 0 as its layout id and leaves the
 * connectivity-receiver hook empty.
 */
package com.teldaria.ui;

import com.teldaria.R;

/**
 * @ClassName: RegisterActivity
 * Description: 注册页面
 */
public class RegisterActivity extends MainBaseActivitty{
	
	
	@Override
	protected int getContentView() {
		return 0;
	}
	
	@Override
	protected void setConnectChangeReceiver() {
		
	}
	
	@Override
	protected String getDiyTitle() {
		return getResources().getString(R.string.text_title_register);
	}
	
	
	
}
