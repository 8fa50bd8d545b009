/*
 * Checks CoordinateConverter on one point in Shenzhen. Each forward conversion must move the point
 * a plausible distance, and each inverse conversion must bring it back within 3 metres, in both
 * orders.
 */
package com.teldaria.widget;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.teldaria.widget.CoordinateConverter.LatLngPoint;

public class CoordinateConverterTest {

    private static final LatLngPoint SHENZHEN = new LatLngPoint(22.54, 114.05);

    /**
     * Flat-earth approximation with a 6371 km radius, scaled by the cosine of latitude for
     * longitude. It is accurate enough for the sub-kilometre gaps compared here.
     */
    private static double metres(LatLngPoint a, LatLngPoint b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLng = Math.toRadians(b.lng - a.lng) * Math.cos(Math.toRadians(a.lat));
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    @Test
    public void eachConversionMovesThePointAndItsPairBringsItBack() {
        LatLngPoint gcj = CoordinateConverter.wgsToGcj(SHENZHEN);
        LatLngPoint baidu = CoordinateConverter.gpsToBaidu(SHENZHEN);
        // GCJ-02 lies a few hundred metres off WGS-84 in China, BD-09 further still
        assertTrue(metres(SHENZHEN, gcj) > 200 && metres(SHENZHEN, gcj) < 1000);
        assertTrue(metres(gcj, baidu) > 500 && metres(gcj, baidu) < 1500);
        // Allows a few metres of residue from the round trip, against the hundreds of metres the
        // conversion moved the point.
        assertTrue(metres(SHENZHEN, CoordinateConverter.gcjToWgs(gcj)) < 3);
        assertTrue(metres(SHENZHEN, CoordinateConverter.baiduToGps(baidu)) < 3);
        // and the other way round
        assertTrue(metres(SHENZHEN, CoordinateConverter.wgsToGcj(CoordinateConverter.gcjToWgs(SHENZHEN))) < 3);
        assertTrue(metres(SHENZHEN, CoordinateConverter.gpsToBaidu(CoordinateConverter.baiduToGps(SHENZHEN))) < 3);
    }
}
