/*
 * Checks that setting up MainActivity under Robolectric registers the IpssNative and ApkUpdater
 * plugins and prunes the app cache's updates folder. put seeds that folder with copies of files
 * from target/updates and backdates their modified times. The activity is then built and set up,
 * and Await.ended("ipss-upd-cleanup") is called before any file is checked. The test expects the
 * unnumbered APK, the one copied from older.apk and the eight-day-old .part file to be gone. It
 * expects the numbered copy of newer.apk and the six-day-old .part file to remain.
 */
package com.dorvivo.salesapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static File put(File dir, String name, String from, long daysOld) throws Exception {
        File file = new File(dir, name);
        Files.copy(new File("target/updates", from).toPath(), file.toPath());
        // daysOld is a long, so the whole product is computed in long arithmetic; 8 days sets the
        // time back by 691,200,000 ms.
        file.setLastModified(System.currentTimeMillis() - daysOld * 24 * 60 * 60 * 1000);
        return file;
    }

    @Test
    public void startLoadsBothPluginsAndApkUpdaterCleansTheUpdateCache() throws Exception {
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        updates.mkdirs();
        File legacy = put(updates, "ipss-update.apk", "newer.apk", 0);
        File stale = put(updates, "ipss-update-1.apk", "older.apk", 0);
        File ready = put(updates, "ipss-update-2.apk", "newer.apk", 0);
        File oldPart = put(updates, "ipss-update-3.apk.part", "newer.apk", 8);
        File freshPart = put(updates, "ipss-update-4.apk.part", "newer.apk", 6);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.plugin("IpssNative") instanceof IpssNativePlugin);
        assertTrue(activity.plugin("ApkUpdater") instanceof ApkUpdaterPlugin);
        Await.ended("ipss-upd-cleanup");
        assertFalse(legacy.exists());
        assertFalse(stale.exists());
        assertFalse(oldPart.exists());
        assertTrue(ready.exists());
        assertTrue(freshPart.exists());
    }
}
