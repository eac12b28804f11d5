/*
 * Republishes three view IDs from the generated resource class as plain int constants under the
 * names used elsewhere.
 */
package app.resources;

import fendevia.dorsatia.es.relojlaboral.R;

public final class ViewIdConstants {
    public static final int readingContainerId = R.id.id_reading_container;
    public static final int navbarHostId = R.id.id_navbar_host;
    public static final int profileBadgeId = R.id.id_profile_badge;
}
