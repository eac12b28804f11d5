/*
 * Shows the user's cloud documents as a browsable list and runs every file operation as a server
 * request: pide_datos and the other actions start an ApiRequestTask, and its reply comes back to
 * onProcessFinish. That handler closes the waiting dialogs, then starts the second step of a
 * download, opens or signs a downloaded file, shows the server's error, or rebuilds the list
 * through parseFileList. Navigation is a stack in mFoldersList whose last key is the current
 * folder, kept in step with the display stacks mFolderNames and mEmpleadoNombres that feed the
 * path label. The row adapter reads the shared CommonUtils.ficherosList, or mFilteredFileList
 * while a search text is set. A row's edit icon stores the chosen item in the mSelected fields
 * before opening the context menu, while long press starts a multi-select mode that collects keys
 * for bulk delete or copy.
 */
package fendevia.dorsatia.es.relojlaboral;


import app.lorledor.Logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every ApiRequestTask started here sets its callback to this activity before execute, so all
 * replies arrive at the ServerCallback method onProcessFinish.
 */
public class Ficheros  extends BaseActivity implements ServerCallback {
    ListView mListView;
    /**
     * Rebuilt by parseFileList each time a listing arrives, and built in onCreate when the screen
     * starts from a search; its filter writes mFilteredFileList.
     */
    ArrayAdapter<FileEntry> mAdapter;
    /**
     * Shown by the adapter's getCount when the list it is counting is empty, hidden otherwise.
     */
    TextView emptyView;
    /**
     * Stack of folder keys (Dropbox path or cloud id) from the root down; the last one is the
     * current folder and the target of uploads, new folders, pastes and deletes, and an empty
     * stack means the root, sent as an empty string.
     */
    ArrayList<String> mFoldersList;
    /**
     * Display names for the path label, one per open folder plus, when a cloud is connected, the
     * root title at index 0, so index i here pairs with index i-1 in mFoldersList; a size of 1
     * tells getView the user is at the root.
     */
    ArrayList<String> mFolderNames;
    /**
     * Employee names kept in step with mFolderNames, with "" for the root, used by updatePathLabel
     * for admin folders whose name contains an @.
     */
    ArrayList<String> mEmpleadoNombres;
    /**
     * Result of the last filter pass; getCount, getView and the tap handler read it instead of the
     * full list whenever mBusqueda is not empty.
     */
    List<FileEntry> mFilteredFileList = new ArrayList<>();
    // Barra de progreso mientras se piden los datos
    ProgressDialog pDialog;

    TextView mRutaTextView;
    AlertDialog alertDialogNuevaCarpeta;
    AlertDialog alertDialogSubir;

    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT; photoTakeLauncher uploads from it
     * once the camera returns RESULT_OK.
     */
    Uri photoUri;
    String mCurrentPhotoPath;
    /**
     * Key of the item whose context menu is open, its path for Dropbox and its id for other
     * clouds, set by startEdit and sent by rename, delete, copy and sign.
     */
    String mSelectedName = "";
    /**
     * Comma-separated keys waiting to be pasted, set by the context menu's copy entry or by
     * copiar_fichero_seleccionado and sent by pegar_fichero.
     */
    String mClipboard="";
    /**
     * Display name of the context-menu item, used to prefill the rename field and as mPath when
     * signing.
     */
    String mSelectedTitle="";
    /**
     * Picks the context menu in onCreateContextMenu and decides whether delete asks for
     * confirmation first.
     */
    boolean mSelectedIsFolder=false;
    /**
     * Set when a signing download starts; the next successful download reply clears it and opens
     * FirmarDocumento instead of a viewer.
     */
    boolean firmar_pendiente=false;
    /**
     * Current folder key at the moment signing started, or empty at the root, passed on to
     * FirmarDocumento as carpeta_padre.
     */
    String firmar_carpeta_padre="";


    // Identificador del proyecto en Google
    private static final String CLIENT_ID="YOUR_GOOGLE_CLIENT_ID";
    /**
     * Each provider URL ends in state=, so the sign_ methods only append the state value; the
     * Google URL is split in two because its scope parameters must follow the state.
     */
    private static final String URI_DROPBOX="https://www.dropbox.com/oauth2/authorize?response_type=code&token_access_type=offline&client_id=YOUR_DROPBOX_APP_KEY&redirect_uri=https%3A%2F%2Fsync.example%2Fcgi-bin%2Fsync%2Fsync_drive_callback&state=";
    private static final String URI_BASE_FIRMAR="https://accounts.google.com/o/oauth2/v2/auth/oauthchooseaccount?redirect_uri=https%3A%2F%2Fsync.example%2Fcgi-bin%2Fsync%2Fsync_drive_callback&response_type=code&client_id="+CLIENT_ID+"&state=";
    private static final String URI_FIN_FIRMAR="&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.file%20https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email&access_type=offline&approval_prompt=force&flowName=GeneralOAuthFlow";
    /**
     * Download location and header taken from the first download reply, sent back unchanged in the
     * descargar_fichero request.
     */
    String dropbox_url;
    /**
     * Keys of the rows ticked in selection mode, the path or the id when the path is empty, in
     * tick order; joined with commas for bulk delete or copy and cleared after either.
     */
    ArrayList<String> mIdSeleccionados;
    Button mBorrarSeleccionBoton;
    TextView mContadorElementosSeleccionados;
    LinearLayout layoutAcciones;
    String dropbox_header;
    /**
     * Cloud kind read from listing and download replies; "dropbox" makes item keys paths and
     * download requests POST, any other value uses ids and GET.
     */
    String tipo_nube;
    ActivityResultLauncher<Intent> saveFolderLauncher;
    /**
     * Current search text; non-empty makes the adapter and the tap handler work on
     * mFilteredFileList. Taps and long presses reset it to empty.
     */
    String mBusqueda="";
    /**
     * Selection mode: rows show checkboxes, taps are ignored and the delete and copy bar is
     * visible. Toggled by long press and the selectAll item, turned off on navigating up, after a
     * delete reply and after copying.
     */
    boolean editando=false;
    /**
     * Lets onResume skip its reload on the first resume, which comes straight after onCreate.
     */
    boolean primera_vez_onresume=true;

    LinearLayout layoutTotal;

    SearchView mSearchView;

    int attachPosition = -1;



