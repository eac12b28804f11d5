package fendevia.dorsatia.es.relojlaboral;

/**
 * Stamp record; the constructor sets the string fields that other code reads without null checks
 * to empty strings.
 */
class StampInfo {
    String rawText;
    String date;
    String clock;
    String place;
    String description;
    String comment;
    String id;
    boolean synced;
    String timestamp;
    String type;
    String notes;
    String extra;
    String project;
    boolean active;
    String createdBy;
    String ip;
    String utcTimestamp;

    StampInfo() {
        rawText = "";
        description = "";
        notes = "";
        id = "";
        synced = false;
        type = "";
        extra = "";
        place = "";
        project = "";
        createdBy = "";
    }

    /**
     * Returns the text before the first space, for example "IN 08:00." gives "IN"; empty when
     * there is no space or the text starts with one.
     */
    String firstWord() {
        int f;

        f = rawText.indexOf(" ");
        if (f > 0) return rawText.substring(0, f);
        else return "";
    }

    /**
     * Returns the text between the first space and the first dot after it, for example "IN 08:00."
     * gives "08:00"; with no such dot it returns everything after the space.
     */
    String middlePart() {
        int f, c;

        f = rawText.indexOf(" ");
        if (f > 0) {
            // The first dot after the space, so a dot before the space is not taken.
            c = rawText.indexOf(".", f);
            if (c > 0) {
                return rawText.substring(f+1, c);
            }
            else {
                return rawText.substring(f+1);
            }
        }
        else {
            return "";
        }
    }
}
