package com.android.calendar;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendar.event.CreateEventDialog;
import com.android.calendar.event.CreateToDoDialog;
import com.android.calendar.planet.PlanetToDoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/**
 * The hub of one activity: views and fragments send events here and the controller hands each one
 * to every registered handler that supports its type, the first handler first. It keeps the
 * current time, view, previous view and event id, and the event a Copy or Cut has marked.
 */
public class CalendarController {

    /** Event types, one bit each. Literals used for unnamed types: 16 delete event, 4096 zoom
     *  (extraLong 0..100), 8192 edit command (extraLong = menu id), 16384 create to-do,
     *  32768 view to-do, 65536 edit to-do, 131072 delete to-do, 262144 create anniversary. */
    public interface EventType {
        /**
         * Each type is one distinct bit, so a handler can take several with one mask; 16 and the
         * literals above 2048 are used unnamed.
         */
        long CREATE_EVENT = 1L;
        long VIEW_EVENT = 2L;
        long GO_TO = 32L;
        long LAUNCH_SETTINGS = 64L;
        long EVENTS_CHANGED = 128L;
        long SEARCH = 256L;
        long USER_HOME = 512L;
        long UPDATE_TITLE = 1024L;
        long LAUNCH_SELECT_VISIBLE_CALENDARS = 2048L;
    }

    /** View types; the activity's own views are the literals 6 to 11. */
    public interface ViewType {
        /**
         * CURRENT in a sent event means the view shown now; dispatch replaces it with the current
         * view.
         */
        int CURRENT = 0;
        int AGENDA = 1;
        int DAY = 2;
        int WEEK = 3;
        int MONTH = 4;
        /** A GO_TO with EDIT shows the day summary; it is never stored as the current view. */
        int EDIT = 5;
    }

    /** GO_TO extraLong flags; bit 4 means "back returns to the previous view". */
    public static final long EXTRA_GOTO_DATE = 1;
    public static final long EXTRA_GOTO_TIME = 2;
    public static final long EXTRA_GOTO_TODAY = 8;

    // VIEW_EVENT extraLong: attendee response in the low bits, then the flags. ALL_DAY is also the
    // extraLong that marks an all-day CREATE_EVENT.
    private static final long RESPONSE_MASK = 15;
    /**
     * ALL_DAY and RESCHEDULE sit above the four response bits, so the three fields never overlap.
     */
    private static final long ALL_DAY = 16;
    private static final long RESCHEDULE = 64;

    public interface EventHandler {
        /** The EventType bits (and literal types) this handler takes through handleEvent. */
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);