    /**
     * Uploads a document picked through ACTION_GET_CONTENT into the current folder; the content
     * URI string goes in the slot other requests use for the password, and the message dialog
     * stays up until the reply reaches onProcessFinish.
     */
    ActivityResultLauncher<Intent> attachFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Uri uri = null;
                    Intent data = result.getData();
                    if (data != null) {
                        uri = data.getData();

                    }
                    if (uri != null) {
                        Logger.printLog("\n[Ficheros] llega al resultado de fichero nombre fichero :" + getFileName(uri));


                        // An empty id uploads to the root.
                        String id = "";
                        if (!mFoldersList.isEmpty())
                            id = mFoldersList.get(mFoldersList.size() - 1);

                        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
                        mApiRequestTask.callback = this;
                        mApiRequestTask.execute(
                                CommonUtils.getUsername(this),
                                uri.toString(),
                                "subir_fichero",
                                CommonUtils.getCookie(this),
                                id
                        );
                        showMessageDialog("Subiendo fichero");

                    }
                }
            }
    );

    /**
     * The photo is uploaded from the URI that takePhoto stored, into the current folder as attachFileLauncher does.
     */
    ActivityResultLauncher<Intent> photoTakeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Logger.printLog("\n[Ficheros] llega aquiii current path " + mCurrentPhotoPath);

                    ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
                    mApiRequestTask.callback = this;
                    mApiRequestTask.execute(
                            CommonUtils.getUsername(this),
                            photoUri.toString(),
                            "subir_fichero",
                            CommonUtils.getCookie(this),
                            mFoldersList.isEmpty() ? "" : mFoldersList.get(mFoldersList.size() - 1)
                    );

                }
            }
    );


    /**
     * Prefers the provider's display name for content URIs and otherwise takes the text after the
     * last slash of the path, so a path ending in /docs/informe.pdf gives informe.pdf and a path
     * with no slash is returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex gives -1 when the provider has no display name column, which
                    // leaves result null for the path fallback below.
                    if (columnIndex >= 0)
                        result = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Replaces the shared list CommonUtils.ficherosList with the "fichero" elements of the reply
     * and puts a new adapter on the list. tipo_nube is read here, and later code uses it to choose
     * between Dropbox paths and cloud ids. The flags firmado and editable are true only for the
     * value "t", in either case.
     */
    void parseFileList(String texto_respuesta) {
        Logger.printLog("\n[Ficheros] leer_ficheros <" + texto_respuesta + ">");

        XmlParser saxXmlParser = new XmlParser();
        Document doc = saxXmlParser.parse(texto_respuesta);
        // An empty or unparseable reply returns before the shared list is replaced, so the
        // previous listing stays on screen.
        if (texto_respuesta.isEmpty())
            return;

        if (doc == null)
            return;

        NodeList nodeList = doc.getElementsByTagName("fichero");
        // Read from the raw reply text rather than the parsed document, so it is whatever
        // extractValue finds for that tag anywhere in the reply.
        tipo_nube = CommonUtils.extractValue("tipo_nube", texto_respuesta);

        // A new list object replaces the shared one instead of clearing it, so an adapter built on
        // the old list keeps showing the old entries until a new adapter is set below.
        CommonUtils.ficherosList = new ArrayList<>();
        for(int i=0;i<nodeList.getLength();i++){
            FileEntry tmp_fichero = new FileEntry();
            Element element = (Element) nodeList.item(i);

            tmp_fichero.mimeType= saxXmlParser.getTag(element, "mimetype");
            tmp_fichero.name= saxXmlParser.getTag(element, "nombre");
            tmp_fichero.id_archivo = saxXmlParser.getTag(element, "id");
            tmp_fichero.path = saxXmlParser.getTag(element, "path_display");
            tmp_fichero.created_date=saxXmlParser.getTag(element,"creado");
            tmp_fichero.nombre_admin=saxXmlParser.getTag(element,"nombre_empleado");
            tmp_fichero.firmado= saxXmlParser.getTag(element, "firmado").equalsIgnoreCase("t");
            tmp_fichero.editable= saxXmlParser.getTag(element, "editable").equalsIgnoreCase("t");
            CommonUtils.ficherosList.add(tmp_fichero);

        }

        // A new adapter is needed rather than notifyDataSetChanged because the adapter holds its
        // own reference to the list it was built on.
        if (mListView!=null) {
            mAdapter = new FileListAdapter(this, CommonUtils.ficherosList);
            mListView.setAdapter(mAdapter);
        }
        else
            Logger.printLog("\n[Ficheros] El listado es nulo");

        Logger.printLog("\n[Ficheros] DESPUES DE LEER " + CommonUtils.ficherosList.size());
        // Establecemos que es lo que se va a mostrar, si la rejilla de datos o el icono de miniatura
        updateViewVisibility();


    }

    /**
     * Asks the server for the contents of a folder, or for a file download. With sumar, a
     * non-empty uuid is pushed onto mFoldersList, which makes it the current folder. Passing ""
     * means the root. For example, ("a b", false, true) sends "a%20b&accion=descargar" and leaves
     * the folder stack as it is. A modal progress dialog stays up until onProcessFinish closes
     * it.
     */
    void pide_datos(String uuid, boolean sumar, boolean descargar) {
        Logger.printLog("\n[Ficheros] pedir_datos(" + uuid + ")");
        if (!uuid.isEmpty() && sumar)
            mFoldersList.add(uuid);
        String datos;
        if (descargar)
            datos = Uri.encode(uuid) + "&accion=descargar";
        else
            datos = Uri.encode(uuid) + "&accion=ver";
        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
        mApiRequestTask.callback = this;
        mApiRequestTask.execute(
                CommonUtils.getUsername(this),
                CommonUtils.getContrasena(this),
                "obtener_documentos",
                CommonUtils.getCookie(this),
                datos
        );


        // A new dialog replaces the field on each call; onProcessFinish cancels whichever one the
        // field holds when a reply arrives.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.conexion));
        pDialog.setCancelable(false);
        pDialog.show();

    }


    /**
     * Opens a downloaded file in another app chosen by its MIME type; the intent carries the
     * file's URI plus the flags below, and a toast is shown when no app can handle it.
     */
    void abreFichero(String nombre_fichero, String tipo_fichero) {
        Logger.printLog("\n[Ficheros] visualizamos el fichero nombre_fichero:" + nombre_fichero);

        File fichero = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/" + nombre_fichero);
        Uri pdf;
        // From API level N the URI comes from the FileProvider for cache/temporal/<name>, since
        // file URIs may not be passed to other apps there; older levels point a file URI at the
        // same name in the public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File temporal = new File(this.getCacheDir(), "temporal");
            File f2 = new File(temporal, nombre_fichero);
            pdf = FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()),
                    "es.dorsatia.fendevia.provider", f2);
        } else {
            pdf = Uri.fromFile(fichero);
        }

        Logger.printLog("\n[Ficheros] tipo_fichero: " + tipo_fichero);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdf, tipo_fichero);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Grants the viewer read access to the FileProvider URI; NO_HISTORY drops the viewer from
        // the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * One row of a folder listing as parseFileList fills it. Where path is non-empty it is the
     * item's key in place of id_archivo for selection, navigation and downloads; mimeType may be
     * the Drive folder type, "folder", "file" (the type then comes from the extension) or a real
     * MIME type.
     */
    public static class FileEntry {
        String name;
        String mimeType;
        String id_archivo;
        boolean firmado;
        boolean editable;
        String path;
        String nombre_admin;
        String created_date;
    }

    // Creamos el adaptador para mostrar los ficheros

    public class FileListAdapter extends ArrayAdapter<FileEntry> implements Filterable {

        private final Context context;
        private final List<FileEntry>             files;
        /**
         * Keeps its own reference to the list it was built on; getCount and the filter read this
         * list rather than CommonUtils.ficherosList.
         */
        public FileListAdapter(Context context, ArrayList<FileEntry> files) {
            super(context, 0, files);
            this.context = context;
            this.files=files;

        }




        /**
         * Counts whichever list getView will index, the filtered one while a search text is set,
         * and shows or hides the empty view as a side effect; a search that matches nothing
         * returns 0 and shows the empty message even when the folder has files.
         */
        @Override
        public int getCount() {
            if (!mBusqueda.isEmpty()) {
                if (!mFilteredFileList.isEmpty())
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);
                return mFilteredFileList.size();

            }else {
                if (!files.isEmpty())
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);
                return files.size();
            }
        }


        /**
         * A new filter is built on each call, so each change of the search text runs its own
         * filter.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Logger.printLog("\n[Ficheros] Esta en la funcion de filtro <" + constraint.toString() + ">");
                    FilterResults results = new FilterResults();



                    // An empty text passes the whole list through, and publishResults then stores
                    // that list as mFilteredFileList.
                    if (constraint.length() == 0) {
                        results.count = files.size();
                        results.values = files;
                    } else {
                        List<FileEntry> filteredList = new ArrayList<>();
                        String filterPattern = constraint.toString().toLowerCase();
                        for (FileEntry fichero : files) {
                            String nombre=fichero.name.toLowerCase(Locale.ROOT);
                            // For admins, entries whose name contains an @ are matched on their
                            // employee name instead, and one whose employee name is null never
                            // matches. For example, with the text "ana" an entry called Ana.PDF
                            // matches on its name, while an admin's entry x@y matches only if its
                            // employee name contains "ana".
                            if (CommonUtils.getRol(context).equalsIgnoreCase("admin") && nombre.contains("@")) {
                                nombre=fichero.nombre_admin;
                                if (nombre!=null)
                                    nombre=nombre.toLowerCase(Locale.ROOT);
                            }
                            Logger.printLog("\n[Ficheros] El nombre es " + nombre);
                                if (nombre!=null)
                                if (nombre.contains(filterPattern.toLowerCase(Locale.ROOT))) {
                                    filteredList.add(fichero);
                                }

                        }
                        results.count = filteredList.size();
                        results.values = filteredList;
                    }

                    return results;
                }

                // Runs on the UI thread after filtering; the stored list is either the adapter's
                // own list or a new one, and notifyDataSetChanged makes getCount and getView read
                // it.
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mFilteredFileList = (List<FileEntry>) results.values;
                    Logger.printLog("\n[Ficheros] Notificamos que los datos han cambiado");
                    notifyDataSetChanged();
                }
            };
        }








        /**
         * Runs on a row checkbox click, including the simulated click from a long press. The
         * checked state decides whether the row's key is added or removed, and the row (the
         * checkbox's parent) turns grey while checked. The counter text and the delete and copy
         * buttons follow the resulting count, and zero clears the text and greys out and disables
         * both buttons.
         */
        private void updateContador (CheckBox item, FileEntry fichero, View v){
            View v1=(View) v.getParent();
            if (item.isChecked()){
                v1.setBackgroundColor(Color.LTGRAY);
                if (!fichero.path.isEmpty())
                    mIdSeleccionados.add(fichero.path);
                else
                    mIdSeleccionados.add(fichero.id_archivo);
            }else{
                v1.setBackgroundColor(Color.TRANSPARENT);
                // Unchecking removes entries that match the key added above, path or id.
                for (int i=0; i<mIdSeleccionados.size();i++){
                    if (mIdSeleccionados.get(i).equalsIgnoreCase(!fichero.path.isEmpty() ? fichero.path : fichero.id_archivo))
                        mIdSeleccionados.remove(i);
                }
            }
            if (!mIdSeleccionados.isEmpty()) {
                // The plural resource gets the count both to pick its form and as its format
                // argument, so 1 and 3 give the singular and plural texts with that number.
                String texto_avisos=Ficheros.this.getResources().getQuantityString(R.plurals.fichero_seleccionado,
                        mIdSeleccionados.size(),
                        mIdSeleccionados.size());
                mContadorElementosSeleccionados.setText(texto_avisos);
                mBorrarSeleccionBoton.setEnabled(true);
                mBorrarSeleccionBoton.setBackgroundColor(Color.RED);
                mCopiarSeleccionBoton.setEnabled(true);
                mCopiarSeleccionBoton.setBackgroundColor(ContextCompat.getColor(context, R.color.azul));
            }      else {
                mContadorElementosSeleccionados.setText("");
                mBorrarSeleccionBoton.setEnabled(false);
                mBorrarSeleccionBoton.setBackgroundColor(Color.LTGRAY);
                mCopiarSeleccionBoton.setEnabled(false);
                mCopiarSeleccionBoton.setBackgroundColor(Color.LTGRAY);
            }
        }

        /**
         * Records the item for the context menu before opening it, because onCreateContextMenu and
         * onContextItemSelected read only these fields; the key follows tipo_nube, the path for
         * Dropbox and the id otherwise.
         */
        private void startEdit(FileEntry fichero, View v){
            Logger.printLog("\n[Ficheros] quiere editar el fichero");
            if (tipo_nube.equalsIgnoreCase("dropbox"))
                mSelectedName=fichero.path;
            else
                mSelectedName = fichero.id_archivo;
            // Either the Drive folder type or the plain "folder" type marks a folder; the same
            // two-way test appears in is_editable, getView and the tap handler.
            if (fichero.mimeType.equalsIgnoreCase("application/vnd.google-apps.folder") || fichero.mimeType.equalsIgnoreCase("folder")) {
                mSelectedIsFolder = true;

            } else
                mSelectedIsFolder=false;
            mSelectedTitle=fichero.name;

            v.showContextMenu();
        }

        /**
         * Decides whether a row shows its edit icon. A user who can sign gets it on every file but
         * not on folders, and a user allowed to modify the cloud also gets it on entries flagged
         * editable, folders included. A folder flagged editable shows it only with canModifyCloud,
         * and a file not flagged editable shows it only with CommonUtils.puedeFirmar.
         */
        boolean is_editable(FileEntry fichero){
            boolean res = false;
            boolean es_carpeta=false;
            if (fichero.mimeType.equalsIgnoreCase("application/vnd.google-apps.folder") || fichero.mimeType.equalsIgnoreCase("folder")) {
                es_carpeta = true;
            }
            if (canModifyCloud){
                if (CommonUtils.puedeFirmar && !es_carpeta )
                    return true;
                if ( fichero.editable)
                    return true;
            }else {
                if (CommonUtils.puedeFirmar && !es_carpeta)
                    return true;
            }
            return res;

        }


        /**
         * Binds one row: the entry comes from the same list getCount counted, the icon follows the
         * MIME type, and the date shows only when present. Listeners are set again on every bind
         * because rows are recycled and the entry each one captures changes.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater  inflater = LayoutInflater.from(this.context);
                convertView = inflater.inflate(R.layout.item_file, parent, false);
            }

            // Obtener el elemento en la posición actual
            FileEntry file ;
            // Must match getCount's choice of list, or the position could point past the end of
            // the list used here.
            if (!mBusqueda.isEmpty())
                file= mFilteredFileList.get(position);
            else
                file = files.get(position);

            // Configurar la vista para este elemento
            ImageView imageView = convertView.findViewById(R.id.imageView);

            String mime_type=file.mimeType;
            // Entries typed "file" take their type from the text after the last dot: "scan.v2.PNG"
            // gives PNG and image/png, and a name without a dot is passed whole, which gives the
            // generic document icon unless the whole name equals a known extension.
            if (mime_type.equalsIgnoreCase("file")){
                int pos_search = file.name.lastIndexOf(".");
                mime_type=mimeTypeFor(file.name.substring(pos_search+1));
            }

            CheckBox mCheckBox= convertView.findViewById(R.id.checkBox);
            // Checkbox visibility follows selection mode at bind time, so a change of editando
            // shows on screen only after notifyDataSetChanged.
            if (editando)
                mCheckBox.setVisibility(View.VISIBLE);
            else
                mCheckBox.setVisibility(View.GONE);
            mCheckBox.setOnClickListener(view->{
                updateContador(mCheckBox, file, view);
            });


            // Fecha de creación del documento
            TextView subtitleTextView = convertView.findViewById(R.id.subtitleTextView);
            subtitleTextView.setVisibility(View.GONE);

            // Icono según el tipo de fichero
            if (!mime_type.equalsIgnoreCase("application/vnd.google-apps.folder") && !mime_type.equalsIgnoreCase("folder")) {
                // Types are compared ignoring case; image/jpg and image/tif, as mimeTypeFor
                // returns them, are among those tested, and any type not tested here, including
                // application/msword and application/octet-stream, gets the generic document icon.
                if (mime_type.equalsIgnoreCase("image/jpg") || mime_type.equalsIgnoreCase("image/jpeg")) {
                    imageView.setImageResource(R.mipmap.jpg);
                } else {
                    if (mime_type.equalsIgnoreCase("image/tif") || mime_type.equalsIgnoreCase("image/tiff")) {
                        imageView.setImageResource(R.mipmap.tiff);
                    } else {
                        if (mime_type.equalsIgnoreCase("image/png")) {
                            imageView.setImageResource(R.mipmap.png);
                        } else {
                            if (mime_type.equalsIgnoreCase("application/pdf")) {
                                imageView.setImageResource(R.mipmap.pdf);
                            } else
                                if (mime_type.equalsIgnoreCase("text/plain")){
                                    imageView.setImageResource(R.mipmap.txt);
                                }
                            else {
                                        imageView.setImageResource(R.mipmap.docs);
                                }
                            }
                        }
                    }
            }else
                imageView.setImageResource(R.drawable.baseline_folder_24);

            // Rellenamos la fecha del documento
            if (!file.created_date.isEmpty()){
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleTextView.setText(file.created_date);
            }

            TextView textView = convertView.findViewById(R.id.textView);
            // Icono que abre el menú contextual de edición
            ImageView mImageButton = convertView.findViewById(R.id.editarImageButton);
            // Registering the icon is what lets startEdit's showContextMenu call open a menu; the
            // menu's contents are chosen in onCreateContextMenu.
            Ficheros.this.registerForContextMenu(mImageButton);

            String nombre_usuario;
            // Only an admin at the root, where mFolderNames holds just the root title, sees
            // entries named with an @ as employees: the label becomes the employee name, or the
            // logged-in user's own name for their own entry, and the icon becomes that person's
            // photo.
            if (CommonUtils.getRol(context).equalsIgnoreCase("admin") && file.name.contains("@") && mFolderNames.size()==1 ){
                nombre_usuario = file.nombre_admin;
                if (nombre_usuario==null && file.name.contains("@"))
                    if (file.name.equalsIgnoreCase(CommonUtils.getUsername(context)))
                        nombre_usuario=CommonUtils.nombreUsuario;
                File file1;
                // The logged-in user's photo comes from CommonUtils by their user index; other
                // employees' photos are looked up in the app's files directory under the entry
                // name, and a generic user icon is used when the file does not exist.
                if (file.name.equalsIgnoreCase(CommonUtils.getUsername(context))) {
                    int indexUsuario=CommonUtils.usuarioIndex;
                    // Determina la posicion del usuario logado
                    file1=CommonUtils.getFotoFile(context, indexUsuario);
                }
                else
                    file1=new File(Ficheros.this.getFilesDir().getAbsolutePath() + File.separator + file.name);

                // The photo is scaled to an 80 dp square and rounded with a radius of half its
                // side; at density 2.0 that is 160 by 160 pixels with a radius of 80.
                int icon_width=80;
                float scale=Ficheros.this.getResources().getDisplayMetrics().density;
                if (file1.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A file that exists but does not decode leaves the type icon in place.
                    Bitmap myBitmap=BitmapFactory.decodeFile(file1.getAbsolutePath(), options);
                    if (myBitmap!=null) {
                        myBitmap = Bitmap.createScaledBitmap(myBitmap, (int) (icon_width * scale), (int) (icon_width * scale), true);
                        myBitmap = CommonUtils.redondear(myBitmap, (int) (40 * scale));
                        imageView.setImageBitmap(myBitmap);
                    }
                }else {
                    imageView.setImageResource(R.drawable.onlyuser);
                }
            }else {
                // Rows that are not employees show their own name; the edit icon hidden here is
                // shown again below if is_editable allows it.
                mImageButton.setVisibility(View.GONE);
                nombre_usuario="";
            }

            Logger.printLog("\n[Ficheros] puede_firmar " + CommonUtils.puedeFirmar + "  editable " + file.editable +
                    "  editando " + editando + "  puede modificar cloud " + canModifyCloud +
                    " rol " +  CommonUtils.getRol(Ficheros.this).equalsIgnoreCase("admin"));
            // This sets the edit icon's final visibility for every row, employee rows included.
            boolean editable = is_editable(file);
            if (editable){
                mImageButton.setVisibility(View.VISIBLE);
                mImageButton.setOnClickListener(view->{
                    startEdit(file, view);
                });
            }else
                mImageButton.setVisibility(View.GONE);
            Logger.printLog("\n[Ficheros] real " + nombre_usuario + "  nombre " + file.name + ">");
            // A null or empty display name, such as an employee with no name on record, falls back
            // to the raw entry name.
            if (nombre_usuario==null || nombre_usuario.isEmpty())
                textView.setText(file.name);
            else
                textView.setText(nombre_usuario);

            return convertView;

        }
    }




    /**
     * Request codes for the camera permission asked for in takePhoto and for the storage write
     * permission asked for after a sin_permiso download error.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_WRITE_PERMISSION = 68;

    Button mPegarSeleccion;


    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory for the
     * camera to write into. The name is JPEG_ plus a yyyyMMdd_HHmmss stamp and an underscore, then
     * the random digits createTempFile adds. The path is kept in mCurrentPhotoPath, while the
     * upload uses the FileProvider URI built from the returned file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new   SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir  = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        Logger.printLog("\n[Ficheros] current photo path " + mCurrentPhotoPath );
        return image;
    }


    /**
     * Reuses the new-folder layout with a different title and button text and the field prefilled
     * with mSelectedTitle. It shares alertDialogNuevaCarpeta with the new-folder dialog, so an
     * open dialog of either kind is dismissed first, and renameItem and cancelRename close
     * whichever one the field holds.
     */
    void showRenameDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout_root = inflater.inflate(R.layout.dialog_nueva_carpeta,
                    findViewById(R.id.layout_root));

            TextView mTituloTextView=layout_root.findViewById(R.id.tituloTextView);
            mTituloTextView.setText(getString(R.string.cambiar_nombre_elemento));
            EditText editText = layout_root.findViewById(R.id.nombreCarpetaEditText);
            editText.setText(mSelectedTitle);
            Button cancelarButton = layout_root.findViewById(R.id.cancelarButton);
            cancelarButton.setOnClickListener(this::cancelRename);

            Button crearCarpetaButton = layout_root.findViewById(R.id.crearCarpetaButton);
            crearCarpetaButton.setText(getString(R.string.cambiar_nombre));
            crearCarpetaButton.setOnClickListener(view -> renameItem(editText, view));

            AlertDialog.Builder alertDialogBuilderUserInput =
                    new AlertDialog.Builder(this);

            alertDialogBuilderUserInput.setView(layout_root);
            if (alertDialogNuevaCarpeta != null)
                alertDialogNuevaCarpeta.dismiss();
            alertDialogNuevaCarpeta = alertDialogBuilderUserInput.create();

            alertDialogNuevaCarpeta.show();
        }else
            Logger.printLog("\n[Ficheros] Layout null");

    }


    /**
     * The create button hands the text field to create_new_folder, which sends the request and
     * closes this dialog.
     */
    void showNewFolderDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout_root = inflater.inflate(R.layout.dialog_nueva_carpeta,
                    findViewById(R.id.layout_root));
            EditText editText = layout_root.findViewById(R.id.nombreCarpetaEditText);
            Button cancelarButton = layout_root.findViewById(R.id.cancelarButton);
            cancelarButton.setOnClickListener(this::cancel_new_folder);

            Button crearCarpetaButton = layout_root.findViewById(R.id.crearCarpetaButton);
            crearCarpetaButton.setOnClickListener(view -> create_new_folder(editText, view));

            AlertDialog.Builder alertDialogBuilderUserInput =
                    new AlertDialog.Builder(this);

            alertDialogBuilderUserInput.setView(layout_root);
            if (alertDialogNuevaCarpeta != null)
                alertDialogNuevaCarpeta.dismiss();
            alertDialogNuevaCarpeta = alertDialogBuilderUserInput.create();

            alertDialogNuevaCarpeta.show();
        } else
            Logger.printLog("\n[Ficheros] Layout null");
    }

    /**
     * Offers two upload sources, a picked document or a new photo; each button handler dismisses
     * this dialog before leaving the screen.
     */
    void showUploadDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View layout_root = inflater.inflate(R.layout.dialog_subir_opciones,
                    findViewById(R.id.layout_root));
            Button button_subir_documento = layout_root.findViewById(R.id.subir_documento_button);
            button_subir_documento.setText(R.string.subir_documento);
            button_subir_documento.setOnClickListener(this::attach_new_object);

            Button button_subir_foto = layout_root.findViewById(R.id.hacer_foto_button);
            button_subir_foto.setText(R.string.subir_foto);
            button_subir_foto.setOnClickListener(this::subir_photo);


            AlertDialog.Builder alertDialogBuilderUserInput =
                    new AlertDialog.Builder(this);

            alertDialogBuilderUserInput.setView(layout_root);
            if (alertDialogSubir != null)
                alertDialogSubir.dismiss();
            alertDialogSubir = alertDialogBuilderUserInput.create();

            alertDialogSubir.show();
        } else
            Logger.printLog("\n[Ficheros] Layout null");
    }

    private void attach_new_object(View view) {
        if (alertDialogSubir != null)
            if (alertDialogSubir.isShowing())
                    alertDialogSubir.dismiss();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        attachFileLauncher.launch(intent);
        Logger.printLog("\n[Ficheros] El adjunto que va a poner es "  + attachPosition );
    }

    private void subir_photo(View view) {
        takePhoto();
    }

    /**
     * Sends the new folder's name and the current folder id, both URL-encoded, with an empty id at
     * the root; for example the name Mis facturas at the root gives
     * idcarpeta=&accion=nueva_carpeta&nombrecarpeta=Mis%20facturas.
     */
    private void create_new_folder(EditText editText, View view) {
        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
        mApiRequestTask.callback = this;
        String folderId = "";
                if (!mFoldersList.isEmpty())
                    folderId= mFoldersList.get(mFoldersList.size()-1);
        String mensaje = "idcarpeta=" + Uri.encode(folderId) +  "&accion=nueva_carpeta"
                + "&nombrecarpeta=" +
                Uri.encode(editText.getText().toString());

        mApiRequestTask.execute(
            CommonUtils.getUsername(this),
                CommonUtils.getContrasena(this),
                "crear_carpeta",
                CommonUtils.getCookie(this),
                mensaje
        );

        // The dialog closes before the reply arrives; the message dialog opened next is closed by
        // onProcessFinish.
        alertDialogNuevaCarpeta.dismiss();
        showMessageDialog(getString(R.string.creando_carpeta));

    }

    /**
     * Sends the current folder id, the selected item's key and the new name under the
     * copiar_fichero request type with accion=cambiar_nombre, so onProcessFinish treats the reply
     * like a paste reply.
     */
    private void renameItem(EditText editText, View view) {
        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
        mApiRequestTask.callback = this;
        String folderId = "";
        if (mFoldersList!=null)
            if (!mFoldersList.isEmpty())
                folderId= mFoldersList.get(mFoldersList.size()-1);
        String mensaje = "idcarpeta=" + Uri.encode(folderId) +  "&accion=cambiar_nombre"
                + "&nombrecarpeta=" + Uri.encode(mSelectedName)
                + "&nuevonombre=" +
                Uri.encode(editText.getText().toString());
        Logger.printLog("\n[Ficheros] adicional " + mensaje);
        mApiRequestTask.execute(
                CommonUtils.getUsername(this),
                CommonUtils.getContrasena(this),
                "copiar_fichero",
                CommonUtils.getCookie(this),
                mensaje
        );

        // The paste button is hidden, but mClipboard keeps its keys.
        mPegarSeleccion.setVisibility(View.GONE);


        showMessageDialog(getString(R.string.cambiar_nombre_en_proceso));
        alertDialogNuevaCarpeta.dismiss();


    }

    private void cancelRename(View view) {
        alertDialogNuevaCarpeta.dismiss();
    }


    private void cancel_new_folder(View view) {
        alertDialogNuevaCarpeta.dismiss();
    }


    /**
     * Read in onCreate from the login preference puede_modificar_cloud; it widens is_editable and
     * selects the fuller context menus.
     */
    boolean canModifyCloud;

    /**
     * Builds the breadcrumb from mFolderNames, skipping the root title at index 0 and joining the
     * rest with " > ", so the label is hidden at the root. For an admin, a folder name with an @
     * is replaced by its mEmpleadoNombres entry, or by the user's own name for their own folder.
     * For example [root, a@b, Nominas] with employee name E1 gives "E1 > Nominas".
     */
    void updatePathLabel(){
        StringBuilder mRutaStringBuilder = new StringBuilder();
        if (mFolderNames != null && mFolderNames.size()>1) {
            for (int i = 1; i < mFolderNames.size(); i++) {
                // En caso de no ser el primer elemento de la lista añadimos la marca > para que se visualice la ruta de directorios
                if (i > 1)
                    mRutaStringBuilder.append(" > ");

                if (CommonUtils.getRol(this).equalsIgnoreCase("admin") && mFolderNames.get(i).contains("@"))
                {
                    String nombre_usuario = null;
                    if (!mEmpleadoNombres.get(i).isEmpty())
                        nombre_usuario = mEmpleadoNombres.get(i);
                    if (nombre_usuario == null && mFolderNames.get(i).equalsIgnoreCase(CommonUtils.getUsername(this)))
                        nombre_usuario = CommonUtils.nombreUsuario;

                    if (nombre_usuario != null && !nombre_usuario.isEmpty())
                        mRutaStringBuilder.append(nombre_usuario);
                    else
                        mRutaStringBuilder.append(mFolderNames.get(i));
                } else
                    mRutaStringBuilder.append(mFolderNames.get(i));
            }
        }


        if (mRutaStringBuilder.length()==0){

            mRutaTextView.setVisibility(View.GONE);
        }else {
            mRutaTextView.setVisibility(View.VISIBLE);
            mRutaTextView.setText(mRutaStringBuilder.toString());

        }
    }

    /**
     * Users with a cloud, whose folder onCreate asks for, and admins see the file list. Everyone
     * else sees the help on connecting a cloud.
     */
    void updateViewVisibility(){
        LinearLayout mRecyclerView=findViewById(R.id.layoutMostrandoFicheros);

        LinearLayout mImagenesFirmaLinearLayout=findViewById(R.id.visualizacion_imagenes);
        if (CommonUtils.tieneNube(this) > 0 || CommonUtils.getRol(this).equalsIgnoreCase("admin")){
            mRecyclerView.setVisibility(View.VISIBLE);
            mImagenesFirmaLinearLayout.setVisibility(View.GONE);
        }
        else{
            mRecyclerView.setVisibility(View.GONE);
            mImagenesFirmaLinearLayout.setVisibility(View.VISIBLE);
        }
        // Called here so that each listing refresh also refreshes the breadcrumb.
        updatePathLabel();
    }


    /**
     * Sets up the screen and the first request. A search intent keeps the previous
     * CommonUtils.ficherosList and filters it locally instead of asking the server; otherwise the
     * shared list is cleared and the root is loaded, but only for users with a cloud. The folder
     * stacks, selection list and action buttons are created here, and the tap and long-press
     * handlers use them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sync_layout);

        setTitle(R.string.ti_misdocumentos);

        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            LinearLayout linearLayoutTop=findViewById(R.id.linearLayoutTop);
            linearLayoutTop.setVisibility(View.VISIBLE);
        }

        canModifyCloud = prefs.getBoolean("puede_modificar_cloud", false);

        Logger.printLog("\n[Ficheros] onCreate() tiene_nube " + CommonUtils.tieneNube(this) + "  puede_modificar_cloud:" + canModifyCloud);


        // Se activa el boton de ir hacia atras
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (CommonUtils.isHomeUpEnabled(this))
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Permite mostrar la video ayuda
        WebView mWebView=findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        // JavaScript and a Chrome client are needed for the embedded help video page loaded below
        // to play.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        mWebView.loadUrl("https://www.youtube.com/embed/SrL-Ty8SP2o?autoplay=1&vq=small");
        mWebView.setWebChromeClient(new WebChromeClient());


        layoutTotal=findViewById(R.id.layout_total);

        ImageButton vozImageButton=findViewById(R.id.vozImageButton);
        // Each provider button opens that provider's authorization page; the redirect goes to the
        // server address in the URL, not back to this activity.
        vozImageButton.setOnClickListener(this::sign_google);

        ImageButton dropboxImageButton=findViewById(R.id.dropboxImageButton);
        dropboxImageButton.setOnClickListener(this::sign_dropbox);

        ImageButton onedriveImageButton=findViewById(R.id.onedriveImageButton);
        onedriveImageButton.setOnClickListener(this::sign_onedrive);


        mRutaTextView =findViewById(R.id.rutaTextView);

        emptyView=findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        // Obtenemos la intención de donde procede, que en caso de ser una busqueda sera la acción ACTION_SEARCH.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            mBusqueda = getIntent().getStringExtra(SearchManager.QUERY);
            Logger.printLog("\n[Ficheros] PASA POR AQUI SEARCH query:" + mBusqueda);
        }


        // Only a start that is not a search clears the shared list; a search start keeps it so the
        // filter below has entries to search.
        if (mBusqueda.isEmpty())
            CommonUtils.ficherosList = new ArrayList<>();

        mListView =findViewById(R.id.lista_ficheros);
        mListView.setOnItemLongClickListener(this::onItemLongPress);

        // A tap on a folder descends into it and a tap on a file downloads it; in selection mode
        // taps are ignored and the checkboxes take the input.
        mListView.setOnItemClickListener((adapterView, view, position, id_fila) -> {
            FileEntry selectedFile;
            if (!mBusqueda.isEmpty())
                selectedFile= mFilteredFileList.get(position);
            else
                selectedFile=CommonUtils.ficherosList.get(position);
            // The entry is taken from the list on screen before the search text is cleared, so the
            // next listing is shown unfiltered.
            mBusqueda="";
            Logger.printLog("\n[Ficheros] HIZO CLICK EN " + position + " id fichero " + selectedFile.id_archivo);
            if (editando) {
                Logger.printLog("\n[Ficheros] Esta en modo edicion");
                return;
            }

            if (!mBusqueda.equalsIgnoreCase("")) {
                mSearchView.setQuery("", false);
                mSearchView.setIconified(true);
            }

            if (selectedFile.mimeType.equalsIgnoreCase("application/vnd.google-apps.folder") || selectedFile.mimeType.equalsIgnoreCase("folder")) {

                // The display stacks are pushed here and the key stack inside pide_datos through
                // sumar, so all three grow together.
                mFolderNames.add(selectedFile.name);
                mEmpleadoNombres.add(selectedFile.nombre_admin);
                Logger.printLog("\n[Ficheros] Anadimos carpeta " + selectedFile.name );
                if ( selectedFile.path != null && !selectedFile.path.isEmpty())
                    pide_datos( selectedFile.path, true, false);
                else
                    pide_datos( selectedFile.id_archivo, true, false);
            } else {
                // Visualizamos el contenido del fichero
                    Logger.printLog("\n[Ficheros] Pasa por aquiiii " + selectedFile.id_archivo + "  path del fichero " + selectedFile.path );
                    // mPath keeps what the follow-up descargar_fichero request needs: the Dropbox
                    // path, or the name when the entry has only an id.
                    if (selectedFile.path != null && !selectedFile.path.isEmpty()) {
                        pide_datos(selectedFile.path, false, true);
                        mPath = selectedFile.path;
                    } else {
                        pide_datos(selectedFile.id_archivo, false, true);
                        mPath = selectedFile.name;
                    }

            }
        });

        mFoldersList = new ArrayList<>();
        mFolderNames = new ArrayList<>();
        mEmpleadoNombres = new ArrayList<>();

        //Se añade la primera carpeta con el nombre Mis Documentos
        if (CommonUtils.tieneNube(this)>0) {
            // The root title is added only with a cloud, and it is the index 0 entry that
            // updatePathLabel skips.
            mFolderNames.add(getString(R.string.ti_misdocumentos));
            mEmpleadoNombres.add("");
            Logger.printLog("\n[Ficheros] Anadimos carpeta Mis Documentos");
            if (mBusqueda.isEmpty())
                pide_datos("", false, false);
            else{
                Logger.printLog("\n[Ficheros] Hay " + CommonUtils.ficherosList.size() + " ficheros");
                if (mListView!=null) {
                    mAdapter = new FileListAdapter(this, CommonUtils.ficherosList);
                    mListView.setAdapter(mAdapter);
                }else
                    Logger.printLog("\n[Ficheros] El listado es nulo");
                if (!mFolderNames.isEmpty())
                    Logger.printLog("\n[Ficheros] PASA POR 1");

                Logger.printLog("\n[Ficheros] FILTRA LOS RESULTADO ");
                // mBusqueda is already set, so once the filter publishes, getCount and getView
                // show only the matches from the kept list.
                mAdapter.getFilter().filter(mBusqueda);
            }
        }

        emptyView.setText(getString(R.string.tag_no_files));

        // Para trabajar con la funcionalidad de borrado de elementos seleccionados
        mContadorElementosSeleccionados=findViewById(R.id.contadorElementosSeleccionados);

        // Both buttons start coloured; updateContador and a long press grey them out and disable
        // them until a row is ticked.
        mCopiarSeleccionBoton=findViewById(R.id.copiarSeleccionButton);
        mCopiarSeleccionBoton.setBackgroundColor(ContextCompat.getColor(this, R.color.azul));
        mCopiarSeleccionBoton.setOnClickListener(this::copiar_fichero_seleccionado);

        mBorrarSeleccionBoton=findViewById(R.id.borrarSeleccionButton);
        mBorrarSeleccionBoton.setBackgroundColor(Color.RED);
        mBorrarSeleccionBoton.setTextColor(Color.WHITE);
        mBorrarSeleccionBoton.setOnClickListener(this::borrar_seleccion);

        mIdSeleccionados = new ArrayList<>();

        layoutAcciones=findViewById(R.id.layout_acciones);
        layoutAcciones.setVisibility(View.GONE);


        // Chooses between the list and the connect-a-cloud help before any reply arrives.
        updateViewVisibility();

        Bundle bundle = new Bundle();
        bundle.putString("rol", CommonUtils.getRol(this));
        FirebaseAnalytics  mFirebaseAnalytics=FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("entra_misdocumentos", bundle);

        // For a chosen save location, the tree URI is kept in CommonUtils.pendingUri and the login
        // preferences, and its read and write grant is made persistent so it survives restarts.
        // The pending download is then sent with the stored url and header, POST for Dropbox and
        // GET otherwise, as onProcessFinish does.
        saveFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
            if (activityResult.getResultCode() == RESULT_OK) {
                Intent intent = activityResult.getData();
                CommonUtils.pendingUri=intent.getData();
                getContentResolver().takePersistableUriPermission(activityResult.getData().getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                SharedPreferences.Editor mEditor = getSharedPreferences("login", MODE_PRIVATE).edit();
                mEditor.putString("directorio_guardar", activityResult.getData().getData().toString()).apply();
                Logger.printLog("\n[Ficheros] El lugar de descarga es <" + activityResult.getData().toString() + ">");
                ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
                mApiRequestTask.callback = this;
                if (tipo_nube.equalsIgnoreCase("dropbox"))
                mApiRequestTask.execute(
                        CommonUtils.getUsername(this),
                        mPath,
                        "descargar_fichero",
                        dropbox_header,
                        dropbox_url,
                        "POST"
                );
                else
                    mApiRequestTask.execute(
                            CommonUtils.getUsername(this),
                            mPath,
                            "descargar_fichero",
                            dropbox_header,
                            dropbox_url,
                            "GET"
                    );
            }else {
                Logger.printLog("\n[Ficheros] Error al solicitar el directorio destino");
            }
        });


        mPegarSeleccion=findViewById(R.id.pegarSeleccionButton);
        mPegarSeleccion.setOnClickListener(this::pegar_fichero);
    }


    // El estado de la autorización identifica al usuario y al proveedor de la nube
    private void sign_google(View view) {
        // The state value is the principal, a dash, the username from its fourth character on, and
        // a suffix that differs per provider; for principal P7 and username usr1234 it is
        // P7-1234-1-0.
        String codigo = CommonUtils.getUsername(this).substring(3);
        String datos = CommonUtils.getPrincipal(this) + "-" + codigo;
        Logger.printLog("\n[Ficheros] DATOS => " + datos);
        String url = URI_BASE_FIRMAR + datos + "-1-0" + URI_FIN_FIRMAR;
        int color = ContextCompat.getColor(this, R.color.azul);
        // Google's page opens in a Custom Tab with the app's blue toolbar; the other two providers
        // use a plain ACTION_VIEW intent.
        CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder().setToolbarColor(color).build();
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(colorSchemeParams);
        builder.build().launchUrl(this, Uri.parse(url));
    }

    private void sign_dropbox(View view) {
        // Same state as sign_google with the suffix -2-0, appended to the Dropbox URL.
        String codigo = CommonUtils.getUsername(this).substring(3);
        String datos = CommonUtils.getPrincipal(this) + "-" + codigo;
        Logger.printLog("\n[Ficheros] DATOS => " + datos);
        String url = URI_DROPBOX + datos + "-2-0";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void sign_onedrive(View view) {
        // Same state with the suffix -3-0, appended to the Microsoft authorization URL.
        String codigo = CommonUtils.getUsername(this).substring(3);
        String datos = CommonUtils.getPrincipal(this) + "-" + codigo;
        Logger.printLog("\n[Ficheros] DATOS => " + datos);
        String url = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=YOUR_MICROSOFT_CLIENT_ID&scope=files.readwrite,offline_access&response_type=code&redirect_uri=https%3A%2F%2Fsync.example%2Fcgi-bin%2Fsync%2Fsync_drive_callback&state="
                + datos + "-3-0";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }


    /**
     * Picks one of three menus from the fields startEdit set: menu_imagen_firma without cloud
     * rights; with rights, menu_item_dok for a file when the user can sign and context_menu_dok
     * otherwise. onContextItemSelected handles the items by id.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v,
                                     ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
            Logger.printLog("\n[Ficheros] ONCREATE puede_modificar_cloud " + canModifyCloud + " es_carpeta_fichero_editar " +  mSelectedIsFolder
                    + "  comun.puede_firmar " + CommonUtils.puedeFirmar);
        if (!canModifyCloud)
            inflater.inflate(R.menu.menu_imagen_firma, menu);
        else {
            if (!mSelectedIsFolder && CommonUtils.puedeFirmar)
                inflater.inflate(R.menu.menu_item_dok, menu);
            else
                inflater.inflate(R.menu.context_menu_dok, menu);
        }

    }

    /* OPCIONES DEL MENU DE ACTIVIDAD */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ficheros, menu);

        // The icon is wrapped so that a white tint can be applied to it before it goes back on the
        // item.
        Drawable icono = DrawableCompat.wrap(menu.findItem(R.id.action_search).getIcon());
        DrawableCompat.setTint(icono, Color.WHITE);
        menu.findItem(R.id.action_search).setIcon(icono);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);


        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Each keystroke filters the current adapter and stores the text, which moves the adapter
        // to the filtered list, while an empty text makes it read the full list again. Returning
        // false on submit leaves the submit to SearchView's default handling with the searchable
        // info set below.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.printLog("\n[Ficheros] filtra los ficheros");
                mAdapter.getFilter().filter(newText);
                mBusqueda=newText;
                return false;
            }
        });

        // Assumes current activity is the searchable activity
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);


        // Without a cloud the back and search items are hidden; with modify rights the new folder,
        // upload and selection items are shown, and otherwise they keep the visibility the menu
        // resource gives them.
        if (CommonUtils.tieneNube(this)==0) {
            menu.findItem(R.id.action_back).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            Logger.printLog("\n[Ficheros] No tiene nube");
        } else {
            if (prefs.getBoolean("puede_modificar_cloud", false)) {
                menu.findItem(R.id.action_new_folder).setVisible(true);
                menu.findItem(R.id.action_subir_fichero).setVisible(true);
                menu.findItem(R.id.selectAll).setVisible(true);

            } else
                Logger.printLog("\n[Ficheros] No puede modificar la nube");
        }
        return true;
    }


    /**
     * The first resume is skipped because it follows onCreate; later resumes reload the root only
     * for users with no cloud, so the screen asks the server again each time it returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.printLog("\n[Ficheros] onResume");
        if (CommonUtils.tieneNube(this)==0 && !primera_vez_onresume) {
                pide_datos("", false, false);

        }
        primera_vez_onresume=false;
    }


    /**
     * Acts on the item stored by startEdit. Copy moves its key into mClipboard and shows the paste
     * button, rename opens the prefilled dialog, delete sends the key with the current folder id,
     * and sign downloads the file with firmar_pendiente set so the download reply opens
     * FirmarDocumento.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_pegar) {
            Logger.printLog("\n[Ficheros] Quiere hacer una copia de " +  mSelectedName);
            mClipboard =mSelectedName;
            // Clearing the selected key keeps a later action from reusing it until startEdit sets
            // a new one.
            mSelectedName="";
            mPegarSeleccion.setVisibility(View.VISIBLE);
        }

        if (item.getItemId() == R.id.action_rename) {
            Logger.printLog("\n[Ficheros] Quiere cambiar nombre de " +  mSelectedName);
            showRenameDialog();
        }
        if (item.getItemId() == R.id.action_delete) {
            Logger.printLog("\n[Ficheros] Quiere eliminar el elemento " +  mSelectedName);
            String idCarpetaEliminar="";
            if (!mFoldersList.isEmpty()) {
                idCarpetaEliminar = mFoldersList.get(mFoldersList.size() - 1);
            }
            // Deleting sends the item's key together with the current folder id; a folder is
            // deleted once the user confirms.
            String mensaje = "idcarpeta=" + Uri.encode(idCarpetaEliminar) + "&accion=borrar_fichero" + "&nombrecarpeta=" + Uri.encode(mSelectedName);
            if (mSelectedIsFolder) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.confirmar_eliminar);
                alertDialogBuilder.setMessage(R.string.borrar_anotacion);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Logger.printLog("\n[Ficheros] Se van a eliminar el fichero " + mSelectedName);
                    ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
                    mApiRequestTask.callback = this;
                    mApiRequestTask.execute(CommonUtils.getUsername(this), CommonUtils.getContrasena(this),
                            "borrar_fichero", CommonUtils.getCookie(this), mensaje);
                    showMessageDialog(getString(R.string.eliminando_fichero));
                });
                alertDialogBuilder.setIcon(R.drawable.baseline_delete_24);
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                // Stored in the inherited dialog field, the same one onProcessFinish dismisses
                // when any reply arrives.
                dialog = alertDialogBuilder.create();
                dialog.show();
            }else {
                ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
                mApiRequestTask.callback = this;

                mApiRequestTask.execute(
                        CommonUtils.getUsername(this),
                        CommonUtils.getContrasena(this),
                        "borrar_fichero",
                        CommonUtils.getCookie(this),
                        mensaje
                );
                showMessageDialog(getString(R.string.eliminando_fichero));
            }

        }

        if (item.getItemId() == R.id.action_firmar) {
            Logger.printLog("\n[Ficheros] QUIERE FIRMAR EL DOCUMENTO");
            Logger.printLog("\n[Ficheros] Pasa por aquiiii " + mSelectedName);
            // The download goes by key, while mPath takes the display name; the parent folder
            // recorded below, or an empty string at the root, goes to FirmarDocumento as
            // carpeta_padre.
            pide_datos(mSelectedName, false, true);
            mPath = mSelectedTitle;
            if (!mFoldersList.isEmpty())
                firmar_carpeta_padre=mFoldersList.get(mFoldersList.size() - 1);
            if (mFoldersList.isEmpty()){
                firmar_carpeta_padre="";
            }
            firmar_pendiente=true;

        }
        return super.onContextItemSelected(item);
    }


    /**
     * The camera app writes the photo to the FileProvider URI stored in photoUri, and the upload
     * callback then sends that URI. Without camera permission, the permission is only requested,
     * so the user has to tap again once it is granted.
     */
    private void takePhoto() {
        if (alertDialogSubir != null && alertDialogSubir.isShowing())
            alertDialogSubir.dismiss();
        // Check for camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already granted
            Logger.printLog("\n[Ficheros] Si tiene permiso de camara");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // If the file cannot be created, the camera is not started and the user sees
                // nothing beyond the log entry.
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Logger.printLog("\n[Ficheros] Hubo un error");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority must match the app's FileProvider, the same one abreFichero
                    // uses; the camera app writes the photo through this URI.
                    this.photoUri = FileProvider.getUriForFile(this,
                                "es.dorsatia.fendevia.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            this.photoUri);
                    photoTakeLauncher.launch(takePictureIntent);
                }
            }
        } else {
            // Permission has not been granted, request it
            Logger.printLog("\n[Ficheros] NO tiene permiso de camara");
            String[] manifestPermission = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, manifestPermission, REQUEST_CAMERA_PERMISSION);
        }
    }


    /**
     * Makes the up arrow climb one folder: the three stacks are popped together and the new
     * current folder, or the root, is reloaded, while at the root the screen closes. Returning
     * null gives AppCompat no parent intent, so up does nothing beyond this.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (mFoldersList!=null && !mFoldersList.isEmpty()) {
            if (!mFolderNames.isEmpty()) {
                mFolderNames.remove(mFolderNames.size() - 1);
            }
            if (!mEmpleadoNombres.isEmpty())
                mEmpleadoNombres.remove(mEmpleadoNombres.size()-1);
            Logger.printLog("\n[Ficheros] ELIMINA CARPETA");
            mFoldersList.remove(mFoldersList.size() - 1);
            if (!mFoldersList.isEmpty())
                pide_datos(mFoldersList.get(mFoldersList.size() - 1), false, false);
            else
                pide_datos("", false, false);
            // Going up also leaves selection mode and hides its action bar.
            if (editando){
                mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                mListView.setItemsCanFocus(true);
                layoutAcciones.setVisibility(View.GONE);
                Logger.printLog("\n[Ficheros] ACCIONES OCULTAS");
                editando = false;
            }
        }
        else
            finish();
        return null;
    }


    /**
     * Toggles selection mode and ticks the pressed row. Returning true consumes the press so no
     * tap follows it, and a row whose root view is not a LinearLayout returns false before
     * anything changes.
     */
    private boolean onItemLongPress(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.printLog("\n[Ficheros] HIZO PULSACION PROLONGADA en " + position);
        mBusqueda="";
        LinearLayout ll;

        try {
            ll= (LinearLayout) view;
        }catch (Exception ex){
            return false;
        }

        // Entering the mode disables delete until a row is ticked; leaving it hides the action
        // bar.
        if (editando) {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mListView.setItemsCanFocus(true);
            layoutAcciones.setVisibility(View.GONE);
            Logger.printLog("\n[Ficheros] ACCIONES OCULTAS");
        } else
        {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mListView.setItemsCanFocus(false);
            layoutAcciones.setVisibility(View.VISIBLE);
            Logger.printLog("\n[Ficheros] ACCIONES VISIBLES");
            mBorrarSeleccionBoton.setEnabled(false);
            mBorrarSeleccionBoton.setBackgroundColor(Color.LTGRAY);

        }


        editando=!editando;
        // Rebinding the rows shows or hides every checkbox to match the new mode.
        mAdapter.notifyDataSetChanged();



        // loop through all child views
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            // Buscamos el checkbox de la fila para marcarlo
            if (v.getId() == R.id.checkBox){
                // The pressed row's checkbox is ticked and its click handler run, so
                // updateContador records the row's key and enables the buttons.
                CheckBox mCheckBox = (CheckBox) ll.getChildAt(i);
                mCheckBox.setChecked(true);
                mCheckBox.callOnClick();
            }
        }

        return true; // set to true to stop other events
    }


    /**
     * Deletes every ticked item after confirmation, sending their keys as one comma-joined,
     * URL-encoded value together with the current folder id. For example keys /a.pdf and /b.pdf at
     * the root give idcarpeta=&accion=borrar_fichero&nombrecarpeta=%2Fa.pdf%2C%2Fb.pdf. Cancelling
     * keeps the selection.
     */
    private void borrar_seleccion(View view) {
        Logger.printLog("\n[Ficheros] Quiere eliminar un conjunto de ficheros");
        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
        mApiRequestTask.callback = this;
        String id_carpeta = "";
        if (!mFoldersList.isEmpty())
            id_carpeta = mFoldersList.get(mFoldersList.size() - 1);
        StringBuilder elementos= new StringBuilder();
        for (int i=0; i<mIdSeleccionados.size();i++){
            if (i==0)
                elementos = new StringBuilder(mIdSeleccionados.get(i));
            else {
                elementos.append(",");
                elementos.append(mIdSeleccionados.get(i));
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.confirmar_eliminar);
        alertDialogBuilder.setMessage(R.string.borrar_anotacion);
        // Final copies for the lambda to capture; the task built above is executed only if the
        // user confirms.
        StringBuilder finalElementos = elementos;
        String finalIdCarpeta = id_carpeta;
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Logger.printLog("\n[Ficheros] Onclick button alert" );
            Logger.printLog("\n[Ficheros] Se van a eliminar los siguientes ficheros " + finalElementos);
                String mensaje =  "idcarpeta=" + Uri.encode(finalIdCarpeta) + "&accion=borrar_fichero"
                        + "&nombrecarpeta=" + Uri.encode(finalElementos.toString());

                mApiRequestTask.execute(
                        CommonUtils.getUsername(Ficheros.this),
                        CommonUtils.getContrasena(Ficheros.this),
                        "borrar_fichero",
                        CommonUtils.getCookie(Ficheros.this),
                        mensaje
                );

            // The message is chosen before the selection is cleared; the delete reply then ends
            // selection mode in onProcessFinish.
            if (mIdSeleccionados.size()>1)
                showMessageDialog(getString(R.string.eliminando_ficheros));
            else
                showMessageDialog(getString(R.string.eliminando_fichero));
                mBorrarSeleccionBoton.setText(getString(R.string.eliminar));
                mIdSeleccionados.clear();
            mBorrarSeleccionBoton.setEnabled(false);
            mBorrarSeleccionBoton.setBackgroundColor(Color.LTGRAY);
        });
        alertDialogBuilder.setIcon(R.drawable.baseline_delete_24);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        dialog = alertDialogBuilder.create();
        dialog.show();
        }


    /**
     * Pastes into the current folder by sending the clipboard keys, possibly several joined by
     * commas, with accion=copiar_fichero; mClipboard is kept, and the paste button stays until a
     * successful copiar_fichero reply hides it.
     */
    private void pegar_fichero(View view) {
        Logger.printLog("\n[Ficheros] pegamos el fichero " + mClipboard);
        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
        mApiRequestTask.callback = this;
        String idCarpeta = "";
        if (!mFoldersList.isEmpty())
            idCarpeta = mFoldersList.get(mFoldersList.size() - 1);
        String mensaje = "idcarpeta=" + Uri.encode(idCarpeta) +  "&accion=copiar_fichero" + "&nombrecarpeta=" + Uri.encode(mClipboard);
        Logger.printLog("\n[Ficheros] adicional " + mensaje);
        showMessageDialog(getString(R.string.copiando_fichero));
        mApiRequestTask.execute(
                CommonUtils.getUsername(this),
                CommonUtils.getContrasena(this),
                "copiar_fichero",
                CommonUtils.getCookie(this),
                mensaje
        );

    }

    /**
     * Enabled with a blue background whenever at least one row is ticked.
     */
    Button mCopiarSeleccionBoton;

    /**
     * Copy makes no server call. It moves the ticked keys into mClipboard, labels the paste button
     * with their count (three keys give the pegar text followed by " (3)"), clears the selection
     * and leaves selection mode. The server copies only when pegar_fichero sends the clipboard
     * from whichever folder is then open.
     */
    private void copiar_fichero_seleccionado(View view) {
        Logger.printLog("\n[Ficheros] COPIAMOS LA SELECCION");
        ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
        mApiRequestTask.callback = this;
        StringBuilder elementos= new StringBuilder();
        for (int i=0; i<mIdSeleccionados.size();i++){
            if (i==0)
                elementos = new StringBuilder(mIdSeleccionados.get(i));
            else {
                elementos.append(",");
                elementos.append(mIdSeleccionados.get(i));
            }
        }
        mClipboard =elementos.toString();
        mPegarSeleccion.setVisibility(View.VISIBLE);
        String texto_boton=getString(R.string.pegar) + " (" + mIdSeleccionados.size() + ")";
        mPegarSeleccion.setText(texto_boton);
        mIdSeleccionados.clear();
        layoutAcciones=findViewById(R.id.layout_acciones);
        layoutAcciones.setVisibility(View.GONE);
        if (editando){
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mListView.setItemsCanFocus(true);
            mListView.clearChoices();
            editando = false;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads the current folder without popping the stack, so this item refreshes the view
        // rather than going up.
        if (item.getItemId() == R.id.action_back) {
            Logger.printLog("\n[Ficheros] RUTA size:" + mFoldersList.size());
            if (!mFoldersList.isEmpty())
                pide_datos(mFoldersList.get(mFoldersList.size() - 1), false, false);
            if (mFoldersList.isEmpty())
                pide_datos("", false, false);

        }
        if (item.getItemId() == R.id.action_new_folder){
            Logger.printLog("\n[Ficheros] Quiere crear nueva carpeta");
            showNewFolderDialog();
        }
        if (item.getItemId() == R.id.action_subir_fichero){
            Logger.printLog("\n[Ficheros] Quiere subir un fichero");
            showUploadDialog();
        }

        // Toggles selection mode like a long press, but ticks no row.
        if (item.getItemId() == R.id.selectAll){
            if (editando){
                mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                mListView.setItemsCanFocus(true);
                layoutAcciones.setVisibility(View.GONE);
                Logger.printLog("\n[Ficheros] ACCIONES OCULTAS");

            } else
            {
                mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                mListView.setItemsCanFocus(false);
                layoutAcciones.setVisibility(View.VISIBLE);
                Logger.printLog("\n[Ficheros] ACCIONES VISIBLES");
                mBorrarSeleccionBoton.setEnabled(false);
                mBorrarSeleccionBoton.setBackgroundColor(Color.LTGRAY);

            }


            editando=!editando;
            mAdapter.notifyDataSetChanged();

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Both waiting dialogs are closed first for any reply, then request-specific state is updated.
     * The reply is then routed by content: a url starts the actual download, a download reply
     * opens or signs the file or asks for storage permission, a msgerr text is shown as a toast,
     * and anything else goes to parseFileList.
     */
    @Override
    public void onProcessFinish(String respuesta, boolean error, String errorMessage, String
            tipo_peticion) {
        Logger.printLog("\n[Ficheros] devuelve resultado ficheros " + respuesta + " tipo_peticion: " + tipo_peticion);

        if (pDialog != null)
            if (pDialog.isShowing())
                pDialog.cancel();

        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();


        // A delete reply leaves selection mode and hides the action bar.
        if (tipo_peticion.equalsIgnoreCase("GET_borrar_fichero")) {
            if (editando){
                mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                mListView.setItemsCanFocus(true);
                layoutAcciones.setVisibility(View.GONE);
                Logger.printLog("\n[Ficheros] ACCIONES OCULTAS");

                editando = false;
            }

        }

        // Successful pastes and renames share the copiar_fichero type, and both hide the paste
        // button.
        if (tipo_peticion.equalsIgnoreCase("GET_copiar_fichero")) {
            Logger.printLog("\n[Ficheros] ENTRA EN");
            if (!error) {
                mPegarSeleccion.setVisibility(View.GONE);
            }
        }


        // "url" found at an index above zero marks the first step of a download: the location,
        // header and cloud type are stored and a descargar_fichero request for mPath follows, POST
        // for Dropbox and GET otherwise.
        if (respuesta.indexOf("url")>0){
            Logger.printLog("\n[Ficheros] DESCARGAMOS EL FICHERO <" + CommonUtils.extractValue("url", respuesta) + ">   <" + CommonUtils.extractValue("cabecera", respuesta) + ">");
            dropbox_url = CommonUtils.extractValue("url", respuesta);
            dropbox_header = CommonUtils.extractValue("cabecera", respuesta);
            tipo_nube=CommonUtils.extractValue("tipo_nube", respuesta);
            ApiRequestTask mApiRequestTask = new ApiRequestTask(getApplicationContext());
            mApiRequestTask.callback = this;
            if (tipo_nube.equalsIgnoreCase("dropbox"))
            mApiRequestTask.execute(
                    CommonUtils.getUsername(this),
                    mPath,
                    "descargar_fichero",
                    dropbox_header,
                    dropbox_url,
                    "POST"
            );
            else
                mApiRequestTask.execute(
                        CommonUtils.getUsername(this),
                        mPath,
                        "descargar_fichero",
                        dropbox_header,
                        dropbox_url,
                        "GET"
                );

        }else {
            // The "sin_permiso" error asks for storage
            // write permission, and the user has to open the file again once it is granted.
            if (tipo_peticion.equalsIgnoreCase("GET_descargar_fichero") || tipo_peticion.equalsIgnoreCase("POST_descargar_fichero")) {
                if (error) {
                    Logger.printLog("\n[Ficheros] No se pudo descarga el fichero");
                    if (errorMessage.equalsIgnoreCase("sin_permiso")) {
                        Logger.printLog("\n[Ficheros] Solicitamos el permiso");
                        String[] manifestPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(this, manifestPermission, REQUEST_WRITE_PERMISSION);
                    } else {
                        Logger.printLog("\n[Ficheros] mostramos el otro error");
                    }
                } else {
                    mPath = "";
                    Logger.printLog("\n[Ficheros] ENTRA POR AQUI YA ESTA DESCARGADO EL PDF");
                    // The MIME type comes from the text after the last dot, so informe.final.pdf
                    // gives pdf and application/pdf; mPath was cleared just above because this
                    // download is complete.
                    String nombre_fichero = CommonUtils.extractValue("nombre_fichero", respuesta);
                    int index_period = nombre_fichero.lastIndexOf(".");
                    String extension = nombre_fichero.substring(index_period + 1);
                    String tipo_fichero=mimeTypeFor(extension);
                    // A pending signature sends the file to FirmarDocumento with its name, type
                    // and parent folder instead of opening a viewer.
                    if (firmar_pendiente) {
                        firmar_pendiente=false;
                        Intent mIntent=new Intent(this, FirmarDocumento.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("nombre_fichero", nombre_fichero);
                        bundle.putString("tipo_fichero", tipo_fichero);
                        bundle.putString("carpeta_padre", firmar_carpeta_padre);
                        mIntent.putExtras(bundle);
                        Logger.printLog("\n[Ficheros] NOmbre fichero " + nombre_fichero+  "  tipo_fichero:" + tipo_fichero );
                        startActivity(mIntent);

                    }else
                    abreFichero(nombre_fichero, tipo_fichero);
                }

            }
            else {
                // A msgerr value takes precedence over a listing; create, rename, copy, delete and
                // upload replies without a url or an error also end up in parseFileList.
                String mensajeError = CommonUtils.extractValue("msgerr", respuesta);
                if (!mensajeError.isEmpty()) {
                    Toast.makeText(this, mensajeError, Toast.LENGTH_LONG).show();
                } else {
                    parseFileList(respuesta);
                }
            }
        }
    }

    /**
     * What the descargar_fichero request fetches: the Dropbox path, or the file name for id-based
     * clouds. It is set when a download or a signature starts and cleared after a successful
     * download.
     */
    String mPath = "";


    /**
     * Maps an extension to a MIME type ignoring case, with application/octet-stream for anything
     * unknown or empty. The tests are independent, but no extension matches two of them, so their
     * order has no effect. JPEG and TIFF map to image/jpg and image/tif, the spellings getView's
     * icon checks accept, and DOCX gives application/msword.
     */
    String mimeTypeFor(String extension) {
        String mimeType = "application/octet-stream";
        if (extension.equalsIgnoreCase("pdf"))
            mimeType = "application/pdf";
        if (extension.equalsIgnoreCase("png"))
            mimeType = "image/png";
        if (extension.equalsIgnoreCase("tiff") || extension.equalsIgnoreCase("tif"))
            mimeType = "image/tif";
        if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
            mimeType = "application/msword";
            if (extension.equalsIgnoreCase("bmp"))
                mimeType = "image/bmp";
            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
                mimeType = "image/jpg";
        if (extension.equalsIgnoreCase("gif"))
            mimeType = "image/gif";
        if (extension.equalsIgnoreCase("txt"))
            mimeType = "text/plain";

        return mimeType;
    }

}
