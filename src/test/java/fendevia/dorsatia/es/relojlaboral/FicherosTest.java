/*
 * Drives the Ficheros documents screen opened from MainActivity's menu: making folders, uploading
 * files, taking a photo, copying, searching, renaming and deleting. The tests check both the list
 * the screen shows and what the server keeps in the user's nube store. The @Before step opens the
 * screen for one user, and some tests reopen it for a second user whose folders are addressed by
 * path. The helpers find rows by name and wait for a name to appear or vanish, rather than
 * counting rows.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My documents against the stand-in server's folder tree, with ana (who has a cloud she may change) logged in. */
@RunWith(RobolectricTestRunner.class)
public class FicherosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Ficheros screen;

    @Before
    public void openAna() throws Exception {
        open(Sesion.ANA, "Ana-2024");
    }

    /**
     * Logs in and opens the documents screen through the menu, then waits until its adapter
     * exists, which shows the first listing has loaded.
     */
    private void open(String user, String password) throws Exception {
        Sesion.logIn(app, user, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_ficheros);
        screen = Robolectric.buildActivity(Ficheros.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Sesion.waitFor(() -> screen.mAdapter != null);
    }

    /**
     * Returns the names in the adapter, in order; the helpers turn a name into a row index through
     * this list.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.mAdapter.getCount(); i++)
            names.add(screen.mAdapter.getItem(i).name);
        return names;
    }

    /** Waits until the list shows the name, or with gone, until it no longer does (the server is shared). */
    private void waitShown(String name, boolean gone) throws InterruptedException {
        Sesion.waitFor(() -> shown().contains(name) != gone);
    }

    /**
     * A viewId of 0 clicks the row itself, which opens a folder; any other id clicks that child of
     * a freshly built row. The name must already be shown, or indexOf gives -1.
     */
    private void row(String name, int viewId) {
        ListView list = screen.mListView;
        int i = shown().indexOf(name);
        View row = screen.mAdapter.getView(i, null, list);
        if (viewId == 0)
            list.performItemClick(row, i, i);
        else
            row.findViewById(viewId).performClick();
    }

    /** Types the name in the folder dialog (new folder or rename) and confirms it. */
    private void nameDialog(String name) {
        // The dialog's root layout holds both the name field and the create button.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.layout_root);
        ((EditText) dialog.findViewById(R.id.nombreCarpetaEditText)).setText(name);
        dialog.findViewById(R.id.crearCarpetaButton).performClick();
    }

    private void newFolder(String name) {
        shadowOf(screen).clickMenuItem(R.id.action_new_folder);
        nameDialog(name);
    }

    @Test
    public void aFolderMadeHereIsListedAndAFileUploadedIntoItIsListedAndOpens() throws Exception {
        newFolder("Contratos");
        waitShown("Contratos", false);
        row("Contratos", 0);
        // Entering the folder empties the list, so Contratos vanishing from it shows the folder
        // was opened, and the path text shows its name.
        waitShown("Contratos", true);
        assertTrue(shown().isEmpty());
        assertEquals("Contratos", screen.mRutaTextView.getText().toString());

        uploadAndOpen("nomina.pdf");

        // Going up to the parent lists Contratos again.
        screen.getSupportParentActivityIntent();
        waitShown("Contratos", false);
    }

    /** Uploads a PDF into the folder shown, then opens it from the list: the viewer gets the file downloaded. */
    private void uploadAndOpen(String name) throws Exception {
        File pdf = new File(app.getCacheDir(), name);
        // The PDF is written to the cache, and its file URI is handed back as the picker's result.
        Files.write(pdf.toPath(), "%PDF-1.4 nómina".getBytes());
        shadowOf(screen).clickMenuItem(R.id.action_subir_fichero);
        // The upload dialog offers a document picker or a camera, and this button is the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.subir_documento_button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitShown(name, false);

        row(name, 0);
        Sesion.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Opening the file downloads it into the cache's temporal folder under its own name, and
        // those bytes must match the upload.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(app.getCacheDir(), "temporal/" + name).toPath()));
    }

    @Test
    public void aDropboxFolderWithASpaceIsEnteredAndItsFileFoundByItsPathOpens() throws Exception {
        open("olga@oficina.example", "Olga-2024");
        newFolder("Facturas 2026");
        waitShown("Facturas 2026", false);
        row("Facturas 2026", 0);
        waitShown("Facturas 2026", true);
        // For this user the first entry of mFoldersList is the path with a leading slash and the
        // space as typed.
        assertEquals("/Facturas 2026", screen.mFoldersList.get(0));
        uploadAndOpen("factura_0042.pdf");
    }

    /** A long press selects the row. */
    private void select(String name) {
        int i = shown().indexOf(name);
        // Calls the long-click listener directly with a freshly built row, as a long press would.
        screen.mListView.getOnItemLongClickListener().onItemLongClick(screen.mListView, screen.mAdapter.getView(i, null, screen.mListView), i, i);
    }

    @Test
    public void aSelectionIsCopiedIntoAnotherFolderAndDeletedThere() throws Exception {
        newFolder("Origen");
        waitShown("Origen", false);
        newFolder("Destino");
        waitShown("Destino", false);
        select("Origen");
        // The selected folder is copied, and after Destino is entered the paste puts the copy
        // there, so Origen shows up inside Destino.
        screen.findViewById(R.id.copiarSeleccionButton).performClick();
        row("Destino", 0);
        waitShown("Destino", true);
        screen.findViewById(R.id.pegarSeleccionButton).performClick();
        waitShown("Origen", false);

        select("Origen");
        screen.findViewById(R.id.borrarSeleccionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitShown("Origen", true);
        // The delete removes only the copy inside Destino, so exactly one Origen stays stored.
        assertEquals(1, Sesion.stored(Sesion.ANA, "nube").stream().filter(f -> f.get("nombre").equals("Origen")).count());
    }

    @Test
    public void aDropboxRowUncheckedLeavesTheSelectionAndASecondLongPressEndsIt() throws Exception {
        open("olga@oficina.example", "Olga-2024");
        newFolder("Recibos");
        waitShown("Recibos", false);
        int i = shown().indexOf("Recibos");
        View recibos = screen.mAdapter.getView(i, null, screen.mListView);
        screen.mListView.getOnItemLongClickListener().onItemLongClick(screen.mListView, recibos, i, i);
        // The long press selects the row, which enables the delete button.
        assertTrue(screen.findViewById(R.id.borrarSeleccionButton).isEnabled());
        // Unchecking the row's box empties the selection and disables delete again.
        recibos.findViewById(R.id.checkBox).performClick();
        assertFalse(screen.findViewById(R.id.borrarSeleccionButton).isEnabled());

        // A second long press ends the selection, after which a click opens the folder instead of
        // selecting it.
        select("Recibos");
        row("Recibos", 0);
        waitShown("Recibos", true);
        assertEquals("/Recibos", screen.mFoldersList.get(0));
    }

    @Test
    public void aCameraPhotoTakenInAFolderIsStoredInIt() throws Exception {
        newFolder("Fotos");
        waitShown("Fotos", false);
        row("Fotos", 0);
        waitShown("Fotos", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered for the capture intent so that the screen can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(screen).clickMenuItem(R.id.action_subir_fichero);
        ShadowDialog.getLatestDialog().findViewById(R.id.hacer_foto_button).performClick();

        // The screen passes the URI the camera should write to as EXTRA_OUTPUT.
        Intent shoot = shadowOf(screen).getNextStartedActivity();
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        // The photo is written to that URI, as a camera app would do, before the result comes back
        // with no data.
        try (OutputStream out = app.getContentResolver().openOutputStream(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        shadowOf(screen).receiveResult(shoot, Activity.RESULT_OK, null);
        // The uploaded file is named after the last part of mCurrentPhotoPath.
        String name = new File(screen.mCurrentPhotoPath).getName();
        waitShown(name, false);
        Map<String, String> stored = Sesion.stored(Sesion.ANA, "nube").stream().filter(f -> f.get("nombre").equals(name)).findFirst().get();
        // The stored item's padre is the first entry of mFoldersList, the folder that was entered.
        assertEquals(screen.mFoldersList.get(0), stored.get("padre"));
        String id = stored.get("id");
        // The server keeps the file's bytes under target/server-data, in the user's folder, as
        // nube_ followed by the item's id.
        assertArrayEquals(photo, Files.readAllBytes(Path.of("target/server-data", Sesion.ANA, "nube_" + id)));
    }

    @Test
    public void theSearchShowsTheItemsWhoseNameHoldsIt() throws Exception {
        newFolder("Nominas2025");
        waitShown("Nominas2025", false);
        newFolder("Vacaciones");
        waitShown("Vacaciones", false);
        // The search view is made along with the options menu, which may come after the list.
        Sesion.waitFor(() -> screen.mSearchView != null);
        // The filter ignores case and matches any part of a name.
        screen.mSearchView.setQuery("NOMINA", false);
        Sesion.waitFor(() -> screen.mAdapter.getCount() == 1);
        TextView name = screen.mAdapter.getView(0, null, screen.mListView).findViewById(R.id.textView);
        assertEquals("Nominas2025", name.getText().toString());

        // The system search opens a new screen with the query, which filters the list already read.
        Ficheros found = Robolectric.buildActivity(Ficheros.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nomina")).setup().get();
        Sesion.waitFor(() -> found.mAdapter.getCount() == 1);
        assertEquals("Nominas2025", found.mAdapter.getView(0, null, found.mListView).<TextView>findViewById(R.id.textView).getText().toString());
    }

    /** Taps the row's edit button where it shows on the screen and picks the item of the menu it opens. */
    private void menu(String name, int item) {
        // Idles so that the list lays out its children, which are then taken by index, so every
        // row must be on screen.
        shadowOf(Looper.getMainLooper()).idle();
        View edit = screen.mListView.getChildAt(shown().indexOf(name)).findViewById(R.id.editarImageButton);
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        // A down and an up touch at the centre of the edit button, sent through the window, reach
        // the button as a tap would.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // In the row's menu, item 1 renames and item 2 deletes.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void namesWithASpaceAndAnAmpersandAreMadeRenamedFromTheRowsMenuAndDeletedWhole() throws Exception {
        newFolder("Obra Calle Mayor & Co");
        waitShown("Obra Calle Mayor & Co", false);
        int folders = Sesion.stored(Sesion.ANA, "nube").size();
        // An empty name is refused with a toast and nothing is created, so the stored count does
        // not change.
        newFolder("");
        Sesion.waitFor(() -> "Indique el nombre de la carpeta".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(folders, Sesion.stored(Sesion.ANA, "nube").size());

        menu("Obra Calle Mayor & Co", 1);
        nameDialog("factura 0042 & pagada");
        waitShown("factura 0042 & pagada", false);
        assertFalse(shown().contains("Obra Calle Mayor & Co"));

        menu("factura 0042 & pagada", 2);
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitShown("factura 0042 & pagada", true);
        // No stored name may begin with factura, which shows the item was deleted.
        assertTrue(Sesion.stored(Sesion.ANA, "nube").stream().noneMatch(f -> f.get("nombre").startsWith("factura")));
    }
}
