package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Call.tag;

/**
 * Stand-in backend: colleagues, calls, the contacts import and the admin portal (the session's token and the
 * user's data are SessionOps' rltoken and datos). A user's colleagues are the other users of its company (the same
 * "principal") that share one of its groups (the seed's comma-separated "grupos"); a colleague is at work when its
 * last "fichajes" record is a clock-in (entrada=t) and on holiday on a day of its "vacaciones" records. Calls are
 * kept in the caller's "llamadas" list, imported contacts in the admin's "usuarios_importados".
 */
final class ColegasOps {
    private static final String[] APPS = {"telefacil2", "oficinaweb", "mioficinaweb"};

    private ColegasOps() {
    }

    static void register() {
        Backend.op("colegas", false, ColegasOps::colleagues);
        Backend.op("foto_colega", false, c -> {
            Store.User colleague = Backend.store.user(c.get("colega"));
            if (colleague == null || !sameCompany(c.user, colleague))
                c.fail("No existe el compa\u00f1ero");
            else
                SessionOps.image(c, colleague, "foto.png", colleague.login);
        });
        Backend.op("/cgi-bin/telefacil2/telefacil_m_webcall", true, ColegasOps::call);
        for (String app : APPS) {
            Backend.op("/cgi-bin/" + app + "/fendevia_importar_usuarios_desde_app", true, ColegasOps::importContacts);
            Backend.op("/cgi-bin/" + app + "/fendevia", true, ColegasOps::portal);
        }
    }

    private static boolean sameCompany(Store.User a, Store.User b) {
        return a.fields.get("principal").equals(b.fields.get("principal"));
    }

    private static List<String> groups(Store.User u) {
        String g = u.fields.getOrDefault("grupos", "");
        return g.isEmpty() ? List.of() : Arrays.asList(g.split(","));
    }

    private static Map<String, String> lastPunch(Store.User u) {
        List<Map<String, String>> punches = Backend.store.list(u, "fichajes");
        return punches.isEmpty() ? Map.of() : punches.get(punches.size() - 1);
    }

    /** The kind of holiday the user has on that day (a yearly one, siguientes=1, on every year's day), or null. */
    private static String holiday(Store.User u, LocalDate d) {
        for (Map<String, String> v : Backend.store.list(u, "vacaciones")) {
            LocalDate day = LocalDate.parse(v.get("dia"));
            if (day.equals(d) || "1".equals(v.get("siguientes")) && day.withYear(d.getYear()).equals(d))
                return v.get("tipo");
        }
        return null;
    }

    private static void colleagues(Call c) throws IOException {
        StringBuilder s = new StringBuilder();
        LocalDate today = LocalDate.now();
        for (Store.User u : Backend.store.users()) {
            List<String> shared = new ArrayList<>(groups(u));
            shared.retainAll(groups(c.user));
            if (u == c.user || !sameCompany(u, c.user) || shared.isEmpty())
                continue;
            Map<String, String> punch = lastPunch(u);
            boolean working = "t".equals(punch.get("entrada"));
            String holiday = working ? null : holiday(u, today);
            LocalDate next = today.plusDays(1);
            while (holiday != null && holiday(u, next) != null)
                next = next.plusDays(1);
            s.append("<colega>").append(tag("email", u.login)).append(tag("nombre", u.fields.get("nombreyapellidos")))
                    .append(tag("activo", "1")).append(tag("trabajando", working ? "1" : "0"))
                    .append(tag("nombre_geo", working ? punch.getOrDefault("nombre_geo", "") : ""))
                    .append(tag("nombre_dispositivo", working ? punch.getOrDefault("dispositivo", "") : ""))
                    .append(tag("proyecto", working ? punch.getOrDefault("proyecto", "") : ""))
                    .append(tag("puede_llamar", "t".equals(c.user.fields.get("puede_colegas_llamar_algun_grupo")) ? "1" : "0"))
                    .append(tag("suspendido", u.fields.getOrDefault("suspendido", "f")))
                    .append(tag("tipo_festivo", holiday == null ? "" : holiday))
                    .append(tag("proximo_dia_laborable", holiday == null ? "" : next.toString()));
            for (String g : shared)
                s.append(tag("grupo_compartido", g));
            if (!u.fields.getOrDefault("telefono", "").isEmpty())
                s.append("<telefono>").append(tag("numero", u.fields.get("telefono"))).append(tag("tipo", "movil"))
                        .append("</telefono>");
            s.append("</colega>");
        }
        c.ok(s + tag("puede_colegas_algun_grupo", s.length() > 0 ? "t" : "f")
                + tag("puede_colegas_llamar_algun_grupo", c.user.fields.get("puede_colegas_llamar_algun_grupo")));
    }

