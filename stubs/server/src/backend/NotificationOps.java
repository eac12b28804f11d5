package backend;

import java.util.Map;

import static backend.Call.tag;

/**
 * Stand-in backend: the push notification request. POST {@code notificaciones} turns the user's notifications on
 * with the push token it sends, DELETE turns them off; each is a record of the user's "notificaciones" list, and
 * the last one is in force. The reply to a POST carries the token kept.
 */
final class NotificationOps {
    private NotificationOps() {
    }

    static void register() {
        Backend.op("notificaciones", false, c -> {
            String method = c.x.getRequestMethod();
            Backend.store.add(c.user, "notificaciones", Map.of("metodo", method, "token", c.get("token")));
            c.ok(method.equals("POST") ? tag("token", c.get("token")) : "");
        });
    }
}
