package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in backend: its data. Companies and users come from the seed file; what the requests store (lists of
 * records per user, such as punches or log lines, and files such as photos) is kept in memory and written to
 * {@code <dir>/<user>/} while the server runs, one record a line ({@code name=value&...}). The seed's child
 * elements of a company (for all its users) or of a user start those lists.
 */
final class Store {
    /** A user: its company's values, then its own, from the seed. */
    static final class User {
        final String login;
        final Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, List<Map<String, String>>> lists = new ConcurrentHashMap<>();
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        User(String login) {
            this.login = login;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** The app's published and minimum versions. */
    final Map<String, String> version = new LinkedHashMap<>();
    private final Path dir;

    Store(Path seed, Path dir) throws Exception {
        this.dir = dir;
        if (Files.exists(dir))
            try (Stream<Path> old = Files.walk(dir)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed.toFile());
        attributes((Element) doc.getElementsByTagName("version").item(0), version);
        NodeList companies = doc.getElementsByTagName("empresa");
        for (int i = 0; i < companies.getLength(); i++) {
            Element company = (Element) companies.item(i);
            NodeList members = company.getElementsByTagName("usuario");
            for (int j = 0; j < members.getLength(); j++) {
                Element member = (Element) members.item(j);
                User u = new User(member.getAttribute("usuario").toLowerCase(Locale.ROOT));
                attributes(company, u.fields);
                attributes(member, u.fields);
                users.put(u.login, u);
                Files.createDirectories(dir.resolve(u.login));
                records(company, u);
                records(member, u);
            }
        }
    }

    private static void attributes(Element e, Map<String, String> into) {
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++)
            into.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
    }

    /** The element's child records other than users (e.g. holidays, a schedule), each added to its tag's list. */
    private void records(Element e, User u) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element r && !r.getTagName().equals("usuario")) {
                Map<String, String> record = new LinkedHashMap<>();
                attributes(r, record);
                add(u, r.getTagName(), record);
            }
    }

    User user(String login) {
        return login == null ? null : users.get(login.toLowerCase(Locale.ROOT));
    }

    /** Every user of the seed, company by company. */
    List<User> users() {
        return List.copyOf(users.values());
    }

    /** The user whose login or phone number this is, or null. */
    User byLoginOrPhone(String who) {
        return users.values().stream().filter(u -> u.login.equalsIgnoreCase(who) || who.equals(u.fields.get("telefono")))
                .findFirst().orElse(null);
    }

    /** The user whose password this is, or null. */
    User check(String login, String password) {
        User u = user(login);
        return u != null && u.fields.get("password").equals(password) ? u : null;
    }

    synchronized void add(User u, String list, Map<String, String> record) {
        u.lists.computeIfAbsent(list, k -> new ArrayList<>()).add(new LinkedHashMap<>(record));
        write(u, list + ".txt", line(record).getBytes(UTF_8), StandardOpenOption.APPEND);
    }

    /** Drops the records of the list that match, and writes the list anew; true if one was dropped. */
    synchronized boolean remove(User u, String list, Predicate<Map<String, String>> which) {
        List<Map<String, String>> records = u.lists.computeIfAbsent(list, k -> new ArrayList<>());
        boolean removed = records.removeIf(which);
        StringBuilder lines = new StringBuilder();
        records.forEach(r -> lines.append(line(r)));
        write(u, list + ".txt", lines.toString().getBytes(UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
        return removed;
    }

    private static String line(Map<String, String> record) {
        StringBuilder line = new StringBuilder();
        record.forEach((k, v) -> line.append(line.length() == 0 ? "" : "&").append(k).append('=')
                .append(URLEncoder.encode(v, UTF_8)));
        return line + "\n";
    }

    synchronized List<Map<String, String>> list(User u, String list) {
        return List.copyOf(u.lists.getOrDefault(list, List.of()));
    }

    byte[] file(User u, String name) {
        return u.files.get(name);
    }

    void putFile(User u, String name, byte[] data) {
        u.files.put(name, data);
        write(u, name, data, StandardOpenOption.TRUNCATE_EXISTING);
    }

    void dropFile(User u, String name) {
        u.files.remove(name);
        dir.resolve(u.login).resolve(name).toFile().delete();
    }

    private void write(User u, String name, byte[] data, StandardOpenOption mode) {
        try {
            Files.write(dir.resolve(u.login).resolve(name), data, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
