package app.lorledor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.dorsatia.android_ayuda.Salida;

import java.util.Locale;

/**
 * Muestra y gestiona el acuerdo EULA (términos del servicio) de la app.
 */
public class Eula {

	/**
	 * Implemented by the host activity to learn that the terms were accepted; checked with
	 * instanceof, so an activity that does not implement it still records the acceptance.
	 */
	interface EulaAcceptListener{
		void onEulaAccepted();
	}

	/*
	Dialogo que muestra lo que dice el EULA y pregunta si se acepta o no.
	Si se acepta se marca en el fichero
	Si no se acepta se cierra la app
	 */
	static Context appContext;

	/**
	 * Stores the acceptance flag under "eula.accepted", the same key checkEula reads, so renaming
	 * it makes every user see the dialog again.
	 */
	private static void acceptEula(SharedPreferences prefs) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("eula.accepted", true);
		edit.apply();
	}

	/**
	 * Muestra un cuadro de diálogo con los términos del servicio.
	 *
	 * @param activity Actividad que muestra el diálogo.
	 * @param prefs Preferencias donde se guarda la aceptación.
	 */
	private static void showEulaDialog(
		final Activity activity,
		final SharedPreferences prefs,
		final String nombreApp
	) {

		// Density factor turns dp into pixels, e.g. 48 dp at density 2.0 gives a 96 px tall link
		// row.
		float dpi = activity.getApplicationContext().getResources().getDisplayMetrics().density;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Uses the static appContext, so checkEula must have set it before this runs.
		builder.setTitle(appContext.getString(StringIds.dialogTitle));
		// Cancelable, but cancelling closes the app through the cancel listener, the same as
		// declining.
		builder.setCancelable(true);
		builder.setMessage(appContext.getString(StringIds.eulaMessage));

		builder.setPositiveButton(
			appContext.getString(StringIds.eulaAccept),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					acceptEula(prefs);
					if (activity instanceof EulaAcceptListener) {
						((EulaAcceptListener) activity).onEulaAccepted();
					}
				}
			}
		);

		// Passes the resource id directly, unlike the positive button, which resolves the string
		// first.
		builder.setNegativeButton(
			StringIds.eulaDecline,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Cierra la app
					Salida.salir(appContext);
				}
			}
		);

		builder.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					//Cierra la app
					Salida.salir(appContext);
				}
			}
		);

		TextView textView = new TextView(appContext);
		// This colour is overridden further down by the fixed link colour.
		textView.setTextColor(ContextCompat.getColor(appContext, ColorRes.textColor));

		SpannableString content = new SpannableString(appContext.getString(StringIds.eulaLink));
		// Underlines the whole text so it reads as a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		textView.setText(content);

		textView.setTextSize(14);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			(int) (48 * dpi)
		);
		textView.setLayoutParams(lp);
		textView.setTextColor(Color.parseColor("#2980b9"));

		textView.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/**
					 * Hay 2 idiomas: español e inglés
					 */

					Logger.printLog("Quiere ver las condiciones del servicio. El idioma es " + Locale.getDefault().getLanguage());
					// Only Spanish and English pages exist; any other language falls back to "en".
					String language = Locale.getDefault().getLanguage();
					if (!language.equalsIgnoreCase("es") &&
						!language.equalsIgnoreCase("en")
					) {
						language = "en";
					}

					Intent viewIntent =
						new Intent(
							"android.intent.action.VIEW",
							Uri.parse("https://www.vendor.example/eula/" + language + "/" + nombreApp + "_android.html")
						);
					// Needed because the activity is started from the application context, not
					// from an activity.
					viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(viewIntent);
				}
			}
		);

		// Outer container holds only the padding; the inner layout adds a top gap above the link.
		LinearLayout linearLayout = new LinearLayout(activity.getApplicationContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding((int) (20 * dpi), (int) (10 * dpi), (int) (10 * dpi), 0);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		param.weight = 1f;

		LinearLayout linearLayout2 = new LinearLayout(activity.getApplicationContext());
		linearLayout2.setLayoutParams(param);
		linearLayout2.setPadding(0, (int) (20 * dpi), 0, 0);

		linearLayout2.addView(textView);
		linearLayout.addView(linearLayout2);

		builder.setView(linearLayout);

		AlertDialog eulaDialog = builder.create();
		eulaDialog.show();

	}

	/**
	 * Verifica si se aceptó el EULA. Si no, muestra el diálogo.
	 *
	 * @param activity  Actividad que llama al diálogo.
	 */
	public static boolean checkEula(final Activity activity, final String nombreApp) {
		// Must run before showEulaDialog, which reads appContext for every string and for closing
		// the app.
		appContext = activity.getApplicationContext();

		//Revisa si se ha aceptado el EULA
		SharedPreferences prefs = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		boolean aceptadoEula = prefs.getBoolean("eula.accepted", false);
		// Returns false while the dialog is showing; acceptance is reported later through
		// EulaAcceptListener, not through this return value.
		if (!aceptadoEula) {
			showEulaDialog(activity, prefs, nombreApp);
			return false;
		}
		return true;
	}
}
