/*
 * Draws an interactive horizontal timeline of calendar events over 1 to 84 days. All-day rows sit
 * at the top, timed rows grouped by calendar below them, with a dated header above and a footer
 * describing the selected event. The constructor starts a calendar colour query whose result calls
 * loadEvents; the event loader fills mEvents in the background and its callback runs handleEvents,
 * which builds the TLLine rows of mTimeLineEvents that onDraw paints. onLayout must run first,
 * since it sets the sizes configure divides and then picks the mode through giveSeek. Keys and
 * touches move the cursor, refresh the footer and send times or event actions to the
 * CalendarController.
 */
package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.support.v4.view.GestureDetectorCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.gesture.Animation;
import com.android.calendar.gesture.GestureImageViewListener;
import com.android.calendar.planet.BitmapLoader;
import com.android.calendar.planet.JulianDateTime;
import com.pripla.gemagenda.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The view registers itself as its own touch listener in the constructor, so touches reach the
 * gesture detector through onTouch first. The mode, day count, row layout, scroll offsets and
 * cursor fields below are shared state that handleEvents, onDraw and the key and touch handlers
 * all read and change.
 */
public class TimelineView extends View implements View.OnTouchListener {

    /**
     * Mode values index every per-mode array below (daysPerView, parts, extras, minHour, maxHour,
     * showTime) and are also compared by order, so modes up to TL_MODE_14DAY get hour positions
     * and icons while the longer ones do not. Adding a mode means extending all of these arrays
     * together with NUM_VIEWS.
     */
    public static final int TL_MODE_1DAY75 = 0;
    public static final int TL_MODE_1DAY24 = 1;
    public static final int TL_MODE_2DAY = 2;
    public static final int TL_MODE_3DAY = 3;
    public static final int TL_MODE_4DAY = 4;
    public static final int TL_MODE_5DAY = 5;
    public static final int TL_MODE_7DAY = 6;
    public static final int TL_MODE_14DAY = 7;
    public static final int TL_MODE_28DAY = 8;
    public static final int TL_MODE_56DAY = 9;
    public static final int TL_MODE_84DAY = 10;

    /**
     * giveSeek divides a seek percentage by VIEW_SCALER, so each band of 9 percent selects the
     * next mode, and results past the last mode are clamped to NUM_VIEWS - 1.
     */
    private static final int NUM_VIEWS = 11;
    private static final int VIEW_SCALER = 9;

    /**
     * Screen rows between header and footer. onLayout divides the free height by this; the first
     * MAX_ALL_DAYS rows show all-day lines and the rest show timed lines.
     */
    private static final int NUM_ROWS = 9;

    /**
     * Size in dp of the orange scroll arrows, turned into pixels with px in the constructor.
     */
    private static final int ARROW_SIZE = 12;

    /**
     * Fill colour painted over the all-day rows by drawMiddle.
     */
    private static final int ALL_DAY_OVERLAY = 0x80000000;

    /**
     * onFling treats a fling as horizontal only when the absolute ratio velocityX / velocityY
     * exceeds this.
     */
    private static final int FLING_THRESHOLD = 2;

    private static final boolean HANDLE_OVERFLOWS = true;

    /**
     * Token passed to startQuery and matched again in onQueryComplete.
     */
    private static final int TOKEN_QUERY_CALENDARS = 1 << 1;

    /**
     * Calendar id to display colour, filled by onQueryComplete; handleEvents copies a found colour
     * into each event's color before layout.
     */
    HashMap<Long, Integer> colourMap = new HashMap<Long, Integer>();

    private QueryService mService;

    /**
     * Days shown per mode; configure copies the entry into numDays and derives dayWidth =
     * displayWidth / numDays from it.
     */
    private static int[] daysPerView = { 1, 1, 2, 3, 4, 5, 7, 14, 28, 56, 84 };


    /**
     * Number of alternating background stripes drawn by drawMiddle per mode. configure divides the
     * width by parts plus extras to get partWidth; for TL_MODE_1DAY24 the 24 stripes give one
     * stripe per hour.
     */
    private static int[] parts = { 12, 24, 24, 12, 16, 15, 14, 28, 28, 56, 12 };

