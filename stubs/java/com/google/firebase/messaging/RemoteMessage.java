/*
 * Stand-in for the push-messaging library's RemoteMessage. Built by FirebaseMessagingService
 * from the extras of a message intent: every String extra whose key does not start with "gcm."
 * is an entry of the data map getData(); the extras "gcm.notification.title" and
 * "gcm.notification.body" make the notification getNotification(), which is null when
 * neither is present.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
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
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
