/*
 * Drives the colleagues screen (Companeros) with an admin logged in: MainActivity's menu opens it,
 * and setup waits for its three colleagues to load. The tests then check the summary and rows,
 * filtering by group and by name, the call button, the link to the permissions page and the photo
 * in a recycled row. Effects on the server are read back through Sesion.stored.
 */
package fendevia.dorsatia.es.relojlaboral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The colleagues screen, with Luis (an admin) logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ColegasTest {
    Application app;
    Companeros screen;
    ListView list;

    @Before
    public void openColleagues() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Sesion.logIn(app, Sesion.LUIS, "Luis-2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_companeros);
        // The menu click only records the intent MainActivity started, so Companeros is built from
        // it to get the same extras.
        screen = Robolectric.buildActivity(Companeros.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.listview_colleagues);
        // The list loads asynchronously, and each test assumes exactly three colleagues are there
        // before it runs.
        Sesion.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    private String text(int position, int id) {
        // Builds a fresh row for the position with no recycled view and returns the text of its
        // child with that id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void colleaguesShowWhoIsWorkingWhereAndFilterByGroupAndName() {
        // The summary counts active colleagues and those working: here three and one.
        assertEquals("3 activos : 1 trabajando", ((TextView) screen.findViewById(R.id.summary_text)).getText().toString());
        assertEquals("Pablo Sanz Vera", text(0, R.id.nombre_text));
        assertEquals("Móvil de Pablo (Inventario)", text(0, R.id.trabajandoText));

        Spinner groups = screen.findViewById(R.id.groups_spinner);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // Index 2 of the spinner is the group Almacén, which holds one of the three colleagues.
        groups.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Almacén", groups.getSelectedItem());
        assertEquals(1, list.getAdapter().getCount());

        // The group is reset to index 0 before the name search so that the group filter does not
        // narrow it.
        groups.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The name filter ignores case: an upper-case query finds a mixed-case name.
        screen.searchView.setQuery("MARTA", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Marta López Gil", text(0, R.id.nombre_text));
    }

    @Test
    public void theCallButtonAsksTheWebCallServiceToJoinBothPhones() throws Exception {
        // firstPhone is filled asynchronously and becomes the caller's number, so the click waits
        // for it.
        Sesion.waitFor(() -> CommonUtils.firstPhone.equals("600100300"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.call_colleague).performClick();

        Sesion.waitFor(() -> app.getString(R.string.lbl_call_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The call request kept by the server has the logged-in admin's phone as caller and the
        // first row's colleague as the one called.
        Map<String, String> call = Sesion.stored(Sesion.LUIS, "llamadas").get(0);
        assertEquals("600100300", call.get("llamante"));
        assertEquals("600100500", call.get("llamado"));
    }

    @Test
    public void thePermissionsButtonOpensTheCompanysPageWithASessionToken() throws Exception {
        screen.findViewById(R.id.refresh_button).performClick();
        Sesion.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The page URL carries the newest token stored for the user, so it is compared with the
        // last entry of the list.
        String url = shadowOf(screen).getNextStartedActivity().getDataString();
        List<Map<String, String>> tokens = Sesion.stored(Sesion.LUIS, "rltoken");
        assertTrue(url.endsWith("accion=mostrar_permisos_tle&rltoken=" + tokens.get(tokens.size() - 1).get("token")));
        // Fetching the URL checks that the page served for that token lists a colleague.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Pablo Sanz Vera"));
        }
    }

    @Test
    public void aRecycledRowWhosePhotoHasNotComeShowsTheHead() throws Exception {
        File marta = new File(screen.getFilesDir(), "marta@oficina.example");
        // Each photo is cached as a file named after the colleague's email, and deleting one
        // leaves that colleague with no photo to show.
        Sesion.waitFor(() -> new File(screen.getFilesDir(), "pablo@oficina.example").exists() && marta.exists());
        marta.delete();
        // Row 0 is built first, so its ImageView holds that colleague's photo. That row is then
        // passed as the convertView for the colleague whose photo is gone, and it must show the
        // default head instead of the old photo.
        View row = list.getAdapter().getView(0, null, list);
        ImageView photo = row.findViewById(R.id.photo_trabajador);
        for (int i = 0; i < 3; i++)
            if (((Companeros.Colleague) list.getAdapter().getItem(i)).email.equals("marta@oficina.example"))
                list.getAdapter().getView(i, row, list);
        assertEquals(R.drawable.ic_head_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
