/*
 * Opens a PDF, an image or another file, shows it and lets the user drag a QR box and a signature
 * box over the page before asking a server to sign it. Documents come from a file picker, from
 * intent extras read after a delay, or as server-rendered page images, and each successful load
 * ends in updatePageView, which sizes the overlay and shows the controls. submitSignature sends
 * box positions scaled to a 2100 by 2970 grid, and the returned hash opens an OTP step whose reply
 * brings back the signed file. onProcessFinish routes each server reply by request type and by the
 * awaitingOtp and uploadPending flags.
 */
package fendevia.dorsatia.es.relojlaboral;


import app.lorledor.Logger;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every ApiRequestTask started here sets this activity as its callback, so all server replies come
 * back through onProcessFinish, which tells them apart by the requestType string and by the flags
 * below.
 */
public class FirmarDocumento extends BaseActivity implements ServerCallback {

    /**
     * Shows PDF pages rendered by openPdf; images and server preview pages are set on
     * documentImage instead.
     */
    ImageView pdfView;
    /**
     * Created anew on each openPdf call and closed at the end of that call, so each page turn
     * reopens the document from its URI.
     */
    PdfRenderer pdfRenderer = null;
    Button signButton;
    Button startButton;
    ImageButton previousPageButton;
    ImageButton nextPageButton;
    TextView pageIndicator;
    LinearLayout footerLayout;
    LinearLayout pageNavLayout;  // Layout con botones y texto de navegacion
    LinearLayout actionsLayout; // Layout con los elementos de accion sobre el documento
    /**
     * Registered in onCreate for SMS_RETRIEVED broadcasts and unregistered in onDestroy; its
     * listener turns a received code into a validar_firma request.
     */
    SMSLector smsReceiver;
    RelativeLayout canvasLayout; // Capa que hace de lienzo
    /**
     * Pixel size of the shown page: the bitmap's size for images and preview pages, the drawable's
     * intrinsic size for PDFs. submitSignature and logEquivalence divide by these to scale box
     * positions, so a page must be on screen before either runs.
     */
    int pdfWidth;   // tamaño que tiene el pdf
    int pdfHeight;
    /**
     * Set by every load path and read by page turns, submitSignature and requestPreview; after a
     * signed file comes back it points at that file.
     */
    Uri documentUri = null;  // Uri del documento
    /**
     * When not null it is added on its own line to the file list sent with signing and preview
     * requests.
     */
    Uri attachmentUri = null;  // Uri adicional que se envia junto al documento
    /**
     * Either a file in the cache's temporal folder named by the signature editor, or a URI string
     * that editor returned; sent as the second line of the file list.
     */
    Uri signatureUri;
    LinearLayout signatureLayout;
    LinearLayout qrLayout;
    /**
     * Sized by resizeCurtain to the viewer, so box positions and drag limits are measured against
     * the displayed area.
     */
    RelativeLayout curtainLayout;  // Capa por encima del documento sobre la que se arrastran qr y firma
    ImageView documentImage;  // Muestra el documento cuando es una imagen
    ImageView signatureImage;  // Muestra la imagen de la firma
    ImageView placeholderImage;
    CheckBox signCheckBox;
    CheckBox qrCheckBox;
    /**
     * Box positions in the overlay layer's coordinates, taken from getX/getY while dragging or set
     * by layoutPlacedItems; submitSignature scales them to the 2100 by 2970 grid.
     */
    int signX; // Posicion X de la firma
    int signY; // posicion Y de la firma
    int qrX; // Posicion X del qr
    int qrY; // posicion Y del qr
    /**
     * Only 0, 90 and 270 are used; rotateRight, rotateLeft and layoutPlacedItems keep qrRotation
     * in that set, and isInsideRect and the QR drag limits branch on it.
     */
    int qrRotation = 0;   // Rotacion del qr
    int signRotation = 0; // Rotacion de la firma
    /**
     * Window coordinates filled with getLocationInWindow on each ACTION_DOWN, and qrScreenPos
     * again on each move, so QR drag limits are computed in the same space the touch is compared
     * in.
     */
    int[] curtainScreenPos = new int[2];  // Posicion de la cortina en la ventana
    int[] qrScreenPos = new int[2];       // Posicion del qr en la ventana
    ImageButton signatureEditButton;
    ImageButton rotateRightButton;
    ImageButton rotateLeftButton;
    ImageButton qrPagesButton;

    MenuItem actionMenuItem;
    EditText codeInput;
    /**
     * True when the activity was opened with a file in its extras; after OTP validation it decides
     * between showing the signed file (false) and uploading it to parentFolder (true).
     */
    boolean fromExternal = false;
    String parentFolder;
    AlertDialog alertDialog;
    AlertDialog smsDialog;
    /**
     * Finger movement since the last accepted touch point; lastTouchX/Y advance only when a move
     * is accepted, so a step refused at the edge is added to the next delta.
     */
    float deltaX = 0;
    float deltaY = 0;
    float lastTouchX = 0;
    float lastTouchY = 0;
    /**
     * pageCount is 0 until a document is loaded; currentPage is 1-based and also indexes pageUrls
     * as currentPage - 1.
     */
    int pageCount = 0;
    int currentPage = 1;
    Bundle extras;
    String otpCode;
    /**
     * Set after a signed file is shown: updatePageView then hides the editing controls, and
     * onSignClick clears the view instead of signing.
     */
    boolean readOnly = false;
    /**
     * Becomes true once a server preview page arrives; from then on page turns ask the server for
     * pages instead of rendering documentUri.
     */
    boolean remotePreview = false;
    boolean signDragging = false;
    boolean qrDragging = false;
    boolean moved = false;
    boolean signInactive = false;
    /**
     * Set only while the QR box is selected; the rotate buttons do nothing when it is false.
     */
    boolean rotationEnabled = false;
    /**
     * Raised when a code is sent to validar_firma, so onProcessFinish reads the next reply that
     * matches no named request type as the signed file; cleared on that reply or on any error.
     */
    boolean awaitingOtp = false;
    boolean firstLoad = true;
    boolean signatureSet = false;
    int minX = 0;
    int minY = 0;
    int maxX = 0;
    int maxY = 0;
    /**
     * Raised when the signed file is sent to subir_fichero, so its reply shows the success toast
     * instead of being read as another result.
     */
    boolean uploadPending = false;

    /**
     * Reset to true by each updatePageView; the next time the QR box is selected it may be pulled
     * back inside the layer once, and only then is this cleared.
     */
    boolean needsRectify = true;
    final int firstPage = 1;
    /**
     * When true, updatePageView puts both boxes at their default spots. Load paths set it before
     * openPdf and openPdf clears it, so page turns keep the boxes where the user left them.
     */
    boolean rendering = false;
    /**
     * One entry per page from the preview XML's imagen elements, sent back to the server to fetch
     * that page.
     */
    ArrayList<String> pageUrls = null;

    /**
     * Set by openPdf from the page's width and height; a landscape page is shown rotated by 90
     * degrees, so submitSignature swaps axes and angles.
     */
    boolean landscape = false;

