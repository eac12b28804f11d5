package fendevia.dorsatia.es.relojlaboral;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.lorledor.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AnotacionesFragment2 extends Fragment implements ServerCallback{

    EditText messageInput;
    EditText dateInput;
    EditText timeInput;
    SwitchCompat scheduleSwitch;

    String messageText;
    Uri photoUri;
    String photoPath;
    boolean sending = false;
    int selectedAttachment = -1;
    int attachmentCount = 0;
    ArrayList<Uri> attachments = new ArrayList<>(5);

    int year = 0 ;
    int month = 0;
    int day = 0;
    int hour = -1;
    int minute = 0;

    Button attachButton;
    Button sendButton;
    LinearLayout attachmentsContainer;
    Context context;
    AlertDialog attachDialog;

    /**
     * Launchers are registered as field initializers so they exist before the fragment is created;
     * registering them later in the lifecycle is not allowed by the Activity Result API.
     */
    ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> onFileResult(result));
    ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> onPhotoResult(result));
    /**
     * The context, set in onAttach, is used for permission checks, the package manager and the
     * auth token, and onProcessFinish casts it to AnotacionesPanel, so it must be that activity.
     */
    public AnotacionesFragment2(){
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The photo goes into the app-specific pictures directory, which needs no storage
        // permission and must be covered by the FileProvider paths used in takePhoto.
        File storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile appends a random part to the prefix, so two photos taken in the same
        // second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        photoPath = image.getAbsolutePath();

        Logger.printLog(LOG_PREFIX+"current photo path "+ photoPath);
        return image;
    }

    static{
        System.loadLibrary("soporte");
    }
    private void removeAttachment(int position, View view) {
        Logger.printLog(LOG_PREFIX+"QUIERE ELIMINAR EL FICHERO "+position);
        // Positions bound to the delete buttons are rebuilt on every refresh, so removing by index
        // stays consistent only because the list is redrawn right after.
        attachments.remove(position);
        attachButton.setEnabled(true);
        refreshAttachments();
    }

   /*
    *Este metodo se encarga de refrescar la fecha en el cuadro de texto tras cambiarse la fecha
    *
    */
    private void onDatePicked(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, so one is added; for example a picked month of 0 is
        // stored and shown as 1.
        updateDateTimeFields(dayOfMonth, month + 1, year, hour, minute);
        this.day = dayOfMonth;
        this.month = month + 1;
        this.year = year;
    }
    /*
     *Este metodo se encarga de refrescar la hora en el cuadro de texto tras cambiar la hora.
     *
     */

    private void onTimePicked(TimePicker view, int hourOfDay, int minute) {
        // Date fields are kept from the last date pick or from scheduling; if none was chosen,
        // day, month and year are still zero when this refreshes the fields.
        Logger.printLog(LOG_PREFIX+"PASA POR AQUIIII");
        this.hour = hourOfDay;
        this.minute = minute;
        updateDateTimeFields(this.day, this.month, this.year, this.hour, this.minute);
    }

    private void onPickFileClick(View view) {
        // Si el diálogo de adjuntos está visible se cierra
        if (attachDialog != null && attachDialog.isShowing()) {
            attachDialog.dismiss();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        pickFileLauncher.launch(intent);
        Logger.printLog(LOG_PREFIX+"El adjunto que va a poner es "+ selectedAttachment);
    }
    private void onCameraOptionClick(View view) {
        takePhoto();
    }
    /**
     * The limit of five attachments is checked with equality after each add, so the attach button
     * is disabled exactly when the fifth item arrives.
     */
    private void onFileResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            //Si el intent devuelto trae un dato entonces el fichero existe y lo podemos enviar
            Uri uri = result.getData().getData();
            if (uri != null) {
                Logger.printLog(LOG_PREFIX + "nombre fichero :" + getFileName(uri));

                //Agregamos el archivo a la lista de adjuntos
                attachments.add(uri);
                //Alcanzamos el límite de ficheros entonces desactivamos el boton adjuntar
                if (attachments.size() == 5) {
                    attachButton.setEnabled(false);
                }
                refreshAttachments();
            }
        }

    }
    /**
     * The camera writes into photoUri given as EXTRA_OUTPUT, so the returned intent carries no
     * image and photoUri itself is stored.
     */
    private void onPhotoResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK){
            attachments.add(photoUri);
            if (attachments.size() == 5) {
                attachButton.setEnabled(false);
            }
            refreshAttachments();
        }
    }

    /**
     * Only the last typed character is checked; if it is one of the blocked symbols or a newline,
     * the input is returned without it, and null keeps the input unchanged.
     */
    private static CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Logger.printLog(LOG_PREFIX + "SOURCE " + source + " start " + start + "  end " + end);
        if (source != null && source.length() > 0) {
            // Pasting several characters at once only drops a blocked character when it is the
            // last one, so blocked symbols earlier in the pasted text get through.
            if ("~#^|$%&*!\n".contains(String.valueOf(source.charAt(end - 1)))) {
                return source.subSequence(0, end - 1);
            }
        }
        return null;
    }

    private void onAttachClick(View view) {
        Logger.printLog(LOG_PREFIX+"Quiere adjuntar un archivo");
        showAttachDialog();
    }

    private void onSendClick(View view) {
        if(messageInput.getText().toString().length()>0) {
            String momento = "";
            Logger.printLog(LOG_PREFIX+"Total adjuntos "+attachmentCount);
            Logger.printLog(LOG_PREFIX+"Mandamos "+ messageInput.getText().toString());
            messageText = messageInput.getText().toString();
            //Ponemos el mensaje listo para su envío.
            messageText = messageText.replace("\n", "");
            //Construimos el objeto que se encarga de realizar la llamada al servidor y proporcionamos
            //estos datos a este objeto.
            ApiRequestTask apiRequestTask = new ApiRequestTask(this.requireContext());
            apiRequestTask.callback = this;
            Logger.printLog(LOG_PREFIX+"ficheros adjuntos: "+attachments.size());
            // Send, attach and text input stay disabled until onProcessFinish, which prevents a
            // second submission while one is in progress.
            sending = true;
            sendButton.setEnabled(false);
            sendButton.setText(R.string.employee_log_in_progress);
            attachButton.setEnabled(false);
            messageInput.setEnabled(false);
            if (scheduleSwitch.isChecked()) {
                // Scheduled time is sent as year-MM-ddTHH:mm; for example 2024, 3, 5 at 9:7 becomes
                // "2024-03-05T09:07".
                momento = this.year + "-";
                momento += this.month < 10 ? "0" + this.month : String.valueOf(this.month);
                momento += "-";
                momento += this.day < 10 ? "0" + this.day : String.valueOf(this.day);
                // The date field is overwritten here with the ISO date, replacing the dd-MM-yyyy
                // format set by updateDateTimeFields.
                dateInput.setText(momento);
                momento += "T" + (this.hour < 10 ? "0" + this.hour : String.valueOf(this.hour)) + ":" + (this.minute < 10 ? "0" + this.minute : String.valueOf(this.minute));
                Logger.printLog(LOG_PREFIX +"Anotacion programada momento="+ momento);
            }
            else
                Logger.printLog(LOG_PREFIX +"Anotacion anadida inmediatamente");
            // An empty attachment list is sent as an empty string; otherwise URIs are joined with
            // newlines in the second argument.
            if(attachments.size()>0) {
                apiRequestTask.execute(CommonUtils.getUsername(context), joinUris(attachments), "anotacion",momento,messageText);
            }else {
                apiRequestTask.execute(CommonUtils.getUsername(context), "", "anotacion",momento,messageText);
            }
        }else{
            Toast.makeText(getActivity(), getString(R.string.anotaciones_msg_no_anotacion), Toast.LENGTH_SHORT).show();
        }
    }

    private void onDateClick(View view) {
        showDatePicker();
    }

    private void onTimeClick(View view) {
        showTimePicker();
    }

    private void onScheduleToggled(LinearLayout scheduleOptions, CompoundButton buttonView, boolean isChecked) {
        Calendar calendar;
        if (isChecked) {
            //Si se ha activado el programador de anotaciones entonces se toma la fecha de mañana a la hora actual
            //y se formatea para poder visualizarla
            calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
            scheduleOptions.setVisibility(View.VISIBLE);
            updateDateTimeFields(this.day, this.month, this.year, this.hour, this.minute);
        } else {
            scheduleOptions.setVisibility(View.GONE);
        }
    }

    private void showDatePicker() {
        Calendar calendar;
        // Day zero means no date has been chosen yet, so the picker starts on tomorrow.
        if(this.day==0) {
            calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), R.style.DialogTheme,
                (view, year, monthOfYear, dayOfMonth) -> {
                    onDatePicked(view, year, monthOfYear, dayOfMonth);
                }, this.year,
                this.month-1, this.day);
        datePickerDialog.show();
    }

    private void showTimePicker() {
        Calendar calendar;
        // An hour of -1 means no time has been chosen yet, so the current time is used as the
        // starting value.
        if(this.hour==-1){
            calendar = new GregorianCalendar();
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(requireContext(),
                (view, hourOfDay, minute) -> {
                    onTimePicked(view, hourOfDay, minute);
                }, this.hour, this.minute, true);
        timePickerDialog.show();
    }

    private void takePhoto() {
        // Si el diálogo de adjuntos está visible se cierra
        if (attachDialog != null && attachDialog.isShowing()) {
            attachDialog.dismiss();
        }
        // Without camera permission a request is made with code 1; onRequestPermissionsResult
        // calls takePhoto again when it is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Logger.printLog(LOG_PREFIX+"Si tiene permiso de camara");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(requireContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;

                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Logger.printLog(LOG_PREFIX + "Hubo un error");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority must match the FileProvider declared by the app, or
                    // getUriForFile throws.
                    photoUri = FileProvider.getUriForFile(requireContext(),
                            "es.dorsatia.fendevia.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    takePhotoLauncher.launch(takePictureIntent);

                }
            }

        } else {
            Logger.printLog(LOG_PREFIX+"NO tiene permiso de camara");
            // Request camera permissions; the fragment's own request brings the answer to its onRequestPermissionsResult
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);

        }
    }
    /*
     * Método que se encarga de crear la vista del fragmento y de configurar sus controles
     * */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.anotaciones_fragment, container, false);
        // The filter is installed as the only filter, so it replaces any filters set in the
        // layout, such as a maximum length.
        InputFilter filtro = (source, start, end, dest, dstart, dend) -> filterInput(source, start, end, dest, dstart, dend);
        messageInput = rootView.findViewById(R.id.input_text);
        messageInput.setFilters(new InputFilter[]{filtro});
        attachmentsContainer = rootView.findViewById(R.id.attachments_container);
        attachButton = rootView.findViewById(R.id.attach_button);
        attachButton.setOnClickListener(v -> onAttachClick(v));
        sendButton = rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(v -> onSendClick(v));
        PackageManager pm = context.getPackageManager();
        // retorna una variable booleana si dispone de camara de fotos en el dispositivo
        final boolean hasCamera;
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        Logger.printLog(LOG_PREFIX+"Tiene camara = "+ hasCamera);
        dateInput = rootView.findViewById(R.id.date_input);
        dateInput.setOnClickListener(v -> onDateClick(v));
        timeInput = rootView.findViewById(R.id.time_input);
        timeInput.setOnClickListener(v -> onTimeClick(v));
        LinearLayout scheduleOptions = rootView.findViewById(R.id.schedule_options);
        scheduleOptions.setVisibility(View.GONE);
        scheduleSwitch = rootView.findViewById(R.id.schedule_switch);
        scheduleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onScheduleToggled(scheduleOptions, buttonView, isChecked));
          return rootView;
    }
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, perms, grantResults);
        if (reqCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takePhoto();
            else {
                // Permiso denegado: se informa al usuario.
                Toast.makeText(requireContext(),getString(R.string.camara_on_request_permission_result_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * URIs are joined with "\n" and no trailing separator; for example two URIs a and b give
     * "a\nb", and an empty list gives "".
     */
    String joinUris(ArrayList<Uri> array) {
        String res = "";
        for (int i = 0; i < array.size(); i++) {
            Uri elem = array.get(i);
            if (i == 0)
                res = elem.toString();
            else
                res += "\n" + elem.toString();
        }
        return res;
    }
    void refreshAttachments() {
        LinearLayout nLayout;
        TextView textView;
        ImageButton button;
        LinearLayout.LayoutParams params;
        // Every row is rebuilt from the list, so each delete button captures the current index of
        // its item.
        attachmentsContainer.removeAllViews();
        for (int i = 0; i < attachments.size(); i++) {
            //Obtenemos la densidad de pixeles de la pantalla
            float scale = getResources().getDisplayMetrics().density;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            //Fijamos un margen al parametro
            params.topMargin = (int)(10 * scale);

            nLayout = new LinearLayout(requireContext());
            nLayout.setOrientation(LinearLayout.HORIZONTAL);
            nLayout.setLayoutParams(params);
            nLayout.setBackgroundColor(getResources().getColor(R.color.black_1000));
            //Fijamos un estilo al elemento del campo de texto.
            textView = new TextView(requireContext());
            /*
             * Fijamos un estilo al campo de texto que se encarga de visualizar el nombre del fichero o
             * de la foto. Ocupa el ancho disponible y tiene una altura de 50 dp.
             */
            int pixels50Dp = (int)(50 * scale);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels50Dp, 1.0f));

            if (attachments.get(i) != null) {
                textView.setText(getFileName(attachments.get(i)));

            } else
                textView.setText("");
            textView.setGravity(Gravity.CENTER_VERTICAL);
            //Construye el elemento del boton asociado al campo de texto.
            button = new ImageButton(requireContext());

            button.setLayoutParams(new LinearLayout.LayoutParams(pixels50Dp, pixels50Dp, 0));
            button.setImageResource(R.drawable.icon_file_delete);
            final int position = i;
            button.setOnClickListener(v -> removeAttachment(position,v));
            nLayout.addView(textView);
            nLayout.addView(button);
            attachmentsContainer.addView(nLayout);
        }
    }
    public String getFileName(Uri uri) {
        String result = null;
        // The display name is read only for content URIs; other URIs, or a lookup with no name,
        // fall back to the last path segment.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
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
    /*
     * Metodo de la interfaz ServerCallback se encarga de tratar el resultado devuelto como consecuencia de
     * enviar una anotacion.
     * */
    @Override
    public void onProcessFinish(String s, boolean error, String msgerr, String tag) {
        Logger.sendInfo(LOG_PREFIX+"devuelve resultado s="+s);
        AnotacionesPanel panel = (AnotacionesPanel)this.context;
        if (!error) {
            panel.showSubmitResult(getString(R.string.anotaciones_msg_anotation_ok), messageText, attachments.size());
            //Si se envia correctamente se limpia la lista de adjuntos y se limpia el controlador de estos.
            attachments.clear();
            if (messageInput != null)
                messageInput.setText("");
            attachmentsContainer.removeAllViews();
        } else {
            panel.showSubmitResult(msgerr, "", 0);
        }
        sendButton.setText(R.string.send_message);
        attachButton.setEnabled(attachments.size() < 5);
        sendButton.setEnabled(true);
        messageInput.setEnabled(true);
        //Resetea el estado de envío.
        sending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    static String LOG_PREFIX = "\n[Anotaciones] ";

    void showAttachDialog() {
        //Construye un linear layout bastante sencillo que va a albergar los dos botones que configuran
        //la elección del adjunto.
        LinearLayout dialogLayout = new LinearLayout(requireContext());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        Button pickFileButton = new Button(requireContext());
        Button takePhotoButton = new Button(requireContext());
        pickFileButton.setBackgroundColor(Color.WHITE);
        takePhotoButton.setBackgroundColor(Color.WHITE);
        float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50*scale), 1.0f);
        params.topMargin = (int)(2 * scale);
        takePhotoButton.setPadding(params.topMargin, params.topMargin, params.topMargin, params.topMargin);
        takePhotoButton.setLayoutParams(params);

        dialogLayout.setBackgroundColor(getResources().getColor(R.color.green_50));
        pickFileButton.setText(R.string.file_label);
        pickFileButton.setOnClickListener(v -> onPickFileClick(v));
        takePhotoButton.setText(R.string.take_photo);
        takePhotoButton.setOnClickListener(v -> onCameraOptionClick(v));
        dialogLayout.addView(pickFileButton);
        dialogLayout.addView(takePhotoButton);
        //Construye el AlertDialog con el resultado del constructor del linear layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogLayout);
        attachDialog = builder.create();
        attachDialog.show();
    }
    /**
     * Este metodo se encarga de recibir la fecha y hora obtenida por el dialogo y la formatea
     * para volcar los valores en los campos de texto.
     */
    void updateDateTimeFields(int day, int month, int year, int hour, int minute) {
        String momento;
        // The date is shown as dd-MM-yyyy with padding, but the time is not padded; for example
        // 9:5 is shown as "9:5".
        Logger.printLog(LOG_PREFIX + "refrescar_fecha(dia:<" + day + ">, mes:<" + month + ">, anio:<" + year + ">)");
        String dayString = (day < 10 ? "0" + day : String.valueOf(day));
        momento = ""+ dayString;
        String monthString = (month < 10 ? "0" + month : String.valueOf(month));
        momento +=  "-" + monthString + "-" + year;
        dateInput.setText(momento);
        momento = hour + ":" + minute;
        timeInput.setText(momento);
    }
}
