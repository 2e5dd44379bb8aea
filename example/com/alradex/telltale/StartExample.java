/*
 * Runs one full start of the app under Robolectric, from launcher to game. Loopback store and
 * analytics servers start first, and the launcher activity is built and polled until it finishes.
 * The game activity is then built from the exact intent the launcher started. The engine-facing
 * initialize method is called reflectively, and the run waits for the loopback server to hold an
 * event before printing the game's log lines and results. The finally block stops both servers and
 * deletes a settings file whether or not the run succeeded.
 */
package com.alradex.telltale;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mitanor.downloadzipsdk.MainActivity;
import com.mitanor.downloadzipsdk.TestSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import loopback.AwsServer;
import loopback.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a device would: the store and AWS replacements run on
 * loopback, the launcher downloads and unpacks the game's data and opens the game activity, and
 * the engine's part (starting analytics) is done by hand. Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // A fresh temporary folder per run, so files from earlier runs can't affect the archive
        // built here.
        File folder = Files.createTempDirectory("start").toFile();
        StoreServer store = StoreServer.start().add(10086, TestSupport.zip(folder,
                "game/episode1.pak", "episode one data", "StoreData/settings.db", "settings"), 1, "https://app2.store.example/page");
        AwsServer aws = AwsServer.start();
        try {
            // The device's part: storage permission granted, the package signed.
            TestSupport.grantStorageAndSign();
            // setup() runs create, start and resume, so the launcher begins its work before the
            // first screen line is printed.
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("screen: " + launcher.appName.getText() + " | " + launcher.downloadTitle.getText());
            // A one-element array, because the lambda can't reassign a captured local but can
            // change an array slot.
            String[] last = {""};
            // Polls until the launcher finishes. A screen line is printed only when it differs
            // from the previous one, so the output shows each change once.
            TestSupport.await(() -> {
                String shown = launcher.appSummary.getText() + " | " + launcher.downloadTitle.getText() + " | " + launcher.progressNum.getText();
                if (!shown.equals(last[0])) {
                    System.out.println("screen: " + shown);
                    last[0] = shown;
                }
                return launcher.isFinishing();
            });
            // The intent the launcher started when it finished; the game is built from it, so any
            // extras it carries reach the game.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            System.out.println("opens: " + next.getComponent().getClassName());

            GoogleActivity game = Robolectric.buildActivity(GoogleActivity.class, next).setup().get();
            // The engine's part: start analytics, ask for the push address.
            Method initialize = AmazonWebClient.class.getDeclaredMethod("initialize", String.class, String.class, String.class,
                    String.class, String.class, String.class, String.class, String.class, String.class);
            // getDeclaredMethod plus setAccessible lets the reflective call reach the method
            // whatever its access modifier.
            initialize.setAccessible(true);
            initialize.invoke(null, "test-1", "test-1", "test-1", "app1", "test-1:pool", "", "", "", "");
            // The identity lookup below reads index 0, so the run waits until the server has
            // recorded at least one event.
            TestSupport.await(() -> !aws.events().isEmpty());
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Telltale")) {
                System.out.println("game: " + item.msg);
            }
            System.out.println("game: purchases through " + game.getPurchaseProviderInternal()
                    + ", analytics identity " + aws.identities().get(0) + ", events " + aws.events().size());
        } finally {
            store.stop();
            aws.stop();
            // Inside finally so the file is removed even when an await or assertion fails.
            new File("/data/data/com.alradex.gameapp/settings.db").delete();
        }
    }
}
