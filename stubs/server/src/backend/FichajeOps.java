package backend;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Call.tag;

/**
 * Stand-in backend: punches and what goes with them. A punch (POST registro) is a record of the user's "fichajes"
 * list: {@code momento} (server time, less the {@code delay} of a punch sent late), {@code entrada} (t in, f out)
 * and the values the app sent (location, project, QR, device...). The extra reports (geoqr: a location while
 * working, a read QR) go to the list "geoqr". Projects are the user's "proyecto" records.
 */
final class FichajeOps {
    static final DateTimeFormatter MOMENTO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Values of every request that say nothing about the punch. */
    private static final Set<String> PLAIN = Set.of("usuario", "source", "version", "idioma", "descansos");

    private FichajeOps() {
    }

    static void register() {
        Backend.op("POST registro", false, FichajeOps::punch);
        Backend.op("geoqr", false, c -> {
            Backend.store.add(c.user, "geoqr", record(c));
            c.ok("");
        });
        Backend.op("proyectos", false, FichajeOps::projects);
    }

    /** The values sent, with the server's moment, moved back by the delay of a punch kept offline. */
    private static Map<String, String> record(Call c) {
        Map<String, String> r = new LinkedHashMap<>();
        long delay = c.get("delay").isEmpty() ? 0 : Long.parseLong(c.get("delay"));
        r.put("momento", LocalDateTime.now().minusSeconds(delay).format(MOMENTO));
        c.params.forEach((k, v) -> {
            if (!PLAIN.contains(k))
                r.put(k, v);
        });
        return r;
    }

    /** In or out as the app asks ({@code activo}); a punch sent late says neither and turns the last one round. */
    private static void punch(Call c) throws IOException {
        List<Map<String, String>> punches = Backend.store.list(c.user, "fichajes");
        boolean working = !punches.isEmpty() && "t".equals(punches.get(punches.size() - 1).get("entrada"));
        String activo = c.get("activo");
        boolean in = activo.isEmpty() ? !working : activo.equals("t");
        Map<String, String> r = record(c);
        r.put("entrada", in ? "t" : "f");
        Backend.store.add(c.user, "fichajes", r);
        c.ok(tag("momento", r.get("momento")) + tag("trabajando", in ? "t" : "f"));
    }

    /** GET: the projects and the company's project rules. POST: a new project, where the company allows it. */
    private static void projects(Call c) throws IOException {
        if (c.x.getRequestMethod().equals("POST")) {
            if (!"t".equals(c.user.fields.get("anadir_nuevos_proyectos"))) {
                c.fail("No puede a\u00f1adir proyectos");
                return;
            }
            Backend.store.add(c.user, "proyecto", Map.of("nombre", c.get("proyecto")));
            c.ok("");
            return;
        }
        StringBuilder reply = new StringBuilder();
        for (Map<String, String> p : Backend.store.list(c.user, "proyecto"))
            reply.append("<proyecto>").append(tag("nombre", p.get("nombre"))).append("</proyecto>");
        for (String flag : new String[]{"usar_proyectos", "fichar_solo_con_qr", "fichar_sin_proyecto", "anadir_nuevos_proyectos"})
            reply.append(tag(flag, c.user.fields.get(flag)));
        c.ok(reply.toString());
    }
}
