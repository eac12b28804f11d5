package fendevia.dorsatia.es.relojlaboral;

import android.content.Intent;

import app.lorledor.PreRegisterActivity;

/**
 * Pantalla previa al registro: Continuar abre el registro de usuario (RegistroActivity).
 */
public class PreRegistroActivity extends PreRegisterActivity {

    @Override
    public void openRegistration(String appName, String extras) {
        Intent intent = new Intent(this, RegistroActivity.class);
        intent.putExtra("nombre_app", appName);
        intent.putExtra("extras", extras);
        startActivity(intent);
        finish();
    }
}
