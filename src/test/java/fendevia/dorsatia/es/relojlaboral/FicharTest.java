/*
 * Exercises clocking in and out through MainActivity's fichar button, checking each punch against
 * what the server stored for the user. The helpers start a logged-in screen with the static
 * CommonUtils state reset, clock the user out if an earlier test left them working, and click the
 * button and wait for its label to flip. Other cases cover the project chooser, a QR code read
 * from a picked image, the offline queue and its file, and LocationUpdateService's locating,
 * background reports and geocoding. Two shadows replace MediaStore's bitmap loading and the
 * Geocoder for the tests that need them.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import es.dorsatia.android_ayuda.barcode.BarcodeCaptureActivity;

/** Clocking in and out from the main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FicharTest {
    /**
     * JORGE's company asks for the location with each punch, and PEDRO clocks in without a project
     * list.
     */
    private static final String JORGE = "jorge@oficina.example";
    private static final String PEDRO = "pedro@oficina.example";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs in and clears CommonUtils.trabajando and offlineClockings, which are static and would
     * otherwise carry over from an earlier test. It then waits until the working label has text,
     * which shows that the state reply has arrived.
     */
    private ActivityController<MainActivity> start(String user, String password) throws Exception {
        Sesion.logIn(app, user, password);
        CommonUtils.trabajando = false;
        CommonUtils.offlineClockings = null;
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView working = screen.get().findViewById(R.id.main_trabajando);
        Sesion.waitFor(() -> working.getText().length() > 0);
        return screen;
    }

    /** Another test may have left the user at work: clocks out first. */
    private static Activity clockedOut(Activity a) throws Exception {
        // trabajando holds the state that start read, and one punch toggles it, so one click is
        // enough to clock out.
        if (CommonUtils.trabajando)
            punch(a);
        return a;
    }

    private static Button control(Activity a) {
        return a.findViewById(R.id.fichar);
    }

    /** Clicks the control and waits for the punch's reply, which turns the label round. */
    private static void punch(Activity a) throws Exception {
        // The label is read before the click and the wait is for any change, because the reply
        // turns clock-in text into clock-out text or back.
        String before = control(a).getText().toString();
        control(a).performClick();
        Sesion.waitFor(() -> !control(a).getText().toString().equals(before));
    }

    /**
     * Returns the records the server kept in the user's fichajes store, in the order they were
     * added.
     */
    private static List<Map<String, String>> punches(String user) throws Exception {
        return Sesion.stored(user, "fichajes");
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.main_trabajando)).getText().toString();
    }

    @Test
    public void clockInThenOutStoresTwoPunchesAndTheLabelAndStatusFollow() throws Exception {
        Activity a = clockedOut(start(PEDRO, "Pedro-2024").get());
        // The count is taken before the punches, because earlier tests may already have stored
        // punches for the same user.
        int before = punches(PEDRO).size();
        assertEquals(a.getString(R.string.fichar_entrada), control(a).getText().toString());
        punch(a);
        assertEquals(a.getString(R.string.fichar_salida), control(a).getText().toString());
        assertEquals(a.getString(R.string.trabajando_si), status(a));
        punch(a);
        assertEquals(a.getString(R.string.fichar_entrada), control(a).getText().toString());
        assertEquals(a.getString(R.string.trabajando_no), status(a));
        List<Map<String, String>> stored = punches(PEDRO);
        assertEquals(before + 2, stored.size());
        // entrada is t for a clock-in and f for a clock-out, at the indices just past the earlier
        // count.
        assertEquals("t", stored.get(before).get("entrada"));
        assertEquals("f", stored.get(before + 1).get("entrada"));
    }

    @Test
    public void aNewProjectChosenAtClockInIsAddedAndStoredWithThePunch() throws Exception {
        Activity a = clockedOut(start(Sesion.ANA, "Ana-2024").get());
        // For this user the click opens a project list instead of punching at once.
        control(a).performClick();
        Sesion.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list shows no project first, then the company's projects, then the entry that asks
        // for a new name, at index 3.
        assertEquals(List.of(a.getString(R.string.sin_proyecto), "Obra Norte", "Mantenimiento",
                a.getString(R.string.nuevo_proyecto)), items(list));
        // Picking position 3 opens a second dialog whose focused view is the name field.
        list.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.getCurrentFocus()).setText("Reforma Sur");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The punch is sent once the name is confirmed, and the label turning to clock-out shows
        // the reply has come.
        Sesion.waitFor(() -> control(a).getText().toString().equals(a.getString(R.string.fichar_salida)));
        List<Map<String, String>> stored = punches(Sesion.ANA);
        assertEquals("Reforma Sur", stored.get(stored.size() - 1).get("proyecto"));
        // The new name is also added to the user's project store, not only to the punch.
        assertTrue(Sesion.stored(Sesion.ANA, "proyecto").stream().anyMatch(p -> p.get("nombre").equals("Reforma Sur")));
    }

    /**
     * Reads the items of the dialog's list through its adapter, as strings, in order.
     */
    private static List<String> items(AlertDialog d) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            items.add(d.getListView().getAdapter().getItem(i).toString());
        return items;
    }

    /** Robolectric's MediaStore hands back a blank bitmap for any image: let the platform's code decode it. */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) {
            // Shadow.directlyOn skips this shadow and runs the framework method with the same
            // resolver and URI.
            return Shadow.directlyOn(MediaStore.Images.Media.class, "getBitmap",
                    ClassParameter.from(ContentResolver.class, cr), ClassParameter.from(Uri.class, url));
        }
    }

    @Test
    @Config(shadows = PlatformMediaStore.class)
    public void aQrImagePickedInTheReaderIsDecodedAndPunched() throws Exception {
        Activity a = start("sara@oficina.example", "Sara-2024").get();
        // For this user the button starts the barcode reader for a result instead of punching.
        control(a).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity reader = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // The browse item starts an image picker for a result, which is taken next from the
        // reader's shadow.
        shadowOf(reader).clickMenuItem(R.id.browse);
        Uri image = Uri.parse("content://fotos/qr.png");
        // The resolver hands back the PNG bytes for the picked URI, so the reader decodes a QR
        // code holding PUERTA-3.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(qrPng("PUERTA-3")));
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image));
        // After decoding, the reader sets its result and finishes. That result is then handed to
        // MainActivity as if the reader had returned.
        assertTrue(reader.isFinishing());
        shadowOf(a).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        Sesion.waitFor(() -> control(a).getText().toString().equals(a.getString(R.string.fichar_salida)));
        Map<String, String> last = punches("sara@oficina.example").get(punches("sara@oficina.example").size() - 1);
        // The scanned text is stored as the punch's project, and qr is 1 for a punch made by
        // scanning.
        assertEquals("PUERTA-3", last.get("proyecto"));
        assertEquals("1", last.get("qr"));
    }

    /** Camera refused once before: the reader says why it needs it and, on OK, asks for it again. */
    @Test
    public void theReaderAsksForTheCameraAgainAfterARefusal() {
        // With the rationale flag set for the camera, the reader shows its explanation dialog
        // before it asks for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity reader = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        android.app.AlertDialog why = (android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(reader.getString(R.string.camera_rationale), shadowOf(why).getMessage().toString());
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the positive button leads to the request, so the last requested permission must be
        // the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Encodes the text as a 200 by 200 QR matrix, paints set modules black and the rest white in a
     * bitmap, and returns it compressed as PNG.
     */
    private static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void aPunchMadeOfflineIsQueuedAndStoredWithItsDelayOnceTheServerIsBack() throws Exception {
        punchOfflineThenOnline(PEDRO, "Pedro-2024");
    }

    /** Pablo's company uses projects: offline, the project list cannot be had and the punch is queued without one. */
    @Test
    public void anOfflineClockInWithProjectsIsQueuedAndSentOnceTheServerIsBack() throws Exception {
        punchOfflineThenOnline("pablo@oficina.example", "Pablo-2024");
    }

    /**
     * Shared by both offline tests. With no active network, the punch changes the label and status
     * locally and goes to fichajes_pendientes.txt, not to the server. Once the network is back,
     * the screen sends the queue.
     */
    private void punchOfflineThenOnline(String user, String password) throws Exception {
        ActivityController<MainActivity> screen = start(user, password);
        Activity a = clockedOut(screen.get());
        int before = punches(user).size();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so that the same network can be restored after the offline punch.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app treat itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        punch(a);
        assertEquals(a.getString(R.string.fichar_salida), control(a).getText().toString());
        assertEquals(a.getString(R.string.trabajando_si), status(a));
        assertTrue(new File(a.getFilesDir(), "fichajes_pendientes.txt").exists());
        // No punch has reached the server while offline.
        assertEquals(before, punches(user).size());
        // Waits over a second so that the delay stored with the queued punch is at least 1.
        Thread.sleep(1100);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The resume sends the queued punches, and the test waits until none are pending.
        screen.pause().resume();
        Sesion.waitFor(() -> CommonUtils.offlineClockings.pendingCount() == 0);
        List<Map<String, String>> stored = punches(user);
        assertEquals(before + 1, stored.size());
        assertEquals("t", stored.get(before).get("entrada"));
        // The queued clock-in arrives with its entrada flag and a delay of at least the second
        // slept.
        assertTrue(Integer.parseInt(stored.get(before).get("delay")) >= 1);
    }

    /**
     * The queue's file keeps a QR punch's text with XML signs, and no location report, which would come back as a
     * punch; a location report without a location is not kept.
     */
    @Test
    public void anOfflineQrPunchComesBackFromTheFileAsItWasScanned() throws Exception {
        // Three punches are offered: a QR punch whose text holds XML special characters, a
        // location report with a location, and one without a location. The last is not kept, so
        // two are pending.
        PendingPunchQueue queue = new PendingPunchQueue(app);
        queue.savePendingClocking("Nave 2 <Norte> & Sur", false);
        CommonUtils.ubicacionInicial = at(40.45000, -3.69000);
        queue.savePendingClocking("", true);
        CommonUtils.ubicacionInicial = null;
        queue.savePendingClocking("", true);
        assertEquals(2, queue.pendingCount());
        // Written to the file and read back by a new queue, the location report is not restored.
        // Only the QR punch remains, with its text as it was scanned.
        queue.writePendingFile();
        PendingPunchQueue read = new PendingPunchQueue(app);
        read.loadPendingClockings();
        assertEquals(1, read.pendingCount());
        assertEquals("Nave 2 <Norte> & Sur", read.pending.get(0).qr);
    }

    /** With a screen open, a permission granted after the service started gives it the location; destroyed, it stops. */
    @Test
    public void theLocationServiceLocatesOnceThePermissionComesAndStopsWhenDestroyed() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CommonUtils.ubicacionInicial = null;
        // An openActivities of 1 makes the service act as with a screen open. It is set back to 0
        // in finally so that other tests don't inherit it.
        CommonUtils.openActivities = 1;
        try {
            // The service is created before the permission is granted, so it has to pick the grant
            // up later.
            ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class).create();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Twenty seconds of looper time lets any runnable the service scheduled run with the
            // permission now granted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            shadowOf(lm).simulateLocation(at(40.41681, -3.70379));
            Sesion.waitFor(() -> CommonUtils.ubicacionInicial != null);
            service.destroy();
            // Destroying the service must also cancel its scheduled runnable.
            assertFalse(LocationUpdateService.isRunnableScheduled());
        } finally {
            CommonUtils.openActivities = 0;
        }
    }

    /** A login that fails (wrong kept password) does not ask for the state, which would log in again. */
    @Test
    public void aFailedLoginInTheLocationServiceAsksForTheStateNoMore() {
        int[] asked = {0};
        // requestCurrentState is overridden only to count calls, so no request leaves the test.
        LocationUpdateService service = new LocationUpdateService() {
            @Override
            void requestCurrentState() {
                asked[0]++;
            }
        };
        // The reply is a login error, and the last argument names the request that it answers.
        service.onProcessFinish("<error>1</error><msgerr>Usuario y/o contrase\u00f1a incorrectos</msgerr>", true,
                "Usuario y/o contrase\u00f1a incorrectos", "GET_login");
        assertEquals(0, asked[0]);
    }

    /**
     * Builds a GPS location at the coordinates with accuracy 8, stamped with the current time.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Location on, the permission asked by the screen granted as a user would, a fix from GPS. */
    private ActivityController<MainActivity> startWithLocation() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is simulated before the screen starts, so it is there when the permission comes.
        shadowOf(lm).simulateLocation(at(40.41681, -3.70379));
        CommonUtils.ubicacionInicial = null;
        // Reset so that the screen asks for the permission whatever an earlier test left.
        CommonUtils.locationPermissionGranted = false;
        ActivityController<MainActivity> screen = start(JORGE, "Jorge-2024");
        String[] asked = shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is given to the application first and then reported to the screen with request
        // code 1, as a user's answer would be.
        screen.get().onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    @Test
    public void whenTheCompanyAsksForTheLocationThePunchCarriesIt() throws Exception {
        Activity a = startWithLocation().get();
        punch(a);
        List<Map<String, String>> stored = punches(JORGE);
        // The punch's geo field is the latitude and longitude joined by a comma, with the five
        // decimals given.
        assertEquals("40.41681,-3.70379", stored.get(stored.size() - 1).get("geo"));
    }

    /** The device's geocoder, which names each place by its coordinates. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Set once getFromLocation runs on the main thread; being static, it stays set for the
         * rest of the test.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.getDefault());
            // The address line is Calle followed by the latitude and longitude, so the text shown
            // can be matched to a fix.
            address.setAddressLine(0, "Calle " + lat + " " + lon);
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void whileWorkingANewLocationReachesTheServerAsABackgroundReportAndTheMenuShowsIt() throws Exception {
        ActivityController<MainActivity> screen = startWithLocation();
        Activity a = screen.get();
        // Background reports are sent while the user is working, so the user clocks in if not
        // already working.
        if (!CommonUtils.trabajando)
            punch(a);
        // The resume starts LocationUpdateService, and the intent it used is taken from the
        // application to build the service.
        screen.pause().resume();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        // A new fix at another point. The server keeps it as a geoqr record marked background,
        // with trailing zeros gone from the coordinates: 40.45000 is stored as 40.45.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(40.45000, -3.69000));
        Sesion.waitFor(() -> {
            try {
                return Sesion.stored(JORGE, "geoqr").stream().anyMatch(r -> "true".equals(r.get("background"))
                        && "40.45,-3.69".equals(r.get("geo")));
            } catch (Exception e) {
                // Sesion.stored throws a checked exception, which the lambda has to wrap.
                throw new IllegalStateException(e);
            }
        });
        // The first fix's address comes from NamingGeocoder, and the lookup must not have run on
        // the main thread.
        Sesion.waitFor(() -> CommonUtils.textoUbicacionInicial.equals("Calle 40.41681 -3.70379"));
        assertFalse(NamingGeocoder.onMainThread);
        shadowOf(a).clickMenuItem(R.id.menu_ubicacion);
        // The location menu item opens VistaRegistro, which shows that same address.
        VistaRegistro view = Robolectric.buildActivity(VistaRegistro.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Calle 40.41681 -3.70379", ((TextView) view.findViewById(R.id.textoUbicacion)).getText().toString());
    }
}
