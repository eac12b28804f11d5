package fendevia.dorsatia.es.relojlaboral;

import java.util.ArrayList;

/**
 * One day or entry in the work schedule; which constructor is used decides which fields are
 * filled.
 */
class WorkDay {
    String startTime;
    String endTime;
    int total;
    String label;
    String name;
    int code;
    String note;
    int count;
    boolean flagged;
    boolean enabled = true;
    ArrayList<TimeSlot> entries;

    /**
     * Time-range form: name, code and note stay unset, and entries is null in every constructor.
     */
    WorkDay(String l, String s,  String e){
        flagged = false;
        enabled = true;
        label = l;
        startTime = s;
        endTime = e;
        total = 0;
    }

    WorkDay(String n, int c, String l, String notas){
        flagged = false;
        enabled = true;
        name = n;
        code = c;
        label = l;
        note = notas;
    }

    /**
     * Same as the four-argument form, except flagged comes from the caller instead of being false.
     */
    WorkDay(String n, int c, String l, String notas, boolean permitir){
        enabled = true;
        name = n;
        code = c;
        label = l;
        note = notas;
        flagged = permitir;
    }
}
