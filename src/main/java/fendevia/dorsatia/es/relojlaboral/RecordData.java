package fendevia.dorsatia.es.relojlaboral;

/**
 * Generic list record; the no-argument and date/time constructors leave the other strings null.
 */
class RecordData{
    int count;
    String title;
    String subtitle;
    String date;
    String time;
    String location;
    String notes;
    String extra;
    String tag;
    String summary;
    int priority;
    boolean flagged;
    boolean done = false;

    RecordData(String t, String s, String d, int p, boolean f, String m){
        title = t;
        subtitle = s;
        summary = d;
        priority = p;
        flagged = f;
        // Note that the d argument goes to summary and m goes to date.
        date = m;
        time = "";
        location = "";
        notes = "";
        extra = "";
        tag = "";
        count = 0;
        done = false;
    }

    RecordData() {
        done = false;
    }

    RecordData(String fecha, String hora) {
        date = fecha;
        time = hora;
        done = false;
    }
}
