// Stand-in for Google Play services' maps model: a circle on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Keeps only centre and radius; a Play services Circle also keeps stroke width.
 */
public final class Circle {
    private final GoogleMap map;
    private LatLng center;
    private double radius;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() { return center; }

    public double getRadius() { return radius; }

    public void setCenter(LatLng latLng) { center = latLng; }

    public void setRadius(double meters) { radius = meters; }

    public void remove() { map.remove(this); }
}
