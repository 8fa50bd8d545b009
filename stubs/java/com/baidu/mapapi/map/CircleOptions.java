/*
 * Stand-in for the Baidu Map SDK's CircleOptions (com.baidu.mapapi.map): the values of a circle to
 * add; the added circle is a plain Overlay, as nothing reads it back.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

    private int fillColor;
    private LatLng center;
    private Stroke stroke;
    private int radius;
    private boolean visible = true;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Overlay();
    }
}
