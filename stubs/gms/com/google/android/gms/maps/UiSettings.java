// Stand-in for Google Play services' maps API: the map's UI switches, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compass, myLocationButton, rotateGestures;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
}
