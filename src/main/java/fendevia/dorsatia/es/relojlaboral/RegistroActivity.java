/*
 * Lets the user add, switch, close and forget the stored work-clock accounts, keeping them in
 * 1-based slots. Slot 1 uses the unsuffixed "usuario"/"contrasena" keys in the "login" preferences
 * and foto.png/logo.png, while slot N uses "usuario_N", "foto_N.png" and so on. Each user action
 * starts an ApiRequestTask ("login", "notificaciones" DELETE, "logout", "token", "descargar_foto",
 * "descargar_logo"), and every reply returns through onProcessFinish. That method routes on marker
 * text in the reply and on the fields registrando, refrescando, cambio_usuario, quiere_salir and
 * cuenta_cerrar, so those flags must be set before the request goes out. Closing the current
 * account chains notificaciones, then logout, then handleAccountClose, then a login of whichever
 * slot becomes current, and refreshUI rebuilds the account list after each change.
 */
package fendevia.dorsatia.es.relojlaboral;


import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AlertDialog;

import app.lorledor.Logger;
import app.lorledor.RegisterActivity;

import es.dorsatia.android_ayuda.Comentarios;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity de registro de usuario de la aplicacion de reloj laboral.
 * En esta activity el usuario puede crear una cuenta, eliminarla o cambiar entre varias cuentas, que según las configuraciones puede ser principal (control de las demás).
 */
public class RegistroActivity extends RegisterActivity implements ServerCallback {

    /**
     * Put in front of every log line from this class; the leading newline starts each entry on its
     * own line.
     */
    static String logPrefix = "\n[RegistroActivity] ";

    static {
        // Runs once when the class loads; if the native library "soporte" cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the activity class cannot be used.
        System.loadLibrary("soporte");
    }
    /**
     * Shown while a login is being checked; onPause dismisses it, and so does the arrival of any
     * reply in onProcessFinish.
     */
    ProgressDialog progressDialog = null;
    AlertDialog recoverDialog = null;
    AlertDialog addUserDialog = null;
    /**
     * Set to true once a descargar_foto request is sent; while it is true refreshUI does not load
     * photos, and a reply containing "descargando_foto" clears it.
     */
    boolean foto_descargando = false;
    /**
     * 1-based slot of the account being closed; 0 means none is chosen. clearUserData turns 0 into
     * 1, and handleAccountClose resets it to 0 only when the last remaining account goes.
     */
    int cuenta_cerrar = 0;
    /**
     * True from switchAccount until the login reply makes proximoUsuario current; while true,
     * notification and logout replies lead on to the next user's login.
     */
    boolean cambio_usuario = false;
    /**
     * True while a login for a new account (or a password update) is pending; the success path in
     * onProcessFinish then writes a new slot instead of only refreshing.
     */
    boolean registrando = false;
    /**
     * Set only by the forget-all confirmation; when the logout reply arrives it sends control to
     * forgetAllData instead of closing one slot.
     */
    boolean quiere_salir = false;
    /**
     * Set by the refresh menu item and after an account close. With registrando false it makes a
     * login reply save the cookie, and it stops a single-account reply from opening Wizard.
     */
    boolean refrescando = false;
    boolean pass_visible = false;
    /**
     * Set when the screen opens with motivo "actualizar_contrasena"; the next successful login
     * then overwrites the current slot's stored password and adds no account.
     */
    boolean actualizando_contrasena = false;
    /**
     * Info popup from showInfoDialog; the old one is dismissed before a new one is shown, and any
     * reply in onProcessFinish closes it.
     */
    AlertDialog dialog;
    /**
     * The "motivo" extra from the launching intent; onResume reads "nueva_cuenta" once and then
     * blanks it.
     */
    String motivo = null;


    /**
     * Called through runOnUiThread from the reminder thread, because a Toast has to be shown on
     * the main thread. The three success helpers show the same text; sendReminderRequest picks one
     * according to which endpoint confirmed.
     */
    private void showReminderSentDirect() {
        android.widget.Toast.makeText(this, getString(R.string.mensaje_recordar_contrasena), android.widget.Toast.LENGTH_LONG).show();
    }

    private void showReminderSentMow() {
        android.widget.Toast.makeText(this, getString(R.string.mensaje_recordar_contrasena), android.widget.Toast.LENGTH_LONG).show();
    }

