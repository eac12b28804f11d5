package com.google.android.gms.maps;

/** Stand-in for Play services' maps OnMapReadyCallback (Play services are not on these machines). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
