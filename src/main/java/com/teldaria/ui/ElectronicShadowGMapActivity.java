/*
 * Google Maps counterpart of the fence-editing base. It uses the same layout with a center fence
 * view and keeps the added circle in mCircle for later changes. Meters become pixels by measuring
 * screen distance around a point instead of a projection call.
 */
package com.teldaria.ui;

import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teldaria.R;
import com.teldaria.widget.MapCenterFence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class ElectronicShadowGMapActivity extends GoogleMapBaseActivity {

	public MapCenterFence centerShadow;
	private RelativeLayout mapRoot;
	private View shadowView;
	
	private CircleOptions circleOptions;
	public Circle mCircle;

	public static LatLng getfromScreenLocation(GoogleMap map,Point point){
		Projection projection = map.getProjection();
		return projection.fromScreenLocation(point);
	}
	
	/**
	 * Measures the ground length of 0.25° of longitude at the point and scales it to the longitude
	 * span of the given meters. Both ends are projected to the screen and their x distance is
	 * returned.
	 * For example, if 0.25° spans 25,000 m and meters is 500, lon is 0.005°.
	 */
	public static int metersToEquatorPixels(GoogleMap map,LatLng center,float meters) {
		Location target1 = new Location("");
		target1.setLatitude(center.latitude);
		target1.setLongitude(center.longitude);
		Location target2 = new Location("");
		target2.setLatitude(center.latitude);
		target2.setLongitude(center.longitude+0.25);
		double dis = target1.distanceTo(target2);
		double lon = 0.25/dis*meters;
		Projection projection = map.getProjection();
		Point p1 = projection.toScreenLocation(center);
		LatLng shifted = new LatLng(center.latitude,center.longitude+lon);
		Point p2 = projection.toScreenLocation(shifted);
		// The absolute value makes the direction irrelevant.
		return Math.abs(p2.x-p1.x);
	}
	
	public void addCircleOptions(LatLng coord,float r){
		// The radius is in meters and the circle is visible at once. The returned Circle is kept
		// so callers can change it later.
		circleOptions = new CircleOptions().fillColor(0xAA00FF00).center(coord).strokeWidth(5f).radius(r).visible(true);
		mCircle = mGoogleMap.addCircle(circleOptions);
	}
	
	public void addViewGroup(ViewGroup viewGroup){
		shadowView = getLayoutInflater().inflate(R.layout.electronic_shadow_activity, null);
		mapRoot = (RelativeLayout) shadowView.findViewById(R.id.root_map);
		centerShadow = (MapCenterFence) shadowView.findViewById(R.id.center_shadow);
		addGoogleMapView(mapRoot);
		viewGroup.addView(shadowView);
	}

	public float meterToPixels(GoogleMap map, float meters) {
		CameraPosition cameraPosition = map.getCameraPosition();
		
		// The width is measured at the camera's latitude, so it needs no further scaling.
		return metersToEquatorPixels(mGoogleMap,cameraPosition.target,meters);
	}
	
}
