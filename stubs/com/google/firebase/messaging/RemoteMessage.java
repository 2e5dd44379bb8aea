// Stand-in for Firebase Cloud Messaging's message, which can't be had here.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A message as delivered in a bundle: "gcm.notification.title" and "gcm.notification.body" make
 * its notification part, every other string entry its data.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Bundle extras = bundle == null ? new Bundle() : bundle;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only gcm.notification.* keys and message_type are left out of data here; Firebase
            // also leaves out its own keys, such as from, collapse_key and those starting with
            // google.
            if (value instanceof String && !key.startsWith(NOTIFICATION_PREFIX) && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        String title = extras.getString(NOTIFICATION_PREFIX + "title");
        String body = extras.getString(NOTIFICATION_PREFIX + "body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
