/*
 * Registers Backend handlers for two signing flows, each kept as records in the user's store
 * lists. For a document, a POST firma without hash_original stores the file, any signature image
 * and a pending "firmas" record holding an SMS code, then replies with the file's SHA-256 hash. A
 * second POST with that hash and the code, no more than 300 seconds later, builds the signed PDF
 * with PDFBox and marks the record "firmada". Preview renders each PDF page at 72 dpi, or one
 * readable image, to PNGs stored as pagina_<id>_<n>.png, which GET preview returns by name. Month
 * reports follow the same order of first asking for a code and then confirming it, through
 * "codigos_informe" and "informes_firmados".
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

import static backend.Call.tag;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in backend: signing. On the signing host (sign.example), preview turns each page of a PDF (or an image) into
 * a PNG the client fetches one by one; firma keeps a document and its signature image as a "firmas" record (the
 * placement in A4 units of 2100x2970 from the top left, angles clockwise) and sends a one-time code by SMS; with the
 * document's hash and that code it returns the signed PDF: the QR and the signature drawn with PDFBox on the pages
 * asked. On the app host, firma gives the signing phone, sends a code for a month's report and signs it with that
 * code ("informes_firmados"). An SMS is an "sms" record (movil, texto), where a run reads what a phone would get.
 */
final class SignOps {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_SECONDS = 300;

    private SignOps() {
    }

    static void register() {
        Backend.op("POST /cgi-bin/preview", false, SignOps::preview);
        Backend.op("GET /cgi-bin/preview", false, c -> {
            byte[] png = c.get("imagen").startsWith("pagina_") ? Backend.store.file(c.user, c.get("imagen")) : null;
            if (png == null)
                c.send(404, "text/plain", "No existe".getBytes());
            else
                c.send(200, "image/png", png);
        });
        Backend.op("POST /cgi-bin/firma", true, c -> {
            c.user = Backend.store.check(c.get("usuario"), c.get("password"));
            if (c.user == null)
                c.fail("Usuario y/o contrase\u00f1a incorrectos");
            else if (c.get("hash_original").isEmpty())
                request(c);
            else
                validate(c);
        });
        Backend.op("GET firma", false, c -> {
            List<Map<String, String>> phones = Backend.store.list(c.user, "movil_firma");
            c.ok(tag("movil_firma", phones.isEmpty() ? c.user.fields.get("telefono") : phones.get(phones.size() - 1).get("movil")));
        });
        Backend.op("POST firma", false, c -> {
            if (!c.get("mes").matches("1[0-2]|0?[1-9]") || !c.get("anyo").matches("\\d{4}"))
                c.fail("Mes o a\u00f1o no v\u00e1lido");
            else if (c.params.containsKey("codigo"))
                signReport(c);
            else if (!c.get("movil_firma").replaceAll("\\D", "").matches("\\d{9,}"))
                c.fail("Indique un m\u00f3vil v\u00e1lido");
            else {
                Backend.store.add(c.user, "movil_firma", Map.of("movil", c.get("movil_firma")));
                Backend.store.add(c.user, "codigos_informe", Map.of("mes", c.get("mes"), "anyo", c.get("anyo"),
                        "codigo", sendCode(c.user, c.get("movil_firma"), c.get("hash")), "creado", now()));
                c.ok("");
            }
        });
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static boolean expired(Map<String, String> r) {
        return System.currentTimeMillis() / 1000 - Long.parseLong(r.get("creado")) > CODE_SECONDS;
    }

    /** Makes a one-time code and sends it by SMS in the SMS Retriever form (ending with the app's hash). */
    private static String sendCode(Store.User u, String phone, String appHash) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        Backend.store.add(u, "sms", Map.of("movil", phone, "texto", "<#> Su c\u00f3digo de firma es " + code + "\n" + appHash));
        return code;
    }

    private static void signReport(Call c) throws IOException {
        List<Map<String, String>> codes = Backend.store.list(c.user, "codigos_informe").stream()
                .filter(r -> r.get("mes").equals(c.get("mes")) && r.get("anyo").equals(c.get("anyo"))).toList();
        Map<String, String> last = codes.isEmpty() ? null : codes.get(codes.size() - 1);
        if (last == null)
            c.fail("Solicite primero un c\u00f3digo");
        else if (expired(last))
            c.fail("El c\u00f3digo ha caducado");
        else if (!last.get("codigo").equals(c.get("codigo")))
            c.fail("C\u00f3digo incorrecto");
        else {
            Backend.store.remove(c.user, "codigos_informe", r -> r.equals(last));
            Backend.store.add(c.user, "informes_firmados", Map.of("mes", c.get("mes"), "anyo", c.get("anyo"),
                    "momento", now(), "geo", c.get("geo"), "precision", c.get("precision")));
            c.ok("");
        }
    }

