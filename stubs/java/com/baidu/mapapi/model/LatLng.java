/*
 * Stand-in for the Baidu Map SDK's LatLng (com.baidu.mapapi.model): a point in degrees; latitudeE6
 * is the latitude in millionths of a degree.
 */
package com.baidu.mapapi.model;

public class LatLng {

    public final double latitude;
    public final double longitude;
    public final double latitudeE6;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.latitudeE6 = latitude * 1E6;
    }
}
