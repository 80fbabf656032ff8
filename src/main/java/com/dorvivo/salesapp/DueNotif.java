/*
 * Builds and updates one follow-up reminder notification per center id (hid), with done, tomorrow
 * and reply actions that broadcast to QuickActionReceiver. Every state is posted under the same
 * tag and id, so show, progress and finalMsg replace one another in place instead of stacking. The
 * receiver calls progress first and then result on a worker thread. result POSTs the action and
 * ends in finalMsg, or, on a network error or busy server, in show again with a notice so the
 * buttons come back. base runs ensureChannel before every build, so the channel exists before any
 * post.
 */
package com.dorvivo.salesapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * DueNotif — یادآور پیگیری موعود با عملِ سریع.
 *
 *  - لمس اعلان → بازکردن صفحهٔ همان مرکز در داشبورد (hid=…).
 *  - دکمه‌های Notification Action: انجام شد / فردا / پاسخ… (RemoteInput).
 *    عمل (و متن اختیاری) با POST به /ipss/api/quick-log/<hid> ثبت می‌شود.
 *  - بازخورد با همان notification (tag یکسان)؛
 *    «در حال ثبت…» → «✓ ثبت شد» (بعد ۴ ثانیه محو) یا «ثبت نشد» (بعد ۹ ثانیه محو)؛
 *    خطای شبکه یا سرور مشغول → اعلان با دکمه‌ها برای تلاش دوباره برمی‌گردد.
 *    پیام سرور (msg / error) نمایش می‌یابد.
 */
final class DueNotif {

    private DueNotif() {}

    /**
     * Channel id used by every notification built here; ensureChannel creates it on Android O and
     * later.
     */
    static final String CH    = "ipss_daily";
    /**
     * RemoteInput result key; QuickActionReceiver reads the reply text back under this same key.
     */
    static final String KEY_TEXT = "ipss_reply";
    /**
     * Offered as reply chips. The receiver compares a reply to these exact strings to turn it into
     * a 3- or 7-day snooze, so changing them here changes both sides.
     */
    static final String CHOICE3 = "۳ روز دیگر", CHOICE7 = "۷ روز دیگر";
    static final String BASE = "https://sales.example";
    /**
     * Same id for all centers: the per-center tag from tag() keeps two centers' reminders apart,
     * while one center's successive states overwrite each other.
     */
    private static final int    NID   = 7001;

    private static String tag(String hid)  { return "due-" + hid; }

