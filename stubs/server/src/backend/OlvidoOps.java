package backend;

import java.io.IOException;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in backend: the password reminder pages on the web hosts the login screen names (www.fichaje.example's
 * oficinaweb_olvido, www.telefonia.example's telefonia_olvido). A user found by the login or phone number sent as
 * {@code telefono} gets a record of the request in their "olvido" list (the page, what was sent) and the page says
 * the password is on its way; otherwise the page says no user has that phone.
 */
final class OlvidoOps {
    private OlvidoOps() {
    }

    static void register() {
        Backend.op("/cgi-bin/oficinaweb/oficinaweb_olvido", true, OlvidoOps::remind);
        Backend.op("/cgi-bin/telefonia2/telefonia_olvido", true, OlvidoOps::remind);
    }

    private static void remind(Call c) throws IOException {
        String who = c.get("telefono").trim();
        Store.User u = Backend.store.byLoginOrPhone(who);
        String text;
        if (u == null) {
            text = "No hay ning\u00fan usuario con ese tel\u00e9fono";
        } else {
            Backend.store.add(u, "olvido", Map.of("pagina", c.op, "telefono", who, "devfrom", c.get("devfrom"),
                    "solo_fendevia", c.get("solo_fendevia")));
            text = "Le estamos mandando su contrase\u00f1a a " + u.login;
        }
        c.send(200, "text/html; charset=UTF-8", ("<html><body><p>" + text + "</p></body></html>").getBytes(UTF_8));
    }
}
