package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest (Play services are not on these machines): the interval and distance
 * that the stand-in FusedLocationProviderClient hands on to the platform LocationManager.
 */
public final class LocationRequest {
    final int priority;
    final long intervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = Math.max(builder.intervalMillis, builder.minUpdateIntervalMillis);
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public static final class Builder {
        int priority = 102; // balanced power and accuracy, unless a priority is given
        long intervalMillis;
        long minUpdateIntervalMillis;
        float minUpdateDistanceMeters;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder(int priority, long intervalMillis) {
            this(intervalMillis);
            this.priority = priority;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            minUpdateIntervalMillis = millis;
            return this;
        }

        /** Batching is not done: fixes are delivered as they come. */
        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        /** The platform provider delivers what it has; there is no waiting for a more accurate fix. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
