package fendevia.dorsatia.es.relojlaboral;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static app.lorledor.Logger.printLog;

public class Companeros extends BaseActivity implements ServerCallback {

    ListView listView;
    // Spinner de grupos de compis
    Spinner groupSpinner;
    // Lista de compis tal como llegan del servidor
    ArrayList<Colleague> parsedColleagues;
    // Lista de compis con todos sus datos
    ArrayList<Colleague> allColleagues;
    // Lista de compis visible, que se filtra por grupos, busqueda si lo hubiera etc.
    ArrayList<Colleague> visibleColleagues;
    // Adaptador
    ArrayAdapter<Colleague> colleagueAdapter;
    // Panel con el dialogo de cargando
    AlertDialog progressDialog;
    // Lista de grupoes que se van cargando a medida que se descarga la info
    ArrayList<String> groupNames;
    // Panel de búsqueda
    android.widget.SearchView searchView;
    // String de seearch text, debemos guardarlo porque si recargan los datos (colegas encendidos apagados
    // , trabajando , no trabajando) perderiamos la busqueda, tambien cuando filtre por grupos
    String searchQuery = "";
    //resultados de la busqueda
    List<Colleague> searchResults;
    // Panel principal
    android.widget.LinearLayout contentPanel;

    // TextView resumen de estado
    TextView summaryText;
    int activeCount = 0;
    int workingCount = 0;

    // Url pendiente que abrir una vez obtenido el rltoken
    String pendingUrl;

    // Panel que solo ven los administradores sin compañeros
    android.widget.LinearLayout adminPanel;

    // Antigüedad máxima de una foto antes de volver a pedirla: una semana
    final long photoMaxAgeMs = DateUtils.WEEK_IN_MILLIS;

    /**
     * Adds a group name only once; names that differ only in case count as the same group.
     */
    void addGroup(String groupName) {

        // si la lista es nula la creamos
        if(groupNames==null)
        {
            groupNames = new ArrayList<>();
        }

        // Buscamos si lo incluimos o no, no hay nombres de grupo repetidos
        boolean add = true;
        //Preguntamos si ya lo he añadido no
        for (int w = 0; w< groupNames.size(); w++)
        {
            if (groupName.equalsIgnoreCase(groupNames.get(w))) {
                add = false;
                break;
            }
        }

        //Nombre del grupo
        if (add) {
            groupNames.add(groupName);
        }
    }

    /**
     * Rebuilds visibleColleagues from allColleagues for the chosen group; the "all" label matches
     * every colleague. It relies on colleagueAdapter already being set.
     */
    void filterByGroup(String group)
    {
        //Mostramos el grupo seleccionado
        if (visibleColleagues==null)
        {
            //Lista de colegas que se mostraran, todos, solo los de un grupo etc
            visibleColleagues = new ArrayList<>();
        }
        else {
            visibleColleagues.clear();
        }

        //Recorremos los compañeros que tenemos
        for (int w = 0; w< allColleagues.size(); w++) {

            if   (group.equalsIgnoreCase(getString(R.string.group_all))) {
                visibleColleagues.add(allColleagues.get(w));
            } else {

                if (allColleagues.get(w).groups.contains(group)) {
                    visibleColleagues.add(allColleagues.get(w));
                } //if (colleagues.get(w).groups.contains(groupName))
            }// else si grupo
        }// for
        colleagueAdapter.notifyDataSetChanged();
    }

    private static void logAlertClick(DialogInterface dialog, int i)
    {
        printLog("\n[Companeros] Onclick button alert");
    }

    void showAlert(String message)
    {
        AlertDialog.Builder adb= new AlertDialog.Builder(this);
        adb.setTitle(R.string.lb_atencion);
        adb.setMessage(message);

        adb.setPositiveButton(android.R.string.ok, (dialog, which) -> logAlertClick(dialog, which));

        adb.show();
    }