    /** Keeps the document and the signature image, and sends the code that validates them. */
    private static void request(Call c) throws IOException {
        Call.Part doc = c.files.get("fichero");
        if (doc == null || c.get("movil_firma").isEmpty()) {
            c.fail(doc == null ? "Falta el documento" : "Falta el m\u00f3vil de firma");
            return;
        }
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(doc.data()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> r = new HashMap<>();
        for (String k : List.of("qr_paginas", "qr_x", "qr_y", "qr_angulo", "firma_paginas", "firma_x", "firma_y", "firma_angulo"))
            r.put(k, c.get(k));
        r.putAll(Map.of("hash", hash, "nombre", doc.filename(), "nombreyapellidos", URLDecoder.decode(c.get("nombreyapellidos"), UTF_8),
                "codigo", sendCode(c.user, c.get("movil_firma"), c.get("hash")), "creado", now(), "estado", "pendiente"));
        Backend.store.putFile(c.user, "firma_" + hash + "_fichero", doc.data());
        if (c.files.containsKey("garabato"))
            Backend.store.putFile(c.user, "firma_" + hash + "_garabato", c.files.get("garabato").data());
        Backend.store.add(c.user, "firmas", r);
        c.ok(tag("hash_original", hash));
    }

    /** Checks the code of a pending signature and sends the signed PDF. */
    private static void validate(Call c) throws IOException {
        List<Map<String, String>> all = Backend.store.list(c.user, "firmas").stream()
                .filter(r -> r.get("hash").equals(c.get("hash_original")) && r.get("estado").equals("pendiente")).toList();
        Map<String, String> r = all.isEmpty() ? null : all.get(all.size() - 1);
        if (r == null || expired(r))
            c.fail("No hay ninguna firma pendiente de ese documento");
        else if (!r.get("codigo").equals(c.get("codigo")))
            c.fail("C\u00f3digo incorrecto");
        else {
            byte[] pdf = signedPdf(c.user, r);
            Backend.store.remove(c.user, "firmas", x -> x.equals(r));
            r.put("estado", "firmada");
            Backend.store.add(c.user, "firmas", r);
            String name = r.get("nombre").replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_-]", "_") + "_firmado.pdf";
            Backend.store.putFile(c.user, name, pdf);
            c.x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            c.send(200, "application/pdf", pdf);
        }
    }

    /** The document as a PDF (an image becomes an A4 page) with the QR and the signature on the pages asked. */
    private static byte[] signedPdf(Store.User u, Map<String, String> r) throws IOException {
        byte[] data = Backend.store.file(u, "firma_" + r.get("hash") + "_fichero");
        boolean isPdf = new String(data, 0, Math.min(5, data.length), UTF_8).equals("%PDF-");
        try (PDDocument pdf = isPdf ? Loader.loadPDF(data) : new PDDocument()) {
            if (!isPdf) {
                PDPage page = new PDPage(PDRectangle.A4);
                pdf.addPage(page);
                PDImageXObject img = PDImageXObject.createFromByteArray(pdf, data, r.get("nombre"));
                float scale = Math.min(page.getMediaBox().getWidth() / img.getWidth(), page.getMediaBox().getHeight() / img.getHeight());
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.drawImage(img, 0, page.getMediaBox().getHeight() - img.getHeight() * scale, img.getWidth() * scale, img.getHeight() * scale);
                }
            }
            PDImageXObject qr = LosslessFactory.createFromImage(pdf, qr("https://sign.example/cgi-bin/verificar?hash=" + r.get("hash")));
            byte[] scrawl = Backend.store.file(u, "firma_" + r.get("hash") + "_garabato");
            PDImageXObject sign = scrawl == null ? null : PDImageXObject.createFromByteArray(pdf, scrawl, "garabato");
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                PDPage page = pdf.getPage(i);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    if (onPage(i + 1, r.get("qr_paginas")))
                        place(cs, page, qr, 60, r, "qr_");
                    if (sign != null && onPage(i + 1, r.get("firma_paginas")))
                        place(cs, page, sign, 150, r, "firma_");
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** Pages given as TODAS, a range (2-4), a list (1,3) or one number. */
    static boolean onPage(int page, String pages) {
        if (pages == null || pages.isEmpty())
            return false;
        if (pages.equalsIgnoreCase("TODAS"))
            return true;
        if (pages.matches("\\d+-\\d+"))
            return page >= Integer.parseInt(pages.split("-")[0]) && page <= Integer.parseInt(pages.split("-")[1]);
        return List.of(pages.split(",")).contains(String.valueOf(page));
    }

    /** Draws an image of the given width with its top left corner at the A4-unit point, turned clockwise. */
    private static void place(PDPageContentStream cs, PDPage page, PDImageXObject img, float width, Map<String, String> r, String prefix)
            throws IOException {
        PDRectangle box = page.getMediaBox();
        float x = box.getWidth() * Float.parseFloat(r.get(prefix + "x")) / 2100;
        float top = box.getHeight() * (1 - Float.parseFloat(r.get(prefix + "y")) / 2970);
        float height = width * img.getHeight() / img.getWidth();
        cs.saveGraphicsState();
        cs.transform(Matrix.getRotateInstance(Math.toRadians(-Float.parseFloat(r.get(prefix + "angulo"))), x, top));
        cs.drawImage(img, 0, -height, width, height);
        cs.restoreGraphicsState();
    }

    private static BufferedImage qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            return img;
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each page of a PDF, or the image sent, as a PNG kept for the client to fetch. */
    private static void preview(Call c) throws IOException {
        Call.Part doc = c.files.get("fichero");
        List<BufferedImage> pages = new java.util.ArrayList<>();
        if (doc != null && new String(doc.data(), 0, Math.min(5, doc.data().length), UTF_8).equals("%PDF-"))
            try (PDDocument pdf = Loader.loadPDF(doc.data())) {
                for (int i = 0; i < pdf.getNumberOfPages(); i++)
                    pages.add(new PDFRenderer(pdf).renderImageWithDPI(i, 72));
            }
        else if (doc != null && ImageIO.read(new ByteArrayInputStream(doc.data())) != null)
            pages.add(ImageIO.read(new ByteArrayInputStream(doc.data())));
        if (pages.isEmpty()) {
            c.fail("No se puede previsualizar este documento");
            return;
        }
        String id = Backend.newId();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(pages.get(i), "png", png);
            Backend.store.putFile(c.user, "pagina_" + id + "_" + (i + 1) + ".png", png.toByteArray());
            out.append(tag("imagen", "pagina_" + id + "_" + (i + 1) + ".png"));
        }
        c.ok(out.toString());
    }
}
