package com.dorvivo.salesapp;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * شنوندهٔ FCM: پیام data-only با cat=due → یادآور خودِ مرکز (DueNotif) با دکمه‌ها؛
 * بقیهٔ پیام‌ها به MessagingService سپرده می‌شوند.
 */
public class IpssMessagingService extends MessagingService {

    private static String nz(String s) { return s == null ? "" : s; }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // Only data-only messages with cat=due and both hid and qt go to DueNotif. Everything else
        // is handled by the Capacitor service.
        if (message.getNotification() == null && d != null && "due".equals(d.get("cat"))
                && d.get("hid") != null && d.get("qt") != null) {
            try {
                // A missing title or body becomes "". late is true only for the exact string "1".
                DueNotif.show(this, d.get("hid"), d.get("qt"), nz(d.get("title")),
                              nz(d.get("body")), "1".equals(d.get("late")), null);
            } catch (Exception ignore) {}
            return;                                  // due را کانال جهانی نمی‌زنیم (دکمه‌دار است)
        }
        super.onMessageReceived(message);
    }
}
