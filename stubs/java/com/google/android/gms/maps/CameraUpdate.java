package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Play services' maps CameraUpdate (Play services are not on these machines): where the camera goes. */
public final class CameraUpdate {
    final LatLng target;
    /** NaN keeps the zoom the map has. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
