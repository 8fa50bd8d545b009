/*
 * Launch screen that chooses the map type and then routes to the pattern lock or to login.
 * onCreate either maps the saved _KEY_MAP choice to OptionLists.mapTypeIndex or, when
 * _IS_UPDATE_MAP is unset, picks the first map option for a language ending in zh and the second
 * elsewhere when Play services are available, storing the choice. On each onResume it waits 500
 * ms, asks for location, storage and phone-state permissions on API 23 and above, and then
 * goToNextPage waits another second before opening the next screen and finishing.
 */
package com.teldaria.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.util.DeviceUtils;
import com.teldaria.util.CommonUtils;
import com.teldaria.util.PrefsHelper;

import java.util.List;

public class LanucherActivity extends BaseActivity {
	public String mapType; // 根据语言来确定地图切换
	Handler delayHandler = new Handler();

	/**
	 * If _KEY_PHOTO_LOCK is 1, opens LocusActivity with ISOPENLOCK 4, which checks the pattern and
	 * then opens login, and resets SAVELOCUSTYPE to 0. Any other value, including the default 2,
	 * goes straight to LoginActivity.
	 */
	private void goToNextPage() {
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				String lockState = PrefsHelper.getString(
						getApplicationContext(), "_KEY_PHOTO_LOCK", "2");
				if (lockState.equals("1")) {
					Intent intent = new Intent(LanucherActivity.this,
							LocusActivity.class);
					intent.putExtra("ISOPENLOCK", "4");
					startActivity(intent);
					PrefsHelper.putInt(getApplicationContext(),
							"SAVELOCUSTYPE", 0);

				} else {
					startActivity(new Intent(LanucherActivity.this,
							LoginActivity.class));
				}
				finish();
			}
		}, 1000L);
	}

	/**
	 * Both onAllGranted and onSomeDenied lead to goToNextPage, so the next screen is reached
	 * whichever one checkPermissions calls; onGranted and onDenied do nothing.
	 */
	private void checkPermissionsAndGoOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions(new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE }, new ListCallback() {

				@Override
				public void onAllGranted() {
					goToNextPage();
				}

				@Override
				public void onGranted(List<String> items) {
				}

				@Override
				public void onSomeDenied() {
					goToNextPage();
				}

				@Override
				public void onDenied(List<String> items) {
				}
			});
		} else {
			goToNextPage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_launcher);
		// A saved value that matches neither map string leaves mapTypeIndex unchanged.
		if (PrefsHelper.getBoolean(LanucherActivity.this,
				"_IS_UPDATE_MAP", false)) {
			mapType = PrefsHelper.getString(LanucherActivity.this,
					"_KEY_MAP", getString(R.string.text_baidu_map));

			if (mapType.equals(getString(R.string.text_baidu_map))) {
				OptionLists.mapTypeIndex = 0;
			} else if (mapType.equals(getString(R.string.text_google_map))) {
				OptionLists.mapTypeIndex = 1;
			}

		} else {
			String language = CommonUtils.getLanguage(this);
			if (language.endsWith("zh")) {
				PrefsHelper.putString(LanucherActivity.this, "_KEY_MAP",
						getString(R.string.text_baidu_map));
				OptionLists.mapTypeIndex = 0;
			} else {
				if (DeviceUtils.checkPlayServices(this)) {
					PrefsHelper.putString(LanucherActivity.this,
							"_KEY_MAP", getString(R.string.text_google_map));
					OptionLists.mapTypeIndex = 1;
				} else {
					PrefsHelper.putString(LanucherActivity.this,
							"_KEY_MAP", getString(R.string.text_baidu_map));
					OptionLists.mapTypeIndex = 0;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);

		// This 500 ms delay plus the second in goToNextPage keep this screen up for at least 1.5
		// s. Because it runs on every resume, coming back here restarts the sequence.
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkPermissionsAndGoOn();
			}
		}, 500L);
	}
}
