/*
 * Drives the SoporteTecnico activity through Robolectric. enter builds a fresh activity, types a
 * code into codeText and clicks sendButton. The test then reads the latest toast, whether the
 * activity is finishing, and the advanced-options flag in the "login" shared preferences. That
 * flag outlives each activity within the test.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import app.lorledor.ViewIds;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoporteTecnicoTest {
    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("soporte");
    }

    private SoporteTecnico enter(String code) {
        SoporteTecnico activity = Robolectric.buildActivity(SoporteTecnico.class).setup().get();
        ((EditText) activity.findViewById(ViewIds.codeText)).setText(code);
        ((Button) activity.findViewById(ViewIds.sendButton)).performClick();
        return activity;
    }

    private boolean advancedOptions(Context context) {
        // Reads false until some code has written the key, so a clean start counts as off.
        return context.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("opciones_avanzadas", false);
    }

    @Test
    public void showsANonceAndOnlyTheHiddenCodeTogglesTheAdvancedOptions() {
        SoporteTecnico activity = enter("123456");
        // Even a rejected code leaves a nonce in its field, and the activity stays open.
        assertFalse(((EditText) activity.findViewById(ViewIds.nonceText)).getText().toString().isEmpty());
        assertEquals("Código incorrecto", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(advancedOptions(activity));

        activity = enter("*7790001*");
        assertTrue(advancedOptions(activity));
        assertTrue(activity.isFinishing());

        // A fresh activity given the same code flips the stored flag back off, so the code toggles
        // it rather than sets it.
        activity = enter("*7790001*");
        assertFalse(advancedOptions(activity));
    }
}
