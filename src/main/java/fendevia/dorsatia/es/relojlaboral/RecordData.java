package fendevia.dorsatia.es.relojlaboral;

/**
 * One entry of the schedule list; the no-argument and rest/date constructors leave the other strings null.
 */
class RecordData{
    int repeatDays;
    String start;
    String end;
    String rest;
    String date;
    String location;
    String notes;
    String name;
    String color;
    String day;
    int weekDay;
    boolean temporal;
    boolean done = false;

    RecordData(String entrada, String salida, String dia, int idia, boolean temp, String descanso){
        start = entrada;
        end = salida;
        day = dia;
        weekDay = idia;
        temporal = temp;
        // day is the entry's "dia" for a regular entry and its "fecha" for a temporal one.
        rest = descanso;
        date = "";
        location = "";
        notes = "";
        name = "";
        color = "";
        repeatDays = 0;
        done = false;
    }

    RecordData() {
        done = false;
    }

    RecordData(String descanso, String fecha) {
        rest = descanso;
        date = fecha;
        done = false;
    }
}
