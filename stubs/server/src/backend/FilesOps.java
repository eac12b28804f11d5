package backend;

import java.io.IOException;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Call.tag;

/**
 * Stand-in backend: the user's cloud documents (reloj_ficheros, editar_nube) over a folder tree kept in the Store.
 * Each item is a "nube" record (id, padre, nombre, mimetype, creado; padre "" is the root) and a file's bytes are
 * the stored file nube_&lt;id&gt;. Asking to download a file gives a link (nube_descarga?id=) and the Authorization
 * header it needs; when the user's tipo_nube is dropbox, items carry their path, which serves as their key, and
 * the file comes from content.dropboxapi.com's download with that header. Every change replies with the listing
 * of the folder it was made in.
 */
final class FilesOps {
    private static final String LIST = "nube";
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Download header token: the user and the file it opens. */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();

    private FilesOps() {
    }

    static void register() {
        Backend.op("reloj_ficheros", false, FilesOps::view);
        Backend.op("GET editar_nube", false, FilesOps::edit);
        Backend.op("POST editar_nube", false, FilesOps::upload);
        Backend.op("nube_descarga", true, c -> download(c, c.get("id")));
        Backend.op("/2/files/download", true, c -> {
            Matcher m = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"").matcher(
                    String.valueOf(c.x.getRequestHeaders().getFirst("Dropbox-API-Arg")));
            download(c, m.find() ? m.group(1) : "");
        });
    }

    private static boolean dropbox(Store.User u) {
        return "dropbox".equals(u.fields.get("tipo_nube"));
    }

    private static String path(Store.User u, Map<String, String> item) {
        Map<String, String> parent = Backend.store.list(u, LIST).stream().filter(i -> i.get("id").equals(item.get("padre")))
                .findFirst().orElse(null);
        return (parent == null ? "" : path(u, parent)) + "/" + item.get("nombre");
    }

    /** The item of a key: its id, or for Dropbox its path; null for the root or an unknown key. */
    private static Map<String, String> item(Store.User u, String key) {
        for (Map<String, String> i : Backend.store.list(u, LIST))
            if (i.get("id").equals(key) || dropbox(u) && path(u, i).equals(key))
                return i;
        return null;
    }

    private static List<Map<String, String>> children(Store.User u, String folderId) {
        return Backend.store.list(u, LIST).stream().filter(i -> i.get("padre").equals(folderId)).toList();
    }

    /** The folder id of a key ("" for the root), or null when it names no folder. */
    private static String folder(Store.User u, String key) {
        Map<String, String> f = item(u, key);
        return key.isEmpty() ? "" : f != null && f.get("mimetype").equals("folder") ? f.get("id") : null;
    }

    private static void view(Call c) throws IOException {
        if (c.get("accion").equals("descargar")) {
            Map<String, String> f = item(c.user, c.get("idcarpeta"));
            if (f == null || f.get("mimetype").equals("folder")) {
                c.fail("El fichero no existe");
                return;
            }
            String token = Backend.newId();
            TOKENS.put(token, new String[]{c.user.login, f.get("id")});
            String url = dropbox(c.user) ? "https://content.dropboxapi.com/2/files/download"
                    : "https://" + c.x.getRequestHeaders().getFirst("Host") + Backend.BASE + "nube_descarga?id=" + f.get("id");
            c.ok(tag("url", url) + tag("cabecera", "Bearer " + token) + tag("tipo_nube", tipo(c.user)));
        } else
            listing(c, c.get("idcarpeta"));
    }

    private static String tipo(Store.User u) {
        return u.fields.getOrDefault("tipo_nube", "drive");
    }

    private static void listing(Call c, String key) throws IOException {
        String folderId = folder(c.user, key);
        if (folderId == null) {
            c.fail("La carpeta no existe");
            return;
        }
        StringBuilder out = new StringBuilder(tag("tipo_nube", tipo(c.user)));
        for (Map<String, String> i : children(c.user, folderId))
            out.append("<fichero>").append(tag("nombre", i.get("nombre"))).append(tag("id", i.get("id")))
                    .append(tag("mimetype", i.get("mimetype"))).append(tag("creado", i.get("creado")))
                    .append(tag("editable", "t")).append(tag("firmado", "f")).append(tag("nombre_empleado", ""))
                    .append(tag("path_display", dropbox(c.user) ? path(c.user, i) : "")).append("</fichero>");
        c.ok(out.toString());
    }

    private static Map<String, String> add(Store.User u, String folderId, String name, String mimetype) {
        Map<String, String> i = new HashMap<>(Map.of("id", Backend.newId(), "padre", folderId, "nombre", name,
                "mimetype", mimetype, "creado", LocalDateTime.now().format(CREATED)));
        Backend.store.add(u, LIST, i);
        return i;
    }

    private static void edit(Call c) throws IOException {
        String folderId = folder(c.user, c.get("idcarpeta"));
        String name = c.get("nombrecarpeta").trim();
        List<Map<String, String>> items = new ArrayList<>();
        for (String key : name.split(","))
            items.add(item(c.user, key));
        if (folderId == null)
            c.fail("La carpeta no existe");
        else if (c.get("accion").equals("nueva_carpeta") && name.isEmpty())
            c.fail("Indique el nombre de la carpeta");
        else if (!c.get("accion").equals("nueva_carpeta") && items.contains(null))
            c.fail("El fichero no existe");
        else if (c.get("accion").equals("cambiar_nombre") && c.get("nuevonombre").trim().isEmpty())
            c.fail("Indique el nuevo nombre");
        else {
            switch (c.get("accion")) {
                case "nueva_carpeta" -> add(c.user, folderId, name, "folder");
                case "borrar_fichero" -> items.forEach(i -> delete(c.user, i));
                case "copiar_fichero" -> items.forEach(i -> copy(c.user, i, folderId));
                case "cambiar_nombre" -> {
                    Map<String, String> i = items.get(0);
                    Backend.store.remove(c.user, LIST, r -> r.get("id").equals(i.get("id")));
                    i.put("nombre", c.get("nuevonombre").trim());
                    Backend.store.add(c.user, LIST, i);
                }
                default -> {
                    c.fail("Acci\u00f3n desconocida");
                    return;
                }
            }
            listing(c, folderId);
        }
    }

    private static void delete(Store.User u, Map<String, String> item) {
        children(u, item.get("id")).forEach(i -> delete(u, i));
        Backend.store.remove(u, LIST, r -> r.get("id").equals(item.get("id")));
        Backend.store.dropFile(u, "nube_" + item.get("id"));
    }

    /** Copies an item, a folder with what it held before the copy (so a folder copied into itself ends). */
    private static void copy(Store.User u, Map<String, String> item, String folderId) {
        List<Map<String, String>> held = children(u, item.get("id"));
        Map<String, String> copy = add(u, folderId, item.get("nombre"), item.get("mimetype"));
        byte[] data = Backend.store.file(u, "nube_" + item.get("id"));
        if (data != null)
            Backend.store.putFile(u, "nube_" + copy.get("id"), data);
        held.forEach(i -> copy(u, i, copy.get("id")));
    }

    private static void upload(Call c) throws IOException {
        String folderId = folder(c.user, c.get("idcarpeta"));
        if (!c.get("accion").equals("subir_fichero") || folderId == null || c.files.isEmpty()) {
            c.fail("No se pudo subir el fichero");
            return;
        }
        for (Call.Part p : c.files.values()) {
            String type = URLConnection.guessContentTypeFromName(p.filename());
            Map<String, String> i = add(c.user, folderId, p.filename(), type == null ? "application/octet-stream" : type);
            Backend.store.putFile(c.user, "nube_" + i.get("id"), p.data());
        }
        listing(c, folderId);
    }

    /** Sends a file to the holder of its download token. */
    private static void download(Call c, String key) throws IOException {
        String header = String.valueOf(c.x.getRequestHeaders().getFirst("Authorization"));
        String[] grant = TOKENS.get(header.replaceFirst("^Bearer ", ""));
        Store.User u = grant == null ? null : Backend.store.user(grant[0]);
        Map<String, String> f = u == null ? null : item(u, key);
        if (f == null || !f.get("id").equals(grant[1]))
            c.send(401, "text/plain", "No autorizado".getBytes());
        else
            c.send(200, f.get("mimetype"), Backend.store.file(u, "nube_" + f.get("id")));
    }
}
