package backend;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import static backend.Call.tag;

/**
 * Stand-in backend: the user's notes ({@code anotaciones}). POST keeps a note, from a form or from the client's
 * multipart body with its files {@code adjunto0..}, at {@code momento} (yyyy-MM-ddTHH:mm) or now, in the
 * client's {@code tz}; GET lists those whose day is within {@code finicio..ffinal}; DELETE drops one by id.
 */
final class AnotacionesOps {
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AnotacionesOps() {
    }

    static void register() {
        Backend.op("anotaciones", false, c -> {
            switch (c.x.getRequestMethod()) {
                case "POST" -> add(c);
                case "DELETE" -> c.ok(tag("borradas",
                        Backend.store.remove(c.user, "anotaciones", n -> n.get("id").equals(c.get("id"))) ? 1 : 0));
                default -> list(c);
            }
        });
    }

    private static void add(Call c) throws IOException {
        ZoneId zone = c.get("tz").isEmpty() ? ZoneId.systemDefault() : ZoneId.of(c.get("tz"));
        LocalDateTime moment = c.get("momento").isEmpty() ? LocalDateTime.now(zone) : LocalDateTime.parse(c.get("momento"));
        Map<String, String> note = new HashMap<>(Map.of("id", Backend.newId(), "texto", c.get("texto"),
                "momento", moment.format(SHOWN),
                "momento_utc", moment.atZone(zone).withZoneSameInstant(ZoneOffset.UTC).format(SHOWN)));
        int files = c.get("num_adjuntos").isEmpty() ? 0 : Integer.parseInt(c.get("num_adjuntos"));
        for (int i = 0; i < files; i++) {
            Call.Part part = c.files.get("adjunto" + i);
            if (part == null) {
                c.fail("Falta el adjunto " + i);
                return;
            }
            String name = "anotacion_" + note.get("id") + "_" + i + "_" + part.filename().replaceAll("[/\\\\]", "_");
            Backend.store.putFile(c.user, name, part.data());
            note.put("adjunto" + i, name);
        }
        Backend.store.add(c.user, "anotaciones", note);
        c.ok(tag("id", note.get("id")));
    }

    private static void list(Call c) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map<String, String> n : Backend.store.list(c.user, "anotaciones")) {
            String day = n.get("momento").substring(0, 10);
            if (day.compareTo(day(c.get("finicio"))) >= 0 && (c.get("ffinal").isEmpty() || day.compareTo(day(c.get("ffinal"))) <= 0))
                out.append("<entrada>").append(tag("texto", n.get("texto"))).append(tag("momento", n.get("momento")))
                        .append(tag("momento_utc", n.get("momento_utc"))).append(tag("id", n.get("id"))).append("</entrada>");
        }
        c.ok(out.toString());
    }

    /** The day of a bound sent as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. */
    private static String day(String bound) {
        return bound.length() > 10 ? bound.substring(0, 10) : bound;
    }
}
