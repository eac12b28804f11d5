/*
 * Lists the user's annotations between a start and an end date, picked with two date dialogs, and
 * lets recent ones be deleted. The date fields feed refrescar_fecha, which writes dd-MM-yyyy text
 * into both fields and builds a "finicio=...&ffinal=..." query. pedir_registros sends that query
 * as an "obtener_anotaciones" request, with this fragment as the ServerCallback. onProcessFinish
 * parses the reply into the shared CommonUtils.entradasAnotacion list and puts a fresh
 * AnotacionesAdapter on the ListView; a delete from a row sends "borrar_anotacion" and, on
 * success, asks for the same range again. Every dialog and request uses the context stored in
 * onAttach.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.lorledor.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AnotacionesFragment extends Fragment implements ServerCallback {

    static String logPrefix = "\n[AnotacionesFragment] ";
    /**
     * Day, month (1-12) and year of the chosen range; the end date keeps its own year in
     * nyear_fin.
     */
    int ndia_inicio = 0, ndia_fin = 0, nmes_inicio,nmes_fin,nyear,nyear_fin;
    EditText fecha_inicio,fecha_fin;
    ListView listView;
    TextView mensaje;
    Context context;
    /**
     * Month numbers (1-12) of the current month and the two before it, set in the constructor and
     * read by every adapter to decide which rows may be deleted.
     */
    static int amesActual,amesAnterior,amesPenultimoAnterior;
    AnotacionesAdapter adapter;

    /**
     * Draws one row per annotation, grouping consecutive rows of the same day under a date header
     * and closing each group with a divider.
     */
    static class AnotacionesAdapter extends ArrayAdapter<StampInfo> {
        private final Context context;
        private final ArrayList<StampInfo> items;
        private AnotacionesFragment fragment;
        String ultima_fecha="";


        /**
         * Sends the delete request for the item at pos; the list is refreshed only when
         * onProcessFinish sees the delete reply.
         */
        private void borrar_anotacion(int pos, DialogInterface dialog, int i)
        {
            Logger.printLog("\n[AnotacionesAdapter] ID ANOTACION " + items.get(pos).id);
            ApiRequestTask api = new ApiRequestTask(context);
            api.callback = fragment;
            // The delete request sends the item's id as the id of the entry; fragment gets the
            // reply, with an op_code checked in onProcessFinish.
            api.execute(CommonUtils.getUsername(context),"","borrar_anotacion",CommonUtils.getCookie(context),items.get(pos).id);

        }

        /**
         * Only the positive button deletes; the dialog is cancelable, so dismissing it leaves the
         * annotation in place.
         */
        private void borrar_mostrarAlerta(int pos,View v){
            Logger.printLog("\n[AnotacionesAdapter] BORRAMOS LA ANOTACION");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.msg_confirmar_borrado_anotacion))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(android.R.string.yes), (dialog, id) -> borrar_anotacion(pos,dialog,id));
            AlertDialog alert = builder.create();
            alert.show();

        }

        private static class ViewHolder {
            TextView text;
            TextView timeText;
            LinearLayout dateHeader;
            TextView dateLabel;

            LinearLayout divider;

            ImageButton button;
        }

        /**
         * items is the same list given to super, here CommonUtils.entradasAnotacion, so
         * pedir_registros clearing that list also empties this adapter's data.
         */
        AnotacionesAdapter(Context context, int resource, ArrayList<StampInfo> items, AnotacionesFragment fragment) {
            super(context, resource, items);
            this.items = items;
            Logger.printLog("\n[AnotacionesAdapter] numero de items " + items.size());
            this.context = context;
            this.fragment = fragment;
        }

        //esta es la funcion qu interacciona con la vista creada
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 1er Lugar: creamos la vista desde códi o si no existe

            if (convertView == null) {
                // The context must be an Activity for this cast to succeed.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.anotaciones_status, parent, false);
            }

            ViewHolder holder = new ViewHolder();
            holder.text =  convertView.findViewById(R.id.model_item);
            holder.text.setText(items.get(position).comment);

            holder.dateHeader = convertView.findViewById(R.id.dateHeader);
            holder.dateHeader.setVisibility(View.GONE);

            holder.dateLabel = convertView.findViewById(R.id.dateLabel);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.button = convertView.findViewById(R.id.deleteButton);


            holder.button.setOnClickListener((view) -> borrar_mostrarAlerta(position,view));

            // rawText is read as "yyyy-MM-dd HH:mm:ss": characters 0-10 are the date, turned into
            // "dd-MM-yyyy" for display, and 11-19 are the time.
            String fecha_anotacion =  items.get(position).rawText.substring(0, 10);
            String[] tmp = fecha_anotacion.split("-");
            if (tmp.length == 3)
                fecha_anotacion = tmp[2]+"-"+tmp[1]+"-"+tmp[0];

            String hora_anotacion = items.get(position).rawText.substring(11, 19);

            Logger.printLog("\n[AnotacionesAdapter] total items ("+items.size() +") position: " + position + " actual fecha " + fecha_anotacion + " texto " + items.get(position).comment);

            // tmp still holds the yyyy-MM-dd parts, so index 1 is the month, 1-12.
            int anotacionmes = Integer.parseInt(tmp[1]);
            Logger.printLog("\n[AnotacionesAdapter] mes anotacion " +  anotacionmes + " actual " + amesActual + " anterior " + amesAnterior + " anterior_anterior " + amesPenultimoAnterior);

            // Only the month number is compared, so the delete button shows for an annotation
            // dated in the current month or either of the two before it.
            if (anotacionmes != amesActual && anotacionmes != amesAnterior && anotacionmes != amesPenultimoAnterior)
                holder.button.setVisibility(View.GONE);
            else
                holder.button.setVisibility(View.VISIBLE);

            // Left empty on the last row, so that row never matches its own date and always gets a
            // divider.
            String fecha_siguiente ="";
            if (position<(items.size()-1)) {
                fecha_siguiente =  items.get(position+1).rawText;
                String[] tmp1 = fecha_siguiente.substring(0, 10).split("-");
                // Put in the same dd-MM-yyyy form as fecha_anotacion so the two can be compared
                // below.
                if (tmp1.length == 3)
                    fecha_siguiente = tmp1[2] + "-" + tmp1[1] + "-" + tmp1[0];
            }
            Logger.printLog("\n[AnotacionesAdapter] ULTIMA_FECHA " + ultima_fecha + " solofecha " + fecha_anotacion + " siguiente " + fecha_siguiente);
            // A header shows on the first row and where the date differs from the previous item's,
            // whatever order the rows are drawn in.
            if (position == 0 || !items.get(position - 1).rawText.substring(0, 10).equalsIgnoreCase(items.get(position).rawText.substring(0, 10))){
                ultima_fecha = fecha_anotacion;
                holder.dateHeader.setVisibility(View.VISIBLE);
                holder.dateLabel.setText(fecha_anotacion);
            }
            else{
                holder.dateHeader.setVisibility(View.GONE);
            }

            // A divider closes the day group when the next item falls on another date.
            if (!fecha_siguiente.equalsIgnoreCase(fecha_anotacion)){
                holder.divider.setVisibility(View.VISIBLE);
            }
            else{
                holder.divider.setVisibility(View.GONE);
            }

            holder.timeText = convertView.findViewById(R.id.model_tiempo);
            holder.timeText.setText(hora_anotacion);



            return convertView;
        }
    }

    /**
     * The FragmentManager recreates the fragment through this constructor; the context comes with
     * onAttach.
     */
    public AnotacionesFragment() {

        // Creates the shared list only when absent, so an existing list survives a new fragment
        // instance.
        Logger.printLog(logPrefix + "pedimos el listado de anotaciones");
        if (CommonUtils.entradasAnotacion==null)
            CommonUtils.entradasAnotacion = new ArrayList<>();

        // calendar.add crosses year boundaries, so in January the three months come out as 1, 12
        // and 11.
        GregorianCalendar calendar = new GregorianCalendar();
        Date currentDate = Calendar.getInstance().getTime();
        calendar.setTime(currentDate);
        amesActual = calendar.get(Calendar.MONTH) + 1;
        calendar.add(Calendar.MONTH, -1);
        amesAnterior = calendar.get(Calendar.MONTH) + 1;
        calendar.add(Calendar.MONTH, -1);
        amesPenultimoAnterior = calendar.get(Calendar.MONTH) + 1;

    }

    /**
     * DatePicker months start at 0, so 1 is added to match the 1-12 form used everywhere else.
     * The start date keeps its year in nyear and the end date in nyear_fin, so a start in the
     * previous year leaves the end where it is.
     */
    private void setFecha_inicio(DatePicker picker, int year, int month, int day) {
        ndia_inicio = day;
        nmes_inicio = month + 1;
        nyear = year;

        refrescar_fecha();
    }

    /**
     * Same as setFecha_inicio but for the end date: the 0-based month gets 1 added.
     */
    private void setFecha_fin(DatePicker picker, int year, int month, int day) {
        ndia_fin = day;
        nmes_fin = month + 1;
        nyear_fin = year;

        refrescar_fecha();
    }

    private void showDatePicker_ini(View v) {
        showDatePickerDialog(true);
    }

    private void showDatePicker_fin(View v) {
        showDatePickerDialog(false);
    }

    /**
     * Opens the picker on the stored start or end date; month - 1 converts back to the picker's
     * 0-based months.
     */
    private void showDatePickerDialog(boolean fechaInicial) {

        Date currentDate = Calendar.getInstance().getTime();
        if (fechaInicial == true) {
            // Crear un nuevo DatePickerDialog con el contexto
            DatePickerDialog datePickerDialog = new DatePickerDialog(context,R.style.mydatetimedialog, (picker, year, month, day) -> setFecha_inicio(picker, year, month, day), nyear, nmes_inicio - 1, ndia_inicio);

            // Obtener la fecha actual
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(currentDate);

            // Establecer la fecha máxima como la fecha actual
            long hoy = calendar.getTimeInMillis();
            // The start date cannot be later than now.
            datePickerDialog.getDatePicker().setMaxDate(hoy);

            // Establecer la fecha mínima como el primer día del mes hace seis meses
            calendar.add(Calendar.MONTH, -6);
            // The day is set to 1 after going back six months, so from August the earliest choice
            // is the first of February.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long primerDiaHaceSeisMeses = calendar.getTimeInMillis();
            datePickerDialog.getDatePicker().setMinDate(primerDiaHaceSeisMeses);

            // Mostrar el DatePickerDialog
            datePickerDialog.show();

        } else {
            DatePickerDialog datePickerDialog = new DatePickerDialog(context,R.style.mydatetimedialog, (picker, year, month, day) -> setFecha_fin(picker, year, month, day), nyear_fin, nmes_fin - 1, ndia_fin);

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(currentDate);


            long hoy = calendar.getTimeInMillis();
            // The end picker takes now as its earliest selectable date and sets no latest one.
            datePickerDialog.getDatePicker().setMinDate(hoy);

            datePickerDialog.show();
        }
    }

    /**
     * The default range is the whole current month, from day 1 to its last day (28 to 31), and
     * refrescar_fecha sends the first request before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.vista_anotacion, container, false);
        listView = vista.findViewById(R.id.listaAnotaciones);

        fecha_inicio = vista.findViewById(R.id.fi);
        fecha_inicio.setOnClickListener(v -> showDatePicker_ini(v));

        fecha_fin = vista.findViewById(R.id.ff);
        fecha_fin.setOnClickListener(v -> showDatePicker_fin(v));
        GregorianCalendar calendar = new GregorianCalendar();

        nyear = calendar.get(Calendar.YEAR);
        nyear_fin = nyear;
        nmes_inicio = calendar.get(Calendar.MONTH) + 1;
        ndia_inicio = 1;
        nmes_fin = calendar.get(Calendar.MONTH) + 1;
        // getActualMaximum on a fresh Calendar gives the number of days in the current month.
        ndia_fin = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

        mensaje = vista.findViewById(R.id.emptyView);

        refrescar_fecha();

        return vista;
    }

    /**
     * The shared list is emptied before the request, so the rows of a previous range are gone by
     * the time the reply is parsed.
     */
    void pedir_registros(String adicional) {

        Logger.printLog(logPrefix + "pedir_registros() adicional=" + adicional);

        CommonUtils.entradasAnotacion.clear();

        ApiRequestTask api = new ApiRequestTask(context);
        api.callback = this;
        // adicional carries the date range as query text after the user name and cookie.
        api.execute(CommonUtils.getUsername(context),"","obtener_anotaciones",CommonUtils.getCookie(context),adicional);

    }

    /**
     * Builds two forms of each date: dd-MM-yyyy for the text fields and yyyy-MM-dd for the query,
     * each day and month padded to two digits; day 5 of month 3 shows as "05-03-" plus the year,
     * and is sent as the year plus "-03-05".
     */
    void refrescar_fecha(){
        Logger.printLog(logPrefix +"refrescar_fecha() ndia_inicio:" + ndia_inicio +
                                                    " nmes_inicio:" + nmes_fin);
        String fi,ff;

        fi = "" + ((ndia_inicio < 10) ? "0" + ndia_inicio : ndia_inicio);
        fi += "-";
        fi += (nmes_inicio < 10) ? "0" + nmes_inicio : nmes_inicio;
        fi += "-" + nyear;

        fecha_inicio.setText(fi);

        ff = "" + ((ndia_fin < 10) ? "0" + ndia_fin : ndia_fin);
        ff += "-";
        ff += (nmes_fin < 10) ? "0" + nmes_fin : nmes_fin;
        ff += "-" + nyear_fin;

        fecha_fin.setText(ff);

        // Reuses fi and ff for the query form now that the field texts are set.
        fi = "" + nyear  + "-";
        fi += (nmes_inicio < 10) ? "0" + nmes_inicio : nmes_inicio;
        fi += "-";
        fi += (ndia_inicio < 10) ? "0" + ndia_inicio : ndia_inicio;

        ff = "" + nyear_fin  + "-";
        ff += (nmes_fin < 10) ? "0" + nmes_fin : nmes_fin;
        ff += "-";
        ff += (ndia_fin < 10) ? "0" + ndia_fin : ndia_fin;

        String adicional;

        // The result looks like "finicio=yyyy-MM-dd&ffinal=yyyy-MM-dd" and is passed straight to
        // pedir_registros.
        adicional = "finicio=" + fi;
        adicional += "&ffinal=" + ff;

        pedir_registros(adicional);
    }


    @Override
    public void onProcessFinish(String res, boolean error, String message, String op_code) {

        // Every reply that is not a delete is handled as a listing. The shared list is read after
        // CommonUtils.parsearAnotaciones(res) runs, and the empty message depends on its size.
        if (!op_code.equalsIgnoreCase("DELETE") && !op_code.equalsIgnoreCase("DELETE_borrar_anotacion")) {

            // parsearAnotaciones fills CommonUtils.entradasAnotacion, which the checks and the
            // adapter below read.
            CommonUtils.parsearAnotaciones(res);
            Logger.printLog(logPrefix + "HAY " + CommonUtils.entradasAnotacion.size() + " ANOTACIONES");

            if (CommonUtils.entradasAnotacion.isEmpty())
                mensaje.setVisibility(View.VISIBLE);
            else
                mensaje.setVisibility(View.GONE);

            // A new adapter is built on each listing.
            adapter = new AnotacionesAdapter(context, R.layout.model_anotacion, CommonUtils.entradasAnotacion,this);
            // Setting a new adapter redraws the list from the first row.
            listView.setAdapter(adapter);
        } else {
            // After a failed delete the server's message is shown; after a done one the current
            // range is asked for again.
            if (error)
                Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
            else{
                String adicional;
                String fi,ff;
                // Builds the same yyyy-MM-dd query as refrescar_fecha without touching the text
                // fields, which still show this range.
                fi = "" + nyear + "-" + (nmes_inicio < 10 ? "0" + nmes_inicio : nmes_inicio) + "-" + (ndia_inicio < 10 ? "0" + ndia_inicio : ndia_inicio);
                ff = "" + nyear_fin + "-" + (nmes_fin < 10 ? "0" + nmes_fin : nmes_fin) + "-" + (ndia_fin < 10 ? "0" + ndia_fin : ndia_fin);

                adicional = "finicio=" + fi;
                adicional += "&ffinal=" + ff;

                this.pedir_registros(adicional);

            }
        }
    }

    @Override
    public void onAttach(Context ct) {
        super.onAttach(ct);
        // Kept for the adapter, the dialogs and ApiRequestTask, all created after attachment.
        context = ct;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
