package fendevia.dorsatia.es.relojlaboral;

/**
 * Seconds the schedule expects on one day (yyyy-MM-dd), from the report's reply.
 */
class DayHours {
    String date;
    String hours;

    DayHours(String date, String hours) {
        this.date = date;
        this.hours = hours;
    }
}
