/*
 * Draws one route from a route search on a BaiduMap: the line through the route's points and a
 * marker at each end with the icon given to setMarkerIcon. As both ends carry a marker,
 * OverlayManager's zoomToFit brings the whole route into view. Taps on the route are left to the map.
 */
package com.teldaria.map;

import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.RouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
	private RouteLine route = null;
	private BitmapDescriptor markerIcon = null;
	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}
	public void setData(RouteLine routeLine) {
		this.route = routeLine;
	}
	public void setMarkerIcon(int resId) {
		this.markerIcon = BitmapDescriptorFactory.fromResource(resId);
	}
	@Override
	public List<OverlayOptions> createOverlayOptions() {
		if (this.route == null) {
			return null;
		}
		List<LatLng> points = this.route.getPoints();
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		options.add(new PolylineOptions().width(8).color(Color.BLUE).points(points));
		options.add(new MarkerOptions().icon(this.markerIcon).position(points.get(0)));
		options.add(new MarkerOptions().icon(this.markerIcon).position(points.get(points.size() - 1)));
		return options;
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
	@Override
	public boolean onPolylineClick(Polyline polyline) {
		return false;
	}
}
