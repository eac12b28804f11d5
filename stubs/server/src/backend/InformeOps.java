package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Call.tag;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * Stand-in backend: the work report and what hangs from it. GET registro lists the user's punches ("fichajes":
 * momento, entrada=t|f, and what the punch sent: proyecto, geo, ip, tz...) and, with anotaciones=1, its notes,
 * from finicio to ffinal, in time order, each an {@code <entrada>} with its {@code tipo}; then one {@code <dia>}
 * per day shown with the seconds worked ({@code acumulado}), and when asked the schedule's rest
 * ({@code descanso}) and seconds due ({@code horas_establecidas}). A punch's id is its own or its place in the
 * list (from 1). pdf_registro writes those punches as a PDF; geo names the company's place ("lugar": nombre,
 * geo, radio in metres) a point lies in; correcciones keeps proposals and lists the user's corrections.
 */
final class InformeOps {
    private static final DateTimeFormatter MOMENT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private InformeOps() {
    }

    static void register() {
        Backend.op("GET registro", false, InformeOps::report);
        Backend.op("pdf_registro", false, InformeOps::pdf);
        Backend.op("geo", false, InformeOps::place);
        Backend.op("correcciones", false, c -> {
            if (c.x.getRequestMethod().equals("POST"))
                propose(c);
            else
                corrections(c);
        });
    }

    /** The user's punches, each with its id, in stored order. */
    private static List<Map<String, String>> punches(Store.User u) {
        List<Map<String, String>> out = new ArrayList<>();
        List<Map<String, String>> stored = Backend.store.list(u, "fichajes");
        for (int i = 0; i < stored.size(); i++) {
            Map<String, String> p = new LinkedHashMap<>(stored.get(i));
            p.putIfAbsent("id", String.valueOf(i + 1));
            out.add(p);
        }
        return out;
    }

    private static boolean within(String moment, String from, String to) {
        return moment.compareTo(from) >= 0 && (to.isEmpty() || moment.compareTo(to) <= 0);
    }

    private static String utc(Map<String, String> r) {
        if (r.containsKey("momento_utc"))
            return r.get("momento_utc");
        ZoneId zone = r.getOrDefault("tz", "").isEmpty() ? ZoneId.systemDefault() : ZoneId.of(r.get("tz"));
        return LocalDateTime.parse(r.get("momento"), MOMENT).atZone(zone).withZoneSameInstant(ZoneOffset.UTC).format(MOMENT);
    }

    private static void report(Call c) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Map<String, String>> all = punches(c.user);
        if (c.x.getRequestURI().getRawQuery().contains("solo_ultima_entrada"))
            rows.addAll(all.isEmpty() ? List.of() : all.subList(all.size() - 1, all.size()));
        else
            for (Map<String, String> p : all)
                if (within(p.get("momento"), c.get("finicio"), c.get("ffinal")))
                    rows.add(p);
        if (c.get("anotaciones").equals("1"))
            for (Map<String, String> n : Backend.store.list(c.user, "anotaciones"))
                if (within(n.get("momento"), c.get("finicio"), c.get("ffinal"))) {
                    Map<String, String> note = new LinkedHashMap<>(n);
                    note.put("tipo", "anotacion");
                    rows.add(note);
                }
        rows.sort(Comparator.comparing(r -> r.get("momento")));

