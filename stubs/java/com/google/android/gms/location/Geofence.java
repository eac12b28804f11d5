package com.google.android.gms.location;

/** Stand-in for Play services' Geofence (Play services are not on these machines): an area's id and the transitions. */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();
}
