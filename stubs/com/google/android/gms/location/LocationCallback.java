// Stand-in for Play services' fused location API, on LocationManager (README).
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;

public abstract class LocationCallback implements LocationListener {
    public void onLocationResult(LocationResult locationResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        onLocationResult(new LocationResult(location));
    }
}
