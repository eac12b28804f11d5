package app.components;

import android.os.Trace;

/**
 * Opens and closes the trace section around a component's factory.
 */
final class ComponentTrace {

    static void begin(String name) {
        Trace.beginSection(name);
    }

    static void end() {
        Trace.endSection();
    }
}
