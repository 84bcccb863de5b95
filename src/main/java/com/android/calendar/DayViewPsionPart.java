package com.android.calendar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.planet.JulianDateTime;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoHelper;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One half of the day view (DayViewPsion): the hours startHour..endHour as rows, one row per
 * event starting in an hour or one empty row, to-dos first in the hour they are attached to. The
 * day view's first part also takes, at its top, the all-day events and those begun on an earlier
 * day (rows of no hour, -1), and puts the events of the hours before it in its first hour.
 * The cursor is kept as hour and index within the hour; keys come from DayViewPsion through
 * offerKey, taps and horizontal flings are handled here.
 */
public class DayViewPsionPart extends View {
    /** offerKey results: the cursor would leave the bottom, or the top, of the part. */
    static final int BOTTOM = 8, TOP = 4;
    /**
     * -2, not -1, because -1 is already the hour of the rows of no hour.
     */
    private static final int NONE = -2;
    public int startHour, endHour;
    private final int mViewHours, mMax, mThreshold;
    private final CalendarController mController;
    private final DayViewPsion mParent;
    private final ViewSwitcher mViewSwitcher;
    private final String mTimezone;
    private final PlanetToDoHelper mHelper;
    private final Calendar mTime = Calendar.getInstance();
    /**
     * mToDoHour stays -1 until attachToDos gives to-dos an hour.
     */
    private int mDay, mScale, mFirstRow, mToDoHour = -1;
    private int mCursorHour = NONE, mCursorIndex;
    private float mScrollY;
    private final ArrayList<Row> mRows = new ArrayList<Row>();
    private final ArrayList<Event> mEvents = new ArrayList<Event>();
    private ArrayList<PlanetToDo> mToDos = new ArrayList<PlanetToDo>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    private final int mTextColour, mPastColour, mCursorColour, mLineColour;
    private final String mAllDay, mContinued;

    private static class Row {
        final int hour;
        final Event event;
        final PlanetToDo todo;

        Row(int hour, Event event, PlanetToDo todo) {
            this.hour = hour;
            this.event = event;
            this.todo = todo;
        }
    }

    /**
     * viewHourStart..viewHourEnd are the hours a full-scale part shows at once, max the rows it
     * shows at scale 0; threshold caps the to-do rows (-1: no cap).
     */
    public DayViewPsionPart(Activity c, long time, int startHour, int endHour, int viewHourStart,
            int viewHourEnd, int max, int threshold, CalendarController controller,
            EventLoader eventLoader, String tz, DayViewPsion parent, ViewSwitcher vs, int scale) {
        super(c);
        this.startHour = startHour;
        this.endHour = endHour;
        mViewHours = viewHourEnd - viewHourStart + 1;
        mMax = max;
        mThreshold = threshold;
        mController = controller;
        mTimezone = tz;
        mParent = parent;
        mViewSwitcher = vs;
        mScale = scale;
        mHelper = new PlanetToDoHelper(c);
        boolean dark = Utils.isThemeDark(c);
        Resources r = getResources();
        mTextColour = r.getColor(dark ? R.color.weekview_text_dark : R.color.weekview_text_light);
        mPastColour = r.getColor(dark ? R.color.weekview_text_past_dark : R.color.weekview_text_past_light);
        mCursorColour = r.getColor(R.color.psion_day_cursor);
        mLineColour = r.getColor(R.color.psion_day_line);
        mAllDay = r.getString(R.string.weekview_all_day_label);
        mContinued = r.getString(R.string.weekview_overlap_day_label);
        mPaint.setTypeface(CalendarApplication.getTypeface());
        mGestures = new GestureDetector(c, new Gestures());
        setTime(time);
        buildRows();
    }

    static void Log(String str) {
        Logger.LogMessage(Logger.DEBUG, str);
    }

    public void setTime(long time) {
        mTime.setTimeInMillis(time);
        // Noon keeps the Julian day unchanged when mTimezone's offset differs from the default
        // zone's by less than 12 hours.
        mTime.set(Calendar.HOUR_OF_DAY, 12);
        Time t = new Time(mTimezone);
        t.set(mTime.getTimeInMillis());
        mDay = Time.getJulianDay(mTime.getTimeInMillis(), t.gmtoff);
    }