    /** The user of the company (principal) whose phone this is, or null. */
    private static Store.User byPhone(String principal, String phone) {
        for (Store.User u : Backend.store.users())
            if (u.fields.get("principal").equals(principal) && phone.equals(u.fields.get("telefono")))
                return u;
        return null;
    }

    /** The web call service: both numbers must be of the company's users; the call is kept with the caller. */
    private static void call(Call c) throws IOException {
        Store.User caller = byPhone(c.get("principal"), c.get("llamante"));
        if (caller == null || byPhone(c.get("principal"), c.get("llamado")) == null) {
            c.fail("N\u00famero no v\u00e1lido");
            return;
        }
        Backend.store.add(caller, "llamadas", Map.of("llamante", c.get("llamante"), "llamado", c.get("llamado"),
                "momento", String.valueOf(System.currentTimeMillis() / 1000)));
        c.ok("");
    }

    /** An admin of the company (principal) with this password, or null. */
    private static Store.User admin(String principal, String password) {
        for (Store.User u : Backend.store.users())
            if (u.fields.get("principal").equals(principal) && u.fields.get("password").equals(password)
                    && "admin".equals(u.fields.get("rol")))
                return u;
        return null;
    }

    /** Keeps each user sent (name, phones, emails and photo) with the company's admin who sends them. */
    private static void importContacts(Call c) throws IOException {
        Store.User admin = admin(c.get("principal"), c.get("password"));
        if (admin == null) {
            c.fail("Usuario y/o contrase\u00f1a incorrectos");
            return;
        }
        int n = Integer.parseInt(c.get("nusuarios"));
        for (int i = 0; i < n; i++) {
            String p = "usuario" + i + "_";
            Map<String, String> user = new LinkedHashMap<>();
            user.put("nombre", c.get(p + "nombre"));
            List<String> phones = new ArrayList<>(), emails = new ArrayList<>();
            for (int j = 0; j < Integer.parseInt(c.get(p + "ntelefonos")); j++)
                phones.add(c.get(p + "telefono" + j));
            for (int j = 0; j < Integer.parseInt(c.get(p + "nemails")); j++)
                emails.add(c.get(p + "email" + j));
            user.put("telefonos", String.join(",", phones));
            user.put("emails", String.join(",", emails));
            Call.Part photo = c.files.get(p + "imagen");
            if (photo != null) {
                String name = "importado_" + Backend.newId() + "_" + photo.filename();
                Backend.store.putFile(admin, name, photo.data());
                user.put("imagen", name);
            }
            Backend.store.add(admin, "usuarios_importados", user);
        }
        c.ok(tag("nusuarios", n));
    }

    /**
     * The web portal: an admin signs in with its user and password (the app's admin screen), any user of a company
     * with the company (principal) and a token of the session (rltoken). The permissions page (accion=
     * mostrar_permisos_tle) lists the company's users and their groups; the admin's page also offers the import of
     * the phone's contacts through the app's bridge (Android.mostrar_contactos).
     */
    private static void portal(Call c) throws IOException {
        Store.User u = c.get("password").isEmpty() ? byToken(c.get("principal"), c.get("rltoken"))
                : Backend.store.check(c.get("principal"), c.get("password"));
        boolean permissions = "mostrar_permisos_tle".equals(c.get("accion"));
        if (u == null || !permissions && !"admin".equals(u.fields.get("rol"))) {
            c.send(403, "text/html; charset=UTF-8", page("Acceso denegado", "").getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder rows = new StringBuilder("<table>");
        for (Store.User o : Backend.store.users())
            if (sameCompany(o, u))
                rows.append("<tr><td>").append(html(o.fields.get("nombreyapellidos"))).append("</td><td>")
                        .append(html(o.fields.get("rol"))).append("</td><td>").append(html(String.join(", ", groups(o))))
                        .append("</td></tr>");
        rows.append("</table>");
        if (!permissions)
            rows.append("<button onclick=\"Android.mostrar_contactos()\">Importar contactos</button>");
        c.send(200, "text/html; charset=UTF-8",
                page(permissions ? "Permisos" : "Administraci\u00f3n", rows.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static Store.User byToken(String principal, String token) {
        for (Store.User u : Backend.store.users())
            if (u.fields.get("principal").equals(principal) && !token.isEmpty()
                    && Backend.store.list(u, "rltoken").stream().anyMatch(t -> token.equals(t.get("token"))))
                return u;
        return null;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