    private void showReminderSentFallback() {
        android.widget.Toast.makeText(this, getString(R.string.mensaje_recordar_contrasena), android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Shown only when the third endpoint answers without the confirmation text.
     */
    private void showReminderFailed() {
        android.widget.Toast.makeText(this, getString(R.string.error_recordar_contrasena), android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Runs a full switch to slot 1 even when slot 1 is already the current account.
     */
    private void onMainAccountClick(android.view.View view) {
        switchAccount(1);
    }

    /**
     * Records slot 1 before asking; onLogoutConfirm sets cuenta_cerrar again from the dialog's
     * account, so cancelling leaves this value behind.
     */
    private void onLogoutMain(android.view.View view) {
        Logger.printLog(logPrefix + "Cierra sesion de la cuenta: 1");
        cuenta_cerrar = 1;
        showAccountLogoutDialog(1);
    }

    /**
     * The account index comes from the row's own delete button, captured when refreshUI built that
     * row.
     */
    private void onLogoutAccount(int account, android.view.View view) {
        Logger.printLog(logPrefix + "Cierra sesion de la cuenta: " + account);
        cuenta_cerrar = account;
        showAccountLogoutDialog(account);
    }

    /**
     * Checks the row's children in order: photo, name, delete button. The Button test must come
     * before the TextView test, because Button is a TextView subclass and would otherwise be read
     * as a name. The name text is compared case-insensitively with each stored username, so a row
     * showing "ana" switches to slot 3 if slot 3 holds "ANA".
     */
    private void onAccountRowClick(android.widget.LinearLayout row, android.view.View view) {
        int name_index;
        for (int j = 0, count = row.getChildCount(); j < count; j++) {
            android.view.View child = row.getChildAt(j);
            if (child instanceof android.widget.ImageView) {
                Logger.printLog(logPrefix + "ES LA FOTO");
            }
            if (child instanceof android.widget.Button) {
                Logger.printLog(logPrefix + "eS EL BOTON");
                break;
            }
            if (child instanceof android.widget.TextView) {
                android.widget.TextView nameView = (android.widget.TextView) child;
                String nombre_usuario = nameView.getText().toString();
                Logger.printLog(logPrefix + "Hizo click en el usuario " + nombre_usuario);
                // Slots are 1-based, so the search runs from 1 up to and including totalUsuarios,
                // and the first matching slot wins.
                for (name_index = 1; name_index <= CommonUtils.totalUsuarios; name_index++) {
                    if (CommonUtils.getUsuarioIndex(this, name_index).equalsIgnoreCase(nombre_usuario)) {
                        switchAccount(name_index);
                        break;
                    }
                }
            }
        }
    }

    private void onAddAccountClick(android.view.View view) {
        Logger.printLog(logPrefix + "Quiere anadir un nuevo usuario");
        showAddUserDialog();
    }

    /**
     * pass_visible is a field, so the shown or hidden state carries over to the next add-user
     * dialog. A null transformation shows the password as plain text; PasswordTransformationMethod
     * masks it again.
     */
    private void togglePasswordVisibility(android.widget.EditText passwordField, android.widget.ImageButton toggleButton, android.view.View dialogView) {
        if (!pass_visible) {
            pass_visible = true;
            passwordField.setTransformationMethod(null);
            toggleButton.setSelected(true);
        } else {
            pass_visible = false;
            toggleButton.setSelected(false);
            passwordField.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
        }
    }
    /**
     * Last typed username and password. onProcessFinish uses them to store slots 2 and up, and the
     * password update for slots above 1.
     */
    String usuario_value;
    String contrasena_value;
    /**
     * Both fields must be non-empty after trimming the username, or nothing happens and the dialog
     * stays open. registrando is set before the request so the reply is treated as adding an
     * account; the password is sent as typed and trimmed only when stored.
     */
    private void onAddUserConfirm(android.view.View dialogView, android.widget.EditText passwordField, android.view.View button) {
        android.widget.EditText userField = dialogView.findViewById(R.id.cuenta_usuario);
        contrasena_value = passwordField.getText().toString();
        usuario_value = userField.getText().toString();
        usuario_value = usuario_value.trim();
        if ((usuario_value.length() > 0) && (contrasena_value.length() > 0)) {
            ApiRequestTask task = new ApiRequestTask(getApplicationContext());
            task.callback = this;
            registrando = true;
            task.execute(userField.getText().toString().trim(), passwordField.getText().toString(), "login");
            // The four-argument ProgressDialog.show creates a dialog the user cannot cancel; only
            // the reply in onProcessFinish or onPause removes it.
            progressDialog = android.app.ProgressDialog.show(this, "", getResources().getString(R.string.verificar_datos), true);
        }
    }

    /**
     * Asks for a "token" with the current user's cookie. A reply containing "rltoken" makes
     * onProcessFinish open the password-change page in a browser.
     */
    private void onChangePasswordConfirm(android.content.DialogInterface dialog, int which) {
        Logger.printLog(logPrefix + "Si quiere cambiar la contrasena");
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.callback = this;
        task.execute(CommonUtils.getUsername(this), "", "token", CommonUtils.getCookie(this), "");
    }

    /**
     * Static because it only logs; the dialog closes on its own after the button press.
     */
    private static void onChangePasswordCancel(android.content.DialogInterface dialog, int which) {
        Logger.printLog(logPrefix + "NO quiere cambiar la contrasena");
    }

    /**
     * The reminder runs on its own thread, so the dialog is dismissed here before any server reply
     * comes back.
     */
    private void onRecoverDialogConfirm(android.widget.EditText phoneField, android.view.View button) {
        String msisdn = phoneField.getText().toString();
        Logger.printLog(logPrefix + "El usuario que ha escrito es " + msisdn);
        startReminder(msisdn);
        recoverDialog.dismiss();
    }

    /**
     * Account 0 stands for "forget everything". It sets quiere_salir, so the later logout reply
     * wipes all data instead of closing one slot; that logout is the current account's, whatever
     * an earlier close on this screen left in cuenta_cerrar.
     */
    private void onLogoutConfirm(int account, android.content.DialogInterface dialog, int which) {
        if (account == 0) {
            quiere_salir = true;
            cuenta_cerrar = CommonUtils.usuarioIndex;
        } else {
            cuenta_cerrar = account;
        }
        clearUserData();
    }

    private static void onLogoutCancel(android.content.DialogInterface dialog, int which) {
        Logger.printLog(logPrefix + "NO quiere olvidar los datos de la cuenta");
    }

    /**
     * Shown by switchAccount while the new account logs in; any earlier info dialog is dismissed
     * so only one remains, and onProcessFinish closes it when the next reply arrives.
     */
    void showInfoDialog() {
        android.view.LayoutInflater inflater = (android.view.LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            android.view.ViewGroup container = findViewById(R.id.ll);
            android.view.View popupLayout = inflater.inflate(R.layout.popup_layout, container);

            android.widget.TextView infoText = popupLayout.findViewById(R.id.text);
            infoText.setText(getString(R.string.cambio_usuario));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(popupLayout);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else {
            Logger.printLog(logPrefix + "Layout null");
        }
    }

    @Override
    protected void onBackRequested() {
        Intent support_intent = new Intent(this, SoporteTecnico.class);
        startActivity(support_intent);
    }

    void showChangePasswordConfirm() {
        String title = getString(R.string.cambiar_contrasena);
        // The question ends with the current username and "?", so the user sees which account's
        // password will change.
        CharSequence text = getString(R.string.cambiar_contrasena2) + " " + CommonUtils.getUsername(this) + "?";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onChangePasswordConfirm(dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> onChangePasswordCancel(dialog, which))
                .setIcon(R.drawable.baseline_lock_open_24)
                .show();
    }

    /**
     * phoneNumber must not be null, since its length is read; an empty value leaves the field
     * blank. The send button is wired only if the layout contains it.
     */
    void showRecoverDialog(String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.view.ViewGroup container = findViewById(R.id.ll);
        android.view.LayoutInflater inflater = getLayoutInflater();
        android.view.View dialogView = inflater.inflate(R.layout.olvido_password, container);
        builder.setView(dialogView);
        android.widget.EditText phoneField = dialogView.findViewById(R.id.EditText1);

        if (phoneNumber.length() > 0) {
            phoneField.setText(phoneNumber);
        }
        android.widget.Button sendButton = dialogView.findViewById(R.id.Button01);
        if (sendButton != null) {
            sendButton.setOnClickListener(view -> onRecoverDialogConfirm(phoneField, view));
        }

        recoverDialog = builder.create();
        recoverDialog.show();
    }

    /**
     * num_cuenta 0 shows the forget-all text; any other value names that slot's user. For example,
     * 2 asks about the user stored in slot 2. The chosen number reaches onLogoutConfirm through
     * the lambda.
     */
    void showAccountLogoutDialog(int num_cuenta) {
        Logger.printLog(logPrefix + "mostrar_dialogo_salir(cuenta:" + num_cuenta + ")");
        String message;
        String title;
        if (num_cuenta == 0) {
            message = getString(R.string.olvidar_datos_mensaje);
            title = getString(R.string.olvidar_datos);
        } else {
            message = getString(R.string.estas_seguro_desregistro) + " " + CommonUtils.getUsuarioIndex(this, num_cuenta) + "?";
            title = getString(R.string.cerrar_cuenta);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onLogoutConfirm(num_cuenta, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> onLogoutCancel(dialog, which))
                .setIcon(R.drawable.baseline_lock_24)
                .show();
    }

    @Override
    protected void clearUserData() {
        Logger.printLog(logPrefix + "Cierra sesion de la cuenta: " + cuenta_cerrar);
        if (cuenta_cerrar == 0) {
            cuenta_cerrar = 1;
            Logger.printLog(logPrefix + "Viene del registroPadre, la cuenta sera 1");
        }
        // Closing the active account first unregisters notifications on the server. The logout and
        // the local cleanup follow in onProcessFinish once that reply comes back. Any other account
        // is removed locally at once.
        if (CommonUtils.usuarioIndex == cuenta_cerrar) {
            Logger.printLog(logPrefix + "Quiere cerrar la cuenta actual ");
            ApiRequestTask task = new ApiRequestTask(getApplicationContext());
            task.callback = this;
            // Arguments are the username, an empty password, the "notificaciones" operation, the
            // session cookie, the app token and the "DELETE" method; the reply contains
            // "notificaciones" and is routed on to logout.
            task.execute(CommonUtils.getUsername(this), "", "notificaciones", CommonUtils.getCookie(this), CommonUtils.tokenApp, "DELETE");
        } else {
            handleAccountClose();
        }
    }

    /**
     * Borra todos los datos de sesion guardados y los ficheros asociados a las cuentas.
     */
    public void forgetAllData() {
        Logger.printLog(logPrefix + "Olvidar_datos()");

        // Clears every key in the "login" preferences, then the default preferences; apply writes
        // to disk in the background, but the in-memory values are empty at once.
        android.content.SharedPreferences sharedPref = getSharedPreferences("login", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        editor.clear();
        editor.apply();

        // Deletes only files whose names start with one of the listed prefixes, so "foto_3.png"
        // goes while any other file in the app's files directory stays. A failed delete is logged
        // and the loop goes on.
        File folder = new File(getFilesDir().toString());
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fichero_nombre = file.getName();
                    if ((fichero_nombre.startsWith("registro"))
                            || (fichero_nombre.startsWith("foto"))
                            || (fichero_nombre.startsWith("logo"))
                            || (fichero_nombre.startsWith("historial"))
                            || (fichero_nombre.startsWith("horario"))
                            || (fichero_nombre.startsWith("vacaciones"))) {
                        Logger.printLog(logPrefix + "fichero " + file.getName());
                        if (!file.delete()) {
                            Logger.printLog(logPrefix + "No se pudo borrar el fichero :" + fichero_nombre);
                        }
                    }
                }
            }
        }
        // CommonUtils is static, so resetting the current slot to 1 lasts after this activity
        // finishes.
        CommonUtils.usuarioIndex = 1;
        finish();
    }

    void startReminder(String msisdn) {
        // The HTTP posts are blocking calls, and Android throws NetworkOnMainThreadException for
        // network use on the main thread, so they run on a new thread.
        new Thread(() -> sendReminderRequest(msisdn)).start();
    }

    /**
     * This runs off the UI thread. It tries up to three endpoints in order: first the fichaje
     * endpoint with solo_fendevia, then again without it, then telefonia. It stops at the
     * first reply that contains the confirmation text. A null first reply ends the attempt with no
     * message.
     */
    private void sendReminderRequest(String msisdn) {

        Logger.printLog(logPrefix + "recordar_contrasena");

        // Form fields: the phone number, the device model and OS release joined by a space, and
        // the source tag; solo_fendevia is sent only on the first attempt.
        android.content.ContentValues postData = new android.content.ContentValues();

        postData.put("telefono", msisdn);
        postData.put("devfrom", Build.MODEL + " " + Build.VERSION.RELEASE);
        postData.put("source", "android");
        postData.put("solo_fendevia", "1");

        String postResult = new HttpRequester().sendPost("https://www.fichaje.example/cgi-bin/oficinaweb/oficinaweb_olvido", postData, "soliciar_contrasena", null, this);
        if (postResult == null) {
        } else {

            Logger.printLog(logPrefix + postResult);
            // Success needs the confirmation text at an index above 0, so at least one character
            // must come before it in the reply.
            if (postResult.indexOf("Le estamos mandando su contr") > 0) {
                Logger.printLog(logPrefix + "Se le va a mandar");
                recoverDialog.dismiss();
                runOnUiThread(this::showReminderSentDirect);
            } else {

                Logger.printLog(logPrefix + "Probamos por MOW");
                // Second attempt: same endpoint and fields, but without solo_fendevia.
                postData.remove("solo_fendevia");

                postResult = new HttpRequester().sendPost("https://www.fichaje.example/cgi-bin/oficinaweb/oficinaweb_olvido", postData, "solicitar_contrasena", null, this);
                // A null reply or a reply without the confirmation text moves on to the third
                // endpoint.
                if ((postResult == null) || (postResult.indexOf("Le estamos mandando su contr") <= 0)) {

                    Logger.printLog(logPrefix + "Probamos por Telefonia");

                    postResult = new HttpRequester().sendPost("https://www.telefonia.example/cgi-bin/telefonia2/telefonia_olvido", postData, "solicitar_contrasena", null, this);

                    Logger.printLog(logPrefix + "El resultado 2 es " + postResult);

                    // A null third reply ends silently; only a non-null reply without the
                    // confirmation text shows the failure toast.
                    if (postResult != null) {
                        if (postResult.indexOf("Le estamos mandando su contr") > 0) {
                            Logger.printLog(logPrefix + "Se le va a mandar por reloj laboral");
                            recoverDialog.dismiss();
                            runOnUiThread(this::showReminderSentFallback);
                        } else {
                            runOnUiThread(this::showReminderFailed);
                        }
                    }
                } else {
                    Logger.printLog(logPrefix + "Se le va a mandar era de MOW");
                    recoverDialog.dismiss();
                    runOnUiThread(this::showReminderSentMow);
                }
            }
        }
    }



    // Copia el comprobante de ejemplo de los assets a Descargas y lo abre con PdfRenderer
    private void prepareReceiptCopy(Context context) throws IOException {
        // Target is comprobante_copia.pdf in the public Downloads directory; the asset is copied
        // only if that file does not exist yet, so an existing copy is never overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/comprobante_copia.pdf");

        if (!file.exists()) {
            InputStream                 caInput = context.getAssets().open("comprobante_copia.pdf");
            FileOutputStream            fos     = new FileOutputStream(file);


            // Copies in 1 KiB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = caInput.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            caInput.close();
            fos.close();
        }

        // Opens the copy read-only and builds a PdfRenderer from it. PdfRenderer throws
        // IOException if the file is not a readable PDF, and onCreate catches and prints that.
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        if (fileDescriptor != null) {
            new PdfRenderer(fileDescriptor);
        }
    }

    @Override
    public void doLogin(String username, String password) {
        Logger.printLog(logPrefix + "operaciones_login usuario:<" + username + ">  contrasena:<***>");
        usuario_value = username.trim();
        contrasena_value = password;
        // As in the add-account dialog: an empty user or password starts no login.
        if (usuario_value.isEmpty() || password.isEmpty()) {
            return;
        }
        String operation = "login";
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.callback = this;
        registrando = true;
        task.execute(usuario_value, password, operation);
        progressDialog = android.app.ProgressDialog.show(this, "", getResources().getString(R.string.verificar_datos), true);
    }

    @Override
    public void sendPasswordReminder(String phoneNumber) {
        showRecoverDialog(phoneNumber);
    }

    @Override
    public android.content.Intent getSupportParentActivityIntent() {
        Logger.printLog(logPrefix + "Parent esta registrado " + CommonUtils.hasLorleDor(this));
        if (!CommonUtils.hasLorleDor(this) && (CommonUtils.contarUsuarios(this) <= 0)) {
            setResult(RESULT_CANCELED, null);
        } else {
            setResult(RESULT_OK, null);
        }
        finish();
        return null;
    }

    /**
     * Rebuilds the account list from storage on every call. It recounts accounts, styles the
     * primary row, removes rows added earlier and adds a row for each slot from 2 upward, then an
     * add-account button.
     */
    void refreshUI() {

        Logger.printLog(logPrefix + "actualizar_interfaz() uactual:" + CommonUtils.usuarioIndex);
        float scale = getResources().getDisplayMetrics().density;

        android.widget.LinearLayout userList = findViewById(R.id.cuentas_LinearLayout);

        // The count is read again from storage, so changes made by handleAccountClose or a new
        // login show up here.
        CommonUtils.totalUsuarios = CommonUtils.contarUsuarios(this);

        // The top label always shows the slot 1 user, whichever account is current.
        updateUserLabel(CommonUtils.getUsuarioIndex(this, 1));
        if (CommonUtils.totalUsuarios >= 1) {
            android.widget.LinearLayout parentHeader = findViewById(R.id.principal_linearLayout);
            if (parentHeader != null) parentHeader.setVisibility(android.view.View.GONE);

            android.widget.LinearLayout primaryAccountRow = findViewById(R.id.principal2_linearLayout);
            if (primaryAccountRow != null) {
                Logger.printLog(logPrefix + "Pasa aquiii 111");
                primaryAccountRow.setOnClickListener(this::onMainAccountClick);

                int backgroundDrawable;
                // The highlighted two-account border marks slot 1 only when it is current and at
                // least one other account exists.
                if ((CommonUtils.usuarioIndex == 1) && (CommonUtils.totalUsuarios > 1)) {
                    backgroundDrawable = R.drawable.borde_amarillo_dos_cuentas;
                } else {
                    backgroundDrawable = R.drawable.borde_amarillo;
                }
                primaryAccountRow.setBackground(androidx.core.content.ContextCompat.getDrawable(this, backgroundDrawable));
            }

            if (userName != null) {
                userName.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));
            }

            if (primaryAccountRow != null) {
                Logger.printLog(logPrefix + "usuarioprincipal childs " + primaryAccountRow.getChildCount());
            }

            // At most two children means the logout button has not been added yet. The first call
            // adds it and raises the count to 3, and later calls skip it, so repeated refreshes
            // never add a second button.
            if (primaryAccountRow != null && (primaryAccountRow.getChildCount() <= 2)) {
                android.widget.Button logoutButton = new android.widget.Button(this);
                android.widget.LinearLayout.LayoutParams buttonParams = new android.widget.LinearLayout.LayoutParams((int) (25 * scale), (int) (25 * scale));
                buttonParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                buttonParams.rightMargin = (int) (12 * scale);
                logoutButton.setLayoutParams(buttonParams);
                logoutButton.setBackgroundResource(R.mipmap.ic_cerrar_cuenta);
                logoutButton.setGravity(android.view.Gravity.CENTER_VERTICAL);
                logoutButton.setOnClickListener(this::onLogoutMain);
                primaryAccountRow.addView(logoutButton);
            }
            android.widget.ImageView accountPhoto = findViewById(R.id.AL_ImageView);
            // While a photo download is pending the current image stays; the "descargando_foto"
            // reply calls refreshUI again to load it.
            if (!foto_descargando) {
                loadAccountPhoto(accountPhoto, 1);
            } else {
                Logger.printLog(logPrefix + "No pide la foto porque esta en curso");
            }
            if (userList != null) {
                Logger.printLog(logPrefix + "HIJOS DE PRINCIPAL " + userList.getChildCount());
                // Keeps the first two children of the list and removes everything added by earlier
                // calls (account rows and the add button), so the rebuild below does not duplicate
                // them.
                while (userList.getChildCount() > 2) {
                    userList.removeView(userList.getChildAt(2));
                }
            }
        }
        if (CommonUtils.totalUsuarios > 1) {
            // Slot 1 lives in the fixed primary row, so dynamic rows start at slot 2; with 3
            // accounts, rows are built for slots 2 and 3.
            for (int i = 2; i <= CommonUtils.totalUsuarios; i++) {
                // BOTÓN DE CADA USUARIO
                android.widget.LinearLayout userContainer = new android.widget.LinearLayout(this);
                android.widget.LinearLayout.LayoutParams userContainerParams = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * scale));
                userContainerParams.topMargin = (int) (20 * scale);

                userContainer.setLayoutParams(userContainerParams);
                userContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
                Logger.printLog(logPrefix + "uactual:" + CommonUtils.usuarioIndex + " i:" + i);
                android.widget.LinearLayout accountRow = new android.widget.LinearLayout(this);
                int accountBackground;
                // The current slot gets the highlighted border; every other row gets the plain
                // one.
                if (CommonUtils.usuarioIndex == i) {
                    accountBackground = R.drawable.borde_amarillo_dos_cuentas;
                } else {
                    accountBackground = R.drawable.borde_amarillo;
                }
                accountRow.setBackground(androidx.core.content.ContextCompat.getDrawable(this, accountBackground));
                accountRow.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                accountRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);

                android.widget.ImageView profileImage = new android.widget.ImageView(this);
                android.widget.LinearLayout.LayoutParams profileParams = new android.widget.LinearLayout.LayoutParams((int) (40 * scale), (int) (40 * scale));
                profileParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                // Sizes are in dp multiplied by the display density; at density 2 the 40 dp photo
                // is 80 px with 10 px side margins.
                profileParams.rightMargin = profileParams.leftMargin = (int) (5 * scale);
                profileImage.setLayoutParams(profileParams);
                if (!foto_descargando) {
                    loadAccountPhoto(profileImage, i);
                } else {
                    Logger.printLog(logPrefix + "No pide la foto porque esta en curso");
                }
                accountRow.addView(profileImage);

                android.widget.TextView username = new android.widget.TextView(this);
                android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * scale));
                textParams.weight = 1.0f;
                username.setLayoutParams(textParams);
                username.setText(CommonUtils.getUsuarioIndex(this, i));
                username.setGravity(android.view.Gravity.CENTER_VERTICAL);
                username.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
                username.setTextColor(getColor(R.color.black));
                Logger.printLog(logPrefix + "USUARIO : " + CommonUtils.getUsuarioIndex(this, i));
                accountRow.addView(username);

