/*
 * When Firebase reports a changed token, the token is read back from FirebaseInstanceId and passed
 * to AmazonWebClient as an FCM-channel address. acquireToken is static and package-visible, so
 * other code can call it without a service instance.
 */
package com.alradex.telltale;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Registers this device's push token with Pinpoint whenever Firebase issues a new one.
 */
public class TelltaleFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        AmazonWebClient.registerEndpointAddress(AmazonWebClient.channelTypeFcm, acquireToken());
    }

    /** This device's push token. */
    static String acquireToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
