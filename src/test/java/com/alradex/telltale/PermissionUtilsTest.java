/*
 * Exercises PermissionUtils' status classification and its explanation and exit dialogs against a
 * real GoogleActivity. checkPermissionStatus remembers earlier calls, so asking twice about the
 * same ungranted permission gives a different answer the second time. The dialog tests idle the
 * main looper before reading ShadowAlertDialog's latest dialog, and again after a click, so that
 * queued work has run before the checks.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.alradex.gameapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    /**
     * This permission is taken through all four statuses in the first test.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static String message(AlertDialog dialog) {
        // Reads the body text through the platform message view id; if the dialog has no such
        // view, the cast yields null and getText throws.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void statusFollowsGrantsAndEarlierAnswers() {
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        assertEquals(PermissionUtils.PERM_STATUS_FIRSTTIME_ASKED, PermissionUtils.checkPermissionStatus(activity, STORAGE));
        // The identical call, with nothing changed, now reports permanently denied: the first
        // answer was recorded and there is still no rationale to show.
        assertEquals(PermissionUtils.PERM_STATUS_PERMANENTLY_DENIED, PermissionUtils.checkPermissionStatus(activity, STORAGE));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Once the package manager says a rationale should be shown, the status moves to
        // previously denied.
        assertEquals(PermissionUtils.PERM_STATUS_PREVIOUSLY_DENIED, PermissionUtils.checkPermissionStatus(activity, STORAGE));

        // Granting wins over the rationale flag set above, so the status becomes granted.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertEquals(PermissionUtils.PERM_STATUS_GRANTED, PermissionUtils.checkPermissionStatus(activity, STORAGE));
    }

    @Test
    public void explanationDialogAsksForThePermissionOnOk() {
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        PermissionUtils.showPermissionExplanation(activity, PermissionUtils.PERM_ID_READ_PHONE_STATE);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_explanation_phone_state), message(dialog));
        // While the dialog is open, the finished flag stays false.
        assertEquals(false, PermissionUtils.getPermissionDialogFinished());

        // Pressing the neutral button records true and requests READ_PHONE_STATE, using the
        // permission id as the request code.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, PermissionUtils.getPermissionDialogValue());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PermissionUtils.PERM_ID_READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void exitMessageIsShownForTheEssentialPermission() {
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        PermissionUtils.showPermissionExitMessage(activity, PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permission_exit_storage),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // Only the storage permission counts as required; the phone-state permission does not.
        assertEquals(true, PermissionUtils.isPermissionRequired(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE));
        assertEquals(false, PermissionUtils.isPermissionRequired(PermissionUtils.PERM_ID_READ_PHONE_STATE));
    }
}
