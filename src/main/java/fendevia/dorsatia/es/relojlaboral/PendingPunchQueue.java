/*
 * Keeps punches that could not be sent, both in an in-memory list and in a private XML file, and
 * sends them to the server one at a time. Timestamps come from a TrustedTimeClient that the
 * constructor requests asynchronously; until it arrives, punches are stamped 0.
 * savePendingClocking appends to the list, writePendingFile persists it, and loadPendingClockings
 * restores it. sendFirstPending sends the head, and onProcessFinish removes the head only on
 * success. A second send before that callback therefore sends the same head again.
 */
package fendevia.dorsatia.es.relojlaboral;

import app.lorledor.Logger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.time.TrustedTime;
import com.google.android.gms.time.TrustedTimeClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PendingPunchQueue implements ServerCallback {

    /**
     * Name in the app's internal files directory; the reading, writing and deleting methods all
     * use it.
     */
    static String pendingFileName = "fichajes_pendientes.txt";
    /**
     * Stays null until client creation succeeds, and stays null for good if it fails.
     */
    TrustedTimeClient trustedTime = null;
    Context context;
    /**
     * Queue in send order; index 0 is always the next item to send and the one removed on success.
     */
    ArrayList<LocationSample> pending;

    PendingPunchQueue(Context context) {
        this.context = context;

        // Obtener el tiempo seguro una sola vez
        TrustedTime.createClient(context).addOnCompleteListener(task ->
                onTrustedTimeReady(task)
        );

        Logger.printLog("\n[ModoSinConexion] Creado el modo sin conexion");
        pending = new ArrayList<>();
    }

    /**
     * Completion listener for client creation. On failure trustedTime stays null, so later punches
     * keep timestamp 0. The log line is written in both cases.
     */
    private void onTrustedTimeReady(Task<TrustedTimeClient> task) {
        if (task.isSuccessful()) {
            trustedTime = task.getResult();
        }
        Logger.printLog("\n[ModoSinConexion] COGE TRUSTEDTIME");
    }

    /**
     * Replaces the list contents with the punches in the file. If the file is missing, empty or
     * unparsable, the list is left as it is. Each fichaje element becomes a sample built from its
     * tiempo and codigoqr; no location is set.
     */
    void loadPendingClockings() {
        Logger.printLog("\n[ModoSinConexion] cargar_listado_fichajes()");
        String path = context.getFilesDir().getAbsolutePath() + File.separator + pendingFileName;

        try {
            File f = new File(path);
            if (f.exists()) {
                FileInputStream input = new FileInputStream(path);
                InputStreamReader isr = new InputStreamReader(input);
                String fichajes_pendientes = CommonUtils.leerTexto(isr);
                Logger.printLog("\n[ModoSinConexion] Se han leido " + fichajes_pendientes.length() + " caracteres del fichero " + path);
                Logger.printLog("\n[ModoSinConexion] " + "fichajes " + fichajes_pendientes);

                if (fichajes_pendientes.isEmpty()) {
                    Logger.printLog("\n[ModoSinConexion] " + "No hay datos");
                    return;
                }

                XmlParser parser = new XmlParser();
                Document document = parser.parse(fichajes_pendientes);
                if (document == null) {
                    Logger.printLog("\n[ModoSinConexion] Error en el parsing");
                    return;
                }

                // The existing list is cleared in place rather than replaced.
                if (pending == null) {
                    pending = new ArrayList<>();
                } else {
                    while (!pending.isEmpty())
                        pending.remove(0);
                }

                NodeList pendingNodes = document.getElementsByTagName("fichaje");
                for (int j = 0; j < pendingNodes.getLength(); ++j) {
                    Element node = (Element) pendingNodes.item(j);
                    String tiempo = parser.getTag(node, "tiempo");
                    long timestamp = 0;
                    // An empty tiempo yields 0, the same value as a punch saved before trusted
                    // time was ready.
                    if (!tiempo.isEmpty())
                        timestamp = Long.parseLong(tiempo);
                    String qr = parser.getTag(node, "codigoqr");
                    LocationSample sample = new LocationSample(timestamp, qr);
                    pending.add(sample);
                }

                Logger.printLog("\n[ModoSinConexion]  Hay " + pending.size() + " fichajes pendientes");
            } else {
                Logger.printLog("\n[ModoSinConexion] No hay fichero de fichajes pendientes");
            }

        } catch (IOException e) {
            Log.e("\n[ModoSinConexion] ", e.getLocalizedMessage());
        }
    }

    /**
     * Clears the in-memory list and removes the file. A failed delete, such as when the file is
     * absent, is only logged.
     */
    void deletePendingFile() {
        if (pending != null) {
            while (!pending.isEmpty()) {
                pending.remove(0);
            }
        }

        File fileToDelete = new File(context.getFilesDir() + File.separator + pendingFileName);

        if (fileToDelete.delete()) {
            Logger.printLog("\n[ModoSinConexion] Fichero " + fileToDelete.getName() + " eliminado con exito");
        } else {
            Logger.printLog("\n[ModoSinConexion] No se pudo eliminar " + fileToDelete.getName());
        }
    }

    /**
     * Sends one sample through ApiRequestTask, with results going to onProcessFinish. The delay is
     * counted in whole seconds as now/1000 − timestamp/1000. For example, saved at 1,000,500 ms
     * and sent at 1,061,900 ms gives 1061 − 1000 = 61. A timestamp of 0 makes the delay equal to
     * the current epoch seconds.
     */
    void sendClocking(LocationSample sample) {
        if (sample.adicional) {
            Logger.printLog("\n[ModoSinConexion] MANDAMOS INFO ADICIONAL");
            Logger.printLog("\n[ModoSinConexion] TIEMPO GUARDADO " + sample.timestamp + " tiempo actual " + Calendar.getInstance().getTimeInMillis());
            long delta = Calendar.getInstance().getTimeInMillis() / 1000L - sample.timestamp / 1000L;
            Logger.printLog("\n[ModoSinConexion] DELAY " + delta);
            ApiRequestTask sender = new ApiRequestTask(context);
            sender.callback = this;
            String data = "";
            // Payload layout: "lat,lng@accuracy@fixSeconds@isMock@delay". It needs a non-null
            // location, which savePendingClocking guarantees for additional samples.
            data += "" + sample.location.getLatitude() + "," + sample.location.getLongitude();
            data += "@" + sample.location.getAccuracy();
            data += "@" + sample.location.getTime() / 1000;
            data += "@" + sample.location.isFromMockProvider();
            data += "@" + delta;
            sender.execute(
                    CommonUtils.getUsername(context), data, "registro_adicional", CommonUtils.getCookie(context), "background&offline", "POST");
        } else {
            Logger.printLog("\n[ModoSinConexion] MANDAMOS UN FICHAJE");
            ApiRequestTask callbackSender = new ApiRequestTask(context);
            callbackSender.callback = this;

            long delta = Calendar.getInstance().getTimeInMillis() / 1000L - sample.timestamp / 1000L;

            // A non-empty qr marks a QR punch and is sent with qr=1. qr must not be null.
            if (!sample.qr.isEmpty()) {
                Logger.printLog("\n[ModoSinConexion] ES UN FICHAJE CON QR QR:" + sample.qr + "  delay= " + delta + "&qr=1");
                callbackSender.execute(
                        CommonUtils.getUsername(context), sample.qr, "registro", CommonUtils.getCookie(context), "delay=" + delta + "&qr=1", "POST");

            } else {
                Logger.printLog("\n[ModoSinConexion] ES UN FICHAJE NORMAL");
                callbackSender.execute(
                        CommonUtils.getUsername(context), "", "registro", CommonUtils.getCookie(context), "delay=" + delta, "POST");
            }
        }
    }

    /**
     * Sends the head without removing it; removal waits for a successful callback. Does nothing on
     * an empty list.
     */
    void sendFirstPending() {
        if (!pending.isEmpty()) {
            sendClocking(pending.get(0));
        }
    }

    void savePendingClocking(String qr, boolean adicional) {
        // Stays 0 when trusted time is not ready yet.
        long timestamp = 0;
        if (trustedTime != null)
            timestamp = trustedTime.computeCurrentUnixEpochMillis();
        LocationSample nuevo = new LocationSample(timestamp, qr);
        // The last known location is attached. Additional data is only that location, so without
        // one there is nothing to keep.
        nuevo.location = CommonUtils.ubicacionInicial;
        if (adicional && nuevo.location == null)
            return;
        nuevo.adicional = adicional;
        // Appended only in memory; the file changes only when writePendingFile runs.
        pending.add(nuevo);

        if (nuevo.location != null) {
            Logger.sendInfo("\n[ModoSinConexion] GUARDAMOS FICHAJE => TIEMPO:" + timestamp + " QR:" + qr + " GEO " + nuevo.location.getLatitude() + "," + nuevo.location.getLongitude() + " precision:" + nuevo.location.getAccuracy() + " tiempo_geo:" + nuevo.location.getTime() + " adicional:" + adicional);
        } else {
            Logger.sendInfo("\n[ModoSinConexion] GUARDAMOS FICHAJE => TIEMPO:" + timestamp + " QR:" + qr + " GEO = NULL" + " adicional:" + adicional);
        }

        Logger.printLog("\n[ModoSinConexion] TOTAL FICHAJES GUARDADOS => " + pending.size());
    }

    /**
     * Only punches are written, with qr and timestamp. The adicional flag and location are not stored,
     * so additional data stays in memory only: reloaded from the file it would go as a punch.
     */
    void writePendingFile() {
        // Example: one punch with qr "A&B" and timestamp 1700 gives
        // <fichajes_pendientes><fichaje><codigoqr>A&amp;B</codigoqr><tiempo>1700</tiempo></fichaje></fichajes_pendientes>,
        // where htmlEncode escapes the ampersand.
        String entries = "<fichajes_pendientes>";

        for (int i = 0; i < pending.size(); ++i) {
            if (!pending.get(i).adicional)
                entries += "<fichaje><codigoqr>" + TextUtils.htmlEncode(pending.get(i).qr) + "</codigoqr><tiempo>" + pending.get(i).timestamp + "</tiempo></fichaje>";
        }

        entries += "</fichajes_pendientes>";

        try {
            // MODE_PRIVATE replaces the whole file on each write, so the file always holds the
            // current list's punches.
            FileOutputStream fOut = context.openFileOutput(pendingFileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset.
            fOut.write(entries.getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int pendingCount() {
        return pending.size();
    }

    @Override
    public void onProcessFinish(String response, boolean error, String errorMessage, String tag) {
        Logger.printLog("\n[ModoSinConexion] El resultado es " + response);

        if (!error) {
            Logger.printLog("\n[ModoSinConexion] Meti\u00f3 la entrada correctamente");
            if (!pending.isEmpty()) {
                pending.remove(0);
            }
            // Rewritten even when the list was already empty, so the file then holds an empty root
            // element.
            writePendingFile();
        } else {
            Logger.printLog("\n[ModoSinConexion] Hubo un error " + errorMessage);
        }
    }
}
