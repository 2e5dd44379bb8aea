// Stand-in for Google Play services' connection result (Play Games sign-in can't be had here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

/**
 * SUCCESS, or SIGN_IN_REQUIRED with the sign-in screen as its resolution.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED;
    }

    /** Opens the sign-in screen; its result comes back to activity under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }

    @Override
    public String toString() {
        // Any code other than SUCCESS prints as SIGN_IN_REQUIRED here, whereas Play services names
        // each code.
        return "ConnectionResult{statusCode=" + (errorCode == SUCCESS ? "SUCCESS" : "SIGN_IN_REQUIRED") + "}";
    }
}
