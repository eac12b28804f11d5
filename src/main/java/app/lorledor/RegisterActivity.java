/*
 * Shows one of two screens. When the launching intent carries a "usuario" extra, it shows a
 * registered-user screen with a logout button. Otherwise it shows a login form with user and
 * password fields, a password reminder and a sign-up link. This class collects input and routes
 * clicks to abstract methods, so subclasses do the actual login, reminder, data clearing and back
 * handling. The theme comes from the "modo_oscuro" default preference and is applied before any
 * layout is set. Leaving through back or up returns RESULT_OK only when a non-empty saved user
 * exists.
 */
package app.lorledor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import es.dorsatia.android_ayuda.Comentarios;

/**
 * Parte de la actividad de registro con la interfaz para introducir usuario
 * y contraseña y registrar el dispositivo
 */
public abstract class RegisterActivity extends AppCompatActivity {

	/**
	 * Read from the "nombre_app" extra, so it is null when there are no extras or the key is
	 * absent; openSignUp and the logout dialog both branch on it.
	 */
	public String nombreApp;
	/**
	 * A non-null value, even an empty one, selects the registered-user layout, while only a
	 * non-empty value gives RESULT_OK on exit.
	 */
	public String savedUser;
	public String savedExtra;
	public TextView userName;
	/**
	 * Defaults to an empty string when extras exist without the key, and stays null when the
	 * intent has no extras at all.
	 */
	public String extras;
	public Button signUpButton;
	public Button remindButton;
	public Button submitButton;
	AlertDialog logoutDialog;
	public EditText userNameEditText;
	public EditText passwordEditText;
	/**
	 * Changed only by setThemeRes, so it stays 0 unless that call happens before showLogoutConfirm
	 * builds its wrapper.
	 */
	int themeId;

	/**
	 * Starts false to match the masked field that onCreate sets up.
	 */
	boolean mostrarContrasena = false;

	protected abstract void onBackRequested();

	/**
	 * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is read
	 * instead of a string resource.
	 */
	public static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.printLog("\n[RegistroPadre] oncreate()");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The theme has to be set before setContentView for the inflated views to pick it up.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean modoOscuro = prefs.getBoolean("modo_oscuro", false);
		Logger.printLog("\n[RegistroPadre] modo_oscuro " + modoOscuro);
		if (modoOscuro) {
			setTheme(ThemeRes.themeDark);
		} else {
			setTheme(ThemeRes.themeLight);
		}

		setContentView(LayoutIds.register);
		setTitle(StringIds.registerTitle);

