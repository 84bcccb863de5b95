/*
 * Works out one month's layout in julian days and draws it as a weekday row over up to six week
 * rows. changeTime sets the first julian day, the day count, the starting column and today's
 * offset. It then asks the EventLoader to fill one flag per day in the background, and the
 * callback keeps the result only if no later changeTime has replaced that load. drawDays reads
 * these fields each time the inner view draws.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month of YearView: its name over a small grid of its days from the first day of the week,
 * days with events on the event colour and today on the today colour.
 */
public class SimpleMonthView extends LinearLayout {
    private final EventLoader mEventLoader;
    private final String mTimezone;
    private final int mStartOfWeek;
    private final TextView mTitle;
    private final View mDays;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] mWeekdays = new DateFormatSymbols().getShortWeekdays();
    /**
     * The today colours paint today's cell, using the event variant when today also has events.
     */
    private final int mTextColour, mEventColour, mTodayColour, mTodayEventColour;
    private final float mRowHeight;
    /**
     * mToday is today's offset from the month's first day; for another month it matches no day
     * index, so no cell gets the today colour.
     */
    int mFirstJulian, mNumDays, mFirstColumn, mToday;
    /** The shown month's days with events, null until loaded; mLoading is the load under way. */
    boolean[] mEventDays, mLoading;

    /** time: any moment of the month to show, in the default time zone. */
    public SimpleMonthView(Context c, long time, EventLoader loader, String tz) {
        super(c);
        mEventLoader = loader;
        mTimezone = tz;
        // Counted from 0 for Sunday, matching Time.weekDay, which mFirstColumn subtracts it from.
        mStartOfWeek = Utils.getFirstDayOfWeek(c);
        Resources r = getResources();
        boolean dark = Utils.isThemeDark(c);
        mTextColour = r.getColor(dark ? R.color.psion_month_text_dark : R.color.psion_month_text_light);
        mEventColour = r.getColor(dark ? R.color.year_event_dark : R.color.year_event_light);
        mTodayColour = r.getColor(R.color.year_today);
        mTodayEventColour = r.getColor(R.color.year_today_event);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                r.getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(CalendarApplication.getTypeface());
        // Each row is 1.3 font spacings high, and the day grid measures seven rows.
        mRowHeight = mPaint.getFontSpacing() * 1.3f;
        setOrientation(VERTICAL);
        mTitle = new TextView(c);
        mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        mTitle.setTextColor(mTextColour);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mDays = new View(c) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // a weekday row and up to six weeks
                setMeasuredDimension(getDefaultSize(0, widthSpec), (int) (7 * mRowHeight));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                drawDays(canvas, getWidth() / 7f);
            }
        };
        addView(mDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        changeTime(time);
    }

    /** Shows the month of time instead (time as in the constructor) and loads its events. */
    public void changeTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        mTitle.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        Time t = new Time(mTimezone);
        // Day 1 of the month of cal; Time months are 0-based like Calendar's.
        t.set(1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        // normalize fills in the weekDay and gmtoff used below.
        long first = t.normalize(true);
        mFirstJulian = Time.getJulianDay(first, t.gmtoff);
        mNumDays = t.getActualMaximum(Time.MONTH_DAY);
        // If the first day is a Wednesday (3) and weeks start on Monday (1), the column is
        // (3-1+7)%7 = 2.
        mFirstColumn = (t.weekDay - mStartOfWeek + 7) % 7;
        // t keeps mTimezone, so "today" is the current date in that zone.
        t.set(System.currentTimeMillis());
        mToday = Time.getJulianDay(t.toMillis(false), t.gmtoff) - mFirstJulian;
        // Clearing mEventDays draws the new month without the old month's event colours until its
        // own load ends.
        mEventDays = null;
        // A new array on every call: the callback compares its identity with mLoading to tell
        // whether it is still the current load.
        final boolean[] days = mLoading = new boolean[mNumDays];
        mEventLoader.loadEventDaysInBackground(mFirstJulian, mNumDays, days, new Runnable() {
            public void run() {
                // a load for a month shown before is dropped
                if (days == mLoading) {
                    mEventDays = days;
                    mDays.invalidate();
                }
            }
        });
        mDays.invalidate();
    }

    private void drawDays(Canvas c, float cw) {
        // ascent is negative, so this baseline centres the text vertically within a row.
        float base = (mRowHeight - mPaint.ascent() - mPaint.descent()) / 2;
        mPaint.setColor(mTextColour);
        for (int col = 0; col < 7; col++) {
            // getShortWeekdays is indexed from Calendar.SUNDAY (1), which explains the shift; only
            // the first letter is drawn.
            c.drawText(mWeekdays[(mStartOfWeek + col) % 7 + Calendar.SUNDAY].substring(0, 1),
                    (col + 0.5f) * cw, base, mPaint);
        }
        for (int d = 0; d < mNumDays; d++) {
            int cell = mFirstColumn + d;
            // Row 0 holds the weekday letters, so weeks start at row 1. With mFirstColumn 2, the
            // tenth day (d=9) is cell 11, which is column 4 in row 2.
            float x = (cell % 7) * cw, y = (cell / 7 + 1) * mRowHeight;
            boolean events = mEventDays != null && mEventDays[d];
            int bg = d == mToday ? (events ? mTodayEventColour : mTodayColour)
                    : (events ? mEventColour : 0);
            if (bg != 0) {
                mPaint.setColor(bg);
                c.drawRect(x, y, x + cw, y + mRowHeight, mPaint);
            }
            mPaint.setColor(mTextColour);
            c.drawText(Integer.toString(d + 1), x + cw / 2, y + base, mPaint);
        }
    }
}
