/*
 * Checks GoogleActivity's Play Games life cycle under Robolectric: launching it from the intent
 * MainActivity builds, resolving a required sign-in, spotting a television, and tying achievements
 * and the video overlay to the connection. GoogleApiClient.setPlayerSignedIn is static state
 * shared by every test, so a test that turns it off relies on signBackIn to restore it. The
 * connection is never read directly. Instead, achievementsOpen calls the activity's achievements
 * entry point and reports whether that started the view-achievements screen, which the tests
 * expect only while connected.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.mitanor.downloadzipsdk.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {

    @After
    public void signBackIn() {
        // Without this reset, a test that signs the player out would leave whichever test runs
        // next starting disconnected.
        GoogleApiClient.setPlayerSignedIn(true);
    }

    /** The intent that MainActivity sends once the game's data is in place. */
    private static Intent launcherIntent() {
        // Only get() is called, so the launcher is built but never created. openTargetActivity
        // then starts whatever class activityName holds, and the shadow captures that intent
        // instead of running it.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).get();
        launcher.activityName = GoogleActivity.class.getName();
        launcher.openTargetActivity();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static boolean achievementsOpen(GoogleActivity activity) {
        activity.openAchievementUIInternal();
        // Taking the next started-for-result intent also removes it from the shadow's queue, so
        // each call sees only what was started since the last read.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started != null && "com.google.android.gms.games.VIEW_ACHIEVEMENTS".equals(started.intent.getAction());
    }

    @Test
    public void startsFromTheLauncherConnectedAndDisconnectsOnStop() {
        // setup() takes the activity through create, start and resume, so the connection made on
        // the way is in place before the assertions.
        ActivityController<GoogleActivity> controller = Robolectric.buildActivity(GoogleActivity.class, launcherIntent()).setup();
        GoogleActivity activity = controller.get();
        assertEquals("Google", activity.getPurchaseProviderInternal());
        assertTrue(activity.isSignedInInternal());
        assertTrue(achievementsOpen(activity));

        // After stop the activity must be disconnected, so the same achievements call no longer
        // starts anything.
        controller.stop();
        assertFalse(achievementsOpen(activity));
    }

    @Test
    public void signInRequiredIsResolvedThroughTheSignInScreen() {
        GoogleApiClient.setPlayerSignedIn(false);
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class, launcherIntent()).setup().get();
        // With the player signed out, starting the activity launches the sign-in resolution for a
        // result instead of connecting.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectionResult.ACTION_SIGN_IN, signIn.intent.getAction());
        assertFalse(achievementsOpen(activity));

        // A cancelled sign-in is reported; a signed-in one connects.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isSignedInInternal());
        GoogleApiClient.setPlayerSignedIn(true);
        // The same request intent is returned with RESULT_OK after signing in, and the activity
        // must then connect.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertTrue(achievementsOpen(activity));
    }

    @Test
    public void detectsATelevision() {
        GoogleActivity phone = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        assertFalse(phone.isTVInternal());

        // The television case sets the television resource qualifier and both system features on
        // the shared package manager, then builds a second activity. The phone activity above was
        // built before any of these existed.
        RuntimeEnvironment.setQualifiers("+television");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", true);
        GoogleActivity tv = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        assertTrue(tv.isTVInternal());
    }

    @Test
    public void unlocksAchievementsAndOpensTheCaptureOverlay() {
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        // The id is passed with surrounding spaces but expected in the unlocked set without them,
        // so the activity trims it before unlocking.
        activity.onUnlockAchievementInternal(" first_episode ");
        assertTrue(Games.Achievements.unlocked().contains("first_episode"));

        activity.startVideoRecordingInternal();
        assertEquals("com.google.android.gms.games.SHOW_VIDEO_OVERLAY",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Not connected: nothing is unlocked and no overlay opens.
        GoogleApiClient.setPlayerSignedIn(false);
        GoogleActivity offline = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        // Drains the sign-in request the offline activity started, so the null check below sees
        // only what startVideoRecordingInternal would start.
        shadowOf(offline).getNextStartedActivityForResult();
        offline.onUnlockAchievementInternal("second_episode");
        assertFalse(Games.Achievements.unlocked().contains("second_episode"));
        offline.startVideoRecordingInternal();
        assertNull(shadowOf(offline).getNextStartedActivityForResult());
    }
}
