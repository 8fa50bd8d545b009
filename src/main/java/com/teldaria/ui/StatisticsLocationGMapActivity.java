/*
 * Shows one location on a Google map screen. onCreate drops the window title, inflates the
 * tracking layout, hides the car icon, adds the Google map view to the root layout and wires the
 * back button to finish. Once the map is ready, showMarkedLocation reads the "markInfo" HashMap
 * extra for "_Latitude" and "_Longitude", places an alarm marker and shows the spot at zoom 15; it
 * runs from onMapReady because it draws on the map.
 */
package com.teldaria.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldaria.R;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;

public class StatisticsLocationGMapActivity extends GoogleMapBaseActivity {

	private RelativeLayout rootLayout;
	private ImageView carIcon;
	private ImageView backButton;
	private TextView titleText;
	
	private double latitude;
	private double longitude;

	private void showMarkedLocation() {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("markInfo");
		
		// A missing key leaves that coordinate at 0.0.
		if (map.containsKey("_Latitude")) {
			latitude = (Double) map.get("_Latitude");
		}

		if (map.containsKey("_Longitude")) {
			longitude = (Double) map.get("_Longitude");
		}
		
		bAddOverlay(latitude, longitude, R.drawable.alarm_marker, null, 0.0f);
		showLocation(latitude, longitude, 15f);
	}

	private void initTitleBar() {
		backButton = (ImageView) this.findViewById(R.id.imag_title_left);
		titleText = (TextView) this.findViewById(R.id.text_title_center);
		backButton.setImageResource(R.drawable.icon_hands);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		titleText.setText(getString(R.string.location));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, or Android rejects the feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 消除标题;
		setContentView(R.layout.activity_tracking);
		rootLayout = (RelativeLayout) this.findViewById(R.id.root_map);
		carIcon = (ImageView) this.findViewById(R.id.xunche);
		carIcon.setVisibility(View.GONE);
		addGoogleMapView(rootLayout);
		initTitleBar();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		showMarkedLocation();
	}
}
