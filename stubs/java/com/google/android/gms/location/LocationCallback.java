package com.google.android.gms.location;

/** Stand-in for Play services' LocationCallback (Play services are not on these machines): receives each new fix. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
