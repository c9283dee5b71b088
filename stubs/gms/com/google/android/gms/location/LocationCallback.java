// Stand-in for Google Play services' fused location API: the app's receiver of fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
