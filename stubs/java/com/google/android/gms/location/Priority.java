package com.google.android.gms.location;

/** Stand-in for Play services' location Priority (Play services are not on these machines): the one value the app uses. */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