                // BOTÓN DE BORRAR CADA USUARIO
                android.widget.Button deleteButton = new android.widget.Button(this);
                android.widget.LinearLayout.LayoutParams deleteParams = new android.widget.LinearLayout.LayoutParams(
                        (int) (25 * scale), (int) (25 * scale));
                deleteParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                deleteParams.rightMargin = (int) (12 * scale);
                deleteButton.setLayoutParams(deleteParams);
                deleteButton.setBackgroundResource(R.mipmap.ic_cerrar_cuenta);
                deleteButton.setGravity(android.view.Gravity.CENTER_VERTICAL);
                // The loop variable changes on each pass and a lambda needs an effectively final
                // value, so each row captures its own index here.
                int accountIndex = i;
                deleteButton.setOnClickListener(view -> onLogoutAccount(accountIndex, view));
                accountRow.addView(deleteButton);
                // A row tap finds the account by its name text in onAccountRowClick, not by this
                // row's index.
                accountRow.setOnClickListener(view -> onAccountRowClick(accountRow, view));

                userContainer.addView(accountRow);
                if (userList != null) {
                    userList.addView(userContainer);
                }
            }
        }
        Logger.printLog(logPrefix + "ncuentas " + CommonUtils.totalUsuarios);

        // The add-account button is appended after all rows, so it always sits last in the list.
        if (CommonUtils.totalUsuarios >= 1) {
            // BOTÓN PARA AÑADIR UN NUEVO USUARIO
            android.widget.Button addUserButton = new android.widget.Button(this);
            android.widget.LinearLayout.LayoutParams addUserParams = new android.widget.LinearLayout.LayoutParams((int) (200 * scale), (int) (50 * scale));
            addUserParams.topMargin = (int) (20 * scale);
            addUserParams.gravity = android.view.Gravity.END;
            addUserButton.setLayoutParams(addUserParams);
            addUserButton.setText(R.string.nueva_cuenta);
            addUserButton.setBackgroundColor(getResources().getColor(R.color.base00));
            addUserButton.setTextColor(android.graphics.Color.WHITE);
            addUserButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20);
            if (userList != null) {
                userList.addView(addUserButton);
            }
            addUserButton.setOnClickListener(this::onAddAccountClick);
        }
        if (userList != null) {
            Logger.printLog(logPrefix + "HIJOS DE PRINCIPAL (despues)" + userList.getChildCount());
        }
    }

    /**
     * Loads the stored photo for the given slot. It first sets it by URI, then decodes it, scales
     * it to a 100 dp square and passes that to CommonUtils.redondear with 50 dp, half the side. At
     * density 3 that is a 300 px square with 150. If decoding fails, the URI image stays.
     */
    void loadAccountPhoto(android.widget.ImageView imageView, int accountIndex) {

        File photoFile = CommonUtils.getFotoFile(this, accountIndex);
        if (photoFile.exists()) {
            Logger.printLog(logPrefix + "[AE] Si tiene foto de usuario " + accountIndex);
            if (imageView != null) {
                imageView.setImageURI(android.net.Uri.fromFile(photoFile));
            }
            float scale = getResources().getDisplayMetrics().density;

            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
            Logger.printLog(logPrefix + "[AE] getabsolutepath:" + photoFile.getAbsolutePath());
            if (b != null) {
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(b, (int) (100 * scale), (int) (100 * scale), true);
                if (imageView != null) {
                    imageView.setImageBitmap(CommonUtils.redondear(scaled, (int) (50 * scale)));
                }
            }

        } else {
            Logger.printLog(logPrefix + "[AE] No tiene foto de usuario");
            if (imageView != null) {
                // Reached when the slot has no photo file; the view is left as it was.
                androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_usuario, getTheme());
            }
        }
    }

    /**
     * Builds the add-account dialog: the password field, the visibility toggle and the confirm
     * button are wired before the dialog is created. It is shown only while the activity is not
     * finishing, because showing a dialog on a finishing activity can fail. A previous add-user
     * dialog is dismissed first.
     */
    void showAddUserDialog() {

        Logger.printLog(logPrefix + "anadir_nuevo_usuario()");
        android.view.LayoutInflater inflater = (android.view.LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            android.view.ViewGroup container = findViewById(R.id.ll);
            android.view.View popupLayout = inflater.inflate(R.layout.contrasena_dialog, container);

            android.widget.EditText passwordField = popupLayout.findViewById(R.id.EditText02);

            android.widget.ImageButton toggleButton = popupLayout.findViewById(R.id.imageButton);
            if (toggleButton != null) {
                toggleButton.setOnClickListener(view -> togglePasswordVisibility(passwordField, toggleButton, view));
            }

            android.widget.Button confirmButton = popupLayout.findViewById(R.id.posButton);
            if (confirmButton != null) {
                confirmButton.setOnClickListener(view -> onAddUserConfirm(popupLayout, passwordField, view));
            }

            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(popupLayout);
                if (addUserDialog != null) {
                    addUserDialog.dismiss();
                }
                addUserDialog = builder.create();
                addUserDialog.show();
            }

        } else {
            Logger.printLog(logPrefix + "Layout null");
        }
    }

    /**
     * proximoUsuario holds the account being switched to. The login reply then makes it the current
     * index (usuarioIndex).
     */
    void switchAccount(int index) {

        Logger.printLog(logPrefix + "CAMBIAMOS AL USUARIO " + index);
        // The flag is set before cambiarUsuario runs, so any reply that call produces is already
        // read as part of a switch.
        cambio_usuario = true;
        CommonUtils.proximoUsuario = index;
        CommonUtils.cambiarUsuario(index, this, this);
        showInfoDialog();
    }

    /**
     * Closes slot cuenta_cerrar on the device. Slots above it move down one place, both preference
     * keys and photo and logo files, and the current index follows. For example, with 3 accounts
     * closing 1: slot 2 moves into the unsuffixed keys and foto.png, slot 3 becomes slot 2, and a
     * current index of 3 becomes 2.
     */
    void handleAccountClose() {
        Logger.printLog(logPrefix + "gestionar_cierre_cuenta()");
        android.content.SharedPreferences sharedPref = getSharedPreferences("login", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPref.edit();
        String fotoFileName;
        String logoFileName;
        // borrarFicheros runs before totalUsuarios is checked. The branches below compare against
        // the count as it stands after this call.
        CommonUtils.borrarFicheros(this, cuenta_cerrar);
        // Only one account: both credentials and its photo and logo go, counters drop to 0, and
        // the activity finishes after the list is redrawn.
        if (CommonUtils.totalUsuarios == 1) {
            CommonUtils.totalUsuarios = 0;
            CommonUtils.usuarioIndex = 0;
            editor.remove("usuario");
            editor.remove("contrasena");
            editor.apply();
            cuenta_cerrar = 0;
            fotoFileName = this.getFilesDir() + File.separator + "foto.png";
            logoFileName = this.getFilesDir() + File.separator + "logo.png";
            File foto_fichero = new File(fotoFileName);
            File logo_fichero = new File(logoFileName);
            if (!foto_fichero.delete()) {
                Logger.printLog(logPrefix + "No se pudo eliminar " + foto_fichero.getName());
            }
            if (!logo_fichero.delete()) {
                Logger.printLog(logPrefix + "No se pudo eliminar " + logo_fichero.getName());
            }
            finish();
        } else {
            // Closing the highest slot needs no shifting: its suffixed keys go, and if it was
            // current, the slot below becomes current.
            if (cuenta_cerrar == CommonUtils.totalUsuarios) {
                Logger.printLog(logPrefix + "Pasa por 1 - Estamos cerrando la ultima");
                editor.remove("usuario_" + cuenta_cerrar);
                editor.remove("contrasena_" + cuenta_cerrar);
                editor.apply();
                if (cuenta_cerrar == CommonUtils.usuarioIndex) {
                    Logger.printLog(logPrefix + "CUENTA CERRAR " + cuenta_cerrar);
                    CommonUtils.usuarioIndex = cuenta_cerrar - 1;
                    Logger.printLog(logPrefix + "cerramos la cuenta actual nueva => " + CommonUtils.usuarioIndex);
                }
            } else {
                Logger.printLog(logPrefix + "Pasa por 2");
                // actual is the slot read from and nuevo the slot written to, one lower. Reads use
                // sharedPref, which keeps the old values until the editor is applied after the
                // loop.
                for (int actual = cuenta_cerrar + 1, nuevo = cuenta_cerrar; actual <= CommonUtils.totalUsuarios; actual++, nuevo++) {
                    Logger.printLog(logPrefix + "La cuenta " + actual + "  sera ahora la " + nuevo);
                    // Slot 1 has no suffix, so a slot moving into position 1 fills
                    // "usuario"/"contrasena" and is renamed to foto.png and logo.png.
                    if (nuevo == 1) {
                        editor.putString("usuario", sharedPref.getString("usuario_" + actual, ""));
                        editor.putString("contrasena", sharedPref.getString("contrasena_" + actual, ""));
                        fotoFileName = this.getFilesDir() + File.separator + "foto_" + actual + ".png";
                        logoFileName = this.getFilesDir() + File.separator + "logo_" + actual + ".png";
                        File foto_fichero = new File(fotoFileName);
                        File logo_fichero = new File(logoFileName);

                        if (!foto_fichero.renameTo(new File(this.getFilesDir() + File.separator + "foto.png"))) {
                            Logger.printLog(logPrefix + "No se puedo renombrar el fichero " + foto_fichero.getName());
                        }
                        if (!logo_fichero.renameTo(new File(this.getFilesDir() + File.separator + "logo.png"))) {
                            Logger.printLog(logPrefix + "No se puedo renombrar el fichero " + logo_fichero.getName());
                        }
                    } else {
                        editor.putString("usuario_" + nuevo, sharedPref.getString("usuario_" + actual, ""));
                        editor.putString("contrasena_" + nuevo, sharedPref.getString("contrasena_" + actual, ""));
                        Logger.printLog(logPrefix + "pasa POR 555555");
                        fotoFileName = this.getFilesDir() + File.separator + "foto_" + actual + ".png";
                        logoFileName = this.getFilesDir() + File.separator + "logo_" + actual + ".png";
                        File foto_fichero = new File(fotoFileName);
                        File logo_fichero = new File(logoFileName);
                        fotoFileName = this.getFilesDir() + File.separator + "foto_" + nuevo + ".png";
                        File foto = new File(fotoFileName);
                        Logger.printLog(logPrefix + "cambiamos fichero:" + foto_fichero.getName() + " => " + foto.getName());

                        if (!foto_fichero.renameTo(foto)) {
                            Logger.printLog(logPrefix + "No se puedo renombrar el fichero foto");
                        }
                        if (!logo_fichero.renameTo(new File(this.getFilesDir() + File.separator + "logo_" + nuevo + ".png"))) {
                            Logger.printLog(logPrefix + "No se puedo renombrar el fichero logo");
                        }
                    }
                    // Removes the old slot's keys after copying. A later pass that writes the same
                    // key as its nuevo overrides this removal, so only the highest slot's keys are
                    // left empty.
                    editor.remove("usuario_" + actual);
                    editor.remove("contrasena_" + actual);
                }
                editor.apply();
                // A current slot above the closed one moves down with the shift, so the same
                // account stays current.
                if (CommonUtils.usuarioIndex > cuenta_cerrar) {
                    CommonUtils.usuarioIndex--;
                }
            }
        }
        Logger.printLog(logPrefix + "PASA 1");
        // Recounts from storage, so totalUsuarios, which the shifting branches do not change, is
        // corrected here.
        refreshUI();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the base class reads the fixed app name only from this
        // point on.
        nombreApp = "fendevia";
        CommonUtils.contarUsuarios(this);
        Logger.printLog(logPrefix + "ncuentas = " + CommonUtils.totalUsuarios);
        android.widget.LinearLayout insetsView = findViewById(R.id.insets);
        // The insets view is made visible only on API level 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            insetsView.setVisibility(android.view.View.VISIBLE);
        }

        try {
            android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // savedExtra gets the installed version name; if the package cannot be found, it keeps
            // its previous value.
            savedExtra = pInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Locks portrait unless the landscape boolean resource is true for this configuration.
        if (!getResources().getBoolean(R.bool.landscape)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setThemeRes(R.style.AppTheme);

        android.os.Bundle extras = getIntent().getExtras();
        if (extras != null) {
            motivo = extras.getString("motivo");
            Logger.printLog(logPrefix + "el motivo es: " + motivo);
            if (motivo != null) {
                // Password-update mode pre-fills the current username, hides sign-up and returns
                // early: no title, no up button, no account list and no receipt copy.
                if (motivo.equalsIgnoreCase("actualizar_contrasena")) {
                    userNameEditText.setText(CommonUtils.getUsername(this));
                    signUpButton.setVisibility(android.view.View.GONE);
                    actualizando_contrasena = true;
                    return;
                }
            }
        } else {
            Logger.printLog(logPrefix + "El bundle era nulo");
        }
        Logger.printLog(logPrefix + "Nombre app " + nombreApp + " extras " + this.extras);

        // this.extras is a string field, not the intent bundle above; "es_empleado" hides the
        // sign-up button.
        if (this.extras != null) {
            if (this.extras.equalsIgnoreCase("es_empleado")) {
                signUpButton.setVisibility(android.view.View.GONE);
            }
        }

        setTitle(R.string.registro_fendevia);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Logger.printLog(logPrefix + "PASA 2");
        // The list is drawn before the receipt copy; an IOException from the copy is only printed,
        // and the screen stays usable.
        refreshUI();
        try {
            prepareReceiptCopy(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // A non-empty current username selects the logged-in menu; otherwise the main menu is
        // used.
        if (CommonUtils.getUsername(this).length() > 0) {
            getMenuInflater().inflate(R.menu.menu_logged_in, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        String operation;
        String username;
        String password;
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        // Refresh logs in again with stored credentials. With refrescando true and registrando
        // unchanged, the reply saves the new cookie and adds no account.
        if (item.getItemId() == R.id.action_actualizar_datos) {
            username = CommonUtils.getUsername(this);
            password = CommonUtils.getContrasena(this);
            operation = "login";
            task.callback = this;
            refrescando = true;
            task.execute(username, password, operation);
        } else if (item.getItemId() == R.id.action_soporte_tecnico) {
            android.content.Intent support_intent = new android.content.Intent(this, SoporteTecnico.class);
            support_intent.putExtra("app", "relojlaboral");
            support_intent.putExtra("usuario", CommonUtils.getUsername(this));
            support_intent.putExtra("operador", CommonUtils.getCanal(this));
            startActivity(support_intent);
        } else if (item.getItemId() == R.id.action_send_feedback) {
            android.content.Intent feedback_intent = new android.content.Intent(this, Comentarios.class);
            feedback_intent.putExtra("app", "relojlaboral");
            feedback_intent.putExtra("operador", CommonUtils.getCanal(this));
            feedback_intent.putExtra("usuario", CommonUtils.getUsername(this));
            startActivity(feedback_intent);
        } else if (item.getItemId() == R.id.action_borraRegistro) {
            // Account 0 asks to forget everything and not to close one slot.
            showAccountLogoutDialog(0);
        } else if (item.getItemId() == R.id.action_cambiar_password) {
            Logger.printLog(logPrefix + "Quiere cambiar contrasena, obtener el rltoken");
            showChangePasswordConfirm();
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed on pause; the requests they stood for keep running, and their
        // replies still arrive in onProcessFinish.
        super.onPause();
        if (recoverDialog != null) {
            recoverDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        // "nueva_cuenta" opens the add-account dialog once; blanking motivo stops later resumes
        // from opening it again.
        if ((motivo != null) && motivo.equalsIgnoreCase("nueva_cuenta")) {
            showAddUserDialog();
            motivo = "";
        }
        super.onResume();
    }

    @Override
    public void onProcessFinish(String result, boolean error, String errorMessage, String errorCode) {
        Logger.printLog(logPrefix + "devuelve_resultado (RegistroActivity) resultado: " + result + "  error " + error + "  mensaje error " + errorMessage);
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
            }
        }
        if ((dialog != null) && (dialog.isShowing())) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ex) {
            }
        }

        // An error whose reply does not mention logout stops here. A notifications error still
        // leads to logout when a close, forget-all or switch is pending, so a failed unregister
        // does not block it; any other error shows errorMessage. An error mentioning logout goes
        // on: during a switch it logs in the next user, otherwise it falls through to the checks
        // below.
        if (error == true) {
            if (!result.contains("logout")) {
                if (result.contains("notificaciones") == true) {
                    Logger.printLog(logPrefix + "responde algo de notificaciones.................");
                    if ((cuenta_cerrar > 0) || (quiere_salir == true) || (cambio_usuario)) {
                        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
                        task.callback = this;
                        Logger.printLog(logPrefix + "Hacemos un logout de " + CommonUtils.getUsername(this));
                        task.execute(CommonUtils.getUsername(this), "", "logout", CommonUtils.getCookie(this), CommonUtils.tokenApp, "");
                    }
                    return;
                }
                android.widget.Toast.makeText(this, errorMessage, android.widget.Toast.LENGTH_SHORT).show();
                return;
            } else {
                Logger.printLog(logPrefix + "CONTINUAMOS");
                if (cambio_usuario) {
                    Logger.printLog(logPrefix + "HACEMOS EL LOGIN DEL PROXIMO USUARIO proximo_usuario:" + CommonUtils.proximoUsuario);
                    CommonUtils.logueamosProximoUsuario(this, this);
                    return;
                }
            }
        }
        // The logo reply is only logged; it does not return, so the checks below still run on the
        // same text.
        if (result.contains("descargando_logo") == true) {
            Logger.printLog(logPrefix + "vuelve de descargar el logo");
        }
        // The photo reply clears the pending flag and redraws the list so the new photo loads.
        if (result.contains("descargando_foto") == true) {
            Logger.printLog(logPrefix + "vuelve de descargar la foto");
            foto_descargando = false;
            refreshUI();
        }
        // A successful unregister leads to logout only when a close, forget-all or switch is
        // pending; in every case this reply stops here.
        if (result.contains("notificaciones") == true) {
            Logger.printLog(logPrefix + "responde algo de notificaciones.................");
            if ((cuenta_cerrar > 0) || (quiere_salir == true) || (cambio_usuario)) {
                ApiRequestTask task_otro = new ApiRequestTask(getApplicationContext());
                task_otro.callback = this;
                Logger.printLog(logPrefix + "Hacemos un logout de " + CommonUtils.getUsername(this));
                task_otro.execute(CommonUtils.getUsername(this), "", "logout", CommonUtils.getCookie(this), CommonUtils.tokenApp, "");
            }
            return;
        }

        // Requires "rltoken" at an index above 0. The host and path of the password page come from
        // getCanal and getBd: a canal above 0 selects the oficinaweb path, otherwise telefonia2,
        // and bd 10 selects the cgi host, otherwise scgi. So canal 0 with bd 10 gives the
        // telefonia2 path on the cgi host.
        if (result.indexOf("rltoken") > 0) {
            CommonUtils.tokenWeb = CommonUtils.extractValue("token", result);
            String url;
            Logger.printLog(logPrefix + "OBTENER CANAL " + CommonUtils.getCanal(this));
            if (CommonUtils.getCanal(this) > 0) {
                if (CommonUtils.getBd(this) == 10) {
                    url = "https://cgi.proveedor.example/cgi-bin/oficinaweb/fichaje?principal=" + CommonUtils.getUsername(this) + "&accion=cambiar_password&como_usuario=1";
                } else {
                    url = "https://scgi.proveedor.example/cgi-bin/oficinaweb/fichaje?principal=" + CommonUtils.getUsername(this) + "&accion=cambiar_password&como_usuario=1";
                }
            } else {
                if (CommonUtils.getBd(this) == 10) {
                    url = "https://cgi.proveedor.example/cgi-bin/telefonia2/fichaje?principal=" + CommonUtils.getUsername(this) + "&accion=cambiar_password&como_usuario=1";
                } else {
                    url = "https://scgi.proveedor.example/cgi-bin/telefonia2/fichaje?principal=" + CommonUtils.getUsername(this) + "&accion=cambiar_password&como_usuario=1";
                }
            }
            Logger.printLog(logPrefix + "La url es " + url);

            // The token is appended last, after the fixed query parameters, and the page opens in
            // whichever app handles ACTION_VIEW for that URL.
            url += "&rltoken=" + CommonUtils.tokenWeb;
            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
            return;
        }

        // Logout reply: forget-all takes priority; otherwise a pending close runs
        // handleAccountClose and then logs in the new current slot; otherwise a pending switch
        // logs in the next user.
        if (result.indexOf("logout") > 0) {
            Logger.printLog(logPrefix + "desregistrado correctamente " + CommonUtils.totalUsuarios);
            Logger.printLog(logPrefix + "cuenta_cerrar " + cuenta_cerrar + " uactual " + CommonUtils.usuarioIndex + " ncuentas " + CommonUtils.totalUsuarios + " quiere_salir " + quiere_salir);
            if (quiere_salir == true) {
                forgetAllData();
            } else {
                if (cuenta_cerrar > 0) {
                    handleAccountClose();
                    // Set so the next login reply is treated as a refresh: the cookie is saved and
                    // no new slot is added.
                    refrescando = true;
                    registrando = false;
                    // If no account is left, no login is sent; handleAccountClose has already
                    // finished the activity in that case.
                    if (CommonUtils.totalUsuarios > 0) {
                        Logger.printLog(logPrefix + "mando el login de la cuenta : " + CommonUtils.usuarioIndex);
                        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
                        task.execute(CommonUtils.getUsuarioIndex(this, CommonUtils.usuarioIndex),
                                CommonUtils.getContrasenaIndex(this, CommonUtils.usuarioIndex), "login");
                        task.callback = this;
                    } else {
                        Logger.printLog(logPrefix + "No hay cuentas");
                    }
                } else {
                    if (cambio_usuario) {
                        Logger.printLog(logPrefix + "CAMBIO_USUARIO: Hacemos el login de la nueva cuenta proxima_cuenta = " + CommonUtils.proximoUsuario + " usuario: " + CommonUtils.getUsuarioIndex(this, CommonUtils.proximoUsuario) + "  constrasena:***");
                        CommonUtils.logueamosProximoUsuario(this, this);
                    }
                }
            }
            return;
        }
        // Reaching here means a login or registration succeeded; the reply fields decide what is
        // stored.
        Logger.printLog(logPrefix + "registrado correctamente");
        android.content.SharedPreferences sharedPref = getSharedPreferences("login", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPref.edit();

        long caducidad_service = 0L;
        CipherHelper cipher = new CipherHelper();
        String cookie = CommonUtils.extractValue("cookie", result);
        Logger.printLog(logPrefix + "la cookie es ***");
        // An empty cookie skips all storing and redrawing; the reply has no further effect.
        if (cookie.isEmpty() == false) {
            Logger.printLog(logPrefix + "La cookie es > 0");
            if (result.indexOf("login") > 0) {
                // A login reply during a user switch makes the pending account current. It, and the
                // current account's login again (after a close, or a refresh), stores that account's
                // cookie with a UTC time in seconds.
                boolean switching = (CommonUtils.proximoUsuario > 0) && (cambio_usuario);
                if (switching) {
                    Logger.printLog(logPrefix + "Es un login por cambio de usuario usuario_proximo " + CommonUtils.proximoUsuario);
                    CommonUtils.usuarioIndex = CommonUtils.proximoUsuario;
                    CommonUtils.proximoUsuario = 0;
                    cambio_usuario = false;
                }
                if (switching || (refrescando && !registrando)) {
                    // Whole seconds since the epoch: the time zone does not change
                    // getTimeInMillis, so for example 5,123 ms gives 5.
                    long timestamp = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                    editor.putString("cookie", cookie);
                    editor.putLong("cookie_guardada", timestamp);
                    editor.apply();
                }
            }

            try {

                Logger.printLog(logPrefix + "registrandose " + registrando + " esta registrandose ncuentas:" + CommonUtils.totalUsuarios + " uactual " + CommonUtils.usuarioIndex + " actualizando_contrasena " + actualizando_contrasena);
                // Only a pending registration writes credentials; a refresh or switch goes
                // straight to reading the login.
                if (registrando == true) {
                    if (actualizando_contrasena == true) {
                        Logger.printLog(logPrefix + " CONTRASENA ***  auxcontraseña ***");
                        // Slot 1 takes the password from the base form's field, while other slots
                        // take contrasena_value; both are trimmed and encrypted with the app id
                        // before storing.
                        if (CommonUtils.usuarioIndex == 1) {
                            editor.putString("contrasena", cipher.encrypt(CommonUtils.getAppId(), passwordEditText.getText().toString().trim()));
                        } else {
                            editor.putString("contrasena_" + CommonUtils.usuarioIndex, cipher.encrypt(CommonUtils.getAppId(), contrasena_value.trim()));
                        }
                        editor.apply();
                        // After a password update the layout changes and the method returns before
                        // any account count or redirect.
                        setContentView(R.layout.informacion_aux);
                        refreshUI();
                        actualizando_contrasena = false;
                        return;
                    }

                    // The count goes up first, so the new account's slot number equals the new
                    // total: with 2 accounts stored, the new one is written under "_3".
                    CommonUtils.totalUsuarios++;

                    String real_Id = CommonUtils.extractValue("real_id", result);
                    String fecha = CommonUtils.extractValue("alta", result);
                    Logger.printLog(logPrefix + "real_id " + real_Id + "  alta " + fecha);
                    if (CommonUtils.totalUsuarios == 1) {
                        Logger.printLog(logPrefix + "usuario  " + userNameEditText.getText().toString() + "   contrasena ***");
                        // The server's real_id is stored when present; otherwise the typed
                        // username is used.
                        if (!real_Id.isEmpty()) {
                            editor.putString("usuario", cipher.encrypt(CommonUtils.getAppId(), real_Id));
                        } else {
                            editor.putString("usuario", cipher.encrypt(CommonUtils.getAppId(), userNameEditText.getText().toString().trim()));
                        }
                        editor.putString("contrasena", cipher.encrypt(CommonUtils.getAppId(), passwordEditText.getText().toString().trim()));
                        editor.putString("fecha", fecha);
                        editor.putBoolean("notificaciones_usuario", true);
                        CommonUtils.usuarioIndex = 1;
                    } else {
                        Logger.printLog(logPrefix + "Pasa por aqui ncuentas != 1");
                        if (!real_Id.isEmpty()) {
                            editor.putString("usuario_" + CommonUtils.totalUsuarios, cipher.encrypt(CommonUtils.getAppId(), real_Id));
                        } else {
                            editor.putString("usuario_" + CommonUtils.totalUsuarios, cipher.encrypt(CommonUtils.getAppId(), usuario_value.trim()));
                        }
                        editor.putString("contrasena_" + CommonUtils.totalUsuarios, cipher.encrypt(CommonUtils.getAppId(), contrasena_value.trim()));
                        editor.putString("fecha_" + CommonUtils.totalUsuarios, fecha);
                        editor.putBoolean("notificaciones_usuario_" + CommonUtils.totalUsuarios, true);
                        String principal = CommonUtils.extractValue("principal", result);
                        String es_principal = CommonUtils.extractValue("es_principal", result);

                        // For this one principal value an expiry of now plus 3600 seconds is
                        // stored, under the current slot's key and not the new slot's.
                        if (principal.equalsIgnoreCase("418473113") == true) {
                            caducidad_service = ((System.currentTimeMillis() / 1000) + (60 * 60));
                            Logger.printLog(logPrefix + "USUARIO ACTUAL CADUCIDAD " + CommonUtils.usuarioIndex + " caducidad:" + caducidad_service);
                            if (CommonUtils.usuarioIndex == 1) {
                                editor.putString("caducidad", String.valueOf(caducidad_service));
                            } else {
                                editor.putString("caducidad_" + CommonUtils.usuarioIndex, String.valueOf(caducidad_service));
                            }
                        }

                        // "t", in either case, marks a principal account; any other value, empty
                        // included, clears the flag.
                        if (es_principal.equalsIgnoreCase("t")) {
                            CommonUtils.esPrincipal = true;
                        } else {
                            CommonUtils.esPrincipal = false;
                        }
                    }
                    editor.apply();
                    Logger.printLog(logPrefix + "descargar_foto");
                    ApiRequestTask task = new ApiRequestTask(getApplicationContext());
                    task.callback = this;
                    // Downloads the new slot's photo with the fresh cookie; foto_descargando keeps
                    // refreshUI from loading photos until the reply arrives.
                    task.execute(CommonUtils.getUsuarioIndex(this, CommonUtils.totalUsuarios), String.valueOf(CommonUtils.totalUsuarios), "descargar_foto", cookie, "");
                    foto_descargando = true;
                    // The first account also saves the cookie and fetches the logo; later accounts
                    // only fetch their photo.
                    if (CommonUtils.totalUsuarios == 1) {
                        long timestamp = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                        editor.putString("cookie", cookie);
                        editor.putLong("cookie_guardada", timestamp);
                        editor.apply();
                        Logger.printLog(logPrefix + "Comun.ncuentas : " + CommonUtils.totalUsuarios);
                        ApiRequestTask task_logo = new ApiRequestTask(getApplicationContext());
                        task_logo.callback = this;
                        task_logo.execute(CommonUtils.getUsername(this), String.valueOf(CommonUtils.totalUsuarios), "descargar_logo", cookie, "");
                    }
                } else {
                    Logger.printLog(logPrefix + "solo estaba refrescando los datos");
                }

                Logger.printLog(logPrefix + "leemos el login");
                // The login details are read only when exactly one account is stored.
                if (CommonUtils.totalUsuarios == 1) {
                    CommonUtils.leerLogin(result, this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            Logger.printLog(logPrefix + "ncuentas = " + CommonUtils.totalUsuarios);
            // Recounting from storage replaces the value that was incremented earlier.
            CommonUtils.contarUsuarios(this);
            // A first account that was not a refresh leaves with RESULT_OK and opens Wizard; every
            // other case closes the add-account dialog, redraws the list and clears registrando.
            if ((CommonUtils.totalUsuarios == 1) && (refrescando == false)) {
                setResult(RESULT_OK, null);
                Intent intent = new Intent(this, Wizard.class);
                startActivity(intent);
                finish();
            } else {
                if ((addUserDialog != null) && (addUserDialog.isShowing())) {
                    addUserDialog.dismiss();
                }
                Logger.printLog(logPrefix + "PASA 3");
                refreshUI();
                registrando = false;
            }
        }
    }
}
