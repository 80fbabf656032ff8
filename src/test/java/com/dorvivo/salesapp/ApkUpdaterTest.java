/*
 * Exercises the ApkUpdater plugin through MainActivity's bridge, then checks what it leaves
 * behind: the files in the cache's updates folder, the progress events it emits, UpdateHost's
 * request log and the activities it starts. Each call is awaited through Await, and the download
 * helpers also wait for the ipss-apk-download thread to end, so the next call never meets a busy
 * plugin. start builds a fresh activity, clears the install permission and opens an UpdateHost
 * serving target/updates. It also fixes the three version-2 paths: the finished APK, its .part
 * file and the .part.meta file holding the saved validator. Tests that need unusual server
 * behaviour start their own HTTPS server with own and address it with url.
 */
package com.dorvivo.salesapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.HexFormat;

import standin.Https;
import standin.UpdateHost;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ApkUpdaterTest {

    /**
     * Folder that UpdateHost serves and that served reads from, so every download is compared byte
     * for byte with the file on the server.
     */
    private static final File SERVED = new File("target/updates");

    private MainActivity app;
    private UpdateHost host;
    private File apk;
    private File part;
    private File meta;
    /**
     * A copy-on-write list, because events may be added by the listener on the plugin's download
     * thread while the test thread reads the list.
     */
    private final List<JSObject> progress = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered before any call, so the last event of every download is captured.
        app.plugin("ApkUpdater").addListener("progress", progress::add);
        // Robolectric keeps this flag from test to test; a device starts without the permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        host = new UpdateHost(SERVED);
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        // These names carry the version, so they match the version '2' that download always sends.
        apk = new File(updates, "ipss-update-2.apk");
        part = new File(updates, "ipss-update-2.apk.part");
        meta = new File(updates, "ipss-update-2.apk.part.meta");
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * JSObject parses data leniently, so the tests write unquoted keys and single-quoted strings.
     */
    private CompletableFuture<JSObject> call(String method, String data) throws Exception {
        return app.call("ApkUpdater", method, new JSObject(data));
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(SERVED, name).toPath());
    }

    /**
     * Gives lower-case hex; the first download test upper-cases it to show that the case of the
     * hash does not matter.
     */
    private static String sha(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private CompletableFuture<JSObject> download(String url, String sha) throws Exception {
        return call("download", "{url:'" + url + "', version:'2', sha256:'" + sha + "'}");
    }

    /**
     * The download's answer once its thread has ended: the plugin answers just before it clears its
     * busy flag, and a page learns of the answer only after that.
     */
    private JSObject downloaded(String url, String sha) throws Exception {
        JSObject answer = Await.answer(download(url, sha));
        Await.ended("ipss-apk-download");
        return answer;
    }

    /**
     * Like downloaded, but for a call expected to fail; it returns the reject message, or null if
     * the call resolved.
     */
    private String rejection(String url, String sha) throws Exception {
        String rejection = Await.rejection(download(url, sha));
        Await.ended("ipss-apk-download");
        return rejection;
    }

    /**
     * Port 0 lets the system choose a free port, and the single root context receives every path,
     * so each handler tells paths apart itself.
     */
    private static HttpsServer own(HttpHandler handler) throws Exception {
        HttpsServer server = Https.server(0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static String url(HttpsServer server, String path) {
        // Only the port changes; the host stays the one the plugin accepts, since the bad-url
        // cases below refuse other hosts.
        return "https://vendor.example:" + server.getAddress().getPort() + path;
    }

    @Test
    public void installPermissionIsReportedAndItsSettingsOpenForThisPackage() throws Exception {
        // False because start cleared the flag; setting the flag then turns the answer true.
        assertFalse(Await.answer(call("canInstall", "{}")).getBoolean("allowed"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Await.answer(call("canInstall", "{}")).getBoolean("allowed"));

        // openInstallSettings must open the unknown-sources page for this package, with NEW_TASK
        // as its only flag.
        Await.answer(call("openInstallSettings", "{}"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dorvivo.salesapp", settings.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void downloadFetchesAndChecksTheApkThenCheckFindsItReady() throws Exception {
        byte[] newer = served("newer.apk");
        // With nothing downloaded, check reports no APK, no partial and zero bytes.
        assertEquals("{\"ready\":false,\"partial\":false,\"bytes\":0}", Await.answer(call("check", "{version:'2'}")).toString());

        assertEquals(newer.length, downloaded(host.url("newer.apk"), sha(newer).toUpperCase()).getLong("size"));
        // The last progress event reports got equal to total, both the full length.
        assertEquals("{\"got\":" + newer.length + ",\"total\":" + newer.length + "}", progress.get(progress.size() - 1).toString());
        assertArrayEquals(newer, Files.readAllBytes(apk.toPath()));
        // After the hash matches, the partial and its validator are removed and only the finished
        // APK stays.
        assertFalse(part.exists() || meta.exists());
        assertEquals("{\"ready\":true,\"partial\":false,\"bytes\":" + newer.length + "}", Await.answer(call("check", "{version:'2'}")).toString());

        // A ready, newer APK is answered without asking the network.
        assertEquals(newer.length, downloaded(host.url("gone"), "").getLong("size"));
        assertEquals(List.of("GET /newer.apk 200"), host.log);
    }

    @Test
    public void aPartialResumesWith206OnlyWhileItsValidatorStillMatches() throws Exception {
        byte[] newer = served("newer.apk");
        String modified = UpdateHost.lastModified(new File(SERVED, "newer.apk"));
        byte[] head = Arrays.copyOf(newer, 100);
        byte[] tooLong = Arrays.copyOf(newer, newer.length + 10);
        // Four partials: a 100-byte head with the matching validator, the same head with a
        // validator that differs, the head with no meta file, and a file longer than the APK with
        // the matching validator.
        Object[][] cases = {{head, modified}, {head, "Thu, 1 Jan 2026 00:00:00 GMT"}, {head, null}, {tooLong, modified}};
        for (Object[] partial : cases) {
            // The finished APK is deleted each round; otherwise the ready file would be answered
            // without any request.
            apk.delete();
            Files.write(part.toPath(), (byte[]) partial[0]);
            meta.delete();
            // A null validator means no meta file at all.
            if (partial[1] != null) Files.writeString(meta.toPath(), (String) partial[1]);
            downloaded(host.url("newer.apk"), sha(newer));
            assertArrayEquals(newer, Files.readAllBytes(apk.toPath()));
        }
        // Expected trace: the matching head resumes with a range and a 206 reply. The stale
        // validator still sends the range but gets a full 200. No meta means a plain GET. The
        // over-long partial asks from past the end, gets 416, and is then fetched again whole with
        // a 200.
        assertEquals(List.of("GET /newer.apk bytes=100- 206", "GET /newer.apk bytes=100- 200", "GET /newer.apk 200",
                "GET /newer.apk bytes=" + tooLong.length + "- 416", "GET /newer.apk 200"), host.log);
    }

    @Test
    public void aBadHashAnotherPackageOrAnOlderVersionDropsThePartial() throws Exception {
        // A version of its own for each, as Robolectric keeps an APK it has read by its path.
        String[][] cases = {{"newer.apk", "0".repeat(64), "sha"}, {"other.apk", "", "pkg"}, {"older.apk", "", "stale"}};
        for (String[] c : cases) {
            assertEquals(c[2], Await.rejection(call("download", "{url:'" + host.url(c[0]) + "', version:'" + c[2] + "', sha256:'" + c[1] + "'}")));
            Await.ended("ipss-apk-download");
            // The updates folder must be empty afterwards, with no APK, partial or meta; c[2]
            // labels the failing case in the message.
            assertArrayEquals(c[2], new String[0], apk.getParentFile().list());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndKeepsThePartial() throws Exception {
        byte[] newer = served("newer.apk");
        // Holds the server after the first 100 bytes, so the download is certainly still running
        // while busy and cancel are tried.
        CountDownLatch release = new CountDownLatch(1);
        HttpsServer slow = own(exchange -> {
            // This header is what the plugin saves in the meta file as the validator for a later
            // resume.
            exchange.getResponseHeaders().set("Last-Modified", "Mon, 14 Dec 2026 10:00:00 GMT");
            exchange.sendResponseHeaders(200, newer.length);
            exchange.getResponseBody().write(newer, 0, 100);
            exchange.getResponseBody().flush();
            // The rest of the body is written only after release, which comes after cancel.
            try { release.await(); } catch (InterruptedException ignored) {}
            exchange.getResponseBody().write(newer, 100, newer.length - 100);
            exchange.close();
        });
        try {
            CompletableFuture<JSObject> running = download(url(slow, "/app.apk"), "");
            // The first progress event shows the download has begun receiving.
            Await.until(() -> !progress.isEmpty());
            // A second download during the first is rejected at once as busy.
            assertEquals("busy", Await.rejection(download(host.url("newer.apk"), "")));
            Await.answer(call("cancel", "{}"));
            // Released only after cancel was answered, so the handler can finish and stop(0) does
            // not wait on it.
            release.countDown();
            assertEquals("cancelled", Await.rejection(running));
            Await.ended("ipss-apk-download");
            // Exactly the 100 bytes received before the pause are kept, together with the server's
            // validator.
            assertEquals(100, part.length());
            assertEquals("Mon, 14 Dec 2026 10:00:00 GMT", Files.readString(meta.toPath()));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void aShortBodyKeepsThePartialAndRedirectsAreCheckedBeforeTheyAreFollowed() throws Exception {
        // /here redirects on the same server to /short, and /away redirects to another host.
        // /short promises 1000 bytes but sends 300. Every other path, /nowhere included, gets a
        // 302 with no Location.
        HttpsServer server = own(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/away")) exchange.getResponseHeaders().set("Location", "https://elsewhere.example/app.apk");
            if (path.equals("/here")) exchange.getResponseHeaders().set("Location", "/short");
            if (path.equals("/short")) {
                exchange.getResponseHeaders().set("Last-Modified", "Mon, 14 Dec 2026 10:00:00 GMT");
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[300]);
            } else {
                exchange.sendResponseHeaders(302, -1);
            }
            exchange.close();
        });
        try {
            // The same-host redirect is followed; a body that ends at 300 of 1000 bytes rejects as
            // incomplete and keeps the partial with its meta for a resume.
            assertEquals("incomplete", rejection(url(server, "/here"), ""));
            assertEquals(300, part.length());
            assertTrue(meta.exists());
            // The cross-host Location is rejected as bad-url before any request to it is made.
            assertEquals("bad-url", rejection(url(server, "/away"), ""));
            // A redirect with no Location is reported as http-302.
            assertEquals("http-302", rejection(url(server, "/nowhere"), ""));
            // Plain http and a host that merely begins with the accepted name are both refused.
            assertEquals("bad-url", rejection("http://vendor.example/app.apk", ""));
            assertEquals("bad-url", rejection("https://vendor.example.org/app.apk", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void installStartsTheSystemInstallerOnAContentUri() throws Exception {
        // The APK is put in place directly, as if a download had finished.
        Files.write(apk.toPath(), served("newer.apk"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Await.answer(call("install", "{version:'2'}"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a FileProvider content URI under the updates path plus a read grant,
        // never a file path.
        assertEquals("content://com.dorvivo.salesapp.fileprovider/updates/ipss-update-2.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    }

    @Test
    public void installAndCheckRefuseWhatIsMissingStaleOrNotAllowed() throws Exception {
        assertEquals("missing", Await.rejection(call("install", "{version:'2'}")));
        Files.write(apk.toPath(), served("older.apk"));
        // An older APK under version 2 is refused as stale and deleted.
        assertEquals("stale", Await.rejection(call("install", "{version:'2'}")));
        assertFalse(apk.exists());
        Files.write(new File(apk.getParentFile(), "ipss-update-3.apk").toPath(), served("newer.apk"));
        // The permission flag is still false from start, so even a valid APK is refused.
        assertEquals("permission", Await.rejection(call("install", "{version:'3'}")));

        Files.write(apk.toPath(), served("older.apk"));
        Files.write(part.toPath(), new byte[123]);
        // check reports the 123-byte partial and also deletes the stale APK beside it.
        assertEquals("{\"ready\":false,\"partial\":true,\"bytes\":123}", Await.answer(call("check", "{version:'2'}")).toString());
        assertFalse(apk.exists());
    }
}
