/*
 * Lets the user pick device contacts and uploads them to a server as one multipart form post.
 * startLoading runs queryContacts on a background thread. A one-second handler poll on the main
 * thread waits for that thread to end, then attaches the adapter, builds the letter jump bar and
 * closes the loading dialog. Row taps and the select-all button keep selectedContacts, each
 * entry's selected flag and the count label in step. The upload button turns the selection into
 * numbered fields plus one photo entry per contact, and sendData posts them off the main thread
 * through postMultipart.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.lorledor.Logger;

public class ImportarContactos extends BaseActivity
{

    ListView listView;
    TextView countText;
    Button uploadButton;
    TextView emptyView;
    /**
     * Background thread running queryContacts; checkLoadFinished polls isAlive on it, so it is set
     * before pollTask is first posted.
     */
    Thread loadThread;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread creating the
     * activity, the main thread, where the load poll then runs.
     */
    private final Handler handler = new Handler();
    /**
     * Set in startLoading and reposted by checkLoadFinished each second while the load thread is
     * alive.
     */
    Runnable pollTask = null;
    /**
     * Every contact read by queryContacts, in display-name order; letterIndex positions point into
     * this list.
     */
    ArrayList<ContactEntry> allContacts;
    /**
     * Entries currently marked selected; its size drives the count label and the nusuarios field
     * of the upload.
     */
    ArrayList<ContactEntry> selectedContacts;
    LinearLayout contentLayout;
    /**
     * Maps a first letter to the first position with that letter; the LinkedHashMap keeps letters
     * in the order they first appear in the sorted contacts, which is the order of the letter bar.
     */
    Map<String, Integer> letterIndex;
    ContactAdapter adapter;
    SearchView searchView=null;
    String searchText="";
    boolean searchActive=false;
    /**
     * appType and serverCode pick the upload URL; principal and password go out as form fields
     * with each upload.
     */
    int appType;
    int serverCode;
    String principal;
    String password;

    /**
     * The position is one of the adapter's rows, so it finds the tapped contact in the filtered
     * list too.
     */
    private void toggleSelection(AdapterView<?> parent, View view, int position, long id)
    {
        ContactEntry item = adapter.getItem(position);

        if (item.isSelected())
        {
            item.setSelected(false);
            view.setBackgroundColor(Color.TRANSPARENT);
            // Removal matches by contactId rather than by object identity.
            removeFromSelection(selectedContacts,item.contactId);

        }
        else
        {
            selectedContacts.add(item);
            view.setBackgroundColor(Color.LTGRAY);
            item.setSelected(true);
        }
        Resources res = getResources();
        // The quantity string picks singular or plural wording from the count, so 1 and 3 get
        // different words.
        countText.setText(selectedContacts.size() + " " + res.getQuantityString(R.plurals.contacts, selectedContacts.size()));
    }

    /**
     * Uses the button's own selected state as the toggle flag, so the first press selects every
     * contact and relabels the button to deselect all.
     */
    private void toggleSelectAll(Button btn,View view){
        if (btn.isSelected() == false) {
            Logger.printLog("\n[ImportarContactos] seleccionamos todos");
            btn.setSelected(true);
            selectAll(true);
            btn.setText( R.string.deselect_all);
        } else {
            Logger.printLog("\n[ImportarContactos] DESELECCIONAMOS TODOS");
            btn.setSelected(false);
            selectAll(false);
            btn.setText( getString(R.string.select_all));
        }
    }

    /**
     * Runs off the main thread. The sending dialog is dismissed when postMultipart returns, and a
     * failed upload is then shown as an error.
     */
    private void sendData(final String url,final Map fields,final ArrayList imageUris){
        try{
            String result = postMultipart(this,
                    url,
                    fields,
                    imageUris);
            // Dismissed before the result is checked, so the dialog closes whether the post worked
            // or not.
            dialog.dismiss();
            // Null from postMultipart covers both a non-200 reply and an exception; the error
            // dialog is posted to the UI thread because this method runs on a worker thread.
            if (result == null) runOnUiThread(() -> showErrorDialog(getString(R.string.post_error), "ImportarContactos"));
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Flattens the selection into indexed keys: for two contacts nusuarios is 2, and keys run
     * usuario0_nombre, usuario0_ntelefonos, usuario0_telefono0 and so on, then the same with
     * usuario1.
     */
    private void onUploadClick(View view) {

        if (selectedContacts.isEmpty()) return;
        final ArrayList<String> imageUris = new ArrayList<String>();
        final Map fields = new HashMap();

        fields.put("principal", this.principal);
        fields.put("password", this.password);
        fields.put("nusuarios", String.valueOf(selectedContacts.size()));
        for (int i = 0; i < selectedContacts.size(); i++) {
            ContactEntry contact = selectedContacts.get(i);
            // queryContacts puts the whole display name into firstName.
            String userName = contact.firstName + " " + contact.lastName;

            fields.put("usuario" + i + "_nombre", userName);
            // Each count goes out with its items, e.g. a contact with two phones gives _ntelefonos
            // 2 plus _telefono0 and _telefono1.
            fields.put("usuario" + i + "_ntelefonos", String.valueOf(contact.phones.size()));
            for (int j = 0; j < contact.phones.size(); j++) {
                ContactEntry.Label telf = contact.phones.get(j);
                fields.put("usuario" + i + "_telefono" + j, telf.value);
            }
            fields.put("usuario" + i + "_nemails", String.valueOf(contact.emails.size()));
            for (int k = 0; k < contact.emails.size(); k++) {
                ContactEntry.Label email = contact.emails.get(k);
                fields.put("usuario" + i + "_email" + k, email.value);
            }
            long idFoto = contact.photoId;
            // A positive photoId means the contact has a stored photo, which is read through the
            // contact's photo subdirectory URI.
            if (idFoto > 0) {
                imageUris.add(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contact.contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString());
            } else {
                // The empty placeholder keeps imageUris aligned with contact index i, since
                // postMultipart names each image field from its list position and skips empty
                // entries.
                imageUris.add("");
            }
        }
        // Server code 10 uses the cgi host, otherwise scgi; app type 0 is telefacil2
        String url;
        if (this.serverCode == 10) {
            if (this.appType == 0) {
                url="https://cgi.server.example/cgi-bin/telefacil2/fendevia_importar_usuarios_desde_app";
            } else {
                url="https://cgi.server.example/cgi-bin/oficinaweb/fendevia_importar_usuarios_desde_app";
            }
        } else {
            // Outside server code 10, only code 12 with app type 0 gets the telefacil2 path; every
            // other combination uses the oficinaweb path.
            if ((this.serverCode == 12) && (this.appType == 0)) {
                url="https://scgi.server.example/cgi-bin/telefacil2/fendevia_importar_usuarios_desde_app";
            } else {
                url="https://scgi.server.example/cgi-bin/oficinaweb/fendevia_importar_usuarios_desde_app";
            }
        }

        showMessageDialog(getString(R.string.sending_data));
        // Network I/O cannot run on the main thread, so the post runs on a new thread that gets
        // the final fields and imageUris.
        new Thread(()-> sendData(url,fields,imageUris)).start();

    }

      /**
       * Only gaining focus is handled: it blanks the action bar title and sets searchActive;
       * losing focus changes neither.
       */
      private void onSearchFocusChanged(View v,boolean b){
         Logger.printLog("\n[ImportarContactos] Query focus change b" + b);
         if (b) {
            getSupportActionBar().setTitle("");
            searchActive = true;
         }
    }

    private boolean onSearchClosed(){
        Logger.printLog("\n[ImportarContactos] searchView onClose");
        searchText="";
        searchActive=false;
        getSupportActionBar().setTitle(getString(R.string.sending_data));
        // Returning false lets the SearchView carry out its default close behaviour.
        return false;
    }
    /**
     * Rebuilds the side letter bar from letterIndex, inflating one row per letter whose tap jumps
     * the list to that letter's first contact.
     */
    private void buildLetterIndex(){

         LinearLayout layout=findViewById(R.id.letterLayout);
        // Density converts dp to pixels, e.g. 30 dp at density 2.0 gives 60 px.
        float scale = getResources().getDisplayMetrics().density;
        layout.setVisibility(View.VISIBLE);
        List<String> keys = new ArrayList<String>( letterIndex.keySet() );
        // Old letters are removed first, so a second load does not add the letters twice.
        layout.removeAllViews();
         for (String key:keys ) {
             TextView textView = (TextView) getLayoutInflater().inflate(R.layout.row_letter, null);
              textView.setText(key);
              // With three or more letters each row gets equal weight and they share the bar's
              // height; with one or two each takes a fixed 50 dp so it doesn't stretch.
              if (keys.size() > 2) {
                  textView.setLayoutParams(new LinearLayout.LayoutParams((int)(30 * scale), LinearLayout.LayoutParams.MATCH_PARENT, 1));
              } else {
                  textView.setLayoutParams(new LinearLayout.LayoutParams((int)(30 * scale), (int)(50*scale)));
              }
               textView.setOnClickListener((view)->onLetterClick(view));
               layout.addView(textView);
         }
    }
    /**
     * For content URIs it asks the provider for DISPLAY_NAME; for other schemes, or when no name
     * comes back, it takes the last path segment, e.g. a path ending in /foto.jpg gives foto.jpg.
     */
    public String getDisplayName(Uri uri,Context context) {
        String result = null;

        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0) {
                        result = cursor.getString(column);
                    }
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut+1);
            }
        }
        return result;
    }
    public static String getMimeType(Context context, Uri uri){
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The provider's type is turned into an extension and back through MimeTypeMap, so a
            // type the map does not know yields null.
            mimeType = mime.getMimeTypeFromExtension(mime.getExtensionFromMimeType(cr.getType(uri)));
        }
        else {
            mimeType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return mimeType;
    }
    /**
     * Body of the load thread started in startLoading.
     */
    private void startContactQuery() {
        queryContacts();
    }

    /**
     * Runs on the main thread through handler: while the load thread is alive it reposts itself
     * for a second later, and once it has ended it shows the results.
     */
    private void checkLoadFinished()
    {
        if ((loadThread != null) && (loadThread.isAlive()))
        {
            handler.postDelayed(pollTask,1000);
        } else
            {   Logger.printLog("\n[ImportarContactos] tERMINO");
                // The adapter is attached only after the thread has finished filling allContacts
                // and letterIndex, so the list never sees them half built.
                listView.setAdapter(adapter);
                buildLetterIndex();
                if ((dialog != null) && (dialog.isShowing())) dialog.dismiss();
            }
    }
    private void onLetterClick(View view)
    {
        Logger.printLog("\n[ImportarContactos] Hizo click");
        TextView textView=(TextView)view;
        // The row's text is the map key, as buildLetterIndex set it; a letter with no entry leaves
        // the list where it is.
        Integer position=letterIndex.get(textView.getText().toString());
        if (position!=null){
            listView.setSelection(position);
        }

    }


    /**
     * Writes the text fields, then one file part per non-empty image entry, then the closing
     * delimiter, and returns the response body. It returns null on a non-200 reply or on any
     * exception.
     */
    public String postMultipart(Context context,
                                String attachmentUrl,
                                Map<String,String> fields,
                                ArrayList<String> imageUris)

    {
        // The current millisecond count makes the boundary differ between requests; every part
        // below starts with it.
        String boundary = "*****"+System.currentTimeMillis()+"*****";
        try
        {
            URL url = new URL(attachmentUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Only connecting has a timeout; a SocketTimeoutException is caught below and yields
            // null.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // writeBytes keeps only the low byte of each char; the file header line below is the
            // one part written as UTF-8 bytes.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // Fields go out in HashMap iteration order, not in the order they were put.
            for (String s : fields.keySet()) {
                String val = fields.get(s);
                // Only a field named texto, in any letter case, is URL-encoded; the others are
                // written as they are.
                if (s.equalsIgnoreCase("texto")) {
                    val = URLEncoder.encode(val, "UTF-8");
                }
                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"" + s + "\"\r\n");
                dos.writeBytes("\r\n");
                dos.writeBytes(val);
                dos.writeBytes("\r\n");
                // The password value is masked in the log.
                Logger.printLog("\n[ImportarContactos] valor:" + (s.equalsIgnoreCase("password") ? "****" : val) + "  clave:" + s);
            }

            for (int h = 0; h < imageUris.size(); h++) {
                String str = imageUris.get(h);
                // Empty entries stand for contacts without a photo; skipping them still advances
                // h, so usuarioN_imagen keeps the index of the matching usuarioN_nombre.
                if (str.isEmpty()) continue;
                Uri uri = Uri.parse(str);
                InputStream imageStream = context.getContentResolver().openInputStream(uri);
                String filename = getDisplayName(uri,context);
                String mimetype = getMimeType(context, uri);
                String field = "usuario" + h + "_imagen";
                Logger.printLog("\n[ImportarContactos]  campo:" + field + "  filename: " + filename + " mimetype:" + mimetype);
                dos.writeBytes("--" + boundary + "\r\n");
                // The filename can hold non-ASCII characters, so this header line is encoded as
                // UTF-8.
                dos.write(("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                dos.writeBytes("Content-Type: " + mimetype + "\r\n");
                dos.writeBytes("\r\n");
                // Reads at most 1 MiB per pass until the end of the stream, whatever it reports as
                // available, and writes just the bytes each pass read.
                byte[] buffer = new byte[1024 * 1024];
                int bytesRead = imageStream.read(buffer, 0, buffer.length);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    bytesRead = imageStream.read(buffer, 0, buffer.length);
                }

                // CRLF ends the file data before the next boundary line.
                dos.writeBytes("\r\n");

                imageStream.close();

            }
            // The boundary followed by -- closes the multipart body.
            dos.writeBytes("--" + boundary + "--" + "\r\n");


            // getResponseCode finishes sending the request and waits for the status line.
            int response_code = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            Logger.printLog("\n[ImportarContactos] respuesta : " + response_code + " " + responseMessage);
            if (response_code != HttpURLConnection.HTTP_OK)
            {
                Logger.printLog("\n[ImportarContactos] NO FUNCIONA");
                return null;
            }

            Logger.printLog("\n[ImportarContactos] Fichero subido correctamente " + responseMessage);
            if ((dialog != null) && (dialog.isShowing())) dialog.dismiss();
            BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder out = new StringBuilder() ;
            String line;
            // readLine drops line endings, so a newline is added back after each line and the
            // result ends with one.
            while ((line = reader.readLine()) != null) {
                out.append(line).append("\n");
            }
            reader.close();
            Logger.printLog("\n[ImportarContactos] resultado " +out);

            return out.toString() ;

        } catch (SocketTimeoutException e) {
            Logger.printLog("\n[ImportarContactos] http timeouttttttttttttttttttttttttttttt");

        } catch (Exception e) {
            e.printStackTrace();
            Logger.printLog("\n[ImportarContactos] Exception " + e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Runs on the load thread: reads every contact sorted by localized display name, runs one
     * phone query and one email query per contact id, then rebuilds letterIndex and creates the
     * adapter.
     */
    void queryContacts() {

        allContacts = new ArrayList<ContactEntry>();
        Cursor main_cursor = getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                "display_name COLLATE LOCALIZED ASC");

        if (main_cursor != null)
        {   int ncontactos=main_cursor.getCount();
            Logger.printLog("\n[ImportarContactos]  ncontactos:"+ncontactos);
            if (main_cursor.moveToFirst()) {
                int rowCount = main_cursor.getCount();
                // Walks rowCount rows from the first, advancing the cursor at the end of each
                // pass.
                for (int j = 0; j < rowCount; j++) {
                    ContactEntry contact = new ContactEntry();
                    int column = main_cursor.getColumnIndex("photo_id");
                    if (column >= 0) {
                        contact.photoId = main_cursor.getLong(column);
                    }
                    column = main_cursor.getColumnIndex("display_name");
                    if (column >= 0) {
                        contact.firstName = main_cursor.getString(column);
                    }
                    // A missing name becomes empty, so the later substring and concatenation
                    // always have a string.
                    if (contact.firstName == null) contact.firstName = "";
                    column = main_cursor.getColumnIndex("_id");
                    if (column >= 0) {
                        contact.contactId = main_cursor.getLong(column);
                    }

                    // The entry is added before its phones and emails are filled; it is the same
                    // object, so they still show up in the list.
                    allContacts.add(contact);
                    Cursor telefonos = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact.contactId,
                            null,
                            null);
                    // The phones list is created only when the phone cursor comes back, and the
                    // emails list below likewise.
                    if (telefonos != null) {
                        contact.phones = new ArrayList<ContactEntry.Label>();
                    }
                    while ((telefonos != null) && (telefonos.moveToNext())) {
                        ContactEntry.Label telf = new ContactEntry.Label();
                        column = telefonos.getColumnIndex("data1");
                        if (column >= 0) {
                            String num = telefonos.getString(column);
                            // normalizePhone returns empty for a number already in the list, so
                            // each distinct number is kept once per contact.
                            String tel = normalizePhone(contact.phones, num);
                            if (!tel.isEmpty()) {
                                telf.value = tel;
                                contact.phones.add(telf);
                            }
                        }
                    }
                    if (telefonos != null) telefonos.close();
                    Cursor emails = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact.contactId,
                            null,
                            null);
                    if (emails != null) {
                        contact.emails = new ArrayList<ContactEntry.Label>();
                    }
                    while ((emails != null) && (emails.moveToNext())) {
                        ContactEntry.Label email = new ContactEntry.Label();
                        column = emails.getColumnIndex("data1");
                        if (column >= 0) {
                            email.value = emails.getString(column);
                            contact.emails.add(email);
                        }
                    }
                    if (emails != null) emails.close();
                    main_cursor.moveToNext();
                }

            }

            main_cursor.close();
            // Cleared so positions from an earlier load are dropped.
            letterIndex.clear();
            for (int i = 0; i < allContacts.size(); i++) {
                String s = allContacts.get(i).firstName;
                String letra;
                // The first character upper-cased, or @ for an empty name, is then stripped of its
                // accent.
                if ((s != null) && (!s.isEmpty()))
                    letra = s.substring(0, 1).toUpperCase();
                else letra = "@";
                letra = removeAccents(letra);
                // Only the first position of each letter is kept, and only for letters, so names
                // starting with a digit or @ get no entry; e.g. Álvaro at 0 and Ana at 1 both map
                // to A, which keeps position 0.
                if ((letterIndex.get(letra) == null) && (Character.isLetter(letra.charAt(0))))
                    letterIndex.put(letra, i);
            }
        }
          // Created even when the contacts cursor is null, so checkLoadFinished has an adapter to
          // attach, then over an empty list.
          adapter = new ContactAdapter(this, allContacts);
    }

    // Maps an accented letter to the same letter without its accent
    String removeAccents(String s){
        // The two strings line up by position: a character's index in the first picks the letter
        // at that index in the second, e.g. É is at 6 and maps to E; a character not in the table
        // is returned unchanged.
        String acentos="ÃÀÁÄÂÈÉËÊÌÍÏÎÒÓÖÔÙÚÜÛãàáäâèéëêìíïîòóöôùúüûÑñÇç";
        String sinacento="AAAAAEEEEIIIIOOOOUUUUaaaaaeeeeiiiioooouuuunncc";
        int n=acentos.indexOf(s);
       if (n>=0) {
           String nuevo_caracter=sinacento.substring(n,n+1);
           Logger.printLog("\n[ImportarContactos] CON ACENTO "+s+"  sin acento "+nuevo_caracter);
           s= nuevo_caracter;
       }
       return s;
    }


    /**
     * Reads the account and server settings and wires the listeners, then either starts the load
     * or asks for READ_CONTACTS, in which case the load starts from onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactos);
        listView = findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        selectedContacts = new ArrayList<ContactEntry>();

        countText=findViewById(R.id.count);
        Resources res = getResources();
        countText.setText("0 " + res.getQuantityString(R.plurals.contacts, selectedContacts.size()));
        appType=CommonUtils.getCanal(this);
        serverCode=RelojLaboral.getServerType(this);
        principal=RelojLaboral.getPrincipal(this);
        password=RelojLaboral.getPassword(this);
        contentLayout=findViewById(R.id.contentLayout);
          // Created before any load, since queryContacts clears and fills it.
          letterIndex=new LinkedHashMap<String,Integer>();
        listView.setOnItemClickListener((parent,view,position,id)-> toggleSelection(parent,view,position,id));
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View v, int position,
                            long id)
                    {
                        Logger.printLog("\n[ImportarContactos] SELECCION EL ELEMENTO "+position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                }
        );

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final Button btn=findViewById(R.id.selectAll);
        btn.setOnClickListener((v)->toggleSelectAll(btn,v));
        emptyView = findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        uploadButton = findViewById(R.id.subir);
        uploadButton.setOnClickListener((view)->onUploadClick(view));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            Logger.printLog("\n[ImportarContactos] No tiene permiso para consultar los contactos");
            Logger.printLog("\n[ImportarContactos] Informacion 11111");
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // Request code 1; onRequestPermissionsResult does not check the code.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS},
                    1);
        } else
        {   startLoading();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.importar_usuarios_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null)
        {
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            // Without an action view there is nothing to wire, and returning false keeps the menu
            // from being shown.
            if (searchView == null) return false;
            searchView.setSearchableInfo(info);
            searchView.setQueryHint("");
            Logger.printLog("\n[ImportarContactos] onCreate MENU TEXTOBUSQUEDA" + searchText);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s)
                {
                    Logger.printLog("\n[ImportarContactos] onQueryTextChange");
                    // Filters through the adapter, whose rows the taps then index. There is no
                    // adapter before the contacts load, as when onPause clears the query while the
                    // permission is asked.
                    if (adapter != null) adapter.createFilter().filter(s);
                    searchText = s;
                    Logger.printLog("\n[ImportarContactos] onQueryTextChange textobusqueda:" + searchText);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String s)
                {
                    Logger.printLog("\n[ImportarContactos] onQueryTextSubmit");
                    return false;
                } });

            searchView.setOnQueryTextFocusChangeListener((v,b)->onSearchFocusChanged(v,b));
            searchView.setOnCloseListener(()->onSearchClosed());

        }
        return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        searchText="";
        if (searchView != null) searchView.setQuery("", false);
        if ((dialog!=null)&&(dialog.isShowing())) dialog.dismiss();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers empty arrays, and is taken as not granted.
        if ((grantResults.length == 0) || (permissions[0].equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) &&
                (grantResults[0]== android.content.pm.PackageManager.PERMISSION_DENIED))
        {
            // On denial the empty view set up in onCreate stays visible and no load starts.
            Logger.printLog("\n[ImportarContactos] MOSTRAMOS INFO DE QUE NO HA DADO PERMISOS");

        }
        else
        {
            Logger.printLog("\n[ImportarContactos] AQUI PEDIMOS EL LISTADO");
            startLoading();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    void selectAll(boolean selected){
        // Without the permission, or while loading, there are no contacts to select.
        if (adapter == null) return;
        // Rebuilt from allContacts, so select-all takes every contact, including those hidden by a
        // search, and deselect-all leaves the selection empty.
        selectedContacts.clear();
        for (int i=0;i<allContacts.size();i++){
            ContactEntry item=allContacts.get(i);
            item.setSelected(selected);
            if (selected){
                selectedContacts.add(item);
            }
        }
        // Redraws the rows from the entries' updated flags.
        adapter.notifyDataSetChanged();
        Resources res=getResources();
        countText.setText(selectedContacts.size()+ " "+res.getQuantityString(R.plurals.contacts,selectedContacts.size()));
    }


    void startLoading(){
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        // The loading dialog and the first poll, a second later, follow the thread start.
        loadThread=new Thread(()->startContactQuery());
        loadThread.start();
        showMessageDialog("Cargando contactos");
        pollTask=()->checkLoadFinished();
        handler.postDelayed(pollTask,1000);
    }
    /**
     * Removes each entry whose contactId matches the given id.
     */
    void removeFromSelection(ArrayList<ContactEntry> list,long contactId){
        for (int i=0;i< list.size();i++){
            if (contactId==list.get(i).contactId) list.remove(i);
        }
    }

      /**
       * Drops a leading +34, then strips everything except digits and dots, e.g. +34 600-12.34
       * becomes 60012.34; returns empty when that number is already in lista, so the caller skips
       * it.
       */
      String normalizePhone(ArrayList<ContactEntry.Label> lista,String userEntry){
        if (userEntry.startsWith("+34")){
            userEntry=userEntry.substring(3);
        }
        String pattern = "[^\\d.]";
        String tel = userEntry.replaceAll(pattern, "");
          for (int n=0;n<lista.size();n++){
              if (lista.get(n).value.equalsIgnoreCase(tel))
                  return "";
          }
        return tel;
    }

}
