/*
 * Capacitor plugin that writes follow-up events into a calendar of its own on a local account
 * through the CalendarContract provider. calendarId finds that calendar by account name and type
 * and creates it on first need; calUpsert places an event with one alert reminder, while calDelete
 * and calClear only look the calendar up and do nothing if it is absent. Before updating or
 * deleting a single event, ownEvent confirms the id belongs to that calendar; an id outside it is
 * inserted anew by calUpsert and ignored by calDelete. Each method rejects with "perm" unless the
 * calendar permission alias is granted.
 */
package com.dorvivo.salesapp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Read and write calendar permissions are grouped under one alias, which granted() checks.
 */
@CapacitorPlugin(
    name = "IpssNative",
    permissions = {
        @Permission(alias = "calendar", strings = {
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR
        })
    }
)
public class IpssNativePlugin extends Plugin {

    // Used as account name, calendar name and owner. findCalendar matches on it together with the
    // local account type, so changing it makes the existing calendar unfindable and a new one gets
    // created.
    private static final String ACC = "IPSS";

    private boolean granted() {
        return getPermissionState("calendar") == PermissionState.GRANTED;
    }

    /** تقویمِ مخصوصِ اپ روی حساب محلی (بدون حساب گوگل). */
    private long findCalendar(ContentResolver cr) {
        // Returns the first matching calendar id, or -1 when none exists or the query returns
        // null.
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " +
                CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                new String[]{ACC, CalendarContract.ACCOUNT_TYPE_LOCAL}, null)) {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        }
        return -1;
    }

    private long calendarId(ContentResolver cr) {
        long id = findCalendar(cr);
        // Any positive id is reused; otherwise the calendar is created below.
        if (id > 0) return id;
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, ACC);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(CalendarContract.Calendars.NAME, ACC);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "IPSS — پیگیری‌ها");
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF22B59B);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACC);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // Inserting into Calendars is done as a sync adapter, so the URI carries
        // CALLER_IS_SYNCADAPTER with the same account name and type as the values.
        Uri uri = cr.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACC)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.ACCOUNT_TYPE_LOCAL).build(), v);
        // A null insert result throws, and the plugin methods turn that into a rejection carrying
        // the message.
        if (uri == null) throw new IllegalStateException("calendar-create");
        return ContentUris.parseId(uri);
    }

    /** تأیید مالکیت: رویداد باید واقعاً در تقویمِ خود اپ باشد (پیش از update/delete اجباری). */
    private boolean ownEvent(ContentResolver cr, long eventId, long calId) {
        // True only when a row has both this event id and this calendar id.
        try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events._ID + "=? AND " +
                CalendarContract.Events.CALENDAR_ID + "=?",
                new String[]{String.valueOf(eventId), String.valueOf(calId)}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    /**
     * upsert رویداد پیگیری (date=YYYY-MM-DD, hour, minute, title, description,
     * alarmMin=دقایق پیش از قرار، eventId قبلی اختیاری). بازگشت: {eventId}
     */
    @PluginMethod
    public void calUpsert(PluginCall call) {
        if (!granted()) { call.reject("perm"); return; }
        try {
            String date = call.getString("date");
            // Only the YYYY-MM-DD shape is checked here; the parts are parsed as numbers below.
            if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                call.reject("date"); return;
            }
            String title = call.getString("title", "IPSS");
            String desc  = call.getString("description", "");
            int hour     = call.getInt("hour", 9);
            int minute   = call.getInt("minute", 0);
            int alarmMin = call.getInt("alarmMin", 30);
            // eventId defaults to 0, which means no existing event and leads to an insert.
            long eventId = call.getData().optLong("eventId", 0);

            String[] p = date.split("-");
            Calendar c = Calendar.getInstance();
            // clear() resets every field so no leftover milliseconds from getInstance reach start.
            // The month is 0-based, hence the minus one, and the time is taken in the device's
            // default zone.
            c.clear();
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1,
                  Integer.parseInt(p[2]), hour, minute, 0);
            long start = c.getTimeInMillis();

            ContentResolver cr = getContext().getContentResolver();
            long calId = calendarId(cr);

            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.TITLE, title);
            v.put(CalendarContract.Events.DESCRIPTION, desc);
            v.put(CalendarContract.Events.DTSTART, start);
            // Each event lasts a fixed 30 minutes: 30*60*1000 = 1,800,000 ms after start.
            v.put(CalendarContract.Events.DTEND, start + 30 * 60 * 1000L);
            v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            v.put(CalendarContract.Events.HAS_ALARM, 1);

            // An eventId not found in the app's calendar falls through to inserting a new event,
            // and the id returned to the caller then differs from the one passed in.
            if (eventId > 0 && ownEvent(cr, eventId, calId)) {
                // جابجایی: update + پاک‌سازی یادآورهای قبلی
                cr.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                        v, null, null);
                // Old reminders are deleted so a moved event keeps only the one inserted below
                // instead of gaining another on each update.
                cr.delete(CalendarContract.Reminders.CONTENT_URI,
                        CalendarContract.Reminders.EVENT_ID + "=?",
                        new String[]{String.valueOf(eventId)});
            } else {
                // CALENDAR_ID is set only on insert; an update leaves the event in its calendar.
                v.put(CalendarContract.Events.CALENDAR_ID, calId);
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, v);
                if (uri == null) { call.reject("insert"); return; }
                eventId = ContentUris.parseId(uri);
            }
            ContentValues r = new ContentValues();
            r.put(CalendarContract.Reminders.EVENT_ID, eventId);
            // alarmMin is minutes before the start, default 30.
            r.put(CalendarContract.Reminders.MINUTES, alarmMin);
            r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // The reminder insert's result is not checked; the call resolves with the event id
            // either way.
            cr.insert(CalendarContract.Reminders.CONTENT_URI, r);

            JSObject out = new JSObject();
            out.put("eventId", eventId);
            call.resolve(out);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }

    @PluginMethod
    public void calDelete(PluginCall call) {
        if (!granted()) { call.reject("perm"); return; }
        try {
            long eventId = call.getData().optLong("eventId", 0);
            ContentResolver cr = getContext().getContentResolver();
            // Uses findCalendar rather than calendarId, so deleting never creates the calendar;
            // the call resolves also when nothing was deleted.
            long calId = findCalendar(cr);
            // فقط اگر رویداد واقعاً در تقویم خود اپ باشد؛ وگرنه دست نمی‌زنیم
            if (eventId > 0 && calId > 0 && ownEvent(cr, eventId, calId))
                cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                        null, null);
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }

    @PluginMethod
    public void calClear(PluginCall call) {
        if (!granted()) { call.reject("perm"); return; }
        try {
            ContentResolver cr = getContext().getContentResolver();
            long calId = findCalendar(cr);
            // Removes every event in the app's calendar in one delete, while the calendar itself
            // stays.
            if (calId > 0)
                cr.delete(CalendarContract.Events.CONTENT_URI,
                        CalendarContract.Events.CALENDAR_ID + "=?",
                        new String[]{String.valueOf(calId)});
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
}
