/*
 * Exercises the login and account screen, pre-registration and the support screen against the
 * local server that Backend.start launches. Each test either fills and sends the login form
 * through form() or logs in directly with Sesion.logIn and opens the account screen from the start
 * menu through accounts(). Results are checked in the app's login preferences and files,
 * CommonUtils static state, toasts and dialogs, and the per-user records the server writes, read
 * through Sesion.stored. Several tests chain asynchronous steps, so each step waits on its
 * observable result before the next begins.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.lorledor.ViewIds;
import backend.Backend;

/** Log in and the accounts on the login screen (RegistroActivity), against the stand-in server; the account photos
 * are decoded, which needs native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistroTest {
    Application app;

    /**
     * usuarioIndex is static and some tests change it, so it is put back to the first account slot
     * before each test.
     */
    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start();
        CommonUtils.usuarioIndex = 1;
    }

    /** The login form, opened as pre-registration's Continue opens it. */
    private RegistroActivity form(String user, String password) {
        // The form gets the same extras pre-registration's Continue passes, and login is pressed
        // before returning, so callers only wait for or check the outcome.
        RegistroActivity screen = Robolectric.buildActivity(RegistroActivity.class,
                new Intent(app, RegistroActivity.class).putExtra("nombre_app", "fendevia").putExtra("extras", "")).setup().get();
        ((EditText) screen.findViewById(R.id.user_field)).setText(user);
        ((EditText) screen.findViewById(R.id.password_field)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    /** Pre-registration started with extras but no app name: its sign-up opens the common portal. */
    @Test
    public void withoutAnAppNamePreRegistrationsSignUpOpensTheCommonPortal() {
        // Only the extras entry is given, leaving the app name absent, which is the case this test
        // covers.
        PreRegistroActivity pre = Robolectric.buildActivity(PreRegistroActivity.class,
                new Intent(app, PreRegistroActivity.class).putExtra("extras", "")).setup().get();
        pre.findViewById(ViewIds.registerButton).performClick();
        assertTrue(shadowOf(pre).getNextStartedActivity().getDataString().startsWith("https://portal.vendor.example/alta.php"));
    }

    /** The account screen as the start's menu opens it for a logged-in user. */
    private RegistroActivity accounts() {
        // Opened from the start menu's account item, so it gets the intent a logged-in user's
        // start sends.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cuenta));
        return Robolectric.buildActivity(RegistroActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void logInStoresTheAccountAndItsPhotoThenShowsTheWizardAndTheRegisteredView() throws Exception {
        RegistroActivity screen = form(Sesion.ANA, "Ana-2024");
        Sesion.waitFor(screen::isFinishing);
        assertEquals(Wizard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Sesion.ANA, CommonUtils.getUsername(app));
        assertEquals("Ana-2024", CommonUtils.getContrasena(app));
        // The stored preference is checked raw: the plain password must not appear in it, while
        // getContrasena still returns it decoded.
        assertTrue(!app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("contrasena", "").contains("Ana"));
        // The account photo and logo are downloaded after the screen finishes, so their files are
        // awaited.
        Sesion.waitFor(() -> new File(app.getFilesDir(), "foto.png").exists() && new File(app.getFilesDir(), "logo.png").exists());

        assertEquals(Sesion.ANA, ((TextView) accounts().findViewById(R.id.user_label)).getText().toString());
    }

    @Test
    public void theLoginScreenCopiesTheReceiptFromTheAssets() {
        // Even a form sent with empty fields leaves the receipt PDF copied into Downloads.
        form("", "");
        File receipt = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "comprobante_copia.pdf");
        assertTrue(receipt.length() > 0);
    }

    @Test
    public void theSupportScreenShowsTheConfigurationReadAtLogin() throws Exception {
        Sesion.waitFor(form(Sesion.ANA, "Ana-2024")::isFinishing);
        RegistroActivity account = accounts();
        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_soporte_tecnico));
        SoporteTecnico support = Robolectric.buildActivity(SoporteTecnico.class, shadowOf(account).getNextStartedActivity()).setup().get();
        // The configuration dialog shows the reply read at login, in which the role element is
        // looked for.
        support.onOptionsItemSelected(new RoboMenuItem(ViewIds.showConfig));
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(shown.getText().toString().contains("<rol>trabajador</rol>"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyOneSendsNothing() throws Exception {
        form(Sesion.ANA, "otra");
        Sesion.waitFor(() -> "Usuario y/o contrase\u00f1a incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // After a rejected password no account slot is filled.
        assertEquals(0, CommonUtils.contarUsuarios(app));

        RegistroActivity screen = form(Sesion.ANA, "");
        // With an empty password the progress dialog is never created, meaning no request was
        // started.
        assertNull(screen.progressDialog);
    }

    @Test
    public void aSecondAccountIsAddedAndSwitchingMakesItCurrent() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        RegistroActivity screen = accounts();
        LinearLayout list = screen.findViewById(R.id.cuentas_LinearLayout);
        // The last child of the accounts list is the entry that opens the add-account dialog.
        list.getChildAt(list.getChildCount() - 1).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.cuenta_usuario)).setText(Sesion.LUIS);
        ((EditText) add.findViewById(R.id.EditText02)).setText("Luis-2024");
        add.findViewById(R.id.posButton).performClick();
        // The second account's photo is saved as foto_2.png, so waiting for it also waits for the
        // end of the add flow.
        Sesion.waitFor(() -> CommonUtils.contarUsuarios(app) == 2 && new File(app.getFilesDir(), "foto_2.png").exists());
        assertEquals(Sesion.LUIS, CommonUtils.getUsuarioIndex(app, 2));

        // Counting the notification records first lets get(deletes) read exactly the first record
        // written by the switch, which must be a DELETE filed under the previous account.
        int deletes = Sesion.stored(Sesion.ANA, "notificaciones").size();
        LinearLayout second = (LinearLayout) ((LinearLayout) list.getChildAt(2)).getChildAt(0);
        assertEquals(Sesion.LUIS, ((TextView) second.getChildAt(1)).getText().toString());
        second.performClick();
        Sesion.waitFor(() -> CommonUtils.usuarioIndex == 2 && CommonUtils.proximoUsuario == 0);
        assertEquals(Sesion.LUIS, CommonUtils.getUsername(app));
        assertEquals("DELETE", Sesion.stored(Sesion.ANA, "notificaciones").get(deletes).get("metodo"));
    }

    @Test
    public void updatingTheSecondOfThreeAccountsPasswordStoresItInItsOwnSlot() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        CipherHelper cipher = new CipherHelper();
        // Slots 2 and 3 are written already encrypted, as the app keeps them, so the update can be
        // checked against a neighbouring slot.
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("usuario_2", cipher.encrypt(CommonUtils.getAppId(), Sesion.LUIS))
                .putString("contrasena_2", cipher.encrypt(CommonUtils.getAppId(), "Luis-2023"))
                .putString("usuario_3", cipher.encrypt(CommonUtils.getAppId(), "pedro@oficina.example"))
                .putString("contrasena_3", cipher.encrypt(CommonUtils.getAppId(), "Pedro-2024")).apply();
        CommonUtils.usuarioIndex = 2;
        RegistroActivity screen = Robolectric.buildActivity(RegistroActivity.class,
                new Intent(app, RegistroActivity.class).putExtra("motivo", "actualizar_contrasena")).setup().get();
        assertEquals(Sesion.LUIS, ((EditText) screen.findViewById(R.id.user_field)).getText().toString());
        ((EditText) screen.findViewById(R.id.password_field)).setText("Luis-2024");
        screen.findViewById(R.id.login_button).performClick();
        Sesion.waitFor(() -> "Luis-2024".equals(CommonUtils.getContrasena(app)));
        // Slot 3 still decrypts to its own password, so the update touched only the current slot.
        assertEquals("Pedro-2024", cipher.decrypt(CommonUtils.getAppId(), app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("contrasena_3", "")));
    }

    /** Ana and Luis on the device, Ana current: the account screen logs Ana out, and Luis is logged in again. */
    private RegistroActivity closeTheCurrentOfTwo() throws Exception {
        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        // The first account's cookie is saved so the end of the second account's login can be
        // detected by a changed cookie.
        String anasCookie = app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("cookie", "");
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("usuario_2", new CipherHelper().encrypt(CommonUtils.getAppId(), Sesion.LUIS))
                .putString("contrasena_2", new CipherHelper().encrypt(CommonUtils.getAppId(), "Luis-2024")).apply();
        RegistroActivity screen = accounts();
        LinearLayout first = screen.findViewById(R.id.principal2_linearLayout);
        ((Button) first.getChildAt(first.getChildCount() - 1)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One account left and it being current shows the logout finished and the remaining
        // account was promoted.
        Sesion.waitFor(() -> CommonUtils.contarUsuarios(app) == 1 && Sesion.LUIS.equals(CommonUtils.getUsername(app)));
        // Luis's login again brings his session's cookie
        Sesion.waitFor(() -> !anasCookie.equals(app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("cookie", "")));
        return screen;
    }

    @Test
    public void closingTheCurrentOfTwoAccountsLeavesTheStartWithTheOtherOnesSession() throws Exception {
        // The start built afterwards must run on the remaining account's session, showing its name
        // and a not-working status once the server replies.
        closeTheCurrentOfTwo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView working = main.findViewById(R.id.main_trabajando);
        Sesion.waitFor(() -> working.getText().length() > 0);
        assertEquals(Sesion.LUIS, ((TextView) main.findViewById(R.id.main_usuario)).getText().toString());
        assertEquals(main.getString(R.string.trabajando_no), working.getText().toString());
    }

    @Test
    public void forgetAllAfterAClosingOnTheSameScreenLeavesNoAccount() throws Exception {
        RegistroActivity screen = closeTheCurrentOfTwo();
        // Forgetting all accounts on the same screen instance must still work after the earlier
        // logout there.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_borraRegistro));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sesion.waitFor(screen::isFinishing);
        assertEquals(0, CommonUtils.contarUsuarios(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account left the start goes to pre-registration again.
        assertEquals(PreRegistroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReminderReachesTheServerAndChangingThePasswordOpensThePageWithATokenFromIt() throws Exception {
        // The empty password stops the login request, leaving the screen open for the reminder
        // button.
        RegistroActivity screen = form("600100200", "");
        screen.findViewById(R.id.remind_button).performClick();
        AlertDialog remind = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reminder dialog is prefilled with whatever the form's user field holds.
        assertEquals("600100200", ((EditText) remind.findViewById(R.id.EditText1)).getText().toString());
        remind.findViewById(R.id.Button01).performClick();
        Sesion.waitFor(() -> app.getString(R.string.mensaje_recordar_contrasena).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("oficinaweb_olvido", Sesion.stored(Sesion.ANA, "olvido").get(0).get("pagina"));

        Sesion.logIn(app, Sesion.ANA, "Ana-2024");
        RegistroActivity account = accounts();
        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_cambiar_password));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Peeking waits for the page intent without consuming it; the tokens are read only after
        // it exists, so the last token the server recorded is the one given to that page.
        Sesion.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        List<Map<String, String>> tokens = Sesion.stored(Sesion.ANA, "rltoken");
        Intent page = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("accion=cambiar_password&como_usuario=1&rltoken=" + tokens.get(tokens.size() - 1).get("token")));
    }
}
