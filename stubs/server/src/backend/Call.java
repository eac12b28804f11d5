package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in backend: one request as the app's HttpRequester sends it (query, form body or its multipart body) and
 * its reply. XML replies have one root, named after the request (e.g. {@code <login>}), holding {@code <error>}
 * and, on failure, {@code <msgerr>}.
 */
final class Call {
    /** A file of a multipart body. */
    record Part(String filename, byte[] data) {
    }

    final HttpExchange x;
    final String op;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();
    final String session;
    Store.User user;

    Call(HttpExchange x) throws IOException {
        this.x = x;
        String path = x.getRequestURI().getPath();
        op = path.substring(path.lastIndexOf('/') + 1);
        form(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            multipart(body, type.substring(type.indexOf("boundary=") + 9));
        else
            form(new String(body.getBytes(ISO_8859_1), UTF_8));
        Matcher m = Pattern.compile(Backend.COOKIE + "=([0-9a-f]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        session = m.find() ? m.group(1) : null;
    }

    String get(String name) {
        return params.getOrDefault(name, "");
    }

    private void form(String s) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * The client opens the body with two boundary lines and writes the close delimiter after every file; values
     * are Latin-1, except {@code texto}, which is URL-encoded.
     */
    private void multipart(String body, String boundary) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            part = part.startsWith("--") ? part.substring(2) : part;
            part = part.startsWith("\r\n") ? part.substring(2) : part;
            part = part.endsWith("\r\n") ? part.substring(0, part.length() - 2) : part;
            int head = part.indexOf("\r\n\r\n");
            String name = head < 0 ? null : attribute(part.substring(0, head), "name");
            if (name == null)
                continue;
            String value = part.substring(head + 4);
            String filename = attribute(part.substring(0, head), "filename");
            if (filename != null)
                files.put(name, new Part(new String(filename.getBytes(ISO_8859_1), UTF_8), value.getBytes(ISO_8859_1)));
            else
                params.put(name, name.equals("texto") ? decode(value) : value);
        }
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static String tag(String name, Object value) {
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    void ok(String inner) throws IOException {
        xml("<error>0</error>" + inner);
    }

    void fail(String msgerr) throws IOException {
        xml("<error>1</error>" + tag("msgerr", msgerr));
    }

    private void xml(String inner) throws IOException {
        send(200, "text/xml; charset=UTF-8", ("<" + op + ">" + inner + "</" + op + ">\n").getBytes(UTF_8));
    }

    void send(int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
