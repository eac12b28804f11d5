package fendevia.dorsatia.es.relojlaboral;

/**
 * Seconds worked on one day (yyyy-MM-dd), from the report's reply; InformeAdapter adds them up by day.
 */
class DayTotal {
    String day;
    long total;

    DayTotal(String day, long total) {
        this.day = day;
        this.total = total;
    }
}