    public void clearEvents() {
        mEvents.clear();
        buildRows();
    }

    /** Keeps, of the loaded days, the events on the shown day that belong to this part. */
    public void acceptEvent(ArrayList<Event> events) {
        mEvents.clear();
        // Only the first part takes rows of no hour and events begun before its start hour.
        boolean first = this == mParent.part1;
        for (Event e : events) {
            if (e.startDay > mDay || e.endDay < mDay) {
                continue;
            }
            int h = hourOf(e);
            // A timed event up to endHour is kept; one before startHour only in the first part.
            if (h == -1 ? first : h <= endHour && (h >= startHour || first)) {
                mEvents.add(e);
            }
        }
        buildRows();
    }

    public void attachToDos(int hour, ArrayList<PlanetToDo> todos) {
        mToDoHour = hour;
        mToDos = todos;
        buildRows();
    }

    public void clearToDos() {
        mToDos = new ArrayList<PlanetToDo>();
        buildRows();
    }

    /** -1 for an all-day event or one begun on an earlier day. */
    private int hourOf(Event e) {
        // Minutes to hour: a start at minute 90 gives hour 1.
        return e.allDay || e.startDay < mDay ? -1 : e.startTime / 60;
    }

    private void buildRows() {
        mRows.clear();
        // Rows of no hour come first, in mEvents order.
        for (Event e : mEvents) {
            if (hourOf(e) == -1) {
                mRows.add(new Row(-1, e, null));
            }
        }
        for (int h = startHour; h <= endHour; h++) {
            // n marks the rows before this hour, so an hour with nothing gets one empty row; every
            // hour thus has a row the cursor can reach and a tap can open to add an event.
            int n = mRows.size();
            // To-dos only in mToDoHour, at most mThreshold of them, ahead of that hour's events.
            for (int i = 0; h == mToDoHour && i < mToDos.size() && (mThreshold < 0 || i < mThreshold); i++) {
                mRows.add(new Row(h, null, mToDos.get(i)));
            }
            for (Event e : mEvents) {
                int eh = hourOf(e);
                // An event before startHour, present only in the first part, goes into the
                // startHour row.
                if (eh != -1 && Math.max(eh, startHour) == h) {
                    mRows.add(new Row(h, e, null));
                }
            }
            if (mRows.size() == n) {
                mRows.add(new Row(h, null, null));
            }
        }
        // The rows may have shrunk, so the first shown row is clamped again.
        scrollBy(0);
        if (mCursorHour != NONE) {
            // Rows were rebuilt; the cursor is found again by hour and index, the index clamped to
            // the hour's items.
            placeCursor(rowFor(mCursorHour, mCursorIndex), false);
        }
        invalidate();
    }