    /**
     * Extra stripes appended after the parts. Only TL_MODE_1DAY24 has 2, which widens its hour
     * scale in getHourForType and showHours to 26 hour slots; drawHeader leaves them out of the
     * lower header band.
     */
    private static int[] extras = { 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // start of each view in minutes
    private static int[] minHour = { 360, 0, 360, 360, 360, 360, 360, 360,
            360, 360, 360 };
    // end of each view in minutes
    private static int[] maxHour = { 1080, 1440, 1080, 1080, 1080, 1080, 1080,
            1080, 1080, 1080, 1080 };

    /**
     * Whether timed event labels get a leading start time from getTime; true for the modes up to
     * TL_MODE_4DAY.
     */
    private static boolean[] showTime = { true, true, true, true, true, false,
            false, false, false, false, false };

    Resources mRes;

    int mCentreX;
    int mCentreY;
    int mViewWidth;
    int mViewHeight;
    /**
     * Pixel width of one day column, derived in configure. Every x position in the layout is a day
     * index times this plus an offset from getHourForType.
     */
    int dayWidth;
    /**
     * One third of lineHeight, set in onLayout; the width of the pointer drawn on overflow
     * counters.
     */
    int triangleWidth;

    EventLoader mEventLoader;

    CalendarController mController;
    String mTimezone;
    String mDeviceTimezone;

    /**
     * Current mode index, -1 until onLayout makes giveSeek configure one. mSaveView holds the mode
     * to return to while a peek shows TL_MODE_1DAY24 (-1 when no peek is active), and saveTime the
     * time to restore with it.
     */
    int mView = -1;
    int mSaveView = -1;
    long saveTime = -1;

    /**
     * Time of mTime for which mEvents was last loaded. loadEvents skips loading while mTime equals
     * it, so callers set it to -1 to force a reload.
     */
    long eventTime;

    /**
     * Copies of the per-mode values for the current mode, set by configure.
     */
    int numDays;
    int numParts;
    int extraParts;
    /**
     * Width of one background stripe. displayWidth is partWidth times the stripe count, so it can
     * be a few pixels narrower than the view.
     */
    int partWidth;
    int displayWidth;
    int displayHeight;

    /**
     * Header labels for TL_MODE_1DAY24: 23 labels for the hour boundaries 1:00 to 23:00 in
     * twelve-hour form.
     */
    private static final String[] hours24 = { "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "10", "11" };

    /**
     * Eleven labels for the boundaries 7:00 to 17:00; with showHours spacing dayWidth / 12 they
     * fall one per hour inside the 6:00 to 18:00 window of the short multi-day modes.
     */
    private static final String[] hours7to5 = { "7", "8", "9", "10", "11",
            "12", "1", "2", "3", "4", "5" };
    private static final String[] hours7to5apm = { "7am", "8am", "9am", "10am",
            "11am", "12pm", "1pm", "2pm", "3pm", "4pm", "5pm" };
    private static final String[] hours8to4 = { "8", "10", "12", "2", "4" };
    private static final String[] hours8to4Short = { "8", "12", "4" };
    private static final String[] hours7to5Short = { "7", "9", "11", "1", "3",
            "5" };

    /**
     * Number of leading lines in mTimeLineEvents that hold all-day events (calendarId -1); timed
     * lines follow them.
     */
    int allDayLines;
    /**
     * Cursor position as an index into mTimeLineEvents and into that line's events. cursorEventId
     * keeps the selected event's id across reloads so findCursorEvent can put the cursor back.
     */
    int cursorLine;
    int cursorEvent;
    long cursorEventId;
    /**
     * Scroll offsets: lineOffset is the first timed line shown, counted after the all-day lines,
     * and allDayOffset the first all-day line shown.
     */
    int lineOffset = 0;
    int allDayOffset = 0;

    /**
     * Row height, set in onLayout. Header and footer heights are fixed dp values from the
     * constructor; headerHeightTop, two thirds of headerHeight, is the date part of the header
     * above the hour labels.
     */
    int lineHeight;
    int headerHeight;
    int headerHeightTop;
    int footerHeight;
    int footerWidth;

    int arrowHeight;
    int arrowWidth;

    /**
     * View size saved by onLayout; configure divides mSavedWidth into stripes.
     */
    int mSavedHeight;
    int mSavedWidth;

    /**
     * Pixels per dp, used to scale every padding, size and stroke width.
     */
    float px;

    String hour24;

    /**
     * Text drawn in the footer for the selected event, built by setFooterText. footImage is its
     * optional status icon and anniversary the icon for anniversary rows, both scaled by bmScale.
     */
    String footerText = "";
    Bitmap anniversary;
    String annivFormat;
    Bitmap footImage = null;

    /**
     * mEvents is filled by the loader for numDays + 2 days. footerEvents are the events the footer
     * pages through (one event, or the list of an overflow counter), and mTimeLineEvents are the
     * laid-out rows with all-day lines first.
     */
    ArrayList<Event> mEvents;
    ArrayList<Event> footerEvents;
    ArrayList<TLLine> mTimeLineEvents;

    /**
     * Scale that fits a bitmap into a row: (lineHeight - 3 * LINE_PADDING) divided by the
     * anniversary bitmap height, computed in onLayout.
     */
    float bmScale;

    /**
     * Group of timed events on one day that start outside the visible minute window; the counter
     * drawn for it shows events.size().
     */
    private static class TLOverFlow {
        int day;
        int colour;
        ArrayList<Event> events;

        TLOverFlow(Event e, int col, int day) {
            colour = col;
            events = new ArrayList<Event>();
            events.add(e);
            this.day = day;
        }

        public int getValue() {
            return events != null ? events.size() : 0;
        }

        public void addEvent(Event e) {
            if (events == null)
                events = new ArrayList<Event>();
            events.add(e);
        }
    };

    /**
     * One placed item in a row: an event box or a left or right overflow counter. object holds the
     * Event or the TLOverFlow depending on type, and the getters return null for the other kind.
     */
    private static class TLEvent {
        private static final int TYPE_EVENT = 0;
        private static final int TYPE_LEFT_OVERFLOW = 1;
        private static final int TYPE_RIGHT_OVERFLOW = 2;
        int type;
        /**
         * Left edge in pixels. boxWidth is the duration box, txtWidth the label width, and
         * itemWidth the larger of the two, which is the span used for overlap checks and hit
         * tests.
         */
        int xpos;
        int boxWidth;
        int itemWidth;
        int txtWidth;
        /**
         * Width of the leading time label, or 0 when no time is shown; drawEvent uses it to paint
         * a separate time box when the item is highlighted.
         */
        int timeWidth;
        Object object;
        /**
         * Set by setCursor on the single item under the cursor.
         */
        boolean highlighted;

        String text;
        String time;

        TLEvent(Event e, int xpos, int tw, int bw, String txt, int timeW,
                String time) {
            object = e;
            txtWidth = tw;
            boxWidth = bw;
            // itemWidth is the wider of box and label, so a short event with a long title still
            // reserves the title's space. Example: a 30-pixel box with a 90-pixel label gives
            // itemWidth 90.
            if (boxWidth > txtWidth)
                itemWidth = boxWidth;
            else
                itemWidth = txtWidth;
            this.xpos = xpos;
            text = txt;
            type = TYPE_EVENT;
            highlighted = false;
            timeWidth = timeW;
            this.time = time;
        }

        /**
         * Builds an overflow counter. A new TLOverFlow holds the first event, and width covers
         * both the triangle and the count box.
         */
        TLEvent(int flag, Event e, int xpos, int width, int colour, int day) {
            type = flag;
            this.xpos = xpos;
            itemWidth = width;
            txtWidth = width;
            object = new TLOverFlow(e, colour, day);
            highlighted = false;
        }

        @Override
        public String toString() {
            return "TLEvent:" + type + " " + text;
        }

        Event getEvent() {
            return type == TYPE_EVENT ? (Event) object : null;
        }

        ArrayList<Event> getEventList() {
            return type == TYPE_LEFT_OVERFLOW || type == TYPE_RIGHT_OVERFLOW ? ((TLOverFlow) object).events
                    : null;
        }

        TLOverFlow getOverflow() {
            return type != TYPE_EVENT ? (TLOverFlow) object : null;
        }

        boolean isOverflow() {
            return type == TYPE_LEFT_OVERFLOW || type == TYPE_RIGHT_OVERFLOW;
        }
    }

    /**
     * A row of items from one calendar, or with calendarId -1 a row of all-day events. Items are
     * added by handleEvents, addTimeLineEvent, addOverFlow and shuffle.
     */
    private static class TLLine {
        long calendarId;

        ArrayList<TLEvent> events;

        TLLine(TLEvent te, long cid) {
            calendarId = cid;
            events = new ArrayList<TLEvent>();
            events.add(te);
        }
    }

    /**
     * Shared paints whose colours change as they are reused while drawing, so each draw step sets
     * the colour it needs first.
     */
    Paint linePaint;
    Paint fillPaint;
    Paint textPaint;
    Paint textPaintBold;
    Paint mediumTextPaint;
    Paint smallTextPaint;

    /**
     * mTemp is scratch for date formatting and is overwritten by many helpers. mTime holds the
     * first shown day and is the base of every header date.
     */
    Calendar mTemp;
    Calendar mTime;
    /**
     * User settings read in the constructor; through showNormal and getDisplayDay they decide
     * whether a timed event is placed by its own time zone.
     */
    boolean mShowTodayInCurrentTimezone;
    boolean mShowInOwnTimezone;
    /**
     * Julian day numbers of today and of the first shown day, both computed in mTimezone.
     */
    int mTodayJulian;
    int mFirstJulianDay;

    int mStartX = 0;
    int mStartY = 0;

    int viewX = 0;
    int viewY = 0;

    /**
     * Seek position passed to giveSeek once layout completes.
     */
    int scale;

    private int deviceOrientation = -1;

    /**
     * Chosen in the constructor from the theme setting; selects the colour set and the light or
     * white icon variants.
     */
    boolean mThemeDark;

    int textColour;
    int textHightColour;

    int boxBackColour;
    int backCursor;
    int backColourDark;
    int backColourLight;
    int altTextColour;
    int lineColour;
    int underlineColour;
    int headerColour1;
    int headerColour2;
    int footerColour;

    /**
     * Corner radii of the overflow count boxes.
     */
    float boxX;
    float boxY;

    /**
     * Paddings in pixels, converted from dp in the constructor.
     */
    int TEXT_PADDING;
    int LINE_PADDING;
    /**
     * Number of rows given to all-day lines, between 0 and 3; handleEvents sets it to the smaller
     * of allDayLines and 3. It is static, so every TimelineView instance shares it.
     */
    private static int MAX_ALL_DAYS = 3;

    /**
     * White arrows page the footer list; the orange drawables mark rows scrolled out of view.
     */
    Bitmap upWhiteArrow;
    Bitmap downWhiteArrow;
    Drawable upArrow;
    Drawable downArrow;

    /**
     * Passed to the event loader as its cancel callback; it only logs.
     */
    private final Runnable mCancelCallback = new Runnable() {
        @Override
        public void run() {
            handleCancel();
        }
    };

    /**
     * Which scroll arrows onDraw shows; checkCursor sets them from the scroll offsets.
     */
    boolean upDayArrowOn = false;
    boolean downDayArrowOn = false;
    boolean upOtherArrowOn = false;
    boolean downOtherArrowOn = false;

    /**
     * Set once onLayout has sized the view. Load callbacks skip handleEvents until then, because
     * layout needs dayWidth and lineHeight.
     */
    boolean layoutDone;

    /**
     * Receives touches from onTouch; the listener maps taps, double taps and flings to cursor
     * moves, peeks and navigation.
     */
    private GestureListener mGestureListener;
    private GestureDetectorCompat mGesture;

    /**
     * Reads settings and theme colours, builds paints and the gesture detector, takes focus so
     * dispatchKeyEvent receives keys, and starts the calendar colour query. Sizes are not known
     * yet; onLayout finishes the setup and picks the mode from scale.
     */
    public TimelineView(Activity c, long time, CalendarController controller,
            EventLoader eventLoader, String timez, int scale) {
        super(c);

        mEventLoader = eventLoader;
        mController = controller;
        mTimezone = timez;
        mDeviceTimezone = Time.getCurrentTimezone();

        mTemp = Calendar.getInstance();
        mTime = Calendar.getInstance();

        // The start is pinned to noon of the default-timezone calendar before computing the first
        // Julian day, so that day is taken from mid-day.
        mTime.setTimeInMillis(time);
        mTime.set(Calendar.HOUR_OF_DAY, 12);
        long timeInMillis = mTime.getTimeInMillis();

        mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(c);
        mShowInOwnTimezone = Utils.getShowInOwnTimezone(c);

        mTodayJulian = getJulianDay(System.currentTimeMillis());
        mFirstJulianDay = getJulianDay(timeInMillis);

        Log("Today is " + mTodayJulian + " our first is " + mFirstJulianDay
                + " for " + showDate(timeInMillis));

        String themes = Utils.getTheme(c);

        this.scale = scale;

        mRes = c.getResources();

        // One dp in pixels. On a screen with density 2.0 this gives footerHeight 44 and
        // headerHeight 88.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                mRes.getDisplayMetrics());

        boxX = 2 * px;
        boxY = 2 * px;

        downArrow = mRes.getDrawable(R.mipmap.arrow_down_orange_1x);
        upArrow = mRes.getDrawable(R.mipmap.arrow_up_orange_1x);
        upWhiteArrow = getResourceBitmap(R.mipmap.arrow_up, 0.25f);
        downWhiteArrow = getResourceBitmap(R.mipmap.arrow_down, 0.25f);

        arrowHeight = (int) (ARROW_SIZE * px);
        arrowWidth = (int) (ARROW_SIZE * px);
        hour24 = mRes.getString(R.string.overlapping_event);
        annivFormat = mRes.getString(R.string.anniversary_title);

        TEXT_PADDING = (int) (8 * px);
        LINE_PADDING = (int) (2 * px);
        footerHeight = (int) (22.0f * px);
        headerHeight = (int) (44.0f * px);

        // Both colours start as the highlight colour; the theme branch below replaces textColour.
        textHightColour = textColour = mRes
                .getColor(R.color.timeline_text_highlight);

        if (themes.equals("dark")) {
            mThemeDark = true;
            boxBackColour = mRes.getColor(R.color.timeline_box_back_dark);
            backCursor = mRes.getColor(R.color.timeline_back_cursor_dark);
            backColourDark = mRes.getColor(R.color.timeline_back_dark);
            backColourLight = mRes.getColor(R.color.timeline_back_light);
            textColour = mRes.getColor(R.color.timeline_text_dark);
            altTextColour = mRes.getColor(R.color.timeline_alt_text_dark);
            lineColour = mRes.getColor(R.color.timeline_line_dark);
            underlineColour = mRes.getColor(R.color.timeline_underline_dark);
            headerColour1 = mRes.getColor(R.color.timeline_header_dark1);
            headerColour2 = mRes.getColor(R.color.timeline_header_dark2);
            footerColour = mRes.getColor(R.color.timeline_footer_back_dark);
        } else {
            mThemeDark = false;
            backCursor = mRes.getColor(R.color.timeline_back_cursor_light);
            boxBackColour = mRes.getColor(R.color.timeline_box_back_light);
            lineColour = mRes.getColor(R.color.timeline_line_light);
            underlineColour = mRes.getColor(R.color.timeline_underline_light);
            headerColour1 = mRes.getColor(R.color.timeline_header_light1);
            headerColour2 = mRes.getColor(R.color.timeline_header_light2);
            footerColour = mRes.getColor(R.color.timeline_footer_back_light);

            backColourDark = mRes.getColor(R.color.timeline_back_dark);
            backColourLight = mRes.getColor(R.color.timeline_back_light);
            textColour = mRes.getColor(R.color.timeline_text_light);
            altTextColour = mRes.getColor(R.color.timeline_alt_text_light);
        }

        linePaint = new Paint();
        linePaint.setColor(lineColour);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(px);
        linePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = getTextPaint(12, false);
        textPaintBold = getTextPaint(12, true);

        mediumTextPaint = getTextPaint(10, false);
        smallTextPaint = getTextPaint(8, true);

        // Reserves space at the right of the footer for the up arrow, a counter as wide as
        // "30/30", the down arrow and 4 dp.
        FOOTER_SIZE_WIDTH = (int) (textPaint.measureText("30/30")
                + downWhiteArrow.getWidth() * 2 + 4 * px);

        mGestureListener = new GestureListener();
        mGesture = new GestureDetectorCompat(getContext(), mGestureListener);

        // As its own touch listener the view forwards every touch to the gesture detector through
        // onTouch.
        setOnTouchListener(this);

        // Focus is needed for dispatchKeyEvent to receive arrow and text keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        layoutDone = false;

        // The colour query completes asynchronously and calls loadEvents(0) from onQueryComplete.
        createService();
    }

    /**
     * A Time in mTimezone supplies only its gmtoff, so the result is the date of time as seen in
     * the display time zone.
     */
    private int getJulianDay(long time) {
        Time t = new Time(mTimezone);
        t.set(time);
        int day = Time.getJulianDay(time, t.gmtoff);
        return day;
    }

    private Bitmap getResourceBitmap(int res, float scale) {
        Bitmap b = BitmapLoader.getBitmapFromResource(res);
        return BitmapLoader.getScaledBitmapFromBitmap(b, scale);
    }

    /**
     * Sizes are given in dp; px is recomputed here from the display metrics.
     */
    private Paint getTextPaint(int size, boolean bold) {
        Paint textPaint = new Paint();
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(px * size);

        if (bold)
            textPaint.setTypeface(CalendarApplication.getBoldTypeface());
        else
            textPaint.setTypeface(CalendarApplication.getTypeface());

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        return textPaint;
    }

    /**
     * Paints in layers: stripes and the all-day overlay, footer, day dividers, row lines, then
     * events clipped to the area between header and footer, and finally the header and scroll
     * arrows on top. drawMiddle returns the y where the all-day area ends, which places the
     * arrows.
     */
    @Override
    public void onDraw(Canvas c) {

        int endDay = drawMiddle(c);

        drawFooter(c);

        // Day dividers step one day in short modes; modes after TL_MODE_14DAY step dayWidth * 7,
        // so each line falls on a week boundary.
        if (numDays != 1) {
            int divider;
            if (mView > TL_MODE_14DAY) {
                divider = dayWidth * 7;
            } else {
                divider = dayWidth;
            }
            int x = divider;
            linePaint.setColor(lineColour);
            for (int dayn = 1; dayn < numDays; dayn++) {
                c.drawLine(x, 0, x, displayHeight - footerHeight - 1, linePaint);
                x += divider;
            }
        }

        int y = headerHeight;

        // Ten horizontal lines bound the NUM_ROWS rows; the one at index MAX_ALL_DAYS, under the
        // last all-day row, uses underlineColour.
        for (int i = 0; i < 10; i++) {
            if (i == MAX_ALL_DAYS) {
                linePaint.setColor(underlineColour);
            } else {
                linePaint.setColor(lineColour);
            }

            c.drawLine(0, y, displayWidth, y, linePaint);

            y += lineHeight;
        }

        // The clip keeps boxes and labels that run past the first or last day inside the event
        // area; restore lifts it before the header is drawn.
        c.save();

        Rect dest = new Rect();
        dest.top = headerHeight;
        dest.bottom = displayHeight - footerHeight;
        dest.left = 0;
        dest.right = displayWidth;

        c.clipRect(dest);

        drawEvents(c);

        c.restore();

        drawHeader(c);

        int ax = (int) (displayWidth - arrowWidth - 8 * px);
        int ay = (int) (4 * px);

        // The timed-area arrows sit at the top and bottom of the timed rows, the all-day arrows at
        // the top and bottom of the all-day rows, all at the right edge.
        if (upOtherArrowOn) {
            drawDrawable(c, ax, ay + endDay, upArrow, arrowWidth, arrowHeight);
        }

        if (downOtherArrowOn) {
            drawDrawable(c, ax, displayHeight - ay - arrowHeight - footerHeight,
                    downArrow, arrowWidth, arrowHeight);
        }

        if (upDayArrowOn) {
            drawDrawable(c, ax, ay + headerHeight, upArrow, arrowWidth,
                    arrowHeight);
        }

        if (downDayArrowOn) {
            drawDrawable(c, ax, endDay - ay - arrowHeight, downArrow, arrowWidth,
                    arrowHeight);
        }

    }

    private void drawDrawable(Canvas c, int x, int y, Drawable d, int w, int h) {
        d.setBounds(x, y, x + w - 1, y + h - 1);
        d.draw(c);
    }

    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public void onTap(MotionEvent e) {
        handleTap(e, false);
    }

    public void onLongPress(MotionEvent e) {
    }

    public float getScale() {
        return 0;
    }

    public float getImageX() {
        return 0;
    }

    public float getImageY() {
        return 0;
    }

    public int getCenterX() {
        return 0;
    }

    public int getCenterY() {
        return 0;
    }

    public void redraw() {
    }

    public boolean waitForDraw(int millis) throws InterruptedException {
        return false;
    }

    public int getImageWidth() {
        return 0;
    }

    public int getImageHeight() {
        return 0;
    }

    public int getScaledWidth() {
        return 0;
    }

    public int getScaledHeight() {
        return 0;
    }

    public void setPosition(float x, float y) {
    }

    public boolean isLandscape() {
        return false;
    }

    public void setScale(float scale) {
    }

    public void animationStop() {
    }

    public void animationStart(Animation a) {
    }

    public int getDeviceOrientation() {
        return 0;
    }

    public GestureImageViewListener getGestureImageViewListener() {
        return null;
    }

    public void tick() {
    }

    public boolean swipe(boolean left) {
        return false;
    }

    public void cleanUp() {
    }

    /**
     * Clearing eventTime makes loadEvents fetch again even though mTime has not moved.
     */
    public void eventsChanged() {
        eventTime = -1;
        loadEvents(2);
    }

    /**
     * Maps a seek percentage to a mode, inverted so 100 is the shortest range: seek 100 becomes 0
     * and selects TL_MODE_1DAY75, while seek 10 becomes 90 and 90 / VIEW_SCALER = 10 selects
     * TL_MODE_84DAY.
     */
    public void giveSeek(long percent) {
        percent = 100 - percent;

        int newView = (int) (percent / VIEW_SCALER);

        if (newView > NUM_VIEWS - 1) {
            newView = NUM_VIEWS - 1;
        }

        Log("View =" + newView + " from scale " + percent);

        // Only a change of mode does work. A different day count needs a new load window; the same
        // day count lets loaded events be laid out again at the new scale, once layout exists.
        if (newView != mView) {

            eventTime = -1;

            mView = newView;

            int oldays = numDays;

            configure();

            if (numDays != oldays) {
                loadEvents(3);
            } else if (layoutDone && mEvents != null && mEvents.size() > 0) {
                handleEvents(mFirstJulianDay);
            }

            postInvalidate();
        }
    }

    public void handleMenu(long item) {
    }

    /**
     * Calculate positions for layout
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Everything is derived only when the bounds change; a layout pass with the same bounds
        // keeps the current mode and events.
        if (changed) {

            deviceOrientation = getResources().getConfiguration().orientation;

            mSavedWidth = r - l;
            mSavedHeight = b - t;

            int footHead = footerHeight + headerHeight;

            // Rows get equal integer heights and mSavedHeight is trimmed to fit them exactly.
            // Example: height 800 with header 88 and footer 44 gives lineHeight (800 - 132) / 9 =
            // 74 and a used height of 666 + 132 = 798.
            lineHeight = (mSavedHeight - footHead) / NUM_ROWS;

            int anniv;

            if (mThemeDark) {
                anniv = R.mipmap.icon_anniversary_white_1x;
            } else {
                anniv = R.mipmap.icon_anniversary_1x;
            }

            mSavedHeight = NUM_ROWS * lineHeight + footHead;

            triangleWidth = lineHeight / 3;

            displayHeight = mSavedHeight;

            displayWidth = mSavedWidth;

            mCentreX = displayWidth / 2;
            mCentreY = displayHeight / 2;

            viewX = mCentreX;
            viewY = mCentreY;

            // Resetting mView to -1 makes giveSeek see a new mode and run configure with the new
            // width, even when the seek position is unchanged.
            mView = -1;

            layoutDone = true;

            giveSeek(scale);

            Bitmap b1 = BitmapLoader.getBitmapFromResource(anniv);

            // Scales the anniversary icon to the row height less three paddings; setFooterText
            // reuses bmScale for footer icons. Example: lineHeight 74 and LINE_PADDING 4 give 62
            // pixels, so a 31-pixel bitmap gets scale 2.0.
            bmScale = lineHeight - LINE_PADDING * 3;

            bmScale = bmScale / b1.getHeight();

            anniversary = BitmapLoader.getScaledBitmapFromBitmap(b1, bmScale);

            Log("OnLayout " + displayHeight + " " + displayWidth
                    + " daywidth=" + dayWidth + " lineHeight " + lineHeight);
        }

    }

    private void Log(String msg) {
        Log.d("TML", msg);
    }

    /**
     * The header has two bands. The top headerHeightTop pixels hold two half-height text lines
     * (week and month, then dates or day letters); the band below holds hour labels or day
     * numbers, and its fill stops before the extra stripes.
     */
    private void drawHeader(Canvas c) {

        fillPaint.setColor(headerColour2);
        c.drawRect(0, 0, displayWidth, headerHeightTop, fillPaint);

        fillPaint.setColor(headerColour1);
        int headerWidth = displayWidth - extraParts * partWidth;

        c.drawRect(0, headerHeightTop, headerWidth, headerHeight, fillPaint);

        switch (mView) {
        case TL_MODE_1DAY75:
            showWeekMonthYear(c, 0, mTime.getTimeInMillis(), 0);
            showDate(c, 0, mTime.getTimeInMillis(), 10);
            showHours2(c, 0, hours7to5apm);
            break;

        case TL_MODE_1DAY24:
            showWeekMonthYear(c, 0, mTime.getTimeInMillis(), 0);
            showDate(c, 0, mTime.getTimeInMillis(), 10);
            showHours2(c, 0, hours24);
            break;
        case TL_MODE_2DAY:
        case TL_MODE_3DAY:
        case TL_MODE_4DAY:
        case TL_MODE_5DAY:
            showWeekMonthYear(c, 0, mTime.getTimeInMillis(), 0);
            showDates(c);
            if (mView == TL_MODE_5DAY) {
                showHours2(c, hours8to4);
            } else {
                showHours2(c, hours7to5);
            }
            break;
        case TL_MODE_7DAY:
            showWeekMonthYear(c, 0, mTime.getTimeInMillis(), 0);
            showDates(c);
            showHours3(c, hours7to5Short);
            break;

        case TL_MODE_14DAY:
        case TL_MODE_28DAY:
        case TL_MODE_56DAY:
        case TL_MODE_84DAY:
            showWeeks(c, 0);
            if (mView == TL_MODE_14DAY) {
                showDates(c);
                showHours3(c, hours8to4Short);
            } else {
                // day letters on top, day numbers below
                showAllDays(c, false, false,
                        mView == TL_MODE_28DAY ? 1 : 2);
                showAllDays(c, true, true,
                        mView == TL_MODE_28DAY ? 1 : 2);
            }
            break;

        }

    }
    
    /**
     * One centred date per day; seven days or fewer use long weekday names (format 10), longer
     * ranges the short ones.
     */
    private void showDates(Canvas c){
        long time = mTime.getTimeInMillis();
        
        int format = (numDays <= 7) ? 10 : 30;
        
        for (int i = 0; i < numDays; i++, time += JulianDateTime.MS_PER_DAY) {
            showDate(c, i, time, format);
        }
    }

    /**
     * Alternating stripes: light on even stripes, ceil(numParts / 2) of them, and dark on odd
     * ones, each loop stepping two stripes. Returns the bottom y of the all-day overlay, or
     * headerHeight when no rows are laid out yet.
     */
    private int drawMiddle(Canvas c) {
        Paint fill = fillPaint;

        fill.setColor(backColourLight);
        int x = 0;
        int count = numParts - numParts / 2;
        for (int i = 0; i < count; i++) {
            c.drawRect(x, headerHeight, x + partWidth, displayHeight
                    - footerHeight, fill);
            x += (partWidth * 2);
        }

        fill.setColor(backColourDark);
        x = partWidth;
        count = numParts / 2;
        for (int i = 0; i < count; i++) {
            c.drawRect(x, headerHeight, x + partWidth, displayHeight
                    - footerHeight, fill);
            x += (partWidth * 2);
        }

        // The extra stripes form one block. With an even stripe count they are light; otherwise
        // fillPaint still holds the dark colour from the loop above.
        if (extraParts != 0) {
            if ((numParts & 1) == 0) {
                fill.setColor(backColourLight);
            }
            x = numParts * partWidth;
            int w = extraParts * partWidth;
            c.drawRect(x, headerHeight, x + w, displayHeight - footerHeight,
                    fill);
        }

        int i = headerHeight;

        // The overlay is MAX_ALL_DAYS rows tall, which is 0 when there are no all-day lines.
        if (mTimeLineEvents != null) {
            int allLen = MAX_ALL_DAYS;
            // Draw all day area overlay
            fill.setColor(ALL_DAY_OVERLAY);

            i = headerHeight + lineHeight * allLen;

            c.drawRect(0, headerHeight, displayWidth, i, fill);
        }

        return i;

    }

    /**
     * Derives stripe and day widths for mView from mSavedWidth, so it must run after onLayout.
     * Example: TL_MODE_7DAY on a 1080-pixel view has 14 stripes, partWidth 77, displayWidth 1078
     * and dayWidth 154, two stripes per day.
     */
    private void configure() {

        headerHeightTop = headerHeight / 3 * 2;

        numDays = daysPerView[mView];
        numParts = parts[mView];
        extraParts = extras[mView];

        int tparts = extraParts + numParts;

        partWidth = mSavedWidth / tparts;
        displayWidth = partWidth * tparts;
        dayWidth = displayWidth / numDays;

    }

    /**
     * Weekday name and day of month from the default-timezone calendar; format 10 asks for the
     * long weekday name, anything else the short one.
     */
    private String getDate(long millis, int format) {
        mTemp.setTimeInMillis(millis);
        String day = String.format("%d", mTemp.get(Calendar.DAY_OF_MONTH));

        int cf;

        if (format == 10) {
            cf = Calendar.LONG;
        } else {
            cf = Calendar.SHORT;
        }

        String dow = mTemp.getDisplayName(Calendar.DAY_OF_WEEK, cf,
                Locale.getDefault());

        return dow + " " + day;
    }

    /**
     * Centres the text in day column offset on the second half-line of the top band. The baseline
     * is the half-line's middle minus half the font spacing minus ascent, which is negative, so
     * the text box ends up vertically centred.
     */
    private void showDate(Canvas c, int offset, long time, int format) {

        String times = getDate(time, format);

        int x = offset * dayWidth;

        textPaint.setColor(textColour);

        int tw = (int) textPaint.measureText(times);

        x += ((dayWidth - tw) / 2);

        int lineHeight = (headerHeightTop) / 2;
        int y = (int) (lineHeight / 2.0f - textPaint.getFontSpacing() / 2.0f - textPaint
                .ascent())
                + lineHeight;

        c.drawText(times, x, y, textPaint);
    }

    /**
     * Moves the view to a new first day only when time falls on a different Julian day. A time
     * equal to the cursor event's start is ignored; that is the time setCursor itself sends to the
     * controller as a GO_TO.
     */
    public void setTime(long time) {

        // Check clicking on cursor event
        mTemp.setTimeInMillis(time);
        // The day check uses noon of that date in the default timezone.
        mTemp.set(Calendar.HOUR_OF_DAY, 12);
        long ttime = mTemp.getTimeInMillis();

        int first = getJulianDay(ttime);

        if (first != mFirstJulianDay) {
            TLEvent te = getCursorEvent();

            Event e;

            if (te != null) {
                if (te.type == TLEvent.TYPE_EVENT) {
                    e = te.getEvent();
                } else {
                    TLOverFlow to = te.getOverflow();
                    e = to.events.get(0);
                }

                if (time == e.getStartMillis()) {
                    Log("Ignoring cursor time " + showDate(time));
                    return;
                }
            }

            Log("Set time " + showDate(time) + " was "
                    + mTime.getTime().toString() + " " + first + " =="
                    + mFirstJulianDay + " ?");

            // mTime keeps the exact time given, not the noon value used for the check.
            mTime.setTimeInMillis(time);
            mFirstJulianDay = first;
            loadEvents(4);
            postInvalidate();
        }
    }

    /**
     * Week number from Utils under the user's week settings, formatted with a plural resource;
     * shortF picks the short form.
     */
    public String getWeekString(long time, boolean shortF) {
        int weekNum = Utils.getWeekNumberFromTime(time, getContext());

        int res = R.plurals.weekN;
        if (shortF)
            res = R.plurals.weekNShort;

        String weekString = getResources().getQuantityString(res, weekNum,
                weekNum);

        return weekString;
    }
    
    public String getWeekString(int weekNum, boolean shortF) {
        int res = R.plurals.weekN;
        if (shortF)
            res = R.plurals.weekNShort;

        String weekString = getResources().getQuantityString(res, weekNum,
                weekNum);

        return weekString;
    }
    
    /**
     * Formats two week numbers for a range that crosses a week boundary.
     */
    public String getWeekString(int week1, int week2, boolean shortF) {
        int res = R.string.weekN2;
        if (shortF)
            res = R.string.weekNShort2;

        String weekString = getResources().getString(res, week1, week2);

        return weekString;
    }

    /**
     * Labels week offset with its week and month, centred in a column seven days wide; the short
     * form uses "." and the medium font.
     */
    private void showWeek(Canvas c, int offset, long time, int yOffset,
            boolean shortF) {

        String divider = "-";

        if (shortF) {
            divider = ".";
        }

        String times = getWeekString(time, shortF) + divider
                + getDate(time, shortF);

        int weekWidth = dayWidth * 7;
        int x = offset * weekWidth;

        int lineHeight = headerHeightTop / 2;

        Paint tp = shortF ? mediumTextPaint : textPaint;

        tp.setColor(textColour);

        int tw = (int) tp.measureText(times);

        x += ((dayWidth * 7 - tw) / 2);

        int y = (int) (lineHeight / 2.0f - tp.getFontSpacing() / 2.0f - tp
                .ascent()) + yOffset * lineHeight;
        c.drawText(times, x, y, tp);
    }

    private String getDate(long time, boolean sh) {
        return getDate(time, sh, true);
    }

    /**
     * Month name with optional year in mTimezone: short gives an abbreviated month and two-digit
     * year (MMM yy), long the full month and four-digit year.
     */
    private String getDate(long time, boolean sh, boolean includeYear) {

        String ff;
        if (sh) {
            if (includeYear)
                ff = "MMM yy";
            else
                ff = "MMM";
        } else {
            if (includeYear)
                ff = "MMMM yyyy";
            else
                ff = "MMMM";
        }

        SimpleDateFormat format = new SimpleDateFormat(ff, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(mTimezone));
        String output = format.format(new Date(time));
        return output;
    }

    /**
     * Month-and-year range without day numbers for the span time to time2.
     */
    private String getDateRange(long time, long time2) {

        int flags = DateUtils.FORMAT_NO_MONTH_DAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

        String output = Utils.formatDateRange(getContext(), time, time2, flags);
        
        return output;
    }

    /**
     * Picks the header title by how the range sits in weeks, months and years. One day: week and
     * month. One week: the week and a month range. Two weeks in one month: both week numbers and
     * the range. Otherwise each end gets its own week and month, the first dropping its year when
     * both ends share it.
     */
    private void showWeekMonthYear(Canvas c, int offset, long time, int yOffset) {
        String times;

        if (numDays == 1) {
            times = getWeekString(time, false) + " - " + getDate(time, false);
        } else {
            // Time of the last shown day, numDays - 1 days of milliseconds after the first.
            long end = time + (numDays - 1) * JulianDateTime.MS_PER_DAY;
            Context ctx = getContext();

            int ourWeek = Utils.getWeekNumberFromTime(time, ctx);
            int endWeek = Utils.getWeekNumberFromTime(end, ctx);

            if (endWeek == ourWeek) {
                times = getWeekString(ourWeek, false) + " - "
                        + getDateRange(time, end);
            } else {

                mTemp.setTimeInMillis(time);
                int ourMonth = mTemp.get(Calendar.MONTH);
                int ourYear = mTemp.get(Calendar.YEAR);

                mTemp.setTimeInMillis(end);
                int endMonth = mTemp.get(Calendar.MONTH);
                int endYear = mTemp.get(Calendar.YEAR);

                if (ourMonth == endMonth) {

                    String weekpart = getWeekString(ourWeek, endWeek, false);

                    times = weekpart + " - " + getDateRange(time, end);

                } else {
                    String weekpart;

                    if (ourYear == endYear) {
                        weekpart = getWeekString(ourWeek, false)
                                + "-" + getDate(time, false, false);
                    } else {
                        weekpart = getWeekString(ourWeek, false)
                                + "-" + getDate(time, false);
                    }
                    String weekpart2 = getWeekString(endWeek, false) + "-"
                            + getDate(end, false);

                    times = weekpart + " - " + weekpart2;
                }
            }
        }

        int lineHeight = headerHeightTop / 2;

        textPaint.setColor(textColour);

        int tw = (int) textPaint.measureText(times);

        int x = (displayWidth - tw) / 2;

        int y = (int) (lineHeight / 2.0f - textPaint.getFontSpacing() / 2.0f - textPaint
                .ascent()) + yOffset * lineHeight;

        c.drawText(times, x, y, textPaint);
    }

    /**
     * One label per full week; 56 or more days switch to the short format so labels fit the
     * narrower columns.
     */
    private void showWeeks(Canvas c, int yOffset) {

        long time = mTime.getTimeInMillis();

        int weeks = numDays / 7;

        boolean shortF = (numDays >= 56);

        for (int i = 0; i < weeks; i++, time += JulianDateTime.MS_PER_DAY * 7) {
            showWeek(c, i, time, yOffset, shortF);
        }
    }

    /**
     * Baseline centred in the lower header band between headerHeightTop and headerHeight.
     */
    private void showHours2(Canvas c, int offset, String[] hours) {

        int lineHeight = (headerHeight - headerHeightTop);

        int y = (int) (lineHeight / 2.0f - smallTextPaint.getFontSpacing() / 2.0f - smallTextPaint
                .ascent()) + headerHeightTop;

        showHours(c, offset, hours, y);

    }

    private void showHours3(Canvas c, int offset, String[] hours) {

        int lineHeight = (headerHeight - headerHeightTop);

        int y = (int) (lineHeight / 2.0f - smallTextPaint.getFontSpacing() / 2.0f - smallTextPaint
                .ascent()) + headerHeightTop;

        showHours(c, offset, hours, y);

    }

    /**
     * Spaces labels evenly across one day column, each centred on a boundary; the gap pw is
     * dayWidth over labels + 1 + extraParts. Example: hours24 in TL_MODE_1DAY24 gives pw =
     * dayWidth / 26, the width of one hour in getHourForType, so label i sits at hour i + 1.
     */
    private void showHours(Canvas c, int offset, String[] hours, int y) {
        int x = offset * dayWidth;

        int pw = (dayWidth / (hours.length + 1 + extraParts));

        smallTextPaint.setColor(textColour);

        for (int i = 0; i < hours.length; i++) {
            x += pw;
            String times = hours[i];
            int tw = (int) smallTextPaint.measureText(times);

            int tx = x + (0 - tw) / 2;

            c.drawText(times, tx, y, smallTextPaint);
        }

    }

    private void showHours2(Canvas c, String[] hours) {

        for (int i = 0; i < numDays; i++) {
            showHours2(c, i, hours);
        }
    }

    private void showHours3(Canvas c, String[] hours) {

        for (int i = 0; i < numDays; i++) {
            showHours3(c, i, hours);
        }
    }

    private String getDay(long millis) {
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
        return Utils.formatDateRange(getContext(), millis, millis, flags);
    }

    private String getJustDay(long millis) {
        mTemp.setTimeInMillis(millis);
        return "" + mTemp.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * First character of the short weekday name, used for the day-letter row.
     */
    private String getJustDayOfWeek(long millis) {
        mTemp.setTimeInMillis(millis);
        String dow = mTemp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                Locale.getDefault());
        return dow.substring(0, 1);
    }

    private void showDay(Canvas c, int offset, long time, boolean justDay,
            int y, Paint textPaint) {
        String times;
        if (justDay) {
            times = getJustDay(time);
        } else {
            times = getJustDayOfWeek(time);
        }

        int x = offset * dayWidth;

        textPaint.setColor(textColour);

        int tw = (int) textPaint.measureText(times);

        c.drawText(times, x + (dayWidth - tw) / 2, y, textPaint);
    }

    /**
     * Labels every step-th day: weekday letters on the top half-line in the medium font, day
     * numbers in the lower band in the small font. The 28-day mode uses step 1; 56 and 84-day
     * modes use step 2, labelling every other day.
     */
    private void showAllDays(Canvas c, boolean justDay, boolean bottom, int step) {

        long time = mTime.getTimeInMillis();

        Paint p;
        int y;

        if (bottom) {
            p = smallTextPaint;
            int lineHeight = (headerHeight - headerHeightTop);
            y = (int) (lineHeight / 2.0f - p.getFontSpacing() / 2.0f - p
                    .ascent()) + headerHeightTop;
        } else {
            int lineHeight = (headerHeightTop) / 2;
            p = mediumTextPaint;
            y = (int) (lineHeight / 2.0f - p.getFontSpacing() / 2.0f - p
                    .ascent()) + lineHeight;
        }

        for (int i = 0; i < numDays; i += step, time += JulianDateTime.MS_PER_DAY * step) {
            showDay(c, i, time, justDay, y, p);
        }
    }

    private String getMonthYear(long millis) {
        mTemp.setTimeInMillis(millis);
        int year = mTemp.get(Calendar.YEAR);
        String month = mTemp.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault());
        return month + " " + year;
    }

    private void showMonthYear(Canvas c, int xoffset, int width, long time) {
        int lineHeight = (headerHeightTop) / 2;

        Paint p = textPaint;

        int y = (int) (lineHeight / 2.0f - p.getFontSpacing() / 2.0f - p
                .ascent());

        String times = getMonthYear(time);

        textPaint.setColor(textColour);

        int tw = (int) textPaint.measureText(times);

        if (tw < width) {
            int x = xoffset + (width - tw) / 2;
            c.drawText(times, x, y, textPaint);
        }
    }

    private void showMonths(Canvas c) {
        mTemp.setTimeInMillis(mTime.getTimeInMillis());

        mTemp.add(Calendar.DAY_OF_YEAR, numDays - 1);

        int startMonth = mTime.get(Calendar.MONTH);
        int endMonth = mTemp.get(Calendar.MONTH);
        if (startMonth == endMonth) {
            showMonthYear(c, 0, displayWidth, mTime.getTimeInMillis());

        } else {

            int dif;

            if (endMonth < startMonth) {
                dif = endMonth + 13 - startMonth;
            } else {
                dif = endMonth + 1 - startMonth;
            }

            int x = 0;

            long time = mTime.getTimeInMillis();

            int daysAv = numDays;

            for (int i = 0; i < dif; i++) {

                mTemp.setTimeInMillis(time);

                int day = mTemp.get(Calendar.DAY_OF_MONTH);

                int numdays = mTemp.getActualMaximum(Calendar.DAY_OF_MONTH);
                int monthDays = (numdays - day) + 1;

                if (monthDays > daysAv) {
                    monthDays = daysAv;
                }

                int size = monthDays * dayWidth;

                showMonthYear(c, x, size, time);

                daysAv -= monthDays;

                time += monthDays * JulianDateTime.MS_PER_DAY;
                x += dayWidth * monthDays;
            }
        }
    }

    /**
     * Debug text for log lines.
     */
    private String showDate(long time) {
        return new Date(time).toString();
    }

    /**
     * Remembers the id of the event under the cursor before a reload so findCursorEvent can
     * restore the cursor. For an overflow counter it takes the event the footer is paging to when
     * footerOffset is in range, else the first one; -1 means no cursor.
     */
    private void saveCursorEvent() {
        TLEvent te = getCursorEvent();

        if (te != null) {
            if (te.type == TLEvent.TYPE_EVENT) {
                cursorEventId = te.getEvent().id;
            } else {
                TLOverFlow to = te.getOverflow();
                int index = 0;

                if (footerOffset > 0 && footerOffset < to.events.size()) {
                    index = footerOffset;
                }

                if (to.events.size() > 0) {
                    cursorEventId = to.events.get(index).id;
                }
            }
            Log("Cursor is on event " + cursorEventId);
        } else {
            cursorEventId = -1;
        }
    }

    /**
     * Requests events starting at mFirstJulianDay into a fresh mEvents list; where only labels the
     * log line. Nothing is requested while mTime is still the time last loaded.
     */
    public void loadEvents(int where) {

        long time = mTime.getTimeInMillis();

        Log(where + " Loading events for " + showDate(time) + " eventTime is "
                + showDate(eventTime));

        saveCursorEvent();

        if (time != eventTime) {
            // The window is two days longer than the view; handleEvents drops whatever falls
            // outside the shown days.
            int nDays = numDays + 2;

            mEvents = new ArrayList<Event>();

            if (mEventLoader != null) {

                mEventLoader.loadEventsInBackgroundNoSkip(nDays, mEvents,
                        mFirstJulianDay, new Runnable() {
                            @Override
                            public void run() {
                                // Records the time captured when the request was made, not mTime
                                // at completion.
                                eventTime = time;
                                if (layoutDone) {
                                    handleEvents(mFirstJulianDay);
                                }
                            }
                        }, mCancelCallback);

            }
        }
    }

    /**
     * Minute of day at which the event should be drawn. With no zone shift (showNormal 0) it is
     * the stored minute; otherwise it adds whole days for the gap between display day and stored
     * day plus the Event.getTimeOffset value in minutes. Example: 1380 (23:00) with an offset of
     * 7,200,000 ms and dayoffset 0 gives 1500, which getXPosition moves to minute 60 of the next
     * day.
     */
    private int getEventMinute(Event e, int time, int dayoffset, int etday) {
        // time from start of day in minutes

        int st = showNormal(e, etday);

        int tn;

        if (st == 0) {
            tn = time;
        } else {
            long offset;
            if (st == 2)
                offset = Event.getTimeOffset(mDeviceTimezone, mTimezone);
            else
                offset = Event.getTimeOffset(e.timezone, mTimezone);

            tn = time + dayoffset * 24 * 60 + (int) (offset / 60000);
        }

        return tn;
    }

    /**
     * Returns 0 to use the stored time, 2 to shift by the device zone against mTimezone for
     * today's events when both settings are on, or 1 to shift by the event's own zone when it
     * differs from mTimezone. All-day events, or the own-zone setting off, give 0.
     */
    private int showNormal(Event e, int etday) {
        int showAlt = 0;

        if (!e.allDay && mShowInOwnTimezone) {
            if (mShowTodayInCurrentTimezone && etday == mTodayJulian) {
                showAlt = 2;
            } else if (!Event.timeZonesEqual(mTimezone, e.timezone)) {
                showAlt = 1;
            }
        }

        return showAlt;
    }

    /**
     * Chooses between the event's calendar day (eday) and its day in its own time zone (etday) by
     * the same rules as showNormal. etday is used only for timed events shown in a differing own
     * zone that are not today's events under the show-today setting.
     */
    private int getDisplayDay(Event e, int eday, int etday) {

        int day;

        if (e.allDay || !mShowInOwnTimezone
                || Event.timeZonesEqual(mTimezone, e.timezone)) {
            day = eday;
        } else if (mShowTodayInCurrentTimezone && mTodayJulian == etday) {
            day = eday;
        } else {
            day = etday;
        }

        return day;
    }

    private void handleCancel() {
        Log(">>> Cancel called");
    }

    /**
     * Rebuilds mTimeLineEvents from mEvents for the days firstJulian to firstJulian + numDays - 1.
     * All-day events fill lines with calendarId -1; timed events go to per-calendar lines through
     * addTimeLineEvent or, outside the mode's minute window, into overflow counters. The cursor
     * and scroll state are then restored and the view redrawn.
     */
    private void handleEvents(int firstJulian) {
        DaySummaryDialog.moveAllDayToStartOrdered(mEvents);
        mTimeLineEvents = new ArrayList<TLLine>();

        Context context = getContext();

        int ourLast = numDays + firstJulian - 1;

        int minMinute = minHour[mView];
        int maxMinute = maxHour[mView];
        boolean showT = showTime[mView];

        allDayLines = 0;

        for (int i = 0; i < mEvents.size(); i++) {
            Event e = mEvents.get(i);

            // check if event falls within current displayed dates

            int first = getDisplayDay(e, e.startDay, e.startDayInTimezone);
            int last = getDisplayDay(e, e.endDay, e.endDayInTimezone);

            // Skips events that end before or start after the shown days. Example: firstJulian
            // 2460000 in a 3-day mode gives ourLast 2460002, so an event starting on 2460003 is
            // dropped.
            if (first > ourLast || last < firstJulian)
                continue;

            int colour = -1;
            // An id missing from colourMap makes unboxing the null result throw; the catch leaves
            // colour at -1, so the event keeps its own colour.
            try {
                colour = colourMap.get(e.calendarId);
            } catch (Exception e1) {
            }

            if (colour != -1) {
                e.color = colour;
            }

            if (e.allDay) {
                Log("Adding AD " + e.title + " " + e.startDay + "-" + e.endDay);
                // The box starts in the column of the event's start day and spans whole days less
                // one pixel. Example: a 3-day event starting one day before the view with dayWidth
                // 154 and px 2 gives x -154 and width 460; drawEvent later clamps the negative x
                // to 0.
                int xoffset = (e.startDay - firstJulian) * dayWidth;
                int size = (((e.endDay - e.startDay) + 1) * dayWidth)
                        - (int) px;

                String title = e.title.toString();

                // Events whose display start lies outside the shown days get the overlap label
                // before the title.
                if (first < mFirstJulianDay || first > mFirstJulianDay + numDays) {
                    title = context.getString(R.string.weekview_overlap_day_label)
                            + " " + title;
                }

                TLEvent te = new TLEvent(e, xoffset, size, size, title, 0, null);

                boolean inserted = false;
                // find an all day line where no event covers this one's start day
                int j = 0;

                // Scans the leading all-day lines, stopping at the first timed line, for one where
                // no event spans this event's start day. The insert index is the first item with a
                // larger x, so each all-day line stays in x order.
                while (j < mTimeLineEvents.size()) {
                    TLLine tl = mTimeLineEvents.get(j);
                    if (tl.calendarId != -1)
                        break;

                    int insertIndex = -1;

                    boolean hasus = false;
                    for (int k = 0; k < tl.events.size(); k++) {
                        TLEvent te2 = tl.events.get(k);
                        Event ev = te2.getEvent();
                        if (e.startDay >= ev.startDay
                                && e.startDay <= ev.endDay) {
                            hasus = true;
                            break;
                        }
                        if (te2.xpos > xoffset && insertIndex == -1) {
                            insertIndex = k;
                        }
                    }

                    if (!hasus) {
                        if (insertIndex == -1) {
                            tl.events.add(te);
                        } else {
                            tl.events.add(insertIndex, te);
                        }
                        inserted = true;
                        Log("Inserted " + te.getEvent().title.toString()
                                + " to line " + j + " " + tl.events.size()
                                + " at " + insertIndex);
                        break;
                    }

                    j++;
                }

                // add on new line
                if (!inserted) {
                    // No all-day line had room, so a new one is appended and counted.
                    mTimeLineEvents.add(new TLLine(te, -1));
                    allDayLines++;
                }

            } else {
                // first - e.startDay adds whole days when the event is displayed on another day
                // than its stored one.
                int tn = getEventMinute(e, e.startTime, first - e.startDay,
                        e.startDayInTimezone);

                // Starts before or after the mode's minute window collapse into a counter at that
                // day's left or right edge; for TL_MODE_1DAY24 the window is the whole day.
                if (tn < minMinute) {
                    // put into overflow
                    addOverFlow(e.calendarId, first,
                            TLEvent.TYPE_LEFT_OVERFLOW, e.color, e);
                } else if (tn > maxMinute) {
                    // put into overflow
                    addOverFlow(e.calendarId, first,
                            TLEvent.TYPE_RIGHT_OVERFLOW, e.color, e);
                } else {

                    String time = null;
                    int timeW = 0;
                    String text;

                    if (showT) {
                        // The label is the time (which already ends in a space), another space and
                        // the title. timeW measures only the time with half padding so drawEvent
                        // can split the two.
                        time = getTime(e, context) + " ";
                        timeW = getEventTextWidth(time, false);
                        text = time + " " + e.title;
                    } else {
                        text = e.title.toString();
                    }

                    int tw = getEventTextWidth(text, true);

                    addTimeLineEvent(e, tw, first, last, text, timeW,
                            time);
                }

            }
        }

        // setCursor(0, 0) puts the cursor on the first item of the first line as a default;
        // findCursorEvent then moves it back to the saved event if that event is still laid out.
        setCursor(0, 0);

        // All-day rows take at most 3 of the NUM_ROWS rows; with fewer all-day lines the timed
        // rows get the rest.
        if (allDayLines > 3) {
            MAX_ALL_DAYS = 3;
        } else {
            MAX_ALL_DAYS = allDayLines;
        }

        allDayOffset = 0;
        lineOffset = 0;
        findCursorEvent();
        checkCursor();
        postInvalidate();

        Log("Got " + allDayLines + " all day lines");

    }

    /**
     * Label width plus TEXT_PADDING, or plus half of it for the time prefix.
     */
    private int getEventTextWidth(String title, boolean padding) {
        int tw = (int) textPaint.measureText(title);

        if (padding) {
            tw += TEXT_PADDING;
        } else {
            tw += TEXT_PADDING / 2;
        }

        return tw;
    }

    /**
     * Left edge: the display day's column plus the minute's offset within it; a shifted minute
     * past 1440 moves into the next column.
     */
    private int getXPosition(Event e, int first) {
        int day;
        int tn = getEventMinute(e, e.startTime, first - e.startDay,
                e.startDayInTimezone);

        day = first - mFirstJulianDay;

        if (tn > 1440) {
            day++;
            tn = tn - 1440;
        }

        int ht = getHourForType(tn);
        int xpos = dayWidth * day + ht;

        return xpos;
    }

    /**
     * Right edge, computed the same way from the end time and the display end day.
     */
    private int getEndPosition(Event e, int last) {
        int tn = getEventMinute(e, e.endTime, last - e.endDay,
                e.endDayInTimezone);

        int day = last - mFirstJulianDay;

        if (tn > 1440) {
            day++;
            tn = tn - 1440;
        }

        int ht = getHourForType(tn);
        int endPos = dayWidth * day + ht;

        return endPos;
    }

    /**
     * Pixel offset of a minute inside one day column. Modes with the 6:00 to 18:00 window clamp to
     * it and spread 720 minutes over dayWidth: with dayWidth 996, minute 540 gives 180 and 996 *
     * 180 / 720 = 249. TL_MODE_1DAY24 spreads 24 + 2 hours, so with dayWidth 1040 minute 600 lands
     * at 400. Other modes return 0, placing items at the day's start.
     */
    private int getHourForType(int hour) {
        int retval = 0;
        switch (mView) {
        case TL_MODE_1DAY75:
        case TL_MODE_2DAY:
        case TL_MODE_3DAY:
        case TL_MODE_4DAY:
        case TL_MODE_5DAY:
        case TL_MODE_7DAY:
        case TL_MODE_14DAY:
            int offset;
            if (hour <= 360) {
                offset = 0;
            } else if (hour >= 1080) {
                offset = 12 * 60;
            } else {
                offset = hour - 360;
            }
            retval = dayWidth * offset / (12 * 60);
            break;
        case TL_MODE_1DAY24:
            retval = dayWidth * hour / ((24 + extraParts) * 30 * 2);
            break;
        }
        return retval;
    }

    /**
     * Places a timed event in the first line of its calendar where its span, from xpos to the
     * larger of label end and box end, overlaps nothing. Lines of one calendar stay together:
     * foundCalendar ends as the index after the last same-calendar line, and the search stops once
     * that block ends. Example: lines for calendars 5, 5, 7 with both 5-lines taken put the new
     * line at index 2.
     */
    private void addTimeLineEvent(Event e, int tw, int first, int last,
            String text, int timeW, String time) {
        int xpos = getXPosition(e, first);
        int endPos = getEndPosition(e, last);

        Log("Got " + xpos + "-->" + endPos + " for " + text);

        long cid = e.calendarId;

        int foundCalendar = -1;

        // check if overlap
        int rightSide = xpos + tw;

        if (endPos > rightSide) {
            rightSide = endPos;
        }

        for (int i = 0; i < mTimeLineEvents.size(); i++) {

            TLLine tl = mTimeLineEvents.get(i);

            if (tl.calendarId == cid) {
                foundCalendar = i + 1;

                boolean overlap = false;

                for (int j = 0; j < tl.events.size(); j++) {
                    TLEvent te = tl.events.get(j);

                    Log("Comparing " + te.text + " " + te.xpos + "-->"
                            + (te.xpos + te.itemWidth));

                    // Overlap of the half-open spans [xpos, rightSide) and [te.xpos, te.xpos +
                    // itemWidth).
                    if (xpos < te.xpos + te.itemWidth && rightSide > te.xpos) {
                        Log("Overlap");
                        overlap = true;
                        break;
                    }
                }

                if (!overlap) {
                    tl.events.add(new TLEvent(e, xpos, tw, endPos - xpos, text,
                            timeW, time));
                    return;
                }

            } else if (foundCalendar != -1)
                break;
        }

        // not inline

        TLLine tl = new TLLine(new TLEvent(e, xpos, tw, endPos - xpos, text,
                timeW, time), cid);

        if (foundCalendar == -1)
            mTimeLineEvents.add(tl);
        else {
            mTimeLineEvents.add(foundCalendar, tl);
        }
    }

    /**
     * Draws the visible all-day lines starting at allDayOffset, then up to NUM_ROWS - MAX_ALL_DAYS
     * timed lines starting lineOffset lines after the all-day block, each one lineHeight lower.
     */
    private void drawEvents(Canvas c) {
        int y = headerHeight + LINE_PADDING;

        long currentTime = System.currentTimeMillis();

        if (mTimeLineEvents != null) {
            int allLen = MAX_ALL_DAYS;

            if (allLen > allDayLines) {
                allLen = allDayLines;
            }

            int h = lineHeight - LINE_PADDING * 2;

            TLLine tl;

            for (int i = 0; i < allLen; i++) {
                tl = mTimeLineEvents.get(allDayOffset + i);
                drawLine(c, y, h, tl, currentTime);
                y += lineHeight;
            }

            int count = mTimeLineEvents.size() - allDayLines;

            if (count > NUM_ROWS - MAX_ALL_DAYS) {
                count = NUM_ROWS - MAX_ALL_DAYS;
            }

            for (int i = 0; i < count; i++) {
                tl = mTimeLineEvents.get(lineOffset + i + allDayLines);
                drawLine(c, y, h, tl, currentTime);
                y += lineHeight;
            }
        }

    }

    /**
     * calendarId -1 marks an all-day line, whose items are all events; timed lines mix event boxes
     * and overflow counters. The 56 and 84-day modes draw all-day boxes without text.
     */
    private void drawLine(Canvas c, int y, int h, TLLine line, long currentTime) {

        boolean evCurrent;

        if (line.calendarId == -1) {
            for (int i = 0; i < line.events.size(); i++) {
                TLEvent te = line.events.get(i);

                String text = "";

                if (mView != TL_MODE_56DAY && mView != TL_MODE_84DAY) {
                    text = te.text;
                }

                boolean anniv = false;

                if (te.getEvent().isAnniversary)
                    anniv = true;

                evCurrent = eventIsCurrent(te.getEvent(), currentTime);

                drawEvent(c, te.getEvent(), y, te.xpos, h, te.boxWidth,
                        te.itemWidth, true, text, te.highlighted, te.timeWidth,
                        te.time, te.txtWidth, anniv, evCurrent);
            }
        } else {
            ArrayList<TLEvent> events = line.events;
            for (int i = 0; i < events.size(); i++) {
                TLEvent te = events.get(i);

                if (te.type == TLEvent.TYPE_EVENT) {
                    evCurrent = eventIsCurrent(te.getEvent(), currentTime);

                    drawEvent(c, te.getEvent(), y, te.xpos, h, te.boxWidth,
                            te.itemWidth, false, te.text, te.highlighted,
                            te.timeWidth, te.time, te.txtWidth, false,
                            evCurrent);
                } else {
                    TLOverFlow ov = (TLOverFlow) te.object;
                    drawOverflow(c, te.xpos, y, h, te.type, ov.getValue(),
                            ov.colour, te.highlighted);
                }
            }
        }
    }

    /**
     * Draws one box, clipped to its area, and its label. All-day boxes are a colour rectangle
     * covered by the cursor colour or a dark cover, leaving a LINE_PADDING strip of colour on top;
     * timed boxes get colour bars on the left and top and a body itemWidth wide. A highlighted
     * timed event with a time gets a separate time box in the highlight colour; a current event
     * uses the bold paint.
     */
    private void drawEvent(Canvas c, Event e, int y, int x, int h, int w,
            int itemWidth, boolean allDay, String text, boolean higlighted,
            int timeW, String time, int txtWidth, boolean anniv,
            boolean eventIsCurrent) {

        fillPaint.setColor(e.color);

        c.save();

        int ty;
        int bw;
        Paint tp;
        int tx;
        int by;

        boolean drawTime = false;

        // A box starting left of the view is cut to start at x 0; both widths shrink by the same
        // amount so its right edge stays put.
        if (x < 0) {
            int am = 0 - x;
            x += am;
            itemWidth -= am;
            w -= am;
        }

        if (allDay) {

            c.drawRect(x, y, x + w, y + h, fillPaint);

            if (higlighted) {
                fillPaint.setColor(backCursor);
            } else {
                fillPaint.setColor(0x60000000);
            }

            int lx = x;

            c.drawRect(lx, y + LINE_PADDING, x + w, y + h, fillPaint);

            c.clipRect(x, y, x + w, y + h);

        } else {

            // left bar and top bar in the event colour
            c.drawRect(x, y, x + LINE_PADDING, y + h, fillPaint);
            c.drawRect(x, y, x + w, y + LINE_PADDING, fillPaint);

            bw = x + LINE_PADDING;

            if (higlighted) {
                // Draw time box

                if (timeW != 0) {
                    fillPaint.setColor(textHightColour);
                    c.drawRect(x + LINE_PADDING, y + LINE_PADDING, x + timeW
                            + LINE_PADDING, y + h, fillPaint);

                    bw = x + timeW + LINE_PADDING;

                    drawTime = true;
                }

                fillPaint.setColor(backCursor);
            } else {
                fillPaint.setColor(boxBackColour);
            }

            c.drawRect(bw, y + LINE_PADDING, x + itemWidth, y + h, fillPaint);

            c.clipRect(x, y, x + itemWidth, y + h);
        }

        tp = textPaint;

        if (eventIsCurrent)
            tp = textPaintBold;

        // Baseline: row top plus font spacing plus ascent plus half the row, moved down by
        // LINE_PADDING.
        ty = (int) (y + tp.getFontSpacing() + tp.ascent() + h / 2)
                + LINE_PADDING;

        tx = LINE_PADDING + x + TEXT_PADDING / 2;

        // The anniversary icon shows only in modes up to TL_MODE_14DAY and pushes the text right
        // by its width.
        if (anniv && anniversary != null && showBitmap()) {
            by = y + (h - anniversary.getHeight()) / 2;

            c.drawBitmap(anniversary, tx, by, tp);
            tx = anniversary.getWidth() + tx + LINE_PADDING;
        }

        // The label was built as time + " " + title, so cutting time.length() characters leaves
        // the space and title to draw after the time box.
        if (drawTime) {
            tp.setColor(textColour);
            c.drawText(time, tx, ty, tp);
            tx = tx + timeW - TEXT_PADDING / 2;
            text = text.substring(time.length());
        }

        if (higlighted) {
            tp.setColor(textHightColour);
        } else {
            tp.setColor(textColour);
        }

        c.drawText(text, tx, ty, tp);

        c.restore();
    }

    /**
     * Start time text for a timed label, or the overlap label when the display day lies outside
     * the view; all-day events get that label or an empty string. The minute is e.startTime plus
     * any zone offset converted from milliseconds, formatted as %2d:%02d. Example: 785 minutes in
     * twelve-hour mode gives hour 13, shown as " 1:05".
     */
    private String getTime(Event e, Context context) {
        int first = getDisplayDay(e, e.startDay, e.startDayInTimezone);

        long time;
        String whenString;
        if (e.allDay) {
            if (first < mFirstJulianDay || first > mFirstJulianDay + numDays)
                whenString = context
                        .getString(R.string.weekview_overlap_day_label);
            else
                whenString = "";
        } else if (first < mFirstJulianDay || first > mFirstJulianDay + numDays) {
            whenString = context.getString(R.string.weekview_overlap_day_label);
        } else {

            int flags = DateUtils.FORMAT_SHOW_TIME;
            if (DateFormat.is24HourFormat(context)) {
                flags = flags | DateUtils.FORMAT_24HOUR;
            }

            int st = showNormal(e, e.startDayInTimezone);

            if (st == 0) {
                time = e.startTime;
            } else {
                long offset;
                if (st == 2)
                    offset = Event.getTimeOffset(mDeviceTimezone, mTimezone);
                else
                    offset = Event.getTimeOffset(e.timezone, mTimezone);

                time = e.startTime + offset / 60000;

                Log("Got offset " + offset / 60000 + " from " + e.timezone
                        + " " + mTimezone);
            }

            // Wrap the shifted minute back into one day of 1440 minutes. Without the 24-hour
            // setting the conversion below leaves 12 unchanged, shows hour 0 as 12 and hours 13
            // to 23 as 1 to 11.
            if (time < 0) {
                time += 30 * 48;
            } else if (time > 30 * 48) {
                time -= 30 * 48;
            }

            int hour = (int) time / 60;
            int minute = (int) time - hour * 60;

            if ((flags & DateUtils.FORMAT_24HOUR) == 0) {
                if (hour > 12) {
                    hour = hour -12;
                } else if (hour == 0) {
                    hour = 12;
                }
            }

            whenString = String.format("%2d:%02d", hour, minute);
        }
        return whenString;
    }

    /**
     * Triangle with a vertical edge from (x, y) to (x, y + height) and its tip at mid-height,
     * width pixels to the right when inverted and to the left otherwise.
     */
    private void drawTriangle(int x, int y, int width, int height,
            boolean inverted, Paint paint, Canvas canvas) {
        Point p1 = new Point(x, y);
        int pointY = y + height / 2;
        int pointX = inverted ? (x + width) : (x - width);
        Point p2 = new Point(pointX, pointY);
        Point p3 = new Point(x, y + height);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * A left counter draws its triangle pointing left before the count box, a right counter the
     * box first and the triangle after it pointing right. The box is square, h - 2 * LINE_PADDING
     * wide, with the event count centred in it; highlighting swaps in the highlight and cursor
     * colours and adds an outline.
     */
    private void drawOverflow(Canvas c, int x, int y, int h, int type,
            int value, int colour, boolean highlighted) {
        if (highlighted) {
            fillPaint.setColor(textHightColour);
        } else {
            fillPaint.setColor(colour);
        }

        int bx;
        int tx;

        int th = triangleWidth * 3 / 2;

        int ty = y + (h - th) / 2;

        int bwh = h - LINE_PADDING * 2;

        boolean orientation;

        if (type == TLEvent.TYPE_LEFT_OVERFLOW) {
            bx = triangleWidth + x + LINE_PADDING;
            tx = x + triangleWidth;
            orientation = false;
        } else {
            bx = x;
            tx = x + bwh + LINE_PADDING;
            orientation = true;
        }

        drawTriangle(tx, ty, triangleWidth, th, orientation, fillPaint, c);

        if (highlighted) {
            fillPaint.setColor(backCursor);
        }

        // round rect

        RectF rr = new RectF(bx, y + LINE_PADDING, bx + bwh, y + LINE_PADDING
                + bwh);

        c.drawRoundRect(rr, boxX, boxY, fillPaint);

        if (highlighted) {
            linePaint.setColor(textHightColour);
            c.drawRoundRect(rr, boxX, boxY, linePaint);
        }

        int tey = (int) (y + textPaint.getFontSpacing() + textPaint.ascent() + h / 2)
                + LINE_PADDING;

        String vv = "" + value;

        int tw = (int) textPaint.measureText(vv);

        int tex = bx + (bwh - tw) / 2;

        if (highlighted) {
            textPaint.setColor(textHightColour);
        } else {
            textPaint.setColor(textColour);
        }

        c.drawText(vv, tex, tey, textPaint);
    }

    /**
     * Adds e to an existing counter of the same side and day on the first line of its calendar, or
     * creates one. A new counter on an existing line first pushes overlapping items down through
     * shuffle; with no line for the calendar yet, a new line is appended. Only the first line of
     * each calendar is searched.
     */
    private void addOverFlow(long calendarId, int day, int type, int colour,
            Event e) {

        for (int ii = 0; ii < mTimeLineEvents.size(); ii++) {
            TLLine tl = mTimeLineEvents.get(ii);
            if (tl.calendarId != calendarId)
                continue;

            for (int j = 0; j < tl.events.size(); j++) {
                TLEvent te = tl.events.get(j);

                if (te.type == type) {
                    TLOverFlow to = te.getOverflow();

                    if (to.day == day) {
                        // just add
                        to.addEvent(e);
                        return;
                    }
                }
            }

            // Counter width: the square box, padding and the triangle. Example: lineHeight 74,
            // LINE_PADDING 4 and triangleWidth 24 give 94, so a right counter on day index 2 with
            // dayWidth 154 starts at 154 + 308 - 94 = 368.
            int width = lineHeight - LINE_PADDING + triangleWidth;

            int dayPos = (day - mFirstJulianDay) * dayWidth;

            int x;

            if (type == TLEvent.TYPE_LEFT_OVERFLOW) {
                x = dayPos;
            } else {
                x = dayWidth + dayPos - width;
            }

            Log("Adding overflow on line " + ii);

            shuffle(ii, x, width, calendarId, false);

            tl.events.add(new TLEvent(type, e, x, width, colour, day));

            return;
        }

        int width = lineHeight - LINE_PADDING + triangleWidth;

        int dayPos = (day - mFirstJulianDay) * dayWidth;

        int x;

        if (type == TLEvent.TYPE_LEFT_OVERFLOW) {
            x = dayPos;
        } else {
            x = dayWidth + dayPos - width;
        }

        TLLine tl = new TLLine(new TLEvent(type, e, x, width, colour, day),
                calendarId);

        mTimeLineEvents.add(tl);
    }

    /**
     * Clears [x, x + width) on line ii by moving each overlapping item one line down. When the
     * next line belongs to the same calendar, the move recurses to make room there first and then
     * appends; otherwise a new line for the calendar is created directly below.
     */
    private void shuffle(int ii, int x, int width, long calendarId, boolean add) {

        TLLine tl = mTimeLineEvents.get(ii);

        if (tl.calendarId == calendarId) {
            int j = 0;
            while (j < tl.events.size()) {
                TLEvent te = tl.events.get(j);

                if (x < te.xpos + te.itemWidth && x + width > te.xpos) {

                    // Overlap -- remove it
                    tl.events.remove(j);

                    // Add to next line down

                    if (ii == mTimeLineEvents.size() - 1) {

                        mTimeLineEvents.add(new TLLine(te, calendarId));

                    } else {
                        TLLine tl2 = mTimeLineEvents.get(ii + 1);

                        if (tl2.calendarId != calendarId) {
                            mTimeLineEvents.add(ii + 1, new TLLine(te,
                                    calendarId));
                        } else {
                            shuffle(ii + 1, te.xpos, te.itemWidth, calendarId,
                                    true);
                            tl2.events.add(te);
                        }
                    }

                    // No j++ here, because removing the item shifted the next one into index j.
                    continue;
                }
                // else fits here
                j++;
            }
        }
    }

    /**
     * Moves the highlight from the old cursor item to the one at ncursorline, ncursorevent, fills
     * the footer from it, and sends a GO_TO for its start (the first event of an overflow) or for
     * mTime when nothing is there. Invalid indices are accepted and simply leave no item
     * highlighted.
     */
    private void setCursor(int ncursorline, int ncursorevent) {
        TLEvent te = getevent(cursorLine, cursorEvent);

        long time = mTime.getTimeInMillis();

        if (te != null) {
            if (te != null) {
                te.highlighted = false;
            }
        }

        cursorLine = ncursorline;
        cursorEvent = ncursorevent;

        te = getevent(cursorLine, cursorEvent);

        if (te != null) {
            te.highlighted = true;
            Log("New event is " + te.type);
            if (te.type == TLEvent.TYPE_EVENT) {
                Event ev = te.getEvent();
                time = ev.getStartMillis();
                setFooters(ev);
            } else {
                ArrayList<Event> list = te.getEventList();
                Log("Got array " + list);
                if (list != null) {
                    setFooters(list);
                    if (list.size() > 0) {
                        Event ev = list.get(0);
                        time = ev.getStartMillis();
                    }
                }
            }
        }
        setControllerTime(time);
    }

    /**
     * Bounds-checked lookup that returns null for any out-of-range index or before events are laid
     * out.
     */
    private TLEvent getevent(int cursorLine, int cursorEvent) {
        TLEvent te = null;
        if (mTimeLineEvents != null && cursorLine >= 0
                && cursorLine < mTimeLineEvents.size()) {

            TLLine tl = mTimeLineEvents.get(cursorLine);
            if (cursorEvent >= 0 && cursorEvent < tl.events.size()) {
                te = tl.events.get(cursorEvent);
            }
        }

        return te;
    }

    /**
     * Key downs: arrows move the cursor or the view, Enter opens the cursor event, Space toggles a
     * peek, Delete asks to delete, Ctrl+W jumps to the start of the week, menu keys go to
     * handleMenu and typing keys start a new event. Key ups of the handled keys are consumed;
     * Space down and Ctrl+W return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();

        int mod = e.getModifiers();

        int action = e.getAction();

        if (action == KeyEvent.ACTION_DOWN) {

            Log("Key " + code + " pressed");

            // Ctrl scrolls the all-day rows, Function pages the timed rows, and Shift walks the
            // footer list.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP) {
                
                // Navigation drops any saved peek mode first, so a later peek starts from the
                // current view.
                clearPeek();
                if ((mod & (KeyEvent.META_CTRL_ON | KeyEvent.META_FUNCTION_ON)) != 0){
                    if ((mod & KeyEvent.META_CTRL_ON) != 0){
                        scrollAllDay(code == KeyEvent.KEYCODE_DPAD_UP);
                    } else {
                        // page up page down
                        pageUpDown(code == KeyEvent.KEYCODE_DPAD_UP);
                    }
                } else
                if ((mod & KeyEvent.META_SHIFT_ON) != 0) {
                     moveFooter(code);
                } else {
                     moveCursor(code);
                }
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                
                clearPeek();
                
                // Shift moves only with Function held, by one day. Function alone moves a whole
                // view, and a plain arrow moves the cursor or, at the end of the line, moves one
                // day.
                if ((mod & KeyEvent.META_SHIFT_ON) != 0){
                    if ((mod & KeyEvent.META_FUNCTION_ON) != 0) {
                        advance(-1, true);
                    }
                } else {
                    if ((mod & KeyEvent.META_FUNCTION_ON) != 0) {
                        advance(-1, false );
                    } else if (!moveCursor(code)) {
                        advance(-1, true);
                    } 
                }
                
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                
                clearPeek();
                
                if ((mod & KeyEvent.META_SHIFT_ON) != 0){
                    if ((mod & KeyEvent.META_FUNCTION_ON) != 0) {
                        advance(1, true);
                    }
                } else {
                    if ((mod & KeyEvent.META_FUNCTION_ON) != 0) {
                        advance(1, false );
                    } else if (!moveCursor(code)) {
                        advance(1, true);
                    } 
                }
                
                return true;
            } else if (code == KeyEvent.KEYCODE_ENTER) {
                clearPeek();
                handleSelect();
                return true;

            } else if (code == KeyEvent.KEYCODE_SPACE) {
                 handlePeek();
            } else if (code == KeyEvent.KEYCODE_DEL) {

                clearPeek();
                doDelete();
                return true;
            } else if (code == KeyEvent.KEYCODE_W && (mod & KeyEvent.META_CTRL_ON) != 0) {
                // go to start of week
                clearPeek();
                
                int sow = Utils.getFirstDayOfWeek(getContext()) + 1; // Calendar days start from 1
                
                int dow = mTime.get(Calendar.DAY_OF_WEEK);
                
                // The extra -7 day steps apply only to week starts on Sunday or Saturday, and are
                // skipped when the current day is already Sunday, or Saturday for a Saturday
                // start.
                mTime.set(Calendar.DAY_OF_WEEK, sow);

                if (sow == Calendar.SUNDAY){
                    if (dow != Calendar.SUNDAY) {
                        mTime.add(Calendar.DAY_OF_YEAR, -7);    
                    }
                } else if (sow == Calendar.SATURDAY) {
                    if (dow != Calendar.SUNDAY && dow != Calendar.SATURDAY) {
                        mTime.add(Calendar.DAY_OF_YEAR, -7);    
                    }
                }
                
                // The new date goes to the controller as a GO_TO.
                long time = mTime.getTimeInMillis();
                
                setControllerTime(time);
                 
            } else {

                int menu = WeekView.convertKeyToMenu(e);

                if (menu != -1) {
                    handleMenu(menu);
                    return true;
                }
                
                char c = WeekView.isTypingKey(e);
                if (c != 0) {
                    handleTextKey(c);
                    return true;
                }

            }

        } else if (action == KeyEvent.ACTION_UP) {
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP
                    || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SPACE
                    || code == KeyEvent.KEYCODE_DEL){
                    // ignore
                return true;
            } else if (WeekView.convertKeyToMenu(e) != -1){
            	return true;
            }
        }

        return false;
    }

    /**
     * Moves by one day or by numDays in direction dir; in TL_MODE_7DAY, dir -1 without oneday goes
     * back seven days. It only sends the controller a GO_TO; mTime is not changed here.
     */
    private void advance(int dir, boolean oneday){
        int nd = numDays;
        if (oneday){
            nd = 1;
        }

            
        long offset = dir * nd *JulianDateTime.MS_PER_DAY;

        long time = mTime.getTimeInMillis() + offset;
        setControllerTime(time);
    }
    
    

    /**
     * Wraps the time in a Time in the device's default zone and sends a GO_TO with EXTRA_GOTO_DATE
     * to the controller.
     */
    private void setControllerTime(long time) {
        Log("Moving time to " + showDate(time));

        Time t = new Time();

        t.set(time);

        mController.sendEvent(this, EventType.GO_TO, t,
                                t, null, -1L,
                                0, 
                               CalendarController.EXTRA_GOTO_DATE,
                               null, null);
    }

    /**
     * Use arrow keys to move cursor between lines and events
     * 
     * @param code
     *            which key
     * 
     * @return whether we need to redraw
     */

    private boolean moveCursor(int code) {

        boolean changed = false;

        int cl = cursorLine;
        int ce = cursorEvent;

        // Up and down move one line and pick the closest item through findSuitable. If none is
        // found the item index stays unchanged, which can point past the new line's end and then
        // highlight nothing.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // move down
            if (mTimeLineEvents != null && cl != mTimeLineEvents.size() - 1) {

                cl++;
                int find = findSuitable(cl);
                if (find != -1) {
                    ce = find;
                }

                changed = true;
            }
        } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
            // move up

            if (cl != 0) {

                cl--;

                int find = findSuitable(cl);
                if (find != -1) {
                    ce = find;
                }
                changed = true;
            }

        } else {
            // Left and right step one item within the line. Every item type qualifies, so each
            // press moves one place; at the end of the line changed stays false and the caller
            // advances a day.
            if (mTimeLineEvents != null && cursorLine >= 0
                    && cursorLine < mTimeLineEvents.size()) {
                TLLine tl = mTimeLineEvents.get(cursorLine);

                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // move left

                    while (ce != 0) {
                        ce--;
                        TLEvent te = tl.events.get(ce);
                        if (te.type == TLEvent.TYPE_EVENT
                                || te.type == TLEvent.TYPE_RIGHT_OVERFLOW
                                || te.type == TLEvent.TYPE_LEFT_OVERFLOW) {
                            changed = true;
                            break;
                        }
                    }

                } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // move right

                    while (ce != tl.events.size() - 1) {
                        ce++;
                        TLEvent te = tl.events.get(ce);
                        if (te.type == TLEvent.TYPE_EVENT
                                || te.type == TLEvent.TYPE_RIGHT_OVERFLOW
                                || te.type == TLEvent.TYPE_LEFT_OVERFLOW) {
                            changed = true;
                            break;
                        }
                    }

                }
            }
        }
        // After a change the cursor is set, the rows scroll to keep it visible and the view
        // redraws.
        if (changed) {
            setCursor(cl, ce);
            checkCursor();
            postInvalidate();
        }

        return changed;
    }

    /**
     * Returns the index on line of the item that best matches the cursor item's span, or -1.
     * Overlapping items give negative distances and the most negative, the largest overlap, wins;
     * only without overlap is the nearest gap chosen. Example: cursor 100..200 against 150..300
     * gives -50 and against 50..180 gives -80, so the second item is picked.
     */
    private int findSuitable(int line) {

        TLEvent te = getCursorEvent();

        // find event on the line nearest to the cursor event

        int i = -1;

        if (line >= 0 && line < mTimeLineEvents.size() && te != null) {
            int xpos = te.xpos;
            int tw = te.itemWidth;

            Log(te.text + " is at " + xpos + "->" + (xpos + tw));

            TLLine tl = mTimeLineEvents.get(line);

            int bestIndex = -1;
            int mindis = Integer.MAX_VALUE;
            int overlap = 0;

            for (int i1 = 0; i1 < tl.events.size(); i1++) {
                TLEvent te2 = tl.events.get(i1);

                Log(te2.text + " is at " + te2.xpos + "->"
                        + (te2.xpos + te2.itemWidth));

                int distance;

                if (xpos < te2.xpos) {
                    distance = te2.xpos - (xpos + tw);
                } else {
                    distance = xpos - (te2.xpos + te2.itemWidth);
                }

                if (xpos < te2.xpos + te2.itemWidth && xpos + tw > te2.xpos) {
                    // overlap by = distance

                    Log("Overlap is " + distance + " min " + overlap + " ind="
                            + i);

                    if (distance < overlap) {
                        overlap = distance;
                        i = i1;
                    }

                } else {
                    if (distance < mindis) {
                        bestIndex = i1;
                        mindis = distance;
                    }
                    Log("Distance is " + distance + " min " + mindis + " ind="
                            + bestIndex);
                }
            }

            if (i == -1) {
                i = bestIndex;
            }
        }

        return i;
    }

    /**
     * Asks the controller to show the event at time.
     */
    private void editEvent(Event e, long time) {
        Log("Editting event " + e.title.toString());
        mController.sendEventRelatedEvent(this,
                EventType.VIEW_EVENT, e, time);
    }

    private void dumpEvents(ArrayList<Event> list) {
        for (int i = 0; i < list.size(); i++) {
            Event e = list.get(i);
            Log("Event " + i + " is " + e.title.toString() + " "
                    + showDate(e.startMillis));
        }
    }

    private boolean checkCursor() {
        boolean changed = false;

        int maxAllDays = MAX_ALL_DAYS;

        if (maxAllDays > allDayLines) {
            maxAllDays = allDayLines;
        }

        int numOther = NUM_ROWS - maxAllDays;

        if (cursorLine < allDayLines) {
            // all day line

            if (allDayLines > MAX_ALL_DAYS) {

                if (cursorLine < allDayOffset) {
                    allDayOffset = cursorLine;
                    changed = true;
                } else {
                    int allend = (allDayOffset + MAX_ALL_DAYS) - 1;
                    if (cursorLine > allend) {
                        allDayOffset = cursorLine - (MAX_ALL_DAYS - 1);
                        changed = true;
                    }
                }
            }

        } else {

            int cl = cursorLine - allDayLines;

            if (cl < lineOffset) {
                lineOffset = cursorLine - allDayLines;
                changed = true;
            } else {
                int otherEnd = (lineOffset + (numOther - 1)) + allDayLines;

                if (cursorLine > otherEnd) {
                    lineOffset = cursorLine - (numOther - 1) - allDayLines;
                }

            }

        }

        if (allDayOffset > 0) {
            upDayArrowOn = true;
        } else {
            upDayArrowOn = false;
        }

        if (allDayOffset + MAX_ALL_DAYS < allDayLines) {
            downDayArrowOn = true;
        } else {
            downDayArrowOn = false;
        }

        if (lineOffset > 0) {
            upOtherArrowOn = true;
        } else {
            upOtherArrowOn = false;
        }

        int otherEnd = (lineOffset + numOther) + allDayLines;

        if (otherEnd < mTimeLineEvents.size()) {
            downOtherArrowOn = true;
        } else {
            downOtherArrowOn = false;
        }

        Log("AlllDays=" + allDayLines + " cursor=" + cursorLine + " offset="
                + lineOffset + " size=" + mTimeLineEvents.size());

        return changed;

    }

    /**
     * Finds the item that holds cursorEventId, looking inside overflow groups too, and sets the
     * cursor there. With no saved id or no match, the cursor stays where handleEvents put it.
     */
    private void findCursorEvent() {

        Log("Looking for " + cursorEventId);

        if (cursorEventId != -1) {
            for (int i = 0; i < mTimeLineEvents.size(); i++) {
                TLLine tl = mTimeLineEvents.get(i);
                for (int j = 0; j < tl.events.size(); j++) {
                    TLEvent te = tl.events.get(j);
                    if (te.type == TLEvent.TYPE_EVENT) {
                        Event e = te.getEvent();
                        if (e.id == cursorEventId) {
                            Log("Setting cursor to " + i + "," + j);
                            setCursor(i, j);
                            return;
                        }
                    } else if (te.isOverflow()) {
                        TLOverFlow to = te.getOverflow();
                        for (int k = 0; k < to.events.size(); k++) {
                            Event e = to.events.get(k);
                            if (e.id == cursorEventId) {
                                Log("Setting cursor to " + i + "," + j
                                        + " for overflow");
                                setCursor(i, j);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean checkDoubleTap(MotionEvent me) {
        int x = (int) me.getX();
        int y = (int) me.getY();

        if (y > headerHeight && y < displayHeight - footerHeight) {
            int line = (y - headerHeight) / lineHeight;
            if (mTimeLineEvents != null) {
                if (line < MAX_ALL_DAYS) {
                    line += allDayOffset;
                } else {
                    line = line - MAX_ALL_DAYS + allDayLines + lineOffset;
                }

                if (line >= 0 && line < mTimeLineEvents.size()) {
                    TLLine tl = mTimeLineEvents.get(line);

                    for (int i = 0; i < tl.events.size(); i++) {
                        TLEvent te = tl.events.get(i);
                        if (x > te.xpos && x < te.xpos + te.itemWidth) {
                            setCursor(line, i);
                            postInvalidate();

                            handlePeek(te);

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * If screen touch - setCursor accordingly
     * 
     * @param me
     *            the touch event
     * @param longTap
     *            whether it was a longtap
     */

    private void handleTap(MotionEvent me, boolean longTap) {

        int x = (int) me.getX();
        int y = (int) me.getY();

        Log("Tapped on " + x + "," + y);

        // A hit in the event area sets the cursor and opens the item, using the same row-to-line
        // mapping as checkDoubleTap.
        if (y > headerHeight && y < displayHeight - footerHeight) {

            int line = (y - headerHeight) / lineHeight;

            if (mTimeLineEvents != null) {

                if (line < MAX_ALL_DAYS) {
                    line += allDayOffset;
                } else {
                    line = line - MAX_ALL_DAYS + allDayLines + lineOffset;
                }

                if (line >= 0 && line < mTimeLineEvents.size()) {
                    TLLine tl = mTimeLineEvents.get(line);

                    for (int i = 0; i < tl.events.size(); i++) {
                        TLEvent te = tl.events.get(i);
                        if (x > te.xpos && x < te.xpos + te.itemWidth) {
                            Log("Setting cursor to " + line + "," + i);
                            setCursor(line, i);
                            postInvalidate();
                            handleSelect();
                            return;
                        }
                    }
                }
            }

        } else if (y > displayHeight - footerHeight && y < displayHeight) {

            // In the footer, a tap on the text opens the shown event; taps on the arrows page the
            // list, using upArrowX and downArrowX from the last drawFooter.
            if (x < footerWidth) {
                handleFooterTap();
            } else {

                int aw = upWhiteArrow.getWidth();
                if (x > upArrowX && x < upArrowX + aw) {
                    moveFooter(KeyEvent.KEYCODE_DPAD_UP);
                } else if (x > downArrowX && x < downArrowX + aw) {
                    moveFooter(KeyEvent.KEYCODE_DPAD_DOWN);
                }

            }

        }

    }

    /**
     * View dispatch offers each touch to onTouch first and calls this only when the listener
     * leaves it unhandled; here a down is treated as a tap and downs and ups are reported as
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {

        boolean retval;

        retval = false;

        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            handleTap(me, false);
            retval = true;
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            retval = true;
        }

        return retval;
    }

    /**
     * Opens only a real event; an overflow counter under the cursor does nothing here.
     */
    private void handleSelect() {
        TLEvent ev = getCursorEvent();
        if (ev == null) {
            return;
        }
        Event ee = ev.getEvent();
        if (ee != null) {
            editEvent(ee, mTime.getTimeInMillis());
        }
    }

    /**
     * Scrolls the all-day rows one line within 0 to allDayLines - MAX_ALL_DAYS without moving the
     * cursor.
     */
    private void scrollAllDay(boolean up) {

        boolean changed = false;

        if (allDayLines > MAX_ALL_DAYS) {
            if (up) {
                if (allDayOffset > 0) {
                    allDayOffset--;
                    changed = true;
                }
            } else {
                int maxOffset = allDayLines - MAX_ALL_DAYS;

                if (allDayOffset < maxOffset) {
                    allDayOffset++;
                    changed = true;
                }
            }
            
            if (changed){
                postInvalidate();
            }
        }

    }

    private void pageUpDown(boolean up) {
        
        int maxAllDays = MAX_ALL_DAYS;

        if (maxAllDays > allDayLines) {
            maxAllDays = allDayLines;
        }

        int numOther = NUM_ROWS - maxAllDays;
        
        Log("Numother =" + numOther);

        boolean changed = false;

        int cl = cursorLine;

        if (cl < allDayLines) {

            if (up) {
                cl = 0;
            } else {
                cl = allDayLines;
            }
            changed = true;
        } else if (mTimeLineEvents != null) {
            int max;

            if (up) {
                if (cl > allDayLines) {
                    cl -= numOther;
                    if (cl < allDayLines) {
                        cl = allDayLines;
                    }
                    changed = true;
                }
            } else {

                max = mTimeLineEvents.size() - numOther;

                Log("Max is " + max + " from " + mTimeLineEvents.size() + " "
                        + allDayLines);

                if (cl < max) {
                    cl += numOther;

                    if (cl > max) {
                        cl = max;
                    }
                    // lineOffset counts timed lines, so it is cl less the all-day lines; checkCursor
                    // runs afterwards.
                    lineOffset = cl - allDayLines;
                    changed = true;
                }
            }

        }
        if (changed) {
            if (cl >= 0 && cl < mTimeLineEvents.size()) {
                TLLine tl = mTimeLineEvents.get(cl);
                for (int i = 0; i < tl.events.size(); i++) {
                    TLEvent te = tl.events.get(i);
                    if (te.type == TLEvent.TYPE_EVENT) {
                        setCursor(cl, i);
                        checkCursor();
                        postInvalidate();
                        return;
                    }
                }
            }
        }
    }

    private void doHome() {
        if (setCursorLine(allDayLines)) {
            lineOffset = 0;
            postInvalidate();
        }
    }

    private void doEnd() {
        int maxAllDays = MAX_ALL_DAYS;

        if (maxAllDays > allDayLines) {
            maxAllDays = allDayLines;
        }

        int numOther = NUM_ROWS - maxAllDays;
        int i = (mTimeLineEvents.size() - numOther);
        if (setCursorLine((mTimeLineEvents.size() - 1))) {
            Log("set cursor to " + cursorLine + " lineoffset " + lineOffset
                    + " " + mTimeLineEvents.size());
            postInvalidate();
        }
    }

    private boolean setCursorLine(int cl) {
        if (cl >= 0 && cl < mTimeLineEvents.size()) {
            TLLine tl = mTimeLineEvents.get(cl);
            for (int i = 0; i < tl.events.size(); i++) {
                TLEvent te = tl.events.get(i);
                if (te.type == TLEvent.TYPE_EVENT) {
                    setCursor(cl, i);
                    checkCursor();
                    return true;
                }
            }
        }
        return false;
    }

    private TLEvent getCursorEvent() {
        TLEvent te = getevent(cursorLine, cursorEvent);
        return te;
    }

    private void doDelete() {
        TLEvent te = getCursorEvent();
        if (te != null) {
            if (te.type == TLEvent.TYPE_EVENT) {
                deleteEvent(te.getEvent());
            }
        }
    }

    /**
     * Sends controller event type 16L with the event id, start and end; nothing is deleted in this
     * view.
     */
    private void deleteEvent(Event e) {
        long begin = e.startMillis;
        long end = e.endMillis;
        long id = e.id;
        Log("Would delete event " + e.title.toString());

        mController.sendEventRelatedEvent(this,
                16L,
                id, begin, end, 0, 0, -1L);
    }

    private boolean showBitmap() {
        return (mView <= TL_MODE_14DAY);
    }

    /**
     * Footer date text: date and year for all-day events, plus the time for timed ones, shifted
     * like getTime but by the offset in milliseconds, since the base is a millisecond time.
     */
    private String getDateTime(Event e, Context context) {
        int flags;

        getDisplayDay(e, e.startDay, e.startDayInTimezone);

        long time;

        if (e.allDay) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            time = e.getStartMillis();
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_TIME;
            

            if (DateFormat.is24HourFormat(context)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }

            int st = showNormal(e, e.startDayInTimezone);

            if (st == 0) {
                time = e.getStartMillis();
            } else {
                long offset;
                if (st == 2)
                    offset = Event.getTimeOffset(mDeviceTimezone, mTimezone);
                else
                    offset = Event.getTimeOffset(e.timezone, mTimezone);
                time = e.getStartMillis() + offset;
            }
        }

        String whenString = Utils.formatDateRange(context, time, time, flags);
        return whenString;
    }

    // footer ---------------------------------------------------------------

    int footerOffset = 0;

    /**
     * X of the footer arrows from the last drawFooter, -1 while an arrow is greyed; handleTap
     * hit-tests against them.
     */
    int upArrowX = -1;
    int downArrowX = -1;

    int FOOTER_SIZE_WIDTH;

    /**
     * A single event gives a one-item footer list, which hides the arrows and counter.
     */
    private void setFooters(Event e) {
        footerEvents = new ArrayList<Event>();
        footerEvents.add(e);

        footerOffset = 0;
        setFooterText(e);
    }

    /**
     * The overflow counter's own list object is stored, so paging reads the group's events
     * directly.
     */
    private void setFooters(ArrayList<Event> list) {
        footerEvents = list;
        footerOffset = 0;

        Log("Got array " + list.size() + " for footers");
        showFooterListText();
    }

    private void showFooterListText() {

        if (footerOffset >= 0 && footerOffset < footerEvents.size()) {
            Event e = footerEvents.get(footerOffset);
            setFooterText(e);
            postInvalidate();
        } else {
            Log("footerOffset " + footerOffset + " size " + footerEvents.size()); 
        }

    }

    /**
     * The footer reads date, colon, title. The icon is chosen anniversary first, then alarm, then
     * repeat, in the theme's variant and scaled by bmScale; a null event leaves the previous text
     * in place.
     */
    private void setFooterText(Event e) {

        int im;

        Log("Showing footer text for " + e);

        if (e != null) {

            String time = getDateTime(e, getContext());

            footerText = time + ": " + e.title.toString();

            im = -1;

            if (e.isAnniversary) {
                im = getImage(R.mipmap.icon_anniversary_1x,
                        R.mipmap.icon_anniversary_white_1x);
            } else if (e.hasAlarm) {
                im = getImage(R.mipmap.icon_alarms_1x,
                        R.mipmap.icon_alarms_white_1x);
            } else if (e.isRepeating) {
                im = getImage(R.drawable.ic_repeat_dark,
                        R.drawable.ic_repeat_white);
            }

            if (im != -1) {
                Bitmap b = BitmapLoader.getBitmapFromResource(im);
                footImage = BitmapLoader.getScaledBitmapFromBitmap(b, bmScale);
            } else {
                footImage = null;
            }
        }
    }

    /**
     * Draws the footer bar and, when an item is under the cursor, its text clipped to end 8 dp
     * before the arrow area, the icon after the text and, for lists longer than one, the arrows
     * with an "n/m" counter between them. footerWidth is the drawn text width that handleTap uses
     * for the text hit area.
     */
    private void drawFooter(Canvas c) {

        fillPaint.setColor(footerColour);

        int fy = displayHeight - footerHeight;

        c.drawRect(0, fy, displayWidth, displayHeight, fillPaint);

        // draw text
        TLEvent te = getCursorEvent();

        if (te != null) {

            int tx = 8;
            int ay;

            int ax1, ax2;

            ax1 = displayWidth - FOOTER_SIZE_WIDTH;

            ay = (footerHeight - upWhiteArrow.getHeight()) / 2 + fy;

            int ty = fy + (int) ((footerHeight - textPaint.getFontSpacing()) / 2.0f - textPaint
                    .ascent());

            footerWidth = (int) textPaint.measureText(footerText);

            int clip = ax1 - (int) (8 * px);
            if (footerWidth > clip) {
                footerWidth = clip;
            }

            c.save();

            Rect dest = new Rect();
            dest.top = fy;
            dest.bottom = fy + footerHeight;
            dest.left = tx;
            dest.right = clip;

            c.clipRect(dest);

            c.drawText(footerText, tx, ty, textPaint);

            c.restore();

            int tw = (int) textPaint.measureText(footerText);

            int bx = tx + tw + LINE_PADDING;

            if (footImage != null) {

                int by = fy + (footerHeight - footImage.getHeight()) / 2;

                c.drawBitmap(footImage, bx, by, textPaint);

                bx += footImage.getWidth() + LINE_PADDING + bx;
            }

            // Draw ups and downs

            if (footerEvents != null) {

                if (footerEvents.size() != 1) {

                    int aw = upWhiteArrow.getWidth();

                    upArrowX = drawArrow(c, footerOffset,
                            footerEvents.size(), true, ax1, ay);

                    ax2 = displayWidth - aw - (int) (4 * px);

                    downArrowX = drawArrow(c, footerOffset,
                            footerEvents.size(), false, ax2, ay);

                    int x = ax1 + aw;
                    int w = ax2 - x;

                    // The counter is 1-based: footerOffset 1 of 5 events shows "2/5".
                    String text = "" + (footerOffset + 1) + "/"
                            + footerEvents.size();

                    tw = (int) textPaint.measureText(text);
                    x += (w - tw) / 2;

                    c.drawText(text, x, ty, textPaint);
                }
            }

        }

    }

    /**
     * First argument for the light theme, second for dark.
     */
    private int getImage(int light, int dark) {
        return !mThemeDark ? light : dark;
    }

    private String getTitle(Event e) {
        String title;
        int st = showNormal(e, e.startDayInTimezone);
        if (st == 0) {
            title = e.getTitle(hour24, annivFormat);
        } else if (st == 2) {
            title = e.getTitle(hour24, annivFormat);
        } else {
            String offset = Event.getTimeOffsetString(e.timezone, mTimezone);
            title = "\u2708 " + offset + e.title;
        }

        return title;
    }

    /**
     * Gives every touch to the gesture detector; its result decides whether onTouchEvent still
     * runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureListener.setView(v);

        boolean ret = mGesture.onTouchEvent(event);

        return ret;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        View defView;
        boolean hScroll;

        public void setView(View v) {
            defView = v;
        }

        /**
         * Returning true claims the down, so the detector and view keep receiving the rest of the
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Single taps arrive only after the double-tap timeout, so a double tap does not also open
         * an event.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log("On Down called ");

            handleTap(e, false);
            return true;
        }

        /**
         * While a peek is active, or when the tap hits no item, handlePeek restores the saved mode
         * or peeks at the cursor item; a hit peeks at the touched item through checkDoubleTap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log("Double tap");

            if (mSaveView != -1 || !checkDoubleTap(e)){
                handlePeek();    
            }

            return false;
        }

        /**
         * Records whether the latest scroll step was mostly horizontal; only onFling's log reads
         * it.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            int ax = Math.abs((int) distanceX);
            int ay = Math.abs((int) distanceY);

            hScroll = (ax > ay);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * A fling counts when horizontal speed exceeds FLING_THRESHOLD times the vertical; a
         * leftward fling (negative velocityX) moves forward a whole view, a rightward one back.
         * With velocityY 0 the float ratio is infinite and passes; with both 0 it is NaN and
         * fails.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            float avel = Math.abs(velocityX / velocityY);

            if (avel > FLING_THRESHOLD) {
                Log("Got fling x=" + velocityX + " y=" + velocityY + " -- "
                        + avel + " " + hScroll);
                
                advance (velocityX < 0 ? 1 : -1, false);
            }
            return true;
        }

    }

    /**
     * Inclusive at both ends; such events are drawn with the bold paint.
     */
    boolean eventIsCurrent(Event e, long time) {
        return time >= e.startMillis && time <= e.endMillis;
    }

    /**
     * The first typed character starts a create-event request titled with keyBuffer, at the cursor
     * event's start (or mTime) and in its time zone; later characters are only appended to the
     * same buffer object that was passed along.
     */
    private void handleTextKey(char c) {
        TLEvent te = getCursorEvent();

        long time = mTime.getTimeInMillis();

        Event e = null;

        if (te != null) {
            e = te.getEvent();
            if (e != null) {
                time = e.getStartMillis();
            }
        }

        if (keyBuffer.length() == 0) {
            Log("New event " + c);

            keyBuffer.append(c);

            String timezone = null;
            if (e != null)
                timezone = e.timezone;
            addEvent(time, keyBuffer, timezone);
        } else {
            Log("Appending " + c);
            keyBuffer.append(c);
        }
    }

    StringBuffer keyBuffer = new StringBuffer();

    /**
     * New events start at 9:00 on the day of time, shifted by whole hours when the cursor event's
     * zone differs from mTimezone. Example: an offset of 7,200,000 ms gives oh 2 and hour 11. The
     * Time uses the default zone and toMillis(true) ignores daylight saving.
     */
    private void addEvent(long time, StringBuffer text, String timezone) {

        int hour = 9;

        if (timezone != null && !timezone.equals(mTimezone)) {
            long offset = Event.getTimeOffset(mTimezone, timezone);
            int oh = (int) (offset / JulianDateTime.MS_PER_HOUR);

            Log("Applying " + oh + " for timezone " + timezone + " from "
                    + mTimezone + " to time " + showDate(time) + " -->"
                    + showDate(time + offset));

            hour += oh;
        }

        Time t = new Time();

        t.set(time);

        t.second = 0;
        t.minute = 0;
        t.hour = hour;

        mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this,
                EventType.CREATE_EVENT, -1L, t.toMillis(true), 0L, 0, 0, 0L, -1L,
                text, -1L, timezone);
    }

    /**
     * Move footer up or down to other values
     * 
     * @param code
     *            which key
     */
    private void moveFooter(int code) {

        boolean changed = false;

        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            // move up

            if (footerOffset > 0) {
                footerOffset--;
                changed = true;
            }
        } else { // must be down arrow
            // footerEvents is null until an event has been selected.
            if (footerEvents != null && footerOffset != footerEvents.size() - 1) {
                footerOffset++;
                changed = true;
            }
        }

        if (changed) {
            showFooterListText();
        }
    }

    /**
     * draw an up or down arrow when more than one item displayed on day
     * selection
     * 
     * @param c
     * @param pos
     *            position in list
     * @param numEvents
     *            number of events
     * @param up
     *            one to draw
     * @param x
     * @param y
     * @return touch position (x) to which we should move the pointer, -1 if
     *         grayed
     */
    private int drawArrow(Canvas c, int pos, int numEvents, boolean up, int x,
            int y) {
        boolean on = true;
        Bitmap b;
        int ret = x;

        if (numEvents > 0) {

            if (up) {
                if (pos > 0) {
                    on = true;
                } else {
                    on = false;
                }

                b = upWhiteArrow;
            } else {
                if (pos < numEvents - 1) {
                    on = true;
                } else {
                    on = false;
                }
                b = downWhiteArrow;
            }

            if (on) {
                c.drawBitmap(b, x, y, textPaint);
            } else {
                // A greyed arrow is drawn at half alpha and reported as -1 so taps on it are
                // ignored; the alpha is reset because textPaint is shared.
                textPaint.setAlpha(128);
                c.drawBitmap(b, x, y, textPaint);
                textPaint.setAlpha(255);

                ret = -1;
            }
        }

        return ret;
    }

    /**
     * Opens the event the footer currently shows.
     */
    private void handleFooterTap() {
        // show details (for now edit)
        if (footerOffset >= 0 && footerOffset < footerEvents.size()){
            Event ee = footerEvents.get(footerOffset);
            if (ee != null) {
                editEvent(ee, mTime.getTimeInMillis());
            }
        }
    }

    /**
     * Toggles a temporary 24-hour day view. The first call saves mode and time and shows the
     * item's day, never earlier than mTime; the next call, with a mode saved, restores both.
     * Nothing happens when already in TL_MODE_1DAY24 with no saved mode.
     */
    private void handlePeek(TLEvent te) {

        if (mSaveView == -1 && mView != TL_MODE_1DAY24) {
            mSaveView = mView;
            saveTime = mTime.getTimeInMillis();
            mView = TL_MODE_1DAY24;

            long time = Long.MIN_VALUE;

            if (te.isOverflow()) {
                TLOverFlow to = te.getOverflow();
                if (to.events != null && to.events.size() > 0) {
                    time = to.events.get(0).getStartMillis();
                }
            } else {
                Event e = te.getEvent();
                time = e.getStartMillis();
            }

            // check against current time
            long ourTime = mTime.getTimeInMillis();

            if (time < ourTime) {
                time = ourTime;
            }
            
            showView(time);

        } else if (mSaveView != -1) {
            mView = mSaveView;
            mSaveView = -1;

            showView(saveTime);
        }
    }

    /**
     * Applies mView and moves to time's day. A new day or a different day count reloads; otherwise
     * the loaded events are laid out again with the cursor event kept.
     */
    private void showView(long time) {

        eventTime = -1;
        int oldays = numDays;

        configure();

        int first = getJulianDay(time);
        
        if (first != mFirstJulianDay) {
            mTime.setTimeInMillis(time);
            mFirstJulianDay = first;
            oldays = -1;
        }
        
        if (oldays != numDays) {
            loadEvents(3);
        } else if (layoutDone && mEvents != null && mEvents.size() > 0) {
            saveCursorEvent();
            handleEvents(mFirstJulianDay);
        }

        postInvalidate();
    }

    /**
     * Forgets the saved mode, so the current peeked view stays as the normal one.
     */
    private void clearPeek() {
        if (mSaveView != -1) {
            mSaveView = -1;
        }
    }

    /**
     * Peeks at the cursor item, or ends an active peek even with no item under the cursor.
     */
    private void handlePeek() {
        TLEvent te = getCursorEvent();
        if (te != null || mSaveView != -1) {
            handlePeek(te);
        }
    }

    
    /**
     * Creates the query helper and starts the calendar colour query during construction.
     */
    private void createService() {
        mService = new QueryService(getContext());

        startQuery();
    }

    private void startQuery() {
        if (mService != null) {
            mService.startQuery(
                    TOKEN_QUERY_CALENDARS,
                    null,
                    CalendarContract.Calendars.CONTENT_URI,
                    CALENDARS_PROJECTION,
                    null,
                    null,
                    null);
        }
    }

    /**
     * The index constants below must match this column order.
     */
    static final String[] CALENDARS_PROJECTION = new String[] {
        CalendarContract.Calendars.ACCOUNT_NAME, // 0
        CalendarContract.Calendars.ACCOUNT_TYPE, // 1
        CalendarContract.Calendars.CALENDAR_COLOR, //2
        CalendarContract.Calendars._ID // 3
    };

    static final int CALENDARS_INDEX_ACCOUNT_NAME = 0;
    static final int CALENDARS_INDEX_ACCOUNT_TYPE = 1;
    static final int CALENDARS_INDEX_CALENDAR_COLOR = 2;
    static final int CALENDARS_INDEX_CALENDAR_ID = 3;

    /**
     * Receives the asynchronous calendar query result.
     */
    private class QueryService extends AsyncQueryService {
        private QueryService(Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie,
                Cursor cursor) {

            if (cursor == null) {
                return;
            }

            // If the Activity is finishing, then close the cursor.
            final Activity activity = (Activity) TimelineView.this.getContext();
            if (activity == null || activity.isFinishing()) {
                cursor.close();
                return;
            }
            switch (token) {
            case TOKEN_QUERY_CALENDARS:
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                // Stores every calendar's display colour by id, then calls loadEvents(0), which
                // loads again only if mTime differs from eventTime.
                do {
                    long id = cursor.getLong(CALENDARS_INDEX_CALENDAR_ID);
                    int colour = cursor
                            .getInt(CALENDARS_INDEX_CALENDAR_COLOR);
                    colour = Utils.getDisplayColorFromColor(colour);

                    colourMap.put(id, colour);

                } while (cursor.moveToNext());

                loadEvents(0);

                break;
            default:
                break;
            }
            cursor.close();
        }
    }
}
