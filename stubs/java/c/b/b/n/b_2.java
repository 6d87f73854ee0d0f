/*
 * Stand-in for the push-messaging library's received message. Built by FirebaseMessagingService
 * from the extras of a message intent: every String extra whose key does not start with "gcm."
 * is an entry of the data map d(); the extras "gcm.notification.title" and
 * "gcm.notification.body" make the notification e() (a = title, b = body), which is null when
 * neither is present.
 */
package c.b.b.n;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class b_2 {

    public static final String NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    public b_2(Bundle extras) {
        Map<String, String> values = new HashMap<String, String>();
        String title = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.equals(NOTIFICATION_TITLE)) {
                    title = (String) value;
                } else if (key.equals(NOTIFICATION_BODY)) {
                    body = (String) value;
                } else if (!key.startsWith("gcm.")) {
                    values.put(key, (String) value);
                }
            }
        }
        this.data = Collections.unmodifiableMap(values);
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    /** The data map; empty when the message has no data. */
    public Map<String, String> d() {
        return data;
    }

    /** The notification part, or null. */
    public Notification e() {
        return notification;
    }

    public static class Notification {

        /** Title */
        public final String a;

        /** Body */
        public final String b;

        public Notification(String title, String body) {
            this.a = title;
            this.b = body;
        }
    }
}
