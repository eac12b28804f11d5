package fendevia.dorsatia.es.relojlaboral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.lorledor.Logger;

/**
 * Recibe el SMS con el codigo de firma (SMS_RETRIEVED) y pasa al oyente los digitos del codigo, o
 * le avisa de que el tiempo de espera se agoto.
 */
public class SMSLector extends BroadcastReceiver {

    interface SmsCodeListener {
        void onCodeReceived(String code);

        void onTimeout();
    }

    private SmsCodeListener listener;

    void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (listener == null || extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null)
            return;
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String mensaje = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
            Logger.printLog("\n[SMSLector] SMS recibido");
            // El codigo es la primera serie de digitos; detras el SMS lleva el hash de la app
            Matcher codigo = Pattern.compile("\\d{4,}").matcher(mensaje);
            listener.onCodeReceived(codigo.find() ? codigo.group() : "");
        } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
            listener.onTimeout();
        }
    }
}
