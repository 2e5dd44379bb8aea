// Stand-in for Firebase's push token source: on a device Google Play services issues the token, which can't be had here.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Issues one random token for this process, as Google Play services would for this install.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // The token is kept only for this process, whereas the real token persists across app
            // restarts.
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
