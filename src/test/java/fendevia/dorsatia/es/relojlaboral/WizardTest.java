/*
 * Steps the Wizard activity's pager with the buttons on each page and compares page titles with
 * the string resources. page() reaches the view bound to the current position inside the pager's
 * RecyclerView. Every lookup idles the main looper first, because page changes are applied there.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The onboarding wizard: its four pages, each with its own content, next, back and close. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private static View page(Wizard wizard) {
        // Until queued work runs, the holder for a new position may not be laid out, and
        // findViewHolderForAdapterPosition would give null.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's first child is taken to be the RecyclerView holding the pages, and the cast
        // fails if it is not.
        RecyclerView pages = (RecyclerView) wizard.pager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(wizard.pager.getCurrentItem()).itemView;
    }

    private static String title(View page) {
        return ((TextView) page.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void nextAndBackMoveThroughPagesThatEachShowTheirOwnContent() {
        Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().visible().get();
        assertEquals(wizard.getString(R.string.wizard_bienvenida), title(page(wizard)));
        // isShown is true only with the window attached, which the visible() call in the build
        // provides.
        assertTrue(page(wizard).findViewById(R.id.title).isShown());

        page(wizard).findViewById(R.id.wizard_siguiente).performClick();
        assertEquals(1, wizard.pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.wizard_usuario_1), title(page(wizard)));
        page(wizard).findViewById(R.id.wizard_siguiente).performClick();
        assertEquals(wizard.getString(R.string.wizard_usuario_2), title(page(wizard)));

        // Back from the third page returns to the second page and its own title, not a stale view.
        page(wizard).findViewById(R.id.wizard_anterior).performClick();
        assertEquals(1, wizard.pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.wizard_usuario_1), title(page(wizard)));
        // Close works from a middle page, not only from the last one.
        page(wizard).findViewById(R.id.wizard_boton_cerrar).performClick();
        assertTrue(wizard.isFinishing());
    }
}
