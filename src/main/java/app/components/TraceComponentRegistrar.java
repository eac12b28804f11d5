/*
 * Wraps each component of a registrar so that a named component builds its instance between
 * ComponentTrace.begin and ComponentTrace.end, tagged with its name. processRegistrar returns a
 * new list in the registrar's order. Components whose name is null pass through unchanged, and
 * traced runs the wrapped factory.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * The finally block ends the trace even when the factory throws, so each begin is matched by
     * an end.
     */
    private static Object traced(String originalName, Component component, ComponentContainer container) {
        try {
            ComponentTrace.begin(originalName);
            return component.getFactory().create(container);
        } finally {
            ComponentTrace.end();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> traced = new ArrayList<>();
        for (Component component : registrar.getComponents()) {
            String originalName = component.getName();
            if (originalName != null) {
                // the factory wraps the component as it was before the replacement
                Component<?> original = component;
                component = component.withFactory(container -> traced(originalName, original, container));
            }
            traced.add(component);
        }
        return traced;
    }
}
