package es.dorsatia.android_ayuda.barcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import es.dorsatia.android_ayuda.camera.CameraSourcePreview;

import androidx.core.app.ActivityCompat;

import app.lorledor.ViewIds;
import app.lorledor.LayoutIds;
import app.lorledor.MenuRes;
import app.lorledor.StringIds;
import app.lorledor.Logger;
import app.lorledor.QrCodec;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;

import java.io.IOException;

/**
 * Activity that reads a barcode from the camera or from an image file and returns its value
 * as the activity result.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeDetectorProcessor.BarcodeListener {

    // Camera permission
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // Play services error dialog
    private static final int RC_HANDLE_GMS = 9001;

    //==============================================================================================
    // Activity Methods
    //==============================================================================================

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(LayoutIds.activityBarcodeCapture);

        preview = findViewById(ViewIds.preview);


        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        // Without permission the camera source stays null until onRequestPermissionsResult creates
        // it, so startCameraSource does nothing in the meantime.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.menuBase, menu);
        return(true);

    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Handles the requesting of the camera permission.
     */
    private void requestCameraPermission() {
        Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        // When a rationale should be shown, it is shown first and the request is made once it is
        // acknowledged.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(StringIds.cameraRationale)
                .setPositiveButton(StringIds.ok, listener)
                .show();
    }


    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // Any code but SUCCESS shows the system error dialog.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // The camera source is null before permission is granted or after a failed start.
        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                // After a failed start the source is released and dropped, so later resumes do not
                // retry it.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Detector

    /**
     * Creates the barcode detector and the camera source.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results.  The factory is used by the
        // multi-processor to create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(0).build();
        BarcodeProcessorFactory factory = new BarcodeProcessorFactory(this);
        // The factory gives each detected barcode its own tracker, and every tracker reports back
        // to this activity.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(factory).build());

        // Detector dependencies can still be downloading; low storage is a known reason they never
        // arrive.
        if (!barcodeDetector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");


            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver only reads the sticky broadcast, so this tests the current storage
            // state without registering anything.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "low_storage_error", Toast.LENGTH_LONG).show();
                Log.w("Barcode-reader", "low_storage_error");
            }
        }

        // Creates the camera source with the size of the display.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setFps(24.0f)
                .setFocusMode("continuous-picture")
                .setFlashMode(null)
                .build();
    }

    //==============================================================================================
    // Camera Permission
    //==============================================================================================

    /**
     * Callback for the result from requesting permissions.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in the permission request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d("Barcode-reader", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was interrupted, and it is handled like a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("Barcode-reader", "Camera permission granted - initialize the camera source");
            // We have permission, so create the camerasource
            createCameraSource();
            return;
        }

        Log.e("Barcode-reader", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Without camera permission this screen closes once the dialog is acknowledged.
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage("no_camera_permission")
                .setPositiveButton(StringIds.ok, listener)
                .show();
    }

    /**
     * Functions for reading files qr
     */

    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    static final int SELECT_FILE = 3;

    void openFileChooser(){
        Logger.printLog("Barcode-reader"+"abrir_archivo()");
        Intent fileChooserIntent = new Intent();
        fileChooserIntent.setAction(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Every type is offered; files that do not decode as images fail later in getBitmap.
        fileChooserIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(fileChooserIntent,getString( StringIds.chooseFile)), SELECT_FILE);

    }


    /*METODO PARA DECODIFICAR LOS QR QUE SE CAPTURAN O SE CARGAN DE FICHERO*/

    /**
     * Functions for decoding a qr file
     */

    void detectFromUri(Uri imageUri) throws IOException {

        // An IOException from here propagates to onActivityResult, which only logs it and leaves
        // the activity open.
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        if (bitmap==null){
            returnResult("");
            return;
        }

        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(272)
                .build();
        // If the detector is not operational the method returns without a result, and the activity
        // stays open.
        if (!detector.isOperational()) {
            Logger.printLog("Could not set up the detecto!");
            return;
        }
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray<Barcode> barcodes = detector.detect(frame);
        if (barcodes.size() == 0) {
            returnResult("");
            return;
        }
        // When several barcodes are found in the image, only the first is used.
        Barcode barcode = barcodes.valueAt(0);

        Logger.printLog("El resultado del fichero es "+barcode.rawValue);
        returnResult(barcode.rawValue);
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled chooser is ignored.
        if(requestCode==SELECT_FILE && resultCode==Activity.RESULT_OK){
            Logger.printLog("Barcode-readerSELECT_FILE");
            Uri fileUri = data.getData();

            Logger.printLog("Barcode-readertipo:"+data.getType());
            if(fileUri!=null) {
                Logger.printLog("Barcode-readerURI:" + fileUri.toString());
                String mime = getContentResolver().getType(fileUri);
                Logger.printLog("Barcode-readerMIME TYPE " + mime);

                try {
                    detectFromUri(fileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        if (item.getItemId()==ViewIds.browse){
            //abrimos navegador de ficheros
            openFileChooser();


        } else
        {
            handled=false;
        }
        return(handled);
    }

    void returnResult(String resultado){

        Logger.printLog("Barcode-readerRESULTADO ANTES DE DECODIFICAR <"+resultado+"> length "+resultado.length());

        // Only 64-character values go through QrCodec.decodeQrLogin; any other value is returned
        // unchanged, and an empty string means nothing was found.
        if(resultado.length()==64){

            resultado=QrCodec.decodeQrLogin(resultado);
            Logger.printLog("Barcode-readerRESULTADO FINAL <"+resultado+">");
        }
        else
            Logger.printLog("Barcode-readerNo eran 64 caracteres");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("resultado_qr",resultado);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (barcode != null) {


            // Live detections pass the display value, while file decoding passes the raw value.
            returnResult(barcode.displayValue);
        }
    }
}
