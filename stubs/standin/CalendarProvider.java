// Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar),
// which Robolectric lacks: the calendars, events and reminders tables in SQLite, by CalendarContract's
// column names. The app doesn't ship it; the host registers it under com.android.calendar.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ",
                Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.NAME, Calendars.CALENDAR_DISPLAY_NAME,
                Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.OWNER_ACCOUNT,
                Calendars.VISIBLE, Calendars.SYNC_EVENTS, Calendars.CALENDAR_TIME_ZONE) + ")");
        // The id columns are INTEGER, so that selection arguments, which are strings, match them.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ",
                Events.CALENDAR_ID + " INTEGER", Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND,
                Events.EVENT_TIMEZONE, Events.HAS_ALARM) + ")");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ",
                Reminders.EVENT_ID + " INTEGER", Reminders.MINUTES, Reminders.METHOD) + ")");
        // As on a device, an event's reminders go with it.
        db.execSQL("CREATE TRIGGER event_gone AFTER DELETE ON events BEGIN DELETE FROM reminders WHERE "
                + Reminders.EVENT_ID + " = old._id; END");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** content://…/events/5 narrows the selection to row 5. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only a sync adapter may make a calendar.
        if (table(uri).equals("calendars")
                && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
            throw new IllegalArgumentException("only a sync adapter may insert a calendar");
        }
        // No required-column checks here: a device rejects an event without DTSTART or an event
        // time zone.
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed at once; on a device, a delete that is not from a sync adapter only
        // marks the event deleted until its sync adapter removes it.
        return db.delete(table(uri), selection(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the device provider names a MIME type for its URIs.
        return null;
    }
}
