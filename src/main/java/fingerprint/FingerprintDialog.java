/*
 * Shows a cancelable message while FingerprintManager listens for a finger. onResume starts
 * authentication with a fresh CancellationSignal and onPause cancels it, so listening runs only
 * while the dialog is in the foreground and restarts on each return. On success the dialog closes
 * and the host activity is told; that activity must implement ResultListener.
 */
package fingerprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import fendevia.dorsatia.es.relojlaboral.R;

/**
 * Asks for the fingerprint while it shows; once the reader recognises it, it closes and calls
 * {@link ResultListener#disableFingerprint} on its activity. A finger that is not recognised leaves it open.
 */
public class FingerprintDialog extends DialogFragment {

    private CancellationSignal cancellationSignal;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.fingerprint_dialog_message)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        // A new signal on each resume, since one already cancelled in onPause stays cancelled.
        cancellationSignal = new CancellationSignal();
        activity.getSystemService(FingerprintManager.class).authenticate(null, cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The state-loss variant, since the callback can arrive after the activity
                        // has saved its state.
                        dismissAllowingStateLoss();
                        ((ResultListener) activity).disableFingerprint(0);
                    }
                }, null);
    }

    @Override
    public void onPause() {
        cancellationSignal.cancel();
        super.onPause();
    }
}
