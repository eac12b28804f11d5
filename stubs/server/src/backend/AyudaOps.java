package backend;

import java.io.IOException;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in backend: the requests of the help and registration libraries. {@code version} (VersionCheckTask) answers
 * the published and the minimum version of the app, one a line, from the seed's {@code <version>}. The feedback
 * page (Comentarios, scgi.example) is a form with the comment and a send button; its post is a record of the
 * "comentarios" list of the user the page's query names.
 */
final class AyudaOps {
    private AyudaOps() {
    }

    static void register() {
        Backend.op("version", true, c -> c.send(200, "text/plain; charset=UTF-8",
                (Backend.store.version.get("publicada") + "\n" + Backend.store.version.get("minima") + "\n").getBytes(UTF_8)));
        Backend.op("/telefacil2/mobile/comentarios/", true, AyudaOps::comments);
        Backend.op("/mioficinaweb/mobile/comentarios/", true, AyudaOps::comments);
    }

    private static void comments(Call c) throws IOException {
        Store.User u = Backend.store.user(c.get("usuario"));
        String text = "<form method=\"post\"><textarea name=\"comentario\"></textarea><button type=\"submit\">Enviar</button></form>";
        if (c.x.getRequestMethod().equals("POST")) {
            if (u != null)
                Backend.store.add(u, "comentarios", Map.of("comentario", c.get("comentario"), "app", c.get("app")));
            text = u == null ? "<p>Usuario desconocido</p>" : "<p>Gracias por su comentario</p>";
        }
        c.send(200, "text/html; charset=UTF-8", ("<html><body>" + text + "</body></html>").getBytes(UTF_8));
    }
}