		// Recuperar el valor del intent
		Bundle jParam = getIntent().getExtras();
		// Without extras, the code skips straight to the login form.
		if (jParam != null) {
			nombreApp = jParam.getString("nombre_app");
			extras = jParam.getString("extras","");
			Logger.printLog("\n[RegistroPadre] El nombre de la app es " + nombreApp);
			savedUser = jParam.getString("usuario");
			Logger.printLog("\n[RegistroPadre] usuario_guardado " + savedUser);

			// With a saved user, the layout is swapped and the method returns early, so the form
			// fields and buttons are never looked up and stay null. For example, usuario "" still
			// shows this screen but exits with RESULT_CANCELED.
			if (savedUser != null) {
				// Ya hay un usuario guardado -> información del usuario
				setContentView(LayoutIds.registeredUser);
				userName = findViewById(ViewIds.userLabel);
				if (userName != null) {
					userName.setText(savedUser);
				}

				// Botón para cerrar sesión
				Button closeButton = findViewById(ViewIds.logoutButton);
				closeButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Logger.printLog("\n[RegistroPadre] Quiere cerrar sesion");
							showLogoutConfirm();
						}
					}
				);

				ActionBar actionBar = getSupportActionBar();
				if(actionBar != null) {
					Logger.printLog("\n[RegistroPadre] Activa el boton home");
					actionBar.setDisplayShowHomeEnabled(true);
				}

				// Returning here skips all of the login form wiring below.
				return;
			}
		}

		userNameEditText = findViewById(ViewIds.userField);
		passwordEditText = findViewById(ViewIds.passwordField);
		Logger.printLog("\n[RegistroPadre] pASA 1111");

		// This masks out the size bits. Sizes below XLARGE, such as NORMAL (2) < XLARGE (4), lock
		// the screen to portrait, while xlarge screens keep rotating.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Icono para mostrar la contraseña
		ImageButton passwordVisibilityToggle = findViewById(ViewIds.showPasswordButton);
		// The lambda captures the toggle so that its selected state can mirror whether the
		// password is visible.
		passwordVisibilityToggle.setOnClickListener(v -> togglePasswordVisibility(passwordVisibilityToggle, v));

		// Botón para completar el formulario
		submitButton = findViewById(ViewIds.loginButton);
		submitButton.setOnClickListener(v -> submitForm(v));

		// Campos para registrar el usuario y contraseña
		userNameEditText = findViewById(ViewIds.userField);
		passwordEditText = findViewById(ViewIds.passwordField);

		/**
		 * El texto del campo de contraseña no debe verse
		 */

		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

		// Barra de acción
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			Logger.printLog("\n[RegistroPadre] Activa el boton home 2");
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		Logger.printLog("\n[RegistroPadre] " + getAppName(this));

		remindButton = findViewById(ViewIds.remindButton);
		remindButton.setOnClickListener(v -> remindPassword(v));

		signUpButton = findViewById(ViewIds.signUpButton);
		signUpButton.setOnClickListener(v -> openSignUp(v));

	}

	/**
	 * A null transformation shows the password as plain text. The selected flag on the button
	 * tracks the same state so that its drawable can reflect it.
	 */
	private void togglePasswordVisibility(ImageButton togglePassword, View v) {
		if (!mostrarContrasena) {
			mostrarContrasena = true;
			passwordEditText.setTransformationMethod(null);
			togglePassword.setSelected(true);
		} else {
			mostrarContrasena = false;
			togglePassword.setSelected(false);
			passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	/**
	 * Both values are trimmed, so " ana " is sent as "ana" and any edge spaces in the password are
	 * dropped. The keyboard is hidden after doLogin returns, and only when some view has focus.
	 */
	private void submitForm(View v) {
		doLogin(
				userNameEditText.getText().toString().trim(),
				passwordEditText.getText().toString().trim()
		);
		//esconde el teclado
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}


	/**
	 * Unlike submitForm, this sends the user field text untrimmed.
	 */
	private void remindPassword(View v) {
		Logger.printLog("\n[RegistroPadre] Quiere que le recordemos la contrasena");
		sendPasswordReminder(userNameEditText.getText().toString());
	}

	/**
	 * The check ignores case, so "Fendevia" goes to the app's own site, and any other name, such
	 * as "x", goes to the portal with app=x.
	 */
	private void openSignUp(View v) {

		Logger.printLog("\n[RegistroPadre] Quiere darse de alta app:" + nombreApp);
		Intent r;
		// Same site choice as in PreRegisterActivity; a null nombreApp goes to the common portal.
		if ("fendevia".equalsIgnoreCase(nombreApp)) {
			r = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.appsite.example/alta.php?from=app&app=" + nombreApp + "&source=android"));
		} else {
			r = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://portal.vendor.example/alta.php?from=app&app=" + nombreApp + "&source=android"));

		}

		startActivity(r);
	}


	/**
	 * Receives the raw text of the user field, which may be empty.
	 */
	protected abstract void sendPasswordReminder(String email);

	/**
	 * Called from the logout dialog's confirm button, before the action bar is updated.
	 */
	protected abstract void clearUserData();

	/**
	 * Does nothing on the login form, because userName is only looked up on the registered-user
	 * layout.
	 */
	public void updateUserLabel(String savedUserLabel) {
		Logger.printLog("\n[RegistroPadre] Actualizar interfaz PADRE");
		if (userName != null) {
			userName.setText(savedUserLabel);
		}
	}

	/**
	 * The dialog is themed through themeId. Only the confirm button clears data, and the negative
	 * button just logs before the dialog closes.
	 */
	void showLogoutConfirm() {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeId);

		logoutDialog = new AlertDialog.Builder(contextThemeWrapper)
				.setTitle(getString(StringIds.dialogTitle))
				.setMessage(getString(StringIds.logoutMessage))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Logger.printLog("\n[RegistroPadre] Si quiere salir, borramos los datos");
						clearUserData();
						ActionBar actionBar = getSupportActionBar();
						// The home button change is skipped when nombreApp is null or
						// "fendevia".
						if(!(nombreApp == null || nombreApp.equalsIgnoreCase("fendevia")) &&
								actionBar != null) {
							Logger.printLog("\n[RegistroPadre] Activa el boton home 3");
							actionBar.setDisplayHomeAsUpEnabled(false);
						}
					}


				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Logger.printLog("\n[RegistroPadre] No quiere salir");
					}
		}).show();
	}

	/**
	 * Affects only the logout dialog, not the setTheme choice made in onCreate.
	 */
	public void setThemeRes(int resid) {
		themeId = resid;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuRes.menuMain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Delegates to the subclass instead of onBackPressed, so result codes here are set only if
		// the subclass sets them.
		if (item.getItemId() == ViewIds.menuBack) {
			onBackRequested();
			return true;
		}
		if (item.getItemId() == ViewIds.menuFeedback) {

			// The brand word is appended unless either marker is already in the name. For example,
			// "Notas" gains the suffix, while "Reloj X" stays as it is.
			String appName = getAppName(this);

			// Si el nombre de la aplicación no incluye la marca se la añadimos
			if (appName.indexOf("Acmesoft") < 0 &&
				appName.indexOf("Reloj") < 0) {
				appName += " Acmesoft";
			}

			Intent intent = new Intent(this, Comentarios.class);
			intent.putExtra("app", appName);
			final int android_plat = 1700;
			intent.putExtra("plataforma", android_plat);
			// The feedback screen gets a user only when one was passed in.
			if (savedUser != null) intent.putExtra("usuario", savedUser);
			startActivity(intent);

			return true;
		}

		// Returning false lets other handlers process unknown items.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);

	}

	@Override
	public Intent getSupportParentActivityIntent() {
		// Up navigation sets the same result codes as back, then finishes. Returning null means no
		// parent intent is supplied to navigate to.
		Logger.printLog("\n[RegistroPadre] getSupportParentActivityIntent");
		if (savedUser != null && savedUser.length() > 0) {
			Logger.printLog("\n[RegistroPadre] getSupportParentActivityIntent() registrado");
			//Hemos vuelto al estado inicial con usuario registrado
			setResult(Activity.RESULT_OK, null);
		} else {
			Logger.printLog("\n[RegistroPadre] getSupportParentActivityIntent() No registrado");
			//Hemos vuelto al estado inicial con usuario no registrado
			setResult(Activity.RESULT_CANCELED, null);
		}
		finish();

		return null;
	}

	/**
	 * Receives the trimmed user and password from submitForm.
	 */
	protected abstract void doLogin(String usuario, String contrasena);

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed(), whose finish hands it to the caller.
		Logger.printLog("\n[RegistroPadre] onBackPressed");
		if (savedUser != null && savedUser.length() > 0) {
			setResult(Activity.RESULT_OK, null);
		} else {
			setResult(Activity.RESULT_CANCELED, null);
		}
		super.onBackPressed();
		finish();
	}

}
