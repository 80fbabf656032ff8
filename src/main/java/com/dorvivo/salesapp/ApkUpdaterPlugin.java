/*
 * Downloads an app update package over HTTPS into the app cache, resumes interrupted transfers
 * with HTTP range requests, checks the result and hands it to the system installer, all exposed as
 * Capacitor plugin calls. Each version maps to one file under cache/updates. download writes to a
 * ".part" file with a ".part.meta" validator beside it, and renames it to the final name only
 * after the size, optional SHA-256, package name and version-code checks pass. check, download and
 * install all go through newerApk, and a file that is not strictly newer than the installed app is
 * deleted or rejected. The volatile running and cancelled flags are shared between plugin calls
 * and the download thread.
 */
package com.dorvivo.salesapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    private static final String PREFIX = "ipss-update-";
    /**
     * Headroom of 8 MiB (8,388,608 bytes) that must stay free beyond the bytes still to be
     * downloaded.
     */
    private static final long MIN_FREE_EXTRA = 8L * 1024 * 1024;
    /**
     * Cleared at the start of each download and polled only between read chunks, so a cancel that
     * arrives after the last chunk has no effect.
     */
    private volatile boolean cancelled = false;
    /**
     * Set on the calling thread before the worker starts and cleared in the worker's finally
     * block, so only one download runs at a time.
     */
    private volatile boolean running = false;

    // Removes stale update files (legacy, superseded and old leftovers) in a
    // background thread.
    @Override
    public void load() {
        new Thread(this::cleanup, "ipss-upd-cleanup").start();
    }

    private File dir() {
        // Every helper goes through dir(), so the folder is recreated if the cache was cleared.
        File d = new File(getContext().getCacheDir(), "updates");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static String safe(String v) {
        // Strips everything outside letters, digits, dot, underscore and hyphen, so "1.2/../3
        // beta" becomes "1.2..3beta". A null or fully stripped version maps to "latest".
        String s = v == null ? "" : v.replaceAll("[^0-9A-Za-z._-]", "");
        return s.isEmpty() ? "latest" : s;
    }

    private File apkFile(String version) {
        return new File(dir(), PREFIX + safe(version) + ".apk");
    }

    private static String readText(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is clamped to 1..512 bytes and filled by a single read. An empty file
            // gets a 1-byte buffer, read returns -1 and the result is "". Longer content is
            // truncated to 512 bytes.
            byte[] b = new byte[(int) Math.min(Math.max(f.length(), 1), 512)];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void writeText(File f, String text) {
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private static long codeOf(PackageInfo info) {
        // getLongVersionCode exists only from API 28. Older releases expose just the int
        // versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private long installedCode() {
        try {
            return codeOf(getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0));
        } catch (Exception e) {
            // A failed lookup yields 0, so any archive with a positive version code then counts as
            // newer.
            return 0L;
        }
    }

    private PackageInfo archiveInfo(File file) {
        // Returns null when the file is not a parseable package.
        return getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
    }

    private boolean newerApk(File file) {
        PackageInfo info = archiveInfo(file);
        // An equal version code is not newer, so re-downloading the installed version never counts
        // as ready.
        return info != null
            && getContext().getPackageName().equals(info.packageName)
            && codeOf(info) > installedCode();
    }

    private void cleanup() {
        try {
            File[] files = dir().listFiles();
            if (files == null) return;
            long now = System.currentTimeMillis();
            for (File file : files) {
                String name = file.getName();
                // The legacy single-file name is always removed.
                if (name.equals("ipss-update.apk")) {
                    file.delete();
                } else if (name.endsWith(".apk")) {
                    // ".part" and ".meta" names do not end in ".apk", so they fall through to the
                    // age rule instead.
                    if (!newerApk(file)) file.delete();
                } else if (now - file.lastModified() > 7L * 24 * 60 * 60 * 1000) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {}
    }

    private static boolean allowedUrl(String url) {
        try {
            // The scheme check is a case-sensitive prefix match on the raw string.
            if (url == null || !url.startsWith("https://")) return false;
            String host = new URL(url).getHost();
            // The leading dot makes only true subdomains match, not hosts that merely end with the
            // same letters.
            return host != null && (host.equals("vendor.example") || host.endsWith(".vendor.example"));
        } catch (Exception e) {
            return false;
        }
    }

    private HttpURLConnection open(String url, long offset, String ifRange) throws Exception {
        // At most five requests (hops 0 to 4). Each redirect target is re-checked by allowedUrl
        // because automatic following is turned off.
        for (int hop = 0; hop <= 4; hop++) {
            if (!allowedUrl(url)) throw new Exception("bad-url");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false);
            // Identity encoding keeps Content-Length and Range offsets in the same raw bytes that
            // are written to disk.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
                // With If-Range the server answers 206 only if the stored validator still matches,
                // and otherwise sends the full body with 200.
                if (ifRange != null && !ifRange.isEmpty()) {
                    conn.setRequestProperty("If-Range", ifRange);
                }
            }
            int code = conn.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new Exception("http-" + code);
                // A relative Location is resolved against the URL that produced the redirect.
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            return conn;
        }
        throw new Exception("redirects");
    }

    private boolean allowedInstall() {
        // Below API 26 there is no per-app install-sources permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void emit(long got, long total) {
        JSObject ev = new JSObject();
        ev.put("got", got);
        ev.put("total", total);
        // total is 0 when the server gave no length.
        notifyListeners("progress", ev);
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject r = new JSObject();
        r.put("allowed", allowedInstall());
        call.resolve(r);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent i = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("settings");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Only raises the flag. The running download later rejects its own call with "cancelled".
        cancelled = true;
        call.resolve();
    }

    @PluginMethod
    public void check(PluginCall call) {
        File apk = apkFile(call.getString("version", ""));
        File partial = new File(apk.getPath() + ".part");
        // A stale file is deleted here so that neither ready nor install can use it.
        boolean ready = apk.exists() && apk.length() > 0;
        if (ready && !newerApk(apk)) {
            apk.delete();
            ready = false;
        }
        JSObject r = new JSObject();
        r.put("ready", ready);
        // A partial is reported only when no finished file is ready.
        r.put("partial", !ready && partial.exists() && partial.length() > 0);
        r.put("bytes", ready ? apk.length() : (partial.exists() ? partial.length() : 0));
        call.resolve(r);
    }

    @PluginMethod
    public void download(final PluginCall call) {
        final String url = call.getString("url", "");
        final String version = call.getString("version", "");
        // Lowercased to match the lowercase hex built below. Any length other than 64 disables the
        // hash check.
        final String sha256 = call.getString("sha256", "").toLowerCase();
        if (!allowedUrl(url)) {
            call.reject("bad-url");
            return;
        }
        if (running) {
            call.reject("busy");
            return;
        }
        // Set before the thread starts so that a second call made immediately afterwards sees
        // busy.
        running = true;
        cancelled = false;

        new Thread(() -> {
            File apk = apkFile(version);
            File part = new File(apk.getPath() + ".part");
            File meta = new File(apk.getPath() + ".part.meta");
            HttpURLConnection c = null;
            try {
                // An existing newer file is returned as is, without any network request.
                if (apk.exists() && apk.length() > 0) {
                    if (newerApk(apk)) {
                        JSObject r = new JSObject();
                        r.put("size", apk.length());
                        call.resolve(r);
                        return;
                    }
                    apk.delete();
                }

                long offset = part.exists() ? part.length() : 0L;
                String ifRange = meta.exists() ? readText(meta) : "";
                // A partial with no stored validator cannot be matched against the server copy, so
                // the transfer restarts from zero.
                if (offset > 0 && ifRange.isEmpty()) {
                    part.delete();
                    offset = 0L;
                }

                c = open(url, offset, ifRange);
                int code = c.getResponseCode();
                // The restart is tried once. A second 416 falls through to the "http-416" error.
                if (code == 416) {
                    // Discard the stale partial and restart the transfer.
                    part.delete();
                    meta.delete();
                    c.disconnect();
                    c = open(url, 0L, "");
                    code = c.getResponseCode();
                    offset = 0L;
                }
                if (code != 200 && code != 206) throw new Exception("http-" + code);
                if (code == 206) {
                    String cr = c.getHeaderField("Content-Range");
                    // The range must start exactly at the local offset, for example "bytes 1000-"
                    // when 1000 bytes are already on disk.
                    if (cr == null || !cr.startsWith("bytes " + offset + "-")) {
                        part.delete();
                        meta.delete();
                        throw new Exception("range");
                    }
                } else {
                    // A 200 carries the whole body even when a range was requested (validator
                    // mismatch), so the old partial is dropped and writing starts fresh.
                    if (part.exists()) {
                        part.delete();
                    }

                    // Last-Modified is preferred over ETag, and the value is saved for the next
                    // resume.
                    String validator = c.getHeaderField("Last-Modified");
                    if (validator == null || validator.isEmpty()) {
                        validator = c.getHeaderField("ETag");
                    }
                    if (validator != null && !validator.isEmpty()) {
                        writeText(meta, validator);
                    } else {
                        meta.delete();
                    }
                    offset = 0L;
                }

                long len = c.getContentLengthLong();
                // For example, offset 3,000,000 plus a remaining length of 7,000,000 gives a total
                // of 10,000,000. An unknown length gives 0, which skips the space and completeness
                // checks.
                long total = len > 0 ? offset + len : 0L;
                if (total > 0) {
                    // With the numbers above, at least 7,000,000 + 8,388,608 bytes must be usable.
                    if (dir().getUsableSpace() < total - offset + MIN_FREE_EXTRA) {
                        throw new Exception("space");
                    }
                }

                long got = offset;
                long lastEmit = 0;
                try (
                    InputStream in = c.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, offset > 0)
                ) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Checked after a read and before the write. The partial and meta files
                        // are kept, so a later download resumes.
                        if (cancelled) throw new Exception("cancelled");
                        out.write(buf, 0, n);
                        got += n;
                        long now = System.currentTimeMillis();
                        // Throttles progress events to roughly one every 120 ms. The emit after
                        // the loop reports the final count.
                        if (now - lastEmit > 120) {
                            emit(got, total);
                            lastEmit = now;
                        }
                    }
                }
                emit(got, total);
                // A connection that ends early leaves the partial in place for a resume.
                if (total > 0 && got != total) throw new Exception("incomplete");

                // Hashes the whole partial file, including bytes from earlier sessions.
                if (sha256.length() == 64) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = new FileInputStream(part)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            digest.update(buf, 0, n);
                        }
                    }
                    StringBuilder actual = new StringBuilder();
                    for (byte value : digest.digest()) {
                        actual.append(String.format("%02x", value));
                    }
                    if (!actual.toString().equals(sha256)) throw new Exception("sha");
                }

                PackageInfo info = archiveInfo(part);
                if (info == null || !getContext().getPackageName().equals(info.packageName)) {
                    throw new Exception("pkg");
                }
                if (codeOf(info) <= installedCode()) throw new Exception("stale");
                // The meta file is removed only after a successful rename.
                if (!part.renameTo(apk)) throw new Exception("rename");
                meta.delete();
                JSObject r = new JSObject();
                r.put("size", got);
                call.resolve(r);
            } catch (Exception e) {
                String msg = e.getMessage() == null ? "error" : e.getMessage();
                // Only verification failures discard the partial. Network, cancel, space and range
                // errors keep it for resuming.
                if (
                    msg.equals("sha")
                    || msg.equals("pkg")
                    || msg.equals("stale")
                ) {
                    part.delete();
                    meta.delete();
                }
                call.reject(msg);
            } finally {
                if (c != null) c.disconnect();
                // Cleared on every outcome, including the early resolve for an existing file.
                running = false;
            }
        }, "ipss-apk-download").start();
    }

    @PluginMethod
    public void install(PluginCall call) {
        File apk = apkFile(call.getString("version", ""));
        if (!apk.exists()) {
            call.reject("missing");
            return;
        }
        // The file is re-checked at install time because the app may have been updated since the
        // download.
        if (!newerApk(apk)) {
            apk.delete();
            call.reject("stale");
            return;
        }
        if (!allowedInstall()) {
            call.reject("permission");
            return;
        }
        try {
            // The authority must match a FileProvider declared by the app. Otherwise this throws
            // and the call rejects with "install".
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apk
            );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("install");
        }
    }
}
