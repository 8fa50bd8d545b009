/*
 * Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps.model): the values of a
 * Circle to add.
 */
package com.google.android.gms.maps.model;

public class CircleOptions {

    private int fillColor;
    private LatLng center;
    /**
     * Defaults to 0 here; Google Maps' CircleOptions default is 10 pixels.
     */
    private float strokeWidth;
    double radius;
    private boolean visible = true;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
