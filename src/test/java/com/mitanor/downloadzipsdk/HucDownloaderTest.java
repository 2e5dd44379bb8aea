/*
 * Tests HucDownloader's download and unpacking against a local StoreServer, observing it only
 * through an OnDownloadListener that appends each event to heard. download builds a downloader on
 * a ContextWrapper whose OBB folder is under a temporary directory, starts it, and polls until a
 * completion or failure event arrives. The archive contents test the routing rules: ordinary
 * entries land under FileUtils.SD_CARD_PATH, entries in the MitanorData folder land flat in the
 * app's data directory, and some files are dropped. stopStore deletes that data directory after
 * each test so that unpacked files don't carry over.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;
import com.mitanor.downloadzipsdk.utils.FileUtils;
import com.mitanor.downloadzipsdk.utils.HucDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import loopback.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class HucDownloaderTest {
    private static final String URL = "https://app2.store.example/download/10086.zip";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private StoreServer store;
    private final File dataDir = new File("/data/data/com.alradex.gameapp");
    /**
     * Events are kept in arrival order, and the tests check the first, last and second-to-last
     * entries.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Request callbacks are not recorded; only download events reach heard, which is what
     * download's wait condition reads.
     */
    private final OnDownloadListener listener = new OnDownloadListener() {
        public void onRequestSuccess(String result) {
        }

        public void onRequestFailed(Exception exception) {
        }

        public void onDownloadStart() {
            heard.add("start");
        }

        public void onDownloading(int percent) {
            heard.add(percent + "%");
        }

        public void onDownloadCompleted() {
            heard.add("completed");
        }

        public void onDownloadFailed(Exception exception) {
            heard.add("failed " + exception.getMessage());
        }
    };

    @Before
    public void startStore() throws Exception {
        store = StoreServer.start();
    }

    @After
    public void stopStore() {
        store.stop();
        HucDownloader.deleteDir(dataDir);
    }

    /** The device's part: an OBB folder, which Robolectric's storage lacks. */
    private Context device() {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getObbDir() {
                // Every call returns the same path under the temporary root, so the test and the
                // downloader agree on where old OBB data sits.
                return new File(temp.getRoot(), "obb");
            }
        };
    }

    private void download(String url) throws InterruptedException {
        new HucDownloader.Builder().context(device()).url(url).name("game")
                .listener(listener).build().start();
        // Returns on the first event that ends a download, whether it completes or fails.
        TestSupport.await(() -> heard.contains("completed") || heard.stream().anyMatch(h -> h.startsWith("failed")));
    }

    @Test
    public void downloadsAndUnpacksThroughTheListener() throws Exception {
        // Plants a stale file in the OBB folder, which the download is expected to remove.
        File oldData = new File(FileUtils.getObbPath(device()), "old.obb");
        assertTrue(oldData.createNewFile());
        // The level compresses well, so the zip is much smaller than what it unpacks to.
        store.add(10086, TestSupport.zip(temp.getRoot(), "res/level.dat", "level".repeat(4000), "MitanorData/save.db", "db",
                "res/mitanor.txt", "skipped", "other.apk", "skipped", "MitanorData/patch.apk", "kept"), 1, "");
        // TestSupport.zip takes alternating entry names and contents, and the store serves that
        // archive at URL.
        download(URL);

        assertEquals("start", heard.get(0));
        assertEquals("completed", heard.get(heard.size() - 1));
        // The last percent arrives just before completed, and none may exceed 100, even though the
        // unpacked data is far larger than the zip.
        assertTrue(heard.get(heard.size() - 2).endsWith("%"));
        assertTrue(heard.stream().filter(h -> h.endsWith("%")).allMatch(h -> Integer.parseInt(h.replace("%", "")) <= 100));
        assertFalse(oldData.exists());
        // res/level.dat keeps its path under SD_CARD_PATH, while both MitanorData entries land
        // flat in dataDir. res/mitanor.txt and the top-level other.apk are skipped, but
        // MitanorData/patch.apk is kept.
        assertTrue(new File(FileUtils.SD_CARD_PATH, "res/level.dat").isFile());
        assertTrue(new File(dataDir, "save.db").isFile());
        assertTrue(new File(dataDir, "patch.apk").isFile());
        assertFalse(new File(FileUtils.SD_CARD_PATH, "res/mitanor.txt").exists());
        assertFalse(new File(FileUtils.SD_CARD_PATH, "other.apk").exists());
    }

    @Test
    public void badAddressesAndEscapingEntriesFail() throws Exception {
        download("");
        // The failure is the first event, so an empty address produces no start event.
        assertEquals("failed File download network address is empty.", heard.get(0));
        heard.clear();
        download("ftp://app2.store.example/download/10086.zip");
        // A non-HTTP scheme is refused with its own message, also as the first event.
        assertEquals("failed File download address error, unable to download normal.", heard.get(0));
        heard.clear();

        // This entry climbs two levels above the data folder, so unpacking must fail with a
        // message naming the entry.
        store.add(10086, TestSupport.zip(temp.getRoot(), "MitanorData/../../escape.db", "x"), 1, "");
        download(URL);
        assertEquals("failed Zip entry is outside of the target directory: MitanorData/../../escape.db",
                heard.get(heard.size() - 1));
        // The path the entry resolves to must not have been created.
        assertFalse(new File("/data/escape.db").exists());
    }
}