    /** requestCode پایدار per (hid,نوع) تا PendingIntent ها با extras خودشان بمانند. */
    private static int rc(String hid, int slot) {
        // Numeric hids are used as they are and others fall back to their hash; masking with
        // 0xFFFFF keeps the 20 low bits, so the value is non-negative and times 8 stays within int
        // range.
        int i; try { i = Integer.parseInt(hid); } catch (Exception e) { i = hid.hashCode(); }
        // Eight request codes per hid, of which show uses 0 to 3: 0 open, 1 done, 2 tomorrow, 3
        // reply. Example: hid "12" with slot 3 gives 12*8+3 = 99.
        return ((i & 0xFFFFF) * 8) + slot;       // x8 برای انواع
    }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; the lookup creates the channel just once instead
            // of on every build.
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel c = new NotificationChannel(CH, "برنامهٔ روزانه",
                    NotificationManager.IMPORTANCE_DEFAULT);
                c.setDescription("خلاصهٔ صبح، یادآوری عصر و پیگیری‌های مهم");
                nm.createNotificationChannel(c);
            }
        }
    }

    /** نوتیف را با (tag,id) ثابت پست کند تا همان اعلان جایگزین شود. */
    private static void post(Context ctx, String hid, Notification n) {
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            // Posting is skipped when the user has turned notifications off. A SecurityException
            // from notify is swallowed so callers, including the receiver's worker thread, carry
            // on.
            if (nm.areNotificationsEnabled()) nm.notify(tag(hid), NID, n);
        } catch (SecurityException ignored) {}
    }

    private static NotificationCompat.Builder base(Context ctx, String title) {
        ensureChannel(ctx);
        return new NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat_ipss)
            .setColor(ContextCompat.getColor(ctx, R.color.ipss_notif))
            .setContentTitle(title);
    }

    private static PendingIntent act(Context ctx, String hid, String qt, String t,
                                     String b, boolean late, String act, int slot,
                                     boolean mutable) {
        // The data URI is distinct per hid and action, so the intents differ by filterEquals as
        // well as by request code and each action keeps its own extras. Title, body and late
        // travel along so the receiver can rebuild the same reminder for a retry.
        Intent i = new Intent(ctx, QuickActionReceiver.class)
            .setAction("com.dorvivo.salesapp.QUICK")
            .setData(Uri.parse("ipss://quick/" + hid + "/" + act))
            .putExtra("hid", hid).putExtra("qt", qt).putExtra("act", act)
            .putExtra("title", t).putExtra("body", b).putExtra("late", late);
        // The reply action must be mutable so the system can add the RemoteInput text to its
        // intent; FLAG_MUTABLE exists only from Android S, and earlier versions are mutable
        // without it. The other actions are immutable, and FLAG_UPDATE_CURRENT refreshes the
        // extras when a request code is reused.
        int fl = mutable
            ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT)
            : (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return PendingIntent.getBroadcast(ctx, rc(hid, slot), i, fl);
    }

    static void show(Context ctx, String hid, String qt, String title, String body,
                     boolean late, String notice) {
        // Tapping the body opens MainActivity on the dashboard route for this center, with "h"
        // placed before the hid.
        String url = BASE + "/dashboard/dashboard.html#/centers/h" + hid;
        Intent open = new Intent(ctx, MainActivity.class)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Slot 0 keeps the open intent's request code apart from the three action slots.
        PendingIntent pi = PendingIntent.getActivity(ctx, rc(hid, 0), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // One reply field with two preset choices; any other reply text goes to the server as a
        // note.
        RemoteInput ri = new RemoteInput.Builder(KEY_TEXT)
            .setLabel("یادداشت بنویسید یا زمان پیگیری…")
            .setChoices(new CharSequence[]{ CHOICE3, CHOICE7 }).build();
        NotificationCompat.Action aDone = new NotificationCompat.Action.Builder(0, "انجام شد",
            act(ctx, hid, qt, title, body, late, "done", 1, false)).build();
        NotificationCompat.Action aSnz  = new NotificationCompat.Action.Builder(0, "فردا",
            act(ctx, hid, qt, title, body, late, "snooze1", 2, false)).build();
        NotificationCompat.Action aReply = new NotificationCompat.Action.Builder(0, "پاسخ…",
            act(ctx, hid, qt, title, body, late, "note", 3, true))
            .addRemoteInput(ri).setAllowGeneratedReplies(false).build();

        // notice carries the retry or error line shown above the original body. Null or empty
        // shows the body alone.
        String detail = (notice != null && !notice.isEmpty()) ? (notice + "\n" + body) : body;
        // setOnlyAlertOnce keeps a re-shown reminder from sounding again while it is still
        // visible, and auto-cancel clears it when the body is tapped.
        Notification n = base(ctx, title)
            .setContentText(detail)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
            .setSubText(late ? "عقب‌افتاده" : "پیگیری امروز")
            .setContentIntent(pi)
            .setAutoCancel(true).setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(aDone).addAction(aSnz).addAction(aReply)
            .build();
        post(ctx, hid, n);
    }

    /** حالت «در حال ثبت…» روی همان نوتیف. */
    static void progress(Context ctx, String hid, String title) {
        // Ongoing and indeterminate, so the user cannot swipe it away while the request runs;
        // result replaces it under the same tag.
        Notification n = base(ctx, title)
            .setContentText("در حال ثبت…")
            .setProgress(0, 0, true).setOngoing(true).setOnlyAlertOnce(true)
            .build();
        post(ctx, hid, n);
    }

    /** پیام نهایی روشن؛ موفق بعد ۴ ثانیه، ناموفق بعد ۹ ثانیه محو می‌شود. */
    private static void finalMsg(Context ctx, String hid, String title, String line, boolean ok) {
        // Timeouts are in milliseconds: 4000 on success, 9000 on failure. No actions are added, so
        // a failure that ends here cannot be retried from the notification.
        Notification n = base(ctx, title)
            .setContentText(line)
            .setSubText(ok ? "✓ ثبت شد" : "ثبت نشد")
            .setAutoCancel(true).setOnlyAlertOnce(true)
            .setTimeoutAfter(ok ? 4000L : 9000L)
            .build();
        post(ctx, hid, n);
    }

    /**
     * Reads the whole stream into memory in 2048-byte chunks and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] t = new byte[2048]; int r;
        while ((r = in.read(t)) > 0) b.write(t, 0, r);
        return b.toString("UTF-8");
    }

    /**
     * اجرای عمل: POST به quick-log همان مرکز (qt، act و متن اختیاری). پاسخ، نوتیف را
     * نهایی می‌کند؛ خطای شبکه، 425، 429 یا 5xx نوتیف را برای تلاش دوباره برمی‌گرداند.
     */
    static void result(Context ctx, String hid, String qt, String title, String body,
                       boolean late, String act, String text) {
        // Defaults cover the exception path: code stays 0, raw stays empty, and err marks that no
        // usable response arrived.
        int code = 0; String raw = ""; boolean err = false;
        try {
            // One POST per tap to the quick-log endpoint for this hid, with connect and read
            // timeouts of 6 and 8 seconds.
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ipss/api/quick-log/" + hid).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "IPSSApp/quick");
            // The JSON body holds qt and act; text is added only for a free-text reply, so done
            // and snooze send no text key.
            JSONObject j = new JSONObject().put("qt", qt).put("act", act);
            if (text != null) j.put("text", text);
            try (OutputStream os = c.getOutputStream()) {
                os.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = c.getResponseCode();
            // Status 400 and above reads the error stream, which can be null, and raw then stays
            // empty.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            raw = (in != null) ? read(in) : "";
        } catch (Exception e) { err = true; }

        String msg = null;                            // پیام سرور (موفق یا خطای روشن)
        try {
            // An empty or non-JSON body throws here and leaves msg null; a msg field takes
            // precedence over error.
            JSONObject r = new JSONObject(raw);
            if (r.has("msg")) msg = r.getString("msg"); else if (r.has("error")) msg = r.getString("error");
        } catch (Exception ignore) {}

        // Checks run in this order: transport failure, then 200, then retryable statuses, then
        // everything else. Example: a 201 or a 404 falls through to the failure message, since
        // only 200 counts as success.
        if (err) { show(ctx, hid, qt, title, body, late, "ارسال نشد؛ اینترنت را بررسی کنید و دوباره بزنید"); return; }
        if (code == 200) { finalMsg(ctx, hid, title, msg != null ? msg : "ثبت شد", true); return; }
        // 425, 429 and every 5xx re-show the full reminder with its buttons and a busy notice, so
        // the user can tap again.
        if (code == 425 || code == 429 || code >= 500) { show(ctx, hid, qt, title, body, late, "سرور مشغول بود؛ دوباره بزنید"); return; }
        finalMsg(ctx, hid, title, msg != null ? msg : "ثبت نشد؛ پنل را باز کنید", false);
    }
}
