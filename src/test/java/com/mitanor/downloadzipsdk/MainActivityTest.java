/*
 * Runs MainActivity, the launcher that asks a store server about a game, downloads and unpacks its
 * archive, then starts GoogleActivity, through its main paths under Robolectric. Each test starts
 * a local StoreServer, and the entries added to it decide the path taken: no entry, a missing
 * archive, escaping entries, or a different third argument that brings up the store dialog. launch
 * calls TestSupport.grantStorageAndSign before setup, and most tests then poll with
 * TestSupport.await because the server's answer and the download arrive later. StorageUtils'
 * config file records whether the download finished, and "true" there sends the activity straight
 * to the game. Small subclasses override a single hook to record progress or to break asset
 * loading.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.download.DownloadWorker;
import app.download.MarketLaunchListener;
import app.download.StorageUtils;
import loopback.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MainActivity is expected to start this class once the game's data is in place.
     */
    private static final String GAME = "com.alradex.telltale.GoogleActivity";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private StoreServer store;
    private final File dataDir = new File("/data/data/com.alradex.gameapp");

    @Before
    public void startStore() throws Exception {
        store = StoreServer.start();
    }

    @After
    public void stopStore() {
        store.stop();
        // Removes files unpacked into the app's data directory, which would otherwise carry over
        // into later tests.
        DownloadWorker.deleteRecursively(dataDir);
    }

    private MainActivity launch() {
        return launch(MainActivity.class);
    }

    private <T extends MainActivity> T launch(Class<T> type) {
        TestSupport.grantStorageAndSign();
        return Robolectric.buildActivity(type).setup().get();
    }

    private String status(MainActivity activity) {
        // The status line. Tests compare it with the activity's fixed messages.
        return activity.downloadTitle.getText().toString();
    }

    /** Keeps each percent that the download reports. */
    public static class ProgressActivity extends MainActivity {
        final List<Integer> percents = new ArrayList<>();

        @Override
        public void onProgress(int progress) {
            // Records each value before passing it on, so the test can check that none exceeds
            // 100.
            percents.add(progress);
            super.onProgress(progress);
        }
    }

    @Test
    public void downloadsUnpacksAndOpensTheGame() throws Exception {
        // The level compresses well, so the zip is much smaller than what it unpacks to.
        String level = "level".repeat(4000);
        // Entries alternate name and content. game/level1.dat lands under
        // StorageUtils.externalDir, the StoreData entries go to the data directory, and
        // game/store.txt and the top-level other.apk are expected to be skipped.
        File zip = TestSupport.zip(temp.getRoot(), "game/level1.dat", level, "StoreData/save.db", "db",
                "game/store.txt", "skipped", "other.apk", "skipped", "StoreData/patch.apk", "kept");
        // With 1 as the third argument the download goes ahead; oldVersionGetsTheStoreDialog
        // passes 5 and gets the store dialog instead.
        store.add(10086, zip, 1, "https://app2.store.example/page");
        ProgressActivity activity = launch(ProgressActivity.class);
        assertEquals("GameApp", activity.appName.getText().toString());
        assertNotNull(activity.appIcon.getDrawable());
        assertNotNull(activity.homeBg.getDrawable());
        assertNotNull(activity.progressBar.getProgressDrawable());

        // Waits for the activity to finish; by then the checks below expect the download, the
        // unpacking, the config write and the game launch all to be done.
        TestSupport.await(activity::isFinishing);

        // The summary is a fixed prefix followed by the zip's length formatted with
        // StorageUtils.formatSize, so the size comes from the served archive.
        assertTrue(activity.appSummary.getText().toString().startsWith("资源大小：" + StorageUtils.formatSize(zip.length())));
        assertEquals("下载完成", status(activity));
        assertEquals("100%", activity.progressNum.getText().toString());
        // The config now holds "true", which makes the next launch go straight to the game, as the
        // following test shows.
        assertEquals("true", StorageUtils.readConfigFile(activity));
        assertEquals(level, new String(Files.readAllBytes(new File(StorageUtils.externalDir, "game/level1.dat").toPath()), StandardCharsets.UTF_8));
        assertFalse(activity.percents.isEmpty());
        assertTrue(activity.percents.stream().allMatch(percent -> percent <= 100));
        assertTrue(new File(dataDir, "save.db").isFile());
        assertTrue(new File(dataDir, "patch.apk").isFile());
        assertFalse(new File(StorageUtils.externalDir, "game/store.txt").exists());
        assertFalse(new File(StorageUtils.externalDir, "other.apk").exists());
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedDownloadOpensTheGameAtOnce() throws Exception {
        // Writing "true" before launch makes the activity finish during setup without ever setting
        // downloadTitle.
        StorageUtils.writeConfigFile(RuntimeEnvironment.getApplication(), "true");
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertNull(activity.downloadTitle);
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A build whose mitanor.json can't be read, so it holds no game id. */
    public static class NoGameIdActivity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            // An empty AssetManager holds none of the app's assets, so the config can't be read
            // and no game id is found.
            return new AssetManager();
        }
    }

    @Test
    public void withoutAGameIdOnlyAToastShows() {
        MainActivity activity = Robolectric.buildActivity(NoGameIdActivity.class).setup().get();
        // Only the toast appears. downloadTitle and netReceiver stay null, so neither the download
        // views nor the network receiver were set up.
        assertEquals("数据异常无法下载，请联系客服！", ShadowToast.getTextOfLatestToast());
        assertNull(activity.downloadTitle);
        assertNull(activity.netReceiver);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeUsesTheLandscapeLayout() {
        // The archive file doesn't exist, but this test checks only the layout and the app name,
        // which appear before any download.
        store.add(10086, new File(temp.getRoot(), "none.zip"), 1, "https://app2.store.example/page");
        MainActivity activity = launch();
        LinearLayout column = (LinearLayout) activity.progressBar.getParent();
        LinearLayout row = (LinearLayout) column.getParent();
        // In landscape, the column holding the progress bar sits inside a horizontal row.
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals("GameApp", activity.appName.getText().toString());
    }

    @Test
    public void refusedStoragePermissionShowsTheMessage() {
        // Built without launch, so nothing is granted and the activity requests the permissions
        // itself; storage is the second entry in MainActivity.permissions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // Denying both permissions leaves downloader unset and shows the permission message in the
        // status line.
        activity.onRequestPermissionsResult(1, MainActivity.permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("加载资源需要读写权限，请打开读写权限!", status(activity));
        assertNull(activity.downloader);
    }

    @Test
    public void oldVersionGetsTheStoreDialog() throws Exception {
        store.add(10086, new File(temp.getRoot(), "none.zip"), 5, "https://app2.store.example/page");
        MainActivity activity = launch();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog can't be cancelled, so the button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());

        View button = dialog.getWindow().getDecorView().findViewWithTag("btn");
        // Clicking the tagged button dismisses the dialog and, with no store app installed, opens
        // the page address through ACTION_VIEW.
        button.performClick();
        assertFalse(dialog.isShowing());
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://app2.store.example/page", browse.getDataString());

        // With the store app installed, the button opens it instead.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.store.market";
        shadowOf(activity.getPackageManager()).installPackage(market);
        // A new MarketLaunchListener is called directly; with the store package now installed, it
        // starts that package's splash activity instead of the browser.
        new MarketLaunchListener(dialog, activity, "https://app2.store.example/page").onClick(button);
        assertEquals("com.store.market.ui.activity.SplashActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownGameOrNoStoreShowsAToast() throws Exception {
        // No entry was added, so the unknown-game toast is expected.
        launch();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("游戏不存在", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the request fails and a second toast appears. Waiting on the
        // toast count keeps the wait from ending on the first toast.
        store.stop();
        launch();
        TestSupport.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("网络请求失败请稍后再试！", ShadowToast.getTextOfLatestToast());
        // Restarted so that the after-test stop has a running server.
        store = StoreServer.start();
    }

    @Test
    public void failedDownloadAsksToDownloadAgain() throws Exception {
        // The entry points at a file that doesn't exist, so the download fails, the config stays
        // "false" and the activity stays open.
        store.add(10086, new File(temp.getRoot(), "missing.zip"), 1, "https://app2.store.example/page");
        MainActivity activity = launch();
        TestSupport.await(() -> "下载失败".equals(status(activity)));
        assertEquals("false", StorageUtils.readConfigFile(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void entriesOutsideTheirFolderAreNotWritten() throws Exception {
        // Two entries try to leave their folders, one from the root and one from the data folder.
        // Only inside.txt may be written, and the activity still finishes.
        File zip = TestSupport.zip(temp.getRoot(), "../outside.txt", "x", "StoreData/../../escape.db", "x", "inside.txt", "x");
        store.add(10086, zip, 1, "https://app2.store.example/page");
        MainActivity activity = launch();
        TestSupport.await(activity::isFinishing);
        File external = new File(StorageUtils.externalDir);
        assertTrue(new File(external, "inside.txt").isFile());
        assertFalse(new File(external.getParentFile(), "outside.txt").exists());
        assertFalse(new File("/data/escape.db").exists());
    }

    @Test
    public void networkChangesReachOnCode() {
        MainActivity activity = launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each step sets the active network, broadcasts a connectivity change, and idles the main
        // looper so the registered receiver runs before the check.
        activity.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.wifiConnected);

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Mobile data clears wifiConnected and puts the mobile-network message in the status line.
        assertFalse(activity.wifiConnected);
        assertEquals("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!", status(activity));

        // With no active network, the connection-failure message is shown.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("网络链接失败，请检查网络连接。", status(activity));
    }

    @Test
    public void backTwiceWithinASecondCloses() throws Exception {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows a toast; a second press within a second finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
