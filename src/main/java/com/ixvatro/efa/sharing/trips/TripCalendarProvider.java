/*
 * Turns each set trip into a calendar entry. share looks up the lowest-id calendar once, then, for
 * every trip with at least one partial trip, builds a title from the origin and destination names,
 * begin and end times from those two points, and a per-leg description. It inserts the event
 * straight into that calendar, or opens the calendar app's insert screen when no calendar was
 * found or the insert was refused for lack of permission. setContext must be called before share,
 * because share queries through the context even when there are no trips.
 */
package com.ixvatro.efa.sharing.trips;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Puts trips into the calendar: each trip becomes an event of the device's first calendar, or,
 * when there is none (or no permission to use it), the calendar app's insert screen opens.
 */
public class TripCalendarProvider {

    /**
     * Used for the content resolver and for starting the insert screen; with an Activity context
     * no new-task flag is added.
     */
    private Context context;
    /**
     * Starts empty, so share adds nothing until trips are set; setTrips keeps the given list
     * itself rather than a copy.
     */
    private ArrayList<Trip> trips = new ArrayList<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTrips(ArrayList<Trip> trips) {
        this.trips = trips;
    }

    public void share() {
        // Looked up once for all trips; -1 sends every trip to the insert screen.
        long calendarId = firstCalendarId();
        for (Trip trip : trips) {
            // A trip without partial trips is skipped and gets neither an event nor an insert
            // screen.
            if (trip.getPartialTripCount() == 0) {
                continue;
            }
            String title = trip.getOrigin().getFullNameWithoutPlatform() + " - "
                    + trip.getDestination().getFullNameWithoutPlatform();
            long begin = trip.getOrigin().getTime();
            long end = trip.getDestination().getTime();
            String description = describe(trip);
            if (calendarId != -1) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, description);
                values.put(CalendarContract.Events.DTSTART, begin);
                values.put(CalendarContract.Events.DTEND, end);
                // A direct insert into the calendar provider needs a time zone, so the device's
                // default zone is used.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                try {
                    context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                    // On success, go on to the next trip; a SecurityException instead falls
                    // through to the insert screen below.
                    continue;
                } catch (SecurityException e) {
                    // no permission: fall back to the insert screen
                }
            }
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, description)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
            // Starting an activity from a context that is not an Activity requires a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /** Id of the first calendar, -1 when there is none or it may not be read. */
    private long firstCalendarId() {
        // Sorting by _ID makes the first row the calendar with the lowest id.
        try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID)) {
            // A null cursor or an empty result gives -1.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (SecurityException e) {
            return -1;
        }
    }

    /** One line per partial trip: "8:05 AM Amber Line Northgate - 8:17 AM Harbor Point". */
    private static String describe(Trip trip) {
        StringBuilder sb = new StringBuilder();
        for (PartialTrip pt : trip.getPartialTrips()) {
            // A walking leg, or one without a line, is named Footpath.
            String what = pt.isIndividualTransport() || pt.getLine() == null ? I18n.get("Footpath") : pt.getLine().getName();
            sb.append(DateTimeHelper.getTimeString(pt.getOrigin().getTime(), null)).append(' ').append(what).append(' ')
                    .append(pt.getOrigin().getFullName()).append(" - ")
                    .append(DateTimeHelper.getTimeString(pt.getDestination().getTime(), null)).append(' ')
                    .append(pt.getDestination().getFullName()).append('\n');
        }
        // trim drops the newline after the last leg, and a trip without legs gives an empty
        // string.
        return sb.toString().trim();
    }
}
