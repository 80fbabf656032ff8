/*
 * Checks IpssNative's calendar methods against a calendar provider registered before each test.
 * Calls go through MainActivity's bridge, and the results are read back from the provider's tables
 * with column. The tests expect one calendar, account IPSS of type LOCAL, created on the first
 * upsert and never by delete. They expect one reminder per event and changes only to events in
 * that calendar, with perm or date rejections otherwise. foreignEvent adds a calendar and event of
 * another account to show that these stay untouched.
 */
package com.dorvivo.salesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;

import standin.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private MainActivity app;
    private ContentResolver cr;

    @Before
    public void start() {
        // Registered before the activity is built, so the plugin's queries reach this provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        cr = app.getContentResolver();
    }

    /**
     * Not part of start, so the permission test can run without these grants.
     */
    private void grant() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private CompletableFuture<JSObject> call(String method, String data) throws Exception {
        return app.call("IpssNative", method, new JSObject(data));
    }

    private long upsert(String data) throws Exception {
        return Await.answer(call("calUpsert", data)).getLong("eventId");
    }

    /** The first column of each matching row, as text. */
    private String column(Uri uri, String column, String selection) {
        StringBuilder out = new StringBuilder();
        // Sorted by _id, so the joined values come in insertion order; column may be an SQL
        // expression, which lets tests join several fields with ||.
        try (Cursor c = cr.query(uri, new String[] {column}, selection, null, "_id")) {
            while (c.moveToNext()) out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
        }
        return out.toString();
    }

    /** An event in a calendar of another account, as another app would keep it. */
    private long foreignEvent() {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "someone@example.com");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.example");
        // Inserted as a sync adapter call, because on Android only sync adapters may insert into
        // the Calendars table.
        Uri calendarUri = cr.insert(Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), calendar);
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, ContentUris.parseId(calendarUri));
        event.put(Events.TITLE, "foreign");
        return ContentUris.parseId(cr.insert(Events.CONTENT_URI, event));
    }

    @Test
    public void upsertMakesTheCalendarOnceInsertsThenMovesAnOwnEventWithOneReminder() throws Exception {
        grant();
        long id = upsert("{date:'2026-12-20', hour:10, minute:15, title:'پیگیری', description:'تماس', alarmMin:15}");
        // GregorianCalendar months start at 0, so 11 is December; the time is local, 10:15.
        long start = new GregorianCalendar(2026, 11, 20, 10, 15).getTimeInMillis();
        assertEquals("IPSS", column(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, null));
        String calendarId = column(Calendars.CONTENT_URI, Calendars._ID, null);
        // Expected order: calendar id, title, description, start, and end 30 minutes (1,800,000
        // ms) after start.
        assertEquals(calendarId + ",پیگیری,تماس," + start + "," + (start + 30 * 60 * 1000),
                String.join(",", column(Events.CONTENT_URI, Events.CALENDAR_ID, null), column(Events.CONTENT_URI, Events.TITLE, null),
                        column(Events.CONTENT_URI, Events.DESCRIPTION, null), column(Events.CONTENT_URI, Events.DTSTART, null),
                        column(Events.CONTENT_URI, Events.DTEND, null)));
        // Exactly one reminder row, linked to the event, set 15 minutes ahead.
        assertEquals(id + ":15", column(Reminders.CONTENT_URI, Reminders.EVENT_ID + " || ':' || " + Reminders.MINUTES, null));

        // Moved without hour, minute or alarmMin: the defaults, 09:00 and an alert 30 minutes before.
        assertEquals(id, upsert("{date:'2026-12-22', eventId:" + id + "}"));
        // The same single calendar, so upsert does not create a second one.
        assertEquals(calendarId, column(Calendars.CONTENT_URI, Calendars._ID, null));
        // With no title given, the event is titled IPSS.
        assertEquals(calendarId + ",IPSS," + new GregorianCalendar(2026, 11, 22, 9, 0).getTimeInMillis(),
                column(Events.CONTENT_URI, Events.CALENDAR_ID + " || ',' || " + Events.TITLE + " || ',' || " + Events.DTSTART, null));
        // Still one reminder row, now with the default 30, so the old reminder was replaced rather
        // than added to.
        assertEquals(id + ":30", column(Reminders.CONTENT_URI, Reminders.EVENT_ID + " || ':' || " + Reminders.MINUTES, null));
    }

    @Test
    public void deleteRemovesOnlyOwnEventsAndNeverMakesTheCalendar() throws Exception {
        grant();
        // Deleting with no calendar resolves quietly, and no calendar is created.
        assertNull(Await.rejection(call("calDelete", "{eventId:1}")));
        assertEquals("", column(Calendars.CONTENT_URI, Calendars._ID, null));

        long foreign = foreignEvent();
        long own = upsert("{date:'2026-12-20'}");
        // A foreign eventId is neither deleted nor moved: upsert inserts a new event instead.
        Await.answer(call("calDelete", "{eventId:" + foreign + "}"));
        // An id outside the app's calendar is neither moved nor deleted; upsert inserts a new
        // event instead.
        long inserted = upsert("{date:'2026-12-21', eventId:" + foreign + "}");
        assertEquals("foreign", column(Events.CONTENT_URI, Events.TITLE, "_id = " + foreign));
        assertEquals(own + "," + inserted, column(Events.CONTENT_URI, Events._ID, "_id <> " + foreign));

        Await.answer(call("calDelete", "{eventId:" + own + "}"));
        // Only the app's own event is gone; the foreign event and the newer insert remain.
        assertEquals(foreign + "," + inserted, column(Events.CONTENT_URI, Events._ID, null));
    }

    @Test
    public void clearEmptiesTheAppCalendarAndKeepsIt() throws Exception {
        grant();
        long foreign = foreignEvent();
        upsert("{date:'2026-12-20'}");
        upsert("{date:'2026-12-21'}");
        Await.answer(call("calClear", "{}"));
        // Only the foreign event is left, while the app's calendar itself is kept.
        assertEquals(String.valueOf(foreign), column(Events.CONTENT_URI, Events._ID, null));
        assertEquals("IPSS", column(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE + " = 'LOCAL'"));
    }

    @Test
    public void rejectsWithoutCalendarPermissionAndOnAMalformedDate() throws Exception {
        for (String method : new String[] {"calUpsert", "calDelete", "calClear"}) {
            // Each method rejects as perm even with valid arguments, so permission is checked
            // before the data.
            assertEquals("perm", Await.rejection(call(method, "{date:'2026-12-20', eventId:1}")));
        }
        grant();
        // A month or day without two digits is refused, as is a missing date; no event is written.
        assertEquals("date", Await.rejection(call("calUpsert", "{date:'2026-1-5'}")));
        assertEquals("date", Await.rejection(call("calUpsert", "{}")));
        assertEquals("", column(Events.CONTENT_URI, Events._ID, null));
    }
}
