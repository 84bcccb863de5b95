package com.android.calendar.icalendar;

import java.util.LinkedList;

/**
 * An iCalendar (or vCalendar 1.0) file as read by IcalendarUtils: the VEVENTs of its VCALENDAR.
 */
public class VCalendar {
    /**
     * Package-private so that IcalendarUtils creates the list only on the first event.
     */
    LinkedList<VEvent> mEvents;

    /**
     * The events in file order, or null when the file held none (not readable, not iCalendar, or
     * no VEVENT in its VCALENDAR).
     */
    public LinkedList<VEvent> getAllEvents() {
        return mEvents;
    }
}
