/*
 * Builds seven day columns for one week and fills them from two background loads. Events come from
 * the shared EventLoader and to-dos from its own loader. fillDays runs when either load finishes
 * and rebuilds every column's adapter from mEvents and mToDos, then puts back the cursor
 * (mCursorDay, mCursorRow). showWeek only lays out the headers and cursor; setTime and
 * eventsChanged start the loads. Keys, taps and flings move the cursor or the week. A fling swaps
 * the two views held in the ViewSwitcher, and each move also updates the controller's time.
 */
package com.android.calendar;

import android.app.Activity;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.WeekViewDayEventListAdapter.WeekEvent;
import com.android.calendar.event.CopyEventHelper;
import com.android.calendar.planet.JulianDateTime;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoHelper;
import com.android.calendar.planet.PlanetToDoLoader2;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The week view: a header and seven day columns from the first day of the week, each listing the
 * day's events through WeekViewDayEventListAdapter (all-day and earlier-begun ones first), today's
 * led by the to-dos. A cursor (day and row) moves with the keys; Enter, Space, Del and the edit
 * commands act on the entry under it. Loads nothing until setTime or eventsChanged. Also holds
 * the key helpers the other views share.
 */
public class WeekView extends LinearLayout implements WeekViewDayEventListAdapter.clickListener {
    /**
     * The number of columns, the number of days each load asks for, and the step of a week swipe.
     */
    private static final int DAYS = 7;
    private final CalendarController mController;
    private final ViewSwitcher mViewSwitcher;
    private final EventLoader mEventLoader;
    private final PlanetToDoLoader2 mToDoLoader;
    private final PlanetToDoHelper mHelper;
    private final String mTimezone;
    /**
     * Changed by giveSeek; each adapter fillDays builds takes its current value.
     */
    private int mScale;
    /** First day of the shown week, at noon. */
    private final Calendar mWeek = Calendar.getInstance();
    /** mLoadedJulian: the week last asked for, so a GO_TO after a swipe does not load it again. */
    private int mFirstJulian = -1, mLoadedJulian = -1;
    /**
     * Column i shows mFirstJulian + i. Each adapter is null until fillDays, and showWeek clears
     * them again on a week change.
     */
    private final ListView[] mLists = new ListView[DAYS];
    private final TextView[] mHeaders = new TextView[DAYS];
    /**
     * Each load callback replaces these lists whole rather than adding to them, so a late result
     * never mixes with the one before it.
     */
    private ArrayList<Event> mEvents = new ArrayList<Event>();
    private ArrayList<PlanetToDo> mToDos = new ArrayList<PlanetToDo>();
    /** Row -1: the row nearest now, chosen once the day's list is there. */
    private int mCursorDay, mCursorRow;
    private final GestureDetector mGestures;

    public WeekView(Activity c, long time, CalendarController controller, ViewSwitcher viewSwitcher,
            EventLoader eventLoader, String tz, int scale) {
        super(c);
        mController = controller;
        mViewSwitcher = viewSwitcher;
        mEventLoader = eventLoader;
        mTimezone = tz;
        mScale = scale;
        mToDoLoader = new PlanetToDoLoader2(c);
        mHelper = new PlanetToDoHelper(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        addView(inflater.inflate(R.layout.week_view, this, false),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int text = getResources().getColor(Utils.isThemeDark(c)
                ? R.color.psion_month_text_dark : R.color.psion_month_text_light);
        ((TextView) findViewById(R.id.week_header)).setTextColor(text);
        LinearLayout days = (LinearLayout) findViewById(R.id.week_days);
        for (int i = 0; i < DAYS; i++) {
            View column = inflater.inflate(R.layout.week_view_day, days, false);
            // A width of 0 with weight 1 gives the seven columns equal widths.
            days.addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mHeaders[i] = (TextView) column.findViewById(R.id.week_day_header);
            mHeaders[i].setTextColor(text);
            mHeaders[i].setTypeface(CalendarApplication.getTypeface());
            mLists[i] = (ListView) column.findViewById(R.id.week_day_events);
            mLists[i].setDivider(null);
            // The lists take no focus, so keys reach this view's dispatchKeyEvent instead of
            // scrolling a list.
            mLists[i].setFocusable(false);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mGestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Only a mostly horizontal fling counts, with vx over twice vy. A negative vx is a
                // leftward fling, which moves forward.
                if (Math.abs(vx) > 2 * Math.abs(vy)) {
                    swipe(vx < 0);
                }
                // dispatchTouchEvent ignores this result, so the lists still get their taps.
                return true;
            }
        });
        showWeek(time);
    }

