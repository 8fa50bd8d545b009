/*
 * Stand-in for the route line of the Baidu Search SDK (com.baidu.mapapi.search.route), the base of
 * DrivingRouteLine and WalkingRouteLine: the route's points from start to end.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.Arrays;
import java.util.List;

public class RouteLine {

    private List<LatLng> points;

    /** The straight line from start to end. */
    void span(LatLng start, LatLng end) {
        points = Arrays.asList(start, end);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
