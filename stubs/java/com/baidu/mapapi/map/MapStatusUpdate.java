/*
 * Stand-in for the Baidu Map SDK's MapStatusUpdate (com.baidu.mapapi.map): a move to a centre and
 * zoom, or to the centre of bounds with the largest zoom (3 to 21) that shows them in the map view.
 * Empty bounds leave the status as it was.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    MapStatus apply(MapStatus current, int width, int height) {
        if (bounds == null) {
            return new MapStatus(target, zoom);
        }
        if (bounds.northeast == null) {
            return current;
        }
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        LatLng center = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
        double dx = Projection.x(ne.longitude) - Projection.x(sw.longitude);
        double dy = Projection.y(sw.latitude) - Projection.y(ne.latitude);
        double scale = Math.min(width / (256 * dx), height / (256 * dy));
        return new MapStatus(center, (float) Math.max(3, Math.min(21, Math.log(scale) / Math.log(2))));
    }
}
