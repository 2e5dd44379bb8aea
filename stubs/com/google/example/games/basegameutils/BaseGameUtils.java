// Stand-in for the Play Games sign-in helpers (Play Games sign-in can't be had here).
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    /**
     * Starts the result's resolution, the sign-in screen, and returns true; with no resolution it
     * shows an error and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            result.startResolutionForResult(activity, requestCode);
            return true;
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /** Tells the player that sign-in did not finish. */
    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
        // Here requestCode and errorDescription are ignored and one fixed message is shown,
        // whereas the BaseGameUtils sample picks its message from actResp and errorDescription.
        showAlert(activity, "Sign-in failed (" + actResp + ").");
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }
}
