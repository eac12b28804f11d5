/*
 * Checks that TraceComponentRegistrar hands back a registrar's components in order: the named one
 * is rebuilt so that its factory and name still hold, and the unnamed one passes through equal to
 * the original.
 */
package app.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceComponentRegistrarTest {

    @Test
    public void tracedComponentsStillBuildWhatTheirFactoryMakes() {
        Component<String> named = Component.builder(String.class).name("nombrado").factory(c -> "uno").build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(c -> 2).build();
        ComponentRegistrar registrar = () -> Arrays.asList(named, unnamed);

        List<Component<?>> processed = new TraceComponentRegistrar().processRegistrar(registrar);

        // The factory ignores its container argument, so null is enough to run it.
        assertEquals("uno", processed.get(0).getFactory().create(null));
        assertEquals("nombrado", processed.get(0).getName());
        assertEquals(unnamed, processed.get(1));
    }
}