    /** Row of item index (clamped) of hour, hours clamped to the part; no-hour rows for -1. */
    private int rowFor(int hour, int index) {
        if (hour != -1) {
            hour = Math.max(startHour, Math.min(endHour, hour));
        }
        int first = -1, n = 0;
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).hour == hour) {
                if (first < 0) {
                    first = i;
                }
                n++;
            }
        }
        // With no row of that hour (e.g. -1 and no all-day events) the first row of startHour is
        // used; startHour always has a row, so this recursion ends.
        return first < 0 ? rowFor(startHour, 0) : first + Math.min(index, n - 1);
    }

    private int cursorRow() {
        return mCursorHour == NONE ? -1 : rowFor(mCursorHour, mCursorIndex);
    }

    /** Index Integer.MAX_VALUE is the last item of the hour. */
    public void setCursor(int hour, int itemIndex, boolean userMove) {
        placeCursor(rowFor(hour, itemIndex), userMove);
    }

    /** Puts the cursor on row r and scrolls to it; a user move takes the controller time along. */
    private void placeCursor(int r, boolean userMove) {
        int hour = mRows.get(r).hour;
        mCursorHour = hour;
        // Index relative to the hour's first row, so the cursor stays on its item when rows above
        // the hour change.
        mCursorIndex = r - rowFor(hour, 0);
        int visible = visibleRows();
        // Scrolls only as far as needed to bring r into view.
        if (r < mFirstRow) {
            mFirstRow = r;
        } else if (r >= mFirstRow + visible) {
            mFirstRow = r - visible + 1;
        }
        scrollBy(0);
        // A row of no hour leaves the controller time as it was.
        if (userMove && hour != -1) {
            Calendar c = (Calendar) mTime.clone();
            c.set(Calendar.HOUR_OF_DAY, hour);
            mController.setTime(c.getTimeInMillis());
        }
        invalidate();
    }

    public void clearCursor() {
        mCursorHour = NONE;
        invalidate();
    }

    /** -1 without a cursor or on a row of no hour. */
    public int getCursorHour() {
        int r = cursorRow();
        return r < 0 ? -1 : mRows.get(r).hour;
    }

    public Event getCursorEvent() {
        int r = cursorRow();
        return r < 0 ? null : mRows.get(r).event;
    }

    public PlanetToDo getCursorToDo() {
        int r = cursorRow();
        return r < 0 ? null : mRows.get(r).todo;
    }

    /** The first event below the cursor (from the top without one) with a time zone not UTC. */
    public Event getNextEventTimezone() {
        for (int i = cursorRow() + 1; i < mRows.size(); i++) {
            Event e = mRows.get(i).event;
            if (e != null && e.timezone != null && !e.timezone.equals("UTC")) {
                return e;
            }
        }
        return null;
    }

    /** The hour of the first row shown (startHour for a row of no hour). */
    public int getfirstVisible() {
        // mFirstRow is always inside mRows, since every hour has at least one row.
        return Math.max(startHour, mRows.get(mFirstRow).hour);
    }

    /** Moves the cursor a row up or down; TOP or BOTTOM when it would leave the part, else 0. */
    public int offerKey(int keyCode) {
        // Any key but DPAD_DOWN moves up. Without a cursor cursorRow is -1: down gives row 0, up
        // gives -2 and TOP.
        int r = cursorRow() + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        if (r < 0) {
            return TOP;
        }
        if (r >= mRows.size()) {
            return BOTTOM;
        }
        placeCursor(r, true);
        return 0;
    }

    /** Slides the switcher to the next or previous day, with the cursor on sideId at hour. */
    public void swipe(boolean forward, int sideId, int hour) {
        long time = mParent.getTime() + (forward ? JulianDateTime.MS_PER_DAY : -JulianDateTime.MS_PER_DAY);
        mController.setTime(time);
        WeekView.animate(mViewSwitcher, forward);
        ((DayViewPsion) mViewSwitcher.getCurrentView()).cleanup();
        mViewSwitcher.showNext();
        DayViewPsion view = (DayViewPsion) mViewSwitcher.getCurrentView();
        view.setDay(time);
        view.selectSide(sideId, hour);
        Time t = new Time(mTimezone);
        t.set(time);
        mController.sendEvent(this, EventType.GO_TO, t, t, -1L, 0, CalendarController.EXTRA_GOTO_DATE, null, null);
    }

    /** 100 shows the hours viewHourStart..viewHourEnd at once, 0 shows max rows. */
    public void scaleChange(int percent) {
        mScale = percent;
        int r = cursorRow();
        if (r >= 0) {
            placeCursor(r, false);
        }
        scrollBy(0);
        invalidate();
    }

    public void toDoClicked(PlanetToDo t) {
        t.toggleComplete();
        mHelper.updateStatus(t.getTodoId(), t.getStatus());
        invalidate();
    }

    private int visibleRows() {
        // E.g. max 20 and 10 view hours: scale 100 shows 10 rows, 50 shows 20 - 10*50/100 = 15, 0
        // shows 20.
        return Math.max(1, mMax - (mMax - mViewHours) * mScale / 100);
    }

    private int rowHeight() {
        // At least 1 so taps and scrolls before layout, with height 0, never divide by zero.
        return Math.max(1, getHeight() / visibleRows());
    }

    private void scrollBy(int rows) {
        // With fewer rows than fit, the upper bound is negative and max pins it to 0.
        mFirstRow = Math.max(0, Math.min(mFirstRow + rows, mRows.size() - visibleRows()));
    }

    private void open(Row row) {
        if (row.event != null) {
            mParent.editEvent(row.event, row.event.startTime / 60);
        } else if (row.todo != null) {
            mParent.editToDo(row.todo, 0);
        } else {
            mParent.addEvent(row.hour);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mGestures.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // The scroll remainder starts fresh each gesture; returning true lets the detector see
            // the rest of it.
            mScrollY = 0;
            return true;
        }

        /** A tap moves the cursor here; a tap on the cursor row opens it. */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int r = mFirstRow + (int) (e.getY() / rowHeight());
            if (r < mRows.size()) {
                // Taken before claimCursor, so only a tap on the row already holding the cursor
                // opens it.
                boolean again = r == cursorRow();
                mParent.claimCursor(DayViewPsionPart.this);
                if (again) {
                    open(mRows.get(r));
                } else {
                    placeCursor(r, true);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            mScrollY += dy;
            // Whole rows are scrolled and the rest carried: with rows of 40, a drag of 100 scrolls
            // 2 rows and keeps 20.
            int n = (int) (mScrollY / rowHeight());
            mScrollY -= n * rowHeight();
            scrollBy(n);
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Counts as a day swipe only when twice as fast across as down; a leftward fling goes
            // forward.
            if (Math.abs(vx) > 2 * Math.abs(vy)) {
                int hour = getCursorHour();
                swipe(vx < 0, DayViewPsionPart.this == mParent.part1 ? R.id.side1 : R.id.side2,
                        hour == -1 ? getfirstVisible() : hour);
            }
            return true;
        }
    }

    /** Hour labels on the left, then per row a colour chip or check box and the text. */
    @Override
    protected void onDraw(Canvas canvas) {
        int h = rowHeight(), w = getWidth(), cursor = cursorRow();
        float size = h * 0.55f;
        mPaint.setTextSize(size);
        // Label wide enough for two digits and a space; the text starts after the chip and half a
        // chip of gap.
        int label = (int) mPaint.measureText("00 "), chip = h / 4, x = label + chip + chip / 2;
        long now = System.currentTimeMillis();
        for (int i = mFirstRow; i < mRows.size() && i < mFirstRow + visibleRows(); i++) {
            Row row = mRows.get(i);
            int y = (i - mFirstRow) * h;
            float base = y + (h + size) / 2 - size / 8;
            if (i == cursor) {
                mPaint.setColor(mCursorColour);
                canvas.drawRect(label, y, w, y + h, mPaint);
            }
            // Separator line and hour label only on the first row of each hour.
            if (i == 0 || mRows.get(i - 1).hour != row.hour) {
                mPaint.setColor(mLineColour);
                canvas.drawLine(0, y, w, y, mPaint);
                mPaint.setColor(mTextColour);
                canvas.drawText(row.hour == -1 ? "" : String.format("%02d", row.hour), 0, base, mPaint);
            }
            String text = null;
            int colour = mTextColour;
            if (row.event != null) {
                Event e = row.event;
                // Alpha forced opaque, as the stored colour may carry none.
                mPaint.setColor(0xFF000000 | e.color);
                canvas.drawRect(label, y + 2, label + chip, y + h - 2, mPaint);
                text = (e.allDay ? mAllDay : row.hour == -1 ? mContinued
                        : String.format("%02d:%02d", e.startTime / 60, e.startTime % 60)) + " " + e.title;
                if (e.endMillis < now) {
                    colour = mPastColour;
                }
            } else if (row.todo != null) {
                boolean done = row.todo.isCompleted();
                mPaint.setColor(mTextColour);
                // Filled box for a done to-do, outline for an open one; FILL is restored after so
                // later rects fill.
                mPaint.setStyle(done ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawRect(label, y + h / 2 - chip / 2, label + chip, y + h / 2 + chip / 2, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                text = row.todo.getTitle();
                colour = done ? mPastColour : row.todo.getTextColour();
            }
            if (text != null) {
                mPaint.setColor(colour);
                canvas.drawText(text, x, base, mPaint);
            }
        }
    }
}
