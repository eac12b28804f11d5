/*
 * Lets the user pick a start and end date within one year and shows the server's hours balance for
 * that range. Each date-picker callback stores the chosen day and 1-based month in the shared
 * fields. refreshDates then formats both dates into the two text fields and into a finicio/ffinal
 * query, and fetchSaldo sends that query as a "saldo_horas" request with this activity as
 * callback. onProcessFinish closes the progress dialog, parses the returned counters and decides
 * which difference, extra and compensated views are shown. The end picker's lower bound is read
 * from the start fields, so the start date limits the end date.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lorledor.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows the worked-hours balance for a date range of a single year; every date change triggers a
 * new "saldo_horas" request, and the result is painted in onProcessFinish.
 */
public class SaldoHoras extends BaseActivity implements ServerCallback {
    EditText  startDateField;
    EditText endDateField;
    /**
     * One year is shared by both ends of the range; both text fields and both request dates use
     * it.
     */
    int selectedYear;
    /**
     * startMonth and endMonth hold 1 to 12, one more than the 0-based month that DatePicker
     * reports; showDatePicker subtracts 1 again before handing them back to a picker.
     */
    int startMonth;
    int endMonth;
    /**
     * onCreate overwrites these with day 1 for the start and today's day for the end before any
     * picker can open.
     */
    int startDay=0;
    int endDay=0;
    TextView ordinariasView;
    TextView differenceView;
    TextView establecidasView;
    TextView saldoMensajeView;
    TextView saldoNegativoView;
    TextView labelView;
    TextView nombreExtraView;
    TextView extraView;
    TextView compensadasView;
    TextView compensadasLabelView;


    /**
     * Both fields open the same picker method; the flag selects which callback, initial value and
     * bounds are used.
     */
    private void onStartDateClick(View v) {  showDatePicker(true);  }
    private void onEndDateClick(View v) { showDatePicker(false); }
    /**
     * The picker's month is 0-based, so month 0 is stored as startMonth 1. The year also replaces
     * selectedYear, which the end date shares. refreshDates then reformats both fields and sends a
     * new request.
     */
    private void onStartDateSet(DatePicker datePicker, int year, int month, int day) {
        startDay = day;
        startMonth = month + 1;
        selectedYear = year;
        refreshDates();
    }

