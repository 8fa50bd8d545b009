/*
 * Base for fence-editing screens on a Baidu map. addViewGroup inflates a layout holding a center
 * fence view, mounts the map inside it, adds it to the caller's container and removes the marker
 * click listener. Static helpers turn screen points into coordinates and meters into screen
 * pixels. addCircleOptions places a fence circle overlay.
 */
package com.teldaria.ui;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.R;
import com.teldaria.widget.MapCenterFence;

public class ElectronicShadowBMapActivity extends BaiduMapBaseActivity {
	public MapCenterFence centerShadow;
	private RelativeLayout mapRoot;
	private View shadowView;
	
	private CircleOptions circleOptions;
	
	private void clearMarkerListener() {
		//去除marker的点击事件
		bMap.removeMarkerClickListener(markerClickListener);
	}

	public static LatLng getfromScreenLocation(BaiduMap map,Point point){
		Projection projection = map.getProjection();
		return projection.fromScreenLocation(point);
	}
	
	public void addCircleOptions(LatLng center,float radius){
		// The circle is added hidden. The radius is rounded to whole meters, so 150.6 becomes 151.
		circleOptions = new CircleOptions().fillColor(0xAA00FF00).center(center).stroke(new Stroke(5, 0xAA00FF00)).radius(Math.round(radius)).visible(false);
		bMap.addOverlay(circleOptions);
	}
	
	/**
	 * 像素转换
	 */
	public static float meterToPixels(BaiduMap map, float meters) {
		// latitudeE6 divided by 1E6 gives degrees at the map center. Dividing by the cosine of
		// that latitude scales the equator figure, so at 60° a value of 100 pixels becomes 200.
		double latitude = map.getMapStatus().target.latitudeE6 / 1E6;
		return (float) ((map.getProjection().metersToEquatorPixels(meters)) / Math.cos(Math.toRadians(latitude)));
	}
	
	public void addViewGroup(ViewGroup viewGroup){
		shadowView = getLayoutInflater().inflate(R.layout.electronic_shadow_activity, null);
		mapRoot = (RelativeLayout) shadowView.findViewById(R.id.root_map);
		centerShadow = (MapCenterFence) shadowView.findViewById(R.id.center_shadow);
		// The map is mounted into root_map before the inflated view joins the caller's container.
		rootMapAddView(mapRoot);
		viewGroup.addView(shadowView);
		clearMarkerListener();
	}
	
}
