/*
 * Handles a tap on a reminder action: reads the center, title and body back from the extras, turns
 * a reply into a snooze or a note, then shows progress and runs DueNotif.result on a new thread,
 * keeping the broadcast alive until it ends.
 */
package com.dorvivo.salesapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * عمل سریع از روی اعلان یادآوری: انجام / فردا / ۳-۷ روز / پاسخ (متن آزاد یا
 * انتخاب فوری). ثبت در پس‌زمینه (goAsync) انجام می‌شود.
 */
public class QuickActionReceiver extends BroadcastReceiver {

    private static String nz(String s) { return s == null ? "" : s; }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String hid  = intent.getStringExtra("hid");
        final String qt   = intent.getStringExtra("qt");
        final String t    = nz(intent.getStringExtra("title"));
        final String b    = nz(intent.getStringExtra("body"));
        final boolean late = intent.getBooleanExtra("late", false);
        final String tappedAct = intent.getStringExtra("act");
        // Intents lacking hid, qt or act are dropped without any notification change.
        if (hid == null || qt == null || tappedAct == null) return;

        String act = tappedAct, text = null;
        if ("note".equals(tappedAct)) {                      // RemoteInput: پاسخ متنی
            Bundle rb = RemoteInput.getResultsFromIntent(intent);
            CharSequence cs = (rb == null) ? null : rb.getCharSequence(DueNotif.KEY_TEXT);
            String reply = (cs == null) ? "" : cs.toString().trim();
            // An empty reply re-shows the reminder with a notice instead of sending anything.
            if (reply.isEmpty()) { DueNotif.show(context, hid, qt, t, b, late, "متن خالی بود"); return; }
            if      (reply.equals(DueNotif.CHOICE3)) act = "snooze3";
            else if (reply.equals(DueNotif.CHOICE7)) act = "snooze7";
            else text = reply;                               // متن آزاد → یادداشت مرکز
        }
        final String fAct = act, fText = text;

        // goAsync keeps the broadcast alive past onReceive; finish sits in finally so it runs even
        // when result throws.
        final PendingResult pr = goAsync();
        DueNotif.progress(context, hid, t);
        new Thread(() -> {
            try { DueNotif.result(context, hid, qt, t, b, late, fAct, fText); } catch (Throwable ignored) {} finally { pr.finish(); }
        }).start();
    }
}