    // Registrar los callbacks usando registerForActivityResult
    ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFileChosen
    );

    /**
     * Shared by the signature editor and the QR page editor; onSignatureResult tells their results
     * apart by the tipo extra.
     */
    ActivityResultLauncher<Intent> drawSignatureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSignatureResult
    );

    /**
     * Runs two seconds after onCreate via postDelayed; openPdf and updatePageView size things from
     * measured view sizes, which are zero until the first layout.
     */
    private Runnable loadExtrasTask = new Runnable() {
        @Override
        public void run() {

            String filename = extras.getString("nombre_fichero");
            String mimeType = extras.getString("tipo_fichero");
            parentFolder = extras.getString("carpeta_padre");
            // Nothing is loaded unless both the file name and its MIME type came in the extras;
            // carpeta_padre is read either way for a later upload.
            if (filename != null && mimeType != null) {
                Logger.printLog("\n[FirmarDocumento] LLEGO CON DATOS " + filename + "  " + mimeType);
                fromExternal = true;

                Uri uri;
                try {
                    // From Android N the file is taken from the cache's temporal folder and
                    // exposed through a FileProvider content URI; older versions read it from the
                    // public Downloads folder as a file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File temporal = new File(getCacheDir(), "temporal");
                        File fotoFile = resolveInside(temporal, filename);
                        Context context = getApplicationContext();
                        Objects.requireNonNull(context);
                        uri = FileProvider.getUriForFile(
                                context,
                                "es.dorsatia.fendevia.provider",
                                fotoFile);
                    } else {
                        File file = resolveInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                        uri = Uri.fromFile(file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A name that resolves outside the folder stops the load here, leaving
                    // documentUri unchanged.
                    return;
                }
                Logger.printLog("\n[FirmarDocumento] tipo_fichero: " + mimeType);
                documentUri = uri;
                try {
                    if (mimeType.startsWith("image/")) {   // IMAGEN
                        curtainLayout = findViewById(R.id.curtain_layout);
                        Logger.printLog("\n[FirmarDocumento] PATH DEL BIT " + documentUri.getPath());
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), documentUri);
                        if (bitmap != null) {
                            documentImage.setImageBitmap(bitmap);

                            pdfHeight = bitmap.getHeight();
                            pdfWidth = bitmap.getWidth();
                            documentImage.setVisibility(View.VISIBLE);
                            pdfView.setVisibility(View.GONE);
                            // This branch does not set pageCount, so updatePageView uses whatever
                            // it holds; with 0 or 1 it hides page navigation and puts the QR on
                            // all pages.
                            updatePageView(documentImage.getWidth(), documentImage.getHeight(), 0);
                            Logger.printLog("\n[FirmarDocumento] " + "visor " + documentImage.getWidth() + "," + documentImage.getHeight() + " bitmap:" + bitmap.getWidth() + bitmap.getHeight());
                        } else {
                            Logger.printLog("\n[FirmarDocumento] No se pudo decodificar el bitmap");
                        }
                    } else if (mimeType.equalsIgnoreCase("application/pdf")) // PDF
                    {
                        // Raised so updatePageView, called from openPdf, places the boxes at their
                        // default spots for this new document.
                        rendering = true;
                        openPdf(documentUri, firstPage);
                        qrLayout.setVisibility(View.VISIBLE);
                    } else {  // Cualquier otro lo enviamos para que lo previsualice
                        Logger.printLog("\n[FirmarDocumento] intentamos la previsualizacion con el servidor");
                        // Types other than images and PDF are sent for the server to render; the
                        // pages come back through onProcessFinish.
                        requestPreview();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    // Devuelve el fichero con ese nombre dentro de la carpeta indicada
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        // Canonical paths resolve any '..' and symbolic links: with base /cache/temporal, the name
        // ../x becomes /cache/x, which lacks the /cache/temporal/ prefix and is refused. The
        // trailing separator also refuses a sibling such as /cache/temporal2.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Nombre de fichero no valido: " + name);
        }
        return file;
    }

    /**
     * Handles the picker result: the MIME type from the ContentResolver picks between rendering a
     * PDF, showing an image and asking the server for a preview; a cancelled pick changes nothing.
     */
    private void onFileChosen(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Uri uri = result.getData().getData();
            if (uri != null) {
                try {
                    String mimeType = getContentResolver().getType(uri);
                    Logger.printLog("\n[FirmarDocumento] El mimetype es <" + mimeType + ">");
                    documentUri = uri;
                    landscape = false;  // Solo un pdf apaisado se gira; openPdf lo vuelve a fijar
                    // With the literal first, a null MIME type compares false here and, failing
                    // the null check below, goes to the server preview.
                    if ("application/pdf".equalsIgnoreCase(mimeType)) {
                        rendering = true;
                        openPdf(documentUri, firstPage);
                        qrLayout.setVisibility(View.VISIBLE);
                    } else if (mimeType != null && mimeType.startsWith("image/")) {   // Imagen

                        // Cargar y mostrar la imagen
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        documentImage.setImageBitmap(bitmap);
                        documentImage.setVisibility(View.VISIBLE);
                        pdfHeight = bitmap.getHeight();
                        pdfWidth = bitmap.getWidth();
                        // An image counts as one page, so updatePageView hides navigation and sets
                        // the QR pages to TODAS.
                        pageCount = 1;   // solo tiene una
                        // rendering is not raised here, so the boxes keep their current positions
                        // rather than moving to the defaults.
                        updatePageView(documentImage.getWidth(), documentImage.getHeight(), 0);
                        actionMenuItem.setVisible(true);
                        qrLayout.setVisibility(View.VISIBLE);
                    } else {
                        Logger.printLog("\n[FirmarDocumento] mandamos a previsualizar");
                        requestPreview();
                    }

                } catch (IOException e) {
                    Logger.printLog("\n[FirmarDocumento] " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both editors return here; a tipo of firma installs the new signature, and any other tipo
     * only logs the state. A result that is not RESULT_OK unchecks the signature box.
     */
    private void onSignatureResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // Obtener el Intent devuelto
            Intent data = result.getData();
            String tipo = data.getStringExtra("tipo");
            if (tipo.equalsIgnoreCase("firma")) {
                // Obtener la ruta de la imagen devuelta por la segunda Activity
                String nombreGarabato = data.getStringExtra("nombre_garabato");
                // A drawn signature comes back as a file name inside the cache's temporal folder;
                // otherwise the editor returns a URI string in uri_fichero, and with neither
                // nothing changes.
                if (nombreGarabato != null && nombreGarabato.length() > 0) {
                    Logger.printLog("\n[FirmarDocumento] Era un garabato devuelve ok del garabato nombre:" + nombreGarabato);
                    File temporal = new File(getCacheDir(), "temporal");
                    File fotoFile;
                    try {
                        fotoFile = resolveInside(temporal, nombreGarabato);
                    } catch (IOException e) {
                        Logger.printLog("\n[FirmarDocumento] " + e.getLocalizedMessage());
                        logState();
                        return;
                    }
                    signatureUri = Uri.fromFile(fotoFile);
                } else { // Es un documento
                    Logger.printLog("\n[FirmarDocumento] Es un fichero");
                    String qrUri = data.getStringExtra("uri_fichero");
                    if (qrUri == null || qrUri.length() == 0) {
                        Logger.printLog("\n[FirmarDocumento] No puso ninguna firma");
                        logState();
                        return;
                    } else {
                        signatureUri = Uri.parse(qrUri);
                    }
                }
                // The box shows only if the current page is among the signature pages, e.g. pages
                // 2-4 with currentPage 3.
                if (!CommonUtils.signaturePages.isEmpty() && isPageInRange(currentPage, CommonUtils.signaturePages)) {
                    signatureLayout.setVisibility(View.VISIBLE);
                } else {
                    signatureLayout.setVisibility(View.GONE);
                }
                signatureImage.setImageURI(signatureUri);
                signatureSet = true;
                signatureEditButton.setVisibility(View.VISIBLE);
                logState();
            }
            logState();
        } else {
            Logger.printLog("\n[FirmarDocumento] cancelo la creacion del garabato");
            // El usuario cancelo la creacion del garabato
            signCheckBox.setChecked(false);
            logState();
        }
    }

    /**
     * Steps the QR box clockwise within 0, 90 and 270: 270 goes to 0 and 0 goes to 90, while at 90
     * nothing changes and the right button is hidden, so this button cannot take it past 90.
     */
    private void rotateRight(View view) {
        Logger.printLog("\n[FirmarDocumento] GIRAMOS A LA DERECHA");
        if (rotationEnabled) {
            if (qrRotation == 270) {
                qrLayout.setRotation(0);
                qrRotation = 0;
                rotateLeftButton.setVisibility(View.VISIBLE);
                rotateRightButton.setVisibility(View.VISIBLE);
            } else if (qrRotation == 0) {
                qrLayout.setRotation(90);
                rotateLeftButton.setVisibility(View.VISIBLE);
                rotateRightButton.setVisibility(View.INVISIBLE);
                qrRotation = 90;
            }
        }
    }

    /**
     * Mirror of rotateRight: 90 returns to 0 and 0 goes to 270, where the left button is hidden.
     * Both methods act only while the QR box is selected.
     */
    private void rotateLeft(View view) {
        Logger.printLog("\n[FirmarDocumento] GIRAMOS A LA IZQUIERDA");
        if (rotationEnabled) {
            if (qrRotation == 90) {
                qrRotation = 0;
                qrLayout.setRotation(0);
                rotateLeftButton.setVisibility(View.VISIBLE);
                rotateRightButton.setVisibility(View.VISIBLE);

            } else if (qrRotation == 0) {
                qrRotation = 270;
                qrLayout.setRotation(270);
                rotateLeftButton.setVisibility(View.INVISIBLE);
                rotateRightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void pickDocument(View view)
    {
        // ACTION_GET_CONTENT is set to accept any type and then narrowed by EXTRA_MIME_TYPES to
        // PDF, images and Word files; the choice arrives in onFileChosen.
        final String[] MIME_TYPES = new String[]{
                "application/pdf",
                "image/*",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // Para archivos .docx
                "application/msword" // Para archivos .doc
        };
        // Configurar el Intent para seleccionar un archivo usando ACTION_GET_CONTENT
        Intent selectPdfIntent = new Intent(Intent.ACTION_GET_CONTENT);
        selectPdfIntent.setType("*/*"); // Cualquier tipo
        selectPdfIntent.putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES); // Filtrar por MIME types
        pickFileLauncher.launch(selectPdfIntent); // Lanzar el intent
    }

    /**
     * Signs the document, or in read-only mode clears it off the screen the same way the menu's
     * action_host item does.
     */
    private void onSignClick(View view) {
        if (!readOnly) {
            // Below Android 12L the write-storage permission is checked first; if missing it is
            // requested with code 1, and onRequestPermissionsResult calls submitSignature once it
            // is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
                int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                    submitSignature();
                } else if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
                    Logger.printLog("\n[FirmarDocumento] NO tiene permiso para guardar el resultado");
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
            } else {  // A partir de Android 12L no se piden permisos
                submitSignature();
            }
        } else {  // Borramos el documento actual
            pdfView.setVisibility(View.GONE);
            documentImage.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
            signatureLayout.setVisibility(View.GONE);
            signButton.setVisibility(View.GONE);
            pageNavLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            actionMenuItem.setVisible(false);
        }
    }

    // Pasa a la pagina siguiente
    private void nextPage(View view) {
        // The bound keeps page numbers within 1..pageCount; openPdf and requestPageFromServer
        // update currentPage themselves.
        Logger.printLog("\n[FirmarDocumento] PAGINA SIGUIENTE");
        if (currentPage < pageCount) {
            try {
                // A server preview has no local PDF to render, so its pages are fetched by their
                // pageUrls entry.
                if (remotePreview == true) {
                    requestPageFromServer(currentPage + 1);
                } else {
                    openPdf(documentUri, currentPage + 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.printLog("\n[FirmarDocumento] Ya esta en la ultima pagina");
        }
    }

    private void previousPage(View view) {
        Logger.printLog("\n[FirmarDocumento] PAGINA ANTERIOR");
        if (currentPage > 1) {
            try {
                if (remotePreview == true) {
                    requestPageFromServer(currentPage - 1);
                } else {
                    openPdf(documentUri, currentPage - 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.printLog("\n[FirmarDocumento] Ya esta en la primera pagina");
        }
    }

    // Cuando pulse el boton editar garabato
    private void openSignatureEditor(View view) {
        // Opens the editor for a new signature, passing the page count and, when one exists, the
        // current signature as garabato_actual.
        Intent garabato = new Intent(this, Garabato.class);
        garabato.putExtra("tipo", "firma");
        garabato.putExtra("npaginas", pageCount); // Si es una imagen es solo una pagina
        if (signatureUri != null) {
            garabato.putExtra("garabato_actual", signatureUri.toString());
        }
        drawSignatureLauncher.launch(garabato);
    }

    /**
     * Opens the editor in qr mode; its result reaches onSignatureResult, which only logs the state
     * for this tipo.
     */
    private void openQrEditor(View view) {
        Intent garabato = new Intent(this, Garabato.class);
        garabato.putExtra("tipo", "qr");
        garabato.putExtra("npaginas", pageCount); // Si es una imagen es solo una pagina
        logState();
        drawSignatureLauncher.launch(garabato);
    }

    private void onSignCheckChanged(CompoundButton compoundButton, boolean b) {
        Logger.printLog("\n[FirmarDocumento] Cambia el check de firma " + b);
        // Unchecking clears the shared signature pages so isPageInRange hides the box on every
        // page; checking opens the editor with the current page string.
        if (!b) {
            CommonUtils.signaturePages = "";
            signatureLayout.setVisibility(View.INVISIBLE);
            signatureEditButton.setVisibility(View.GONE);
        } else {
            Intent garabato = new Intent(this, Garabato.class);
            garabato.putExtra("tipo", "firma");
            garabato.putExtra("paginas", CommonUtils.signaturePages);
            garabato.putExtra("npaginas", pageCount); // Si es una imagen es solo una pagina
            drawSignatureLauncher.launch(garabato);
        }
    }

    // Si desactiva el check se oculta el qr
    private void onQrCheckChanged(CompoundButton compoundButton, boolean b) {
        // Checking sets the QR pages to TODAS, which isPageInRange matches for any page; the
        // page-choice button appears only for documents with more than one page.
        if (!b) {
            qrLayout.setVisibility(View.GONE);
            CommonUtils.qrPages = "";
            qrPagesButton.setVisibility(View.GONE);
        } else {
            qrLayout.setVisibility(View.VISIBLE);
            CommonUtils.qrPages = "TODAS";
            if (pageCount > 1) {
                qrPagesButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void onSmsListening(Void unused) {
        Logger.printLog("\n[FirmarDocumento] Escuchando con exito futuros mensajes");
    }

    private static void onSmsListenFailed(Exception e) {
        Logger.printLog("\n[FirmarDocumento] No se puede escuchar los futuros mensajes");
    }

    /**
     * Starts the SMS Retriever API, which listens for a matching message for a limited time and
     * delivers it as an SMS_RETRIEVED broadcast to the receiver registered in onCreate; the
     * success and failure listeners only log.
     */
    private void startSmsRetriever() {
        // Iniciar el SMS Retriever para escuchar futuros mensajes
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(FirmarDocumento::onSmsListening);
        task.addOnFailureListener(FirmarDocumento::onSmsListenFailed);
    }


    // Reconstruye toda la vista despues de abrir un documento
    void updatePageView(int width, int height, int pageNumber) {
        // width and height are the viewer's size, used to size the overlay and place the default
        // boxes; pageNumber chooses which boxes show and which navigation buttons are enabled.
        if (pageCount > 1) {
            pageNavLayout.setVisibility(View.VISIBLE);
            String info = currentPage + " - " + pageCount;
            // Shows e.g. 2 - 5 for the second of five pages.
            pageIndicator.setText(info);
            // Si la pagina actual tiene Firma activado
            if (!CommonUtils.signaturePages.isEmpty() && isPageInRange(pageNumber, CommonUtils.signaturePages) && !readOnly) {
                signatureLayout.setVisibility(View.VISIBLE);
            } else {
                signatureLayout.setVisibility(View.GONE);
            }
            // As with the signature box, the QR box shows only when its page string matches this
            // page and the view is editable; an empty string hides it on every page.
            if (!CommonUtils.qrPages.isEmpty() && isPageInRange(pageNumber, CommonUtils.qrPages) && !readOnly) {
                qrLayout.setVisibility(View.VISIBLE);

            } else {
                qrLayout.setVisibility(View.GONE);
            }
        } else {  // De una hoja no hay qr pages y todas las paginas
            // A single-page document, including images with pageCount 0 or 1, gets the QR on all
            // pages and no page controls.
            pageNavLayout.setVisibility(View.GONE);
            qrPagesButton.setVisibility(View.GONE);
            CommonUtils.qrPages = "TODAS";
        }
        startButton.setVisibility(View.GONE);
        previousPageButton.setEnabled(pageNumber != 1);
        nextPageButton.setEnabled(pageNumber != pageCount);
        if (!readOnly) {
            nextPageButton.setVisibility(View.VISIBLE);
            previousPageButton.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);

            // If the box was unchecked, this fires onQrCheckChanged, which shows the QR box again
            // with pages TODAS; if already checked no listener fires.
            qrCheckBox.setChecked(true);
            // When the box is already checked, setChecked(true) fires no listener; if it were
            // unchecked, onSignCheckChanged would open the signature editor.
            if (!CommonUtils.signaturePages.isEmpty())
                signCheckBox.setChecked(true);

            signButton.setVisibility(View.VISIBLE);
            Logger.printLog("\n[FirmarDocumento] lienzo " + canvasLayout.getWidth() + "  " + canvasLayout.getHeight());
            // The overlay takes the viewer's size, so box coordinates and limits are measured
            // against the displayed area.
            resizeCurtain(width, height);
            if (rendering == true) // Si cargamos el documento ponemos qr y firma en su posicion
            {
                layoutPlacedItems(width, height);
            }
            curtainLayout.setVisibility(View.VISIBLE);
            resetSelection();
            pdfView.setBackgroundColor(Color.WHITE);
        } else {  // MODO SOLO LECTURA
            if (pageCount > 1) {
                pageNavLayout.setVisibility(View.VISIBLE);
            }
            actionsLayout.setVisibility(View.GONE);
            nextPageButton.setVisibility(View.VISIBLE);
            previousPageButton.setVisibility(View.VISIBLE);
            actionMenuItem.setVisible(false);
        }
        // Each fresh page view lets setItemSelected pull the QR box back inside the overlay once
        // more.
        needsRectify = true;
    }

    // Ajusta el tamaño de la capa por encima del pdf al del pdf
    void resizeCurtain(int pdfWidth, int pdfHeight) {
        // The parameters shadow the pdfWidth/pdfHeight fields and receive the viewer's size from
        // updatePageView; the fields themselves are not changed here.
        Logger.printLog("\n[FirmarDocumento] CREAR VENTANA TAMANO " + pdfWidth + "x" + pdfHeight);
        curtainLayout = findViewById(R.id.curtain_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) curtainLayout.getLayoutParams();
        layoutParams.width = pdfWidth;
        layoutParams.height = pdfHeight;
        curtainLayout.setLayoutParams(layoutParams);
        Logger.printLog("\n[FirmarDocumento] LA CORTINA TIENE " + curtainLayout.getChildCount() + " hijos");
    }

    // Limpia la seleccion de qr y firma
    void resetSelection() {
        // Clears the highlight from both boxes, ends any drag and hides the rotate buttons; called
        // on each touch down before a new selection is made, and after each editable page view.
        signatureLayout.setBackground(getDrawable(R.drawable.border_qr_layout_nolineas));
        qrLayout.setBackground(getDrawable(R.drawable.border_qr_layout_nolineas));
        signDragging = false;
        qrDragging = false;
        signInactive = false;
        rotationEnabled = false;
        rotateRightButton.setVisibility(View.INVISIBLE);
        rotateLeftButton.setVisibility(View.INVISIBLE);
    }

    // Determina si el click fue dentro de un rectangulo, en funcion de su angulo y posicion
    boolean isInsideRect(float tx, float ty, int layout_x, int layout_y, int awidth, int aheight, int rotation) {
        // Tests the unrotated box first. Rotated boxes are checked with width and height swapped:
        // at 270 the box extends up from (layout_x, layout_y), at 90 to the left. E.g. at
        // (100,200), width 50, height 80, rotation 90: a touch at (60,230) lies in x 20..100 and y
        // 200..250, so it counts.
        Logger.printLog("\n[FirmarDocumento] Comprueba que esta dentro " + awidth + "  " + aheight);
        if (tx >= layout_x && tx <= (layout_x + awidth) &&
                ty >= layout_y && ty <= (layout_y + aheight)) {
            return true;
        }
        if (rotation == 270) {
            if (tx >= (layout_x) && tx <= (layout_x + aheight) &&
                    (ty <= layout_y && ty >= layout_y - awidth)) {
                return true;
            }
        }
        return rotation == 90 && tx <= layout_x && tx >= (layout_x - aheight) &&
                ty >= layout_y && ty <= (layout_y + awidth);
    }

    // Comprueba si la pagina esta entre las paginas indicadas

    boolean isPageInRange(int pageNumber, String allowedPages)
    {
        // Accepts TODAS in any case, an inclusive range a-b, a comma list or one number; anything
        // else, including an empty string, returns false. E.g. 2-4 matches 3, and 1,3,7 matches 7
        // but not 4.
        if (allowedPages.equalsIgnoreCase("TODAS"))
            return true;

        // indexOf > 0 means a dash at the start is not read as a range; a string with two dashes,
        // like 1-3-5, splits into three parts and matches nothing.
        if (allowedPages.indexOf("-") > 0) // Intervalo tipo: 1-3
        {
            String[] splitted = allowedPages.split("-");
            if (splitted.length == 2) {
                int from = Integer.parseInt(splitted[0]);
                int to = Integer.parseInt(splitted[1]);
                if (pageNumber >= from && pageNumber <= to) {
                    return true;
                }
            }
        } else if (allowedPages.indexOf(",") > 0) // Lista tipo: 1,2,3,7
        {
            // Each part goes to Integer.parseInt, so entries must be bare integers with no spaces.
            String[] splitted = allowedPages.split(",");
            int n = splitted.length;
            int p = 0;
            for (int i = 0; i < n; i++) {
                p = Integer.parseInt(splitted[i]);
                if (p == pageNumber) {
                    return true;  // ej: "1,3,7" sin espacios ni prefijos
                }
            }
        } else if (allowedPages.length() > 0 && allowedPages.matches("\\d+")) // Unico numero
        {
            int p = Integer.parseInt(allowedPages);
            if (p == pageNumber) {
                return true;
            }
        }
        return false;
    }


    /**
     * Logs the same scaled positions submitSignature sends, on each accepted drag step; it changes
     * no state.
     */
    void logEquivalence() {
        int qr_x_e = (qrX * 2100) / pdfWidth;  // Indicar los valores reales
        int qr_y_e = (qrY * 2970) / pdfHeight;
        int firma_x_e = (signX * 2100) / pdfWidth;  // Indicar los valores reales
        int firma_y_e = (signY * 2970) / pdfHeight;

        Logger.printLog("\n[FirmarDocumento] equivalencia *****************************************************************************************");
        Logger.printLog("\n[FirmarDocumento] SIZES " + "PDFVIEW " + pdfWidth + "x" + pdfHeight + "  "
                + "cortina " + curtainLayout.getWidth() + "x" + curtainLayout.getHeight());
        Logger.printLog("\n[FirmarDocumento] (ACTUAL) qr_x:" + qrX + "   qr_y:" + qrY);
        Logger.printLog("\n[FirmarDocumento] (EQUIVALENTE) qrx_e:" + qr_x_e + "   qry_e:" + qr_y_e);
        Logger.printLog("\n[FirmarDocumento] firmax_e:" + firma_x_e + "   firmay_e:" + firma_y_e);

        Logger.printLog("\n[FirmarDocumento] *****************************************************************************************");
    }

    // Muestra en el log el estado del qr y de la firma
    void logState() {
        Logger.printLog("\n[FirmarDocumento] ****************************************************************************");
        Logger.printLog("\n[FirmarDocumento] ESTADO QR => " + "paginas:" + CommonUtils.qrPages +
                "  rotacion:" + qrRotation + "  posicion (" + qrX + "," + qrY + ")");
        Logger.printLog("\n[FirmarDocumento] ESTADO FIRMA => paginas:" + CommonUtils.signaturePages + "  rotacion:" + signRotation + "  posicion (" + signX + "," + signY + ")");
        Logger.printLog("\n[FirmarDocumento] ****************************************************************************");
    }

    // Enviamos los datos asociados a la firma al servidor

    void submitSignature() {
        // Needs the signing phone number: with none, the phone dialog is shown and its accept
        // button calls this again. The reply, carrying hash_original, is handled in the last
        // branch of onProcessFinish.
        if (CommonUtils.movilFirma != null && !CommonUtils.movilFirma.isEmpty()) {
            ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
            apiRequestTask.callback = this;
            // Hay que escalar de nuevo a las coordenadas del A4 por sus medidas en pixeles de medida    2100X2970 puntos
            int qr_x_e = (qrX * 2100) / pdfWidth;  // Indicar los valores reales
            int qr_y_e = (qrY * 2970) / pdfHeight;
            int firma_x_e = (signX * 2100) / pdfWidth;  // Indicar los valores reales
            int firma_y_e = (signY * 2970) / pdfHeight;
            Logger.printLog("\n[FirmarDocumento] qrx_e:" + qr_x_e + "   qry_e:" + qr_y_e);
            Logger.printLog("\n[FirmarDocumento] firmax_e:" + firma_x_e + "   firmay_e:" + firma_y_e);
            String marca_firma = "";
            // openPdf shows a landscape page turned 90 degrees, so a box's screen x is the page's
            // y: the scaled values are sent swapped and 90 is taken off each angle, e.g. a QR box
            // at 90 is sent as 0.
            if (landscape) {
                // The angles sent are relative to the rotated page; the stored ones stay as placed
                marca_firma = CommonUtils.qrPages + "'" + qr_y_e + "'" + qr_x_e + "'" + (qrRotation - 90) + "'" + CommonUtils.signaturePages + "'" + firma_y_e + "'" + firma_x_e + "'" + (signRotation - 90);

            } else
                marca_firma = CommonUtils.qrPages + "'" + qr_x_e + "'" + qr_y_e + "'" + qrRotation + "'" + CommonUtils.signaturePages + "'" + firma_x_e + "'" + firma_y_e + "'" + signRotation;

            // The mark string holds eight apostrophe-separated fields: QR pages, x, y and angle,
            // then signature pages, x, y and angle.
            Logger.printLog("\n[FirmarDocumento] ADICIONAL => " + marca_firma);
            String archivoDocumento = documentUri.toString();
            Logger.printLog("\n[FirmarDocumento] LISTADO_FICHEROS => " + archivoDocumento);
            // The file list is one URI per line: the document, then the signature and the
            // attachment when present.
            if (signatureUri != null) {
                archivoDocumento += "\n" + signatureUri;
            }
            if (attachmentUri != null) {
                archivoDocumento += "\n" + attachmentUri;
            }

            Logger.printLog("\n[FirmarDocumento] LISTADO_FICHEROS => " + archivoDocumento);
            apiRequestTask.execute(CommonUtils.getUsername(this),
                    archivoDocumento, "firmar_documento", CommonUtils.getCookie(this), marca_firma);
        } else {
            showPhoneDialog();
        }
    }

    /**
     * Sends the document for the server to render as page images; the reply,
     * POST_previsualizar_documento, lists the pages and triggers the first page download.
     */
    void requestPreview() {
        showMessageDialog(getString(R.string.AP_PROCESSING_PREVIEW));
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.callback = this;
        String archivoDocumento = documentUri.toString();
        Logger.printLog("\n[FirmarDocumento] LISTADO_FICHEROS => " + archivoDocumento);
        if (attachmentUri != null) {
            archivoDocumento += "\n" + attachmentUri;
        }

        apiRequestTask.execute(CommonUtils.getUsername(this),
                archivoDocumento, "previsualizar_documento", CommonUtils.getCookie(this), "");
    }

    /**
     * page is 1-based and indexes pageUrls at page - 1; currentPage moves at once, before the page
     * arrives in the GET_descargar_pagina_previsualizacion reply.
     */
    void requestPageFromServer(int page) {
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.callback = this;
        apiRequestTask.execute(CommonUtils.getUsername(this),
                "", "descargar_pagina_previsualizacion", CommonUtils.getCookie(this), pageUrls.get(page - 1));
        showMessageDialog(getString(R.string.AP_DOWNLOADING_DOCUMENT));
        currentPage = page;
    }

    private void savePhoneNumber(EditText input, View view) {
        String phoneNumber = input.getText().toString();
        // A number longer than eight characters is accepted, e.g. nine digits; it is stored in the
        // shared CommonUtils.movilFirma and signing is retried before the dialog closes.
        if (phoneNumber.length() > 8) {
            CommonUtils.movilFirma = input.getText().toString();
            submitSignature();
            alertDialog.dismiss();
        } else {
            Toast.makeText(FirmarDocumento.this, getString(R.string.AP_PHONE_MISSING), Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelPhoneDialog(View view) {
        alertDialog.dismiss();
    }

    void showPhoneDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogLayout = inflater.inflate(R.layout.alert_dialog_no_phone, findViewById(R.id.custom_layout_root));
            // Obtener el EditText del layout del diálogo
            EditText codeEditText = dialogLayout.findViewById(R.id.editTextText);
            // Agregar un OnClickListener al botón "Aceptar"
            Button saveButton = dialogLayout.findViewById(R.id.acceptButton);
            saveButton.setOnClickListener(view -> savePhoneNumber(codeEditText, view));
            // Agregar un OnClickListener al botón "Cancelar"
            Button cancelButton = dialogLayout.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(view -> cancelPhoneDialog(view));

            // Crear el AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);  // Establecer el layout personalizado

            // Any previous phone dialog is dismissed first so only the latest one is held in
            // alertDialog.
            if (alertDialog != null) {  // Si ya hay un dialog
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            Logger.printLog("\n[FirmarDocumento] Layout null");
        }
    }


    /**
     * Shown when signing returns a hash; the OK button sends the typed code, and an SMS caught by
     * the receiver sends its own code and dismisses this dialog instead.
     */
    public void showOtpDialog(String title, String msg) {
        Logger.sendInfo("\n[FirmarDocumento] mostrar_alerta(" + msg + ",");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);

        // Crea un EditText para que el usuario introduzca el OTP
        codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);  // Solo numeros
        builder.setView(codeInput);
        codeInput.setHint("C\u00f3digo que recibir\u00e1 por SMS");
        codeInput.setGravity(Gravity.CENTER);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onOtpConfirm(dialog, which)
        );

        smsDialog = builder.create();
        smsDialog.show();

    }

    /**
     * awaitingOtp is raised before the request, so its reply is read as the signed file; the code
     * is sent with the stored username, password and the hash from signing.
     */
    private void onOtpConfirm(DialogInterface dialog, int which) {
        Logger.printLog("\n[FirmarDocumento] Onclick button alert");
        // Realiza el envío del OTP utilizando la API REST
        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.callback = this;
        awaitingOtp = true;
        showMessageDialog(getString(R.string.SB_VALIDATING_OTP));
        apiRequestTask.execute(CommonUtils.getUsername(this), CommonUtils.getContrasena(this), "validar_firma",
                codeInput.getText().toString(), CommonUtils.originalHash);
    }

    /**
     * Renders one 1-based page of the PDF at uri to fit the viewer's measured width, sets
     * pageCount and currentPage, and ends in updatePageView; a null descriptor only logs.
     */
    public void openPdf(Uri uri, int page) throws IOException {
        Logger.printLog("\n[FirmarDocumento] ENTRA EN OPENPDF " + page);
        ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        pdfView.setVisibility(View.VISIBLE);
        if (fileDescriptor != null) {
            // Abrir el fichero elegido
            pdfRenderer = new PdfRenderer(fileDescriptor);

            currentPage = page;
            pageCount = pdfRenderer.getPageCount();
            Logger.printLog("\n[FirmarDocumento] NUMERO DE PAGINAS " + pageCount);
            // PdfRenderer pages are 0-based, hence page - 1; the callers keep page between 1 and
            // pageCount.
            PdfRenderer.Page f_page = pdfRenderer.openPage(currentPage - 1);

            // Aqui es donde se saca el tamaño
            int originalWidth = f_page.getWidth();
            int originalHeight = f_page.getHeight();

            Logger.printLog("\n[FirmarDocumento] width " + originalWidth + "  height " + originalHeight);
            // A page wider than tall, e.g. 842x595 points, is treated as landscape and shown
            // rotated.
            if (originalWidth > originalHeight) {

                landscape = true;
            } else {
                landscape = false;
                Logger.printLog("\n[FirmarDocumento] Esta en vertical");
            }
            float displayHeight = pdfView.getMeasuredHeight();
            float displayWidth = pdfView.getMeasuredWidth();

            // The bitmap takes the viewer's width and keeps the page's aspect: a 595x842 page in a
            // 1080-wide viewer gives 1080 by (1080 / 595) * 842 = 1528 pixels.
            int bitmapWidth = (int) displayWidth;
            int bitmapHeight = (int) ((displayWidth / originalWidth) * originalHeight);

            Logger.printLog("\n[FirmarDocumento] bitmap width " + bitmapWidth + "  height " + bitmapHeight);
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            f_page.render(bitmap, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Rotar el Bitmap a 90 grados
            if (landscape) {
                // Turning the bitmap swaps its sides, so an 842x595 page rendered at 1080x763 is
                // shown as 763x1080.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);  // Rotar el bitmap 90 grados
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // Asignar el bitmap resultante al ImageView
            pdfView.setImageBitmap(bitmap);

            // Cerrar la página y el renderer
            f_page.close();
            // Page, renderer and descriptor are all closed here, so the next page turn opens the
            // file again from its URI.
            pdfRenderer.close();
            fileDescriptor.close();
            // Obtener el ancho y alto del ImageView
            int viewWidth = pdfView.getMeasuredWidth();
            int viewHeight = pdfView.getMeasuredHeight();
            Logger.printLog("\n[FirmarDocumento] VIEWWIDTH " + viewWidth + "  viewheight " + viewHeight);

            // The drawable's intrinsic size is the page size submitSignature scales from, while
            // updatePageView receives the viewer's measured size.
            pdfHeight = pdfView.getDrawable().getIntrinsicHeight();
            pdfWidth = pdfView.getDrawable().getIntrinsicWidth();
            Logger.printLog("\n[FirmarDocumento]   width " + pdfWidth + " PDF HEIGHT " + pdfHeight);
            updatePageView(viewWidth, viewHeight, page);
            // Cleared after the page view, so later page turns through nextPage and previousPage
            // keep the boxes in place.
            rendering = false;
            logState();
            // Activar el menu
            actionMenuItem.setVisible(true);
        } else {
            Logger.printLog("\n[FirmarDocumento] Hubo un error al abrir el fichero");
        }
    }

    // Selecciona el qr (true) o la firma (false)
    void setItemSelected(boolean selected) {
        // true selects the QR box: it is highlighted, rotation is enabled and the rotate buttons
        // match its angle (at 90 only left shows, at 270 only right). false selects the signature
        // box, which cannot rotate.
        if (selected) {  // Qr: pulso sobre el qrLayout
            qrDragging = true;
            rotationEnabled = true;
            signInactive = false;
            signDragging = false;
            qrLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryFront));

            // Muestro los botones de rotacion izquierda y derecha segun la rotacion actual
            if (qrRotation == 0) {
                rotateRightButton.setVisibility(View.VISIBLE);
                rotateLeftButton.setVisibility(View.VISIBLE);
            } else if (qrRotation == 90) {
                rotateRightButton.setVisibility(View.INVISIBLE);
                rotateLeftButton.setVisibility(View.VISIBLE);
            } else  // 270
            {
                rotateRightButton.setVisibility(View.VISIBLE);
                rotateLeftButton.setVisibility(View.INVISIBLE);
            }
            // Once per page view, a QR box lying past the right or bottom limit is pulled back in.
            // E.g. a layer 1000 wide and a box 200 wide give maxX 800; at qrX 850 deltaX is -50
            // and the box moves 50 left. Positive deltas are zeroed, so it only moves left or up;
            // a box within limits leaves the flag set.
            if (needsRectify) {
                // Obtener el ancho y el alto del qrLayout
                int layoutWidth = qrLayout.getWidth();
                int layoutHeight = qrLayout.getHeight();

                // Obtener el ancho y el alto de la capa
                int curtainWidth = curtainLayout.getWidth();
                int curtainHeight = curtainLayout.getHeight();

                // Calcular la posición máxima en X e Y para que el layout no se salga
                int maxX = curtainWidth - layoutWidth;
                int maxY = curtainHeight - layoutHeight;

                // Verificar si el layout se sale del tamaño de la capa
                if (qrX > maxX || qrY > maxY) {
                    Logger.printLog("\n[FirmarDocumento] RECTIFICO");

                    // Calcular el desplazamiento necesario para que quepa
                    int deltaX = maxX - qrX;
                    int deltaY = maxY - qrY;

                    // Verificar si el ajuste necesario en Y es positivo
                    if (deltaY > 0) {
                        deltaY = 0; // Dejarlo como está si se necesitaría mover hacia abajo
                    }

                    // Verificar si el ajuste necesario en X es positivo
                    if (deltaX > 0) {
                        deltaX = 0; // Dejarlo como está si se necesitaría mover hacia la derecha
                    }

                    // Reposicionar usando animate con el desplazamiento calculado
                    qrLayout.animate().x(qrLayout.getX() + deltaX).y(qrLayout.getY() + deltaY).setDuration(0).start();

                    // Reseteamos la bandera para indicar que no hay que rectificar más
                    needsRectify = false;
                }
            }
        } else {  // Firma: pulso sobre el layout de la firma
            signDragging = true;
            signInactive = true;
            rotationEnabled = false;
            rotateRightButton.setVisibility(View.INVISIBLE);
            rotateLeftButton.setVisibility(View.INVISIBLE);
            qrDragging = false;
            signatureLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryFront));
        }
    }

    // Situa las posiciones de la firma y del qr cada vez que abre un pdf
    void layoutPlacedItems(int viewWidth, int viewHeight)
    {
        // Places both boxes at fixed fractions of the 2100 by 2970 grid scaled to the viewer.
        // Portrait QR with a 1080x1528 viewer: x = 1080 * 200 / 2100 = 102, y = 1528 * 2750 / 2970
        // - 20 = 1394, and the view is moved to y 1384 while qrY keeps 1394.
        if (landscape) {
            qrX = (viewWidth * 900) / 2100;
            qrY = (viewHeight * 1500) / 2970 - 20;
        } else {
            qrX = (viewWidth * 200) / 2100;
            qrY = (viewHeight * 2750) / 2970 - 20;
        }
        // Both angles start at 0 for each newly placed document and become 90 below for landscape
        // pages.
        qrRotation = 0;
        signRotation = 0;
        // In portrait only signX and signY are computed here; the signature view is moved, and
        // both boxes turned to 90, only for landscape pages, whose values then go through the swap
        // in submitSignature.
        if (landscape) {
            signX = (viewWidth * 900) / 2100;
            signY = (viewHeight * 1600) / 2970;
        } else {
            signX = (viewWidth * 1600) / 2100;
            signY = (viewHeight * 2600) / 2970;
        }

        qrLayout.animate().x(qrX).y(qrY - 10).setDuration(0).start();
        if (landscape) {
            qrLayout.setRotation(90);
            qrRotation = 90;
            rotateLeftButton.setVisibility(View.VISIBLE);
            rotateRightButton.setVisibility(View.VISIBLE);
            signatureLayout.animate().x(signX).y(signY - 10).setDuration(0).start();
            signatureLayout.setRotation(90);
            signRotation = 90;
        }

    }

    /**
     * Builds the screen, resets the shared page choices to QR on all pages and no signature, asks
     * the server for the signing phone number, wires the controls and the SMS receiver, and posts
     * loadExtrasTask when the intent carries extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_ficheros);

        Logger.printLog("\n[FirmarDocumento] eNTRA AQUIIIIIIIIIIIIIIIIIIII");
        pdfView = findViewById(R.id.imageView);
        documentImage = findViewById(R.id.imageDoc);

        CommonUtils.qrPages = "TODAS";
        CommonUtils.signaturePages = "";
        LinearLayout sideLayout = findViewById(R.id.sidePanel);
        // The side panel is shown only on VANILLA_ICE_CREAM and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            sideLayout.setVisibility(View.VISIBLE);
        }

        // Inicializar el boton de rotacion a derecha
        rotateRightButton = findViewById(R.id.rotate_right_button);
        rotateRightButton.setVisibility(View.GONE);
        rotateRightButton.setOnClickListener(this::rotateRight);

        // Inicializar el boton de rotacion a la izquierda
        rotateLeftButton = findViewById(R.id.rotate_left_button);
        rotateLeftButton.setVisibility(View.GONE);
        rotateLeftButton.setOnClickListener(this::rotateLeft);
        // Before the first layout pass measured sizes are 0, which is what this log shows.
        float displayHeight = pdfView.getMeasuredHeight();
        float displayWidth = pdfView.getMeasuredWidth();
        Logger.printLog("\n[FirmarDocumento] ONCREATEEEEEEEEEEEEE DEBUGGGGGGGGGGGG " + displayWidth + "," + displayHeight);

        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.callback = this;
        // The reply, GET_obtener_movil_firma, fills CommonUtils.movilFirma, which submitSignature
        // checks before signing.
        apiRequestTask.execute(CommonUtils.getUsername(this), "", "obtener_movil_firma", CommonUtils.getCookie(this), "");

        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(this::pickDocument);

        signButton = findViewById(R.id.signButton);
        signButton.setOnClickListener(this::onSignClick);
        signButton.setEnabled(true);

        actionsLayout = findViewById(R.id.actionLayout);

        canvasLayout = findViewById(R.id.canvasLayout);

        nextPageButton = findViewById(R.id.nextPageButton);
        nextPageButton.setOnClickListener(this::nextPage);

        previousPageButton = findViewById(R.id.previousPageButton);
        previousPageButton.setOnClickListener(this::previousPage);

        pageIndicator = findViewById(R.id.pageIndicator);

        pageNavLayout = findViewById(R.id.pageNavLayout);

        pageNavLayout.setVisibility(View.GONE);

        footerLayout = findViewById(R.id.cloudSpaceLayout);

        // Cuando pulsas el boton para editar la firma
        signatureEditButton = findViewById(R.id.editSignatureButton);
        signatureEditButton.setOnClickListener(this::openSignatureEditor);
        signatureEditButton.setVisibility(View.INVISIBLE);

        qrPagesButton = findViewById(R.id.qrPagesButton);
        qrPagesButton.setOnClickListener(this::openQrEditor);

        signCheckBox = findViewById(R.id.signCheckBox);
        signCheckBox.setOnCheckedChangeListener(this::onSignCheckChanged);

        qrCheckBox = findViewById(R.id.qrCheckBox);
        qrCheckBox.setOnCheckedChangeListener(this::onQrCheckChanged);

        signatureLayout = findViewById(R.id.signatureLayout);
        signatureLayout.setPadding(10, 10, 10, 10);

        signatureImage = findViewById(R.id.imageSignature);

        placeholderImage = findViewById(R.id.placeholderImage);

        qrLayout = findViewById(R.id.qrLayout);


        startSmsRetriever();
        smsReceiver = new SMSLector();
        // The receiver gets the SMS_RETRIEVED broadcasts from the retriever started above and is
        // unregistered in onDestroy.
        registerReceiver(
                smsReceiver,
                new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"),
                Context.RECEIVER_EXPORTED  // Exporta el receptor, permitiendo que otras aplicaciones accedan
        );
        smsReceiver.setListener(new SMSLector.SmsCodeListener() {
            @Override
            public void onCodeReceived(String code) {
                // A code read from the SMS does the same as the OTP dialog's OK button: it closes
                // that dialog, raises awaitingOtp and sends validar_firma with the stored hash.
                Logger.printLog("\n[FirmarDocumento] OTP RECIBIDO");
                if (smsDialog != null && smsDialog.isShowing()) {
                    smsDialog.dismiss();
                }
                otpCode = code;
                ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
                apiRequestTask.callback = FirmarDocumento.this;
                awaitingOtp = true;
                showMessageDialog(getString(R.string.SB_VALIDATING_OTP));
                apiRequestTask.execute(CommonUtils.getUsername(FirmarDocumento.this), CommonUtils.getContrasena(FirmarDocumento.this), "validar_firma",
                        otpCode, CommonUtils.originalHash);
            }

            @Override
            public void onTimeout() {
                Logger.printLog("\n[FirmarDocumento] No se recibio el SMS");
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // Muestra la flecha de regreso
        }
        signButton.setVisibility(View.GONE);
        extras = getIntent().getExtras();
        if (extras != null) {

            Logger.printLog("\n[FirmarDocumento] SI LLEGO CON DATOS");
            // Loading waits two seconds so the viewers have been laid out before their sizes are
            // read.
            new Handler().postDelayed(loadExtrasTask, 2000);

        } else {
            Logger.printLog("\n[FirmarDocumento] NO LLEGO CON DATOS");
        }
        qrLayout.setBackground(getDrawable(R.drawable.border_qr_layout_nolineas));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Agregar el menu
        getMenuInflater().inflate(R.menu.firmar_files_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        super.onDestroy();
        // Desregistrar el receptor si está registrado
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    /**
     * action_host hides the document and its controls and brings back the start button;
     * documentUri and the box state are left as they are.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_host) {
            Logger.printLog("\n[FirmarDocumento] eliminamos el documento actual");
            pdfView.setVisibility(View.GONE);
            documentImage.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
            signatureLayout.setVisibility(View.GONE);
            signButton.setVisibility(View.GONE);
            pageNavLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            actionMenuItem.setVisible(false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load paths call setVisible on this first item, so they rely on the menu having been prepared
     * before a document loads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Obtenemos el primer item del menu
        actionMenuItem = menu.getItem(0);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the code-1 request from onSignClick: a denied permission is either logged, when a
     * rationale may be shown, or leads to an alert opening this app's settings page; signing
     * proceeds only when no permission was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.printLog("\n[FirmarDocumento] vuelve de un permiso ");
        String msg;
        boolean denied = false;
        // Verificar si la respuesta es para nuestro permiso
        if (requestCode == 1) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        // El usuario denego el permiso la primera vez, mostramos una explicacion
                        Logger.printLog("\n[FirmarDocumento] mostramos dialogo explicacion");
                    } else {
                        // El usuario denego el permiso y tambien selecciono "No volver a preguntar"
                        Logger.printLog("\n[FirmarDocumento] Lo denego previamente");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        msg = getString(R.string.AP_MANUALLY_ENABLE_PERMISSION);
                        showAlertWithAction(msg, "FirmarDocumento", intent);
                    }
                    denied = true;
                }
            }
            if (!denied) {
                submitSignature();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        float displayHeight = pdfView.getMeasuredHeight();
        float displayWidth = pdfView.getMeasuredWidth();
        Logger.printLog("\n[FirmarDocumento] ONRESUMEEEEEE DEBUGGGGGGGGGGGG " + displayWidth + "," + displayHeight);


    }

    /**
     * Receives touches that no child view consumed and compares their coordinates with
     * getLocationInWindow positions. Down selects a box, move drags the selected one inside the
     * overlay, up ends the drag but keeps the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:   // Pulsacion inicial en la pantalla
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                minX = 0;
                minY = 0;
                maxX = 0;
                maxY = 0;
                int[] signArea = new int[2];
                signatureLayout.getLocationInWindow(signArea);

                qrLayout.getLocationInWindow(qrScreenPos);

                curtainLayout.getLocationInWindow(curtainScreenPos);
                minX = curtainScreenPos[0];
                // minY comes from getY, the layer's offset in its parent, not its window position;
                // both drag branches replace these bounds.
                minY = (int) curtainLayout.getY();  // porque su contenedor es el relative
                maxX = minX + curtainLayout.getWidth();
                maxY = minY + curtainLayout.getHeight();

                // The signature is tested first, so where both boxes overlap a touch selects the
                // signature.
                if (isInsideRect(lastTouchX, lastTouchY, signArea[0], signArea[1], signatureLayout.getWidth(), signatureLayout.getHeight(), signRotation)) {
                    Logger.printLog("\n[FirmarDocumento] Selecciona area firma");
                    resetSelection();
                    setItemSelected(false);
                } else if (isInsideRect(lastTouchX, lastTouchY, qrScreenPos[0], qrScreenPos[1], qrLayout.getWidth(), qrLayout.getHeight(), qrRotation)) {
                    Logger.printLog("\n[FirmarDocumento] Selecciona area qr");
                    resetSelection();
                    setItemSelected(true);
                } else  // Deshabilita las opciones
                {
                    resetSelection();
                }
                break;
            case MotionEvent.ACTION_MOVE:

                deltaX = event.getX() - lastTouchX;
                deltaY = event.getY() - lastTouchY;
                moved = true;

                // The signature is bounded in the layer's own coordinates: it moves only while its
                // whole box stays within the layer, e.g. a 200-wide box in a 1000-wide layer stays
                // at x 0..800.
                if (signDragging == true) {

                    float newX = signatureLayout.getX() + deltaX;
                    float newY = signatureLayout.getY() + deltaY;
                    minX = 0;   // Las medidas de la cortina
                    minY = 0;
                    maxX = curtainLayout.getWidth();
                    maxY = curtainLayout.getHeight();
                    // signX and signY take the proposed position before the limit check below.
                    signX = (int) newX; // Igualo la posicion  Para poder calcular las pag
                    signY = (int) newY;
                    Logger.printLog("\n[FirmarDocumento] nueva pos =>" + newX + "," + newY + " min=> " + minX + "," + minY + " max=> " + maxX + "," + maxY);
                    if (newX < minX || newX + signatureLayout.getWidth() > maxX || newY < minY || newY + signatureLayout.getHeight() > maxY) {
                        Logger.printLog("\n[FirmarDocumento] No mueve llego al tope");
                    } else {
                        logEquivalence(); // LOG CON TODAS LAS EQUIVALENCIAS
                        signatureLayout.animate().x(signatureLayout.getX() + deltaX).y(signatureLayout.getY() + deltaY).setDuration(0).start();
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    }
                }
                if (qrDragging == true) {

                    // The QR is bounded in window coordinates: the finger step is added to the
                    // screen position from the previous event, then qrScreenPos is refreshed for
                    // the next one.
                    float newX = qrLayout.getX() + deltaX;
                    float newY = qrLayout.getY() + deltaY;

                    minX = 0;   // Las medidas de la cortina
                    minY = 0;
                    qrX = (int) newX; // Igualo la posicion  Para poder calcular las pag
                    qrY = (int) newY;

                    // Calculo el mov del dedo en coordenadas de pantalla
                    float newXscrn = qrScreenPos[0] + deltaX;
                    float newYscrn = qrScreenPos[1] + deltaY;

                    qrLayout.getLocationInWindow(qrScreenPos);

                    // At 90 and 270 the box spans its height across and its width down, so the
                    // limits use swapped sides; at 0, with the layer at window x 40, 1000 wide,
                    // and a 200-wide box, x may run 40..840.
                    if (qrRotation == 90) {
                        minX = curtainScreenPos[0] + qrLayout.getHeight();
                        minY = curtainScreenPos[1];
                        maxY = (curtainScreenPos[1] + curtainLayout.getHeight()) - qrLayout.getWidth();
                        maxX = curtainScreenPos[0] + curtainLayout.getWidth();
                    } else if (qrRotation == 270) {
                        minX = curtainScreenPos[0];
                        minY = curtainScreenPos[1] + qrLayout.getWidth();
                        maxX = curtainScreenPos[0] + curtainLayout.getWidth() - qrLayout.getHeight();
                        maxY = curtainScreenPos[1] + curtainLayout.getHeight();
                    } else {
                        minX = curtainScreenPos[0];
                        minY = curtainScreenPos[1];
                        maxX = curtainScreenPos[0] + curtainLayout.getWidth() - qrLayout.getWidth();
                        maxY = curtainScreenPos[1] + curtainLayout.getHeight() - qrLayout.getHeight();
                    }
                    Logger.printLog("\n[FirmarDocumento] " + minX + "," + minY + " <--> " + maxX + "," + maxY + "  pos=> " + newXscrn + "," + newYscrn);
                    // Only the box's reference corner is tested against these limits; a refused
                    // step leaves lastTouch unchanged.
                    if (newXscrn < minX || newXscrn > maxX || newYscrn < minY || newYscrn > maxY) {
                        Logger.sendInfo("\n[FirmarDocumento] <-->No mueve pasa del limite");
                    } else {
                        logEquivalence(); // LOG CON TODAS LAS EQUIVALENCIAS
                        qrLayout.animate().x(qrLayout.getX() + deltaX).y(qrLayout.getY() + deltaY).setDuration(0).start();
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    }
                }

                break;

            case MotionEvent.ACTION_UP:   // se levanto el dedo de la pantalla
                Logger.printLog("\n[FirmarDocumento] SUBE EL DEDO movio = " + moved);

                // Only the drag flags are cleared; the highlight and rotate buttons stay until the
                // next touch down.
                signDragging = false;
                qrDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // Al pulsar el segundo dedo
                Logger.printLog("\n[FirmarDocumento] aplasta el segundo dedo");
                break;
            case MotionEvent.ACTION_POINTER_UP:  // levanta el segundo dedo
                Logger.printLog("\n[FirmarDocumento] quita es segundo dedo");
                break;
        }
        // Returning true keeps the move and up events of this gesture coming here.
        return true;  // indica que la pulsacion fue capturada por el view
    }


    /**
     * Routes each reply: named request types first, then by flags, uploadPending before
     * awaitingOtp, and anything else is the firmar_documento reply carrying a hash. On an error it
     * clears awaitingOtp and shows msgerr when the reply's error is 1.
     */
    @Override
    public void onProcessFinish(String response, boolean error, String key, String requestType) {
        Logger.printLog("\n[FirmarDocumento] autorizacion Tipo de peticion:" + requestType + "El resultado es: " + response);
        if (!error) {
            if (requestType.equalsIgnoreCase("GET_obtener_movil_firma")) {
                CommonUtils.movilFirma = CommonUtils.extractValue("movil_firma", response);
                Logger.printLog("\n[FirmarDocumento] El movil firma es: " + CommonUtils.movilFirma);
            }  else if (requestType.equalsIgnoreCase("GET_descargar_pagina_previsualizacion")) {
                // A preview page is saved in the cache's temporal folder under nombre_fichero; it
                // is shown in documentImage and marks the session as remote so page turns go to
                // the server.
                if (dialog != null) dialog.dismiss();
                remotePreview = true;
                Uri uri;
                String filename = CommonUtils.extractValue("nombre_fichero", response);

                File temporal = new File(getCacheDir(), "temporal");
                File fotoFile;
                try {
                    fotoFile = resolveInside(temporal, filename);
                } catch (IOException e) {
                    Logger.printLog("\n[FirmarDocumento] " + e.getLocalizedMessage());
                    return;
                }
                Context context = getApplicationContext();
                Objects.requireNonNull(context);
                uri = FileProvider.getUriForFile(
                        context,
                        "es.dorsatia.fendevia.provider",
                        fotoFile);
                Bitmap bitmap=null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (IOException e) {
                    Logger.printLog("\n[FirmarDocumento] " + e.getLocalizedMessage());
                    showAlert("Hubo un error al previsualizar el documento", "FirmarDocumento");
                    return;
                }
                if (bitmap != null) {
                    // Muestra el bitmap en un ImageView
                    documentImage.setImageBitmap(bitmap);
                    pdfHeight = bitmap.getHeight();
                    pdfWidth = bitmap.getWidth();
                    // Uses currentPage, already moved by requestPageFromServer, so the indicator
                    // and box visibility match the page just received.
                    updatePageView(documentImage.getWidth(), documentImage.getHeight(), currentPage);
                } else {
                    Logger.printLog("\n[FirmarDocumento] El bitmap resultado es nulo");
                }
            } else if (requestType.equalsIgnoreCase("POST_previsualizar_documento")) {
                XmlParser xmlParser = new XmlParser();
                Document xmlDoc = xmlParser.parse(response);

                if (response.isEmpty()) {
                }
                else if (xmlDoc == null) {
                } else {
                    // Each imagen element's text references one page, in page order; the page
                    // count comes from their number and the first page is fetched at once.
                    NodeList lista = xmlDoc.getElementsByTagName("imagen");
                    pageUrls = new ArrayList<String>();
                    for (int i = 0; i < lista.getLength(); i++) {
                        Element direction = (Element) lista.item(i);
                        Logger.printLog("\n[FirmarDocumento] 6 " + direction.getTextContent());
                        pageUrls.add(direction.getTextContent());
                    }
                    if (!pageUrls.isEmpty()) {
                        pageCount = pageUrls.size();
                        currentPage = firstPage;
                        requestPageFromServer(firstPage);
                    } else {
                        showAlert("Hubo un error al previsualizar el documento", "FirmarDocumento");
                    }
                }
            } else {
                // The subir_fichero reply: uploadPending is raised only in the upload branch
                // below, so it is checked before awaitingOtp.
                if (uploadPending)  // SUBIDA AL CLOUD
                {
                    uploadPending = false;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    showLargeToast(getString(R.string.AP_CLOUD_UPLOADED_SUCCESSFULLY), "FirmarDocumento", R.drawable.baseline_assignment_turned_in_24);
                } else if (awaitingOtp) {   // RECEPCION DE DOCUMENTO

                    // The validar_firma reply names the signed file, which is looked up in the
                    // public Downloads folder.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    String name = CommonUtils.extractValue("nombre_fichero", response);
                    awaitingOtp = false;
                    // Opened from the app's own picker: the signed file is shown read-only, as a
                    // PDF when its extension is pdf and as an image otherwise, and the sign
                    // button, QR and signature end up hidden.
                    if (fromExternal == false) {
                        String extension = name;
                        // The extension is taken after the last dot, so a.b.pdf gives pdf.
                        extension = extension.substring(extension.lastIndexOf(".") + 1);
                        Logger.printLog("\n[FirmarDocumento] El mimetype es " + extension);
                        try {
                            Uri uri = Uri.fromFile(resolveInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name));
                            documentUri = uri;
                            readOnly = true;
                            if (extension.equalsIgnoreCase("pdf")) {  // Es un pdf
                                openPdf(uri, 1);
                            } else {
                                // Cargar y mostrar la imagen
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                if (bitmap != null) {
                                    // Muestra el bitmap en un ImageView
                                    documentImage.setImageBitmap(bitmap);
                                    pdfHeight = bitmap.getHeight();
                                    pdfWidth = bitmap.getWidth();
                                    updatePageView(documentImage.getWidth(), documentImage.getHeight(), 0);
                                } else {
                                    Logger.printLog("\n[FirmarDocumento] El bitmap resultado es nulo");
                                }
                            }
                            actionMenuItem.setVisible(false);
                            signButton.setVisibility(View.VISIBLE);
                            signButton.setText(R.string.SB_DELETE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        signButton.setVisibility(View.GONE); // Oculta el boton de firmar que no se puede firmar
                        qrLayout.setVisibility(View.GONE);
                        signatureLayout.setVisibility(View.GONE);
                    } else {   // SUBE EL DOCUMENTO FIRMADO AL CLOUD
                        // Opened with a file in the extras: the signed file is uploaded to
                        // parentFolder, and uploadPending routes that reply to the success toast.
                        File signedFile;
                        try {
                            signedFile = resolveInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
                        } catch (IOException e) {
                            Logger.printLog("\n[FirmarDocumento] " + e.getLocalizedMessage());
                            return;
                        }
                        Uri uri = Uri.fromFile(signedFile);
                        uploadPending = true;
                        if (uri != null) {
                            ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
                            apiRequestTask.callback = this;
                            apiRequestTask.execute(CommonUtils.getUsername(this),
                                    uri.toString(), "subir_fichero", CommonUtils.getCookie(this), parentFolder);
                            showMessageDialog("Subiendo fichero");
                        }
                    }
                } else  // RESPUESTA DE firmar_documento
                {
                    // The firmar_documento reply: its hash_original is stored for validation and
                    // the OTP dialog opened; an empty hash does nothing.
                    String hash = CommonUtils.extractValue("hash_original", response);
                    Logger.printLog("\n[FirmarDocumento] Encontro el hash <" + hash + ">");
                    if (hash.length() > 0) {
                        CommonUtils.originalHash = hash;
                        showOtpDialog(getString(R.string.AP_VERIFICATION_REQUIRED), getString(R.string.AP_VALIDATION_MSG));
                    }
                }
            }
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A refused code ends the wait, so the reply to signing again is read as a new hash
            awaitingOtp = false;
            // Only a reply whose error field is 1 shows its msgerr text; other errors just close
            // the dialog.
            if (CommonUtils.extractValue("error", response).equalsIgnoreCase("1")) {
                String msgerr = CommonUtils.extractValue("msgerr", response);
                showErrorDialog(msgerr, "FirmarDocumento");
            }
        }
    }

    /**
     * The up arrow finishes this activity with RESULT_OK when a user is registered and
     * RESULT_CANCELED otherwise; returning null means no parent intent is started.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Logger.printLog("\n[FirmarDocumento] Parent esta registrado " + CommonUtils.tieneUsuario(this));
        if (CommonUtils.tieneUsuario(this) || (CommonUtils.contarUsuarios(this) > 0)) {
            setResult(RESULT_OK, null);
        } else {
            setResult(RESULT_CANCELED, null);
        }
        finish();
        return null;
    }

}
