package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static backend.Call.tag;

/**
 * Stand-in backend: the session requests (login, logout, rltoken, estoy_trabajando, foto, logo, datos, al_log).
 * Punches are the user's "fichajes" records; the last one tells whether the user is at work ({@code entrada=t}).
 */
final class SessionOps {
    private SessionOps() {
    }

    static void register() {
        Backend.op("login", true, SessionOps::login);
        Backend.op("logout", false, c -> {
            Backend.closeSession(c);
            c.ok("");
        });
        Backend.op("rltoken", false, SessionOps::token);
        Backend.op("estoy_trabajando", false, SessionOps::working);
        Backend.op("foto", false, c -> image(c, c.user, "foto.png", c.user.login));
        Backend.op("logo", false, c -> image(c, c.user, "logo.png", c.user.fields.get("principal")));
        Backend.op("datos", false, c -> c.ok(tag("nombreyapellidos", c.user.fields.get("nombreyapellidos"))
                + "<telefono>" + tag("numero", c.user.fields.get("telefono")) + "</telefono>"));
        Backend.op("al_log", false, c -> {
            Backend.store.add(c.user, "al_log", Map.of("momento", String.valueOf(System.currentTimeMillis() / 1000),
                    "texto", c.get("texto")));
            c.ok("");
        });
    }

    /** Checks the password; the reply carries the user's values but the password, and the cookie. */
    private static void login(Call c) throws IOException {
        Store.User u = Backend.store.check(c.get("usuario"), c.get("password"));
        if (u == null) {
            c.fail("Usuario y/o contrase\u00f1a incorrectos");
            return;
        }
        c.x.getResponseHeaders().add("Set-Cookie", Backend.openSession(u));
        StringBuilder values = new StringBuilder();
        u.fields.forEach((k, v) -> values.append(k.equals("password") ? "" : tag(k, v)));
        c.ok(values.toString());
    }

    /** A token for the app's web links, kept with the user. */
    private static void token(Call c) throws IOException {
        String token = Backend.newId();
        Backend.store.add(c.user, "rltoken", Map.of("token", token));
        c.ok(tag("token", token));
    }

    private static void working(Call c) throws IOException {
        List<Map<String, String>> punches = Backend.store.list(c.user, "fichajes");
        boolean in = !punches.isEmpty() && "t".equals(punches.get(punches.size() - 1).get("entrada"));
        c.ok(tag("trabajando", in ? "t" : "f"));
    }

    /** A user's stored image, or a plain placeholder of one colour per user (or company), made and kept. */
    static void image(Call c, Store.User u, String name, String owner) throws IOException {
        byte[] png = Backend.store.file(u, name);
        if (png == null) {
            int size = c.get("size").isEmpty() ? 120 : Integer.parseInt(c.get("size"));
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((owner.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            Backend.store.putFile(u, name, png);
        }
        c.send(200, "image/png", png);
    }
}
