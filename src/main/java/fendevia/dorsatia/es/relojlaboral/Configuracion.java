/*
 * Hosts the settings screen: it picks a section and title from the "empieza_con" extra, places a
 * SettingsFragment in the placeholder as the first back-stack entry, and lets back presses pop
 * sections until only that entry is left, then finish. While creating, it also refreshes the
 * shared fingerprint and biometric flags in CommonUtils. The field-level launcher passes a
 * successful ringtone pick to saveRingtone.
 */
package fendevia.dorsatia.es.relojlaboral;

import static android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.lorledor.Logger;

public class Configuracion extends BaseActivity {

	/**
	 * Registered as a field initializer so the launcher exists before the activity reaches
	 * STARTED, which AndroidX requires of registerForActivityResult.
	 */
	ActivityResultLauncher<Intent> ringtonePickerLauncher =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { onRingtonePicked(result); });
	/**
	 * A cancelled pick or a result without data is ignored, so the stored ringtone stays as it
	 * was.
	 */
	private void onRingtonePicked(ActivityResult result) {
		if(result.getResultCode() == RESULT_OK) {

			Intent data = result.getData();

			Logger.printLog(TAG + "onActivityResult result ok");

			if (data != null) {
				saveRingtone(data);
			}
		}
	}

	@Override
	public void onBackPressed(){

		Logger.printLog(TAG+"onBackPressed");

		// The first fragment was added with addToBackStack, so a count of 1 means only the
		// starting section is showing; popping it would leave the placeholder empty, so the
		// activity finishes instead. A count of 0 does nothing.
		if(getSupportFragmentManager().getBackStackEntryCount()==1){
			finish();
		}
		else{
			if(getSupportFragmentManager().getBackStackEntryCount()>1)
			{
				getSupportFragmentManager().popBackStack();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuracion);

		LinearLayout layoutPublicidad = findViewById(R.id.layout_releja_publi_apuntate);

		// The promo layout is made visible only on VANILLA_ICE_CREAM or newer; on older devices it
		// keeps its layout visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

			layoutPublicidad.setVisibility(View.VISIBLE);
		}

		if(!getResources().getBoolean(R.bool.allow_landscape)){

			// Set the activity to portrait only
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar !=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// comprobar si lanzamos el principal o una seccion
		// "empieza_con" picks the settings section to open; when it is missing the title is the
		// general one and the section falls back to "general".
		String seccion = getIntent().getStringExtra("empieza_con");

		if(seccion==null){
			setTitle(R.string.title_activity_configuracion);
			seccion = "general";
		}
		else{
			// For example, "seccion_recomendar" (any letter case) gets the recommend title, and
			// any other section name gets the generic section title.
			if(seccion.equalsIgnoreCase("seccion_recomendar")){
				setTitle(R.string.titulo_recomendar);
			}
			else{

				setTitle(getString(R.string.titulo_seccion));
			}
		}

		SettingsFragment settingFragment = new SettingsFragment();
		settingFragment.title = getResources().getString(R.string.title_activity_configuracion);
		settingFragment.currentSection = seccion;

		FragmentManager supportFragmentManager = getSupportFragmentManager();
		// The back-stack entry is named after the section; onBackPressed counts this entry.
		supportFragmentManager.beginTransaction().replace(R.id.placeholder, settingFragment).addToBackStack(seccion).commit();

		CommonUtils.comprobarHuella(getApplicationContext());

		Logger.printLog(TAG+"Tiene huella "+ CommonUtils.huellaRegistrada+" Puede huella "+CommonUtils.huellaHardware);

		// The BiometricManager service exists from Q, but canAuthenticate with authenticator flags
		// needs R, so on Q biometricSupported is left unchanged.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			BiometricManager biometricManager = (BiometricManager) getSystemService(Context.BIOMETRIC_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				// With the flags combined, success means a strong biometric or a device credential
				// such as a PIN can be used.
				int estadoBiometria = biometricManager.canAuthenticate(BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
				// The settings offer the fingerprint option unless the device has no biometric hardware.
				CommonUtils.biometricSupported = estadoBiometria != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
				// The switch only logs; results with no case here, such as a required security
				// update, are passed over silently.
				switch (estadoBiometria) {
					case BiometricManager.BIOMETRIC_SUCCESS:
						Log.d(TAG, "App can authenticate using biometrics.");
						break;
					case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
						Log.e(TAG, "No biometric features available on this device.");
						break;
					case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
						Log.e(TAG, "Biometric features are currently unavailable.");
						break;
					case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:

						Log.e(TAG, "BIOMETRIC_ERROR_NONE_ENROLLED");
						// El intent de registro se prepara pero no se lanza
						Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
						enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BIOMETRIC_STRONG | DEVICE_CREDENTIAL);

						break;
				}
			}
		}

		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read after CommonUtils.comprobarHuella so the stored "fuerza_huella" value is the one left in
		// CommonUtils.huellaRegistrada.
		CommonUtils.huellaRegistrada = preferencias.getBoolean("fuerza_huella", false);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}


	/**
	 * Up navigation closes this screen, and returning null means no parent activity is started on
	 * top of that.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {

		Logger.printLog(TAG + "Parent");

		finish();
		return null;

	}

}
