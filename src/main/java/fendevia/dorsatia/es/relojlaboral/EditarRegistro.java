/*
 * Lets the user propose a change to one existing clock record (date, time, project and a required
 * reason) and send it to the server, or ask for the record's deletion through a browser link.
 * onCreate reads the record from the intent extras, fills the date, time and project views, and
 * wires click handlers that open a date picker, a time dialog and a project list. Those dialogs
 * write their results back into the same TextViews, and the send button later reads them from
 * there. Every server reply arrives in onProcessFinish, which tells token replies,
 * project-creation replies and change-proposal replies apart using the reply text and the deleteId
 * and creatingProject fields.
 */
package fendevia.dorsatia.es.relojlaboral;

import app.lorledor.Logger;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class EditarRegistro extends BaseActivity implements ServerCallback  {


    static {
        // Runs once when the class is first initialized; if the native library cannot be found,
        // loading throws UnsatisfiedLinkError and the activity cannot be created.
        System.loadLibrary("soporte");
    }


    /**
     * Holds the date as "dd-mm-yyyy", written only by refreshDate; the send handler splits it on
     * "-" and reverses the parts into year-month-day order.
     */
    TextView dateText;
    /**
     * Holds the time as "hh:mm:ss"; its click handler prefills the time dialog only when the text
     * splits into exactly three parts on ":".
     */
    TextView timeText;

    /**
     * Kept as a field because the cancel and save listeners are built before the dialog exists and
     * must dismiss it later.
     */
    AlertDialog timeDialog;

    /**
     * Project of the record as received in the "proyecto" extra; it is only used to fill
     * projectText in onCreate.
     */
    String projectName;
    TextView projectText;
    LinearLayout projectLayout;


    /**
     * Record id from the "id" extra; it is sent as text inside the change proposal and parsed to
     * an int for the deletion request.
     */
    String recordId;

    /**
     * The year, month and day fields use a 1-based month (1 to 12), while Calendar and
     * DatePickerDialog use 0 to 11, so every exchange with them adds or subtracts one.
     */
    int year;
    int month;
    int day;

    // Ventana con la lista de proyectos
    AlertDialog projectDialog;
    // Ventana de añadir un nuevo proyecto
    AlertDialog newProjectDialog;


    /**
     * Opens the picker on the stored date; the month is passed as month-1, so a stored March (3)
     * is handed to the picker as 2.
     */
    private void showDatePicker() {
        DatePickerDialog datePicker =  new DatePickerDialog(this,
                R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        // The picker reports a 0-based month, so choosing March gives 2, which is
                        // shown as "03". refreshDate takes its values as arguments, so calling it
                        // before the fields are updated gives the same result.
                        refreshDate(selectedDay, selectedMonth+1, selectedYear);
                        day= selectedDay;
                        month= selectedMonth+1;
                        year = selectedYear;
                    }
                }, year, month-1, day);
        datePicker.show();
    }

    // Muestra un listado de proyectos
    boolean projectsEnabled;
    /**
     * Read from preferences in onCreate; it decides whether an empty project on an input record is
     * shown with the "no project" label.
     */
    boolean clockWithoutProject;
    /**
     * Set once a change-proposal reply has been shown, so that tapping OK on that alert closes the
     * activity.
     */
    boolean finishOnClose=false;
    public void showProjectList(){
        // Builds the project dialog in code on every call: a title bar, then a scrolling list with
        // one row per entry of CommonUtils.proyectos, then an optional "no project" row. Tapping a
        // row copies its text into projectText and closes the dialog. The preferences are read
        // again on each call, so changes to them take effect the next time the list opens.
        Logger.printLog("\n[EditarRegistro] abrir_listado_proyectos()");

        SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);

        boolean fichar_sin_proyecto = preferences.getBoolean("fichar_sin_proyecto", false);
        boolean anadir_nuevos_proyectos = preferences.getBoolean("anadir_nuevos_proyectos", false);

        // Converts dp to pixels; for example, the 50 dp title bar becomes 100 px at a density of
        // 2.
        float scale = getResources().getDisplayMetrics().density;

        int color_seleccionado = ContextCompat.getColor(this, R.color.line_highlighted);


        LinearLayout params_layout = new LinearLayout(this);
        params_layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout list_proyects = new LinearLayout(this);
        list_proyects.setOrientation(LinearLayout.VERTICAL);

        LinearLayout title_layout = new LinearLayout(this);
        title_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50 * scale), 1f));
        title_layout.setBackgroundColor(ContextCompat.getColor(this, R.color.bar_back));

        TextView title = new TextView(this);
        title.setText(getString(R.string.projects));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(10,0,10,0);
        title.setLayoutParams(params);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20f);
        title.setTextColor(Color.WHITE);

        // The add icon and its click action exist only when the preference allows new projects;
        // tapping the title closes this list and opens the new-project dialog instead.
        if (anadir_nuevos_proyectos) {

            Drawable img = getResources().getDrawable(R.drawable.add);
            // These bounds are raw pixels, 100 by 100, and are not scaled by the display density.
            img.setBounds(0,0,100,100);
            title.setCompoundDrawables(null,null,img,null);

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.printLog("\n[EditarRegistro] Quiere crear un nuevo proyecto");
                    // projectDialog is assigned near the end of this method, before the dialog is
                    // shown, so it is already set by the time a user can tap.
                    projectDialog.dismiss();

                    showNewProjectDialog();
                }
            });
        }

        title_layout.addView(title);
        params_layout.addView(title_layout);

        // Ponemos un scroll view
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list_proyects);
        scrollView.setScrollbarFadingEnabled(false);
        params_layout.addView(scrollView);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(40,20,40,20);
        LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (scale*1), 1f);

        // A single listener is shared by all project rows. The cast to TextView holds because the
        // listener is attached only to the TextViews created in the loop below.
        final View.OnClickListener boton_proyecto = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView selected = (TextView) view;
                Logger.printLog("\n[EditarRegistro] Proyecto seleccionado <" + selected.getText().toString() + ">");

                projectText.setText(selected.getText().toString());

                projectDialog.dismiss();
            }
        };

        Logger.printLog("\n[EditarRegistro] Numero total de proyectos " + CommonUtils.proyectos.size());
        for (int i=0; i < CommonUtils.proyectos.size(); i++) {
            // Creamos un TextView por cada proyecto
            TextView proyectoTextView = new TextView(this);
            proyectoTextView.setLayoutParams(params);

            proyectoTextView.setText(CommonUtils.proyectos.get(i));
            proyectoTextView.setTextSize(20);
            proyectoTextView.setGravity(Gravity.CENTER_VERTICAL);

            list_proyects.addView(proyectoTextView);

            // The entry matching the current project text, compared ignoring case, is painted in
            // the highlight colour.
            if (projectText.getText().toString().equalsIgnoreCase(CommonUtils.proyectos.get(i))) {
                proyectoTextView.setTextColor(color_seleccionado);
            }


            proyectoTextView.setOnClickListener(boton_proyecto);
            // Metemos una linea
            View line= new View(this);
            line.setLayoutParams(line_params);
            line.setBackgroundColor(Color.parseColor("#BDBDBD"));
            list_proyects.addView(line);
        }

        // Adds an italic row that selects the "no project" label; it is highlighted when that
        // label is the current text.
        if (fichar_sin_proyecto) {
            // Permitimos fichar sin proyecto

            TextView proyectoTextView = new TextView(this);
            proyectoTextView.setLayoutParams(params);

            proyectoTextView.setText(getString(R.string.sin_proyecto));
            proyectoTextView.setTextSize(20);
            proyectoTextView.setGravity(Gravity.CENTER_VERTICAL);
            proyectoTextView.setTypeface(proyectoTextView.getTypeface(), Typeface.ITALIC);

            if (projectText.getText().toString().equalsIgnoreCase(getString(R.string.sin_proyecto))) {
                proyectoTextView.setTextColor(color_seleccionado);
            }

            list_proyects.addView(proyectoTextView);

            proyectoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.printLog("\n[EditarRegistro] No quiere especificar proyecto");
                    projectText.setText(getString(R.string.sin_proyecto));
                    projectDialog.dismiss();
                }
            });

            // Metemos una linea
            View line= new View(this);
            line.setLayoutParams(line_params);
            line.setBackgroundColor(Color.parseColor("#BDBDBD"));
            list_proyects.addView(line);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(params_layout);
        // Mostramos la modal
        projectDialog = dialogBuilder.create();
        projectDialog.show();
    }

    // Mostramos una ventana para crear un nuevo proyecto
    void showNewProjectDialog() {
        // Builds the new-project dialog in code. The create button sends a "nuevo_proyecto"
        // request carrying the typed name and raises creatingProject. onProcessFinish then adds
        // the returned name to CommonUtils.proyectos and reopens the list.
        Logger.printLog("\n[EditarRegistro] abrir_ventana_nuevo_proyecto()");

        float scale = getResources().getDisplayMetrics().density;


        LinearLayout params_layout = new LinearLayout(this);
        params_layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout cabecera_nuevo_proyecto = new LinearLayout(this);
        cabecera_nuevo_proyecto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50 * scale), 1f));
        cabecera_nuevo_proyecto.setBackgroundColor(ContextCompat.getColor(this, R.color.bar_back));
        params_layout.addView(cabecera_nuevo_proyecto);

        cabecera_nuevo_proyecto.setBackgroundColor(Color.RED);
        TextView titulo = new TextView(this);
        titulo.setBackgroundColor(ContextCompat.getColor(this, R.color.bar_back));
        titulo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        titulo.setGravity(Gravity.CENTER);
        titulo.setTextSize(20f);
        titulo.setTextColor(Color.WHITE);
        titulo.setText(getString(R.string.new_project));
        cabecera_nuevo_proyecto.addView(titulo);

        LinearLayout.LayoutParams params;
        // Ponemos la caja del texto donde se coloca el nombre del proyecto
        final EditText nombre_proyecto = new EditText(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50*scale), 0f);
        params.setMargins(30,20,30,20);
        nombre_proyecto.setLayoutParams(params);
        nombre_proyecto.setHint(R.string.names_proyect);
        nombre_proyecto.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
        // The text is forced to upper case both through the input type and through the AllCaps
        // filter below.
        nombre_proyecto.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        nombre_proyecto.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        params_layout.addView(nombre_proyecto);

        Button crear_proyecto = new Button(this);
        crear_proyecto.setText(R.string.create);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50*scale), 1f);
        params.setMargins(10,10,10,30);
        crear_proyecto.setLayoutParams(params);
        crear_proyecto.setTextSize(20f);
        params_layout.addView(crear_proyecto);

        crear_proyecto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.printLog("\n[EditarRegistro] Mandamos crear un nuevo proyecto");
                // With an empty name, only a toast is shown and the dialog stays open so the user
                // can type one.
                if (nombre_proyecto.getText().length() == 0) {
                    Toast.makeText(EditarRegistro.this, getString(R.string.project_without_name), Toast.LENGTH_LONG).show();
                    return;
                }
                Logger.printLog("\n[EditarRegistro] Quiere crear un nuevo proyecto llamado <" + nombre_proyecto.getText().toString() + ">");
                ApiRequestTask mrt = new ApiRequestTask(EditarRegistro.this);
                mrt.callback = EditarRegistro.this;
                // Positional arguments in the order used by every request in this class:
                // principal, project, command, cookie, payload; here the project is empty and the
                // payload is the new name.
                mrt.execute(CommonUtils.getPrincipal(EditarRegistro.this), "",  "nuevo_proyecto", CommonUtils.getCookie(EditarRegistro.this), nombre_proyecto.getText().toString());
                // The flag is set so that onProcessFinish treats the next reply that mentions
                // projects as the answer to this request.
                creatingProject=true;

                // The dialog closes right away without waiting for the reply; the project list
                // reappears only when a matching reply arrives.
                newProjectDialog.dismiss();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(params_layout);
        // Mostramos la modal
        newProjectDialog = dialogBuilder.create();
        newProjectDialog.show();
    }

    // Mostramos una ventana con un mensaje
    void showAlert(String text) {
        // Skips the alert when the activity is already finishing, since its window is going away.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);

            builder.setMessage(text);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Logger.printLog("\n[EditarRegistro] Onclick button alert");
                    // Tapping OK closes the dialog in every case; the activity itself is finished
                    // only after a change proposal has been answered.
                    if (finishOnClose) {
                        dialog.dismiss();
                        finish();
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * True from the moment a new-project request is sent until a reply mentioning projects
     * arrives, so that reply is not mistaken for a change-proposal answer.
     */
    boolean creatingProject=false;

    @SuppressLint("InflateParams")
    void showTimeDialog(String hours, String minutes, String seconds) {
        // Inflates dialog_hour with its three fields prefilled from the strings it is given. On
        // save the entries are validated and written back into timeText as zero-padded "hh:mm:ss";
        // cancel leaves timeText unchanged.
        Logger.printLog("\n[EditarRegistro] mostrar_dialogo_informativo()");
        if (isFinishing()) {
            Logger.printLog("\n[EditarRegistro] No mostramos nada porque va a cerrar la app");
            return;
        }


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Logger.printLog("\n[EditarRegistro] Layout null");
            return;
        }

        View layout = inflater.inflate(R.layout.dialog_hour, findViewById(R.id.root));

        // Ventana emergente para editar la hora
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button btn_cancel = layout.findViewById(R.id.cancel_btn);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeDialog.dismiss();
            }
        });

        final EditText hours_edit = layout.findViewById(R.id.hours_edit);
        final EditText minutes_edit = layout.findViewById(R.id.minutes_edit);
        final EditText seconds_edit = layout.findViewById(R.id.seconds_edit);


        hours_edit.setText(hours);
        minutes_edit.setText(minutes);

        seconds_edit.setText(seconds);

        final TextView invalidambit = layout.findViewById(R.id.invalidambit);
        // The warning view is optional in the layout; every later use of it checks for null first.
        if (invalidambit==null) {
            Logger.printLog("\n[EditarRegistro] Hora no valida NULL");
        } else {
            Logger.printLog("\n[EditarRegistro] Hora no valida != NULL");
        }

        Button btn_save = layout.findViewById(R.id.save_btn);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.printLog("\n[EditarRegistro] Nueva hora => " + hours_edit.getText()+ ":" + minutes_edit.getText() + ":" + seconds_edit.getText());

                String h = hours_edit.getText().toString();
                String m = minutes_edit.getText().toString();
                String s = seconds_edit.getText().toString();
                int hour;
                int minute;
                int second;

                // Empty fields count as zero; for example, hours "9", minutes "" and seconds "5"
                // become 09:00:05.
                if (h.length() > 0) hour = Integer.parseInt(h);
                else hour=0;
                if (m.length() > 0) minute = Integer.parseInt(m);
                else minute=0;
                if (s.length() > 0) second = Integer.parseInt(s);
                else second=0;

                // Comprobamos la hora utilizada
                if (hour > 23 || hour < 0 || minute > 59 || minute < 0 || second > 59 || second < 0) {
                    // An out-of-range value, such as hour 24 or minute 60, shows the warning and
                    // leaves the dialog open for correction.
                    if (invalidambit != null) invalidambit.setVisibility(View.VISIBLE);
                } else {
                    if (invalidambit != null) invalidambit.setVisibility(View.GONE);

                    // Each part is padded to two digits; for example, 7, 5 and 3 give "07:05:03".
                    String hora_nueva ="";
                    if (hour < 10) hora_nueva =hora_nueva+ "0" + hour;
                    else hora_nueva =hora_nueva+hour;
                    hora_nueva =hora_nueva+":";
                    if (minute < 10) hora_nueva =hora_nueva+ "0" + minute;
                    else hora_nueva =hora_nueva+ minute;
                    hora_nueva =hora_nueva+":";
                    if (second < 10) hora_nueva =hora_nueva+ "0" + second;
                    else hora_nueva =hora_nueva+second;

                    timeText.setText(hora_nueva);

                    timeDialog.dismiss();
                }

            }
        });

        builder.setView(layout);
        timeDialog = builder.create();

        timeDialog.show();
    }

    // Paints date
    void refreshDate(int day, int month, int year) {
        // Builds "dd-mm-yyyy" from a 1-based month; for example, day 5 and month 3 give "05-03-"
        // followed by the year.
        Logger.printLog("\n[EditarRegistro] refrescar_fecha(dia:<" + day + ">, mes:<" + (month) + ">, anio:<" + year + ">)");
        String date="";
        if (day < 10) date += "0" + day;
        else date += day;
        date +="-";
        if (month < 10) date += "0" + month;
        else date += month;
        date +="-" + year;

        dateText.setText(date);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.printLog("\n[EditarRegistro] onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.printLog("\n[EditarRegistro] onCreate()");
        setContentView(R.layout.activity_editar_registro);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        LinearLayout tabBookmark = findViewById(R.id.tab_bookmark);
        // The bookmark tab becomes visible only on API level VANILLA_ICE_CREAM and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            tabBookmark.setVisibility(View.VISIBLE);
        }

        setTitle(R.string.edit_clock);

        this.dateText = findViewById(R.id.enter_date);
        this.timeText = findViewById(R.id.enter_time);

        SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);

        // When projects are off, the project row is hidden below and no project is sent with a
        // change request.
        this.projectsEnabled = preferences.getBoolean("usar_proyectos", false);
        clockWithoutProject = preferences.getBoolean("fichar_sin_proyecto", false);

        this.projectLayout = findViewById(R.id.project_layout);
        projectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectList();
            }
        });
        this.projectText = findViewById(R.id.project_name);
        if (!projectsEnabled) projectLayout.setVisibility(View.GONE);

        final EditText motivo_cambio = findViewById(R.id.reason);

        final TextView tipo_fichaje = findViewById(R.id.type);

        // The record's data comes from the extras: "proyecto", "id", "activo" and "fecha"; without
        // extras the date, time and record id stay unset.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            projectName = (String) bundle.get("proyecto");
            Logger.printLog("\n[EditarRegistro] El proyecto del fichaje es:" + projectName);

            this.recordId = (String) bundle.get("id");
            Logger.printLog("\n[EditarRegistro] El id del registro es <" + this.recordId + ">");

            // An active record is shown as an input; only input records can show or change a
            // project, and output records hide the project row.
            active = (boolean) bundle.get("activo");
            if (active) {
                tipo_fichaje.setText(getString(R.string.input));
                if (projectsEnabled) {
                    projectLayout.setVisibility(View.VISIBLE);
                    // An empty project is shown as the "no project" label only when clocking
                    // without a project is allowed. The send handler posts whatever text
                    // projectText shows.
                    if (projectName.length() == 0 && clockWithoutProject) {
                        projectText.setText(getString(R.string.sin_proyecto));
                    } else projectText.setText(projectName);
                } else {
                    // This branch runs when projects are disabled, so the project row was already
                    // hidden above; the text is still restyled to look read-only.
                    projectText.setTextColor(Color.DKGRAY);
                    projectText.setCompoundDrawables(null,null,null,null);
                    projectText.setText(projectName);
                    projectText.setBackgroundColor(Color.WHITE);
                    projectText.setOnClickListener(null);
                    projectText.setGravity(Gravity.START);
                }
            } else {
                tipo_fichaje.setText(getString(R.string.output));
                if (projectsEnabled) projectLayout.setVisibility(View.GONE);
            }

            // The "fecha" extra is split at the first space into a date and a time, and any
            // fraction after "." is dropped; for example, "Y-03-05 08:15:00.0" gives the date
            // "Y-03-05" and the time "08:15:00". Without a space, both stay empty.
            String fecha_hora = (String) bundle.get("fecha");
            String hora = "";
            String fecha="";
            if (fecha_hora!=null){
                int posicion = fecha_hora.indexOf(" ");
                if (posicion > 0) {
                    fecha = fecha_hora.substring(0, posicion);
                    hora = fecha_hora.substring(posicion + 1);

                    posicion = hora.indexOf(".");
                    if (posicion > 0) hora = hora.substring(0, posicion);
                }
                // Separamos la fecha por los guiones
                String[] partes = fecha.split("-");
                // Exactly three dash-separated parts are read as year, month and day; anything
                // else falls back to today's date, with Calendar's month shifted to 1-based.
                if (partes.length == 3) {
                    year=Integer.parseInt(partes[0]);
                    month=Integer.parseInt(partes[1]);
                    day=Integer.parseInt(partes[2]);
                } else {
                    Calendar cal = Calendar.getInstance();
                    year= cal.get(Calendar.YEAR);
                    // Calendar.MONTH empieza en 0; el mes guardado empieza en 1
                    month= cal.get(Calendar.MONTH) + 1;
                    day= cal.get(Calendar.DAY_OF_MONTH);
                }
                refreshDate(day, month, year);

            }
            // Runs even when "fecha" is missing, which leaves the time text empty.
            timeText.setText(hora);

        }

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.printLog("\n[EditarRegistro] anio " + year +" mes " + month + " dia " + day);
                showDatePicker();
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hora="";
                String minuto="";
                String segundos="";
                // Text not in "hh:mm:ss" form opens the dialog with empty fields, which the save
                // handler treats as zero.
                String[] tiempo =  timeText.getText().toString().split(":");
                if (tiempo.length==3) {
                    hora = tiempo[0];
                    minuto = tiempo[1];
                    segundos = tiempo[2];
                }
                Logger.printLog("\n[EditarRegistro] HORA " + hora + " minutos " + minuto + " segundos " +segundos);
                showTimeDialog(hora,minuto,segundos);
            }
        });


        Button enviarcambio = findViewById(R.id.send);
        enviarcambio.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DiscouragedApi")
            @Override
            public void onClick(View v) {
                Logger.sendInfo("\n[EditarRegistro] SOLICITA EL CAMBIO DE REGISTRO");
                // A change cannot be sent without a reason; the alert shown here does not close
                // the activity, because finishOnClose is still false.
                if (motivo_cambio.getText().toString().length() == 0) {
                    Logger.printLog("\n[EditarRegistro] No puede solicitar un cambio sin motivo");
                    showAlert(getString(R.string.edit_reason));
                } else {
                    ApiRequestTask mrt = new ApiRequestTask(getApplicationContext());
                    mrt.callback = EditarRegistro.this;
                    String fecha = "";
                    // Turns the shown "dd-mm-yyyy" back into "yyyy-mm-dd"; if the text does not
                    // split into three parts, the date stays empty and the value starts with the
                    // space before the time.
                    String[] partes = dateText.getText().toString().split("-");
                    if (partes.length == 3) {
                        fecha = partes[2] + "-" + partes[1] + "-" + partes[0];
                    }
                    fecha = fecha + " " + timeText.getText();
                    // Both branches send the payload "date time&id&reason"; a project name is
                    // included only for an active record while projects are enabled.
                    if (active && projectsEnabled) {
                        mrt.execute(CommonUtils.getPrincipal(EditarRegistro.this), projectText.getText().toString(), "propuesta_cambio_registro",
                                CommonUtils.getCookie(EditarRegistro.this), fecha + "&" + recordId + "&" + motivo_cambio.getText(), "POST");
                    } else {

                        mrt.execute(CommonUtils.getPrincipal(EditarRegistro.this), "", "propuesta_cambio_registro",
                                CommonUtils.getCookie(EditarRegistro.this), fecha + "&" + recordId + "&" + motivo_cambio.getText(), "POST");
                    }

                }
            }
        });

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Cuando abrimos el menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Al abrir el menu añadimos el menu superior
        getMenuInflater().inflate(R.menu.solicitarborrado, menu);
        // Returning true makes the delete action from the solicitarborrado menu appear in the
        // action bar.
        return true;
    }

    /**
     * Non-zero only while a delete token request is pending; onProcessFinish uses it to build the
     * deletion link and then resets it to 0.
     */
    int deleteId=0;

    // Cuando presionamos uno de los botones del menu
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.delete) {
            // Without a record id, the delete action is not handled.
            if (this.recordId!=null && this.recordId.length() > 0) {
                try {
                    // A non-numeric id becomes 0, which cancels the deletion request just below.
                    deleteId = Integer.parseInt(this.recordId);
                } catch (NumberFormatException e) {
                    deleteId=0;
                }
                if (deleteId==0) {
                    return false;
                }
                Logger.printLog("\n[EditarRegistro] Obtener_rltoken para borrado_fichajes");
                ApiRequestTask mrt = new ApiRequestTask(EditarRegistro.this);
                mrt.callback = EditarRegistro.this;
                // Only the token is requested here; the delete link is opened when the reply comes
                // back in onProcessFinish.
                mrt.execute(CommonUtils.getPrincipal(EditarRegistro.this), "", "token",
                        CommonUtils.getCookie(EditarRegistro.this), "");
                // Tenemos que solicitar el token para abrir la página
                return true;
            } else return false;

        } else{
            // All other items, including the Up button, are passed to the superclass.
            return super.onOptionsItemSelected(item);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.printLog("\n[EditarRegistro] onResume()");
    }


    /**
     * Set from the "activo" extra; read by onCreate and by the send handler.
     */
    boolean active = false;

    @Override
    public void onProcessFinish(String data, boolean error, String error_msg, String command) {
        // Replies are routed in a fixed order. Text containing "rltoken" is treated as a token for
        // the deletion flow. A successful reply is then either an answer to new-project creation
        // or an answer to a change proposal. An error shows its message in an alert.
        Logger.printLog("\n[EditarRegistro] EditarRegistro::devuelve_resultado");

        // Leemos el token y cuando lo recibamos abriremos el enlace de borrado
        if (data.indexOf("rltoken")>0) {
            // The token is stored in the shared CommonUtils.tokenWeb field, where any screen that
            // reads that field can see it.
            CommonUtils.tokenWeb = CommonUtils.extractValue("token", data);
            Logger.printLog("\n[EditarRegistro] Token recibido");

            // A token reply with no deletion pending only stores the token and opens nothing.
            if (deleteId>0) {
                // Abrimos el navegador con el enlace de borrado

                // Calendar.MONTH empieza en 0; el mes guardado empieza en 1
                int mes = Calendar.getInstance().get(Calendar.MONTH) + 1;
                String url_borrado ="";
                // The action name depends on whether the record's month equals the current month;
                // for example, a record in month 2 viewed during month 3 uses the previous-month
                // action.
                if (month!=mes) url_borrado = "solicitar_borrado_mes_anterior_";
                else url_borrado = "solicitar_borrado_mes_";

                // One of four base addresses is chosen from the channel (greater than zero or not)
                // and the database number (10 or not); every variant appends the same principal,
                // action plus id, token and user flag.
                if (CommonUtils.getCanal(this) > 0) {
                    if (CommonUtils.getBd(this) == 10) {
                        url_borrado = "https://cgi.timeclock.example/cgi-bin/oficinaweb/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=" + url_borrado + deleteId + "&rltoken="+ CommonUtils.tokenWeb + "&como_usuario=1";
                    }  else {
                        url_borrado = "https://scgi.timeclock.example/cgi-bin/oficinaweb/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion=" + url_borrado + deleteId+ "&rltoken="+ CommonUtils.tokenWeb + "&como_usuario=1";
                    }
                } else {
                    if (CommonUtils.getBd(this) == 10) {
                        url_borrado = "https://cgi.timeclock.example/cgi-bin/telefacil2/fendevia?principal=" + CommonUtils.getPrincipal(this) + "&accion="+ url_borrado + deleteId+ "&rltoken="+ CommonUtils.tokenWeb + "&como_usuario=1";
                    } else {
                        url_borrado = "https://scgi.timeclock.example/cgi-bin/telefacil2/fendevia?principal="+ CommonUtils.getPrincipal(this)+ "&accion=" + url_borrado + deleteId+ "&rltoken="+ CommonUtils.tokenWeb + "&como_usuario=1";

                    }
                }
                // Reset before opening the link so that a later token reply does not open it
                // again.
                deleteId =0;

                Logger.printLog("\n[EditarRegistro] Abrimos la url de borrado");
                // The deletion is carried out in the browser through this link and not through
                // ApiRequestTask.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_borrado)));


            }
        } else if (!error) {

            // A new-project reply needs both the word "proyectos" and a pending creation;
            // otherwise the reply is handled as a change-proposal answer.
            if (data.contains("proyectos") && creatingProject) {
                creatingProject = false;

                Logger.printLog("\n[EditarRegistro] Respuesta a crear nuevo proyecto");
                creatingProject = false;
                // Que sea el nuevo proyecto el que se añada
                String proyectoname = CommonUtils.extractValue("nombre", data);
                // The list is reopened only when the reply carries a non-empty name, so that the
                // user can pick the new project at once.
                if (proyectoname != null && proyectoname.length() > 0) {
                    CommonUtils.proyectos.add(proyectoname);
                    Logger.printLog("\n[EditarRegistro] El nuevo proyecto es:" + proyectoname);
                    showProjectList();
                }
            } else {
                // A reply containing "momento_aprobacion" gets the edit-accepted message; any
                // other successful reply gets the pending-review message.
                if (data.contains("momento_aprobacion")) {
                    // Mostramos la alerta de que el cambio puede realizarse
                    showAlert(getString(R.string.ok_edit));
                } else {
                    showAlert(getString(R.string.be_revised_edit));
                }
                // Setting the flag after showAlert still works, because it is read only when OK is
                // tapped.
                finishOnClose=true;
                Logger.printLog("\n[EditarRegistro] mostramos la alerta de todo ok");
            }
        } else showAlert(error_msg);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // The Up button only finishes this activity, and returning null means no parent activity
        // is started.
        finish();
        return null;
    }
}
