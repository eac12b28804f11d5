/*
 * Fills rows of lista_informe_laboral_item from the Correccion list given to the constructor,
 * reusing inflated rows through a ViewHolder kept as the view tag. Each row shows texto as title,
 * nombreQuienCorrige as subtitle, viejoMomento in the date view and nuevoMomento in the time view.
 * The context must be an Activity, because inflation casts it to one.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.lorledor.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the corrections list; rows are filled from the backing list passed to the
 * constructor, and each Correccion supplies its text, who made it, and the old and new moments.
 */
public class ReportListAdapter extends ArrayAdapter<Correccion> {

    private ArrayList<Correccion> items;
    private Context context;
    private Locale locale = new Locale("es", "ES");
    private SimpleDateFormat sdfd = new SimpleDateFormat(CommonUtils.formatoFechaHora, locale);
    private SimpleDateFormat sdft = new SimpleDateFormat(CommonUtils.formatoFechaLarga, locale);

    /**
     * Caches the four TextViews so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView timeView;
        TextView dateView;
    }

    ReportListAdapter(Context context, int textViewResourceId, ArrayList<Correccion> pitems) {
        super(context, textViewResourceId, pitems);

        // The same list is handed to super, and getView reads rows from it by position.
        this.items = pitems;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; otherwise the cached holder is
        // taken from its tag.
        if (v == null) {
            LayoutInflater vi = ((Activity) context).getLayoutInflater();
            v = vi.inflate(R.layout.lista_informe_laboral_item, parent, false);

            holder = new ViewHolder();

            holder.titleView = v.findViewById(R.id.InformlLaboralTitulo);
            holder.subtitleView = v.findViewById(R.id.InformlLaboralSubtitulo);
            holder.timeView = v.findViewById(R.id.InformlLaboralTime);
            holder.dateView = v.findViewById(R.id.InformlLaboralDate);

            v.setTag(holder);

        }else {
            holder = (ViewHolder) v.getTag();
        }

        Logger.printLog("\n[InformeLaboralAdapter] ************************************************************************** posicion "+position);


        // The position indexes items directly, so it must be below items.size().
        Correccion item = items.get(position);

        holder.titleView.setText(item.texto);
        holder.subtitleView.setText(item.nombreQuienCorrige);
        holder.dateView.setText(item.viejoMomento);
        holder.timeView.setText(item.nuevoMomento);

        return v;
    }

}
