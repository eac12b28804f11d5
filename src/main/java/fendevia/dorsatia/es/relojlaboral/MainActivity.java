/*
 * Starts the app. onCreate wires the views and a PunchControl and launches the version check. It
 * then opens pre-registration when no account is stored, or jumps to the screen a notification
 * named through the directo_a extra. onResume shows the user and asks the server estoy_trabajando.
 * The reply reaches onProcessFinish, which sets the shared CommonUtils.trabajando flag and has the
 * PunchControl redraw. The options menu hides the admin and location items by role and location
 * setting, and each item opens its own activity.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Calendar;

import app.lorledor.ThemeRes;
import app.lorledor.VersionCheckTask;

/**
 * Inicio de la aplicacion. Sin cuentas abre el pre-registro; con una muestra el usuario actual y si esta
 * trabajando. Su menu abre la cuenta y cada pantalla que no abre ninguna otra: para anadir una, un item en
 * res/menu/menu_principal.xml y su caso en onOptionsItemSelected.
 */
public class MainActivity extends BaseActivity implements ServerCallback {

    /**
     * workingText is handed to punchControl as its status line, so both this class and
     * PunchControl.refresh write to it.
     */
    TextView userText;
    TextView workingText;
    PunchControl punchControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userText = findViewById(R.id.main_usuario);
        workingText = findViewById(R.id.main_trabajando);
        // Constructed in onCreate so its activity-result registration happens before the activity
        // starts; it also loads the offline queue once and draws the button from the current flag.
        punchControl = new PunchControl(this, findViewById(R.id.fichar), workingText);
        // The published version, checked once a start: a newer one offers the update in the store
        new VersionCheckTask(this, getApplicationContext(), "https://" + CommonUtils.dominioApp + "/cgi-bin/reloj-laboral/version",
                "market://details?id=" + getPackageName(), CommonUtils.versionApp, ThemeRes.themeLight).execute();
        // With no stored account, pre-registration opens on top and any notification target is
        // ignored; this activity is not finished and stays beneath it.
        if (CommonUtils.contarUsuarios(this) == 0) {
            startActivity(new Intent(this, PreRegistroActivity.class).putExtra("nombre_app", "fendevia"));
        } else {
            // A start without the extra yields 0, which abrirDirecto treats as no target.
            abrirDirecto(getIntent().getIntExtra("directo_a", 0));
        }
    }

    /**
     * A notification names its screen by number (NotificationBuilder): 1 the schedule, 2 and 9 the calendar, 3 the
     * corrections the company made, 4 the report with the requests, 5 to 8 the admin portal.
     */
    void abrirDirecto(int directo) {
        Intent intent;
        // Example: 1 opens HorarioVacaciones with horario true; 2 and 9 open it with horario
        // false.
        if (directo == 1 || directo == 2 || directo == 9) {
            intent = new Intent(this, HorarioVacaciones.class).putExtra("horario", directo == 1);
        } else if (directo == 3) {
            intent = new Intent(this, Correcciones.class);
        } else if (directo == 4) {
            intent = new Intent(this, InformeLaboral.class);
        } else if (directo >= 5 && directo <= 8) {
            intent = new Intent(this, Administrador.class);
        } else {
            // Any number outside 1 to 9, such as the default 0, returns here, so a plain start
            // stays on this screen.
            return;
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume since an account may have been created on another screen;
        // without one no request is sent.
        if (CommonUtils.contarUsuarios(this) == 0) {
            workingText.setText("");
            userText.setText(R.string.sin_cuenta);
            return;
        }
        userText.setText(CommonUtils.getUsername(this));
        // resume() redraws the status line from the stored flag, so it must run before the
        // blanking below or the possibly stale state would stay visible.
        punchControl.resume();
        // Blank until the server says whether the user is working
        workingText.setText("");
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.callback = this;
        // Arguments in order: user name, data, operation, session cookie, extra, matching the
        // order PunchControl uses for its calls.
        task.execute(CommonUtils.getUsername(this), "", "estoy_trabajando", CommonUtils.getCookie(this), "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        punchControl.geo.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onProcessFinish(String result, boolean error, String msgerr, String tag) {
        // On failure the message replaces the blank status line, while the stored flag and the
        // button label stay as they were.
        if (error) {
            workingText.setText(msgerr);
            return;
        }
        // Only the exact value "t" means working; any other value clears the flag, which
        // PunchControl also reads to choose between clocking in and out.
        CommonUtils.trabajando = CommonUtils.extractValue("trabajando", result).equals("t");
        punchControl.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        // Visibility is fixed when the menu is created, so a role or location setting changed
        // later shows only once the menu is rebuilt; the role test ignores letter case.
        menu.findItem(R.id.menu_administrador).setVisible(CommonUtils.getRol(this).equalsIgnoreCase("admin"));
        menu.findItem(R.id.menu_ubicacion).setVisible(punchControl.usesLocation());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.menu_cuenta) {
            intent = new Intent(this, RegistroActivity.class).putExtra("nombre_app", "fendevia");
            // The account screen gets the current user name only when an account exists; otherwise
            // it opens without one.
            if (CommonUtils.contarUsuarios(this) > 0) {
                intent.putExtra("usuario", CommonUtils.getUsername(this));
            }
        } else if (id == R.id.menu_horario || id == R.id.menu_calendario) {
            intent = new Intent(this, HorarioVacaciones.class).putExtra("horario", id == R.id.menu_horario);
        } else if (id == R.id.menu_informe) {
            intent = new Intent(this, InformeLaboral.class);
        } else if (id == R.id.menu_saldo_horas) {
            intent = new Intent(this, SaldoHoras.class);
        } else if (id == R.id.menu_anotaciones) {
            intent = new Intent(this, AnotacionesPanel.class);
        } else if (id == R.id.menu_nueva_anotacion) {
            intent = new Intent(this, Anotaciones.class);
        } else if (id == R.id.menu_ficheros) {
            intent = new Intent(this, Ficheros.class);
        } else if (id == R.id.menu_firmar_documento) {
            intent = new Intent(this, FirmarDocumento.class);
        } else if (id == R.id.menu_firmar_reporte) {
            // The report signed is last month's, the last one complete
            Calendar month = Calendar.getInstance();
            month.add(Calendar.MONTH, -1);
            // Calendar months count from 0, hence the +1. In January the add rolls back to
            // December of the year before, sent as mes 12 with that earlier year.
            intent = new Intent(this, FirmarReporte.class).putExtra("mes", String.valueOf(month.get(Calendar.MONTH) + 1))
                    .putExtra("anyo", String.valueOf(month.get(Calendar.YEAR)));
        } else if (id == R.id.menu_configuracion) {
            intent = new Intent(this, Configuracion.class);
        } else if (id == R.id.menu_notificaciones) {
            intent = new Intent(this, CambiarNotificacion.class);
        } else if (id == R.id.menu_huella) {
            intent = new Intent(this, HuellaDigital.class);
        } else if (id == R.id.menu_ubicacion) {
            intent = new Intent(this, VistaRegistro.class).putExtra("solo_ubicacion", true);
        } else if (id == R.id.menu_companeros) {
            intent = new Intent(this, Companeros.class);
        } else if (id == R.id.menu_administrador) {
            intent = new Intent(this, Administrador.class);
        } else {
            // Ids not listed here go to BaseActivity's handling, and no activity is started here.
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