    /**
     * Mirrors onStartDateSet for the end of the range; choosing a date here also triggers a fresh
     * request for the whole range.
     */
    private void onEndDateSet(DatePicker datePicker, int year, int month, int day) {
        endDay = day;
        endMonth = month + 1;
        selectedYear = year;
        refreshDates();
    }
    private void showDatePicker(boolean start) {
        Date currentDate = Calendar.getInstance().getTime();
        if(start) {
            // The lambda routes the chosen date to onStartDateSet; the picker opens on the current
            // start date, with the month turned back to 0-based.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogTheme, (datePicker, year, month, day) -> onStartDateSet(datePicker,year,month,day), selectedYear, startMonth - 1, startDay);
            Calendar calendar = new GregorianCalendar();

            // The earliest selectable start is January 1 of the selected year.
            calendar.set(selectedYear, Calendar.JANUARY, 1 );
            Logger.printLog("\n[SALDO_HORAS] minDay:"+1+"  minMonth:"+0 +" minYear:"+selectedYear);
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // The same calendar is reused: it is reset to now so that today's day and month can be
            // read for the upper bound.
            calendar.setTime(currentDate);

            final int maxDay = calendar.get(Calendar.DAY_OF_MONTH);
            final int maxMonth = calendar.get(Calendar.MONTH);
            final int maxYear = selectedYear ;
            // The upper bound is today's day and month placed in selectedYear, so both bounds lie
            // in that year and the picker can only return selectedYear; calendar.set keeps the
            // time of day from setTime above.
            calendar.set( maxYear , maxMonth, maxDay );
            Logger.printLog("\n[SALDO_HORAS] maxDay:"+maxDay+"  maxMonth:"+maxMonth +" maxYear:"+ maxYear);
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        }
        else {
            // The end picker opens on the current end date and reports back through onEndDateSet.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogTheme, (datePicker, year, month, day) -> onEndDateSet(datePicker,year,month,day), selectedYear, endMonth - 1, endDay);
            Calendar calendar = new GregorianCalendar();
             final int minDay = startDay ;
            final int minMonth = startMonth - 1;
             final int minYear = selectedYear ;
            // The lower bound is the stored start date, so the end cannot be set before the start;
            // with startMonth 3 and startDay 10, the picker's minimum is month index 2, day 10 of
            // selectedYear.
            calendar.set( minYear , minMonth, minDay );
            Logger.printLog("\n[SALDO_HORAS] minDay:"+minDay+"  minMonth:"+minMonth +" minYear:"+ minYear);
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            calendar.setTime(currentDate);
            final int maxDay = calendar.get(Calendar.DAY_OF_MONTH);
            final int maxMonth = calendar.get(Calendar.MONTH);
            final int maxYear = selectedYear ;
            // This is the same upper bound as the start picker: today's day and month within
            // selectedYear.
            calendar.set( maxYear , maxMonth, maxDay );
            Logger.printLog("\n[SALDO_HORAS] maxDay:"+maxDay+"  maxMonth:"+maxMonth +" maxYear:"+ maxYear);
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

            datePickerDialog.show();
       }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo_horas);
        LinearLayout statusBar = findViewById(R.id.statusBySaldoHoras);
        // The status-bar spacer is made visible only on API level VANILLA_ICE_CREAM and above; on
        // older levels it keeps the visibility set in the layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
            statusBar.setVisibility(View.VISIBLE);
        startDateField = findViewById(R.id.fechaInicio);
        startDateField.setOnClickListener(v->onStartDateClick(v));

        endDateField = findViewById(R.id.editTextFechaFinal);
        endDateField.setOnClickListener(v->onEndDateClick(v));
        
