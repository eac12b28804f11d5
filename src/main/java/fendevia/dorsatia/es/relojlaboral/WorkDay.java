package fendevia.dorsatia.es.relojlaboral;

import java.util.ArrayList;

/**
 * One day or entry in the work schedule; which constructor is used decides which fields are
 * filled.
 */
class WorkDay {
    String customName;
    String customColor;
    int days;
    String label;
    String date;
    int siguientes;
    String typeId;
    int color;
    boolean requested;
    boolean wholeDay = true;
    ArrayList<TimeSlot> entries;

    /**
     * Company day type form (type, name and colour): date, siguientes and typeId stay unset, and
     * entries is null in every constructor.
     */
    WorkDay(String l, String n,  String c){
        requested = false;
        wholeDay = true;
        label = l;
        customName = n;
        customColor = c;
        days = 0;
    }

    WorkDay(String d, int s, String l, String itipo){
        requested = false;
        wholeDay = true;
        date = d;
        siguientes = s;
        label = l;
        typeId = itipo;
    }

    /**
     * Same as the four-argument form, except requested comes from the caller instead of being false.
     */
    WorkDay(String d, int s, String l, String itipo, boolean solicitud){
        wholeDay = true;
        date = d;
        siguientes = s;
        label = l;
        typeId = itipo;
        requested = solicitud;
    }
}
