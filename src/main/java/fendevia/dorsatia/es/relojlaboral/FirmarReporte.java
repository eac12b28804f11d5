/*
 * Runs the screen that signs a month's report with an SMS code. It fills in the signing phone,
 * asks the server to text a code, then swaps to a second layout where the code is typed or filled
 * in automatically and then sent. All three requests go through ApiRequestTask with this activity
 * as callback, so every reply lands in onProcessFinish, which reads the shared step field to
 * decide what the reply means. The SMS receiver and the countdown handler live as long as the
 * activity and are released in onDestroy.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.lorledor.Logger;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

/**
 * Signs one month's report in three server round trips, tracked by step: 0 fetches the signing
 * phone, 1 asks for a code and 2 sends the code. onProcessFinish branches on step, so step must
 * hold the right value before each response comes back.
 */
public class FirmarReporte extends BaseActivity implements ServerCallback {

    /**
     * Month and year from the launching intent, joined by '&'; each later request appends one more
     * '&'-separated value to it.
     */
    String sessionParams;
    /**
     * Registered in onCreate and unregistered in onDestroy; it pushes a received code into
     * otpInput.
     */
    SMSLector smsReceiver;
    EditText phoneInput;
    /**
     * Null until the step 1 reply swaps in the second layout, which is why the SMS listener checks
     * it before use.
     */
    EditText otpInput;
    /**
     * Also from the second layout; it starts disabled and is enabled by the code watcher.
     */
    Button confirmButton;
    /**
     * Left at 0 for the phone lookup started in onCreate; requestOtp and submitSignature set it
     * before their own requests.
     */
    int step = 0;
    /**
     * Countdown shown after the code is sent, in seconds; 300 is five minutes.
     */
    int secondsLeft = 300;
    /**
     * Created with the activity, so it runs the countdown on that thread; onDestroy clears its
     * queue.
     */
    final Handler timerHandler = new Handler();

    /**
     * Sends the typed code as the last '&' field, so with month m, year y and code c the payload
     * is m&y&c. step becomes 2 before execute so the reply is read as the signing result.
     */
    private void submitSignature(View vista) {

        Logger.printLog("\n[FirmarReporte] FIRMAMOS");

        //Conectamos y esperamos respuesta
        ApiRequestTask request = new ApiRequestTask(this.getApplicationContext());
        request.callback = this;
        showInfoDialog(this.getString(R.string.lader),"FirmarReporte");
        step = 2;

        request.execute(CommonUtils.getUsername(this), "", "firmar_reporte", CommonUtils.getCookie(this), sessionParams + "&" + otpInput.getText().toString());

    }


    /**
     * Click handler of the result dialog's button; it ends the activity only after a successful
     * signing, and otherwise only the dialog closes.
     */
    private void onResultDismissed(boolean esCorrecto, View vista) {

        if (dialog != null) {
            dialog.dismiss();
        }
        // Closing the result dialog finishes the activity once the report is signed.
        if (step == 2 && esCorrecto) {
            finish();
        }

    }


    /**
     * Asks the server to text a code to the number now in phoneInput, sending month&year&phone.
     * Setting step to 1 first makes onProcessFinish switch to the code layout when the reply
     * arrives.
     */
    private void requestOtp(View vista) {
        //Conectamos y esperamos respuesta
        ApiRequestTask request = new ApiRequestTask(this.getApplicationContext());
        request.callback = this;
        step = 1;
        request.execute(CommonUtils.getUsername(this), "", "solicitar_codigo", CommonUtils.getCookie(this), sessionParams + "&" + phoneInput.getText().toString());
        showInfoDialog(this.getString(R.string.lader),"MainActivity");
    }


    /**
     * Starts the Play services SMS Retriever, which reports a matching incoming message through
     * the SMS_RETRIEVED broadcast that smsReceiver listens to; the two listeners below only log
     * whether listening began.
     */
    private void startSmsRetriever() {

        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(FirmarReporte::onSmsListenerSuccess);
        task.addOnFailureListener(FirmarReporte::onSmsListenerFailure);

    }

    private static void onSmsListenerFailure(Exception e) {
        Logger.printLog("\n[FirmarReporte] No se puede escuchar los futuros mensajes");
    }

    private static void onSmsListenerSuccess(Void unused) {
        Logger.printLog("\n[FirmarReporte] Escuchando con exito futuros mensajes");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.printLog("\n[FirmarReporte] Le dio a back");
        // Any visible dialog is closed before the activity finishes.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            finish();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmar_reporte);

        phoneInput = findViewById(R.id.telefono);
        // Prefilled from the shared value; the step 0 reply overwrites it with the number the
        // server returns.
        phoneInput.setText(CommonUtils.movilFirma);

        Intent i = getIntent();
        String mes = i.getStringExtra("mes");
        String anyo = i.getStringExtra("anyo");
        Logger.printLog("\n[FirmarReporte] quiere firmar el mes " + mes + "anyo" + anyo);
        // With extras mes and anyo this holds mes&anyo; a missing extra becomes the text null
        // through string concatenation.
        sessionParams = mes + "&" + anyo;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.firmar_reporte);

        //Pedimos SMS de verificacion
        Button requestCodeButton = findViewById(R.id.solicitar_sms);
        requestCodeButton.setOnClickListener(this::requestOtp);
        // step is still 0 here, so this reply is handled as the signing-phone lookup.
        ApiRequestTask request = new ApiRequestTask(this.getApplicationContext());
        request.callback = this;
        request.execute(CommonUtils.getUsername(this), "", "obtener_movil_firma", CommonUtils.getCookie(this), "");