    /** Shows the week of time with the cursor on its day, loading the week if not loaded. */
    public void setTime(long time) {
        showWeek(time);
        // showWeek has just set mFirstJulian, so a load starts only when the week differs from the
        // last one asked for. A time within the loaded week only moves the cursor.
        if (mLoadedJulian != mFirstJulian) {
            loadEvents();
        }
    }

    /** 0 when goToTime falls in the shown week, else the days it lies before (<0) or after it. */
    public int compareToVisibleTimeRange(Time goToTime) {
        // Example with the week at Julian days 100..106: day 98 gives -2, day 107 gives 1 and day
        // 108 gives 2. A later day counts from the week's last day, so the sign gives the slide
        // direction.
        int day = getJulian(goToTime.normalize(true));
        return day < mFirstJulian ? day - mFirstJulian
                : day >= mFirstJulian + DAYS ? day - mFirstJulian - DAYS + 1 : 0;
    }

    public void eventsChanged() {
        // Loads the current week even if it was loaded before, as changed data needs.
        loadEvents();
    }

    public void giveSeek(long percent) {
        // Adapters that do not exist yet get this scale when fillDays builds them.
        mScale = (int) percent;
        for (int i = 0; i < DAYS; i++) {
            if (adapter(i) != null) {
                adapter(i).setScale(mScale);
            }
        }
    }

    public void cleanup() {
        // Stops the to-do loader's thread; loadEvents starts it again.
        mToDoLoader.stopBackgroundThread();
    }

    /** Open or delete the entry under the cursor; copy or cut an event, or paste on the cursor day. */
    public void handleMenu(long id) {
        Object o = cursorItem();
        if (id == R.id.edit_entry || id == R.id.psion_new) {
            open();
        } else if (id == R.id.delete || id == R.id.psion_delete) {
            delete();
        } else if (o instanceof Event && (id == R.id.copy || id == R.id.cut
                || id == R.id.psion_copy || id == R.id.psion_cut)) {
            Event e = (Event) o;
            // The psion ids are folded into R.id.copy and R.id.cut, the two values paste compares
            // against.
            int op = id == R.id.copy || id == R.id.psion_copy ? R.id.copy : R.id.cut;
            mController.saveCopyCutEvent(e.id, e.startMillis, op, e.startMillis, e.endMillis);
        } else if (id == R.id.paste) {
            // The copy keeps its time of day and moves to the cursor day.
            int op = mController.getCopyCut();
            long base = mController.getCopyCutBase();
            Calendar to = Calendar.getInstance(), day = dayOf(mCursorDay);
            to.setTimeInMillis(base);
            to.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            long offset = to.getTimeInMillis() - base;
            // A cut onto its own day has offset 0 and does nothing. A copy onto the same day still
            // makes a duplicate.
            if (op == R.id.copy || (op == R.id.cut && offset != 0)) {
                new CopyEventHelper((Activity) getContext()).startOperation(op == R.id.copy,
                        mController.getCopyCutEvent(), offset, mController.getCopyCutStart(),
                        mController.getCopyCutEnd());
            }
        }
    }

