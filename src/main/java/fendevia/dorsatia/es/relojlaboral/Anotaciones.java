/*
 * Lets the user write an annotation, attach up to five files or camera photos, optionally schedule
 * it for a date and time, and send it through ApiRequestTask. The attach button opens a small
 * dialog that leads to pickFile or takePhoto; their results arrive in onActivityResult, which adds
 * URIs to attachments, and refreshAttachments redraws one removable row per URI. The year, month,
 * day, hour and minute fields are shared by the schedule switch, both pickers and onSendClick,
 * which formats them into the scheduled moment. Sending disables the controls until
 * onProcessFinish hands the outcome to showSendResult, which enables them again and clears the
 * attachments on success.
 */
package fendevia.dorsatia.es.relojlaboral;

import app.lorledor.Logger;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Screen for writing an annotation with up to five attachments and an optional scheduled moment,
 * sent through ApiRequestTask; the result comes back through onProcessFinish.
 */
public class Anotaciones extends BaseActivity implements ServerCallback {


    /**
     * Prefix put in front of every log line from this screen, so its messages can be told apart in
     * the log.
     */
    static String logPrefix = "\n[" + Anotaciones.class.getSimpleName() + "] ";

    EditText messageInput;
    Button attachButton;
    LinearLayout attachmentsLayout;
    Button sendButton;
    /**
     * Text as sent, without newlines; showSendResult quotes it in the success dialog.
     */
    String messageText;
    EditText dateInput;
    EditText timeInput;
    SwitchCompat scheduleSwitch;
    ProgressDialog progressDialog;
    /**
     * True from the moment a request starts until showSendResult receives its outcome.
     */
    boolean sending = false;
    int attachmentIndex = -1;
    int attachmentCount = 0;
    /**
     * FileProvider URI of the photo being taken; onActivityResult adds it for request code 67,
     * because the camera app writes to it and returns no URI of its own.
     */
    Uri cameraUri;
    /**
     * Kept so that onPause, the OK button and the next result can dismiss the dialog that is
     * showing.
     */
    AlertDialog resultDialog;
    String currentPhotoPath;
    /**
     * The 5 is only the initial capacity; the five-item cap comes from disabling attachButton when
     * the list reaches five entries.
     */
    ArrayList<Uri> attachments = new ArrayList<>(5);
    /**
     * Kept so pickFile and takePhoto can close this dialog before they leave the screen.
     */
    AlertDialog attachDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_anotaciones);
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.bool_portrait_enabled))
        {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setTitle(R.string.title_fragment_anotacion);

        // Checks only the last character of the inserted text: if it is one of ~#^|$%&*! or a
        // newline, that character is dropped. Typing "!" alone gives an empty replacement, while
        // pasting "a!b" passes unchanged because its last character is 'b'. Returning null keeps
        // the input as typed.
        InputFilter filter = (source, start, end, dest, dstart, dend) ->
        {
            if (source != null && source.length() > 0)
            {
                if ("~#^|$%&*!\n".contains(String.valueOf
                        (source.charAt(end - 1))))
                {
                    return source.subSequence(0, end - 1);
                }
            }
            return null;
        };

        messageInput = findViewById(R.id.et_message);
        messageInput.setFilters(new InputFilter[]{filter});

        attachmentsLayout = findViewById(R.id.ll_attachments);
        attachButton = findViewById(R.id.btn_attach_file);
        attachButton.setOnClickListener(this::onAttachClick);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this::onSendClick);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        boolean hasCamera = getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        Logger.printLog(logPrefix+"Tiene camara = " + hasCamera);
        dateInput = findViewById(R.id.et_date);
        dateInput.setOnClickListener(this::onDateFieldClick);
        timeInput = findViewById(R.id.et_time);
        timeInput.setOnClickListener(this::onTimeFieldClick);
        LinearLayout dateTimeLayout = findViewById(R.id.ll_date_time);
        // The date and time row stays hidden until the schedule switch is turned on.
        dateTimeLayout.setVisibility(View.GONE);
        scheduleSwitch = findViewById(R.id.sw_schedule);
        scheduleSwitch.setOnCheckedChangeListener((compoundButton, b) ->
                onScheduleToggled(dateTimeLayout, compoundButton, b));



    }


    private void onAttachClick(View view)
    {
        Logger.printLog(logPrefix+"Quiere adjuntar un archivo");
        showAttachDialog();
    }


    /**
     * Does nothing but show a toast when the text is empty. Otherwise it disables the input,
     * attach and send buttons and starts the request with the username, the attachment URIs,
     * "anotacion", the scheduled moment and the text, in that order.
     */
    private void onSendClick(View view)
    {
        if (!messageInput.getText().toString().isEmpty()) {

            Logger.printLog(logPrefix+"Total adjuntos " + attachmentCount);
            Logger.printLog(logPrefix+"Mandamos " + messageInput.getText().toString());
            messageText = messageInput.getText().toString();
            // Newlines are removed here because pasted text can still contain them in the middle,
            // where the input filter does not look.
            messageText = messageText.replace("\n", "");
            ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
            apiRequestTask.callback = this;
            Logger.printLog(logPrefix+"ficheros adjuntos: " + attachments.size());
            // The buttons and input stay disabled until showSendResult enables them again.
            sending = true;
            sendButton.setEnabled(false);
            sendButton.setText(R.string.label_enviando_info);
            attachButton.setEnabled(false);
            messageInput.setEnabled(false);
            // Stays empty when the switch is off, which sends the annotation without a scheduled
            // moment.
            String momento = "";
            if (scheduleSwitch.isChecked()) {
                // Builds yyyy-MM-dd with the month and day zero-padded. For month 3, day 7, hour 9
                // and minute 5, the moment ends in "-03-07T09:05". After sending, the date field
                // shows this yyyy-MM-dd form instead of the dd-MM-yyyy form set by
                // refreshDateTime.
                momento = "" + year + "-" + (month < 10 ? "0" + month : month) + "-"
                        + (day < 10 ? "0" + day : day);
                dateInput.setText(momento);
                momento = momento + "T" + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
                Logger.printLog(logPrefix+"Anotacion programada momento=" + momento);
            } else {
                Logger.printLog(logPrefix+"Anotacion anadida inmediatamente");
            }
            // Attachments are sent as a single newline-separated string from joinUris; with no
            // attachments an empty string is sent in that slot.
            if (!attachments.isEmpty()) {

                apiRequestTask.execute(CommonUtils.getUsername(this), joinUris(attachments),
                        "anotacion", momento, messageText);
            } else {
                apiRequestTask.execute(CommonUtils.getUsername(this), "",
                        "anotacion", momento, messageText);
            }
        } else {
            Toast.makeText(this, getString(R.string.texto_anotacion_vacio), Toast.LENGTH_SHORT).show();
        }
    }

    private void onDateFieldClick(View view) {
        showDatePicker();
    }


    private void onTimeFieldClick(View view) {
        showTimePicker();
    }




    /**
     * Turning the switch on always resets the schedule to the same time tomorrow, replacing any
     * earlier choice, and shows that value in the fields. Turning it off only hides the row; the
     * stored values remain.
     */
    private void onScheduleToggled(LinearLayout dateTimeLayout, CompoundButton compoundButton,
                                   boolean b) {

        if (b)
        {
            Calendar mcurrentTime = new GregorianCalendar();
            // Adding one day through Calendar rolls the month and year over correctly, for example
            // at the end of a month.
            mcurrentTime.add(Calendar.DATE, 1);
            year = mcurrentTime.get(Calendar.YEAR);
            month = mcurrentTime.get(Calendar.MONTH) + 1;// +1 por que en calendar java los meses van de 0 a 11
            day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
            hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            minute = mcurrentTime.get(Calendar.MINUTE);
            dateTimeLayout.setVisibility(View.VISIBLE);
            refreshDateTime(day, month, year, hour, minute);
        }
        else {
            dateTimeLayout.setVisibility(View.GONE);
        }
    }


    private void onResultDismissClick(View view) {
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
    }

    /**
     * Schedule state shared by the switch, the pickers and onSendClick. month is 1-based, day 0
     * means no date has been chosen yet and hour -1 means no time has been chosen yet.
     */
    int year = 0, month = 0, day = 0, hour = -1, minute = 0;
    /**
     * When no date is set yet, the picker is seeded with tomorrow at the current time. The stored
     * 1-based month is passed as month - 1 because DatePickerDialog counts months from 0.
     */
    private void showDatePicker() {
        if (day == 0) {
            Calendar mcurrentTime = new GregorianCalendar();
            mcurrentTime.add(Calendar.DATE, 1);
            year = mcurrentTime.get(Calendar.YEAR);
            month = mcurrentTime.get(Calendar.MONTH) + 1;// +1 por que en calendar java los mes van de 0 a 11
            day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
            hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            minute = mcurrentTime.get(Calendar.MINUTE);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                R.style.date_picker, (view, year, monthOfYear, dayOfMonth)
                -> Anotaciones.this.onDateSet(view, year, monthOfYear, dayOfMonth),
                year, month - 1, day);
        datePickerDialog.show();
    }


    /**
     * When no time is set yet, the dialog is seeded with the current hour and minute. The listener
     * stores the chosen values and redraws both fields using the stored date.
     */
    private void showTimePicker() {
        if (hour == -1) {
            Calendar mcurrentTime = new GregorianCalendar();
            hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            minute = mcurrentTime.get(Calendar.MINUTE);
        }
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker selectedTime, int selectedHour, int selectedMinute) {
                hour = selectedHour;
                minute = selectedMinute;
                refreshDateTime(day, month, year, hour, minute);
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.show();
    }


    /**
     * Closes the attach dialog and, with camera permission, starts the camera app writing into a
     * new file. Without permission it asks for it with request code 1, and
     * onRequestPermissionsResult calls this again once it is granted. If no camera app is
     * available or the file cannot be created, nothing happens beyond a log line.
     */
    private void takePhoto() {
        if (attachDialog != null && attachDialog.isShowing()) {
            attachDialog.dismiss();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Logger.printLog(logPrefix+"Si tiene permiso de camara");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Logger.printLog(logPrefix+"Hubo un error");
                    // Error occurred while creating the File

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared for this app, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "es.dorsatia.fendevia.provider",
                            photoFile);
                    cameraUri = photoURI;
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Request code 67 sends the result to the photo branch of onActivityResult.
                    startActivityForResult(takePictureIntent, 67);
                }
            }
        } else
        {
            Logger.printLog(logPrefix+"NO tiene permiso de camara");
            ActivityCompat
                    .requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Creates an empty JPEG file in the app's pictures directory under external storage.
     * createTempFile inserts a generated part between the timestamp prefix and ".jpg", so two
     * photos taken in the same second still get different names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").
                format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.
                DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        Logger.printLog(logPrefix+"current photo path " + currentPhotoPath);
        return image;
    }

    /**
     * count is the row's position in attachments. Removing it always leaves fewer than five, so
     * the attach button is enabled again. Rebuilding the rows gives each remaining row its new
     * index, so later removals hit the right entry.
     */
    private void removeAttachment(int count, View view) {
        Logger.printLog(logPrefix+"QUIERE ELIMINAR EL FICHERO " + count);
        attachments.remove(count);
        attachButton.setEnabled(true);
        refreshAttachments();
    }

    /**
     * DatePicker reports 0-based months, so 0 becomes 1 before the values are displayed and
     * stored.
     */
    private void onDateSet(DatePicker view, int year, int month, int day) {
        int selectedMonth = month + 1;
        refreshDateTime(day, selectedMonth, year, hour, minute);
        Anotaciones.this.day = day;
        Anotaciones.this.month = selectedMonth;
        Anotaciones.this.year = year;
    }

    private void pickFile(View view) {
        if (attachDialog != null && attachDialog.isShowing()) {
            attachDialog.dismiss();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, 66);
        Logger.printLog(logPrefix+"El adjunto que va a poner es " + attachmentIndex);
    }


    private void onTakePhotoClick(View view) {
        takePhoto();
    }

    /**
     * Builds the attach dialog in code: a vertical layout with a file button and a camera button.
     * Sizes are in dp scaled by screen density, so at density 2.0 the camera button is 100 px tall
     * with a 4 px top margin and padding. Only the camera button gets these layout params and this
     * padding.
     */
    void showAttachDialog() {

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        Button selectFile = new Button(this);
        Button selectCamera = new Button(this);

        selectFile.setBackgroundColor(Color.WHITE);
        selectCamera.setBackgroundColor(Color.WHITE);

        final float scale = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50.0f*scale),
                1.0f);


        layoutParams.topMargin = (int) (2.0f*scale);

        selectCamera.setPadding((int) (2.0f * scale), (int) (2.0f * scale),
                (int) (2.0f * scale), (int) (2.0f * scale));
        selectCamera.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.ventana_emergente_fondo));

        selectFile.setText(R.string.text_adjuntar_archivo);
        selectFile.setOnClickListener(this::pickFile);

        selectCamera.setText(R.string.text_tomar_foto);
        selectCamera.setOnClickListener(this::onTakePhotoClick);

        linearLayout.addView(selectFile);
        linearLayout.addView(selectCamera);
        AlertDialog.Builder builder = new AlertDialog.
                Builder(this);
        builder.setView(linearLayout);

        attachDialog = builder.create();
        attachDialog.show();
    }

    /**
     * Muestra la fecha y la hora elegidas en sus campos.
     *
     * @param day   dia
     * @param month mes
     * @param year  anio
     * @param hour  hora
     * @param min   minuto
     */

    void refreshDateTime(int day, int month, int year, int hour, int min) {
        // Writes the date as dd-MM-yyyy with the day and month zero-padded (day 7, month 3 gives
        // "07-03-" followed by the year) and the time as the hour and minute joined by a colon.
        Logger.printLog(logPrefix+"refrescar_fecha(dia:<" + day + ">, mes:<" + month + ">, anio:<"
                + year + ">)");
        String date = "";
        date += day < 10 ? "0" + day : day;
        date += "-";
        date += month < 10 ? "0" + month : month;
        date += "-" + year;
        dateInput.setText(date);
        date = "";
        date += hour + ":" + min;
        timeInput.setText(date);
    }

    /**
     * Called from onProcessFinish; success is recognised only by matching the success string itself.
     */
    void showSendResult(String message) {
        // Clears the sending flag, shows a result dialog and restores the controls whether or not
        // the send worked.
        Logger.printLog(logPrefix+"muestra_resultado_del_envio()");
        sending = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            View dialogLayout = inflater.inflate(R.layout.layout_dialogo_resultado,
                    findViewById(R.id.ll_container));
            TextView titleView = dialogLayout.findViewById(R.id.tv_title);
            TextView contentView = dialogLayout.findViewById(R.id.tv_content);

            // On success the dialog quotes the sent text and adds a singular or plural attachment
            // line when there are attachments; on failure the text is the server's error message.
            if (message.equalsIgnoreCase(getString(R.string.text_envio_correcto))) {
                Logger.printLog(logPrefix+"La nota se envio correctamente");
                titleView.setText(message);
                String contentText = "\"" + messageText + "\"";
                // The count is read before attachments.clear(), which empties the list for the
                // next annotation.
                if (attachments.size() > 1) {
                    contentText += "\n" + getString(R.string.text_archivos_adjuntos) + " " +
                            attachments.size();
                } else if (attachments.size() == 1) {
                    contentText += "\n" + getString(R.string.text_archivo_adjunto) + " " +
                            attachments.size();
                }
                attachments.clear();
                refreshAttachments();
                contentView.setText(contentText);

            } else {
                titleView.setText(getString(R.string.text_envio_incorrecto));
                contentView.setText(message);
            }
            sendButton.setText(R.string.label_enviar_anotacion);
            // After a success the list is empty, so the button is enabled. After a failure it is
            // enabled only if fewer than five attachments are still held.
            attachButton.setEnabled(attachments.size() < 5);
            sendButton.setEnabled(true);
            messageInput.setEnabled(true);

            Button okButton = dialogLayout.findViewById(R.id.btn_ok);
            okButton.setOnClickListener(this::onResultDismissClick);

            // The dialog is skipped if the activity is finishing, since showing it then would
            // fail. Any earlier result dialog is dismissed first, so only one is ever on screen.
            if (!isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.
                        Builder(this);
                builder.setView(dialogLayout);

                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
                resultDialog = builder.create();
                resultDialog.show();
            }
        } else {
            Logger.printLog(logPrefix+"Layout null");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 66 is the file picker and 67 is the camera. Each adds its URI only when the
        // result is RESULT_OK, then disables the attach button once five are held and redraws the
        // rows.
        switch (requestCode) {
            // Cuando se elige un adjunto
            case 66:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Logger.printLog(logPrefix+"nombre fichero :" + getFileName(uri));
                        attachments.add(uri);
                        if (attachments.size() == 5) {
                            attachButton.setEnabled(false);
                        }
                        refreshAttachments();
                    }
                }
                break;

            // Cuando se toma una foto
            case 67:
                Logger.printLog(logPrefix+"current path " + currentPhotoPath);
                if (resultCode == RESULT_OK) {
                    attachments.add(cameraUri);
                    if (attachments.size() == 5) {
                        attachButton.setEnabled(false);
                    }
                    refreshAttachments();
                }
                break;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the camera permission request made in takePhoto. If it is granted,
        // takePhoto runs again; if it is denied or the result is empty, a toast explains it.
        if (requestCode == 1) {
            if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                takePhoto();
            } else {
                Toast.makeText(this, getString(R.string.texto_deniegue_permisos_camara),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Joins the URI strings with "\n" and no trailing separator; two URIs a and b give "a\nb", and
     * an empty list gives "".
     */
    String joinUris(ArrayList<Uri> attachments) {
        String uris = "";
        for (int arrayCount = 0; arrayCount < attachments.size(); arrayCount++) {
            Uri uri = attachments.get(arrayCount);
            if (arrayCount == 0) {
                uris = uri.toString();
            } else {
                uris = uris + "\n" + uri.toString();
            }

        }
        return uris;
    }

    /**
     * Clears and rebuilds every row from attachments: a file name filling the width and a 50 dp
     * square remove button with weight 0. Each button captures its own index for removeAttachment.
     * A null entry shows an empty name.
     */
    void refreshAttachments() {
        attachmentsLayout.removeAllViews();

        for (int count = 0; count < attachments.size(); count++) {
            LinearLayout layout = new LinearLayout(Anotaciones.this);
            final float scale = getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            layoutParams.topMargin = (int) (10.0f*scale);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(layoutParams);
            layout.setBackgroundColor(getResources().getColor(R.color.et_relojlaboral));

            TextView filename = new TextView(Anotaciones.this);


            filename.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (50.0f*scale),
                    1.0f));

            if (attachments.get(count) != null) {
                filename.setText(getFileName(attachments.get(count)));
            } else {
                filename.setText("");
            }
            filename.setGravity(Gravity.CENTER_VERTICAL);

            ImageButton removeButton = new ImageButton(Anotaciones.this);
            removeButton.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) (50.0f * scale),
                    (int) (50.0f * scale),
                    0.0f));

            removeButton.setImageResource(R.drawable.ic_menu_list_clear_24dp);
            int finalCount = count;
            removeButton.setOnClickListener((view) -> removeAttachment(finalCount, view));
            layout.addView(filename);
            layout.addView(removeButton);
            attachmentsLayout.addView(layout);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Si estamos pausando y tenemos un dialogo lo cerramos
        if (resultDialog != null) {
            resultDialog.dismiss();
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

    /**
     * On success the text is replaced by the success string, which showSendResult compares
     * against; on failure the server's error message is shown.
     */
    @Override
    public void onProcessFinish(String s, boolean hasError, String msgerr,
                            String opId)
    {
        // s is only logged. It is then replaced by the success string or by msgerr, and
        // showSendResult compares against that success string.
        Logger.sendInfo(logPrefix+"devuelve resultado hhhhh s="+s);
        if (!hasError)
        {
            s = getString(R.string.text_envio_correcto);
        }
        else
        {
            s = msgerr;
        }
        showSendResult(s);
    }


    /**
     * For content URIs it reads the DISPLAY_NAME column, and the try-with-resources closes the
     * cursor. Otherwise, or when no name is found, it uses the text after the last '/' in the
     * path, so "/dir/photo.jpg" gives "photo.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex
                            (OpenableColumns.DISPLAY_NAME);

                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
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

    static {
        // Loads the native library "soporte" when the class is first initialised; if the library
        // cannot be found, an UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("soporte");
    }
}
