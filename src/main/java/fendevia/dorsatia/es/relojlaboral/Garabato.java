/*
 * Lets the user give a signature for a document, either drawn by finger in the inner SignatureView
 * or taken from a picked file, and choose which pages it goes on; with tipo qr only the page range
 * can be changed. Launch extras set the page count, the mode and any earlier signature, and the
 * last range is read back from static fields in CommonUtils that the range watcher updates on
 * every edit. Saving returns an intent with the drawn file name or a content URI, the tipo and the
 * paginas range, where TODAS means all pages. Which of drawing or image is sent depends on whether
 * the drawing area is visible, so each path that shows a picture hides that area.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.lorledor.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Garabato extends BaseActivity {


    //region Declaracion de variables
    ImageView signatureImage;
    /**
     * Its visibility decides what onSaveSignature returns: visible means the drawing, hidden means
     * a URI.
     */
    LinearLayout signatureContainer;
    SignatureView signatureView;
    RadioGroup rangeGroup;
    EditText rangeInput;

    /**
     * String form of a file chosen through the menu; null until one is picked, and again after
     * clearing.
     */
    String imageUri = null;
    /**
     * Page count from the extras; with exactly one page the range controls are hidden.
     */
    int numPages = 1;
    /**
     * The tipo extra; qr hides the drawing tools and the menu and sends range edits to qrPages
     * instead of signaturePages.
     */
    String type = "";

    boolean allPages = true;

    /**
     * Shared with the inner SignatureView, which draws both the live stroke and the committed
     * strokes with it.
     */
    private Paint strokePaint;

    /**
     * URI of a signature passed in as garabato_actual; on save it wins over imageUri when both are
     * set.
     */
    Uri savedUri = null;
    /**
     * Set by the view once a move passes its 4 px threshold, so a bare tap leaves it false and no
     * file is saved.
     */
    boolean hasDrawing = false;
    //endregion


    ActivityResultLauncher<Intent> pickImageLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onImagePicked(result));


    /**
     * On RESULT_OK with a URI, shows the chosen file's bitmap in signatureImage and hides the
     * drawing area so a save returns imageUri. Strokes already drawn stay in the hidden bitmap and
     * hasDrawing is kept, which lets clearing wipe them later. A decode failure is only printed,
     * leaving the image view visible.
     */
    private void onImagePicked(ActivityResult result) {

        if (result.getResultCode() == RESULT_OK) {
            Uri uri = result.getData().getData();

            if (uri != null) {
                // The MIME type is only logged; any file type is accepted here.
                String mime = HttpRequester.getMimeType(this, uri);
                Logger.printLog("\n[MiActividad] El mimetype es <" + mime + ">");
                signatureImage.setVisibility(View.VISIBLE);
                imageUri = uri.toString();

                Bitmap bm = null;
                try {
                    bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    signatureImage.setImageBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                signatureContainer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only logs whether the typed range is valid; the outcome is neither shown nor stored.
     */
    private void onCheckRangeClicked(View view) {

        Logger.printLog("\n[MiActividad] COMPROBAMOS EL RANGO <" + rangeInput +">");
        if(isValidRange(rangeInput.getText().toString())){
            Logger.printLog("\n[MiActividad] Rango correcto");
        }else
        {
            Logger.printLog("\n[MiActividad] Rango incorrecto");
        }
    }


    /**
     * Returns the screen to an empty drawing area: both URIs and hasDrawing are reset, and the
     * save button, hidden in qr mode, is shown again.
     */
    private void onClearSignature(Button saveButton, View view) {

        Logger.printLog("\n[MiActividad] BORRAMOS LA FIRMA");
        if (signatureContainer.getVisibility() == View.VISIBLE || hasDrawing) {
            // The bitmap is wiped when the drawing area is on screen or holds strokes hidden
            // behind a picked image. The reset below always shows the drawing area again and
            // forgets both URIs.
            signatureView.clear();
        }

        signatureContainer.setVisibility(View.VISIBLE);
        signatureImage.setVisibility(View.GONE);
        imageUri = null;
        savedUri = null;
        hasDrawing = false;
        saveButton.setVisibility(View.VISIBLE);
    }


    /**
     * Enables the range box only while the custom range option is checked.
     */
    private void onPageModeChanged(RadioGroup group, int checkedID) {

         if(rangeGroup.getCheckedRadioButtonId() == R.id.rango_prange){
            rangeInput.setEnabled(true);
         }else {
             rangeInput.setEnabled(false);
         }

    }

    /**
     * Builds the OK result and closes. With the drawing visible, nombre_garabato is the cache file
     * name from saveToFile, or empty when nothing was drawn or the write failed, and uri_fichero
     * is empty. With a picture shown, only uri_fichero is set, from savedUri or else imageUri.
     */
    private void onSaveSignature(View view) {

        Logger.printLog("\n[MiActividad] GUARDAMOS LA FIRMA");
        Intent i = new Intent();

        if (signatureContainer.getVisibility() == View.VISIBLE) {
            i.putExtra("nombre_garabato", hasDrawing ? signatureView.saveToFile() : "");
            i.putExtra("uri_fichero", "");
        } else {
            if(savedUri != null){
                i.putExtra("uri_fichero", savedUri.toString());
            }
            else {
                i.putExtra("uri_fichero", imageUri);
            }
        }
        i.putExtra("tipo", "firma");

        // An invalid or empty custom range means all pages, as the range watcher decides.
        if (rangeGroup.getCheckedRadioButtonId() == R.id.rango_todos || !isValidRange(rangeInput.getText().toString())) {
            i.putExtra("paginas", "TODAS");

        } else {
            i.putExtra("paginas", rangeInput.getText().toString());
        }
        // An empty shared signature range is stored as TODAS; onCreate treats both the same.
        if(CommonUtils.signaturePages.isEmpty()){
                CommonUtils.signaturePages = "TODAS";
        }
        setResult(Activity.RESULT_OK, i);
        finish();
    }


    /**
     * Accepts a single page (7), a dash range (2-4) or a comma list of two or more numbers
     * (1,3,5). Mixed forms such as 1-3,5, any spaces and the empty string fail, and every caller
     * then treats the range as TODAS.
     */
    boolean isValidRange(String rango)
    {
        boolean esCorrecto = rango.matches("([0-9]+,)+\\d+|[0-9]+\\-[0-9]+|[0-9]+");
        Logger.printLog("\n[MiActividad] COMPROBAR RANGO <" + rango +"> => " + esCorrecto);
        return esCorrecto;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_draft);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Turns the QR image's 200 by 30 dp into pixels; at density 2.0 that is 400 by 60 px.
        float density = displayMetrics.density;

        Button checkRange = findViewById(R.id.button3);
        checkRange.setOnClickListener(this::onCheckRangeClicked);

        // The drawing view is created in code and added to the container from the layout.
        signatureView = new SignatureView(this);
        signatureContainer = findViewById(R.id.signatureContainer);
        signatureContainer.addView(signatureView);

        // Round joins and caps with a 12 px width give strokes rounded corners and ends.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12);

        Button clearButton = findViewById(R.id.clear_button);
        Button saveButton = findViewById(R.id.create_button);

        // The save button is passed in so clearing can show it again.
        clearButton.setOnClickListener(v -> onClearSignature(saveButton, v));

        rangeGroup = findViewById(R.id.rango_pags);
        rangeGroup.setOnCheckedChangeListener(this::onPageModeChanged);

        rangeInput = findViewById(R.id.char_rango);
        saveButton.setOnClickListener(this::onSaveSignature);

        ActionBar actionBar =  getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        signatureImage = findViewById(R.id.imageView);
        signatureImage.setVisibility(View.GONE);

        LinearLayout layoutRangoPaginas = findViewById(R.id.rangopags);
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            if(extras != null) {
                // getInt yields 0 when npaginas is absent, which keeps the range controls visible.
                numPages = extras.getInt("npaginas");
                if(numPages == 1){
                    layoutRangoPaginas.setVisibility(View.GONE);
                }
                type = extras.getString("tipo");
                String rango = "";
                if(type.equalsIgnoreCase("qr"))
                {
                    rango = CommonUtils.qrPages;
                }else {
                    rango = CommonUtils.signaturePages;
                }
                // Any stored range other than TODAS or empty selects the custom option and fills
                // the box with it.
                if (!rango.equalsIgnoreCase("TODAS") && !rango.isEmpty()) {
                    rangeGroup.check(R.id.rango_prange);
                    rangeInput.setText(rango);
                    rangeInput.setEnabled(true);
                    allPages = false;
                } else {
                    rangeGroup.check(R.id.rango_todos);
                    rangeInput.setEnabled(false);
                }

             // In qr mode the clear and save buttons and the drawing area are hidden, so only the
             // page range can be changed here.
             if(type.equalsIgnoreCase("qr")){

                 clearButton.setVisibility(View.GONE);
                 saveButton.setVisibility(View.GONE);
                 signatureContainer.setVisibility(View.GONE);
                 ImageView qrView = new ImageView(this);
                 qrView.setLayoutParams(new LinearLayout.LayoutParams((int)(200 * density),(int)(30 * density)));
                 qrView.setImageResource(R.drawable.imagenqr);
                 signatureContainer.addView(qrView);

             }else {

                 // An earlier signature is shown as an image on a white background, and hiding the
                 // drawing area makes a save return it through savedUri.
                 String garabatoActual = extras.getString("garabato_actual");

                 if (garabatoActual != null && !garabatoActual.isEmpty()) {

                     savedUri = Uri.parse(garabatoActual);

                     Logger.printLog("\n[MiActividad] Tienen firma ya hecha");
                     signatureImage.setVisibility(View.VISIBLE);
                     signatureImage.setImageURI(savedUri);
                     signatureImage.setBackgroundColor(Color.WHITE);
                     signatureContainer.setVisibility(View.GONE);

                 }
             }
            }

            // Registered after the preset text is set above, so filling the box at start does not
            // run it. Every edit writes the range to the shared field for the mode, storing TODAS
            // and colouring the text red when it is invalid; 1-3,5, for instance, is stored as
            // TODAS.
            rangeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Logger.printLog("\n[MiActividad] beforeTextChanged()");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Logger.printLog("\n[MiActividad] onTextChanged()");
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Logger.printLog("\n[MiActividad] aftertextchanged()");
                    String rango = rangeInput.getText().toString();
                    if(!isValidRange(rango)){
                        rangeInput.setTextColor(Color.RED);
                        rango = "TODAS";
                    }else
                    {
                        rangeInput.setTextColor(Color.BLACK);
                    }
                    if(type.equalsIgnoreCase("qr")){
                        CommonUtils.qrPages = rango;
                    }else
                    {
                        CommonUtils.signaturePages = rango;
                    }
                }
            });

        }

    /**
     * qr mode has no attach menu; returning false shows no menu at all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(type.equalsIgnoreCase("qr"))
        {        return false;        }
        getMenuInflater().inflate(R.menu.menu_drawing_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Opens a picker for any content type; the chosen URI comes back through pickImageLauncher
        // to onImagePicked.
        if (menuItem.getItemId() == R.id.attach_image) {
            Logger.printLog("\n[MiActividad] Añadimos dibujo de firma desde archivo");

            Intent i1 = new Intent(Intent.ACTION_GET_CONTENT);
            i1.setType("*/*");
            pickImageLauncher.launch(i1);

        }

        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each pause replaces the pending result with one holding only paginas, under the same TODAS
     * rule as saving, and tipo, with no signature extras.
     */
    @Override
    protected void onPause() {

        Intent i = new Intent();
        if (rangeGroup.getCheckedRadioButtonId() == R.id.rango_todos || !isValidRange(rangeInput.getText().toString())) {
            i.putExtra("paginas", "TODAS");
        } else {
            i.putExtra("paginas", rangeInput.getText().toString());
        }
        i.putExtra("tipo", type);
        setResult(Activity.RESULT_OK, i);
        super.onPause();
        Logger.printLog("\n[MiActividad] ON PAUSE DE GARABATO");
        Logger.printLog("\n[MiActividad] firma_paginas " + CommonUtils.signaturePages );
        Logger.printLog("\n[MiActividad] qr_paginas " + CommonUtils.qrPages);
    }

    /**
     * Up navigation cancels: the result becomes RESULT_CANCELED with no data and the activity
     * closes.
     */
    @Override
    public Intent getSupportParentActivityIntent() {

        setResult(Activity.RESULT_CANCELED,null);
        finish();
        return null;

    }


    /**
     * Finger drawing surface. Finished strokes live in an off-screen bitmap, the stroke being
     * drawn lives in path, and cursorPath is a grey ring at the latest point; onDraw paints them
     * in that order.
     */
    public class SignatureView extends View {
        Context context;
        private Path path, cursorPath;
        private Paint bitmapPaint, circlePaint;
        private Canvas canvas;
        private Bitmap bitmap;

        private float lastX, lastY;

        public SignatureView(Context c) {
            super(c);
            context = c;
            path = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            circlePaint = new Paint();
            cursorPath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.LTGRAY);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(4f);
        }

        /**
         * Each call makes a new blank bitmap of the view's size, so strokes drawn before a resize
         * are not kept. endStroke and clear need canvas, which exists only after the first call.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
           canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, strokePaint);
            canvas.drawPath(cursorPath, circlePaint);
        }
        /**
         * Begins a new stroke at the touch point; that point becomes the reference for the
         * movement threshold.
         */
        private void startStroke(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Ignores moves under 4 px on both axes. Otherwise it curves to the midpoint between the
         * last and new points with the last point as control, which smooths the line; from (10,10)
         * to (20,14) the curve ends at (15,12). The ring then moves to the new point and
         * hasDrawing becomes true.
         */
        private void addPoint(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                cursorPath.reset();
                cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
                hasDrawing = true;
            }
        }

        /**
         * Finishes the stroke with a line to the last accepted point, commits it to the bitmap and
         * empties the live path and ring.
         */
        private void endStroke() {
            path.lineTo(lastX, lastY);
            cursorPath.reset();
            canvas.drawPath(path, strokePaint);
            path.reset();
        }

        /**
         * Writes the bitmap as PNG into a temporal folder under the cache directory and returns
         * only the file name, so a reader must rebuild that folder path. The name holds the day
         * and minute, so two saves in the same minute reuse and overwrite one file. Any
         * IOException yields an empty name, the same value sent when nothing was drawn.
         */
        String saveToFile() {

            try {
                String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
                String imageFileName = "MI_FIRMA" + timeStamp + ".jpg";
                Logger.printLog("\n[MiActividad] El nombre del fichero es:<" + imageFileName + ">");

                File path = new File(String.valueOf(this.context.getCacheDir()), "temporal" );

                if(!path.exists()) {
                    if(!path.mkdir()){
                        Logger.printLog("\n[MiActividad] No se pudo crear el directorio temporal");
                    }
                }

                File imageFile = new File(path, imageFileName);
                if(!imageFile.exists()){
                    if(!imageFile.createNewFile()){
                        Logger.printLog("\n[MiActividad] No se pudo crear el nuevo fichero");
                    }
                }

                OutputStream fOut = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.close();

                return imageFileName;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";

        }

        public void clear() {
            // CLEAR mode sets every bitmap pixel to transparent; invalidate then redraws the empty
            // view.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    addPoint(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
            }
            // Returning true claims the gesture, so move and up events keep arriving after the
            // down.
            return true;
        }
    }

}
