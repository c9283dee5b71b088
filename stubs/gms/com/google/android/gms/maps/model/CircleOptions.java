// Stand-in for Google Play services' maps model: what a circle is made from.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth;

    public CircleOptions center(LatLng latLng) { center = latLng; return this; }

    public CircleOptions radius(double meters) { radius = meters; return this; }

    public CircleOptions strokeWidth(float width) { strokeWidth = width; return this; }
}
