/*
 * Draws a walking route the way DrivingRouteOverlay draws a driving one.
 */
package com.teldaria.map;

import com.baidu.mapapi.map.BaiduMap;

public class WalkingRouteOverlay extends DrivingRouteOverlay {
	public WalkingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}
}
