/*
 * Stand-in for the route line of the Baidu Search SDK (com.baidu.mapapi.search.route), the base of
 * DrivingRouteLine and WalkingRouteLine: the route's points from start to end and its length in
 * metres.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Place;

import java.util.Arrays;
import java.util.List;

public class RouteLine {

    private List<LatLng> points;
    private int distance;

    /** The straight line from start to end. */
    void span(LatLng start, LatLng end) {
        points = Arrays.asList(start, end);
        distance = (int) Math.round(Place.distance(start, end));
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getDistance() {
        return distance;
    }
}
