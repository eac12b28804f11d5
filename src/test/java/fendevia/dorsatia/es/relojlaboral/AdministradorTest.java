/*
 * Tests the admin screen Administrador and the contacts import ImportarContactos it opens, with an
 * admin account logged in before each test. The portal test follows the menu into the screen,
 * fetches the loaded page, calls its JavaScript bridge and checks the back key. The second test
 * covers a cancelled file chooser and a window opened by script. The third serves three contacts
 * through a ContentProvider, walks the permission flow, lists, filters and picks contacts, then
 * uploads them and reads back what the server stored, photo bytes included.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The admin portal and the contacts import it opens, with Luis (an admin) logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdministradorTest {
    /**
     * The application, set by logIn before each test and used by the contacts test for its
     * resolver and permissions.
     */
    Application app;

    /** The phone's contacts, as the platform's contacts provider gives them: id, name, phone, email, photo id. */
    public static class Contactos extends ContentProvider {
        /**
         * The second contact has an empty email, which query leaves out, and only the first has a
         * nonzero photo id.
         */
        static final String[][] PEOPLE = {{"1", "Beatriz Ríos", "+34 611-22.33.44", "bea@correo.example", "7"},
                {"2", "Carlos Ortiz", "622334455", "", "0"}, {"3", "Diana Vidal", "633445566", "diana@correo.example", "0"}};
        static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, '\r', '\n'};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A bare contacts URI has one path segment, while phone and email data URIs have more
            // and get one row per matching contact.
            boolean contacts = uri.getPathSegments().size() == 1;
            MatrixCursor c = new MatrixCursor(contacts ? new String[]{"_id", "display_name", "photo_id"}
                    : new String[]{"contact_id", "data1"});
            for (String[] p : PEOPLE) {
                // The last segment picks the column: phones gives the phone, and anything else
                // gives the email.
                String value = p["phones".equals(uri.getLastPathSegment()) ? 2 : 3];
                // A data row needs the exact selection "contact_id = <id>" and a non-empty value,
                // so the second contact yields no email row.
                if (contacts)
                    c.addRow(new Object[]{p[0], p[1], p[4]});
                else if (("contact_id = " + p[0]).equals(selection) && !value.isEmpty())
                    c.addRow(new Object[]{p[0], value});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the write methods below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Logs the admin account in on the server before every test, so each screen opens with a
        // session.
        Sesion.logIn(app, Sesion.LUIS, "Luis-2024");
    }

    @Test
    public void thePortalPageLoadsForTheAdminItsBridgeOpensTheContactsImportAndBackGoesBackAPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_administrador);
        // Builds the admin screen from the intent the menu item started, as the platform would.
        Administrador screen = Robolectric.buildActivity(Administrador.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = screen.findViewById(R.id.elWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.mostrar_contactos()"));
        }

        ((Administrador.JavaScriptBridge) shadowOf(web).getJavascriptInterface("Android")).mostrar_contactos();
        // Calling the object the page reaches as Android, as its script would, must start
        // ImportarContactos.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImportarContactos.class.getName(), next.getComponent().getClassName());

        // With history to return to, back goes one page back in the WebView and leaves the screen
        // open.
        shadowOf(web).setCanGoBack(true);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCancelledFileChoiceAnswersThePageAndAScriptWindowWithNoLinkOpensAsAPopup() throws Exception {
        Administrador screen = Robolectric.buildActivity(Administrador.class).setup().get();
        WebView web = screen.findViewById(R.id.elWebView);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] answered = {false};
        // The callback records whether it received null, which is the answer the page gets when no
        // file is chosen.
        chrome.onShowFileChooser(web, uris -> answered[0] = uris == null, null);
        // Cancels the picker activity that the chooser started for a result.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);

        // A hit test of unknown type with no extra is the case of a window opened by script rather
        // than by a link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // The transport in this message receives the new WebView; once it is handed over, the main
        // view is hidden.
        Message window = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        assertTrue(chrome.onCreateWindow(web, false, false, window));
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(screen.popupWebView != null);
    }

    @Test
    public void contactsAreListedOncePermittedAndTheChosenOnesAreImported() throws Exception {
        // Registers Contactos under the contacts authority, so the screen's queries reach it.
        Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
        // The provider hands a photo through a pipe, which may report nothing available before it is read.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://com.android.contacts/contacts/1/photo"),
                new ByteArrayInputStream(Contactos.PHOTO) {
                    @Override
                    public synchronized int available() {
                        return 0;
                    }
                });
        // Kept as a controller so the test can pause and resume the screen later.
        ActivityController<ImportarContactos> asking = Robolectric.buildActivity(ImportarContactos.class).setup();
        ImportarContactos screen = asking.get();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(View.GONE, list.getVisibility());
        // The permission request covers the screen, and Select all has nothing to select yet.
        asking.pause().resume();
        screen.findViewById(R.id.selectAll).performClick();
        // An interrupted request gives no results; the permission comes with the next one.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The list is filled asynchronously, so the test sleeps 50 ms and idles the main looper,
        // for up to 100 rounds, until the list has an adapter.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(3, list.getAdapter().getCount());
        // Picks the first contact through row 0 of the unfiltered list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A search with a capital finds Diana, and a tap picks her row of the filtered list.
        screen.searchView.setQuery("Diana", false);
        Sesion.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.subir).performClick();

        Sesion.waitFor(() -> {
            try {
                // stored reads what the server saved; its checked exception is wrapped because the
                // wait condition cannot throw one.
                return Sesion.stored(Sesion.LUIS, "usuarios_importados").size() == 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<Map<String, String>> imported = Sesion.stored(Sesion.LUIS, "usuarios_importados");
        // The photo entry holds the name of the file the server stored, so it is taken out here
        // and compared by content below, not as a string.
        String photo = imported.get(0).remove("imagen");
        // The first phone is expected without its leading country code, spaces or dashes but with
        // its dots kept, and each name with a trailing space.
        assertEquals(List.of(
                Map.of("nombre", "Beatriz Ríos ", "telefonos", "61122.33.44", "emails", "bea@correo.example"),
                Map.of("nombre", "Diana Vidal ", "telefonos", "633445566", "emails", "diana@correo.example")), imported);
        assertArrayEquals(Contactos.PHOTO, Files.readAllBytes(Path.of("target/server-data", Sesion.LUIS, photo)));
    }
}
