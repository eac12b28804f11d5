package fendevia.dorsatia.es.relojlaboral;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Work report: the punches and notes of a period (this week, this month, the two months before, or a whole year
 * since the user's start) grouped by day through InformeAdapter, from the registro reply that
 * CommonUtils.parsearRegistros reads. Its menu downloads the period's PDF and opens the corrections list.
 */
public class InformeLaboral extends BaseActivity implements ServerCallback {

    ListView listView;
    Spinner periodSpinner;
    /** Each period's registro range ("finicio=...&ffinal=..."), in the spinner's order. */
    final ArrayList<String> ranges = new ArrayList<>();
    /** Web page waiting for a token (a day's change request). */
    String pendingUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informe_laboral);
        setTitle(R.string.informe_laboral);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && CommonUtils.isHomeUpEnabled(this))
            actionBar.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.informe_lista);
        periodSpinner = findViewById(R.id.informe_periodo);

        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.periodo_semana));
        ranges.add(CommonUtils.getSemanaRango());
        labels.add(getString(R.string.periodo_mes));
        ranges.add(CommonUtils.getMesActualRango());
        labels.add(getString(R.string.periodo_mes_anterior));
        ranges.add(CommonUtils.getMesAnteriorRango());
        labels.add(getString(R.string.periodo_hace_dos_meses));
        ranges.add(CommonUtils.getMesPrevioRango());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String alta = CommonUtils.getAlta(this);
        int firstYear = alta.length() >= 4 ? Integer.parseInt(alta.substring(0, 4)) : year;
        for (int y = year; y >= firstYear; y--) {
            labels.add(String.valueOf(y));
            ranges.add(CommonUtils.getAnioRango(y));
        }

        ArrayAdapter<String> periods = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        periods.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periods);
        periodSpinner.setSelection(1);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                requestReport();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Asks the server for the report of the chosen period. */
    void requestReport() {
        ApiRequestTask task = new ApiRequestTask(this);
        task.callback = this;
        task.execute(CommonUtils.getUsername(this), "", "registro", CommonUtils.getCookie(this),
                ranges.get(periodSpinner.getSelectedItemPosition()));
    }

    /** Opens the web page to ask for a change of the day (yyyy-MM-dd), once a token comes back. */
    void obtenerToken(String day) {
        String host = CommonUtils.getBd(this) == 10 ? "https://cgi.timeclock.example" : "https://scgi.timeclock.example";
        String app = CommonUtils.getCanal(this) > 0 ? "oficinaweb" : "telefacil2";
        pendingUrl = host + "/cgi-bin/" + app + "/fendevia?principal=" + CommonUtils.getPrincipal(this)
                + "&accion=solicitar_cambio_dia&dia=" + day + "&como_usuario=1";
        ApiRequestTask task = new ApiRequestTask(this);
        task.callback = this;
        task.execute(CommonUtils.getPrincipal(this), "", "token", CommonUtils.getCookie(this), "");
    }

    /** Deletes one of the user's notes; the report is asked again when the server answers. */
    void borrarAnotacion(String id) {
        ApiRequestTask task = new ApiRequestTask(this);
        task.callback = this;
        task.execute(CommonUtils.getUsername(this), "", "borrar_anotacion", CommonUtils.getCookie(this), id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.informe_laboral, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_descargar_pdf) {
            // periodo: the first and the last day of the chosen period, yyyy-MM-dd_yyyy-MM-dd
            String range = ranges.get(periodSpinner.getSelectedItemPosition());
            String from = range.substring(range.indexOf("finicio=") + 8, range.indexOf("finicio=") + 18);
            String to = range.substring(range.indexOf("ffinal=") + 7, range.indexOf("ffinal=") + 17);
            ApiRequestTask task = new ApiRequestTask(this);
            task.callback = this;
            task.execute(CommonUtils.getUsername(this), "0", "descargar_pdf", CommonUtils.getCookie(this), from + "_" + to);
            return true;
        }
        if (item.getItemId() == R.id.action_correcciones) {
            startActivity(new Intent(this, Correcciones.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProcessFinish(String result, boolean error, String msgerr, String tag) {
        if (error) {
            Toast.makeText(this, msgerr, Toast.LENGTH_LONG).show();
        } else if (tag.equals("GET_registro")) {
            CommonUtils.parsearRegistros(result);
            listView.setAdapter(new InformeAdapter(this, R.layout.lista_elemento, CommonUtils.fichajesRegistrados));
        } else if (tag.endsWith("_borrar_anotacion")) {
            requestReport();
        } else if (tag.endsWith("_token") && !pendingUrl.isEmpty()) {
            CommonUtils.tokenWeb = CommonUtils.extractValue("token", result);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl + "&rltoken=" + CommonUtils.tokenWeb)));
            pendingUrl = "";
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        finish();
        return null;
    }
}
