/*
 * Coordinate helpers for the Google map. isInChina tells whether a point lies in the box around
 * mainland China (latitude 0.8293 to 55.8271, longitude 72.004 to 137.8347), where the map's
 * coordinates are GCJ-02 and must be converted to and from the server's WGS-84.
 */
package com.teldaria.util;

import com.google.android.gms.maps.model.LatLng;

public class CoordinateUtil {

    public static boolean isInChina(LatLng latLng) {
        return latLng.latitude >= 0.8293 && latLng.latitude <= 55.8271
                && latLng.longitude >= 72.004 && latLng.longitude <= 137.8347;
    }
}
