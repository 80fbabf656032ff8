/*
 * Tests IpssMessagingService and the due-reminder notifications it posts. push delivers a data
 * message and returns the notification at tag due-12, id 7001. fire plays one of its actions as
 * the system would, runs the main looper so QuickActionReceiver starts its post, and then waits
 * until the ongoing flag clears. A SalesServer, or an Https server on port 443 built for each
 * case, answers the quick-log post. The tests read back text, subtext, actions and timeout.
 * MessagingService.handedOn is static, so it is cleared before each test.
 */
package com.dorvivo.salesapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Https;
import standin.SalesServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DueReminderTest {

    /**
     * A full due message for center 12, marked late with the value "1".
     */
    private static final Map<String, String> DUE = Map.of("cat", "due", "hid", "12", "qt", "q1", "title", "مرکز ۱۲",
            "body", "پیگیری قرارداد", "late", "1");
    /**
     * The text expected after a retry answer: a first line, then the reminder's original body on
     * the second line.
     */
    private static final String RETRY = "سرور مشغول بود؛ دوباره بزنید\nپیگیری قرارداد";

    private IpssMessagingService service;

    @Before
    public void start() {
        service = Robolectric.buildService(IpssMessagingService.class).create().get();
        MessagingService.handedOn.clear();
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static Notification current() {
        return shadowOf(manager()).getNotification("due-12", 7001);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String subText(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    private Notification push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage.Builder("sales@fcm.googleapis.com").setData(data).build());
        return current();
    }

    /** Fires an action as the system does, then waits while the receiver's post is under way. */
    private static Notification fire(Notification reminder, int action, String reply) throws Exception {
        Intent results = new Intent();
        // Without a reply no RemoteInput results are added, as for the done and snooze actions.
        if (reply != null) {
            Bundle text = new Bundle();
            text.putCharSequence(DueNotif.KEY_TEXT, reply);
            RemoteInput.addResultsToIntent(reminder.actions[action].getRemoteInputs(), results, text);
        }
        reminder.actions[action].actionIntent.send(RuntimeEnvironment.getApplication(), 0, results);
        // Delivers the broadcast, so the ongoing in-progress notification is up before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns once the post has been answered, or after 20 seconds.
        Await.until(() -> (current().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        return current();
    }

    @Test
    public void aDuePushShowsTheReminderWithItsThreeActions() {
        Notification n = push(DUE);
        assertEquals("مرکز ۱۲", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("پیگیری قرارداد", text(n));
        assertEquals("عقب‌افتاده", subText(n));
        assertEquals("انجام شد|فردا|پاسخ…", n.actions[0].title + "|" + n.actions[1].title + "|" + n.actions[2].title);
        // The reply action offers the two preset choices.
        assertArrayEquals(new CharSequence[] {DueNotif.CHOICE3, DueNotif.CHOICE7}, n.actions[2].getRemoteInputs()[0].getChoices());
        // A due message is shown here and not passed on to the push service.
        assertEquals(List.of(), MessagingService.handedOn);
    }

    @Test
    public void otherMessagesGoToThePushServiceAndMissingTextsAreEmpty() {
        // A notification message, marked by gcm.n.e, is handed on even though it carries due keys,
        // as are due messages lacking hid or qt and messages of another cat: four in all, none
        // shown.
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "خبر");
        notification.putString("cat", "due");
        notification.putString("hid", "12");
        notification.putString("qt", "q1");
        service.onMessageReceived(new RemoteMessage(notification));
        push(Map.of("cat", "due", "qt", "q1"));
        push(Map.of("cat", "due", "hid", "12"));
        push(Map.of("cat", "daily", "hid", "12", "qt", "q1"));
        assertEquals(4, MessagingService.handedOn.size());
        assertEquals(0, shadowOf(manager()).size());

        // late "true" is not taken as late, so the today subtext appears; missing title and body
        // come out as empty text.
        Notification n = push(Map.of("cat", "due", "hid", "12", "qt", "q1", "late", "true"));
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TITLE) + text(n));
        assertEquals("پیگیری امروز", subText(n));
    }

    @Test
    public void tappingTheReminderOpensTheCentersDashboard() throws Exception {
        push(DUE).contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap opens the dashboard on this center's page, with the id prefixed by h.
        assertEquals("https://sales.example/dashboard/dashboard.html#/centers/h12", open.getDataString());
    }

    @Test
    public void quickActionsArePostedAndTheServersAnswerShown() throws Exception {
        try (SalesServer sales = new SalesServer()) {
            Notification reminder = push(DUE);
            // The done action posts, and the server's answer text is shown for 4000 ms.
            Notification done = fire(reminder, 0, null);
            assertEquals("done recorded for center 12 (1 in all)", text(done));
            assertEquals("✓ ثبت شد", subText(done));
            assertEquals(4000, done.getTimeoutAfter());

            fire(reminder, 2, DueNotif.CHOICE7);
            // The reply is trimmed before sending, as the third record shows.
            fire(reminder, 2, "  با مدیر صحبت شد ");
            assertEquals(List.of("{\"qt\":\"q1\",\"act\":\"done\"}", "{\"qt\":\"q1\",\"act\":\"snooze7\"}",
                    "{\"qt\":\"q1\",\"act\":\"note\",\"text\":\"با مدیر صحبت شد\"}"), sales.records.get("12"));

            // An empty reply brings the reminder back and sends nothing.
            Notification back = fire(reminder, 2, "  ");
            assertEquals("متن خالی بود\nپیگیری قرارداد", text(back));
            assertEquals(3, back.actions.length);
            assertEquals(3, sales.records.get("12").size());
        }
    }

    @Test
    public void eachAnswerOfTheServerEndsAsTheFinalOrTheRetryNotification() throws Exception {
        // Each case: status, body, expected text, subtext and timeout. A 404 shows the body's
        // error for 9000 ms; a non-JSON 403 shows a fixed message. 425, 429 and 503 restore the
        // reminder with the retry text, the late subtext and no timeout.
        Object[][] cases = {
            {200, "", "ثبت شد", "✓ ثبت شد", 4000L},
            {404, "{\"error\":\"مرکز پیدا نشد\"}", "مرکز پیدا نشد", "ثبت نشد", 9000L},
            {403, "<html>", "ثبت نشد؛ پنل را باز کنید", "ثبت نشد", 9000L},
            {425, "", RETRY, "عقب‌افتاده", 0L},
            {429, "{\"msg\":\"later\"}", RETRY, "عقب‌افتاده", 0L},
            {503, "", RETRY, "عقب‌افتاده", 0L},
        };
        Notification reminder = push(DUE);
        List<String> seenByServer = new CopyOnWriteArrayList<>();
        for (Object[] c : cases) {
            byte[] body = ((String) c[1]).getBytes(StandardCharsets.UTF_8);
            // Port 443 is the default HTTPS port the app posts to; each case gets a new server,
            // because the previous one was stopped.
            HttpsServer server = Https.server(443);
            server.createContext("/ipss/api/quick-log/12", exchange -> {
                // Records the notification text while the post is under way; all six must be the
                // same in-progress text.
                seenByServer.add(text(current()));
                exchange.sendResponseHeaders((Integer) c[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                Notification n = fire(reminder, 0, null);
                assertEquals(c[2], text(n));
                assertEquals(c[3], subText(n));
                assertEquals(c[4], n.getTimeoutAfter());
            } finally {
                server.stop(0);
            }
        }
        assertEquals(6, seenByServer.size());
        assertEquals(List.of("در حال ثبت…"), seenByServer.stream().distinct().toList());
        // The retry cases restored the three actions, so the reminder's actions can be fired
        // again.
        assertEquals(3, current().actions.length);

        // No server: a network error, and the reminder comes back.
        assertEquals("ارسال نشد؛ اینترنت را بررسی کنید و دوباره بزنید\nپیگیری قرارداد", text(fire(reminder, 0, null)));
    }

    @Test
    public void anIntentWithoutHidQtOrActDoesNothing() {
        // Each round leaves out one of the three extras.
        String[] keys = {"hid", "qt", "act"};
        for (String missing : keys) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickActionReceiver.class);
            for (String key : keys) if (!key.equals(missing)) intent.putExtra(key, "done");
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No round posts a notification.
        assertEquals(0, shadowOf(manager()).size());
    }
}