        /** Called for EVENTS_CHANGED, on every handler but its sender. */
        void eventsChanged();
    }

    public interface SyncListener {
        void syncComplete();
    }

    public static class EventInfo {
        public long eventType;
        public int viewType;
        public Time startTime;
        public Time endTime;
        public Time selectedTime;
        public long id;
        public long extraLong;
        public int x;
        public int y;
        /** Calendar, or to-do list for the to-do types; -1 for none. */
        public long calendarId = -1;
        /** Typed title for a new entry; the dialog empties this same buffer when it takes it. */
        public StringBuffer eventTitle;
        public String timezone;
        /** The entry is a holiday, not a calendar provider event. */
        public boolean holiday;

        public boolean isAllDay() {
            return (extraLong & ALL_DAY) != 0;
        }

        /**
         * The response is the low four bits, 0 to 15.
         */
        public int getResponse() {
            return (int) (extraLong & RESPONSE_MASK);
        }

        public boolean isReschedule() {
            return (extraLong & RESCHEDULE) != 0;
        }

        /** Packs a VIEW_EVENT extraLong, read back by getResponse, isAllDay and isReschedule. */
        public static long buildViewExtraLong(int attendeeResponse, boolean allDay,
                boolean reschedule) {
            // Example: response 1, all day and reschedule give 1 | 16 | 64 = 81. A response above
            // 15 loses its high bits: 17 is read back as 1.
            return (attendeeResponse & RESPONSE_MASK) | (allDay ? ALL_DAY : 0)
                    | (reschedule ? RESCHEDULE : 0);
        }
    }

    private static final WeakHashMap<Context, CalendarController> sInstances =
            new WeakHashMap<Context, CalendarController>();

    private final Context mContext;
    /**
     * Insertion order is the dispatch order after the first handler.
     */
    private final LinkedHashMap<Integer, EventHandler> mHandlers =
            new LinkedHashMap<Integer, EventHandler>();
    private EventHandler mFirstHandler;
    /**
     * Deregistering this key also drops the first handler, whether or not the key is in mHandlers.
     */
    private int mFirstKey;
    private long mTime = System.currentTimeMillis();
    private int mViewType = ViewType.CURRENT;
    private int mPreviousViewType = ViewType.CURRENT;
    private long mEventId = -1;
    private int mCopyCut;
    private long mCopyCutEvent, mCopyCutBase, mCopyCutStart, mCopyCutEnd;

    private CalendarController(Context context) {
        mContext = context;
    }

    /** The controller of this activity, made on first use. */
    public static synchronized CalendarController getInstance(Context context) {
        // Keyed by the context itself, so each activity gets its own controller and state.
        CalendarController c = sInstances.get(context);
        if (c == null) {
            c = new CalendarController(context);
            sInstances.put(context, c);
        }
        return c;
    }

    /**
     * The next getInstance for the same context builds a fresh controller with the default time
     * and views.
     */
    public static synchronized void removeInstance(Context context) {
        sInstances.remove(context);
    }

    /** This handler gets every event before the others. */
    public void registerFirstEventHandler(int key, EventHandler handler) {
        // Replaces any earlier first handler. It is kept apart from mHandlers, so a handler also
        // registered there gets each event twice.
        mFirstKey = key;
        mFirstHandler = handler;
    }

    /** Registers under key, replacing any handler registered under it. */
    public void registerEventHandler(int key, EventHandler handler) {
        // Re-registering an existing key keeps that key's place in the dispatch order.
        mHandlers.put(key, handler);
    }

    public void deregisterEventHandler(int key) {
        mHandlers.remove(key);
        if (key == mFirstKey) {
            mFirstHandler = null;
        }
    }

    public void deregisterAllEventHandlers() {
        mHandlers.clear();
        mFirstHandler = null;
    }

    public void sendEvent(Object sender, long type, Time start, Time end, long id, int viewType) {
        sendEvent(sender, type, start, end, null, id, viewType, 0, null, null);
    }

    public void sendEvent(Object sender, long type, Time start, Time end, long id, int viewType,
            long extraLong, String query, ComponentName componentName) {
        sendEvent(sender, type, start, end, null, id, viewType, extraLong, query, componentName);
    }

    /** No handler reads a query or component name, so they are not passed on. */
    public void sendEvent(Object sender, long type, Time start, Time end, Time selected, long id,
            int viewType, long extraLong, String query, ComponentName componentName) {
        // Fields not set here keep their defaults: x and y 0, calendarId -1, no title or time
        // zone.
        EventInfo info = new EventInfo();
        info.eventType = type;
        info.startTime = start;
        info.endTime = end;
        info.selectedTime = selected;
        info.id = id;
        info.viewType = viewType;
        info.extraLong = extraLong;
        dispatch(sender, info);
    }

    /** The same as the six-argument sendEvent, sent on behalf of a view. */
    public void sendEventFromView(Object sender, long type, Time start, Time end, long id,
            int viewType) {
        sendEvent(sender, type, start, end, id, viewType);
    }

    /** A to-do event: id is the to-do's id. */
    public void sendToDoEvent(Object sender, long type, Time start, Time end, long todoId,
            int viewType) {
        sendEvent(sender, type, start, end, todoId, viewType);
    }

    public void sendEventRelatedEvent(Object sender, long type, long eventId, long startMillis,
            long endMillis, int x, int y, long selectedMillis) {
        sendEventRelatedEventWithExtra(sender, type, eventId, startMillis, endMillis, x, y, 0,
                selectedMillis);
    }

    public void sendEventRelatedEvent(Object sender, long type, Event e, long selectedMillis) {
        // Response 0 and no reschedule; the event's all-day flag decides whether its times are
        // read in UTC.
        EventInfo info = relatedInfo(type, e.id, e.startMillis, e.endMillis, 0, 0,
                EventInfo.buildViewExtraLong(0, e.allDay, false), selectedMillis);
        info.holiday = e.isHoliday;
        dispatch(sender, info);
    }

    /** holiday: the entry is a holiday rather than a calendar provider event. */
    public void sendEventRelatedEvent(Object sender, long type, long eventId, long startMillis,
            long endMillis, boolean holiday, int x, int y, long selectedMillis) {
        // extraLong is 0, so the times are always in the local zone, even for an all-day entry.
        EventInfo info = relatedInfo(type, eventId, startMillis, endMillis, x, y, 0,
                selectedMillis);
        info.holiday = holiday;
        dispatch(sender, info);
    }

    public void sendEventRelatedEventWithExtra(Object sender, long type, long eventId,
            long startMillis, long endMillis, int x, int y, long extraLong, long selectedMillis) {
        dispatch(sender, relatedInfo(type, eventId, startMillis, endMillis, x, y, extraLong,
                selectedMillis));
    }

    public void sendEventRelatedEventWithExtraWithTitleWithCalendarId(Object sender, long type,
            long eventId, long startMillis, long endMillis, int x, int y, long extraLong,
            long selectedMillis, StringBuffer title, long calendarId) {
        sendEventRelatedEventWithExtraWithTitleWithCalendarId(sender, type, eventId, startMillis,
                endMillis, x, y, extraLong, selectedMillis, title, calendarId, null);
    }

    public void sendEventRelatedEventWithExtraWithTitleWithCalendarId(Object sender, long type,
            long eventId, long startMillis, long endMillis, int x, int y, long extraLong,
            long selectedMillis, StringBuffer title, long calendarId, String timezone) {
        EventInfo info = relatedInfo(type, eventId, startMillis, endMillis, x, y, extraLong,
                selectedMillis);
        info.eventTitle = title;
        info.calendarId = calendarId;
        info.timezone = timezone;
        dispatch(sender, info);
    }

    /** An end or selected time of 0 or less is left out; all-day times are in UTC. */
    private EventInfo relatedInfo(long type, long eventId, long startMillis, long endMillis,
            int x, int y, long extraLong, long selectedMillis) {
        EventInfo info = new EventInfo();
        info.eventType = type;
        info.id = eventId;
        info.x = x;
        info.y = y;
        info.extraLong = extraLong;
        info.viewType = ViewType.CURRENT;
        // All-day times are read in UTC because CalendarContract stores all-day events at UTC
        // midnight, and the local zone could move them to another day. The selected time is always
        // local.
        boolean utc = info.isAllDay();
        info.startTime = time(startMillis, utc);
        info.endTime = endMillis > 0 ? time(endMillis, utc) : null;
        info.selectedTime = selectedMillis > 0 ? time(selectedMillis, false) : null;
        return info;
    }

    private Time time(long millis, boolean utc) {
        Time t = new Time(utc ? Time.TIMEZONE_UTC : Utils.getTimeZone(mContext, null));
        t.set(millis);
        return t;
    }

    /**
     * Completes the event, updates the kept state and hands it to the handlers that support its
     * type, the first handler first. Handlers registered while it runs get the next event.
     */
    private void dispatch(Object sender, EventInfo event) {
        if (event.eventType == EventType.GO_TO && event.viewType == -1) {
            // A tapped day from the grids: the day summary if the user wants it, else the day.
            event.viewType = Utils.getSummary(mContext) ? ViewType.EDIT : ViewType.DAY;
        } else if (event.viewType == ViewType.CURRENT) {
            // Before any view is set, mViewType is itself CURRENT, so handlers can still see 0.
            event.viewType = mViewType;
        }
        if (event.eventType == EventType.GO_TO) {
            // A GO_TO without a start time goes to the kept time.
            if (event.startTime == null) {
                event.startTime = time(mTime, false);
            }
            // A selected time wins over the start time as the new kept time; toMillis(true)
            // ignores the DST flag.
            mTime = (event.selectedTime != null ? event.selectedTime : event.startTime)
                    .toMillis(true);
            // EDIT is never stored, and going to the view already shown leaves the previous view
            // unchanged, so back keeps its target.
            if (event.viewType != ViewType.EDIT && event.viewType != mViewType) {
                mPreviousViewType = mViewType;
                mViewType = event.viewType;
            }
        } else if (event.eventType == EventType.VIEW_EVENT) {
            mEventId = event.id;
        }
        // Iterating a copy lets a handler register or deregister from handleEvent without a
        // ConcurrentModificationException.
        ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
        if (mFirstHandler != null) {
            handlers.add(mFirstHandler);
        }
        handlers.addAll(mHandlers.values());
        boolean handled = false;
        for (EventHandler h : handlers) {
            // EVENTS_CHANGED ignores the supported types and never falls through to
            // handleUnclaimed.
            if (event.eventType == EventType.EVENTS_CHANGED) {
                if (h != sender) {
                    h.eventsChanged();
                }
            } else if ((h.getSupportedEventTypes() & event.eventType) != 0) {
                h.handleEvent(event);
                // One claiming handler is enough to skip the fallback.
                handled = true;
            }
        }
        if (!handled && event.eventType != EventType.EVENTS_CHANGED) {
            handleUnclaimed(event);
        }
    }

    /**
     * Events no handler took, handled here with one branch
     * each: CREATE_EVENT (extraLong 16 = all day), VIEW_EVENT, 16 delete event, 16384 create
     * to-do, 32768 view to-do, 65536 edit to-do, 131072 delete to-do, 262144 create anniversary,
     * LAUNCH_SETTINGS (extraLong 2 = synced calendars page), LAUNCH_SELECT_VISIBLE_CALENDARS.
     */
    private void handleUnclaimed(EventInfo event) {
        long type = event.eventType;
        // Without a start time the kept time is used; -1 marks no end.
        long start = event.startTime != null ? event.startTime.toMillis(false) : mTime;
        long end = event.endTime != null ? event.endTime.toMillis(false) : -1;
        // 262144 creates an anniversary through the same editor as CREATE_EVENT. The editors need
        // a FragmentActivity; from any other context these types reach only the debug log.
        boolean create = type == EventType.CREATE_EVENT || type == 262144L;
        // A new event or anniversary, or a calendar event (not a holiday) to view or delete,
        // opens the event editor.
        if (mContext instanceof FragmentActivity && (create
                || (type == EventType.VIEW_EVENT || type == 16L) && !event.holiday)) {
            CreateEventDialog d = create ? CreateEventDialog.newInstance(start, end,
                    event.isAllDay(), type == 262144L, event.eventTitle, event.calendarId,
                    event.timezone) : CreateEventDialog.newInstance(event.id, start, end,
                    event.isReschedule());
            // A delete opens the existing event's editor and has it delete on launch.
            if (type == 16L) {
                d.deleteOnLaunch();
            }
            d.show(((FragmentActivity) mContext).getSupportFragmentManager(), "dySum");
            return;
        }
        // To-dos: create, view or edit open the to-do editor; delete goes to the to-do store.
        if (mContext instanceof FragmentActivity && (type == 16384L || type == 32768L
                || type == 65536L)) {
            CreateToDoDialog d = type == 16384L ? CreateToDoDialog.newInstance(start, end,
                    event.isAllDay(), false, event.eventTitle, event.calendarId)
                    : CreateToDoDialog.newInstance(event.id, -1, start, end, null);
            d.show(((FragmentActivity) mContext).getSupportFragmentManager(), "toDo");
            return;
        }
        // Deleting a to-do needs no dialog, so it runs from any context.
        if (type == 131072L) {
            new PlanetToDoHelper(mContext).deleteToDo(event.id);
            return;
        }
        if (type == EventType.LAUNCH_SETTINGS) {
            mContext.startActivity(new Intent(mContext, CalendarSettingsActivity.class));
            return;
        }
        Logger.LogMessage(Logger.DEBUG, "No handler for event type " + event.eventType);
    }

    /**
     * Asks for a manual sync of every synced account that owns calendars. Returns whether one
     * was requested; then listener.syncComplete() follows once none of them is pending or active
     * any more.
     */
    public boolean refreshCalendars(SyncListener listener) {
        // A set, so an account owning several calendars is synced once.
        HashSet<Account> accounts = new HashSet<Account>();
        Cursor c = mContext.getContentResolver().query(Calendars.CONTENT_URI,
                new String[] {Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Calendars of the local account type are not synced, so their accounts are never
                // requested.
                if (!CalendarContract.ACCOUNT_TYPE_LOCAL.equals(c.getString(1))) {
                    accounts.add(new Account(c.getString(0), c.getString(1)));
                }
            }
            c.close();
        }
        if (accounts.isEmpty()) {
            // No sync is requested and the listener is never called.
            return false;
        }
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        for (Account a : accounts) {
            ContentResolver.requestSync(a, CalendarContract.AUTHORITY, extras);
        }
        SyncWatcher w = new SyncWatcher(accounts, listener);
        // onStatusChanged also locks w, so a callback that fires before mHandle is set waits here
        // and then sees the handle instead of returning early.
        synchronized (w) {
            w.mHandle = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_PENDING
                            | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, w);
        }
        return true;
    }

    /** Calls syncComplete, once, when no account of a refresh is pending or syncing. */
    private static class SyncWatcher implements SyncStatusObserver {
        private final HashSet<Account> mAccounts;
        private final SyncListener mListener;
        private Object mHandle;

        SyncWatcher(HashSet<Account> accounts, SyncListener listener) {
            mAccounts = accounts;
            mListener = listener;
        }

        @Override
        public synchronized void onStatusChanged(int which) {
            // Null only after removal, so syncComplete runs at most once.
            if (mHandle == null) {
                return;
            }
            // Any account still syncing or pending defers the call to a later status change.
            for (Account a : mAccounts) {
                if (ContentResolver.isSyncActive(a, CalendarContract.AUTHORITY)
                        || ContentResolver.isSyncPending(a, CalendarContract.AUTHORITY)) {
                    return;
                }
            }
            ContentResolver.removeStatusChangeListener(mHandle);
            mHandle = null;
            mListener.syncComplete();
        }
    }

    /** DateUtils flags for the title of the current view. */
    public long getDateFlags() {
        switch (mViewType) {
            case ViewType.DAY:
                return DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR;
            case ViewType.MONTH:
                return DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                        | DateUtils.FORMAT_SHOW_YEAR;
            case 6: // year
                return DateUtils.FORMAT_SHOW_YEAR;
            default:
                return DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        }
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long millis) {
        mTime = millis;
    }

    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    public int getPreviousViewType() {
        return mPreviousViewType;
    }

    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    /** Marks an event for a later paste; op is the menu id of Copy or Cut. */
    public void saveCopyCutEvent(long eventId, long baseTime, int op, long startMillis,
            long endMillis) {
        mCopyCutEvent = eventId;
        mCopyCutBase = baseTime;
        mCopyCut = op;
        mCopyCutStart = startMillis;
        mCopyCutEnd = endMillis;
    }

    /** The Copy or Cut menu id, 0 when nothing is marked. */
    public int getCopyCut() {
        return mCopyCut;
    }

    public long getCopyCutBase() {
        return mCopyCutBase;
    }

    public long getCopyCutEvent() {
        return mCopyCutEvent;
    }

    public long getCopyCutStart() {
        return mCopyCutStart;
    }

    public long getCopyCutEnd() {
        return mCopyCutEnd;
    }
}
