/*
 * Stand-in for the route line of the Baidu Search SDK (com.baidu.mapapi.search.route), the base of
 * DrivingRouteLine and WalkingRouteLine: the route's points from start to end, its length in
 * metres and its duration in seconds.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Place;

import java.util.Arrays;
import java.util.List;

public class RouteLine {

    private List<LatLng> points;
    private int distance;
    private int duration;

    /** The straight line from start to end, covered at the given speed in metres per second. */
    void span(LatLng start, LatLng end, double speed) {
        points = Arrays.asList(start, end);
        distance = (int) Math.round(Place.distance(start, end));
        duration = (int) Math.round(distance / speed);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }
}
