// Stand-in for Play services' fused location API, on LocationManager (README).
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location lastLocation;

    LocationResult(Location location) {
        lastLocation = location;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
