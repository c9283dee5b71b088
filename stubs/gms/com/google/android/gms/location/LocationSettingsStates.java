// Stand-in for Google Play services' location settings API: which providers can be used. In a
// settings-resolution answer the providers come as the boolean extras named below.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {
    public static final String EXTRA_GPS_USABLE = "com.google.android.gms.location.GPS_USABLE";
    public static final String EXTRA_NETWORK_USABLE = "com.google.android.gms.location.NETWORK_USABLE";

    private final boolean gpsUsable, networkUsable;

    private LocationSettingsStates(boolean gpsUsable, boolean networkUsable) {
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        if (intent == null) return new LocationSettingsStates(false, false);
        return new LocationSettingsStates(intent.getBooleanExtra(EXTRA_GPS_USABLE, false),
                intent.getBooleanExtra(EXTRA_NETWORK_USABLE, false));
    }

    public boolean isLocationUsable() { return gpsUsable || networkUsable; }
}