        //valor inicial de las fechas
        Calendar calendar = new GregorianCalendar();
        // The default range runs from day 1 of the current month up to today, all in the current
        // year.
        selectedYear=calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH)+1;
        startDay=1;
        endMonth=calendar.get(Calendar.MONTH)+1;

        endDay=calendar.get(Calendar.DAY_OF_MONTH);

        // Called before the result views below are looked up, so the request starts early; the
        // views are in place before any result reaches onProcessFinish.
        refreshDates();
       
        ordinariasView = findViewById(R.id.textViewOrdinarias);
        differenceView = findViewById(R.id.textViewDifference);
        establecidasView = findViewById(R.id.textViewEstablecidas);
        extraView = findViewById(R.id.textViewExtra);
        compensadasView = findViewById(R.id.textViewCompensadas);

        saldoMensajeView = findViewById(R.id.textViewMensajeIzquierda);
        saldoNegativoView = findViewById(R.id.textViewMensajeSaldoNegativo);
        labelView = findViewById(R.id.textViewDiferenciasLabel);
        nombreExtraView = findViewById(R.id.textViewNombreExtra);
        compensadasLabelView = findViewById(R.id.textViewCompensadasLabel);

        // Enables the Up arrow, which getSupportParentActivityIntent turns into closing this
        // screen.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the dates in two forms: dd-MM-yyyy for each text field and yyyy-MM-dd for the
     * request. Days and months below 10 get a leading zero, so startDay 3 and startMonth 11 show
     * as 03-11 followed by the year, and are sent as the year followed by -11-03.
     */
    void refreshDates()
    {
        Logger.printLog("\n[SALDO_HORAS] refrescar_fecha() ndia_inicio:"+startDay + " nmes_inicio:"+endMonth);
        String dia_inicio = "";
        // The ternary mixes a String and an int, which works here because the result is appended
        // to a String.
        dia_inicio += startDay < 10?"0"+ startDay : startDay;

        dia_inicio+="-";
        dia_inicio+=startMonth < 10?"0"+ startMonth : startMonth;
        dia_inicio+="-"+selectedYear;

        startDateField.setText(dia_inicio);

        // The same variable is reused for the end field's text, and afterwards for the request's
        // start date.
        dia_inicio = endDay < 10?"0" + endDay : endDay+"";
        dia_inicio += "-";
        dia_inicio += endMonth < 10?"0"+ endMonth : endMonth+"";
        dia_inicio += "-"+selectedYear;
        endDateField.setText(dia_inicio);

        // Reused once more, this time to hold the start date in year-month-day order for finicio.
        dia_inicio = selectedYear+"-";
        dia_inicio+=startMonth < 10?"0"+ startMonth : startMonth+"";
        dia_inicio+="-";
        dia_inicio+=startDay < 10?"0"+ startDay : startDay+"";

        String dia_final = selectedYear + "-" + (endMonth < 10?"0"+ endMonth : endMonth+"") + "-" + (endDay < 10?"0"+ endDay : endDay+"");
        // The payload takes the form finicio=<start>&ffinal=<end>, with both dates in
        // year-month-day order.
        String msgSaldo="finicio="+dia_inicio+"&ffinal="+dia_final;
        fetchSaldo(msgSaldo);
    }
    /**
     * Shows the progress dialog; onProcessFinish closes it when the answer arrives.
     */
    void fetchSaldo(String msgSaldo)
    {
        // The dialog opened here is the one that onProcessFinish dismisses.
        showMessageDialog(getString(R.string.msgObteniendoinformacion));
        ApiRequestTask tarea = new ApiRequestTask (this.getApplicationContext());
        // Setting the callback before execute makes the result come back to onProcessFinish.
        tarea.callback=this;
        // The arguments are the principal, an empty second value, the request type, the session
        // cookie and the date query built by refreshDates.
        tarea.execute(CommonUtils.getPrincipal(this),"","saldo_horas",



                CommonUtils.getCookie(this),msgSaldo);

    }

    @Override
    public Intent getSupportParentActivityIntent() {
        super.getSupportParentActivityIntent();

        // Establecemos un resultado.
        setResult(RESULT_OK, null);

        // Finalizamos la actividad.
        finish();

        // Returning null means no parent activity is launched; the finish() call above already
        // ends this screen.
        return null;
    }


    @Override
    public void onProcessFinish(String valorResultado, boolean error,String msgerr,String requestType){
        long ordinarias ;
        long establecidas ;
        long extra ;
        long horatrabajada ;
        long horascompensadas ;

        // Closes the dialog that fetchSaldo opened; error and msgerr are not checked, so the
        // result text is parsed the same way in every case.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        Logger.printLog("\n[SALDO_HORAS] S "+valorResultado);


        // Each counter is read by its key from the raw result text and later passed to
        // formatSeconds; an empty value counts as 0 below.
        String establecidas_s =CommonUtils.extractValue("establecidas",valorResultado);
        String ordinarias_s =CommonUtils.extractValue("ordinarias",valorResultado);
        String extra_s =CommonUtils.extractValue("extra",valorResultado);
        String horatrabajada_s =CommonUtils.extractValue("trabajadas",valorResultado);
        String horascompensadas_s =CommonUtils.extractValue("compensadas",valorResultado);
        String nombreextra =CommonUtils.extractValue("nombre_horas_extra",valorResultado);

        String compensarusohorasextra =CommonUtils.extractValue("compensar_horas_extra",valorResultado);
        //si hay nombre para las horas extra, lo ponemos con la primera letra en mayúscula
        if(!nombreextra.isEmpty())
            nombreextra = nombreextra.substring(0,1).toUpperCase() + nombreextra.substring(1).toLowerCase();

        // Empty text becomes 0; text that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        if(!establecidas_s.isEmpty())
            establecidas = Long.parseLong(establecidas_s);
        else
            establecidas = 0;

        if(!ordinarias_s.isEmpty())
            ordinarias = Long.parseLong(ordinarias_s);
        else
            ordinarias= 0;
        if(!extra_s.isEmpty())
            extra = Long.parseLong(extra_s);
        else
            extra= 0;
        if(!horatrabajada_s.isEmpty())
            horatrabajada = Long.parseLong(horatrabajada_s);
        else
            horatrabajada= 0;

        if(!horascompensadas_s.isEmpty())
            horascompensadas = Long.parseLong(horascompensadas_s);
        else
        horascompensadas = 0;

        // There are three cases, comparing establecidas with ordinarias: greater, smaller or
        // equal. With establecidas 28800 and ordinarias 25200, this first branch shows
        // formatSeconds(3600) in white text on the first fixed background.
        if(establecidas>ordinarias) {
            differenceView.setBackgroundColor(Color.parseColor("#c4fe0000"));
            differenceView.setText(CommonUtils.formatSeconds(establecidas - ordinarias));
            differenceView.setTextColor(Color.WHITE);
            differenceView.setVisibility(View.VISIBLE);
            saldoMensajeView.setVisibility(View.VISIBLE);
            saldoMensajeView.setText(getString(R.string.labelPersonalaCargoSaldoHoras));
            saldoMensajeView.setBackgroundColor(Color.WHITE);
        }
        else if(establecidas<ordinarias ) {
            saldoMensajeView.setText(getString(R.string.labelaCargoSaldoHoras));
            saldoMensajeView.setVisibility(View.VISIBLE);
            differenceView.setBackgroundColor(Color.parseColor("#29f87bff"));
            differenceView.setText(CommonUtils.formatSeconds(ordinarias - establecidas));
            differenceView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Equal totals hide both the message and the difference.
            saldoMensajeView.setVisibility(View.GONE);
            differenceView.setVisibility(View.GONE);
        }

        // Extra time is shown only when it is positive; the name view keeps its earlier text if
        // the result carried no name.
        if (extra>0) {
            extraView.setText(CommonUtils.formatSeconds(extra));
            extraView.setBackgroundColor(getColor(R.color.headerColor));

            if(!nombreextra.isEmpty())
            {
                nombreExtraView.setText(nombreextra);
            }

            extraView.setVisibility(View.VISIBLE);
            nombreExtraView.setVisibility(View.VISIBLE);
            extraView.setTextColor(Color.WHITE);
        }
        else
        {
            extraView.setVisibility(View.GONE);
            nombreExtraView.setVisibility(View.GONE);
        }
        // Written in every case; the next block may overwrite establecidasView with the worked
        // total.
        establecidasView.setText(CommonUtils.formatSeconds(establecidas));
        ordinariasView.setText(CommonUtils.formatSeconds(ordinarias));

            // When no established or ordinary time is reported but worked time is, only the worked
            // total is shown, under a different label, in the establecidas view; e.g. 0, 0 and
            // 14400 show formatSeconds(14400).
            if(establecidas == 0 && ordinarias == 0 && horatrabajada >0)
            {
                //ocultar informacion de las horas
                ordinariasView.setVisibility(View.GONE);
                differenceView.setVisibility(View.GONE);
                saldoNegativoView.setVisibility(View.GONE);
                saldoMensajeView.setVisibility(View.GONE);
                labelView.setText(getString(R.string.labelTotalHorasVigilados));
                establecidasView.setText(CommonUtils.formatSeconds(horatrabajada));

            }
            else
            {
                // Restores the ordinary view and the usual label; the difference and message views
                // keep the visibility set by the comparison above.
                ordinariasView.setVisibility(View.VISIBLE);
                labelView.setText(getString(R.string.horas_establecidas));
            }

        // Compensated time and its label are shown only when the value is positive.
        if(horascompensadas>0)
        {
            compensadasView.setText(CommonUtils.formatSeconds(horascompensadas));
            compensadasView.setVisibility(View.VISIBLE);
            compensadasLabelView.setVisibility(View.VISIBLE);
        }else {
            compensadasView.setVisibility(View.GONE);
            compensadasLabelView.setVisibility(View.GONE);
        }

    }


}
