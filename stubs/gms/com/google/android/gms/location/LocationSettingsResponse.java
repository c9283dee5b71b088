// Stand-in for Google Play services' location settings API: a successful check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
