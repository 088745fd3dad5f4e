// Stand-in for Play services' fused location API, on LocationManager (README).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // The LocationRequest is ignored here: updates come only from the GPS provider, with no
        // minimum time or distance, unlike Play services, which paces updates by the request's
        // interval and priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, callback, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        locationManager.removeUpdates(callback);
    }
}
