package fendevia.dorsatia.es.relojlaboral;

import android.location.Location;

/**
 * A location fix with its timestamp and a tag; sent starts false until it is sent.
 */
public class LocationSample {
    long timestamp;
    String tag;
    Location location;
    boolean sent;

    LocationSample(long stamp,  String dbg) {
        tag = dbg;
        timestamp = stamp;
        sent = false;
    }

}
