/*
 * Shows the corrections recorded for the signed-in user. requestCorrecciones sends an asynchronous
 * "ver_correcciones_registro" request; onProcessFinish stamps the refresh time, shows the
 * explanation as a toast on error, and otherwise writes the raw XML to a private file.
 * loadCorrecciones then reads that file back, rebuilds the shared CommonUtils.listaCorrecciones
 * and rebinds the ListView. Because the file is written before it is parsed, a successful response
 * reaches the list only through the file.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.lorledor.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Correcciones  extends BaseActivity implements ServerCallback {

    ListView listView;
    ReportListAdapter adapter;
    ArrayList<Correccion> listItems = null;
    TextView dateLabel;

    /**
     * Name of the app-private file holding the last successful server response; each success
     * overwrites it.
     */
    String fileName = "correcciones";

    /**
     * Reads the cached server XML and rebuilds CommonUtils.listaCorrecciones; a missing file
     * throws IOException.
     */
    public void loadCorrecciones() throws IOException, XmlPullParserException {

        FileInputStream fis = openFileInput(fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(fis);
        String readString = CommonUtils.leerTexto(inputStreamReader);
        inputStreamReader.close();
        fis.close();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput( new StringReader (  readString) );
        int eventType = xpp.getEventType();
        String text = null;
        Correccion actual = null;
        // The shared list is cleared rather than replaced, so any other holder of the same
        // instance sees the refreshed contents.
        if (CommonUtils.listaCorrecciones == null)
            CommonUtils.listaCorrecciones = new ArrayList<Correccion>();
        else
            CommonUtils.listaCorrecciones.clear();

        // The pull parser keeps the latest TEXT event in text and assigns it when the matching end
        // tag arrives. For example, <correccion><texto> Hola </texto></correccion> sets
        // actual.texto to "Hola", and the closing correccion tag adds the object.
        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equalsIgnoreCase("correccion")) {
                    actual = new Correccion();
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                text = xpp.getText();
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // Surrounding whitespace and newlines are trimmed; text stays null if no text node
                // has been seen yet.
                text = text != null? text.trim() : text;
                // Tag names match in any letter case, and tags with no branch here are skipped.
                if (xpp.getName().equalsIgnoreCase("correccion")) {
                    if (actual != null) {
                        CommonUtils.listaCorrecciones.add(actual);
                    }
                } else if (xpp.getName().equalsIgnoreCase("nuevo_momento")) {
                    actual.nuevoMomento = text;
                } else if (xpp.getName().equalsIgnoreCase("nuevo_momento_utc")) {
                    actual.nuevoMomentoUtc = text;
                } else if (xpp.getName().equalsIgnoreCase("viejo_momento")) {
                    actual.viejoMomento = text;
                } else if (xpp.getName().equalsIgnoreCase("viejo_momento_utc")) {
                    actual.viejoMomentoUtc = text;
                } else if (xpp.getName().equalsIgnoreCase("texto")) {
                    actual.texto = text;
                } else if (xpp.getName().equalsIgnoreCase("quien_corrige")) {
                    actual.quienCorrige = text;
                } else if (xpp.getName().equalsIgnoreCase("nombre_quien_corrige")) {
                    actual.nombreQuienCorrige = text;
                } else if (xpp.getName().equalsIgnoreCase("tipo_fichaje")) {
                    actual.tipoFichaje = text;
                }
            }
            // If parsing throws partway through, the list stays cleared or partly filled, and
            // updateList is not reached.
            eventType = xpp.next();
        }

        updateList();

    }

    void requestCorrecciones(){

        String usuario = CommonUtils.getUsername(this);

        // The callback must be set before execute so that onProcessFinish receives the response.
        ApiRequestTask at = new ApiRequestTask(getApplicationContext());
        at.callback = this;

        // The result comes back asynchronously through onProcessFinish, which needs dateLabel and
        // listView to be assigned by then.
        at.execute(usuario, "", "ver_correcciones_registro", CommonUtils.getCookie(this), "");

    }


    void updateList(){

        // A new adapter is built over the shared list after each parse, so the ListView shows
        // exactly what loadCorrecciones produced.
        adapter = new ReportListAdapter(this, R.layout.activity_report_listitem, CommonUtils.listaCorrecciones);
        listView.setAdapter(adapter);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_correcciones);

        setTitle(R.string.mis_correcciones);

        requestCorrecciones();

        LinearLayout layoutPublicidad = findViewById(R.id.layout_releja_publi_apuntate);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            layoutPublicidad.setVisibility(View.VISIBLE);
        }

        listView = findViewById(R.id.correcciones_listView);

        Correccion co1 = new Correccion("Porque si", "Hoy no trabajo", "Marina");
        Correccion co2 = new Correccion("No te pases", "Hoy trabajas el doble", "Administrador");
        Correccion co3 = new Correccion("Hoy es fiesta", "Trabajo desde casa", "El sub administrador");

        listItems = new ArrayList<>();
        listItems.add(co1);
        listItems.add(co2);
        listItems.add(co3);

        dateLabel = findViewById(R.id.correcciones_date_label);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onProcessFinish(String respuesta_servidor, boolean error, String explicacion, String tag) {

        Logger.printLog("\n[Correcciones] "+respuesta_servidor);

        Date ahora = new Date(System.currentTimeMillis());
        // A fixed pattern with Locale.UK gives day-month-year and a 24-hour clock whatever the
        // device language, so 9:05:03 pm shows as 21:05:03.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);
        String stringDate = dateFormat.format(ahora);

        String fecha = getResources().getString(R.string.calendario_y_hora)+" : "+stringDate;

        // The label is updated on both the success and the error path, so it records the last
        // reply from the server, not the last successful one.
        dateLabel.setText(fecha);

        // On error, the cached file and the list keep their previous contents.
        if(error){
            
            Toast toast = Toast.makeText(this, explicacion, Toast.LENGTH_LONG);
            toast.show();

        }
        else{


            try {

                // MODE_PRIVATE replaces the previous file. Both the write here and the read in
                // loadCorrecciones use the platform default charset.
                FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
                fos.write(respuesta_servidor.getBytes());
                fos.close();

                loadCorrecciones();

            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }

        }

    }


}
