/*
 * Plays one session end to end and prints each step instead of asserting. call logs every plugin
 * answer, or the rejection message, and returns null on rejection. run registers the calendar
 * provider, keeps an update host and a sales server open for the whole session, starts
 * MainActivity, and then runs calendar, update and reminder in that order. calendar dumps all
 * calendar, event and reminder rows after each change. update downloads, checks and installs the
 * APK and logs the activities started. reminder delivers a due push and replays the user's taps,
 * and settle prints each notification state and the server's record.
 */
package com.dorvivo.salesapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import standin.CalendarProvider;
import standin.SalesServer;
import standin.UpdateHost;

/**
 * The app's start on Robolectric, which stands for the Android device: Android launches MainActivity;
 * the page's JavaScript calls the plugins through the bridge; Firebase, the system and the user play
 * their parts. Not a test: run it by name, {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    private MainActivity app;

    /**
     * Callers that chain on the result, such as calendar's first upsert, throw a
     * NullPointerException if that call was rejected.
     */
    private JSObject call(String plugin, String method, String data) throws Exception {
        try {
            JSObject answer = Await.answer(app.call(plugin, method, new JSObject(data)));
            System.out.println(plugin + "." + method + " " + data + " -> " + answer);
            return answer;
        } catch (ExecutionException e) {
            System.out.println(plugin + "." + method + " " + data + " -> rejected: " + e.getCause().getMessage());
            return null;
        }
    }

    @Test
    public void run() throws Exception {
        // Registered before the activity is built, so the calendar plugin's queries reach this
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        try (UpdateHost host = new UpdateHost(new File("target/updates")); SalesServer sales = new SalesServer()) {
            app = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("MainActivity started; plugins: IpssNative=" + app.plugin("IpssNative")
                    + " ApkUpdater=" + app.plugin("ApkUpdater"));
            // Asked before anything is downloaded or granted, so the initial state is printed.
            call("ApkUpdater", "canInstall", "{}");
            call("ApkUpdater", "check", "{version:'2'}");
            calendar();
            update(host);
            reminder(sales);
        }
    }

    private void calendar() throws Exception {
        // Granted first, because every calendar call is rejected without these permissions.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The new event's id is kept, then used to move the event and later delete it.
        long id = call("IpssNative", "calUpsert", "{date:'2026-12-20', hour:10, minute:15, title:'پیگیری مرکز ۱۲',"
                + " description:'تماس با مدیر', alarmMin:15}").getLong("eventId");
        rows();
        call("IpssNative", "calUpsert", "{date:'2026-12-22', title:'پیگیری مرکز ۱۲', eventId:" + id + "}");
        rows();
        call("IpssNative", "calDelete", "{eventId:" + id + "}");
        rows();
        call("IpssNative", "calUpsert", "{date:'2026-12-23', title:'پیگیری مرکز ۷'}");
        rows();
        call("IpssNative", "calClear", "{}");
        rows();
    }

    private void rows() {
        for (Uri uri : new Uri[] {CalendarContract.Calendars.CONTENT_URI, CalendarContract.Events.CONTENT_URI,
                CalendarContract.Reminders.CONTENT_URI}) {
            // A null projection returns every column, so whole rows are printed.
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder("    " + uri.getLastPathSegment() + ":");
                    for (int i = 0; i < c.getColumnCount(); i++) row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                    System.out.println(row);
                }
            }
        }
    }

    private void update(UpdateHost host) throws Exception {
        // The hash of the exact file the host serves, so the download passes its check.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(new File("target/updates/newer.apk").toPath())));
        app.plugin("ApkUpdater").addListener("progress", event -> System.out.println("    progress " + event));
        call("ApkUpdater", "download", "{url:'" + host.url("newer.apk") + "', version:'2', sha256:'" + sha + "'}");
        System.out.println("    update host: " + host.log);
        call("ApkUpdater", "check", "{version:'2'}");
        // Granted only after check, so install is not refused for lack of permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        call("ApkUpdater", "install", "{version:'2'}");
        // Pops the next started intent; one call after each method that starts an activity prints
        // the installer and then the settings page.
        started();
        call("ApkUpdater", "openInstallSettings", "{}");
        started();
        // A URL on a host the plugin refuses, without a hash, so the printout shows a rejection.
        call("ApkUpdater", "download", "{url:'https://elsewhere.example/app.apk', version:'3'}");
    }

    private void started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        System.out.println("    started: " + i.getAction() + " " + i.getData() + " type=" + i.getType()
                + " flags=0x" + Integer.toHexString(i.getFlags()));
    }

    private void reminder(SalesServer sales) throws Exception {
        // A data-only message with cat due, delivered to the service the way Firebase would.
        Robolectric.buildService(IpssMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sales@fcm.googleapis.com").setData(Map.of("cat", "due", "hid", "12",
                        "qt", "q-77", "title", "مرکز ۱۲", "body", "پیگیری قرارداد", "late", "1")).build());
        // handedOn counts messages passed on to Capacitor's push service; a due reminder is
        // handled here instead.
        System.out.println("push: due reminder for 12; handed on to Capacitor: " + MessagingService.handedOn.size());
        Notification reminder = shown("reminder");
        // The PendingIntent's saved intent is launched below to show that MainActivity receives
        // the same data URI.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        System.out.println("    tap opens " + open.getComponent().getShortClassName() + " at " + open.getData());
        System.out.println("    MainActivity started at " + Robolectric.buildActivity(MainActivity.class, open)
                .setup().get().getIntent().getData());

        System.out.println("user: done");
        // Action 0 carries no RemoteInput results, so it is sent without a fill-in intent.
        reminder.actions[0].actionIntent.send();
        settle(sales);
        for (String reply : new String[] {DueNotif.CHOICE3, "با مدیر مرکز صحبت شد"}) {
            System.out.println("user: reply " + reply);
            Intent results = new Intent();
            Bundle text = new Bundle();
            text.putCharSequence(DueNotif.KEY_TEXT, reply);
            // Action 2 is the reply action; its RemoteInput results are attached as the system
            // would.
            RemoteInput.addResultsToIntent(reminder.actions[2].getRemoteInputs(), results, text);
            reminder.actions[2].actionIntent.send(app, 0, results);
            settle(sales);
        }
    }

    /** The receiver's progress state, then its outcome once the post is answered. */
    private void settle(SalesServer sales) throws Exception {
        // Idling the main looper runs the broadcast receiver, which shows the ongoing in-progress
        // state printed as now.
        shadowOf(Looper.getMainLooper()).idle();
        shown("now");
        // Waits for the post's answer, which clears the ongoing flag; after 20 seconds it stops
        // waiting without failing.
        Await.until(() -> (current().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        shown("then");
        System.out.println("    sales server recorded for 12: " + sales.records.get("12"));
    }

    private Notification current() {
        // Every state of the reminder for center 12 replaces the notification at this tag and id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("due-12", 7001);
    }

    private Notification shown(String label) {
        Notification n = current();
        Bundle e = n.extras;
        StringBuilder s = new StringBuilder("    " + label + ": tag due-12 id 7001 | " + e.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + String.valueOf(e.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", " / ")
                + " | " + e.getCharSequence(Notification.EXTRA_SUB_TEXT));
        if (n.getTimeoutAfter() > 0) s.append(" | gone after ").append(n.getTimeoutAfter()).append(" ms");
        // Final states may have no actions, so a null array is treated as empty.
        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
            s.append(" | [").append(a.title);
            // Only the first RemoteInput's preset choices are printed.
            if (a.getRemoteInputs() != null) s.append(' ').append(String.join(", ", a.getRemoteInputs()[0].getChoices()));
            s.append(']');
        }
        System.out.println(s);
        return n;
    }
}
