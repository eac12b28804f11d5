package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in backend: the requests of the help and registration libraries. {@code version} (VersionCheckTask) answers
 * the published and the minimum version of the app, one a line, from the seed's {@code <version>}.
 */
final class AyudaOps {
    private AyudaOps() {
    }

    static void register() {
        Backend.op("version", true, c -> c.send(200, "text/plain; charset=UTF-8",
                (Backend.store.version.get("publicada") + "\n" + Backend.store.version.get("minima") + "\n").getBytes(UTF_8)));
    }
}