        StringBuilder s = new StringBuilder();
        Set<String> days = new LinkedHashSet<>();
        for (Map<String, String> r : rows) {
            boolean note = "anotacion".equals(r.get("tipo"));
            s.append("<entrada>").append(tag("tipo", note ? "anotacion" : "fichaje")).append(tag("id", r.get("id")))
                    .append(tag("momento", r.get("momento"))).append(tag("momento_utc", utc(r)))
                    .append(tag("texto", r.getOrDefault("texto", "")))
                    .append(tag("creado_por", r.getOrDefault("creado_por", c.user.login)));
            if (!note)
                s.append(tag("activo", r.get("entrada"))).append(tag("proyecto", r.getOrDefault("proyecto", "")))
                        .append(tag("geo", r.getOrDefault("geo", "").replace(",", ", ")))
                        .append(tag("ip", r.getOrDefault("ip", "")));
            s.append("</entrada>");
            days.add(r.get("momento").substring(0, 10));
        }
        for (String day : days) {
            LocalDate d = LocalDate.parse(day);
            s.append("<dia>").append(tag("fecha", day)).append(tag("acumulado", CalendarOps.worked(c.user, d)));
            if (c.get("descansos").equals("1"))
                s.append(tag("descanso", CalendarOps.shifts(c.user, d).stream()
                        .mapToLong(h -> Long.parseLong(h.getOrDefault("descanso", "0"))).sum()));
            if (c.get("horas_establecidas").equals("1"))
                s.append(tag("horas_establecidas", CalendarOps.due(c.user, d, d)));
            s.append("</dia>");
        }
        c.ok(s.toString());
    }

    /** The punches of periodo (yyyy-MM-dd_yyyy-MM-dd) as a one-page PDF, named after the period. */
    private static void pdf(Call c) throws IOException {
        String[] period = c.get("periodo").split("_");
        if (period.length != 2) {
            c.fail("Periodo no valido");
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Registro de jornada " + c.user.fields.get("nombreyapellidos") + " " + period[0] + " - " + period[1]);
        for (Map<String, String> p : punches(c.user))
            if (within(p.get("momento"), period[0], period[1] + " 23:59:59"))
                lines.add(p.get("momento") + "  " + ("t".equals(p.get("entrada")) ? "Entrada" : "Salida")
                        + "  " + p.getOrDefault("proyecto", ""));
        c.x.getResponseHeaders().set("Content-Disposition", "attachment; filename=registro_" + period[0] + "_" + period[1] + ".pdf");
        c.send(200, "application/pdf", pdfOf(lines));
    }

    /** A minimal PDF 1.4: one A4 page of text lines in Helvetica, with its cross-reference table. */
    static byte[] pdfOf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL");
        for (String l : lines)
            text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        text.append(" ET");
        byte[] stream = text.toString().getBytes(ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, ISO_8859_1) + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes(ISO_8859_1));
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets)
            tail.append(String.format("%010d 00000 n \n", o));
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(ISO_8859_1));
        return out.toByteArray();
    }

    /** The name of the company's place whose radius holds geo=lat,lon, or an empty direccion. */
    private static void place(Call c) throws IOException {
        String[] at = c.get("geo").split(",");
        String name = "";
        if (at.length == 2)
            for (Map<String, String> l : Backend.store.list(c.user, "lugar")) {
                String[] p = l.get("geo").split(",");
                if (metres(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(p[0]),
                        Double.parseDouble(p[1])) <= Double.parseDouble(l.get("radio"))) {
                    name = l.get("nombre");
                    break;
                }
            }
        c.ok(tag("direccion", name));
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Keeps a proposal for one of the user's punches; the company reviews it, so it is not applied. */
    private static void propose(Call c) throws IOException {
        Map<String, String> punch = punches(c.user).stream().filter(p -> p.get("id").equals(c.get("reg_id"))).findFirst().orElse(null);
        if (!c.get("accion").equals("proponer") || punch == null) {
            c.fail("Registro no encontrado");
            return;
        }
        if (c.get("texto").isEmpty() || c.get("nuevo_momento").isBlank()) {
            c.fail("Falta el motivo o el nuevo momento");
            return;
        }
        Map<String, String> proposal = new LinkedHashMap<>();
        proposal.put("reg_id", c.get("reg_id"));
        proposal.put("nuevo_momento", c.get("nuevo_momento"));
        proposal.put("viejo_momento", punch.get("momento"));
        proposal.put("texto", c.get("texto"));
        proposal.put("nuevo_proyecto", c.get("nuevo_proyecto"));
        proposal.put("tipo_fichaje", "t".equals(punch.get("entrada")) ? "entrada" : "salida");
        proposal.put("quien_corrige", c.user.login);
        proposal.put("nombre_quien_corrige", c.user.fields.get("nombreyapellidos"));
        proposal.put("estado", "pendiente");
        Backend.store.add(c.user, "correcciones", proposal);
        c.ok(tag("estado", "pendiente"));
    }

    private static void corrections(Call c) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map<String, String> r : Backend.store.list(c.user, "correcciones")) {
            s.append("<correccion>");
            for (String moment : List.of("nuevo_momento", "viejo_momento"))
                s.append(tag(moment, r.get(moment))).append(tag(moment + "_utc", utc(Map.of("momento", r.get(moment)))));
            for (String field : List.of("texto", "quien_corrige", "nombre_quien_corrige", "tipo_fichaje"))
                s.append(tag(field, r.getOrDefault(field, "")));
            s.append("</correccion>");
        }
        c.ok(s.toString());
    }
}
