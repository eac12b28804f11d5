/*
 * Renders clock-in/out records and notes for an InformeLaboral activity, which must be the context
 * passed in. A date header appears when a row's day differs from the row above, and a footer
 * appears on the last row of each day. Footer totals come from the shared CommonUtils lists of day
 * totals, rest seconds and expected time, and today's footer hides its totals.
 * isInCurrentOrPreviousMonth, checked against CommonUtils.fechaHoy, decides whether the row and
 * footer edit buttons appear. Taps either call back into the activity (deleting a note, requesting
 * a token) or start EditarRegistro or VistaRegistro with the record's fields as extras.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.lorledor.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class InformeAdapter extends ArrayAdapter<StampInfo> implements SectionIndexer {

	/**
	 * The list given to ArrayAdapter. getView indexes it directly and reads the neighbouring
	 * entries to decide where headers and footers go.
	 */
	private ArrayList<StampInfo> records;

	private Context context;
	private InformeLaboral activity;
	/**
	 * A Spanish locale for both formats, so any month or day names in the long date come out in
	 * Spanish.
	 */
	private Locale locale = new Locale("es", "ES");
	private SimpleDateFormat sdf_fecha_SQL = new SimpleDateFormat(CommonUtils.formatoFechaHora, locale);
	private SimpleDateFormat sdf_fecha_larga = new SimpleDateFormat(CommonUtils.formatoFechaLarga, locale);

	// ---------------------------------------------------------------------
	// Estamos en el mes actual o mes anterior???
	private boolean isInCurrentOrPreviousMonth(String date_for_record) {
		// Checks whether a yyyy-MM-dd day falls in the current or previous calendar month relative
		// to CommonUtils.fechaHoy, and fills fechaHoy from the device clock if it is still null.
		// The log lines here print only when CommonUtils.tiempoMinimoFichar equals 1.
		if (CommonUtils.tiempoMinimoFichar == 1)
		Logger.printLog("\n[InformeLaboralAdapter] La fecha a comprobar es " + date_for_record + ", la fecha de hoy es " + CommonUtils.fechaHoy);

		if (date_for_record == null) {
			return false;
		}

		int year_today = 0;
		int month_today = 0;

		int year_record = 0;
		int month_record = 0;
		int day_record = 0;

		// obtenemos la fecha de hoy: yyyy-MM-dd -> SIEMPRE 10 caracteres
		if (CommonUtils.fechaHoy == null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			CommonUtils.fechaHoy = formatter.format(new Date());
		}

		// A string that does not split into exactly three parts leaves its year and month at 0. A
		// non-numeric part throws NumberFormatException from parseInt.
		String[] parts_record = date_for_record.split("-");
		String[] parts_today = CommonUtils.fechaHoy.split("-");

		if (parts_record.length == 3) {
			year_record = Integer.parseInt(parts_record[0]);
			month_record = Integer.parseInt(parts_record[1]);
			day_record = Integer.parseInt(parts_record[2]);
		}

		if (parts_today.length == 3) { // Longitud esperada de la fecha: yyyy-MM-dd (10 caracteres)
			year_today = Integer.parseInt(parts_today[0]);
			month_today = Integer.parseInt(parts_today[1]);
		}

		// en el mes de enero hay que mirar que el registro sea del diciembre del año anterior
		if ((month_record == month_today) && (year_record == year_today)) {
			if (CommonUtils.tiempoMinimoFichar == 1)
			Logger.printLog("\n[InformeLaboralAdapter] devuelve true (mes actual)");
			return true;
		} else if ((month_record == (month_today - 1)) && (year_record == year_today)) {
			if (CommonUtils.tiempoMinimoFichar == 1)
			Logger.printLog("\n[InformeLaboralAdapter] devuelve true (mes anterior)");
			return true;
		} else if ((month_record == 12) && (month_today == 1) && (year_record == (year_today - 1))) {
			if (CommonUtils.tiempoMinimoFichar == 1)
			Logger.printLog("\n[InformeLaboralAdapter] devuelve true (mes anterior, diciembre)");
			return true;
		} else {

			if (CommonUtils.tiempoMinimoFichar == 1) {
				Logger.printLog("\n[InformeLaboralAdapter] devuelve false");
			}
			// fuera de rango: el registro ya no se puede editar ni borrar
			return false;

		}
	}

	// ---------------------------------------------------------------------
	private void onFooterAction(final StampInfo record, final View v) {
		// Passes the record's day string (the yyyy-MM-dd first word) to the activity's
		// obtenerToken.
		activity.obtenerToken(record.firstWord());
	}

	// ---------------------------------------------------------------------
	private void onRecordAction(final StampInfo record, final int position, final View v) {
		// The type test ignores case. Every non-note record opens EditarRegistro with its
		// timestamp, active flag, id and project as extras.
		if (record.type.equalsIgnoreCase("anotacion")) { // cuando la opcion es anotacion la imagen es de borrar
			Logger.printLog("Quiere borrar la anotacion " + position);
			activity.borrarAnotacion(record.id);
		} else { // si queremos editar un registro

			Logger.printLog("Quiere editar el registro " + position);

			final Intent intent = new Intent(context, EditarRegistro.class);
			intent.putExtra("fecha", record.timestamp);
			intent.putExtra("activo", record.active);
			intent.putExtra("id", record.id);
			intent.putExtra("proyecto", record.project);

			context.startActivity(intent);
		}
	}

	// ---------------------------------------------------------------------
	private long getDayTotal(String day) {
		// Returns 0 when no entry matches. listaAcumulados is read without a null check, unlike
		// the rest and expected-time lists.
		long total = 0L;

		Logger.printLog("obtener_acumulado_dia(dia:<" + day + ">)  total elementos " + CommonUtils.listaAcumulados.size());

		// Adds up every listaAcumulados entry whose day matches, so several entries for the same day
		// are summed.
		for (int i = 0; i < CommonUtils.listaAcumulados.size(); i++) {

			DayTotal data_item = CommonUtils.listaAcumulados.get(i);
			if (day.equalsIgnoreCase(data_item.day)) {
				total += data_item.total;
			}
		}

		return total;
	}

	//---------------------------------------------------------------------
	private int getRestSecondsForDay(String selectedDay){
		// Takes the first listaDescansos entry for the day, ignoring case, and parses its rest
		// string. Later duplicates are skipped, a null list or no match gives 0, and a non-numeric
		// value throws NumberFormatException.
		int restSeconds = 0;

		Logger.printLog("obtener_descanso_acumulado_dia(fecha:<" + selectedDay + ">)");

		if (CommonUtils.listaDescansos != null) {
			for (int i = 0; i < CommonUtils.listaDescansos.size(); i++) {
				String day = CommonUtils.listaDescansos.get(i).date;
				if (selectedDay.equalsIgnoreCase(day)) {
					restSeconds = Integer.parseInt(CommonUtils.listaDescansos.get(i).rest);
					break;
				}
			}
		}

		return restSeconds;
	}

	//---------------------------------------------------------------------
	private int getExpectedHoursForDay(String selectedDay){
		// Same first-match lookup as the rest query, run over listaHorasEstablecidas. The footer
		// passes the result to formatSeconds and compares it with the seconds total, so it is used
		// as seconds.
		int expectedHours = 0;

		Logger.printLog("obtener_horas_establecidas(fecha:<" + selectedDay + ">)");

		if (CommonUtils.listaHorasEstablecidas != null) {
			for (int i = 0; i < CommonUtils.listaHorasEstablecidas.size(); i++) {
				String day = CommonUtils.listaHorasEstablecidas.get(i).date;
				if (selectedDay.equalsIgnoreCase(day)) {
					expectedHours = Integer.parseInt(CommonUtils.listaHorasEstablecidas.get(i).hours);
					break;
				}
			}
		}

		return expectedHours;
	}
	// ---------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	InformeAdapter(Context context, int textViewResourceId, ArrayList<StampInfo> stampArray) {

		super(context, textViewResourceId, stampArray);

		records = stampArray;
		this.context = context;
		// The cast throws ClassCastException unless context is an InformeLaboral.
		activity = (InformeLaboral) context;
	}

	// ---------------------------------------------------------------------
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Views found once at inflation are kept in the row's tag, so a recycled row reuses them
		// instead of searching again.
		View             rowView    = convertView;
		InformeViewHolder viewHolder;

		// reuse views

		if (rowView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			rowView = inflater.inflate(R.layout.lista_elemento, parent, false);

			// configure view holder
			viewHolder = new InformeViewHolder();
			viewHolder.titleView = rowView.findViewById(R.id.titulo);
			viewHolder.iconView = rowView.findViewById(R.id.icono);
			viewHolder.dateView = rowView.findViewById(R.id.fecha);
			viewHolder.dateHeader = rowView.findViewById(R.id.seccion_fecha);
			viewHolder.timeRow = rowView.findViewById(R.id.fila_registro);
			viewHolder.footerRow = rowView.findViewById(R.id.informe_pie_fila);
			viewHolder.footerView = rowView.findViewById(R.id.texto);
			viewHolder.deleteButton = rowView.findViewById(R.id.editar_borrar);
			viewHolder.viewButton = rowView.findViewById(R.id.ver_registro);
			viewHolder.restView = rowView.findViewById(R.id.rest_row_time);
			viewHolder.restRow = rowView.findViewById(R.id.fila_descanso);
			viewHolder.editButton = rowView.findViewById(R.id.editar_pie_fila);
			viewHolder.restTextRow = rowView.findViewById(R.id.fila_descanso_2);
			viewHolder.footerLabelRow = rowView.findViewById(R.id.informe_pie_fila_2);
			// Store the holder with the view
			rowView.setTag(viewHolder);
		} else {
			// there is a view: recycle some views from our view holder

			viewHolder = (InformeViewHolder) rowView.getTag();
		}

		// fill data
		StampInfo record = records.get(position);

		// A note row shows its notes text and the note icon. The delete button is hidden first and
		// stays hidden for notes created by "ADMIN".
		if (record.type.equalsIgnoreCase("anotacion")) { // añadir anotación

			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.titleView.setText(record.notes);
			viewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.note_info));

			if (!record.createdBy.equals("ADMIN")) { // sólo para el usuario

				if (isInCurrentOrPreviousMonth(record.firstWord())) { // lo activamos
					viewHolder.deleteButton.setVisibility(View.VISIBLE);
					viewHolder.deleteButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.delete_note));
				} else {
					viewHolder.deleteButton.setVisibility(View.GONE);
				}
			}
		} 
		//addRecord
		else {

			// Four spaces separate the time text from the project name.
			if (record.project.length() > 0) {
				String textoItem = record.middlePart() + "    " + record.project;
				viewHolder.titleView.setText(textoItem);
			} else {
				viewHolder.titleView.setText(record.middlePart());
			}

			if (record.active == true) {
				viewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.in));
			} else {
				viewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.out));
			}

			if (isInCurrentOrPreviousMonth(record.firstWord())) { // lo activamos
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.edit_delete));
			} else {
				viewHolder.deleteButton.setVisibility(View.GONE);
			}
		} //end else

		// ---------------------------------------------------------------------
		// ---------------------------------------------------------------------
		//GESTION SECCIÓN FECHA
		String fecha_mostrada = "";

		// If the timestamp fails to parse, the stack trace is printed and the header shows an
		// empty string.
		try {
			Date fecha = sdf_fecha_SQL.parse(record.timestamp);

			if (fecha != null) {
				fecha_mostrada = sdf_fecha_larga.format(fecha.getTime());
			}

			// texto en mayusculas
			fecha_mostrada = fecha_mostrada.toUpperCase();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Footers are hidden first, so a recycled view from some day's last row does not keep its
		// footer. The branch below shows them again where needed.
		viewHolder.footerRow.setVisibility(View.GONE);
		viewHolder.footerLabelRow.setVisibility(View.GONE);

		// if no hay fila anterior
		if (position == 0) {
			viewHolder.dateHeader.setVisibility(View.VISIBLE);
			viewHolder.dateView.setText(fecha_mostrada);
		} else {
			// Only the previous row is compared, so headers group correctly only when each day's
			// records are adjacent in the list.
			String fecha_anterior = records.get(position - 1).firstWord();
			if (!fecha_anterior.equalsIgnoreCase(record.firstWord())) {
				viewHolder.dateHeader.setVisibility(View.VISIBLE);
				viewHolder.dateView.setText(fecha_mostrada);
			} else {
				viewHolder.dateHeader.setVisibility(View.GONE);
			}
		}

		// ---------------------------------------------------------------------
		// ---------------------------------------------------------------------
		// GESTIÓN FOOTER
		if ((position < records.size())
				&& ((position == (records.size() - 1)) || !records.get(position + 1).firstWord().equalsIgnoreCase(record.firstWord()))) {

			// si tenemos fila, hay algo que mostrar de pie
			viewHolder.footerRow.setVisibility(View.VISIBLE);
			// Reached for the last row overall or the last row of its day. For example, days D, D,
			// E put footers on positions 1 and 2.
			viewHolder.footerLabelRow.setVisibility(View.VISIBLE);

			// record.firstWord() es del tipo yyyy-MM-dd
			if ((CommonUtils.fechaHoy != null) && (record.firstWord() != null) && CommonUtils.fechaHoy.equalsIgnoreCase(record.firstWord())) {
				// For today, the footer text and both rest rows are hidden, while the two footer
				// rows shown above stay visible.
				viewHolder.footerView.setVisibility(View.GONE);
				Logger.printLog("\n[InformeLaboralAdapter] FECHA " + record.firstWord() + "   pie no visible");
				viewHolder.restRow.setVisibility(View.GONE);
				viewHolder.restTextRow.setVisibility(View.GONE);
			} else {

				String texto_pie;
				//actividad registrada
				long acumulado_dia = getDayTotal(record.firstWord()); // obtenemos el acumulado del día del form "yyyy-MM-dd"
				Logger.printLog("\n[InformeLaboralAdapter] acumulado_dia=" + acumulado_dia);
				long descanso_acumulado_dia = getRestSecondsForDay(record.firstWord());
				Logger.printLog("\n[InformeLaboralAdapter] texto_pie descanso_acumulado_dia="
						+ descanso_acumulado_dia);

				// tenemos que eliminar el descanso del acumulado del día en su caso
				if (descanso_acumulado_dia > 0) {
					// Rest is subtracted before comparing with the expected time, e.g. 30600 s
					// worked minus 1800 s rest leaves 28800 s.
					acumulado_dia -= descanso_acumulado_dia;

					viewHolder.restRow.setVisibility(View.VISIBLE);
					viewHolder.restTextRow.setVisibility(View.VISIBLE);
					String texto_descanso = CommonUtils.formatSeconds(descanso_acumulado_dia);
					Logger.printLog("\n[InformeLaboralAdapter] TEXTO DESCANSO " + texto_descanso);

					viewHolder.restView.setText(texto_descanso);
				} else {
					viewHolder.restRow.setVisibility(View.GONE);
				}

				// en base al número de horas establecidas al día, y comparar,
				// añadimos al pie información adicional
				long horas_establecidas = getExpectedHoursForDay(record.firstWord());
				Logger.printLog("horas_establecidas=" + horas_establecidas);

				if (horas_establecidas > 0) {
					// If the net total exceeds the expected time, only the excess is shown. For
					// example, expected 28800 and net 30600 show 1800, while net 27000 shows
					// 27000.
					if (horas_establecidas < acumulado_dia) { // hay hora extra
						long tiempo_extra = acumulado_dia - horas_establecidas;

						texto_pie = context.getString(R.string.horas_establecidas)
								+ " "
								+ CommonUtils.formatSeconds(horas_establecidas)
								+ " - "
								+ context.getString(R.string.acumuladas)
								+ " "
								+ CommonUtils.formatSeconds(tiempo_extra);
					} else {
						texto_pie = context.getString(R.string.horas_establecidas)
								+ " "
								+ CommonUtils.formatSeconds(horas_establecidas)
								+ " - "
								+ context.getString(R.string.acumulado)
								+ " "
								+ CommonUtils.formatSeconds(acumulado_dia);
					}

					// The footer edit button is shown and wired only for days inside the editable
					// months.
					if (!isInCurrentOrPreviousMonth(record.firstWord())) {
						viewHolder.editButton.setVisibility(View.GONE);
					} else {
						viewHolder.editButton.setVisibility(View.VISIBLE);
						viewHolder.editButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								InformeAdapter.this.onFooterAction(record, v);
							}
						});
					}
				} else {
					// Without an expected time, the footer shows only the net day total.
					texto_pie = context.getString(R.string.acumulado_total) + " "
							+ CommonUtils.formatSeconds(acumulado_dia);

					Logger.printLog("\n[InformeLaboralAdapter] no muestra el pie de pagina");
				}

				Logger.printLog("\n[InformeLaboralAdapter] texto_pie elemento fecha: " + record.firstWord() + " texto_pie "
						+ texto_pie);
				viewHolder.footerView.setText(texto_pie);
			}
		} // fin if no está en la última fila

		// The listener is rebound on every bind, even when the button is hidden, so a recycled row
		// always acts on its current record and position.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				InformeAdapter.this.onRecordAction(record, position, v);
			}

		});

		// A non-empty place makes the view button visible. It opens VistaRegistro with position,
		// ip, comment, place, timestamp, active flag and id as extras.
		if (record.place.length() > 0) { // Tenemos geolocalización

			viewHolder.viewButton.setVisibility(View.VISIBLE);
			viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(context, VistaRegistro.class);

					intent.putExtra("posicion", position);
					intent.putExtra("ip", record.ip);
					intent.putExtra("comentario", record.comment);
					intent.putExtra("geolocalizacion", record.place);
					intent.putExtra("fecha", record.timestamp);
					intent.putExtra("activo", record.active);
					intent.putExtra("id", record.id);

					Logger.printLog("\n[InformeLaboralAdapter] REG ID " + record.id);
					Logger.printLog("\n[InformeLaboralAdapter] REG MOMENTO " + record.timestamp + "  momento utc " + record.utcTimestamp);

					context.startActivity(intent);
				}

			});

		} else {
			viewHolder.viewButton.setVisibility(View.GONE);
		}

		return rowView;
	}

	// ---------------------------------------------------------------------
	@Override
	public Object[] getSections() {
		// The section index is empty: no sections are returned, and both lookups below always
		// return 0.
		return null;
	}

	// ---------------------------------------------------------------------
	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	// ---------------------------------------------------------------------
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
    
    /**
     * Child views found once when a row is inflated and reused on each later bind of that row.
     */
    private static class InformeViewHolder {
        TextView titleView;
        ImageView iconView;
        ImageButton deleteButton;
        ImageButton viewButton;
        LinearLayout timeRow;
        TextView footerView;
        LinearLayout footerRow;
        TextView dateView;
        LinearLayout dateHeader;
        TextView restView;
        LinearLayout restRow;
        ImageButton editButton;
        LinearLayout restTextRow;
        LinearLayout footerLabelRow;
    }
}