    /**
     * Fills allColleagues and visibleColleagues with the same filtered and ordered colleagues,
     * replacing whatever they held before.
     */
    void sortColleagues(ArrayList<Colleague> colleagues)
    {
            ArrayList<Colleague> holiday;
            holiday = new ArrayList<>();
            ArrayList<Colleague> working;
            working = new ArrayList<>();
            ArrayList<Colleague> notWorking;
            notWorking = new ArrayList<>();

            //Limpiamos las listas cada vez que mostramos datos hay que guardarlas
            //en un sitio neutro hasta que lo mostramos
            if(allColleagues==null)
            {
                allColleagues = new ArrayList<>();
            }
            else
            {
                allColleagues.clear();
            }

            //Limpiamos las listas cada vez que mostramos datos hay que guardarlas
            //en un sitio neutro hasta que lo mostramos
            if(visibleColleagues==null)
            {
                visibleColleagues = new ArrayList<>();
            }
            else
            {
                visibleColleagues.clear();
            }

            //clasificamos los colegas que vienen activos en trabajando, vacaciones y no trabajando
            workingCount=0;
            activeCount = 0;
            for (int w = 0; w< colleagues.size();w++) {
                // Only active, non-suspended colleagues are kept; the others are dropped from both
                // lists and from the counts.
                if (colleagues.get(w).active && !colleagues.get(w).suspended) {
                    //Si esta trabajando a la lista de trabajadores
                    if (colleagues.get(w).working) {
                        working.add(colleagues.get(w));
                        workingCount++;
                    } else {
                        //Si tiene vacaciones, si esta de vacaciones hoy a la lista de vacaciones
                        if (colleagues.get(w).holidayType.length()==0) {
                            // no tiene vacaciones
                            notWorking.add(colleagues.get(w));
                        }
                        else {
                            //Tiene holidayType el usuario está de vacaciones
                            holiday.add(colleagues.get(w));
                        }
                    }
                    // activeCount includes working, not working and holiday colleagues alike,
                    // while workingCount only includes those working.
                    activeCount++;
                }// si esta activo
            }// for

            printLog("\n[Companeros] TRABAJANDO:"+working.size()+"  NO_TRABAJANDO:"+ notWorking+" VACACIONES:"+holiday.size());

            //Estan trabajando los pasamos a la lista definitiva
            for (int w = 0; w< working.size();w++) {
                allColleagues.add(working.get(w));
                visibleColleagues.add(working.get(w));
            }

        //Están no trabajando pasamos a la lista definitiva NO_TRABAJANDO
            for (int w = 0; w< notWorking.size();w++) {
                allColleagues.add(notWorking.get(w));
                visibleColleagues.add(notWorking.get(w));
            }

            //Estan de vacaciones los pasamos a la lista definitiva
            for (int w = 0; w< holiday.size();w++) {
                allColleagues.add(holiday.get(w));
                visibleColleagues.add(holiday.get(w));
            }



    }

