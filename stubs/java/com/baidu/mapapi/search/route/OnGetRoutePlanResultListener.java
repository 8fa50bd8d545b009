/*
 * Stand-in for the Baidu Search SDK's OnGetRoutePlanResultListener (com.baidu.mapapi.search.route).
 */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

    void onGetWalkingRouteResult(WalkingRouteResult result);

    void onGetDrivingRouteResult(DrivingRouteResult result);

    void onGetBikingRouteResult(BikingRouteResult result);

    void onGetTransitRouteResult(TransitRouteResult result);
}
