package fendevia.dorsatia.es.relojlaboral;

/**
 * Franja horaria de un dia (por ejemplo un permiso por horas): inicio, final y motivo.
 */
class TimeSlot {
    String start;
    String end;
    String label;

    TimeSlot(String start, String end, String label) {
        this.start = start;
        this.end = end;
        this.label = label;
    }
}
