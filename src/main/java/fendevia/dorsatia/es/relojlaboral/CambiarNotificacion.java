package fendevia.dorsatia.es.relojlaboral;

import android.os.Bundle;

/**
 * Actividad para activar o desactivar las notificacones
 */
public class CambiarNotificacion
        extends BaseActivity
{
    /**
     * Only loads the layout; the views in it handle the toggle.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_notificacion);
    }
}
