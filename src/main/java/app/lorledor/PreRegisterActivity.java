package app.lorledor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public abstract class PreRegisterActivity extends AppCompatActivity {
	/**
	 * Stays empty when the starting intent has no extras; it becomes null if the extras lack
	 * "nombre_app", and the sign-up click then goes to the common portal.
	 */
	public String nombreApp = "";
	Button botonContinuar;
	Button botonRegistrarse;
	static String logPreReg = "\n[PreRegistroPadre] ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.printLog(logPreReg + "onCreate()");

		// Recuperar el valor del intent
		Bundle jParam = getIntent().getExtras();
		if (jParam != null){
			nombreApp = jParam.getString("nombre_app");
			Logger.printLog(logPreReg + "El nombre de la app es " + nombreApp);
		}

		setContentView(LayoutIds.preRegister);

		// componentes de la ventana
		botonContinuar = findViewById(ViewIds.continueButton);
		botonContinuar.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty extras string: this screen has no extra data to pass on.
						openRegistration(nombreApp, "");
					}
				}
		);

		botonRegistrarse = findViewById(ViewIds.registerButton);
		botonRegistrarse.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent r;
						// Only "fendevia" uses its own sign-up site; every other app name
						// goes to the common portal.
						if ("fendevia".equalsIgnoreCase(nombreApp)) {
							r = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://www.appsite.example/alta.php?from=app&app=" + nombreApp + "&source=android"));
						} else {
							r = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://portal.vendor.example/alta.php?from=app&app=" + nombreApp + "&source=android"));

						}

						startActivity(r);
					}
				}
		);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}

		//Comprueba que se ha aceptado el EULA
		Eula.checkEula(this, nombreApp);
	}

	public abstract void openRegistration(String appName, String extras);

}