    /** The edit command (menu id) a key stands for: Ctrl+C, Ctrl+X, Ctrl+V; -1 for any other. */
    public static int convertKeyToMenu(KeyEvent e) {
        if (e.isCtrlPressed()) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_C:
                    return R.id.psion_copy;
                case KeyEvent.KEYCODE_X:
                    return R.id.psion_cut;
                case KeyEvent.KEYCODE_V:
                    return R.id.paste;
            }
        }
        return -1;
    }

    /** The character a key types, or 0 for none (control keys, or with Ctrl or Meta held). */
    public static char isTypingKey(KeyEvent e) {
        if ((e.getMetaState() & (KeyEvent.META_CTRL_ON | KeyEvent.META_META_ON)) != 0) {
            return 0;
        }
        int c = e.getUnicodeChar();
        // The COMBINING_ACCENT bit marks a dead key, which types no character by itself.
        return c == 0 || Character.isISOControl(c) || (c & KeyCharacterMap.COMBINING_ACCENT) != 0
                ? 0 : (char) c;
    }

    /** Sets the switcher's slide animations for a move forward (in from the right) or back. */
    static void animate(ViewSwitcher vs, boolean forward) {
        // Forward: the new view comes in from one width to the right while the old one leaves to
        // the left. Back is the mirror image.
        vs.setInAnimation(slide(forward ? 1 : -1, 0));
        vs.setOutAnimation(slide(0, forward ? -1 : 1));
    }

    private static Animation slide(float from, float to) {
        // The X offsets are fractions of the view's own width; Y stays 0, so the slide is purely
        // horizontal.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from,
                Animation.RELATIVE_TO_SELF, to, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        a.setDuration(250);
        return a;
    }

    private void showWeek(long time) {
        mWeek.setTimeInMillis(time);
        // Noon keeps whole-day steps from add and dayOf on the right date when a day is an hour
        // short or long.
        mWeek.set(Calendar.HOUR_OF_DAY, 12);
        int today = getJulian(System.currentTimeMillis()), day = getJulian(mWeek.getTimeInMillis());
        // Example: weeks start on Monday (1) and time is a Wednesday (DAY_OF_WEEK 4): (4 - 1 - 1 +
        // 7) % 7 = 2. mWeek then steps back two days to Monday. The + DAYS keeps the value
        // non-negative for days before the start day.
        mCursorDay = (mWeek.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
                - Utils.getFirstDayOfWeek(getContext()) + DAYS) % DAYS;
        mWeek.add(Calendar.DATE, -mCursorDay);
        mFirstJulian = day - mCursorDay;
        for (int i = 0; i < DAYS; i++) {
            Calendar c = dayOf(i);
            mHeaders[i].setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                    Locale.getDefault()) + " " + c.get(Calendar.DATE));
            mHeaders[i].setBackgroundColor(getResources().getColor(mFirstJulian + i == today
                    ? R.color.weekview_today_header : R.color.psion_day_header));
        }
        long start = mWeek.getTimeInMillis(), end = dayOf(DAYS - 1).getTimeInMillis();
        ((TextView) findViewById(R.id.week_header)).setText(getResources().getString(
                R.string.weekview_header, Utils.formatDateRange(getContext(), start, end,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                Utils.getWeekNumberFromTime(start, getContext())));
        // Same week already loaded: the adapters exist, so the cursor moves now, to the row
        // nearest now on today and to row 0 on other days. Otherwise the old week's rows are
        // cleared, and fillDays picks up the stored row.
        if (mLoadedJulian == mFirstJulian) {
            moveCursor(mCursorDay, day == today ? -1 : 0);
        } else {
            mCursorRow = day == today ? -1 : 0;
            for (ListView l : mLists) {
                l.setAdapter(null);
            }
        }
    }

    private void loadEvents() {
        // The week is captured so a callback can tell whether the view has moved to another week
        // since the load began.
        final int first = mFirstJulian;
        final ArrayList<Event> events = new ArrayList<Event>();
        final ArrayList<PlanetToDo> todos = new ArrayList<PlanetToDo>();
        // Marked before the results arrive, so a setTime for this week while it loads starts no
        // second load.
        mLoadedJulian = first;
        mEventLoader.loadEventsInBackground(DAYS, events, first, new Runnable() {
            public void run() {
                // A result for a week no longer shown is dropped.
                if (first == mFirstJulian) {
                    mEvents = events;
                    fillDays();
                }
            }
        }, null);
        mToDoLoader.startBackgroundThread();
        // This callback is not tied to a week, because to-dos only ever show in today's column.
        mToDoLoader.loadToDosInBackgroundNoSkip(todos, new Runnable() {
            public void run() {
                mToDos = todos;
                fillDays();
            }
        }, null);
    }

    private void fillDays() {
        int today = getJulian(System.currentTimeMillis());
        for (int i = 0; i < DAYS; i++) {
            int day = mFirstJulian + i;
            // fillDays may run once per load callback, each time rebuilding all seven lists from
            // whatever has arrived.
            ArrayList<WeekEvent> list = new ArrayList<WeekEvent>();
            // To-dos go only into today's column, ahead of the events.
            if (day == today) {
                for (PlanetToDo t : mToDos) {
                    list.add(new WeekEvent(t));
                }
            }
            for (Event e : mEvents) {
                // First come events covering the day that are all-day or began on an earlier day.
                // Timed events starting this day follow. Each group keeps the loader's order.
                if (e.startDay <= day && e.endDay >= day && (e.allDay || e.startDay < day)) {
                    list.add(new WeekEvent(e));
                }
            }
            for (Event e : mEvents) {
                if (!e.allDay && e.startDay == day) {
                    list.add(new WeekEvent(e));
                }
            }
            // A null-event row keeps an empty day selectable. cursorItem returns null for it, so
            // opening it creates an event.
            if (list.isEmpty()) {
                list.add(new WeekEvent((Event) null));
            }
            mLists[i].setAdapter(new WeekViewDayEventListAdapter(getContext(), 0, list, mTimezone,
                    mScale, this, mLists[i], mHelper, day, today));
        }
        // Reapplies the cursor on the new adapters. A stored -1 or Integer.MAX_VALUE is resolved
        // here.
        moveCursor(mCursorDay, mCursorRow);
    }

    private WeekViewDayEventListAdapter adapter(int day) {
        return (WeekViewDayEventListAdapter) mLists[day].getAdapter();
    }

    private Calendar dayOf(int i) {
        // Works on a clone so mWeek stays on the first day.
        Calendar c = (Calendar) mWeek.clone();
        c.add(Calendar.DATE, i);
        return c;
    }

    private int getJulian(long time) {
        Time t = new Time(mTimezone);
        t.set(time);
        // The Julian day in the view's time zone, using that zone's offset at the given moment.
        return Time.getJulianDay(time, t.gmtoff);
    }

    /** Row -1 picks the row nearest now; rows past the end take the last. */
    private void moveCursor(int day, int row) {
        // The old row is deselected with the old day and row before either one changes.
        WeekViewDayEventListAdapter a = adapter(mCursorDay);
        if (a != null && mCursorRow >= 0 && mCursorRow < a.getCount()) {
            a.setEventSelected(mCursorRow, false);
        }
        mCursorDay = day;
        a = adapter(day);
        // No list yet, so the requested row is kept as given, including -1, for fillDays to apply.
        if (a == null) {
            mCursorRow = row;
            return;
        }
        // Math.min turns moveRow's Integer.MAX_VALUE into the last row. The adapter's return value
        // is taken as the row actually selected.
        mCursorRow = a.setEventSelected(row < 0 ? -1 : Math.min(row, a.getCount() - 1), true);
        mLists[day].smoothScrollToPosition(mCursorRow);
    }

    /** A key move: the cursor and the controller time go to that day. */
    private void userMove(int day, int row) {
        moveCursor(day, row);
        // The controller gets noon of the new cursor day.
        mController.setTime(dayOf(day).getTimeInMillis());
    }

    private Object cursorItem() {
        WeekViewDayEventListAdapter a = adapter(mCursorDay);
        if (a == null || mCursorRow < 0 || mCursorRow >= a.getCount()) {
            return null;
        }
        WeekEvent we = a.getItem(mCursorRow);
        // This is null for the placeholder row of an empty day.
        return we.isToDo() ? we.getToDo() : we.getEvent();
    }

    /** Opens the event or to-do under the cursor; on an empty row, a new event on that day. */
    private void open() {
        Object o = cursorItem();
        if (o instanceof Event) {
            mController.sendEventRelatedEvent(this, EventType.VIEW_EVENT, (Event) o, ((Event) o).getStartMillis());
        } else if (o instanceof PlanetToDo) {
            // The to-do is opened with the cursor day as both start and end time.
            Time t = new Time();
            t.set(dayOf(mCursorDay).getTimeInMillis());
            mController.sendToDoEvent(this, 65536L, t, t, ((PlanetToDo) o).getTodoId(), 0);
        } else {
            addEvent(null);
        }
    }

    /** A new event on the cursor day at the next full hour, titled with what was typed. */
    private void addEvent(StringBuffer title) {
        Time t = new Time(mTimezone);
        t.setToNow();
        Calendar day = dayOf(mCursorDay);
        // The event is set at minute and second 0 of the next hour on the cursor day. Example: at
        // 14:20 it gets 15:00. At 23:xx the hour is 24, which normalize(true) rolls to midnight of
        // the following day.
        t.set(0, 0, t.hour + 1, day.get(Calendar.DATE), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this, EventType.CREATE_EVENT, -1,
                t.normalize(true), 0, 0, 0, 0, -1, title, -1);
    }

    private void delete() {
        Object o = cursorItem();
        if (o instanceof Event) {
            Event e = (Event) o;
            mController.sendEventRelatedEvent(this, 16L, e.id, e.startMillis, e.endMillis, 0, 0, -1L);
        } else if (o instanceof PlanetToDo) {
            mController.sendEventRelatedEvent(this, 131072L, ((PlanetToDo) o).getTodoId(), 0, 0, 0, 0, -1);
        }
    }

    /** Up/Down move through the day and on into the day before or after. */
    private void moveRow(int dir) {
        // Example: Up on row 0 of Tuesday moves to Monday's last row, and Down past the last row
        // moves to the next day's row 0. At the week's first or last day Up or Down stops there
        // and never changes the week.
        int row = mCursorRow + dir, count = adapter(mCursorDay) == null ? 0 : adapter(mCursorDay).getCount();
        if (row >= 0 && row < count) {
            userMove(mCursorDay, row);
        } else if (row < 0 && mCursorDay > 0) {
            userMove(mCursorDay - 1, Integer.MAX_VALUE);
        } else if (row >= count && mCursorDay < DAYS - 1) {
            userMove(mCursorDay + 1, 0);
        }
    }

    /** Slides the switcher to the next or previous week, the cursor on the same weekday. */
    private void swipe(boolean forward) {
        // The same weekday seven days on or back, from the cursor day's noon.
        long time = dayOf(mCursorDay).getTimeInMillis() + (forward ? DAYS : -DAYS) * JulianDateTime.MS_PER_DAY;
        mController.setTime(time);
        animate(mViewSwitcher, forward);
        // This view's to-do thread is stopped before it slides out; the incoming view's setTime
        // loads its week.
        cleanup();
        mViewSwitcher.showNext();
        ((WeekView) mViewSwitcher.getCurrentView()).setTime(time);
        Time t = new Time(mTimezone);
        t.set(time);
        // The incoming view already holds this week. So if the GO_TO reaches the fragment,
        // compareToVisibleTimeRange gives 0, and setTime finds the week loaded and starts no load.
        mController.sendEvent(this, EventType.GO_TO, t, t, -1L, 0, CalendarController.EXTRA_GOTO_DATE, null, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before the children. Its result is ignored, so normal
        // dispatch still goes on.
        mGestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        boolean nav = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SPACE
                || code == KeyEvent.KEYCODE_DEL;
        if (e.getAction() == KeyEvent.ACTION_UP) {
            // The up event of each key handled on down is consumed here too, so nothing else acts
            // on it.
            if (nav || convertKeyToMenu(e) != -1 || isTypingKey(e) != 0) {
                return true;
            }
        } else if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                moveRow(code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Past the week's edge, or with Fn, the next or previous week.
                int day = mCursorDay + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                // Example: Right on the last column swipes forward, and the cursor lands on the
                // same weekday of the next week, not its first day.
                if ((e.getModifiers() & KeyEvent.META_FUNCTION_ON) != 0 || day < 0 || day >= DAYS) {
                    swipe(code == KeyEvent.KEYCODE_DPAD_RIGHT);
                } else {
                    userMove(day, mCursorRow);
                }
            } else if (code == KeyEvent.KEYCODE_SPACE && cursorItem() instanceof PlanetToDo) {
                toDoClicked((PlanetToDo) cursorItem());
                adapter(mCursorDay).notifyDataSetChanged();
            } else if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SPACE) {
                open();
            } else if (code == KeyEvent.KEYCODE_DEL) {
                delete();
            } else if (convertKeyToMenu(e) != -1) {
                handleMenu(convertKeyToMenu(e));
            } else if (isTypingKey(e) != 0) {
                // The typed character becomes the start of the new event's title.
                addEvent(new StringBuffer().append(isTypingKey(e)));
            } else {
                return super.dispatchKeyEvent(e);
            }
            // Each down key handled above is consumed.
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private int column(AdapterView<?> parent) {
        for (int i = 0; i < DAYS; i++) {
            if (mLists[i] == parent) {
                return i;
            }
        }
        // A list not among the columns falls back to the cursor's day.
        return mCursorDay;
    }

    /** A tap moves the cursor to the row and opens its event or to-do. */
    @Override
    public void clicked(AdapterView<?> parent, int position, View clickedView) {
        userMove(column(parent), position);
        // A row whose view carries no tag only moves the cursor.
        if (clickedView.getTag() != null) {
            open();
        }
    }

    /** A long press moves only the cursor; a tap opens the row. */
    @Override
    public void longClicked(AdapterView<?> parent, int position, View clickedView) {
        userMove(column(parent), position);
    }

    @Override
    public void toDoClicked(PlanetToDo todo) {
        todo.toggleComplete();
        // Saves the toggled status under the to-do's id.
        mHelper.updateStatus(todo.getTodoId(), todo.getStatus());
    }
}
