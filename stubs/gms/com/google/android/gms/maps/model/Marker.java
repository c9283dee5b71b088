// Stand-in for Google Play services' maps model: a marker on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        // Options are kept, not copied: later edits to them show here, unlike Play services
        // markers.
        this.options = options;
    }

    public LatLng getPosition() { return options.position; }

    public String getTitle() { return options.title; }

    public String getSnippet() { return options.snippet; }

    public BitmapDescriptor getIcon() { return options.icon; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void showInfoWindow() { map.showInfoWindow(this); }

    public void hideInfoWindow() { map.hideInfoWindow(this); }

    public boolean isInfoWindowShown() { return map.isInfoWindowShown(this); }

    public void remove() { map.remove(this); }
}
