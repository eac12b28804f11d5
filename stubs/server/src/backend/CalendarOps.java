package backend;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

import static backend.Call.tag;

/**
 * Stand-in backend: schedule, holidays and hours balance (horarios, vacaciones, horas); AnotacionesOps lists the
 * notes. The schedule is the user's "horario" records (idia 0 = Monday, inicio, final, descanso in seconds), the
 * holidays its "vacaciones", "solicitud" and "dia_custom" records, punches its "fichajes" (momento, entrada=t|f)
 * and notes its "anotaciones" (momento, texto, id).
 */
final class CalendarOps {
    private static final DateTimeFormatter MOMENT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private CalendarOps() {
    }

    static void register() {
        Backend.op("horarios", false, CalendarOps::schedule);
        Backend.op("vacaciones", false, c -> c.ok(records(c, "dia_custom", "dia_custom") + records(c, "solicitud", "solicitud")
                + records(c, "vacaciones", "entrada")));
        Backend.op("horas", false, CalendarOps::balance);
    }

    /** The weekly schedule laid out over the days asked (dias, from today), and the seconds due. */
    private static void schedule(Call c) throws IOException {
        StringBuilder s = new StringBuilder();
        LocalDate today = LocalDate.now();
        int days = c.get("dias").isEmpty() ? 7 : Integer.parseInt(c.get("dias"));
        for (LocalDate d = today; d.isBefore(today.plusDays(days)); d = d.plusDays(1))
            for (Map<String, String> h : shifts(c.user, d))
                s.append("<entrada>").append(tag("idia", h.get("idia"))).append(tag("dia", d)).append(tag("fecha", d))
                        .append(tag("inicio", h.get("inicio"))).append(tag("final", h.get("final")))
                        .append(tag("descanso", h.get("descanso"))).append(tag("rep_dias", 7)).append("</entrada>");
        for (String flag : List.of("mostrar_horas_extra", "auto_terminar", "horario_estricto"))
            s.append(tag(flag, c.user.fields.getOrDefault(flag, "f")));
        if (!c.get("dame_segundos_a_cumplir").isEmpty())
            s.append("<segundos_a_cumplir>").append(tag("hoy", due(c.user, today, today)))
                    .append(tag("semana", due(c.user, today.with(DayOfWeek.MONDAY), today.with(DayOfWeek.SUNDAY))))
                    .append(tag("mes", due(c.user, today.withDayOfMonth(1), today.with(TemporalAdjusters.lastDayOfMonth()))))
                    .append("</segundos_a_cumplir>");
        c.ok(s.toString());
    }

    /**
     * Scheduled, worked, ordinary and extra seconds from finicio to ffinal (yyyy-MM-dd). When the company shows
     * extra hours, the time worked beyond a day's schedule is extra; otherwise all of it is ordinary.
     */
    private static void balance(Call c) throws IOException {
        LocalDate from = LocalDate.parse(c.get("finicio")), to = LocalDate.parse(c.get("ffinal"));
        boolean showExtra = "t".equals(c.user.fields.get("mostrar_horas_extra"));
        long scheduled = 0, worked = 0, extra = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            long s = due(c.user, d, d), w = worked(c.user, d);
            scheduled += s;
            worked += w;
            extra += showExtra ? Math.max(0, w - s) : 0;
        }
        c.ok(tag("trabajadas", worked) + tag("ordinarias", worked - extra) + tag("extra", extra)
                + tag("establecidas", scheduled) + tag("compensadas", 0) + tag("compensar_horas_extra", "f")
                + tag("nombre_horas_extra", c.user.fields.getOrDefault("nombre_horas_extra", "")));
    }

    static List<Map<String, String>> shifts(Store.User u, LocalDate d) {
        String idia = String.valueOf(d.getDayOfWeek().getValue() - 1);
        return Backend.store.list(u, "horario").stream().filter(h -> idia.equals(h.get("idia"))).toList();
    }

    /** Seconds scheduled from one day to another, both included, less the rests. */
    static long due(Store.User u, LocalDate from, LocalDate to) {
        long s = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
            for (Map<String, String> h : shifts(u, d))
                s += ChronoUnit.SECONDS.between(LocalTime.parse(h.get("inicio")), LocalTime.parse(h.get("final")))
                        - Long.parseLong(h.getOrDefault("descanso", "0"));
        return s;
    }

    /** Seconds between each clock-in of the day and the clock-out after it. */
    static long worked(Store.User u, LocalDate d) {
        long s = 0;
        LocalDateTime in = null;
        for (Map<String, String> p : Backend.store.list(u, "fichajes")) {
            LocalDateTime at = LocalDateTime.parse(p.get("momento"), MOMENT);
            if (!at.toLocalDate().equals(d))
                continue;
            if ("t".equals(p.get("entrada")))
                in = at;
            else if (in != null) {
                s += ChronoUnit.SECONDS.between(in, at);
                in = null;
            }
        }
        return s;
    }

    private static String records(Call c, String list, String element) {
        StringBuilder s = new StringBuilder();
        for (Map<String, String> r : Backend.store.list(c.user, list))
            s.append(record(element, r));
        return s.toString();
    }

    private static String record(String element, Map<String, String> r) {
        StringBuilder s = new StringBuilder("<" + element + ">");
        r.forEach((k, v) -> s.append(tag(k, v)));
        return s.append("</").append(element).append(">").toString();
    }
}
