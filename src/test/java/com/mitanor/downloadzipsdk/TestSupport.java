/*
 * Test helpers for Robolectric runs. One grants MainActivity's permissions and gives the app a
 * signing certificate, and another writes a zip of text entries. The third waits for a condition
 * while driving the main looper, so work posted to it by the code under test gets done.
 */
package com.mitanor.downloadzipsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** The device's part for the launcher's tests: permission, signing certificate, a zip, waiting. */
public final class TestSupport {

    public static void grantStorageAndSign() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivity.permissions);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // One four-byte signature replaces whatever the shadow package info held, so code that
        // reads the app's signatures finds exactly one.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
    }

    /** Entries as name, content pairs; a name ending in "/" is a directory. */
    public static File zip(File dir, String... entries) throws IOException {
        File zip = new File(dir, "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments are read as name, content pairs, so an odd count throws on the last name
            // after the earlier entries are written; the file is always game.zip, so a second call
            // in the same dir replaces it.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Runs the main looper, with its clock, until condition holds or 15 s pass. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // Sleeping lets worker threads make progress in real time, while idleFor moves the
            // looper's clock 20 ms so that delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private TestSupport() {
    }
}
