package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GeofencingEvent (Play services are not on these machines): reads a geofence
 * transition from the broadcast's extras, put there by whoever sends it: EXTRA_ERROR_CODE (-1 for none),
 * EXTRA_TRANSITION and EXTRA_REQUEST_IDS (a string array of the geofences' ids).
 */
public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.ERROR_CODE";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) triggering.add(() -> id);
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
