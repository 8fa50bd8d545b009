/*
 * Shows an electronic-fence page in a WebView. loadFence finds the WebView, takes the device id
 * from the intent's "markInfo" map, builds a query URL on ApiConstants.cmdUrl and loads it. The
 * URL carries user.status, the device, language, time-zone offset hours and Bak=0. initWebView
 * then enables JavaScript and sets the screen title from the page title. getDiyTitle returns null,
 * so the title comes only from the page.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.util.ApiConstants;
import com.teldaria.util.CommonUtils;
import com.teldaria.util.DateUtils;

import java.util.HashMap;

/**
 * 绘制电子围栏
 */

@SuppressLint("SetJavaScriptEnabled")
public class WebElectronicFence extends MainBaseActivitty {

	private WebSettings webSettings;
	private int deviceId;
	private String fenceUrl;
	private WebView webView;

	private void initWebView() {
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title is replaced each time a page finishes loading, including later
				// navigations inside the WebView.
				setTitleInfo(view.getTitle());
			}

		});
		webView.setWebChromeClient(new WebChromeClient());
	}

	private void loadFence() {
		webView = (WebView) findViewById(R.id.webview);
		User user = SessionStore.loadUser();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> markInfo = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("markInfo");
		// "id" takes precedence over "Id". If neither key is present, deviceId keeps its int
		// default of 0.
		if (markInfo.containsKey("id")) {
			deviceId = (Integer) markInfo.get("id");
		} else if (markInfo.containsKey("Id")){
			deviceId = (Integer) markInfo.get("Id");
		}
		fenceUrl = (ApiConstants.cmdUrl + "?UserID=" + user.status
				+ "&DeviceID=" + deviceId + "&Language=" + CommonUtils.getLanguage(this)
				+ "&TimeZone=" + DateUtils.getTimeZoneOffsetHours() + "&Bak=0");
		Log.e(">>>>>", fenceUrl);
		webView.loadUrl(fenceUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadFence must run first because it assigns webView, which initWebView dereferences.
		loadFence();
		initWebView();

	}

	@Override
	protected String getDiyTitle() {
		return null;
	}

	@Override
	protected int getContentView() {
		return R.layout.web_fence;
	}

	@Override
	protected void setConnectChangeReceiver() {

	}

}
