package fendevia.dorsatia.es.relojlaboral;

/**
 * Seconds of rest counted on one day (yyyy-MM-dd), from the report's reply.
 */
class DayRest {
    String date;
    String rest;

    DayRest(String date, String rest) {
        this.date = date;
        this.rest = rest;
    }
}
