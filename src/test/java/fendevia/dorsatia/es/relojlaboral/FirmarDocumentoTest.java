/*
 * Drives the document-signing screen through Robolectric: a PDF is picked, Garabato returns the
 * signature, and the one-time code found in the SMS records Sesion.stored keeps is typed into the
 * code dialog. The helpers answer a picker the way the system would, fill the dialog with the
 * right code or an altered one, and check that buttons fit on the screen. The main test signs
 * twice, first with a wrong code, and then reads the signed PDF in Downloads and the newest
 * signing record. The other tests cover a server preview of an untyped file and the fallback for a
 * bad page range.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing a document on the stand-in signing host: the signature picked in Garabato, then the one-time code. The PDF
 * pages are read by PdfRendererStandIn (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmarDocumentoTest {
    /**
     * The application context shared by the activities built below and by the Sesion calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * Takes the intent the screen started last and answers it with RESULT_OK and the given Uri as
     * its data, as a system picker would, then returns that intent. Each call uses up that started
     * intent, so it must come right after the click that launched the picker.
     */
    private static Intent picked(Activity screen, Uri uri) {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }

    /** Confirms the code dialog with the code the server sent by SMS, or with another one. */
    private static void typeCode(FirmarDocumento screen, boolean right) throws Exception {
        // smsDialog stays null or hidden until the screen asks for a code, so this wait keeps the
        // code from being typed too early.
        Sesion.waitFor(() -> screen.smsDialog != null && screen.smsDialog.isShowing());
        List<Map<String, String>> sms = Sesion.stored(Sesion.ANA, "sms");
        // Takes the newest SMS record and keeps only its first run of six digits, because the lazy
        // .*? stops before the earliest match.
        String code = sms.get(sms.size() - 1).get("texto").replaceAll("(?s).*?(\\d{6}).*", "$1");
        // The wrong code changes every digit: zeros become 1 and all other digits become 0. For
        // example, 102030 becomes 1x2x3x, then 0x0x0x, then 010101, so it can never equal the real
        // code.
        screen.codeInput.setText(right ? code : code.replace('0', 'x').replaceAll("\\d", "0").replace('x', '1'));
        screen.smsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The buttons lie within Robolectric's default screen (320x470), where nothing scrolls (a one-page document has no page arrows). */
    private static void assertOnScreen(View... buttons) {
        // Idling the main looper runs the pending layout passes, so positions and heights are
        // final before they are measured.
        shadowOf(Looper.getMainLooper()).idle();
        for (View button : buttons) {
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // A button passes only if it is shown and its bottom edge, its screen y plus its
            // height, is within the display height.
            assertTrue(button.isShown() && at[1] + button.getHeight() <= button.getResources().getDisplayMetrics().heightPixels);
        }
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneReturnsThePdfWithTheSignature() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        // The PDF goes in the cache's temporal folder and is shared below through
        // FileProvider.getUriForFile. mkdirs makes sure the folder exists.
        File dir = new File(app.getCacheDir(), "temporal");
        dir.mkdirs();
        File pdf = new File(dir, "contrato.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(pdf);
        }
        // The signature picked is one of the app's images (an ImageView shows a picked file only with native graphics).
        Uri scrawl = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.imagenqr);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_firmar_documento);
        FirmarDocumento screen = Robolectric.buildActivity(FirmarDocumento.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the user's phone number has been loaded into CommonUtils.movilFirma before
        // the flow starts.
        Sesion.waitFor(() -> CommonUtils.movilFirma.equals("600100200"));
        screen.startButton.performClick();
        picked(screen, FileProvider.getUriForFile(app, "es.dorsatia.fendevia.provider", pdf));
        screen.signCheckBox.setChecked(true);
        // Ticking the signature box starts Garabato. Its intent is kept so that Garabato's result
        // can be returned against it.
        Intent draw = shadowOf(screen).getNextStartedActivity();
        Garabato garabato = Robolectric.buildActivity(Garabato.class, draw).setup().get();
        assertOnScreen(garabato.findViewById(R.id.clear_button), garabato.findViewById(R.id.create_button));
        // The signature comes from an attached image rather than from drawing.
        shadowOf(garabato).clickMenuItem(R.id.attach_image);
        picked(garabato, scrawl);
        garabato.findViewById(R.id.create_button).performClick();
        // Garabato's result intent is handed back to the signing screen as the answer to its
        // launch intent, which is how the signature reaches that screen.
        shadowOf(screen).receiveResult(draw, Activity.RESULT_OK, shadowOf(garabato).getResultIntent());
        assertOnScreen(screen.signButton);

        screen.signButton.performClick();
        // First attempt, with the altered code; the screen must answer with the error message.
        typeCode(screen, false);
        // The message view can exist before its text is set, so the wait also checks for non-empty
        // text.
        Sesion.waitFor(() -> screen.dialog.findViewById(android.R.id.message) instanceof TextView message && message.length() > 0);
        assertEquals("Error al firmar el documento", ((TextView) screen.dialog.findViewById(android.R.id.message)).getText().toString());
        screen.dialog.dismiss();

        screen.signButton.performClick();
        typeCode(screen, true);
        File signed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "contrato_firmado.pdf");
        // readOnly turns true once signing succeeds, and only then is the signed file in Downloads
        // read.
        Sesion.waitFor(() -> screen.readOnly);
        try (PDDocument doc = Loader.loadPDF(signed)) {
            PDResources page = doc.getPage(0).getResources();
            boolean signature = false;
            // Looks for an image 48 pixels wide among the page's XObjects. The cast assumes every
            // XObject on the page is an image.
            for (COSName name : page.getXObjectNames())
                signature |= ((PDImageXObject) page.getXObject(name)).getWidth() == 48;
            assertTrue(signature);
        }
        // The newest signing record for the user must be marked firmada.
        List<Map<String, String>> requests = Sesion.stored(Sesion.ANA, "firmas");
        assertEquals("firmada", requests.get(requests.size() - 1).get("estado"));
    }

    @Test
    public void aFileOfUnknownTypeIsPreviewedByTheServer() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        // The file has no extension and is passed with Uri.fromFile rather than FileProvider, so
        // the screen cannot tell its type.
        File pdf = new File(app.getCacheDir(), "sin_tipo");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(pdf);
        }
        FirmarDocumento screen = Robolectric.buildActivity(FirmarDocumento.class).setup().get();
        screen.startButton.performClick();
        picked(screen, Uri.fromFile(pdf));
        // remotePreview turns true once the server handles the preview. pageCount must then be 1,
        // the page count of the saved PDF.
        Sesion.waitFor(() -> screen.remotePreview);
        assertEquals(1, screen.pageCount);
    }

    @Test
    public void anInvalidCustomRangeIsReturnedAsAllPages() {
        // Garabato is built for a three-page document, with the custom range option chosen below.
        Garabato garabato = Robolectric.buildActivity(Garabato.class, new Intent().putExtra("tipo", "firma").putExtra("npaginas", 3)).setup().get();
        ((RadioGroup) garabato.findViewById(R.id.rango_pags)).check(R.id.rango_prange);
        ((EditText) garabato.findViewById(R.id.char_rango)).setText("1,");
        // "1," is not a valid custom range, so the paginas extra falls back to TODAS instead of a
        // partial list.
        garabato.findViewById(R.id.create_button).performClick();
        assertEquals("TODAS", shadowOf(garabato).getResultIntent().getStringExtra("paginas"));
    }
}
