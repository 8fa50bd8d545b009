/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model): keeps its radius in metres.
 */
package com.google.android.gms.maps.model;

public class Circle {

    private final double radius;

    public Circle(CircleOptions options) {
        radius = options.radius;
    }

    public double getRadius() {
        return radius;
    }
}
