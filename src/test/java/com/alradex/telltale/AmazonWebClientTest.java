/*
 * Tests the analytics and push path against one loopback server shared by every test. Before each
 * test a game activity is built and the engine's initialize call is made by reflection, and the
 * test waits until a new identity appears on the server. Events pile up on the server across
 * tests, so each test waits for event names of its own rather than counting. The helpers deliver
 * Firebase messages to the messaging service, tap the posted notification, and read session ids
 * from the recorded event JSON.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.download.StorageUtils;
import com.mitanor.downloadzipsdk.MainActivity;
import com.mitanor.downloadzipsdk.TestSupport;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loopback.AwsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonWebClientTest {
    /** One server for the whole run: the client's queue outlives each test. */
    private static AwsServer aws;

    /**
     * Rebuilt before every test; tests stop or destroy it to model the app leaving the screen.
     */
    private ActivityController<GoogleActivity> game;

    /**
     * Captures the id string inside the first "session":{"id":"..."} in an event's JSON.
     */
    private static final Pattern SESSION_ID = Pattern.compile("\"session\":\\{\"id\":\"([^\"]+)\"");

    @Before
    public void startGameAndAnalytics() throws Exception {
        // Started lazily on the first test and never stopped, because the client's queue outlives
        // each test.
        if (aws == null) {
            aws = AwsServer.start();
        }
        game = Robolectric.buildActivity(GoogleActivity.class).setup();
        // Counted before initialize, so the wait needs a new identity for this test and not one
        // from an earlier test.
        int identities = aws.identities().size();
        engine("initialize", "test-1", "test-1", "test-1", "app1", "test-1:pool", "", "", "", "");
        TestSupport.await(() -> aws.identities().size() > identities);
    }

    /** What the native engine would call. */
    private static Object engine(String name, Object... args) throws Exception {
        // Matched by name and argument count. A String last parameter picks the string overload
        // over the one taking maps.
        for (Method method : AmazonWebClient.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[args.length - 1] == String.class)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // A name with no match on AmazonWebClient is looked up as a static no-argument method of
        // GoogleActivity.
        Method method = GoogleActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    private static boolean holdsAll(String event, String... parts) {
        // Plain substring checks, in any order, so each part must be unique enough to pick out the
        // intended event.
        return Arrays.stream(parts).allMatch(event::contains);
    }

    private static void awaitEvent(String... parts) throws InterruptedException {
        // Searches every event recorded so far in the run, not only this test's events.
        TestSupport.await(() -> aws.events().stream().anyMatch(e -> holdsAll(e, parts)));
    }

    /** Delivers a message with one data entry, as Firebase would. */
    private static void push(String key, String value) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(key, value);
        // startCommand(0, 1) means no flags and start id 1, enough for the service to handle one
        // message.
        Robolectric.buildService(TelltaleFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** Taps the notification shown: the intent that its pending intent starts. */
    private static Intent tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0. The second-message test shows that a later
        // push replaces it.
        shadowOf(manager).getNotification(0).contentIntent.send();
        // The pending intent starts from the application, so the started activity is recorded on
        // the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The session id in the first event that holds every part. */
    private static String sessionOf(String... parts) throws InterruptedException {
        // Waits first, so the scan below finds the event rather than racing it.
        awaitEvent(parts);
        for (String event : aws.events()) {
            Matcher id = SESSION_ID.matcher(event);
            // find() must succeed before group(1) can be read.
            if (holdsAll(event, parts) && id.find()) {
                return id.group(1);
            }
        }
        throw new AssertionError("no session in " + String.join(" ", parts));
    }

    @Test
    public void sessionAndCustomEventsReachAnalytics() throws Exception {
        // A session start event proves the session opened by setup exists before the custom events
        // are recorded.
        awaitEvent("\"eventType\":\"_session.start\"");
        // The string overload takes JSON fragments. The metric passed as "12" stays quoted, while
        // the map overload's 12.0 arrives unquoted.
        engine("recordCustomEvent", "Episode.json", "\"choice\":\"left\"", "\"seconds\":\"12\"");
        Map<String, String> attributes = new HashMap<>();
        attributes.put("choice", "right");
        AmazonWebClient.recordCustomEvent("Episode.map", attributes, Map.of("seconds", 12.0));
        awaitEvent("\"eventType\":\"Episode.json\"", "\"choice\":\"left\"", "\"seconds\":\"12\"");
        awaitEvent("\"eventType\":\"Episode.map\"", "\"choice\":\"right\"", "\"seconds\":12.0");

        // Stopping the game activity ends the session, which must produce a stop event with a
        // timestamp.
        game.stop();
        awaitEvent("\"eventType\":\"_session.stop\"", "stopTimestamp");
    }

    @Test
    public void expiredKeysAreRenewedAndTheRequestSentAgain() throws Exception {
        AmazonWebClient.recordCustomEvent("Before.expiry", null, null);
        awaitEvent("\"eventType\":\"Before.expiry\"");
        // Counted before expiry, so exactly one extra rejection is expected: the send after expiry
        // is refused once, then resent.
        int rejected = aws.rejected();
        aws.expireKeys();
        AmazonWebClient.recordCustomEvent("After.expiry", null, null);
        awaitEvent("\"eventType\":\"After.expiry\"");
        assertEquals(rejected + 1, aws.rejected());
    }

    @Test
    public void eventRecordedDuringAnOutageIsSentOnceTheServiceIsBack() throws Exception {
        AmazonWebClient.recordCustomEvent("Before.outage", null, null);
        awaitEvent("\"eventType\":\"Before.outage\"");
        aws.stop();
        AmazonWebClient.recordCustomEvent("During.outage", null, null);
        // The refused-connection log line shows a send was tried during the outage, so the later
        // delivery must come from a retry.
        TestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith(" send: Connection refused")));
        aws.restart();
        awaitEvent("\"eventType\":\"During.outage\"");
    }

    @Test
    public void pushMessageIsRecordedShownAndOpensTheGame() throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "New episode")
                .putExtra("gcm.notification.body", "Episode 2 is out")
                .putExtra("pinpoint.campaign.campaign_id", "campaign7");
        Robolectric.buildService(TelltaleFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // A prefix match on the event type, so any suffix passes.
        awaitEvent("\"eventType\":\"_campaign.received_", "\"campaign_id\":\"campaign7\"");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New episode", shadowOf(shown).getContentTitle());
        assertEquals("Episode 2 is out", shadowOf(shown).getContentText());

        // The tap opens the game activity with the message's data, and that is recorded too.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GoogleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("campaign7", tap.getStringExtra("pinpoint.campaign.campaign_id"));
        // Building the game from the tapped intent must record the opened event with the same
        // campaign id.
        Robolectric.buildActivity(GoogleActivity.class, tap).setup();
        awaitEvent("\"eventType\":\"_campaign.opened_notification\"", "\"campaign_id\":\"campaign7\"");

        // A deleted-messages notice is recorded as its own custom event.
        Intent deleted = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages");
        Robolectric.buildService(TelltaleFirebaseMessagingService.class, deleted).create().startCommand(0, 2);
        awaitEvent("\"eventType\":\"Telltale.FCM.deletedMessages\"");
    }

    @Test
    public void jsonEventAfterAPushWithoutCampaignDataIsSent() throws Exception {
        // The game is stopped first, so the push and the event arrive with no running session.
        game.stop();
        push("pinpoint.notification.title", "News");
        engine("recordCustomEvent", "After.plainPush", "\"choice\":\"up\"", "");
        awaitEvent("\"eventType\":\"After.plainPush\"", "\"choice\":\"up\"");
    }

    @Test
    public void tapOnTheSecondNotificationCarriesTheSecondMessage() throws Exception {
        push("pinpoint.campaign.campaign_id", "first");
        push("pinpoint.campaign.campaign_id", "second");
        // Two pushes leave one notification, and tapping it must carry the second message's data.
        assertEquals("second", tapNotification().getStringExtra("pinpoint.campaign.campaign_id"));
    }

    @Test
    public void tapWithoutARunningGameOpensItThroughTheLauncher() throws Exception {
        // A full teardown leaves no live game instance, so the tap must lead to the launcher.
        game.pause().stop().destroy();
        push("pinpoint.campaign.campaign_id", "campaign9");
        Intent tap = tapNotification();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        StorageUtils.writeConfigFile(RuntimeEnvironment.getApplication(), "true");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Built from the launcher's started intent, so the opened event appears only if the
        // campaign data reaches the game through the launcher.
        Robolectric.buildActivity(GoogleActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        awaitEvent("\"eventType\":\"_campaign.opened_notification\"", "\"campaign_id\":\"campaign9\"");
    }

    @Test
    public void tapWhileTheGameRunsKeepsTheNewSession() throws Exception {
        push("pinpoint.campaign.campaign_id", "campaign11");
        Intent tap = tapNotification();
        // A device's order for CLEAR_TOP: the old instance pauses, the new one starts, then the old one stops.
        game.pause();
        Robolectric.buildActivity(GoogleActivity.class, tap).setup();
        // The old instance stops after the new one has started. TelltaleActivity's singleton check
        // must keep the new session from being ended.
        game.stop().destroy();
        AmazonWebClient.recordCustomEvent("After.tap", null, null);
        String session = sessionOf("\"eventType\":\"_campaign.opened_notification\"", "\"campaign_id\":\"campaign11\"");
        // The event recorded after the tap must share the session id of the opened-notification
        // event.
        assertEquals(session, sessionOf("\"eventType\":\"After.tap\""));
    }

    @Test
    public void pushTokenIsRegisteredWithPinpoint() throws Exception {
        String token = (String) engine("getNotificationAddress");
        // The address must be non-empty and the same on two calls.
        assertFalse(token.isEmpty());
        assertEquals(token, engine("getNotificationAddress"));

        Robolectric.buildService(TelltaleFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // Waits for an endpoint under application app1, the id passed to initialize, with the GCM
        // channel and this token.
        TestSupport.await(() -> aws.endpoints().stream().anyMatch(e -> e.startsWith("app1/")
                && e.contains("\"ChannelType\":\"GCM\"") && e.contains("\"Address\":\"" + token + "\"")));
    }
}
