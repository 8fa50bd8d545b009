/*
 * Converts points between the three datums the maps use: WGS-84 (GPS, what the server stores),
 * GCJ-02 (Google and other maps inside China) and BD-09 (Baidu maps). wgsToGcj applies the GCJ-02
 * offset; gcjToWgs inverts it by iteration. BD-09 is GCJ-02 shifted once more, so baiduToGps and
 * gpsToBaidu pass through GCJ-02. The conversions apply everywhere: callers decide where they are
 * needed.
 */
package com.teldaria.widget;

public class CoordinateConverter {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /** A latitude/longitude pair in degrees. */
    public static class LatLngPoint {
        public final double lat;
        public final double lng;

        public LatLngPoint(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** BD-09 (Baidu map) to WGS-84 (GPS). */
    public static LatLngPoint baiduToGps(LatLngPoint p) {
        return gcjToWgs(baiduToGcj(p));
    }

    /** WGS-84 (GPS) to BD-09 (Baidu map). */
    public static LatLngPoint gpsToBaidu(LatLngPoint p) {
        return gcjToBaidu(wgsToGcj(p));
    }

    /** WGS-84 to GCJ-02. */
    public static LatLngPoint wgsToGcj(LatLngPoint p) {
        double x = p.lng - 105.0;
        double y = p.lat - 35.0;
        double dLat = transformLat(x, y);
        double dLng = transformLng(x, y);
        double radLat = p.lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLngPoint(p.lat + dLat, p.lng + dLng);
    }

    /** GCJ-02 to WGS-84: finds the WGS point whose GCJ-02 image is the given point. */
    public static LatLngPoint gcjToWgs(LatLngPoint p) {
        double lat = p.lat;
        double lng = p.lng;
        for (int i = 0; i < 10; i++) {
            LatLngPoint g = wgsToGcj(new LatLngPoint(lat, lng));
            lat -= g.lat - p.lat;
            lng -= g.lng - p.lng;
        }
        return new LatLngPoint(lat, lng);
    }

    private static LatLngPoint baiduToGcj(LatLngPoint p) {
        double x = p.lng - 0.0065;
        double y = p.lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLngPoint(z * Math.sin(theta), z * Math.cos(theta));
    }

    private static LatLngPoint gcjToBaidu(LatLngPoint p) {
        double x = p.lng;
        double y = p.lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLngPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
