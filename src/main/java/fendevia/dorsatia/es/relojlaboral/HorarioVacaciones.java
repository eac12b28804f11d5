/*
 * Shows one of two screens, picked by the "horario" intent extra: a list of upcoming work-schedule
 * entries, or a yearly calendar of leave, holidays and notes. onCreate first loads cached data
 * through CommonUtils and starts ApiRequestTask calls. The replies come back through
 * onProcessFinish, which stores them and rebuilds the list (showScheduleList) or the calendar
 * (buildCalendar, then buildLegend). buildCalendar builds each month with buildMonthGrid, which
 * colours days through findDayInfo and marks notes found by findAnotaciones. Opening a web form is
 * two steps: requestWithUrl keeps the URL in pendingUrl, and onProcessFinish adds the token and
 * opens it.
 */
package fendevia.dorsatia.es.relojlaboral;


import app.lorledor.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class HorarioVacaciones extends BaseActivity implements ServerCallback 
{

	/**
	 * Calendar year on display. In calendar mode onCreate sets it from CommonUtils.anioActual, and
	 * the year spinner changes it; buildCalendar and the reply handlers read it.
	 */
	int									year;
	/**
	 * Holds the text from buildSummary. It is null until the calendar layout is set, which is why
	 * buildCalendar checks it before writing.
	 */
	TextView	summaryView;

	
	/**
	 * Runs once, when the class is first loaded, before any instance exists; the native library
	 * must be packaged or loading fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("soporte");
	}

	/**
	 * One height per month, in month order, as returned by buildMonthGrid; buildCalendar sums the
	 * entries before the current month to find its scroll offset.
	 */
	ArrayList<Integer>                  monthHeights;
	/**
	 * monthContainer receives one view per month from buildMonthGrid; legendLayout is rebuilt by
	 * buildLegend and shown or hidden from the menu.
	 */
	LinearLayout 						monthContainer, legendLayout;
	/**
	 * Defaults to true when the intent carries no extra, and picks the layout, the menu and which
	 * list the screen shows.
	 */
	boolean								isHorario = true;
	/**
	 * The dialog last created by showInfoDialog2; its close button dismisses it through
	 * dismissDialog.
	 */
	AlertDialog 						dialog2;
	ListView 							listView;
	ScheduleAdapter 					adapter;
	/**
	 * Tracks whether legendLayout is visible; it starts false and the legend menu item flips it.
	 */
	boolean						 		legendVisible = false;
	ScrollView 							scrollView;
	/**
	 * Cell for today's date, set by buildMonthGrid when the year and month match the current ones;
	 * buildCalendar gives it focus after a rebuild.
	 */
	TextView 							todayView = null;
	/**
	 * Set to true in onCreate when any schedule entry has a rest value other than "00:00"; nothing
	 * here sets it back to false. It picks the list row layout and whether an hours column exists.
	 */
	boolean								hasTimes = false;
	
	/**
	 * Empty means no web form is waiting for a token; otherwise it holds the full form URL until
	 * the token reply arrives.
	 */
	String 								pendingUrl = "";
	static String						logPrefix = "\n[HorarioVacaciones] ";
	/**
	 * Written by buildCalendar's scroll sum and by the layout listeners that buildMonthGrid adds;
	 * scrollToToday and buildMonthGrid's return value read it.
	 */
	int                  				contentHeight = 0;
	/**
	 * Number of days asked for in each schedule request; starts at 30 and extendDays raises it in
	 * steps of 30.
	 */
	int									daysToRequest = 30;
	
	
	
	/**
	 * Schedule mode and calendar mode each inflate their own menu resource.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        if (isHorario==true) {
            getMenuInflater().inflate(R.menu.horario, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.calendario_anual, menu);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Goes back to the first 30 days before fetching again, so any extension made through
			// extendDays is dropped.
			case R.id.menu_pedir_mas_dias:
				daysToRequest = 30;
				requestHorario();
				return true;
				
			// Fetches vacation data again. The reply lands in the vacation branch of
			// onProcessFinish, which rebuilds the calendar and closes the progress dialog opened
			// next.
			case R.id.menu_actualizar:
				ApiRequestTask task = new ApiRequestTask(getApplicationContext());
				task.callback = this;
				task.execute(new String[] { CommonUtils.getPrincipal(this),"", "vacaciones", CommonUtils.getCookie(this), "" });
				showMessageDialog("");
				return true;
			
			case R.id.leyenda:
				Logger.printLog(logPrefix + "Cambiamos la visibilidad de la leyenda");
				
				// Flips the legend; the case breaks instead of returning, so
				// super.onOptionsItemSelected is also called.
				if (legendVisible==true) legendLayout.setVisibility(View.GONE);
				else legendLayout.setVisibility(View.VISIBLE);
				legendVisible = !legendVisible;
				break;
			
			case R.id.solicitar_vacaciones:
				
				Logger.printLog(logPrefix + "Pide las vacaciones");
				// The URL depends on two stored preferences: a "canal" above zero picks one path
				// segment, and "bd" equal to 10 picks one host. With neither saved, the defaults
				// 1700 and 12 select the first path and the second host.
				SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
				String url;
				
				if (sp.getInt("canal", 1700)>0)
				{
					if (sp.getInt("bd",12)==10) url = "https://cgi.relojlaboral.example/cgi-bin/oficinaweb/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_vacaciones&como_usuario=1";
					else url = "https://scgi.relojlaboral.example/cgi-bin/oficinaweb/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_vacaciones&como_usuario=1";
								
				}
				else
				{
					if (sp.getInt("bd",12)==10) url = "https://cgi.relojlaboral.example/cgi-bin/telefacil2/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_vacaciones&como_usuario=1";
					else url = "https://scgi.relojlaboral.example/cgi-bin/telefacil2/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_vacaciones&como_usuario=1";
				}
				
				// Does not open the URL yet; requestWithUrl first asks for a token.
				requestWithUrl(url);
				break;
				
			
			case R.id.solicitar_cambio_horario:
				
				requestCambioHorario();
				break;
				
			
		}
		
		
		// Cases that break, and ids not handled above, fall through to the base class.
		return super.onOptionsItemSelected(item);
	}	
	
	
	
	/**
	 * Same four-way URL choice as the vacation request, but with a different accion, and with
	 * canal and bd read through CommonUtils.getCanal and getBd instead of the preferences
	 * directly.
	 */
	void requestCambioHorario()
	{
		Logger.printLog(logPrefix + "Pide cambio de horario");
		String url;
		
		if (CommonUtils.getCanal(this)>0)
		{
			if (CommonUtils.getBd(this)==10) url = "https://cgi.relojlaboral.example/cgi-bin/oficinaweb/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_cambio_horario&como_usuario=1";
			else url = "https://scgi.relojlaboral.example/cgi-bin/oficinaweb/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_cambio_horario&como_usuario=1";
						
		}
		else
		{
			if (CommonUtils.getBd(this)==10) url = "https://cgi.relojlaboral.example/cgi-bin/telefacil2/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_cambio_horario&como_usuario=1";
			else url = "https://scgi.relojlaboral.example/cgi-bin/telefacil2/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=solicitar_cambio_horario&como_usuario=1";
		}
				
		requestWithUrl(url);
	}
	
	
	
    
    /**
     * The adicional string is the extra query part sent with the request, such as the year range
     * from CommonUtils.getAnioRango. onProcessFinish handles the reply in its final branch,
     * matched by the GET_obtener_anotaciones tag.
     */
    void requestAnotaciones (String adicional)
    {
    	Logger.printLog(logPrefix + "pedir_registros() adicional=" + adicional);
    	
   		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
 		task.callback = this;
 		task.execute(new String[] { CommonUtils.getPrincipal(this), "","obtener_anotaciones", CommonUtils.getCookie(this), adicional });
    }
    
    
    
    /**
     * Opening a web form first requests a token. The URL is kept in pendingUrl, and onProcessFinish
     * appends the token and opens it in a browser.
     */
    void requestWithUrl(String _url)
	{
		Logger.printLog(logPrefix + "pedir_cambio_horariovacaciones(url:<" + _url + ">)");
		
		pendingUrl = _url;
		
		ApiRequestTask task = new ApiRequestTask(this);
		task.callback = this;
		task.execute(new String[] { CommonUtils.getPrincipal(this), "", "token", CommonUtils.getCookie(this), "" });
	}
    
    
    /**
     * Asks for daysToRequest days together with the seconds still to work. onProcessFinish
     * recognises the reply by "horarios", stores it and refreshes the list.
     */
    void requestHorario()
    {
           	    ApiRequestTask task = new ApiRequestTask(getApplicationContext());
                task.callback = this;
                task.execute(new String[] { CommonUtils.getPrincipal(this),"", "horario",
                		CommonUtils.getCookie(this), "dame_segundos_a_cumplir=1&dias=" + daysToRequest});
               
                showMessageDialog("");
    }
    
    
    
    /**
     * In schedule mode, builds a new adapter over CommonUtils.horarioList. It then picks the
     * info-box text by priority: auto_terminar first, then horario_estricto, then repeating
     * monthly shifts. If none applies, the box is hidden. tvDescript is not null-checked, so this
     * runs only once the schedule layout is set.
     */
    void showScheduleList()
    {
    	
    	TextView tvDescript = findViewById(R.id.title_box);
    	LinearLayout ll = findViewById(R.id.message_box);
    	
    	if (isHorario && CommonUtils.horarioList!=null)
    	{
    		Logger.printLog(logPrefix + "Es horario y hay " + CommonUtils.horarioList.size() + " en el horario");
    		adapter = new ScheduleAdapter(this, R.layout.schedule_list_item_nohours, CommonUtils.horarioList);
    		if (listView!=null) listView.setAdapter(adapter);
    	}
    	
    	if (ll!=null) ll.setVisibility(View.VISIBLE);
    	SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
    	
    	Logger.printLog(logPrefix + "auto_terminar " + sp.getBoolean("auto_terminar", false)  + "  horario_estricto " + sp.getBoolean("horario_estricto", false));
			
		if (sp.getBoolean("auto_terminar", false)==true) tvDescript.setText((getString(R.string.turno_alternativo)));
		else
		if (sp.getBoolean("horario_estricto", false)==true) tvDescript.setText((getString(R.string.turno_estricto)));
		else
		if (CommonUtils.horarioRepetido==true) tvDescript.setText((getString(R.string.turnos_mensuales)));
		else if (ll!=null) ll.setVisibility(View.GONE);
    }
    
    
    
    /**
     * Turns a weekday code from 0 to 6 into its string resource. Any other code gives an empty
     * label.
     */
    String typeLabel(int code) {
        switch (code) {
            case 0:
                return getString(R.string.tipo_calendario_0);
            case 1:
                return getString(R.string.tipo_calendario_1);
            case 2:
                return getString(R.string.tipo_calendario_2);
            case 3:
                return getString(R.string.tipo_calendario_3);
            case 4:
                return getString(R.string.tipo_calendario_4);
            case 5:
                return getString(R.string.tipo_calendario_5);
            case 6:
                return getString(R.string.tipo_calendario_6);
        }

        return "";
    }
    
    

    /**
     * m counts from 1, so m = 3 gives the third entry of meses_array in lower case. Zero or a
     * negative value gives "", and a value past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    String monthName(int m)
    {
        if (m > 0)
        {
            String[] meses = getResources().getStringArray(R.array.meses_array);

            return meses[m - 1].toLowerCase();
        }
        else
            return "";
    }
    
    
	
	/**
	 * Rebuilds every month of the given year from scratch, then scrolls, reloads the yearly
	 * counters and refreshes the summary. Each reply handler that changes calendar data calls it
	 * again.
	 */
	void buildCalendar(int year)
	{
		monthContainer.removeAllViews();
		String[] nombres_mes = getResources().getStringArray(R.array.meses_array);
		int daysEachMonth[] = new int[nombres_mes.length];
		monthHeights = new ArrayList<>(12);


		for (int i=0; i<nombres_mes.length; i++)
		{
			GregorianCalendar gc = new GregorianCalendar(year, i, 1);
            // GregorianCalendar numbers Sunday as 1 and Saturday as 7. The next lines turn this
            // into a Monday-first column: Monday (2) becomes 0, Wednesday (4) becomes 2, and
            // Sunday (1) becomes 6.
            int offset = gc.get(GregorianCalendar.DAY_OF_WEEK);
			
			if (offset>1) offset -= 2;
			else offset = 6;

			
			// Months 1, 3, 5, 7, 8, 10 and 12 have 31 days, February is handled below, and the
			// rest have 30.
			if ((i+1==1) || (i+1==3) || (i+1==5) || (i+1==7) || (i+1==8) || (i+1==10) || (i+1==12)) daysEachMonth[i] = 31;
			else if ((i+1==2)) 
			{
				// Gregorian leap rule: a year divisible by 4 but not by 100, or divisible by 400.
				// Years 1900 and 2023 give 28 days; 2000 and 2024 give 29.
				if ((year%4)==0 && (year%100)!=0 || ((year%100)==0 && (year%400)==0)) daysEachMonth[i] = 29;
				else daysEachMonth[i] = 28;
					
			}
			else daysEachMonth[i] = 30;
			

			// The value stored is whatever buildMonthGrid returns, which is the contentHeight
			// field at the time of the call.
			int monthHeight = buildMonthGrid(monthContainer, nombres_mes[i], offset, daysEachMonth[i], i+1, year);
			monthHeights.add(i, monthHeight);
		}
		
		


		// Scrolls past the months before the current one; CommonUtils.mesActualIndex counts from
		// 0, so an index of 3 adds the heights of the first three months.
		if (scrollView != null) {
            contentHeight = 0;

            for (int m = 0; m < CommonUtils.mesActualIndex; m++) contentHeight += monthHeights.get(m);

            scrollView.scrollTo(0, contentHeight);
		}
		
		
		// Reloads the per-type day counters for this year, which buildSummary reads next.
		CommonUtils.leerVacaciones(this, year);
		
		if (summaryView!=null) summaryView.setText(buildSummary());
		
		if (todayView!=null) todayView.requestFocus();
		
		
	}
	
	
	/**
	 * Builds "label:count" pairs, joined by ", ", for each built-in day type whose counter is
	 * above zero, in a fixed order. For example, 2 holidays and 5 vacation days give "<festivo>:2,
	 * <vacaciones>:5". Hourly leave adds its day count in brackets and its formatted minutes.
	 * Custom day types follow. When every count is zero the result is empty.
	 */
	String buildSummary()
	{
		StringBuilder sb = new StringBuilder();
		    				
		if (CommonUtils.diasFestivos>0) 
		{
			sb.append(getString(R.string.festivo));
			sb.append(":");
			sb.append(CommonUtils.diasFestivos);
		}
		
		if (CommonUtils.diasVacaciones>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.vacaciones));
			sb.append(":");
			sb.append(CommonUtils.diasVacaciones);
		}			
		
		if (CommonUtils.countAsuntosPropios>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.asuntos_propios));
			sb.append(":");
			sb.append(CommonUtils.countAsuntosPropios);
		}		
		
		if (CommonUtils.diasBaja>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.baja));
			sb.append(":");
			sb.append(CommonUtils.diasBaja);
		}		
		
		if (CommonUtils.diasMatrimonio>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.matrimonio));
			sb.append(":");
			sb.append(CommonUtils.diasMatrimonio);
		}		

		if (CommonUtils.diasMudanza>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.tipo_calendario_mudanza));
			sb.append(":");
			sb.append(CommonUtils.diasMudanza);
		}
		
		if (CommonUtils.diasFestivoLaborable>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.festivo_laborable));
			sb.append(":");
			sb.append(CommonUtils.diasFestivoLaborable);
		}
		
		if (CommonUtils.diasCompensado>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.dia_compensado));
			sb.append(":");
			sb.append(CommonUtils.diasCompensado);
		}
		
		if (CommonUtils.diasReposo>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.reposo_medico));
			sb.append(":");
			sb.append(CommonUtils.diasReposo);
		}

		if (CommonUtils.diasFallecimiento>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.fallecimiento));
			sb.append(":");
			sb.append(CommonUtils.diasFallecimiento);
		}

		if (CommonUtils.diasOperacionFamiliar>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.tipo_calendario_operacion_familiar));
			sb.append(":");
			sb.append(CommonUtils.diasOperacionFamiliar);
		}

		if (CommonUtils.diasEnfermedadFamiliar>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.enfermedad_familiar));
			sb.append(":");
			sb.append(CommonUtils.diasEnfermedadFamiliar);
		}
		
		if (CommonUtils.diasPermisoRecuperable>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.permiso_retribuido_recuperable));
			sb.append(":");
			sb.append(CommonUtils.diasPermisoRecuperable);
		}
		
		if (CommonUtils.minutosPermisoHoras>0) 
		{
			if (sb.length()>0) sb.append(", ");
			sb.append(getString(R.string.permiso_por_horas));
			sb.append("(");
			sb.append(CommonUtils.diasPermisoHoras);
			sb.append(") ");

			sb.append(CommonUtils.formatearMinutos(CommonUtils.minutosPermisoHoras));
		}
		
		
		
		// If the text starts with a comma and is longer than two characters, the first two
		// characters are dropped.
		if (sb.toString().startsWith(",") && sb.length()>2) sb = new StringBuilder(sb.substring(2));
		
		// Custom day types are added after that step, each only when its days value is above zero.
		if (CommonUtils.diasCustomList!=null && CommonUtils.diasCustomList.size()>0)
		{
			for (int x=0; x<CommonUtils.diasCustomList.size(); x++)
			{
				WorkDay dia = CommonUtils.diasCustomList.get(x);
				
				if (dia.days>0)
				{
					if (sb.length()>0) sb.append(", ");
					sb.append(dia.customName);
					sb.append(":");
					sb.append(dia.days);
				}
			}
		}
		
		Logger.printLog(logPrefix + "El resumen del calendario es " + sb);
		
		
		return sb.toString();
	}
	
	
	
	/**
	 * Static bridge that the day-cell click listeners in buildMonthGrid use to reach the private
	 * showDayDetail.
	 */
	public static void showDayDetailFrom(HorarioVacaciones activity, TextView tv, String type, String hours, String note, String currentDateStr, View root) 
	{
        activity.showDayDetail(tv, type, hours, note, currentDateStr, root);
    }

    /**
     * Builds an oval filled with fill and drawn with a 10-pixel outline in stroke. buildMonthGrid
     * passes the same colour for both.
     */
    public static GradientDrawable ovalDrawable(int fill, int stroke) 
    {

		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		gd.setColor(fill);
		gd.setStroke(10, stroke);

		return gd;
	}
    	
	
	
	/**
	 * The message always contains the two line breaks, so even a day with no type, hours or notes
	 * is passed to showTitledAlert, with currentDateStr as its title.
	 */
	private void showDayDetail(TextView tv, String type, String hours, String note, String currentDateStr, View root) 
	{
		
		Logger.printLog(logPrefix + "HIZO CLICK" + tv.getText().toString());
		String message = type + "\n" + hours + "\n" + note;
		
		if (message!=null && message.length()>0) showTitledAlert(message, currentDateStr, "HorarioVacaciones");
	}

	
	
	/**
	 * Bound to the close button built in showInfoDialog2; it closes the dialog that was created
	 * there.
	 */
	private void dismissDialog(View v)
	{
		dialog2.dismiss();
	}
    
	
	
	/**
	 * Raises the day count only while it is below 335, so it stops at 365: 330 becomes 360, and
	 * 360 stays at 360. The schedule is fetched again either way.
	 */
	private void extendDays(View v) 
	{
		if (daysToRequest<365-30) daysToRequest += 30;
		requestHorario();
	}
	
	
	
	/**
	 * Only logs the tapped position; tapping a schedule row has no other effect.
	 */
	private static void logItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		Logger.printLog(logPrefix + "hizo click en " + position);
	}
	
	

	/**
	 * Shows the longer explanation for the shift mode that is active, with auto_terminar taking
	 * priority over horario_estricto. It does nothing when neither preference is set.
	 */
	private void onTurnoInfoClick(SharedPreferences sp, View v)
	{
		Logger.printLog(logPrefix + "Quiere mas info sobre el horario");

		if (sp.getBoolean("auto_terminar", false) == true)
		{
			showInfoDialog2(getString(R.string.turno_alternativo), getString(R.string.turno_alternativo_mas_info));
		} 
		else if (sp.getBoolean("horario_estricto", false) == true)
		{
			showInfoDialog2(getString(R.string.turno_estricto), getString(R.string.turno_estricto_mas_info));
		}

	}
	
	
	/**
	 * Gives the same result as onTurnoInfoClick; this one is bound to the status text and the
	 * other to the stamp button.
	 */
	private void onTurnoInfoTap(SharedPreferences sp, View v)
	{
		Logger.printLog(logPrefix + "Quiere mas info sobre el horario 2");

		if (sp.getBoolean("auto_terminar", false) == true)
		{
			showInfoDialog2(getString(R.string.turno_alternativo), getString(R.string.turno_alternativo_mas_info));
		} 
		else if (sp.getBoolean("horario_estricto", false) == true)
		{
			showInfoDialog2(getString(R.string.turno_estricto), getString(R.string.turno_estricto_mas_info));
		}

	}
	
	
	
	/**
	 * Skips the dialog when the activity is finishing, since there is no screen left to show it
	 * on.
	 */
	void showInfoDialog2(String title, String text) {

		if (isFinishing()) {
			Logger.printLog(logPrefix + "No mostramos nada porque va a cerrar la app");
			return;
		}

		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		 
		if (inflater!=null)
		{
		
			// Builds the dialog from dialog_info and fills its title and text when those views
			// exist. The close button is not null-checked, so the layout must include
			// boton_cerrar.
			View dialoglayout = inflater.inflate(R.layout.dialog_info, findViewById(R.id.popup_element));
	
			TextView titulo =  dialoglayout.findViewById(R.id.title);
			if (!(titulo==null)) titulo.setText(title);
	
			TextView texto = dialoglayout.findViewById(R.id.texto);
			if (!(texto == null)) texto.setText(text);
	
			
			Button btnClose = dialoglayout.findViewById(R.id.boton_cerrar);
			btnClose.setOnClickListener((v) -> dismissDialog(v));		
					
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialoglayout);
			dialog2 = builder.create();
			dialog2.show();
		}
		else Logger.printLog(logPrefix + "Layout null");
	}
	
	
	
    /**
     * Reads cached data, starts the network requests, then sets the layout for the chosen mode.
     * The replies arrive later through onProcessFinish, after the views below are in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		
        super.onCreate(savedInstanceState);
        
        Logger.printLog(logPrefix + "oncreate()");     
        
        isHorario =  getIntent().getBooleanExtra("horario", true);
        
        // Phones are held in portrait; tablets, flagged by the is_tablet resource, can rotate.
        if (getResources().getBoolean(R.bool.is_tablet) == false)
        {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
    	// Stored vacation and schedule data is read first, so both screens show something before
    	// any reply arrives.
    	CommonUtils.leerVacaciones(this, year);
    	
    	CommonUtils.leerHorarioFichero(this);
		
    	if (isHorario==true)
    	{
    		// The request starts before setContentView; its reply is handled later by
    		// onProcessFinish.
    		requestHorario();
    		setContentView(R.layout.schedule);
    		
    		LinearLayout edge2edge = findViewById(R.id.ll_edge2edge);
    		// The edge-to-edge spacer is shown only from API level 35 up.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) edge2edge.setVisibility(View.VISIBLE);
    		
    		listView = findViewById(R.id.list_schedule);
    		
    		TextView tvSchedule = findViewById(R.id.tv_hours);
    		Button extend = findViewById(R.id.button_extend);
    		
    		extend.setOnClickListener((v) -> extendDays(v));
    		
    		
    		if (listView!=null)
    		{
    			listView.setOnItemClickListener((parent, view, position, id) -> 
    			{
    				logItemClick(parent, view, position, id);							
    			}
    			);
    		}
    		
    		
    		// Checks every cached schedule entry, so a single entry with a non-zero rest turns on
    		// hasTimes.
    		if (CommonUtils.horarioList!=null)
    		{
    			for (int x=0; x<CommonUtils.horarioList.size(); x++)
        		{
    				// The rest field holds a duration, and any value other than "00:00" turns on
    				// the hours column.
    				if (CommonUtils.horarioList.get(x).rest.equalsIgnoreCase("00:00")==false) hasTimes = true;
        		}
    		}

    		
    		// Without any rest times, the hours header and the detail row are hidden to match the
    		// no-hours row layout.
    		if (hasTimes==false)
    		{
    			tvSchedule.setVisibility(View.GONE);
    			findViewById(R.id.ll_detail).setVisibility(View.GONE);
    		}	
    			
    		// Shift mode shows the type column and widens the in and out columns to 70 dp and the
    		// hours header to 80 dp; at a density of 2 these become 140 and 160 pixels.
    		if (CommonUtils.esTurno==true)
    		{
    			TextView tv = findViewById(R.id.tv_title_type);
    			tv.setVisibility(View.VISIBLE);
    			
    			findViewById(R.id.ll_separator_time2type).setVisibility(View.VISIBLE);
    			
    			
    			float scale = getResources().getDisplayMetrics().density;	
    			
    			TextView 	in = findViewById(R.id.tv_in_time);
    	    	TextView 	out = findViewById(R.id.tv_out_time);
    	    	
    	    	int newSize = (int) (70 * scale);
    	    	
        		in.setLayoutParams(new LinearLayout.LayoutParams(newSize, LayoutParams.MATCH_PARENT, 0));
        		out.setLayoutParams(new LinearLayout.LayoutParams(newSize, LayoutParams.MATCH_PARENT, 0));
        		
        		int frontPadding = (int) (80 * scale);
        		
        		tvSchedule.setLayoutParams(new LinearLayout.LayoutParams(frontPadding, LayoutParams.MATCH_PARENT, 0));
    		}
    		
    		
    		
    		TextView statusText = findViewById(R.id.title_box);
    		ImageButton stamp = findViewById(R.id.btn_stamp);

    		
    		// The extend button is hidden by default and shown only for repeating monthly shifts,
    		// where the stamp info button is hidden instead.
    		extend.setVisibility(View.GONE);	
    		
    		LinearLayout info = findViewById(R.id.message_box);
			info.setVisibility(View.VISIBLE);
			
			SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
			
			if (sp.getBoolean("auto_terminar", false)==true)
			{
				
				statusText.setText((getString(R.string.turno_alternativo)));
			}
			else
			if (sp.getBoolean("horario_estricto", false)==true)
			{
				statusText.setText((getString(R.string.turno_estricto)));
			}
			else if (CommonUtils.horarioRepetido==true)
			{
				statusText.setText((getString(R.string.turnos_mensuales)));
				stamp.setVisibility(View.GONE);
				extend.setVisibility(View.VISIBLE);
			}	
			else info.setVisibility(View.GONE);	
				
			
			
			
			// Both listeners capture the preferences read above and choose the dialog text when
			// tapped.
			stamp.setOnClickListener((v) -> onTurnoInfoClick(sp, v));
			
			statusText.setOnClickListener((v) -> onTurnoInfoTap(sp, v));

    	}
    	else
    	{
    		// In calendar mode, notes for the year range and the vacation data are requested; each
    		// reply rebuilds the calendar when it arrives.
    		year = CommonUtils.anioActual;
    		Logger.printLog(logPrefix + "PEDIMOS Las anotaciones del anio " + year);
    		requestAnotaciones(CommonUtils.getAnioRango(year));
    		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
     		task.callback = this;
     		task.execute(new String[] { CommonUtils.getPrincipal(this),"", "vacaciones", CommonUtils.getCookie(this), "" });   
    		
    		
    		
    		setContentView(R.layout.activity_vacaciones);
    		
    		LinearLayout edge2edge = findViewById(R.id.ll_edge2edge);
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) edge2edge.setVisibility(View.VISIBLE);
    		
    		
    		
    		
			// For a current year Y the spinner offers Y-1, Y, Y+1 and Y+2; selecting index 1
			// starts it on Y.
			String[] years = { Integer.toString(year - 1), Integer.toString(year), Integer.toString(year + 1), Integer.toString(year + 2) };

			final ArrayAdapter<String> yearNameAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_white, years);
			Spinner yearSpinner = findViewById(R.id.year_spinner);
			yearSpinner.setAdapter(yearNameAdapter);
			yearSpinner.setSelection(1);

			
			yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
				{							
		
					
					String year = yearNameAdapter.getItem(arg2);

					if (year != null)
					{
						// The local variable year shadows the field, so the field is named through
						// HorarioVacaciones.this; notes for the new year are requested and the
						// grid is rebuilt straight away from the data on hand.
						HorarioVacaciones.this.year = Integer.parseInt(year);
						String adicional = CommonUtils.getAnioRango(HorarioVacaciones.this.year);
						requestAnotaciones(adicional);
						buildCalendar(HorarioVacaciones.this.year);
					}
				}
		
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
					
			});
					
    		
    		
    		
    		monthContainer = findViewById(R.id.month_container);
    		// summaryView is still null during this build, so buildCalendar skips the summary, and
    		// the next lines set it.
    		buildCalendar(year);
    		
            summaryView = findViewById(R.id.summary_year);
            summaryView.setText(buildSummary());
    		
    	}
    	
    

        // A toast warns when there is no cached data; the screen title follows the mode.
        if (isHorario) {

            if (CommonUtils.horarioList == null || CommonUtils.horarioList.size() == 0)
                Toast.makeText(this, getString(R.string.no_hay_horarios), Toast.LENGTH_SHORT).show();

            setTitle(R.string.menu_horario);
            showScheduleList();
        } else {

            if (CommonUtils.vacacionesList == null || CommonUtils.vacacionesList.size() == 0) {
                Toast.makeText(this, getString(R.string.no_hay_vacaciones), Toast.LENGTH_SHORT).show();

                Logger.printLog(logPrefix + "MOSTRAMOS EL TOAST");
            }

            setTitle(R.string.calendario);
        }
    	
    	
    	 
    	 ActionBar actionbar = getSupportActionBar();
         
        if (actionbar!= null)
        {
	         // The Up arrow is shown only when CommonUtils.isHomeUpEnabled allows it;
	         // getSupportParentActivityIntent handles the tap.
	         if (CommonUtils.isHomeUpEnabled(this))
				 actionbar.setDisplayHomeAsUpEnabled(true);
        }
        

    	legendLayout = findViewById(R.id.linear_layout_legend_top);
    	
    	scrollView = findViewById(R.id.scroll_calendar_horizontal);    	
    	// Posting the call delays the scroll until the view has been attached and laid out.
    	if (scrollView != null) scrollView.post(() -> scrollToToday());
    	
    	
        TextView userNameLabel = findViewById(R.id.username_label);

        if (userNameLabel != null) {

            userNameLabel.setText(CommonUtils.getNombreApellidos(this, CommonUtils.usuarioIndex));

            // The user's name is shown only when more than one user is set up.
            if (CommonUtils.totalUsuarios > 1)
                userNameLabel.setVisibility(View.VISIBLE);

            else
                userNameLabel.setVisibility(View.GONE);
        }
 
		
    }

	/**
	 * Estimates today's offset as the month index times contentHeight, the last measured month
	 * height; index 3 with a 600-pixel month scrolls to 1800.
	 */
	private void scrollToToday()
	{
		scrollView.scrollTo(0, CommonUtils.mesActualIndex * contentHeight);
	}

	
    
    /**
     * Makes one list row for each entry in CommonUtils.horarioList. The SectionIndexer methods
     * report no sections.
     */
    private class ScheduleAdapter extends ArrayAdapter<RecordData> implements SectionIndexer
	{
		private final Context context;
		private final ArrayList<RecordData> entries;		
		
		ScheduleAdapter(Context context, int textViewResourceId, ArrayList<RecordData> items) 
		{
			super(context, textViewResourceId, items);
			this.entries = items;
			this.context = context;
		}
		
		
		
		/**
		 * Keeps each row's child views with the row through its tag, so recycled rows skip the
		 * findViewById lookups.
		 */
		private class ViewHolder
		{
			TextView startView;
			TextView endView;
			TextView dayView;
			TextView hoursView;
			TextView typeView;
			TextView altTypeView;
			LinearLayout separatorView;
		}
		

		
		
		@Override  
		public View getView(final int position, View convertView, ViewGroup parent) 
		{  
			View view = convertView;
			ViewHolder viewHolder;
			
			if(view == null)
			{

				LayoutInflater vi = ((Activity) context).getLayoutInflater();
		
				// The layout is chosen once per recycled view. If hasTimes or esTurno
				// changes, old views keep their old layout.
				if(CommonUtils.esTurno==true)
				{
					if (hasTimes) view = vi.inflate(R.layout.schedule_list_alt_item, parent, false);
					else view = vi.inflate(R.layout.schedule_list_alt_item_times, parent, false);
				}
				else 
				{
					if (hasTimes) view = vi.inflate(R.layout.schedule_list_item, parent, false);
					else view = vi.inflate(R.layout.schedule_list_item_nohours, parent, false);
				}
				
				// altTypeView and typeView are looked up only in shift mode, and hoursView only
				// when hasTimes is true; in other cases they stay null.
				viewHolder = new ViewHolder();
				
				viewHolder.startView = view.findViewById(R.id.time_in);
				viewHolder.endView = view.findViewById(R.id.time_out);
				viewHolder.separatorView = view.findViewById(R.id.linear_layout_gray_bar);
				viewHolder.dayView = view.findViewById(R.id.tv_dia);
				
				if(CommonUtils.esTurno==true) viewHolder.altTypeView = view.findViewById(R.id.type_name_alt);
				
				if (hasTimes) viewHolder.hoursView = view.findViewById(R.id.tv_hours);
				else viewHolder.hoursView = null;
							
			
				if(CommonUtils.esTurno==true) viewHolder.typeView = view.findViewById(R.id.tv_title_type);
				
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			
			// buscarVacacion gives a non-null WorkDay when the entry's date is a leave day; the
			// shift branch below depends on that.
			RecordData elemento = entries.get(position);    
			WorkDay dl = CommonUtils.buscarVacacion(elemento.date);           

    		if (elemento.temporal==true) Logger.printLog(logPrefix + "Es temporal.....entrada " + elemento.start + "  salida " + elemento.end + "  fecha " + elemento.day);
    		else Logger.printLog(logPrefix + "No Es temporal.....entrada " + elemento.start + "  salida " + elemento.end + "  fecha " + elemento.day);

			
			String [] in = elemento.start.split(":");
    	    String [] out = elemento.end.split(":");	    
    	    String inTime, outTime;
    	    
    	    // The start and end must be in H:mm form. parseInt removes a leading zero from
    	    // the hour, e.g. "08:30" becomes "8:30".
    	    inTime = Integer.parseInt(in[0]) + ":" + in[1];
    	    outTime =  Integer.parseInt(out[0]) + ":" + out[1];
    	    
    	    viewHolder.startView.setText(inTime);
    	    viewHolder.startView.setContentDescription(inTime);
    	    viewHolder.endView.setText(outTime);
    	    
    	    // The hours cell is filled only if the row has that column and the rest value is not
    	    // empty.
    	    if (viewHolder.hoursView!=null && elemento.rest.isEmpty()==false) viewHolder.hoursView.setText(elemento.rest);
    	    
    	  	if(CommonUtils.esTurno==true)
    	    {
    	  		viewHolder.typeView.setText(elemento.name);
    	  	
    	  		if (dl!=null) Logger.printLog(logPrefix + "color turno => (" + elemento.date + ")" + elemento.color + " dl.libre " + dl.label);
    	  		else Logger.printLog(logPrefix + "color turno => (" + elemento.date + ")" + elemento.color);
    	  		// Each shift's type label gets a rounded rectangle with 8-pixel corners, filled
    	  		// with the shift colour.
    	  		ShapeDrawable dpDrawable = new ShapeDrawable(new RoundRectShape(new float[]{8, 8, 8, 8, 8, 8, 8, 8}, null, null));

    	  		boolean puedeFicharEnNoLaborable = CommonUtils.getBooleanPref(HorarioVacaciones.this, "puede_fichar_en_no_laborables");

    	  		// A leave day on which clocking is not allowed gets a clear background. Every
    	  		// other row uses the shift's own colour.
    	  		if (dl != null && !puedeFicharEnNoLaborable) {

                    dpDrawable.getPaint().setColor(Color.TRANSPARENT);

                } else {

                    // The color must be a colour string accepted by Color.parseColor.
                    dpDrawable.getPaint().setColor(Color.parseColor(elemento.color));
                }
    	  		viewHolder.typeView.setBackground(dpDrawable);
    	
    	  		if (dl!=null)
    	  		{  		
    	  			// Capitalises the first letter, so "vacaciones" becomes "Vacaciones"; dl.label
    	  			// must not be empty.
    	  			String label = dl.label.substring(0, 1).toUpperCase() + dl.label.substring(1);

                    // If clocking on non-working days is allowed, the leave label goes in the
                    // extra view and the times stay. Otherwise the label replaces the shift name
                    // and the times are hidden.
                    if (puedeFicharEnNoLaborable) {

                        viewHolder.altTypeView.setText(label);
                        viewHolder.altTypeView.setVisibility(View.VISIBLE);

                    } else {

                        viewHolder.typeView.setText(label);
                        viewHolder.startView.setVisibility(View.GONE);
                        viewHolder.endView.setVisibility(View.GONE);

                        if (hasTimes) viewHolder.hoursView.setVisibility(View.GONE);

                        viewHolder.typeView.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.typeView.setTextColor(Color.BLACK);

                    }

                    Logger.printLog(logPrefix + " PASA POR AQUI");
    	  		}
    	  		else
    	  		{
    	  			// Rows are recycled, so views hidden for a leave day must be made visible
    	  			// again here.
    	  			viewHolder.startView.setVisibility(View.VISIBLE);
    	  			viewHolder.endView.setVisibility(View.VISIBLE);
    	  			if (hasTimes) viewHolder.hoursView.setVisibility(View.VISIBLE);
    	  			
    	  			viewHolder.typeView.setTextColor(Color.WHITE);
    	  		}
    	  		
    	  		// A finished entry (done) hides its times and shows the non-working label,
    	  		// whatever was set above.
    	  		if(elemento.done && CommonUtils.esTurno==true)
    	  		{
    	  			viewHolder.startView.setVisibility(View.GONE);
    				viewHolder.endView.setVisibility(View.GONE);
    				if (viewHolder.hoursView!=null) viewHolder.hoursView.setVisibility(View.GONE);
    				viewHolder.typeView.setText(getString(R.string.turnos_no_laborable));
    				viewHolder.typeView.setBackgroundColor(Color.TRANSPARENT);
    				viewHolder.typeView.setTextColor(Color.BLACK);
    	  		}
    	    }
    	  	
    	
            // The first row always shows the day header. In shift mode that header adds the
            // entry's date in brackets.
            if (position == 0)
            {
            	viewHolder.separatorView.setVisibility(View.VISIBLE);
            	
            	String label = typeLabel(elemento.weekDay);
            	
            	if (CommonUtils.esTurno==true)
            	{
            		label += " (" + elemento.date + ")";
            	}
            	
            	viewHolder.dayView.setText(label);
            }
            else
            {
            	String diaAnterior = entries.get(position - 1).day;
            	boolean temporalAnterior = entries.get(position - 1).temporal;
            	String fechaAnterior = entries.get(position - 1).date;            	
            	
            	Logger.printLog(logPrefix + "SEPARADOR dia anterior <" + diaAnterior + ">  dia ahora <" + elemento.day + "> fecha anterior " + fechaAnterior + " fecha actual " + elemento.date);
            	Logger.printLog(logPrefix + "SEPARADOR temporalAnterior " + temporalAnterior + "  elemento.temporal " + elemento.temporal);
            	
            	// Later rows show a header only when their day differs from the row above,
            	// ignoring case; rows for the same day are grouped under one header.
            	if (!diaAnterior.equalsIgnoreCase(elemento.day))
                {
                    viewHolder.separatorView.setVisibility(View.VISIBLE);
                    
                    if (elemento.temporal==true)
                    {
                    	Logger.printLog(logPrefix + "SEPARADOR dia <" + elemento.day + ">");
                    	
                    	// A temporary entry's day in yyyy-MM-dd form splits into three parts. For
                    	// parts [Y, 03, 07] the header reads "<weekday> 07 <third month name>",
                    	// with Y added only when it differs from CommonUtils.anioActual. Any other
                    	// form is shown as it is.
                    	String[] fecha = elemento.day.split("-");
                    	
                    	String label = typeLabel(elemento.weekDay) + " ";
                    	
                    	if (fecha.length == 3)
                    	{
                    		label += fecha[2]; // El numero del dia
                        
                    		label += " " + monthName(Integer.parseInt(fecha[1]) ); // El nombre del mes
                        
                    		if (Integer.parseInt(fecha[0])!=CommonUtils.anioActual) label += " " + fecha[0];
                		}
                		else label += elemento.day;
                    	
                    	viewHolder.dayView.setText(label);
                    	
                    }
                    else
                    {
                    	String label = typeLabel(elemento.weekDay);
                    	
                    	if (CommonUtils.esTurno==true)
                    	{
                    		label += " (" + elemento.date + ")";
                    	}
                    	
                    	viewHolder.dayView.setText(label);
                    }
                }
                else
                {
                	viewHolder.separatorView.setVisibility(View.GONE);
                } 
            }
       
            return view;  
        }  


		/**
		 * These three methods mean the list has no sections: every position maps to section 0 and
		 * there is no section array.
		 */
		@Override
		public int getPositionForSection(int section) 
		{
			return 0;
		}


		@Override
		public int getSectionForPosition(int position) 
		{
			return 0;
		}


		@Override
		public Object[] getSections() 
		{
			return null;
		}  
	
		
	}



    /**
     * Returns the WorkDay matching the yyyy-MM-dd day and sets its color to the display colour for
     * its label. When nothing matches it returns a blank WorkDay with color -1, so callers never
     * get null.
     */
    WorkDay findDayInfo(String day) {
        if (CommonUtils.vacacionesList != null) {
            for (int x = 0; x < CommonUtils.vacacionesList.size(); x++) {
                WorkDay dl = CommonUtils.vacacionesList.get(x);

                String dateFromVacations = "";
                String dateFromDay = "";

                if (dl.date != null && dl.date.length() > 0) {
                    int pos = dl.date.indexOf("-");

                    // Only the part from the first '-' onward is compared (month and day, without
                    // the year). This match is used only when siguientes is 1, so those entries apply
                    // every year.
                    if (pos > 0) {
                        dateFromVacations = dl.date.substring(pos);
                    }
                }

                if (day != null && day.length() > 0) {
                    int pos = day.indexOf("-");

                    if (pos > 0) {
                        dateFromDay = day.substring(pos);
                    }
                }

                // Matches an entry with the same full date, or a yearly repeating one with
                // siguientes of 1. It then sets the colour for the entry's label, ignoring case.
                // Labels not listed keep the colour they already had.
                if (dl.date != null)
                    if (dl.date.equalsIgnoreCase(day) || (dl.siguientes == 1 && dateFromDay.equalsIgnoreCase(dateFromVacations))) {
                        if (dl.label.equalsIgnoreCase("festivo")) dl.color = ContextCompat.getColor(this, R.color.red);

                        if (dl.label.equalsIgnoreCase("vacaciones")) dl.color = ContextCompat.getColor(this, R.color.yellow);
                        if (dl.label.equalsIgnoreCase("baja")) dl.color = ContextCompat.getColor(this, R.color.pink2);
                        if (dl.label.equalsIgnoreCase("asuntos propios")) dl.color = ContextCompat.getColor(this, R.color.salmon);
                        if (dl.label.equalsIgnoreCase("matrimonio")) dl.color = ContextCompat.getColor(this, R.color.limegreen2);
                        if (dl.label.equalsIgnoreCase("mudanza")) dl.color = ContextCompat.getColor(this, R.color.olviedo);
                        if (dl.label.equalsIgnoreCase("dia compensado")) dl.color = ContextCompat.getColor(this, R.color.mediumpurple);
                        if (dl.label.equalsIgnoreCase("reposo medico")) dl.color = ContextCompat.getColor(this, R.color.palegreen);
                        if (dl.label.equalsIgnoreCase("fallecimiento")) dl.color = ContextCompat.getColor(this, R.color.navy);
                        if (dl.label.equalsIgnoreCase("festivo laborable")) dl.color = ContextCompat.getColor(this, R.color.orangered);
                        if (dl.label.equalsIgnoreCase("operacion familiar")) dl.color = ContextCompat.getColor(this, R.color.violet);
                        if (dl.label.equalsIgnoreCase("enfermedad familiar")) dl.color = ContextCompat.getColor(this, R.color.gold);
                        if (dl.label.equalsIgnoreCase("permiso retribuido recuperable")) dl.color = ContextCompat.getColor(this, R.color.skyblue);
                        if (dl.label.equalsIgnoreCase("permiso por horas")) dl.color = ContextCompat.getColor(this, R.color.lightgray);

                        // A custom day type whose label equals the entry's typeId overrides the
                        // built-in colour. Its customColor must be a colour string accepted by
                        // Color.parseColor.
                        if (CommonUtils.diasCustomList != null) {
                            for (int i = 0; i < CommonUtils.diasCustomList.size(); i++) {
                                WorkDay customDay = CommonUtils.diasCustomList.get(i);

                                if (dl.typeId.equalsIgnoreCase(customDay.label)) dl.color = Color.parseColor(customDay.customColor);
                            }
                        }

                        return dl;
                    }
            }
        }

        // The blank result has color -1, which is the same int as Color.WHITE, so buildMonthGrid
        // draws days with no entry as white ovals with black text.
        WorkDay dl = new WorkDay("", "", "");
        dl.color = -1;

        return dl;
    }

    /**
     * Returns the notes whose rawText begins with the given yyyy-MM-dd day. Each rawText must be
     * at least 10 characters long. A null list is replaced with an empty one first, so later reads
     * find a list.
     */
    ArrayList<StampInfo> findAnotaciones(String day) {
        ArrayList<StampInfo> anotacionesFound = new ArrayList<>();

        if (CommonUtils.entradasAnotacion == null) CommonUtils.entradasAnotacion = new ArrayList<StampInfo>();

        for (int x = 0; x < CommonUtils.entradasAnotacion.size(); x++) {
            if (day.equalsIgnoreCase(CommonUtils.entradasAnotacion.get(x).rawText.substring(0, 10)))

                anotacionesFound.add(CommonUtils.entradasAnotacion.get(x));
        }

        return anotacionesFound;
    }

    /**
     * Lays custom day types out two per row: a coloured square and then its name. Each call
     * builds legendLayout anew.
     */
    void buildLegend() {
        // Old legend entries are removed first, so calling this again gives no duplicates.
        legendLayout.removeAllViews();
        LinearLayout ll;
        LinearLayout.LayoutParams legendparams;

        final float scale = getResources().getDisplayMetrics().density;

        int count = 0;
        int legendSize = (int) (20 * scale);

        legendparams = new LinearLayout.LayoutParams(legendSize, legendSize);
        legendparams.setMargins(10, 0, 0, 0);
        legendparams.gravity = Gravity.CENTER_VERTICAL;

        TextView tvV = null;
        LinearLayout.LayoutParams tvparams = null;
        tvparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, legendSize);

        tvparams.weight = 1;
        tvparams.gravity = Gravity.CENTER_VERTICAL;
        tvparams.setMargins(3, 0, 0, 0);

        int divisorSize = (int) (1 * scale);

        LinearLayout.LayoutParams linelayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, divisorSize);

        linelayout.setMargins(10, 0, 10, 0);

        // A dark divider one dp high is placed above the entries.
        LinearLayout line = new LinearLayout(this);
        line.setLayoutParams(linelayout);
        line.setBackgroundColor(Color.rgb(30, 30, 30));

        ll = null;


        legendLayout.addView(line);

        if (CommonUtils.diasCustomList != null) {
            for (int x = 0; x < CommonUtils.diasCustomList.size(); x++) {
                WorkDay day = CommonUtils.diasCustomList.get(x);

                // A new row starts each time count is 0, and count returns to 0 after two entries.
                // Five custom types therefore give three rows, the last holding one entry.
                if (count == 0) {
                    ll = new LinearLayout(this);
                    LinearLayout.LayoutParams newparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (30 * scale));

                    ll.setLayoutParams(newparams);
                    ll.setPadding(5, 5, 5, 5);
                    legendLayout.addView(ll);
                }

                LinearLayout legend = new LinearLayout(this);

                legend.setLayoutParams(legendparams);
                // customColor must be a string that Color.parseColor accepts, or this line throws.
                legend.setBackgroundColor(Color.parseColor(day.customColor));
                ll.addView(legend);

                tvV = new TextView(this);
                
                tvV.setLayoutParams(tvparams);
                tvV.setText(day.customName.toLowerCase());
                ll.addView(tvV);
                count++;

                if (count == 2) count = 0;
            }
        }


    }

	
	/**
	 * Builds one month: a title, a header of weekday names, then five or six weeks of seven cells.
	 * firstWeekDay is the Monday-first offset from buildCalendar, and month counts from 1. The
	 * returned value is the contentHeight field as it stands; the layout listener added below
	 * updates the field only after this month has been laid out.
	 */
	int buildMonthGrid(LinearLayout l, String monthName, int firstWeekDay, int daysEachMonth, int month, int year)
	{
		int numDayOfMonth = 1;
		int dayOfMonth = 0;
		LinearLayout currentWeek = null;
		RelativeLayout rl;
		LinearLayout.LayoutParams params, monthParams;
		LinearLayout llMonth = null;
		boolean isRequested = false;
		String anotaciones, type, temporalHours;
		float density = this.getResources().getDisplayMetrics().density;

		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

		// Every month but the first gets a 20 dp top margin, and December also gets a 20 dp bottom
		// margin.
		if (month != 1) params.topMargin = (int) (20 * density);
		if (month == 12) params.bottomMargin = (int) (20 * density);

		llMonth = new LinearLayout(this);
		llMonth.setOrientation(LinearLayout.VERTICAL);
		llMonth.setLayoutParams(params);

		// Nombre del mes
		TextView tvMonthName = new TextView(this);
		tvMonthName.setBackgroundColor(Color.WHITE);
		tvMonthName.setText(monthName + " " + year);
		tvMonthName.setGravity(Gravity.CENTER);
		llMonth.addView(tvMonthName);
		monthParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (40 * density), 1);
		tvMonthName.setLayoutParams(monthParams);

		// Dias semana
		LinearLayout llWeekDays = new LinearLayout(this);
		llWeekDays.setOrientation(LinearLayout.HORIZONTAL);
		llWeekDays.setLayoutParams(monthParams);

		TypedValue typedValue = new TypedValue();
		// The weekday header takes the theme's colorPrimary as its background.
		getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

		llWeekDays.setBackgroundColor(typedValue.data);
		String[] dias = getResources().getStringArray(R.array.dias_array);

		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

		// The dias_array resource must have at least seven entries, one per column, starting with
		// Monday.
		for (int x = 0; x < 7; x++)
		{
			rl = new RelativeLayout(this);
			rl.setLayoutParams(params);

			TextView tvNumDay = new TextView(this);
			tvNumDay.setText(dias[x]);
			tvNumDay.setTextColor(Color.WHITE);
			tvNumDay.setGravity(Gravity.CENTER);
			rl.addView(tvNumDay);

			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(tvNumDay.getLayoutParams());

			rp.height = (int) (40 * density);
			rp.width = (int) (40 * density);
			tvNumDay.setLayoutParams(rp);

			llWeekDays.addView(rl);
		}

		llMonth.addView(llWeekDays);

		// Six rows are needed when the offset plus the days in the month is more than 35. Offset 5
		// with 31 days gives 36, so six rows; offset 0 with 28 days gives five.
		int rows = ((firstWeekDay + daysEachMonth) > 35) ? 6 : 5; //Mirar si necesitamos 6 filas

		params.setMargins(0, (int) (5 * density), 0, 0);

		for (int y = 0; y < rows; y++)
		{
			currentWeek = new LinearLayout(this);
			currentWeek.setOrientation(LinearLayout.HORIZONTAL);
			currentWeek.setLayoutParams(monthParams);
			currentWeek.setBackgroundColor(Color.WHITE);

			// Type, hours and notes are reset for each week row. The cells of a row update them in
			// turn, and each click listener captures the values at the moment it is made.
			String backgroundDateStr = null;
			anotaciones = "";
			temporalHours = "";
			type = "";

			for (int x = 0; x < 7; x++)
			{
				rl = new RelativeLayout(this);
				rl.setLayoutParams(params);

				TextView tvNumDay = new TextView(this);

				// Cells up to the offset stay blank. With an offset of 2, the first two cells are
				// empty and the third shows day 1.
				if (numDayOfMonth <= firstWeekDay) tvNumDay.setText("");
				else
				{
					dayOfMonth = numDayOfMonth - firstWeekDay;

					String dayNumber;

					// Pads the day and month to two digits to form the yyyy-MM-dd lookup key;
					// month 3, day 7 gives "Y-03-07".
					if (dayOfMonth < 10) dayNumber = "0" + dayOfMonth;
					else dayNumber = dayOfMonth + "";

					String monthNumber;
					if (month < 10) monthNumber = "0" + month;
					else monthNumber = month + "";

					String fecha = year + "-" + monthNumber + "-" + dayNumber;

					WorkDay dl = findDayInfo(fecha);

					int color = dl.color;
					isRequested = dl.requested;

					// No type text is shown when typeId is null or "-3"; otherwise the label is
					// shown in upper case.
					if (dl.typeId == null || dl.typeId.equalsIgnoreCase("-3")) type = "";
					else type = dl.label.toUpperCase();

					// Days not marked as requested get a solid oval and, if they are partial days,
					// a list of their time slots. Requested days blink instead, without a time
					// list.
					if (isRequested == false)
					{
						temporalHours = "";
						
						if (dl.wholeDay == false)
						{
							// Each slot adds a line of the form "start-end label", with lines
							// after the first separated by a newline.
							for (int i = 0; i < dl.entries.size(); i++)
							{
								TimeSlot record = dl.entries.get(i);
								
								if (i != 0) temporalHours += "\n";
								temporalHours += record.start + "-" + record.end + " " + record.label;
						    }
						}
						
						tvNumDay.setBackground(ovalDrawable(color, color));
					}
					else
					{
						temporalHours = "";

						// The blink switches between the oval and a clear frame every 800 ms and
						// repeats. It is started 100 ms later by a Handler on the current thread.
						AnimationDrawable animation = new AnimationDrawable();

						Handler handler = new Handler();
						animation.addFrame(ovalDrawable(color, color), 800);
						animation.addFrame(new ColorDrawable(Color.TRANSPARENT), 800);
						animation.setOneShot(false);

						tvNumDay.setBackground(animation);
						handler.postDelayed(animation::start, 100);
					}

					// White and light-gray backgrounds get black text; any other colour gets white
					// text.
					if (color == Color.WHITE) tvNumDay.setTextColor(ContextCompat.getColor(this, R.color.black));
					else
					{
						if (color==ContextCompat.getColor(this, R.color.lightgray)) tvNumDay.setTextColor(Color.BLACK);
						else tvNumDay.setTextColor(Color.WHITE);
					}

					// Cells after the month's last day are left blank, though their lookup above
					// still ran.
					if (dayOfMonth > daysEachMonth) tvNumDay.setText("");
					else tvNumDay.setText(String.valueOf(dayOfMonth));

					anotaciones = "";
				}

				rl.addView(tvNumDay);

				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(tvNumDay.getLayoutParams());
				rp.height = (int) (40 * density);
				rp.width = (int) (40 * density);
				tvNumDay.setLayoutParams(rp);

				
				// For each numbered cell the date is rebuilt from the cell text: yyyy-MM-dd to
				// look up notes, and dd-MM-yyyy as the title for the day dialog.
				if (tvNumDay.getText().toString().length() > 0)
				{
					String day = tvNumDay.getText().toString();

					String dayNumber;

					if (day.length() == 1) dayNumber = "0" + day;
					else dayNumber = day;

					String monthNumber;

					if (month < 10) monthNumber = "0" + month;
					else monthNumber = month + "";

					String fecha = year + "-" + monthNumber + "-" + dayNumber;
					
					backgroundDateStr = dayNumber + "-" + monthNumber + "-" + year;


					final ArrayList<StampInfo> anotados = findAnotaciones(fecha);

					// Si hay anotaciones, ponemos el icono
					if (anotados.size() > 0)
					{
						ImageView iv = new ImageView(this);
						
						iv.setImageResource(R.drawable.ic_text_post);
						iv.setBackgroundColor(Color.TRANSPARENT);
						rl.addView(iv);

						rp = new RelativeLayout.LayoutParams(iv.getLayoutParams());

						rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						rp.height = rp.width = (int) (25 * density);
						iv.setLayoutParams(rp);

						StringBuilder sb = new StringBuilder();
						for (int n = 0; n < anotados.size(); n++) 
						{
							// Takes characters 11 to 15 of each note's rawText, the part after the
							// 10-character date and one separator, so each rawText must be at
							// least 16 characters long.
							sb.append(anotados.get(n).rawText.substring(11, 16));
							sb.append(" ");
							sb.append(anotados.get(n).comment);
							
							if (n < anotados.size() - 1) sb.append("\n\n");
						}
						
						anotaciones = sb.toString();
					}
				}

				// Rellenamos el evento click
				final TextView tv = tvNumDay;
				// A blank cell after the month's end reuses the last date set in its row. A blank
				// cell before the first day gets null.
				final String currentDateStr = backgroundDateStr;
				final String dayType = type;
				final String dayHours = temporalHours;
				final String dayNotes = anotaciones;

				View.OnClickListener listener = v -> showDayDetailFrom(this, tv, dayType, dayHours, dayNotes, currentDateStr, v);

				rl.setOnClickListener(listener);

				currentWeek.addView(rl);
				tvNumDay.setGravity(Gravity.CENTER);

				// CommonUtils.mesActualIndex counts from 0, hence the +1. Today's cell is shown in
				// bold and kept in todayView.
				if (dayOfMonth == CommonUtils.diaActual && month == CommonUtils.mesActualIndex + 1 && year == CommonUtils.anioActual)
				{
					tvNumDay.setTypeface(tvNumDay.getTypeface(), Typeface.BOLD);
					todayView = tvNumDay;
				}

				numDayOfMonth++;
				
			}

			llMonth.addView(currentWeek);
		}
	
		final LinearLayout monthView = llMonth;

        // The listener removes itself after the first layout and keeps the month's height in
        // contentHeight, but only if it is above zero.
        ViewTreeObserver vto = llMonth.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    monthView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = monthView.getHeight();

                    if (height > 0) contentHeight = height;
                }
            });
        }

		l.addView(llMonth);
		
		return contentHeight;
	}
	
	

	/**
	 * Reads the reply in a fixed order: token first, then "vacaciones", then "horarios", then the
	 * notes tag. Only the first match is handled, and each keyword must appear after the reply's
	 * first character.
	 */
	@Override
	public void onProcessFinish(String result, boolean error, String msgerr, String tag) 
	{
		Logger.printLog(logPrefix + "Es por vacaciones o por horario");
		
		// Closes any progress dialog shown by the menu actions or requestHorario, whatever the
		// reply.
		if (dialog!=null) dialog.dismiss();
		
		if (result.indexOf("rltoken")>0)
		{
			
			CommonUtils.tokenWeb = CommonUtils.extractValue("token", result);
			Logger.printLog(logPrefix + "Token recibido");
			
			// A token reply with no URL waiting only stores the token.
			if (pendingUrl.length()>0)
			{
				Logger.printLog(logPrefix + "La url es " + pendingUrl);
				// The token is appended only when a URL is pending; the URL is then cleared, so a
				// later token reply opens nothing.
				pendingUrl += "&rltoken=" + CommonUtils.tokenWeb;
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl)));
				pendingUrl = "";
			}
			else Logger.printLog(logPrefix + "No habia url pendiente, no abrimos nada");
			
		}
		else
		
		// Vacaciones
		if (result.indexOf("vacaciones")>0)
		{
			try 
			{			
				// The raw reply overwrites the private file vacaciones.txt. A failed write is only
				// printed, and the calendar is still rebuilt.
				FileOutputStream fos = openFileOutput("vacaciones.txt", MODE_PRIVATE);
				fos.write(result.getBytes());
				fos.close();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Reads the reply just kept (colours, counts, the company's own day types) before the legend uses it.
			buildCalendar(year);
			buildLegend();	
			
			if (CommonUtils.vacacionesList.isEmpty()) Toast.makeText(HorarioVacaciones.this, getString(R.string.no_hay_vacaciones), Toast.LENGTH_SHORT).show();
		}
		else
		
		
		// Horarios
		if (result.indexOf("horarios")>0)
		{			
			try 
			{			
				// The raw reply overwrites horario.txt. The file is then read again and the reply
				// parsed, before the list is refreshed.
				FileOutputStream fos = openFileOutput("horario.txt", MODE_PRIVATE);
				fos.write(result.getBytes());
				fos.close();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
						
			CommonUtils.leerHorarioFichero(this);
			CommonUtils.parsearHorario(result, getApplicationContext());
			
			showScheduleList();
		}
		else  if (tag.equalsIgnoreCase("GET_obtener_anotaciones"))
		{
			// The parsed notes fill CommonUtils.entradasAnotacion, and the rebuild then adds the
			// note icons to the grid.
			CommonUtils.parsearAnotaciones(result);
			Logger.printLog(logPrefix + "HAY " + CommonUtils.entradasAnotacion.size() + " ANOTACIONES");
			
			buildCalendar(year);
		}

	}

	
	
	/**
	 * Up navigation just closes this screen; returning null means no parent activity is started.
	 */
	@Override
	public Intent getSupportParentActivityIntent() 
	{
		finish();
		return null;
	}

	
}
