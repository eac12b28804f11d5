/*
 * Starts the backend, prepares the notification sound and shows MainActivity. If MainActivity
 * started another activity, that activity is built from the same intent so it gets the intent's
 * extras. After idling the main looper, save draws the screen's decor view, and the latest dialog
 * when one is showing, to a PNG and prints the visible texts via texts.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/**
 * The app's start (README): starts the stand-in server and the launcher activity under Robolectric with native
 * graphics, follows the screen it opens, saves a PNG of what is shown (and of a dialog on it) in target/screens/ and
 * prints the texts on it. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void start() throws Exception {
        Backend.start();
        Sesion.notificationSound(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Without a started intent, MainActivity itself is the screen that gets saved.
        if (next != null)
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        save(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            save(dialog.getWindow().getDecorView(), screen.getClass().getSimpleName() + "_dialogo");
    }

    private static void save(View root, String name) throws Exception {
        // The bitmap takes the laid-out size of the view, which is why the screen was made
        // visible; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", name + ".png");
        // Creates target/screens if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints the file and its size as a header for the texts that follow.
        System.out.println("== " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        texts(root);
    }

    private static void texts(View view) {
        // An invisible or gone view is skipped together with its whole subtree. Visible TextViews,
        // buttons included, print their non-empty text depth-first.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView text && text.getText().length() > 0)
            System.out.println(text.getText());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++)
                texts(group.getChildAt(i));
    }
}