    void showProgress(String message)
    {
        printLog("\n[Companeros] mostrar_ruedita()");
        //Cargamos el panel de cargando normal
        LayoutInflater mInflater =  (LayoutInflater) Companeros.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater!=null)
        {
            View alertLayout = mInflater.inflate(R.layout.spinner_alert,
                    findViewById(R.id.layout_root));
            TextView header_spinner_txt = alertLayout.findViewById(R.id.header_spinner_txt);
            header_spinner_txt.setText(message);
            if (!isFinishing()) {
                AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
                adb2.setView(alertLayout);
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = adb2.create();
                progressDialog.show();
            }
        }
        else printLog("\n[Companeros] Layout null");
    }

    String formatHoliday(String monthStr,String dayStr)
    {
        String monthDay;
        printLog("\n[Companeros] MES: "+monthStr+"  DIA: "+dayStr);
        int month = Integer.parseInt(monthStr);
        String[] monthNames = getResources().getStringArray(R.array.month_names);
        // The month is 1-based, so month 1 maps to monthNames[0]; a month outside the array length
        // throws instead of falling back.
        monthDay = dayStr + " "+getString(R.string.string_of)+" " + monthNames[month-1] ;
        return(monthDay);
    }

    void parseColleagues(String companerosXml)
    {
        printLog("\n[Companeros] leer_colegas S:"+companerosXml);
            XmlParser parser = new XmlParser();
            Document doc = parser.parse(companerosXml);
            NodeList nl;
        // An empty response returns before anything is cleared, so the lists and spinner from the
        // previous load stay on screen.
        if (companerosXml.length()==0) return;
            if (doc!= null) {
                nl = doc.getElementsByTagName("colega");
                //Leemos el flag que nos dice si los que nos devuelve tienen algún grupo compartido
                String checkGroups = parser.getTag(doc.getDocumentElement(), "puede_colegas_algun_grupo");
                String checkCanCall = parser.getTag(doc.getDocumentElement(), "puede_colegas_llamar_algun_grupo");

                // Guardar en preferencias que puede_colegas
                SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();

                // Flags arrive as "t" or anything else; only "t", in any case, is stored as true.
                ed.putBoolean("puede_colegas_algun_grupo", checkGroups.equalsIgnoreCase("t"));
                ed.putBoolean("puede_colegas_llamar_algun_grupo", checkCanCall.equalsIgnoreCase("t"));
                ed.apply();

                //Primero los grupo y añadimos Todos los colegas
                if(groupNames!=null) groupNames.clear();
                else groupNames = new ArrayList<>();
                groupNames.add(getString(R.string.group_all));
                //Creamos de nuevo la lista de colegas
                parsedColleagues = new ArrayList<>();

                //Leemos cada uno de los compis
                for (int i = 0; i < nl.getLength(); i++) {
                    //Añadimos a la lista los datos
                    Element element = (Element) nl.item(i);

                    Companeros.Colleague colleague = new Companeros.Colleague();
                    //Campos
                    colleague.email = parser.getTag(element, "email");
                    colleague.name = parser.getTag(element, "nombre");
                    //Estado
                    String strActive = parser.getTag(element, "activo");
                    // Active, working and can-call arrive as "1"; suspended uses "t" instead, so
                    // each field must be compared with its own value.
                    colleague.active = strActive.equalsIgnoreCase("1");
                    //Trabajando
                    String strWorking = parser.getTag(element, "trabajando");
                    colleague.working = strWorking.equalsIgnoreCase("1");
                    //Nombre Geo trabajando
                    colleague.geoName = parser.getTag(element, "nombre_geo");
                    //Nombre dispositivo trabajando
                    colleague.deviceName = parser.getTag(element, "nombre_dispositivo");

                    colleague.nextWorkDay = parser.getTag(element, "proximo_dia_laborable");

                    colleague.project = parser.getTag(element, "proyecto");

                    colleague.canCall = parser.getTag(element, "puede_llamar").equalsIgnoreCase("1");

                    String strSuspended = parser.getTag(element, "suspendido");
                    colleague.suspended = strSuspended.equalsIgnoreCase("t");

                    //Para debug podemos revisar un colega concreto
                    if (colleague.email.equalsIgnoreCase("usuario.prueba@empresa.example")) {
                        printLog("\n[Companeros] Revisamos");
                    }

                    //Tenemos que obtener los telefonos y la matriz de telefonos
                    Node thisOne = nl.item(i);
                    printLog("\n[Companeros] TIPO DE NODO: " + thisOne.getNodeType() + "  child " + thisOne.getChildNodes().getLength());

                    NodeList groups = element.getElementsByTagName("grupo_compartido");

                    StringBuilder gNames = new StringBuilder();
                    for (int j = 0; j < groups.getLength(); j++) {
                        printLog("\n[Companeros] ELEMENTOS " + groups.getLength());

                        Node node = groups.item(j);
                        printLog("\n[Companeros] VALOR " + node.getFirstChild().getNodeValue());
                        // Groups are joined with single spaces, so filterByGroup's contains check
                        // matches on substrings: a group whose name is part of another group's
                        // name also matches that other group.
                        if (gNames.length() == 0)
                            gNames = new StringBuilder(node.getFirstChild().getNodeValue());
                        else gNames.append(" ").append(node.getFirstChild().getNodeValue());

                        addGroup(node.getFirstChild().getNodeValue());
                    }//for grupos compartidos

                    //Grupos compartidos con este compañero
                    colleague.groups = gNames.toString();

                    NodeList aPhone = element.getElementsByTagName("telefono");
                    printLog("\n[Companeros] Total telefonos:" + aPhone.getLength());
                    colleague.phones = new ArrayList<>();
                    for (int j = 0; j < aPhone.getLength(); j++) {

                        Element phone_element = (Element) aPhone.item(j);

                        Companeros.Phone phone = new Companeros.Phone();

                        phone.number = parser.getTag(phone_element, "numero");
                        phone.type = parser.getTag(phone_element, "tipo");

                        printLog("\n[Companeros] telefono numero " + phone.number + "  tipo " + phone.type);
                        //Metemos en la matriz de telefonos el telefono
                        colleague.phones.add(phone);
                    }
                    printLog("\n[Companeros] total_telefonos:" + colleague.phones.size());

                    colleague.holidayType = parser.getTag(element, "tipo_festivo");
                    printLog("\n[Companeros] El colega es " + colleague.email);

                    //Si no ha sido suspendido le podemos pedir la foto
                    if ((!colleague.suspended) && colleague.active) {
                        // si no tiene o ha cambiado en el ultimo a pedir la foto del compi
                        File file = new File(getFilesDir().getAbsolutePath() + File.separator + colleague.email);
                        // si la foto tiene menos de una semana usamos la que hay
                        if ((!file.exists()) || (file.exists() && (System.currentTimeMillis() - file.lastModified() > photoMaxAgeMs))) {
                            Date lastModDate = new Date(file.lastModified());
                            System.out.println("File last modified @ : " + lastModDate);

                            ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
                            task.callback = this;

                            task.execute(CommonUtils.getPrincipal(this), CommonUtils.getUsername(this), "descargar_foto_colega", CommonUtils.getCookie(this), colleague.email);
                        } else {
                            printLog("\n[Companeros] No pide la foto de " + colleague.email);
                        }
                    }

                    //empleados
                    parsedColleagues.add(colleague);

                }

                // groupNames always starts with the "all" entry, so two entries means a single
                // real group and the spinner would offer nothing to filter by.
                if (groupNames.size() <= 2) {
                    groupSpinner.setVisibility(View.GONE);
                } else {
                    groupSpinner.setVisibility(View.VISIBLE);
                }

                sortColleagues(parsedColleagues);

                if (listView != null) {
                    // A new adapter is built on visibleColleagues, the list that filterByGroup
                    // later clears and refills, so group filtering changes what this adapter
                    // shows.
                    colleagueAdapter = new Companeros.ColleagueAdapter(this, visibleColleagues);
                    listView.setAdapter(colleagueAdapter);
                } else {
                    printLog("\n[Companeros] El listado de compis es nulo");
                }
                printLog("\n[Companeros] Hay " + groupNames.size() + " diferentes");

                //Mostramos un resumen de activos y trabajando
                String summary = activeCount + " " + getString(R.string.lbl_active) + " : " + workingCount + " " + getString(R.string.lbl_working);
                summaryText.setText(summary);

                groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    //selecciona opcion grupo de un filtro
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        printLog("\n[Companeros] selecciona " + groupNames.get(i));
                        //Limpiamos el searchView al cambiar los grupos
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                        filterByGroup(groupNames.get(i));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                //El Adaptador con la lista de grupos para filtrar
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupNames);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(spinnerAdapter);

                //Si es administrador y no tiene colegas en ningun grupo
                if (CommonUtils.getRol(this).equalsIgnoreCase("admin") && (!CommonUtils.getBooleanPref(this, "puede_colegas_algun_grupo"))) {
                    //Mostramos pantalla de Admin
                    adminPanel.setVisibility(View.VISIBLE);
                } else {
                    adminPanel.setVisibility(View.GONE);
                }
            }
    }

    public static class Phone {
        String number;
        String type;
    }

    //Este objeto lo usa el listado
    public static class Colleague {
        String email;
        String name;
        boolean active;
        boolean working;
        String geoName;
        String deviceName;
        String nextWorkDay;
        ArrayList<Phone> phones;
        String groups;
        String project;
        String holidayType;
        boolean canCall;
        boolean suspended;
    }

    // Este adaptador carga cada uno de los filas con los compis del listado
    public class ColleagueAdapter extends ArrayAdapter<Companeros.Colleague> implements Filterable {
        private final Context context;
        private final List<Companeros.Colleague> colleagues;

        public ColleagueAdapter(Context context, ArrayList<Companeros.Colleague> colleagues) {
            super(context, 0, colleagues);
            this.context = context;
            this.colleagues = colleagues;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    searchResults = (List<Companeros.Colleague>) results.values;
                    // The query takes effect with its results, so getCount never pairs a new
                    // query with missing or older results.
                    searchQuery = constraint.toString();

                    printLog("\n[Companeros] Notificamos que los datos han cambiado");
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    printLog("\n[Companeros] Esta en la funcion de filtro <" + constraint.toString() + ">");
                    FilterResults results = new FilterResults();
                    // Si es vacio establecemos todos
                    if (constraint.length() == 0) {
                        results.count = colleagues.size();
                        results.values = colleagues;
                    } else {
                        //Si tiene algo buscamos el valor en cada uno
                        List<Companeros.Colleague> searchData = new ArrayList<>();
                        String searchString = constraint.toString().toLowerCase();

                        for (Companeros.Colleague data : colleagues) {

                            // Matching is by name only, case-insensitive, as a substring anywhere
                            // in the name.
                            if (data.name.toLowerCase(Locale.ROOT).contains(searchString.toLowerCase(Locale.ROOT))) {
                                searchData.add(data);
                            }
                        }
                        results.count = searchData.size();
                        results.values = searchData;
                    }
                    return results;
                }
            };
        }



        @Override
        public int getCount() {

            //Le ponemos el tamaño del listado de busqueda si hay algún texto en el buscador
            if (searchQuery.length() > 0) {
                return searchResults.size();
            } else {
                return colleagues.size();
            }
        }

        private void callColleague(Companeros.Colleague colleague, View v) {
            printLog("\n[Companeros] Quiere llamar a " + colleague.email);
            //Debemos tener guardado el primer telefono del usuario
            if (CommonUtils.firstPhone.length() == 0) {
                printLog("\n[Companeros] No tienen telefono para llamar, se lo pedimos");
                showAlert(getString(R.string.lbl_ask_phone));
                return;
            }

            //Tenemos algun telefono ahora buscamos el telefono de quien llamamos
            if (colleague.phones.size() == 0) {
                printLog("\n[Companeros] No hay numero del companero para llamar");
                showAlert(getString(R.string.lbl_has_no_phone));
                return;
            }
            //Tenemos el telefono de quien llama y el numero de quien es llamado
            // Ya se puede llamar
            ApiRequestTask task = new ApiRequestTask(this.getContext().getApplicationContext());
            task.callback = (Companeros.this);

            // Este es el string adicional con quien llama y a quien se llama
            String add_string = "llamante="+ CommonUtils.firstPhone+
                    "&llamado="+colleague.phones.get(0).number;

            printLog("\n[Companeros] string adicional " + add_string);
            task.execute(CommonUtils.getPrincipal(context), CommonUtils.getUsername(context), "lanzar_llamada", (CommonUtils.getCookie(context)), add_string);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Companeros.Colleague colleague;
            if (convertView == null) {
                // Creamos una fila si no existe
                convertView = LayoutInflater.from(context).inflate(R.layout.colleague_row, parent, false);
            }

            // Si hay valor de busqueda, ojo hay que revisar el search y el Filterable, search queda a null
            if (searchQuery.length() > 0) {
                colleague = searchResults.get(position);
            } else {
                colleague = this.colleagues.get(position);
            }

            //Foto del compi
            ImageView foto;
            ImageButton callColleague;
            ImageView phoneIcon;
            //Foto del usuario
            foto = convertView.findViewById(R.id.photo_trabajador);
            //Boton de llamada
            callColleague = convertView.findViewById(R.id.call_colleague);
            //Iconito de telefono
            phoneIcon = convertView.findViewById(R.id.phone_icon);


            //Al pulsar llamada
            callColleague.setOnClickListener(v -> callColleague(colleague, v));

            //Se muestra si puede llamar al colega o si es administrador
            boolean canCall = colleague.canCall || CommonUtils.getRol(Companeros.this).equalsIgnoreCase("admin");

            if (canCall) {
                callColleague.setVisibility(View.VISIBLE);

                //Solo se puede llamar si esta trabajando
                if (colleague.working == false) {
                    callColleague.setEnabled(false);
                    callColleague.setImageResource(R.drawable.ic_action_cannot_call);

                } else {
                    callColleague.setEnabled(true);
                    callColleague.setImageResource(R.drawable.ic_action_call);
                }
            } else {
                callColleague.setVisibility(View.GONE);
            }

            //Mostrar la foto solo si esta en cache si no ya se pedira y solicitara
            String email = colleague.email;
            File file = new File(getFilesDir().getAbsolutePath() + File.separator + email);
            // Only a cached photo is drawn; until then the row shows the placeholder head (a
            // recycled row must not keep another colleague's photo), and the download reply
            // redraws the rows.
            foto.setImageResource(R.drawable.ic_head_photo);
            if (file.exists()) {
                float density = getResources().getDisplayMetrics().density;

                Bitmap bitmap;
                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
                if (bitmap != null) {
                    // The photo is scaled to 100 dp square and cut to a circle of 50 dp radius; at
                    // density 2.0 that is a 200 px bitmap with a 100 px radius.
                    int size = ((int) (density * 100.0f));

                    //Hacemos un circulo
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                    Bitmap circleBitmap = CommonUtils.redondear(resizedBitmap, (int) (density * 50.0f));

                    foto.setImageBitmap(circleBitmap);
                }
            } else {
                printLog("\n[Companeros] [AE] No tiene foto de usuario");
            }

            TextView observations_dia = convertView.findViewById(R.id.observations_dia);
            //Grupos de contacto
            observations_dia.setText(colleague.groups);

            // Padre del colega saber su color
            LinearLayout mainLayout = convertView.findViewById(R.id.main_layout);
            // Saber el geoName
            LinearLayout trabajando = convertView.findViewById(R.id.trabajando);
            final TextView trabajandoText = convertView.findViewById(R.id.trabajandoText);
            //Visible el trabajando si hay geoname
            trabajando.setVisibility(View.GONE);
            //Dentro del grupo
            observations_dia.setVisibility(View.GONE);

            //Nombre del usuario
            final TextView nombreText = convertView.findViewById(R.id.nombre_text);

            // Si está trabajando rellenamos la fila del colega
            if (colleague.working) {
                mainLayout.setBackgroundResource(R.drawable.green_round_bgi);
                observations_dia.setVisibility(View.GONE);

                phoneIcon.setVisibility(View.GONE);
                //Si el geoname del usuario no es vacio
                if (colleague.geoName.length() > 0) {
                    trabajando.setVisibility(View.VISIBLE);
                    trabajandoText.setText(colleague.geoName);
                    phoneIcon.setVisibility(View.VISIBLE);
                }
                //Si no tiene geoName pero tiene deviceName lo rellenamos
                else if (colleague.deviceName.length() > 0) {
                    trabajando.setVisibility(View.VISIBLE);
                    trabajandoText.setText(colleague.deviceName);
                }


                //Si tiene campo project se lo añadimos a deviceName (en la misma primera linea) para que se vea
                if (colleague.project.length() > 0) {
                    trabajando.setVisibility(View.VISIBLE);
                    String combinedName = trabajandoText.getText().toString();
                    //Añadimos al combinedName el project para mostrarlo
                    if (combinedName.length() > 0) {
                        combinedName = combinedName + " (" + colleague.project + ")";
                    } else {
                        combinedName = colleague.project;
                    }
                    trabajandoText.setText(combinedName);
                }

            } //colleague.working
            else {
                //Si no trabaja comprobamos si tiene algún dia festivo
                if (colleague.holidayType.length()==0) {

                    mainLayout.setBackgroundResource(R.drawable.orange_round_bgi);
                } else // si holidayType.length()>0
                {
                    //Mostramos el tipo de festivo que tenga
                    mainLayout.setBackgroundResource(R.drawable.purple_round_bgi);
                    String type=colleague.holidayType.toLowerCase(Locale.ROOT);
                    String holidayText;
                    // The first character keeps its original case and the rest is lowercased, so
                    // "VACACIONES" shows as "Vacaciones"; an already lowercase value stays
                    // lowercase.
                    holidayText = (colleague.holidayType.charAt(0))+type.substring(1);
                    //Si existe fecha puede incorporarse a trabajar
                    String nextWorkDay = colleague.nextWorkDay;
                    // nextWorkDay is split as year-month-day, so index 1 is the month and index 2
                    // the day; a value with fewer than three parts throws here.
                    if (nextWorkDay.length()>0)
                    {
                        //La fecha viene como año-mes-dia
                        String[] holiday = nextWorkDay.split("-");
                        String monthDay;
                        monthDay = formatHoliday(holiday[1],holiday[2]);
                        holidayText = holidayText+" "+getString(R.string.incoporate)+" "+monthDay;
                    }
                    observations_dia.setText(holidayText);
                    printLog("\n[Companeros] Es festivo, tipo " + colleague.holidayType);
                    observations_dia.setVisibility(View.VISIBLE);
                }
            }
            //Nombre a mostrar
            nombreText.setText(colleague.name);
            return convertView;
        }
    }// ColleagueAdapter

    // Gestionamos la respuesta tras pedir un token o tras pedir los datos de los trabajadores
    @Override
    public void onProcessFinish(String response, boolean ok_status, String messsage, String tipo_peticion) {

        printLog("\n[Companeros] devuelve resultado colegas " + response+" tipo_peticion="+tipo_peticion);

        // Photo download responses only need the rows redrawn so the freshly cached file is picked
        // up; they must return before reaching parseColleagues, which would otherwise treat them
        // as the colleague list.
        if (response.indexOf("descargando_foto_colega")>0 ||
                tipo_peticion.equalsIgnoreCase("GET_descargar_foto_colega"))
        {
            this.colleagueAdapter.notifyDataSetChanged();
            return;
        }

        //Si devuelve un RlToken
        //Guardarlo en CommonUtils.tokenWeb y abrir la url pendiente con el token al final
        if (response.indexOf("rltoken") > 0) {
            CommonUtils.tokenWeb = CommonUtils.extractValue("token", response);
            printLog("\n[Companeros] El token es " + CommonUtils.tokenWeb);
            //Si no hay url pendiente no abrimos nada
            if (pendingUrl == null || pendingUrl.length()<=0) {
                printLog("\n[Companeros] No habia url pendiente, no abrimos nada");
                return;
            }
            //Hacemos el intent
            printLog("\n[Companeros] La url es " + pendingUrl);
            // The token is appended with "&", which relies on pendingUrl already having a query
            // string, as every URL built in openPermissionsPage does.
            pendingUrl = pendingUrl + "&rltoken=" + CommonUtils.tokenWeb;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl));
            //Ya no queda nada pendiente
            pendingUrl = "";
            startActivity(intent);
            return;
        }

        //Devuelve los datos del trabajador
        if (tipo_peticion.equalsIgnoreCase("GET_obtener_datos_trabajador"))
        {
            printLog("\n[Companeros] "+"devuelve datos trabajador => resultado "+response);
            // Obtenemos el numero de telefono de la respuesta para poder llamar en nombre del usuario
            String phone = CommonUtils.extractValue("numero", response);
            printLog("\n[Companeros] El primer telefono es "+phone);

            CommonUtils.firstPhone = phone;
            return;
        }

        //Llamada realizada
        if (tipo_peticion.equalsIgnoreCase("GET_lanzar_llamada"))
        {
            printLog("\n[Companeros] El resultado de lanzar llamada es:" + "<"+response+">");
            //error=0 es correcto, si no mostramos msgerr
            if (CommonUtils.extractValue("error", response).equalsIgnoreCase("0"))
                Toast.makeText(this,getString(R.string.lbl_call_ok), Toast.LENGTH_LONG).show();
            else Toast.makeText(this,CommonUtils.extractValue("msgerr", response), Toast.LENGTH_LONG).show();

            return;
        }

        // Only the colleague list response reaches this point, so the loading dialog is dismissed
        // just when the list arrives, not on photo, token, phone or call replies.
        if (progressDialog!=null)
            progressDialog.dismiss();
        parseColleagues(response);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        finish();

        return null;
    }

    // Pedimos el token para abrir la url pendiente
    void requestToken()
    {
        printLog("\n[Companeros] obtener_rltoken()");
        // Pedimos el token
        ApiRequestTask task = new ApiRequestTask(this);
        task.callback = (this);

        task.execute(CommonUtils.getPrincipal(this), "", "token", (CommonUtils.getCookie(this)), "");
    }

    //Cargar los colegas se hace al comenzar la activity y al pulsar el refresh de la action bar
    void loadColleagues()
    {
        ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());

        task.callback = this;
        task.execute(CommonUtils.getPrincipal(this), CommonUtils.getUsername(this), "consultar_colegas", (CommonUtils.getCookie(this)), "");
        showProgress(getString(R.string.lbl_loading_colleagues));


        // El trabajador funciona como callback => obtener_datos_trabajador en onProcessFinish
        task = new ApiRequestTask(this.getApplicationContext());
        task.callback = this;

        task.execute(CommonUtils.getPrincipal(this), (CommonUtils.getUsername(this)), "obtener_datos_trabajador", CommonUtils.getCookie(this), "");
        printLog("\n[Companeros] "+"obtener_datos_trabajador pedimos");
    }

    // Abre la pagina de permisos
    private void onRefreshClick(View v)
    {
        openPermissionsPage();
    }

    /**
     * The permissions page URL depends on the app type and on security level 12; the page is only
     * opened once the token reply arrives.
     */
    void openPermissionsPage()
    {
        int app_type = CommonUtils.getCanal(this);
        int app_security = CommonUtils.getBd(this);
        if (app_type==0) {
            if (app_security == 12) {
                pendingUrl = "https://scgi.server.example/cgi-bin/telefacil2/fendevia?principal="+CommonUtils.getPrincipal(this)+"&accion=mostrar_permisos_tle";
            } else {
                pendingUrl = "https://cgi.server.example/cgi-bin/telefacil2/fendevia?principal="+CommonUtils.getPrincipal(this)+"&accion=mostrar_permisos_tle";
            }
        }
        else {
            if (app_security == 12) {
                pendingUrl = "https://scgi.server.example/cgi-bin/oficinaweb/fendevia?principal="+CommonUtils.getPrincipal(this)+"&accion=mostrar_permisos_tle";
            } else {
                pendingUrl = "https://cgi.server.example/cgi-bin/oficinaweb/fendevia?principal="+CommonUtils.getPrincipal(this)+"&accion=mostrar_permisos_tle";
            }
        }
        requestToken();
    }

    //Creamos el listado y obtenemos los items del menu de arriba
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colleague_list);
        //Pongo el titulo
        setTitle(R.string.lbl_colleagues);

        LinearLayout layout_fondo = findViewById(R.id.fondo_vivo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            layout_fondo.setVisibility(View.VISIBLE);
        }

        // Establecemos el adaptador del listado
        parsedColleagues = new ArrayList<>();
        listView = findViewById(R.id.listview_colleagues);
        if(listView!=null)
        {
            this.colleagueAdapter = new ColleagueAdapter(this,parsedColleagues);
            listView.setAdapter(this.colleagueAdapter);
        }
        else
        {
            printLog("\n[Companeros] El listado es nulo");
        }
        //Identificar el filtro por grupo
        groupSpinner = findViewById(R.id.groups_spinner);

        ActionBar bar = getSupportActionBar();
        if (bar != null && CommonUtils.isHomeUpEnabled(this))
            bar.setDisplayHomeAsUpEnabled(true);

        //Cargamos datos de colegas
        loadColleagues();
        //Panel principal
        contentPanel = findViewById(R.id.main_panel);

        summaryText = findViewById(R.id.summary_text);

        final Button refresh = findViewById(R.id.refresh_button);
        refresh.setOnClickListener(this::onRefreshClick);

        // Panel que solo ven los administradores sin compañeros
        adminPanel = findViewById(R.id.admin_panel);

        // Oculto hasta recibir los colegas
        adminPanel.setVisibility(View.GONE);

        // Registrar que entramos en este panel de compis
        Bundle bundle = new Bundle();

        bundle.putString("rol", CommonUtils.getRol(this));

        FirebaseAnalytics.getInstance(this.getApplicationContext()).logEvent("entra_companeros",bundle);

        }

    //Menu Action Bar recargar, buscar y lanzar chat
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_colleagues, menu);

        // Preparamos el icono de busqueda
        Drawable draw = menu.findItem(R.id.search_colleagues).getIcon();
        draw = DrawableCompat.wrap(draw);
        DrawableCompat.setTint(draw, Color.WHITE);

        menu.findItem(R.id.search_colleagues).setIcon(draw);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search_colleagues).getActionView();
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters; searchQuery is updated when the results are published.
                colleagueAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.refresh_list) {
            //Volvemos a cargar
            loadColleagues();
        }

        if (item.getItemId() == R.id.open_chat) {
            Intent comunicaciones = new Intent(this,Comunicaciones.class);
            startActivity(comunicaciones);
        }
        return super.onOptionsItemSelected(item);
    }
}// Companeros