        //Ponemos el SMS Retriever API escuchando para cuando llegue un sms de google lo detecte
        startSmsRetriever();

        smsReceiver = new SMSLector();
        IntentFilter filter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // The exported flag lets the system SMS-retrieved broadcast reach this receiver.
        registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED);

        // A received code closes any open dialog and fills the code box, whose watcher then
        // enables the confirm button once six characters are in.
        smsReceiver.setListener(new SMSLector.SmsCodeListener() {
            @Override
            public void onCodeReceived(String code) {

                Logger.printLog("\n[FirmarReporte] OTP RECIBIDO");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (otpInput != null)
                    otpInput.setText(code);

            }

            @Override
            public void onTimeout() {
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
        // Drops any pending countdown tick so the runnable stops reposting once the activity is
        // gone.
        timerHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Shows the server outcome in a custom dialog: the error title or the report title over msg,
     * with an OK button wired to onResultDismissed carrying the same flag.
     */
    void showSendResult(String msg, boolean correcto) {

        Logger.printLog("\n[FirmarReporte] muestra_resultado_del_envio()");
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View myLayout = layoutInflater.inflate(R.layout.error_report_dialog, findViewById(R.id.customDialog));

            TextView tituloTexto = myLayout.findViewById(R.id.titulodialog2);
            TextView cuerpoTexto = myLayout.findViewById(R.id.tvalert);

            if (!correcto) {
                tituloTexto.setText(getString(R.string.cuerpo_error_registro));
                cuerpoTexto.setText(msg);
            } else {
                tituloTexto.setText(getString(R.string.subject_report));
                cuerpoTexto.setText(msg);
            }

            Button closeButton = myLayout.findViewById(R.id.buttonOK);
            closeButton.setOnClickListener(vista -> onResultDismissed(correcto, vista));
            // No dialog is built while the activity is finishing, since it could not be shown on a
            // window that is going away.
            if (!isFinishing()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setView(myLayout);
                // Only one dialog is kept in the shared field, so the old one is closed before
                // being replaced.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = alert.create();
                dialog.show();
            }
        } else {
            Logger.printLog("\n[FirmarReporte] Layout null");
        }

    }


    /**
     * Handles every ApiRequestTask reply. The wait dialog is closed first; errors are shown the
     * same way whatever the step, and successful replies are dispatched by step.
     */
    @Override
    public void onProcessFinish(String respuesta, boolean huboError, String mensajeError, String tag) {

        Logger.printLog("\n[FirmarReporte] El resultado es:" + respuesta);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (huboError) {
            Logger.printLog("\n[FirmarReporte] Hubo un error " + mensajeError + " paso " + step);
            // The message shown comes from the reply's msgerr field; mensajeError is only logged.
            String msgError = CommonUtils.extractValue("msgerr", respuesta);
            logErrorMessage(msgError, "FirmarReporte");
            showErrorDialog(msgError, "FirmarReporte");
        } else {

            if (step == 0) { //comprobacion inicial

                String mifono = CommonUtils.extractValue("movil_firma", respuesta);
                phoneInput.setText(mifono);

            } else if (step == 1) {  // El servidor Envio el SMS correctamente, configuramos la vista para recoger el OTP

                //si las cosas van bien...
                showSimpleAlert(getString(R.string.mod_login_sent_code), "FirmarReporte");
                // Swapping the layout replaces every view, so phoneInput is no longer on screen
                // and the code box, timer and button must be looked up again from firmar_reporte2.
                setContentView(R.layout.firmar_reporte2);
                setTitle(R.string.linea_firma);
                otpInput = findViewById(R.id.introcod);
                if (otpInput != null) {
                    otpInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            // Six or more characters enable the button; nothing disables it again
                            // if text is deleted afterwards.
                            if (editable.toString().length() >= 6) {
                                confirmButton.setEnabled(true);
                                confirmButton.setBackgroundColor(ContextCompat.getColor(FirmarReporte.this, R.color.colorShadeGreen));
                            }

                        }
                    });
                }

                TextView timerTextView = findViewById(R.id.TextClockVW3);
                timerTextView.setText("");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String h = CommonUtils.formatSeconds(secondsLeft);

                        // Drops a leading 00: field so the countdown shows only the fields after
                        // it.
                        if(h.startsWith("00:"))
                        {
                            h = h.substring(3);
                        }

                        timerTextView.setText(String.format(FirmarReporte.this.getString(R.string.censor_correct_expired_text), h));
                        secondsLeft--;
                        // Reposts itself every second until 00:00 is shown. secondsLeft starts at
                        // 300 and goes down by one each tick.
                        if (secondsLeft >= 0)
                            timerHandler.postDelayed(this, 1000);
                    }
                };
                timerHandler.postDelayed(runnable, 1000);

                // The button starts greyed out and disabled until the watcher sees a code of six
                // characters.
                confirmButton = findViewById(R.id.enviar_cod_firma);
                confirmButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDeactiveGreen));
                confirmButton.setEnabled(false);
                confirmButton.setOnClickListener(this::submitSignature);

            } else if (step == 2) {  //Server a firmado correctamente notificacion de recepcion
                showSendResult(getString(R.string.SMS_correcto), true);
            }

        }

    }

    /**
     * Up navigation just finishes this activity; returning null gives the support library no
     * parent intent to start.
     */
    @Override
    public Intent getSupportParentActivityIntent() {

        finish();
        return null;

    }

}
