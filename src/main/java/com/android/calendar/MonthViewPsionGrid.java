/*
 * Draws one month as a zoomable, pannable grid: row 0 of cells holds weekday names and rows 1 to 6
 * hold 42 day squares counted from firstDay, a date before the 1st of mYear's month. The
 * constructor and relay lay out the squares with configureWeek and queue one event load per week
 * row, plus row -1 for the two days after the grid, in dayEventList. loadEvents starts the head of
 * that queue, and each finished load fills its squares, removes itself and starts the next. onDraw
 * shifts the cells by viewX, viewY and scale, which the touch listener set up in onLayout updates,
 * and paints the header, the squares and then a border overlay. Taps and arrow keys move the
 * cursor (column cursorX, row cursorY, -2 for none), sendCursorDate reports its date to monthView
 * and the controller, and horizontal swipes slide to the neighbouring month through the
 * ViewSwitcher.
 */
package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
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
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventType;
import com.android.calendar.gesture.Animation;
import com.android.calendar.gesture.Animator;
import com.android.calendar.gesture.FlingAnimation;
import com.android.calendar.gesture.GestureImageView;
import com.android.calendar.gesture.GestureImageViewListener;
import com.android.calendar.gesture.GestureImageViewTouchListener;
import com.android.calendar.planet.BitmapLoader;
import com.android.calendar.planet.JulianDateTime;
import com.pripla.gemagenda.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MonthViewPsionGrid extends GestureImageView implements
    ScaleGestureDetector.OnScaleGestureListener, GestureImageViewTouchListener.OnTapListener,
    DaySummaryDialog.Listener, GestureImageViewTouchListener.SwipeDetector, OneShotIdTimer.Callback {

  /**
   * Values of OneSquare.strike: NO_STRIKE for squares before today, AFTER_STRIKE for later squares
   * and AFTER_STRIKE_FIRST for today or column 0 from today on. Any strike of AFTER_STRIKE or more
   * draws its edges with laterPaint. STRIKE adds a diagonal across the square.
   */
  public static final byte AFTER_STRIKE = 2;
  public static final byte AFTER_STRIKE_FIRST = 3;
  public static final byte AFTER_STRIKE_LAST = 4;
  private static final int ANNIVERSARY_ICON_BLACK_RES = R.mipmap.icon_anniversary_1x;
  private static final int ANNIVERSARY_ICON_WHITE_RES = R.mipmap.icon_anniversary_white_1x;
  /**
   * LEFT 1, RIGHT 2, TOP 4, BOTTOM 8 and WEEKEND 16 are bit flags, ORed together both in
   * OneSquare.border (which edges a square draws) and in OneSquare.month (which edges lie on a
   * month boundary).
   */
  public static final byte BOTTOM = 8;
  public static final byte CONSUMED = 1;
  /**
   * LEFT|TOP (1|4): each square draws only its own left and top edges, so its neighbours supply
   * its right and bottom. Column 6 adds RIGHT and row 6 adds BOTTOM to close the grid.
   */
  public static final byte DAY_BORDER = 5;
  private static final boolean EVENT_BACKGROUND_COLOURED = false;
  private static final int EVENT_ICON_BLACK_RES = R.mipmap.events_solid_black;
  private static final int EVENT_ICON_WHITE_RES = R.mipmap.events_solid_white;
  /**
   * Gate for addEvent: a square accepts events only while it is not LOADED. NEVER marks the
   * weekday header squares, which are never loaded.
   */
  private static final byte EVENT_STATUS_LOADED = 2;
  private static final byte EVENT_STATUS_LOADING = 1;
  private static final byte EVENT_STATUS_NEVER = -1;
  private static final byte EVENT_STATUS_NOT_LOADED = 0;
  private static final boolean EXTEND_WEEKEND_BACKGROUND = true;
  public static final byte FILLER_ABOVE = 4;
  public static final byte GO_LEFT = 2;
  /**
   * In dp; onLayout multiplies it by px to get gridY, the pixel height of the fixed weekday
   * header.
   */
  private static final int HEADER_HEIGHT = 27;
  private static final int HOLIDAY_ICON_BLACK_RES = R.mipmap.icon_events_1x;
  private static final int HOLIDAY_ICON_WHITE_RES = R.mipmap.icon_events_white_1x;
  private static final int INFO_OFFSET = 40;
  private static final int INVALID_POS = -2;
  public static final byte LEFT = 1;
  private static final boolean LOAD_FULL_EVENT = true;
  /**
   * Hour bars cover hours 6 to 22 inclusive, which is the 17 slots of TOTAL_HOURS across a cell's
   * width. getHour clamps every event hour into this range.
   */
  private static final int MAX_BAR_HOUR = 22;
  /**
   * Upper zoom bound given to the touch listener; sendScale and giveSeek map scale 1..MAX_SCALE to
   * 0..100 percent.
   */
  private static final int MAX_SCALE = 8;
  private static final int MINIMUM_BAR_HOUR = 6;
  /**
   * Floor, in pixels per second, for the velocity in calculateDuration, so slow or tiny flings
   * still give a bounded snap time.
   */
  private static final int MINIMUM_SNAP_VELOCITY = 2200;
  /**
   * Number of week rows that are built and loaded; row indices run 1..MONTH_GAP because row 0 is
   * the header.
   */
  private static final int MONTH_GAP = 6;
  public static final byte NO_STRIKE = 0;
  /**
   * Rows of cells including header row 0; NUM_SQUARES is the number of columns, one per weekday.
   */
  private static final int NUM_ROWS = 7;
  private static final int NUM_SQUARES = 7;
  /**
   * Id passed to OneShotIdTimer; oneShotCallback redraws only for this id.
   */
  private static final int POSTIN_ID = 100;
  public static final byte RIGHT = 2;
  private static final boolean SHOW_STRIKE = false;
  private static final int STAR_ICON_BLACK_RES = R.mipmap.star_black;
  private static final int STAR_ICON_WHITE_RES = R.mipmap.star_white;
  public static final byte STRIKE = 1;
  /**
   * Text layouts set by measureTx: centred (header row), left-aligned at 2 px (day squares at
   * scale 2 or more) and small (day squares below scale 2).
   */
  public static final byte TEXT_SIZE_NORMAL_CENTRE = 0;
  public static final byte TEXT_SIZE_NORMAL_LEFT = 1;
  public static final byte TEXT_SIZE_SMALL = 2;
  public static final byte TOP = 4;
  private static final int TOTAL_HOURS = 17;
  private static final int TOUCH_MODE_DOWN = 1;
  private static final int TOUCH_MODE_HSCROLL = 64;
  private static final int TOUCH_MODE_INITIAL_STATE = 0;
  private static final int TOUCH_MODE_VSCROLL = 32;
  private static final int VIS_SCALE = 4;
  public static final byte WEEKEND = 16;
  private static final boolean WEEKEND_HEADER_TEXT_COLOURED = false;
  /**
   * Static, so the value set in the constructor is shared by every instance; onLayout subtracts it
   * before dividing the height into rows.
   */
  private static int FOOTER_HEIGHT;
  private static String TAG = "xxx";
  private static boolean DEBUG = false;
  /**
   * Shared by all GotoBroadcaster instances; each broadcaster takes the next value, and only the
   * one holding the latest value sends its GO_TO.
   */
  private static int sCounter = 0;
  private Animator animator;
  int cellHeight;
  int cellWidth;
  int displayHeight;
  int displayWidth;
  int eventLines;
  /**
   * Date of the square in row 1, column 0. configureWeek and reloadEvents advance it a day or a
   * week at a time, so every caller saves its time first and restores it afterwards.
   */
  Calendar firstDay;
  private GestureImageViewListener gestureImageViewListener;
  private GestureImageViewTouchListener gestureImageViewTouchListener;
  int gridY;
  float initialSpan;
  /**
   * Half of displayWidth and displayHeight; scaled by scale, they are the point that viewX and
   * viewY place on screen.
   */
  int mCentreX;
  int mCentreY;
  GestureDetector mGestureDetector;
  int mSavedHeight;
  int mSavedWidth;
  ScaleGestureDetector mScaleGestureDetector;
  int mViewHeight;
  int mViewWidth;

  /**
   * Lines of text that fit in a day square at the current scale and eventLines; drawSquare lists
   * at most maxEventLines - 2 titles when events overflow.
   */
  int maxEventLines;

  /**
   * -1 when mYear's month is before the current month, 0 when it is the current month and 1 when
   * it is later; set by checkOurMonth.
   */
  int ourMonth;
  OneShotIdTimer postTimer;

  /**
   * Column range and last row for doNextRequest; requestFirstRow set to -1 means no such run is
   * pending.
   */
  int requestFirstCol;
  int requestLastCol;
  int requestLastRow;
  /**
   * Cursor position kept by setCursor(false) and restored by setCursor(true).
   */
  int saveCursorX;

  int saveCursorY;
  int saveX;
  int saveY;
  float scaleBeforeG;
  /**
   * Column (0..6) and row (1..6) of today's square, valid only while ourMonth is 0.
   */
  int todayDay;

  int todayWeek;

  /**
   * Vertical text offset computed by setup for squares measured with TEXT_SIZE_NORMAL_CENTRE.
   */
  int yTextOffset;
  int yTextOffsetTop;
  boolean timeChanged = false;
  boolean swiping = false;
  private int mTouchMode = 0;
  /**
   * Starts with no permits; onDraw adds one only when none is available, so at most one permit
   * ever waits, and waitForDraw takes it.
   */
  private final Semaphore drawLock = new Semaphore(0);
  private int deviceOrientation = -1;
  /**
   * Queue of pending row loads. Its head is the load in progress, and it is removed only when that
   * load completes. Every access synchronizes on the vector itself.
   */
  Vector<EventLoaderItem> dayEventList = new Vector<EventLoaderItem>();
  // Counts the clears of dayEventList; a load started before the last clear is dropped.
  int queueClears;
  /**
   * Row 0 holds the weekday headers, rows 1 to 6 the 42 day squares.
   */
  OneSquare[][] cells;
  /**
   * Events for the two days after the grid (indices 0 and 1), filled by the row -1 load and
   * returned by getEvents for dates past getEndTime.
   */
  OverFlow[] overflow;
  private final Runnable mCancelCallback;
  private boolean mRecalCenterHour;
  private boolean mStartingScroll;
  boolean mTouchStartedInAlldayArea;
  boolean mHandleActionUp;
  boolean mScrolling;
  boolean mOnFlingCalled;
  private final Rect mDestRect;
  private final Rect mEventRect = new Rect();
  /**
   * Zoom factor, 1 at rest; setup multiplies the display size by it to get the cell sizes.
   */
  float scale;
  int requestFirstRow;
  /**
   * Screen position, in pixels, of the scaled centre point; the touch listener moves it through
   * setPosition and checkScroll moves it through handleMove.
   */
  int viewX;
  int viewY;
  int mStartX;
  int mStartY;
  /**
   * Left offset of the grid; it is 0 here and is added to every horizontal position and clip.
   */
  int gridX;
  int eventRequests1;
  int eventRequests2;
  /**
   * Row whose squares getEvents found not yet loaded; when that row's load ends the cursor date is
   * sent again so listeners see its events.
   */
  int eventRow;
  AllInOneActivity parent;
  MonthViewPsion monthView;
  ViewSwitcher mViewSwitcher;
  /**
   * Column offset of the week's first day counted from Sunday, as setDaysList uses it: 0 puts
   * Sunday first and 1 puts Monday first.
   */
  int startOfWeek;
  protected EventLoader mEventLoader;
  String mTimezone;
  boolean mShowTodayInCurrentTimezone;
  boolean mShowInOwnTimezone;
  int mTodayJulian;
  private CalendarController mController;
  /**
   * Indexed by Calendar day constants SUNDAY (1) to SATURDAY (7); index 0 of the array is empty.
   */
  String[] weekdays;
  boolean showEvents;
  boolean showWeekends;
  private ScrollInterpolator mHScrollInterpolator;
  boolean mThemeDark;
  int cursorColour;
  int cursorTextColour;
  int eventColour;
  int barAllDayColour;
  int barHourColour;
  int monthTextColour;
  int allDayColour;
  int eventTodayColour;
  int todayColour;
  int fillerColour;
  int weekdayColour;
  int weekendTextColour;
  int monthColour;
  int eventWeekendColour;
  int weekendColour;
  int headerColour;
  /**
   * cursorX is a column 0..6 and cursorY a row 1..6; -2 in both means no cursor, which matches no
   * square in drawCells.
   */
  int cursorX;
  int cursorY;
  StringBuilder mStringBuilder;
  Formatter mFormatter;
  Calendar mYear;
  Calendar mTempYear;
  /**
   * Pixels in one dp; all line widths, paddings and text sizes are multiples of it.
   */
  float px;
  Paint textPaint;
  Paint smallTextPaint;
  Paint infoTextPaint;
  private Bitmap STAR_ICON_BLACK;
  private Bitmap STAR_ICON_WHITE;
  private Bitmap EVENT_ICON_BLACK;
  private Bitmap EVENT_ICON_WHITE;
  private Bitmap HOLIDAY_ICON_BLACK;
  private Bitmap HOLIDAY_ICON_WHITE;
  private Bitmap ANNIVERSARY_ICON_BLACK;
  private Bitmap ANNIVERSARY_ICON_WHITE;
  Paint linePaint;
  Paint monthPaint;
  Paint laterPaint;
  Paint weekendLinePaint;
  Paint cursorLinePaint;
  Paint backPaint;
  int sunday;
  int saturday;
  int monday;
  boolean sendToday;

  /**
   * Builds the whole grid before layout: reads preferences and theme colours, sets mYear and
   * mTempYear to the 1st of time's month at noon, works out firstDay and today's square, creates
   * the header and week squares, and queues the seven loads that run once loadEvents is called.
   * The activity must be an AllInOneActivity or the cast throws ClassCastException.
   */
  MonthViewPsionGrid(Activity c, long time, CalendarController controller, EventLoader eventLoader,
      String timeZone, MonthViewPsion mv, ViewSwitcher vs) {
    super(c);
    cells = new OneSquare[NUM_ROWS][NUM_SQUARES];
    overflow = new OverFlow[2];
    // Given to every background load as its cancel callback; handleCancel only logs.
    mCancelCallback = new Runnable() {
      public void run() {
        handleCancel();
      }
    };
    mRecalCenterHour = false;
    mStartingScroll = false;
    mTouchStartedInAlldayArea = true;
    mHandleActionUp = false;
    mScrolling = false;
    mOnFlingCalled = false;
    mDestRect = new Rect();
    scale = 1.0F;
    requestFirstRow = -1;
    viewX = 0;
    viewY = 0;
    mStartX = 0;
    mStartY = 0;
    gridX = 0;
    eventRequests1 = 0;
    eventRequests2 = 0;
    eventRow = -1;
    mAnimationDistance = 0.0F;
    parent = (AllInOneActivity) c;
    monthView = mv;
    mViewSwitcher = vs;
    startOfWeek = Utils.getFirstDayOfWeek(c);
    mEventLoader = eventLoader;
    mTimezone = timeZone;
    mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(c);
    mShowInOwnTimezone = Utils.getShowInOwnTimezone(c);
    // getDay converts in mTimezone, so this must follow the assignment of mTimezone.
    mTodayJulian = getDay(System.currentTimeMillis());
    mController = controller;
    DateFormatSymbols ds = new DateFormatSymbols();
    weekdays = ds.getShortWeekdays();
    showEvents = Utils.getYearEvents(c);
    showWeekends = Utils.getYearWeekends(c);
    // sendScale reads monthView and mController, both assigned above; at scale 1 it reports 0
    // percent.
    sendScale();
    mHScrollInterpolator = new ScrollInterpolator();
    String themes = Utils.getTheme(c);
    // Utils.getTheme must not return null here, since equals is called on its result.
    if (themes.equals("dark")) {
      mThemeDark = true;
      cursorColour = c.getResources().getColor(R.color.psion_year_cursor_dark);
      cursorTextColour = c.getResources().getColor(R.color.psion_year_cursor_text);
      eventColour = c.getResources().getColor(R.color.year_event_dark);
      barAllDayColour = c.getResources().getColor(R.color.month_bar_all_day_dark);
      barHourColour = c.getResources().getColor(R.color.month_bar_item_dark);
      monthTextColour = c.getResources().getColor(R.color.psion_month_text_dark);
      allDayColour = c.getResources().getColor(R.color.psion_year_allday);
      eventTodayColour = c.getResources().getColor(R.color.year_today_event);
      todayColour = c.getResources().getColor(R.color.year_today);
      fillerColour = c.getResources().getColor(R.color.psion_year_filler);
      weekdayColour = c.getResources().getColor(R.color.psion_weekday_colour);
      weekendTextColour = monthTextColour;
      monthColour = c.getResources().getColor(R.color.psion_year_month_back);
      if (showWeekends) {
        eventWeekendColour = c.getResources().getColor(R.color.psion_weekend_event_dark);
        weekendColour = c.getResources().getColor(R.color.psion_weekend_colour);
      } else {
        eventWeekendColour = eventColour;
        weekendColour = weekdayColour;
      }
    } else {
      barAllDayColour = c.getResources().getColor(R.color.month_bar_all_day_light);
      barHourColour = c.getResources().getColor(R.color.month_bar_item_light);
      mThemeDark = false;
      cursorColour = c.getResources().getColor(R.color.psion_year_cursor_light);
      cursorTextColour = c.getResources().getColor(R.color.psion_year_cursor_text);
      monthTextColour = c.getResources().getColor(R.color.psion_month_text_light);
      eventColour = c.getResources().getColor(R.color.year_event_light);
      allDayColour = c.getResources().getColor(R.color.psion_year_allday);
      eventTodayColour = c.getResources().getColor(R.color.year_today_event);
      todayColour = c.getResources().getColor(R.color.year_today);
      fillerColour = c.getResources().getColor(R.color.psion_year_filler);
      weekdayColour = c.getResources().getColor(R.color.psion_weekday_colour);
      weekendTextColour = monthTextColour;
      monthColour = c.getResources().getColor(R.color.psion_year_month_back);
      if (showWeekends) {
        eventWeekendColour = c.getResources().getColor(R.color.psion_weekend_event_light);
        weekendColour = c.getResources().getColor(R.color.psion_weekend_colour);
      } else {
        eventWeekendColour = eventColour;
        weekendColour = weekdayColour;
      }
    }
    headerColour = c.getResources().getColor(R.color.psion_month_view_header);
    // These overwrite the event colours chosen above with the plain weekend, weekday and today
    // colours, so a square with events keeps the background it would have without them.
    eventWeekendColour = weekendColour;
    eventColour = weekdayColour;
    eventTodayColour = todayColour;
    // No cursor until a tap, a key press or setCursorPosition places one.
    cursorX = -2;
    cursorY = -2;
    Log("Cursor is at " + cursorX + " " + cursorY);
    mStringBuilder = new StringBuilder(50);
    mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
    mYear = Calendar.getInstance();
    // Both calendars sit on the 1st of the month at noon. mYear fixes the displayed month;
    // mTempYear is the scratch calendar for getCursorTime and getMonth.
    setOurYear(mYear, time);
    mTempYear = Calendar.getInstance();
    setOurYear(mTempYear, time);
    // Needs mYear and startOfWeek already set, because setFirstDay uses both to place firstDay.
    checkOurMonth();
    Resources r = getResources();
    px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, r.getDisplayMetrics());
    textPaint = getTextPaint(12, true);
    smallTextPaint = getTextPaint(10, true);
    infoTextPaint = getTextPaint(8, true);
    // Static and reset by each construction, so the footer takes no height in onLayout.
    FOOTER_HEIGHT = 0;
    STAR_ICON_BLACK = getResourceBitmap(STAR_ICON_BLACK_RES);
    STAR_ICON_WHITE = getResourceBitmap(STAR_ICON_WHITE_RES);
    EVENT_ICON_BLACK = getResourceBitmap(EVENT_ICON_BLACK_RES);
    EVENT_ICON_WHITE = getResourceBitmap(EVENT_ICON_WHITE_RES);
    HOLIDAY_ICON_BLACK = getResourceBitmap(HOLIDAY_ICON_BLACK_RES);
    HOLIDAY_ICON_WHITE = getResourceBitmap(HOLIDAY_ICON_WHITE_RES);
    ANNIVERSARY_ICON_BLACK = getResourceBitmap(ANNIVERSARY_ICON_BLACK_RES);
    ANNIVERSARY_ICON_WHITE = getResourceBitmap(ANNIVERSARY_ICON_WHITE_RES);
    int wColour;
    int vColour;
    int clColour;
    int mColour;
    if (themes.equals("dark")) {
      wColour = r.getColor(R.color.psion_year_weekend_border_dark);
      vColour = r.getColor(R.color.psion_year_border_dark);
      r.getColor(R.color.psion_year_border_dark_later);
      r.getColor(R.color.psion_year_border_filler_dark);
      clColour = r.getColor(R.color.psion_year_cursor_line_dark);
      mColour = r.getColor(R.color.psion_year_month_line_dark);
    } else {
      wColour = r.getColor(R.color.psion_year_weekend_border_light);
      r.getColor(R.color.psion_year_border_filler_light);
      vColour = r.getColor(R.color.psion_year_border_light);
      r.getColor(R.color.psion_year_border_light_later);
      clColour = r.getColor(R.color.psion_year_cursor_line_light);
      mColour = r.getColor(R.color.psion_year_month_line_light);
    }
    int lColour = vColour;
    linePaint = makePaint(vColour);
    monthPaint = makePaint(mColour);
    // Halfway between one pixel and one dp: with px 3 the month and cursor lines are 2 pixels wide
    // while other lines are 3.
    monthPaint.setStrokeWidth((px + 1.0F) / 2.0F);
    laterPaint = makePaint(lColour);
    weekendLinePaint = makePaint(wColour);
    cursorLinePaint = makePaint(clColour);
    cursorLinePaint.setStrokeWidth((px + 1.0F) / 2.0F);
    backPaint = new Paint();
    backPaint.setStyle(android.graphics.Paint.Style.FILL);
    // Column of each weekday. With startOfWeek 1 (Monday first), sunday is -1 + 7 = 6, saturday 5
    // and monday 0.
    sunday = 0 - startOfWeek;
    if (sunday < 0) {
      sunday += 7;
    }
    saturday = 6 - startOfWeek;
    monday = 1 - startOfWeek;
    if (monday < 0) {
      monday += 7;
    }
    Log("Saturday is " + saturday + " Sunday ");
    // setDaysList fills header row 0; addWeeks then fills rows 1..6 from firstDay, which
    // checkOurMonth has set.
    setDaysList();
    addWeeks();
    Log("Actitivity is " + c);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setClickable(true);
    // Only a view showing the current month asks checkForToday to send today's time once its loads
    // reach it.
    sendToday = isOurMonth();
  }

  public boolean isOurMonth() {
    return ourMonth == 0;
  }

  /**
   * Stroke paint one dp wide; monthPaint and cursorLinePaint then thin their width.
   */
  private Paint makePaint(int colour) {
    Paint p = new Paint();
    p.setColor(colour);
    p.setStyle(android.graphics.Paint.Style.STROKE);
    p.setStrokeWidth(px);
    p.setAntiAlias(true);
    return p;
  }

  /**
   * Recomputes px on every call as a side effect; the size is in dp, so 12 gives 12 * px pixels.
   */
  private Paint getTextPaint(int size, boolean bold) {
    Paint textPaint = new Paint();
    px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources()
        .getDisplayMetrics());
    textPaint.setTextSize(px * size);
    if (bold) {
      textPaint.setTypeface(CalendarApplication.getBoldTypeface());
    } else {
      textPaint.setTypeface(CalendarApplication.getTypeface());
    }
    textPaint.setAntiAlias(true);
    textPaint.setStyle(android.graphics.Paint.Style.FILL);
    return textPaint;
  }

  /**
   * Sets ourMonth to 0 when mYear is the current month, -1 when it is earlier and 1 when it is
   * later. Only in the current month does it record today's column (todayDay) and grid row
   * (todayWeek), which getRelative and isToday use.
   */
  private void checkOurMonth() {
    int m = mYear.get(Calendar.MONTH);
    int y = mYear.get(Calendar.YEAR);
    Calendar tmp = Calendar.getInstance();
    tmp.setTimeInMillis(System.currentTimeMillis());
    int tm = tmp.get(Calendar.MONTH);
    int ty = tmp.get(Calendar.YEAR);
    if (tm == m && ty == y) {
      ourMonth = 0;
    } else if (ty > y || (ty == y && tm > m)) {
      ourMonth = -1;
    } else {
      ourMonth = 1;
    }
    // Must run before todayWeek is worked out, since the offset is measured from firstDay.
    setFirstDay();
    if (ourMonth == 0) {
      // Days from the grid's first square, which is a whole week before the 1st when the 1st
      // starts a week; rows count from 1 and columns from 0, as in configureWeek.
      int offset = (int) ((mYear.getTimeInMillis() - firstDay.getTimeInMillis())
          / JulianDateTime.MS_PER_DAY) + tmp.get(Calendar.DAY_OF_MONTH) - 1;
      // Example: the 1st is a Wednesday and weeks start on Sunday, so firstDay is 3 days before;
      // the 10th gives offset 3 + 9 = 12, row 12 / 7 + 1 = 2 and column 12 % 7 = 5.
      todayWeek = offset / 7 + 1;
      todayDay = offset % 7;
      Log("Today is " + todayDay + "/" + todayWeek);
    }
  }

  /**
   * Paints in three passes: the header, fixed at the top and shifted only sideways; the squares,
   * clipped below the header; and then cursor and later edges over all squares, so no neighbour's
   * fill covers them.
   */
  protected void onDraw(Canvas canvas) {
    float startY = -viewY;
    backPaint.setColor(0xffffff00);
    // Scaling is about the centre point: at scale 1 with viewX equal to mCentreX, tx is gridX and
    // the grid sits at its home place, and zooming moves the origin left and up by the scaled
    // centre.
    int centrex = (int) (mCentreX * scale);
    int centrey = (int) (mCentreY * scale);
    int tx = viewX - centrex + gridX;
    int ty = viewY - centrey + gridY;
    // drawHeader sets its own clip and restores the canvas, so it runs before the save for the
    // cell pass.
    drawHeader(canvas, tx, ty);
    canvas.save();
    Rect dest = mDestRect;
    // Clip to the area below the header, so scrolled rows never paint over the weekday names.
    dest.top = gridY;
    dest.bottom = displayHeight + gridY;
    dest.left = gridX;
    dest.right = displayWidth + gridX;
    canvas.clipRect(dest);
    canvas.translate(tx, ty);
    canvas.getClipBounds();
    drawCells(canvas);
    canvas.restore();
    // The border pass repeats the same clip and translation, because restore dropped them.
    canvas.save();
    canvas.clipRect(dest);
    canvas.translate(tx, ty);
    drawCursorBorders(canvas);
    canvas.restore();
    // Signals waitForDraw that a frame has completed.
    if (drawLock.availablePermits() <= 0) {
      drawLock.release();
    }
  }

  /**
   * Draws vertical weekend lines every incer pixels from column day across to the right edge,
   * skipping any that fall left of gridX; the do-while checks only the first x against gridX.
   */
  private void drawWeekendLine(Canvas c, int day, int tx, int incer) {
    int x = (cellWidth * day) + tx;
    int maxX = displayWidth + gridX;
    do {
      if (x >= gridX) {
        c.drawLine(x, 0, x, mSavedHeight, weekendLinePaint);
      }
      x += incer;
    } while (x <= maxX);
  }

  /**
   * Draws top and bottom lines two cells wide every incer pixels, each clipped to [gridX,
   * displayWidth + gridX]; a span wholly left of gridX is skipped.
   */
  private void drawWeekendHorizontalLines(Canvas c, int day, int tx, int incer) {
    int x = (cellWidth * day) + tx;
    int maxX = displayWidth + gridX;
    int w = cellWidth * 2;
    do {
      int clippedX = x;
      int clippedRight = x + w;
      if (clippedX < gridX) {
        clippedX = gridX;
      }
      if (clippedRight > maxX) {
        clippedRight = maxX;
      }
      if (clippedRight >= gridX) {
        c.drawLine(clippedX, 0, clippedRight, 0, weekendLinePaint);
        c.drawLine(clippedX, mSavedHeight, clippedRight, mSavedHeight, weekendLinePaint);
      }
      x += incer;
    } while (x < maxX);
  }

  /**
   * setup later replaces these with the scaled grid size.
   */
  protected void onSizeChanged(int width, int height, int oldw, int oldh) {
    mViewWidth = width;
    mViewHeight = height;
  }

  private void Log(String message) {
    Logger.LogMessage(Logger.INFO1, message);
  }

  /**
   * Out-of-range indices give empty text instead of an ArrayIndexOutOfBoundsException.
   */
  private String dayOfWeek(int day) {
    String s;
    if (day < 0 || day >= weekdays.length) {
      s = "";
    } else {
      String weekday = weekdays[day];
      s = weekday.toUpperCase();
    }
    return s;
  }

  private boolean isWeekend(int d) {
    return (d == Calendar.SUNDAY) || (d == Calendar.SATURDAY);
  }

  /**
   * Header squares use the same column order as the week rows. Weekend names use
   * weekendTextColour, which the constructor sets equal to monthTextColour.
   */
  void setDaysList() {
    for (int i = 0; i < NUM_SQUARES; i++) {
      // Maps a column to a Calendar day constant: startOfWeek 1 and i 0 give 1 + 1 =
      // Calendar.MONDAY, and i 6 wraps to 0 + 1 = Calendar.SUNDAY.
      int dow = ((startOfWeek + i) % 7) + Calendar.SUNDAY;
      String c = dayOfWeek(dow);
      int bc = headerColour;
      byte border = DAY_BORDER;
      // LEFT|RIGHT|TOP (7) closes the right edge of the last header column.
      if (i == 6) {
        border = 7;
      }
      int tc;
      if (isWeekend(dow)) {
        tc = weekendTextColour;
      } else {
        tc = monthTextColour;
      }
      cells[0][i] = new OneSquare("" + c, tc, bc, border);
    }
  }

  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Sizes and the touch listener are rebuilt only when the bounds change; plain relayouts keep
    // the current zoom and pan.
    if (changed) {
      deviceOrientation = getResources().getConfiguration().orientation;
      mSavedWidth = right - left;
      mSavedHeight = bottom - top;
      // Rounds the height down to a multiple of 7: 1000 pixels and no footer give 994.
      mSavedHeight = ((mSavedHeight - FOOTER_HEIGHT) / NUM_ROWS) * NUM_ROWS;
      // Rounds the width left of gridX down to a multiple of 7; with gridX 0, 1081 gives 1078.
      mSavedWidth = ((mSavedWidth - gridX) / NUM_SQUARES) * NUM_SQUARES + gridX;
      gridY = (int) (HEADER_HEIGHT * px);
      // Centres one line of header text vertically within gridY.
      yTextOffsetTop = (int) ((gridY - textPaint.getFontSpacing()) / 2.0);
      // drawCells starts its columns at x = px, and the drawing width is reduced by the same
      // amount.
      displayWidth = (mSavedWidth - gridX - (int) px);
      displayHeight = (mSavedHeight - gridY);
      mCentreX = displayWidth / 2;
      mCentreY = displayHeight / 2;
      // Home position: the centre point sits at the centre, so the unzoomed grid fills the
      // display.
      viewX = mCentreX;
      viewY = mCentreY;
      setup();
      // A new listener is made for each changed layout with the new display size, and the view's
      // touch handling is switched to it.
      gestureImageViewTouchListener = new GestureImageViewTouchListener(this, displayWidth,
          displayHeight, this);
      gestureImageViewTouchListener.setMinScale(1);
      gestureImageViewTouchListener.setMaxScale(MAX_SCALE);
      gestureImageViewTouchListener.setCanvasWidth(displayWidth);
      gestureImageViewTouchListener.setCanvasHeight(displayHeight);
      gestureImageViewTouchListener.setFitScaleHorizontal(1);
      gestureImageViewTouchListener.setFitScaleVertical(1);
      gestureImageViewTouchListener.setOnTapListener(this);
      super.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          return gestureImageViewTouchListener.onTouch(v, event);
        }
      });
    }
  }

  private void scaleChanged() {
    setup();
    postInvalidate();
  }

  /**
   * Recomputes every size that depends on scale and on eventLines, so it runs at layout and on
   * each zoom change.
   */
  private void setup() {
    mViewHeight = (int) (displayHeight * scale);
    mViewWidth = (int) (displayWidth * scale);
    recalibrate();
    // Six week rows share the scaled height, so one sixth of it is a row.
    cellHeight = ((mViewHeight / 6));
    // Example: cellHeight 120, font spacing 16 and two lines per event give 120 / 32 = 3.
    maxEventLines = cellHeight / ((int) (textPaint.getFontSpacing() * eventLines));
    yTextOffset = (int) ((cellHeight - textPaint.getFontSpacing()) / eventLines);
    int gridw = mViewWidth;
    // Rounding cellWidth down and rebuilding mViewWidth from it keeps seven whole columns; 1000
    // gives cellWidth 142 and width 994.
    cellWidth = gridw / NUM_SQUARES;
    mViewWidth = cellWidth * NUM_SQUARES;
    // Row 0 is measured with centred text; after the first row textSize becomes ns, so rows 1..6
    // use small text below scale 2 and left-aligned text from scale 2 up.
    byte textSize = TEXT_SIZE_NORMAL_CENTRE;
    byte ns;
    if (scale < 2.0F) {
      ns = TEXT_SIZE_SMALL;
    } else {
      ns = TEXT_SIZE_NORMAL_LEFT;
    }
    for (int i = 0; i < NUM_SQUARES; i++) {
      for (int j = 0; j < NUM_SQUARES; j++) {
        OneSquare s = cells[i][j];
        if (s != null) {
          s.measureTx(cellWidth, textPaint, textSize);
        }
      }
      textSize = ns;
    }
  }

  /**
   * Fills the seven squares of one row from this.firstDay, moving that field one day forward per
   * square so that successive calls walk down the grid. The firstDay parameter is a column and
   * shadows the field. With relay the existing squares are updated in place instead of being
   * created.
   */
  private void configureWeek(int row, int firstDay, int numDays, int aboveFirst, int aboveDays,
      boolean last, boolean relay) {
    byte nextMonth = NO_STRIKE;
    // With the usual arguments (0, 7) this is column 6, so only the last column adds RIGHT.
    int lastDay = (firstDay + numDays) - 1;
    // Shadows the field of the same name: this is a Calendar month number, not the -1/0/1 marker.
    int ourMonth = mYear.get(Calendar.MONTH);
    boolean firstLine;
    if (row == 1) {
      firstLine = true;
    } else {
      firstLine = false;
    }
    for (int i = 0; i < 7; i++) {
      OneSquare day = null;
      if (relay) {
        day = cells[row][i];
      }
      byte border = DAY_BORDER;
      int dom = this.firstDay.get(Calendar.DAY_OF_MONTH);
      int month = this.firstDay.get(Calendar.MONTH);
      String text = "" + dom;
      // The day number and month are read before the advance, so the next square gets the
      // following date.
      this.firstDay.add(Calendar.DAY_OF_YEAR, 1);
      if (last) {
        border |= BOTTOM;
      }
      if (i == lastDay && i == 6) {
        border |= EXTEND_WEEKEND_BACKGROUND ? RIGHT : NO_STRIKE;
      }
      int dow = i % 7;
      // STRIKE has the same bit as LEFT, so the carry marks a month line on the left of the square
      // after the month's last day. The carry starts empty in each call, so when the last day
      // falls in column 6 no square receives it.
      byte monthFlag = nextMonth;
      nextMonth = NO_STRIKE;
      // Days of the displayed month get month-edge flags: column 0 a left line, column 6 a right
      // line, and the 1st a left line through STRIKE.
      if (month == ourMonth) {
        if (i == 0) {
          monthFlag = LEFT;
        } else if (i == 6) {
          monthFlag = RIGHT;
        }
        if (dom == 1) {
          monthFlag |= STRIKE;
        } else if (dom == mYear.getActualMaximum(Calendar.DAY_OF_MONTH)) {
          nextMonth = STRIKE;
        }
        if (last) {
          monthFlag |= BOTTOM;
        }
        // The month's first seven days, and any of them in row 1, draw the month's top edge.
        if (firstLine || dom <= 7) {
          monthFlag |= TOP;
        }
      } else {
        // Squares of the following month's first week draw their top as a month line, which closes
        // the bottom of the displayed month.
        if (dom <= 7) {
          monthFlag |= TOP;
        }
      }
      // Negative means before today and zero means today. Outside the current month every square
      // gets ourMonth (-1 or 1). Within it, squares are compared by row first and then by column.
      int rel = getRelative(i, row);
      int bg;
      if (rel == 0) {
        Log("Setting today for " + ((i - firstDay) + 1) + "," + row);
        bg = todayColour;
      } else if (dow == saturday || dow == sunday) {
        bg = weekendColour;
        monthFlag |= WEEKEND;
      } else {
        bg = weekdayColour;
      }
      byte strike;
      // Today and later squares draw edges with laterPaint. Column 0 and today use
      // AFTER_STRIKE_FIRST so their left edge is included, while squares before today keep plain
      // lines.
      if (rel >= 0) {
        if (i == firstDay || rel == 0) {
          strike = AFTER_STRIKE_FIRST;
        } else {
          strike = AFTER_STRIKE;
        }
      } else {
        strike = NO_STRIKE;
      }
      // Requires cells[row][i] to exist already, which addWeeks makes sure of before relay is
      // called.
      if (relay) {
        day.setInfo(text, monthTextColour, bg, border, strike, monthFlag);
      } else {
        day = new OneSquare(text, monthTextColour, bg, border, strike, monthFlag);
      }
      cells[row][i] = day;
    }
  }

  private String getDayText(int i) {
    return (i < 10) ? "0" + i : "" + i;
  }

  /**
   * Adds TOP when column i lies inside [firstDay, firstDay + numDays).
   */
  private byte getStandard(int i, int firstDay, int numDays, byte border) {
    if ((i >= firstDay) && (i < firstDay + numDays)) {
      border |= TOP;
    }
    return border;
  }

  /**
   * Builds rows 1..6 and queues one load for each, then queues row -1 for the two days following
   * the grid. configureWeek moves firstDay 42 days ahead, and the saved time puts it back.
   */
  private void addWeeks() {
    final int numDays = 7;
    int lastFirst = -1;
    int lastDays = -1;
    eventRequests1 = MONTH_GAP;
    long saveTime = firstDay.getTimeInMillis();
    for (int i = 0; i < MONTH_GAP; i++) {
      long time = firstDay.getTimeInMillis();
      // Only the sixth row (i == 5) gets BOTTOM, closing the grid.
      configureWeek(i + 1, 0, numDays, lastFirst, lastDays, i == 5, false);
      // The time is read before configureWeek moves firstDay, so each load starts on its row's
      // first date.
      requestEvents(time, i + 1, 0, numDays);
      lastFirst = 0;
      lastDays = numDays;
    }
    long time = firstDay.getTimeInMillis();
    // After six rows firstDay is the day after the grid, where the overflow load starts.
    requestEvents(time, -1, 0, 2);
    firstDay.setTimeInMillis(saveTime);
  }

  /**
   * Paints one day square at (x, y): the cursor fill or its own background, its edges chosen by
   * the border, month and strike flags and the cursor neighbours, then either a compact summary or
   * a list of event titles, and finally the cursor outline.
   */
  private void drawSquare(Canvas c, OneSquare s, int x, int y, boolean cursor, boolean rightCursor,
      boolean belowCursor, boolean belowRightCursor, int sqx, int sqy) {
    // right and bottom are the last pixels inside the square, so fills use right + 1 and bottom +
    // 1; a 100-pixel cell at x 0 fills 0..99.
    int right = cellWidth + x - 1;
    int bottom = cellHeight + y - 1;
    int tc = s.textColour;
    int cx = x;
    int cy = y;
    // The cursor square skips its edges entirely; its outline is drawn at the end and again by
    // drawSquareBorders.
    if (cursor) {
      backPaint.setColor(cursorColour);
      c.drawRect(x, y, right + 1, bottom + 1, backPaint);
      tc = cursorTextColour;
    } else {
      if (s.backColour != 0) {
        backPaint.setColor(s.backColour);
        c.drawRect(x, y, right + 1, bottom + 1, backPaint);
      }
      if (s.border != 0) {
        // Priority for the top edge: the cursor above, then a month boundary, then a plain line
        // before today, otherwise laterPaint.
        if ((s.border & TOP) != 0) {
          if (belowCursor) {
            c.drawLine(x, y, right, y, cursorLinePaint);
          } else if ((s.month & TOP) != 0) {
            c.drawLine(x, y, right, y, monthPaint);
          } else if (s.strike < AFTER_STRIKE) {
            c.drawLine(x, y, right, y, linePaint);
          } else {
            c.drawLine(x, y, right, y, laterPaint);
          }
        }
        if ((s.border & BOTTOM) != 0) {
          if ((s.month & BOTTOM) != 0) {
            c.drawLine(x, bottom, right, bottom, monthPaint);
          } else if (s.strike < AFTER_STRIKE) {
            c.drawLine(x, bottom, right, bottom, linePaint);
          } else {
            c.drawLine(x, bottom, right, bottom, laterPaint);
          }
        }
        // rightCursor means the cursor is the left neighbour, so this square's left edge is the
        // cursor's right side.
        if ((s.border & LEFT) != 0) {
          if (rightCursor) {
            // left is right cursor side
            c.drawLine(x, y, x, bottom, cursorLinePaint);
          } else if ((s.month & LEFT) != 0) {
            c.drawLine(x, y, x, bottom, monthPaint);
          } else if ((s.month & WEEKEND) != 0) {
            c.drawLine(x, y, x, bottom, weekendLinePaint);
          } else if (s.strike != AFTER_STRIKE_FIRST) {
            c.drawLine(x, y, x, bottom, linePaint);
          } else {
            c.drawLine(x, y, x, bottom, laterPaint);
          }
        } else {
          c.drawLine(x, y, x, bottom, linePaint);
        }
        if ((s.border & RIGHT) != 0) {
          if ((s.month & RIGHT) != 0) {
            c.drawLine(right, y, right, bottom, monthPaint);
          } else if ((s.month & WEEKEND) != 0) {
            c.drawLine(right, y, right, bottom, weekendLinePaint);
          } else if (s.strike != AFTER_STRIKE_LAST) {
            c.drawLine(right, y, right, bottom, linePaint);
          } else {
            c.drawLine(right, y, right, bottom, laterPaint);
          }
        }
        // The top-left point of the square below and right of the cursor is the cursor's
        // bottom-right corner.
        if (belowRightCursor) {
          c.drawPoint(x, y, cursorLinePaint);
        }
      } else {
        c.drawLine(x, y, x, bottom, linePaint);
      }
      if (s.strike == STRIKE) {
        c.drawLine(x, bottom, right, y, linePaint);
      }
    }
    // draw events
    if ((!(scale >= VIS_SCALE) && monthView.showingAgenda()) || !s.hasEvents()) {
      if (s.text != null) {
        int tx;
        if (s.textSize != TEXT_SIZE_SMALL) {
          textPaint.setColor(tc);
          if (s.textSize == TEXT_SIZE_NORMAL_CENTRE) {
            tx = s.tx + x;
            // Subtracting ascent, which is negative, turns the top y into a baseline, so the
            // text's top sits at y plus the offset.
            int ty = (int) ((y - textPaint.ascent()) + yTextOffset);
            c.drawText(s.text, tx, ty, textPaint);
          } else {
            tx = s.tx + x;
            // In left-aligned mode s.tx is 2 px, so it serves as both the left and the top inset.
            int ty = (int) ((y - textPaint.ascent()) + s.tx);
            c.drawText(s.text, tx, ty, textPaint);
          }
        } else {
          smallTextPaint.setColor(tc);
          tx = s.tx + x;
          // Small text sits one px below the top of the square.
          int ty = (int) ((y - smallTextPaint.ascent()) + px);
          c.drawText(s.text, tx, ty, smallTextPaint);
        }
        // Icons and counts start halfway down the square.
        int infoY = y + cellHeight / 2;
        int quarterWidth = cellWidth / 4;
        infoTextPaint.setColor(tc);
        // icons
        int ix;
        // A single holiday or anniversary shows its icon; addItem clears the icon once a second
        // item arrives, and plain events leave it null, so the count is shown instead.
        if (s.totalEvents == 1 && s.eventType != null) {
          Bitmap b = s.eventType;
          ix = ((cellWidth - b.getWidth()) / 2) + x;
          c.drawBitmap(b, ix, infoY, infoTextPaint);
        } else if (s.totalEvents != 0) {
          String num = Integer.toString(s.totalEvents);
          int tw = (int) infoTextPaint.measureText(num);
          tx = ((cellWidth - tw) / 2) + x;
          c.drawText(num, tx, infoY + infoTextPaint.getFontSpacing() + infoTextPaint.ascent(),
              infoTextPaint);
        }
        // All Day
        int barTop = infoY + cellHeight / 4;
        int quarterHeight = cellHeight / 4;
        // The bottom quarter, from barTop, is the bar strip: filled across for all-day events, and
        // overdrawn with hour bars for timed ones.
        if (s.hasAllDay) {
          backPaint.setColor(barAllDayColour);
          c.drawRect(x, barTop, right + 1, bottom, backPaint);
        }
        if (s.barItems != null && s.barItems.size() > 0) {
          backPaint.setColor(barHourColour);
          for (int barIndex = 0; barIndex < s.barItems.size(); barIndex++) {
            EventBarItem eb = s.barItems.get(barIndex);
            // Example: cellWidth 170 and a bar from hour 9 to 10 give sx = 3 * 170 / 17 = 30 and
            // ex = 5 * 170 / 17 = 50, filling pixels 30..49 of the square.
            int sx = ((eb.start - MINIMUM_BAR_HOUR) * cellWidth) / TOTAL_HOURS;
            int ex = (((eb.end - MINIMUM_BAR_HOUR) + 1) * cellWidth) / TOTAL_HOURS;
            c.drawRect(x + sx, barTop, (x + ex) - 1, bottom, backPaint);
          }
          // Outlines the strip only when there are hour bars.
          c.drawRect(x, barTop, right, bottom, linePaint);
        }
      }
    } else {
      // List mode: text is clipped to the square less a 2-dp margin.
      int hpad = (int) (2.0F * px);
      int vpad = (int) (2.0F * px);
      int tx = x + hpad;
      int ty = y + vpad;
      c.save();
      Rect dest = mEventRect; // not mDestRect, which onDraw clips with again after this
      dest.top = ty;
      dest.bottom = cellHeight + y - vpad;
      dest.left = tx;
      dest.right = cellWidth + x - hpad;
      c.clipRect(dest);
      ty = (int) (ty - textPaint.ascent());
      int esize = s.events.size();
      // When the list does not fit, two lines are kept back for the count of the rest:
      // maxEventLines 4 and 5 events show 2 titles and getMoreString(3).
      if (esize > maxEventLines - 1) {
        esize = maxEventLines - 2;
      }
      textPaint.setColor(tc);
      c.drawText(s.text, tx, ty, textPaint);
      textPaint.setColor(tc);
      ty += (int) (textPaint.getFontSpacing());
      for (int j = 0; j < esize; j++) {
        SmallEvent se = s.events.get(j);
        // All-day titles get a backdrop in the event's own colour, as wide as the title plus a px
        // margin.
        if (se.event.allDay) {
          backPaint.setColor(se.event.color);
          int tw = (int) textPaint.measureText(se.getTitle());
          int ry = ty + (int) textPaint.ascent();
          c.drawRect(tx - px, ry, (tx + tw) + 2.0F * px, ry + textPaint.getFontSpacing(), backPaint);
        }
        c.drawText(se.getTitle(), tx, ty, textPaint);
        textPaint.setColor(tc);
        ty += (int) (textPaint.getFontSpacing());
        // In two-line mode each title is followed by its time label.
        if (eventLines == 2) {
          c.drawText(se.getTime(), tx, ty, textPaint);
          ty += (int) (textPaint.getFontSpacing());
        }
      }
      if (esize < s.events.size()) {
        ty += (int) (textPaint.getFontSpacing()) / 2;
        String str = getMoreString(s.events.size() - esize);
        c.drawText(str, tx, ty, textPaint);
      }
      c.restore();
    }
    // draw cursor
    if (cursor) {
      // Drawn last so the outline lies over the square's own fill and text.
      c.drawRect(cx, cy, right + 1, bottom + 1, cursorLinePaint);
    }
  }

  /**
   * Draws the count centred in width and the icon below it, and returns x moved right by width; a
   * zero count draws nothing and returns x unchanged, so empty items take no space. The dark theme
   * uses the white icon.
   */
  private int drawOneInfoItem(int x, int y, int width, int number, Bitmap white, Bitmap black,
      Canvas c, Paint paint) {
    if (number != 0) {
      String num = Integer.toString(number);
      int tw = (int) paint.measureText(num);
      int tx = ((width - tw) / 2) + x;
      c.drawText(num, tx, y + paint.getFontSpacing() + paint.ascent(), paint);
      Bitmap b;
      if (mThemeDark) {
        b = white;
      } else {
        b = black;
      }
      int ix = ((width - b.getWidth()) / 2) + x;
      c.drawBitmap(b, ix, (int) (y + paint.getFontSpacing()), paint);
      x += width;
    }
    return x;
  }

  /**
   * This overlay pass draws only the cursor edges and the "later" edges, after all cells have been
   * filled. Its x starts at 0, while drawCells starts at px.
   */
  private void drawSquareBorders(Canvas c, OneSquare s, int x, int y, boolean cursor,
      boolean rightCursor, boolean belowCursor, boolean belowRightCursor) {
    int right = cellWidth + x - 1;
    int bottom = cellHeight + y - 1;
    int textColour = s.textColour;
    if (s.border != 0) {
      if ((s.border & TOP) != 0) { // top
        if (belowCursor) {
          c.drawLine(x, y, right, y, cursorLinePaint);
        } else if (s.strike >= AFTER_STRIKE) {
          c.drawLine(x, y, right, y, laterPaint);
        } // else just ignore
      }
      if ((s.border & BOTTOM) != 0) { // bottom
        if (s.strike >= AFTER_STRIKE) {
          c.drawLine(x, bottom, right, bottom, laterPaint);
        } // else ignore
      }
      // The cursor square's own left edge and its right neighbour's left edge draw the cursor's
      // two sides; the top of the square below draws its bottom.
      if (rightCursor || cursor) { // left is right cursor side or
        // this one!
        c.drawLine(x, y, x, bottom, cursorLinePaint);
      } else if ((s.border & LEFT) != 0) {
        // left?
        if (s.strike == AFTER_STRIKE_FIRST) {
          c.drawLine(x, y, x, bottom, laterPaint);
        }
      }
      if (((s.border & RIGHT) != 0)) {
        // right
        if (s.strike == AFTER_STRIKE_LAST) {
          c.drawLine(right, y, right, bottom, laterPaint);
        }
      }
      if (belowRightCursor) {
        c.drawPoint(x, y, cursorLinePaint);
      }
    }
  }

  /**
   * The header row is gridY high, so bottom is the last pixel row of the header.
   */
  private void drawHeaderSquare(Canvas c, OneSquare s, int x, int y) {
    int right = cellWidth + x - 1;
    int bottom = gridY + y - 1;
    if (s.backColour != 0) {
      backPaint.setColor(s.backColour);
      c.drawRect(x, y, right + 1, bottom + 1, backPaint);
    }
    if (s.border != 0) {
      if ((s.border & TOP) != 0) {
        c.drawLine(x, y, right, y, linePaint);
      }
      if ((s.border & BOTTOM) != 0) {
        c.drawLine(x, bottom, right, bottom, linePaint);
      }
      if ((s.border & LEFT) != 0) {
        c.drawLine(x, y, x, bottom, linePaint);
      }
      if (((s.border & RIGHT) != 0)) {
        c.drawLine(right, y, right, bottom, linePaint);
      }
    }
    if (s.text != null) {
      textPaint.setColor(s.textColour);
      int tx = s.tx + x;
      int ty = (int) ((y - textPaint.ascent()) + yTextOffsetTop);
      c.drawText(s.text, tx, ty, textPaint);
    }
  }

  /**
   * The header shifts sideways with tx but is always drawn at y 0, so it stays fixed at the top
   * while the rows scroll; the clip keeps it within the display width.
   */
  private void drawHeader(Canvas c, int tx, int ty) {
    Rect dest = mDestRect;
    dest.top = gridY;
    dest.bottom = displayHeight + gridY;
    dest.left = 0;
    dest.right = displayWidth;
    c.save();
    dest.top = 0;
    dest.bottom = displayHeight;
    dest.left = gridX;
    dest.right = displayWidth + gridX;
    c.clipRect(dest);
    int y = 0;
    int x = tx;
    // Line under the header across the scaled grid width.
    c.drawLine(tx, gridY, mViewWidth + tx, gridY, linePaint);
    for (int j = 0; j < NUM_SQUARES; j++) {
      drawHeaderSquare(c, cells[0][j], x, y);
      x += cellWidth;
    }
    c.restore();
  }

  /**
   * Paints rows 1..6 top to bottom in coordinates already translated by onDraw; columns start at
   * px.
   */
  private void drawCells(Canvas c) {
    int y = 0;
    for (int i = 1; i < 7; i++) {
      int x = (int) px;
      for (int j = 0; j < NUM_SQUARES; j++) {
        boolean cursor;
        // With no cursor (-2, -2) none of the four flags can be true, since no row or column
        // equals -2 or -1.
        if ((i == cursorY) && (j == cursorX)) {
          cursor = true;
        } else {
          cursor = false;
        }
        boolean rightCursor;
        if ((i == cursorY) && (j == (cursorX + 1))) {
          rightCursor = true;
        } else {
          rightCursor = false;
        }
        boolean belowCursor;
        if ((i == (cursorY + 1)) && (j == cursorX)) {
          belowCursor = true;
        } else {
          belowCursor = false;
        }
        boolean belowRightCursor = ((i == (cursorY + 1)) && (j == (cursorX + 1)));
        drawSquare(c, cells[i][j], x, y, cursor, rightCursor, belowCursor, belowRightCursor, i, j);
        x += cellWidth;
      }
      y += cellHeight;
    }
  }

  private void drawCursorBorders(Canvas c) {
    int y = 0;
    for (int i = 1; i < 7; i++) {
      int x = 0;
      for (int j = 0; j < NUM_SQUARES; j++) {
        boolean cursor;
        if ((i == cursorY) && (j == cursorX)) {
          cursor = true;
        } else {
          cursor = false;
        }
        boolean rightCursor;
        if ((i == cursorY) && (j == (cursorX + 1))) {
          rightCursor = true;
        } else {
          rightCursor = false;
        }
        boolean belowCursor;
        if ((i == (cursorY + 1)) && (j == cursorX)) {
          belowCursor = true;
        } else {
          belowCursor = false;
        }
        boolean belowRightCursor = ((i == (cursorY + 1)) && (j == (cursorX + 1)));
        drawSquareBorders(c, cells[i][j], x, y, cursor, rightCursor, belowCursor, belowRightCursor);
        x += cellWidth;
      }
      y += cellHeight;
    }
  }

  /**
   * Only adds to the queue; nothing loads until loadEvents or a finished load calls
   * doNextEventLoad.
   */
  private void requestEvents(long time, int row, int firstDayView, int numdays) {
    synchronized (dayEventList) {
      dayEventList.add(new EventLoaderItem(time, row, firstDayView, numdays));
    }
  }

  /**
   * Starts the head of the queue without removing it; where is only logged.
   */
  public void loadEvents(int where) {
    Log("Starting event load " + where);
    doNextEventLoad(false);
  }

  /**
   * remove is true only from a finished load's callback, which drops its own completed entry
   * before the next entry starts.
   */
  private void doNextEventLoad(boolean remove) {
    synchronized (dayEventList) {
      if (remove && dayEventList.size() > 0) {
        dayEventList.remove(0);
      }
      if (dayEventList.size() > 0) {
        EventLoaderItem e = dayEventList.get(0);
        requestEventsProper(e.date, e.row, e.firstDay, e.numDays);
      }
    }
  }

  /**
   * Loads two extra days, one before and one after the range. Events that cross the edge by
   * timezone shift can then still reach the columns. handleRowEvents clamps the columns back to the
   * row.
   */
  private void requestEventsProper(long time, final int row, final int firstDayView, final int numdays) {
    final ArrayList<Event> events = new ArrayList<Event>();
    Time t = new Time(mTimezone);
    t.set(time);
    // Julian day of the row's first date in mTimezone, the base for every column in
    // handleRowEvents.
    final int firstJulianDay = Time.getJulianDay(time, t.gmtoff);
    Log("RequestEventProper " + row + " " + getDate(time) + " " + firstJulianDay + " " + numdays);
    // Overflow gets fresh objects, so any list handed out earlier by getEvents keeps its old
    // contents.
    if (row == -1) {
      for (int i = 0; i < overflow.length; i++) {
        overflow[i] = new OverFlow();
      }
    } else {
      // Resetting clears old events and sets each square back to NOT_LOADED, so addEvent accepts
      // the new results.
      for (int i = 0; i < numdays; i++) {
        cells[row][i + firstDayView].reset();
      }
    }
    // Captured now, so the callback can tell whether the queue was cleared while this load ran.
    final int clears = queueClears;
    if (mEventLoader != null) {
      mEventLoader.loadEventsInBackgroundNoSkip(numdays + 2, events, firstJulianDay - 1, new Runnable() {
        public void run() {
          if (clears != queueClears) {
            return; // the squares and the queue have moved on to another load
          }
          // Passed firstJulianDay, not the day before it, so the extra leading day maps to column
          // -1 and is clamped.
          handleRowEvents(row, firstDayView, (firstDayView + numdays) - 1, events, firstJulianDay);
          // Removes this load and starts the next, so rows load one at a time in queue order.
          doNextEventLoad(true);
          checkForToday(firstJulianDay, numdays);
          monthView.checkForAgenda(firstJulianDay, numdays);
        }
      }, mCancelCallback);
    }
  }

  /**
   * Once the loaded range contains today, moves monthView to the current time and never sends
   * again, because sendToday is set only by the constructor.
   */
  private void checkForToday(int firstJulian, int numdays) {
    if (sendToday) {
      Time t = new Time(mTimezone);
      long time = System.currentTimeMillis();
      t.set(time);
      int todayJulianDay = Time.getJulianDay(time, t.gmtoff);
      int lastJulian = (firstJulian + numdays) - 1;
      if (todayJulianDay >= firstJulian && todayJulianDay <= lastJulian) {
        sendToday = false;
        monthView.setTime(time);
      }
    }
  }

  /**
   * Spreads loaded events over one row's squares, or over the overflow days for row -1, then marks
   * the row loaded, builds its hour bars, schedules a redraw and resends the cursor date when the
   * row matters to it.
   */
  private void handleRowEvents(final int rowValue, final int colFirst, final int colLast,
      final ArrayList<Event> events, final int firstJulian) {
    // All-day events move to the front, so they lead each square's list and drawing.
    DaySummaryDialog.moveAllDayToStart(events);
    Context context = getContext();
    int i;
    for (i = 0; i < events.size(); i++) {
      Event e = events.get(i);
      // The display days may be the event's days in its own timezone; getDisplayDay decides.
      int first = getDisplayDay(e, e.startDay, e.startDayInTimezone);
      int last = getDisplayDay(e, e.endDay, e.endDayInTimezone);
      // Example: the row starts on Julian day J; an event on J + 2 lands in column 2, an event
      // from J - 1 gives -1 and is clamped to column 0, and days past column 6 are clamped to 6.
      int scol = colFirst + first - firstJulian;
      int ecol = colFirst + last - firstJulian;
      if (scol < 0) {
        scol = 0;
      }
      if (ecol >= cells[0].length) {
        ecol = cells[0].length - 1;
      }
      for (int jj = scol; jj <= ecol; jj++) {
        try {
          String time = getTime(e, context, firstJulian + jj - colFirst);
          // For row -1 only columns 0 and 1 are kept, one per overflow day; later columns are
          // logged and skipped.
          if (rowValue == -1) {
            if (jj >= 0 && jj < overflow.length) {
              overflow[jj].addEvent(e, null);
            } else {
              Log("Got overflow " + jj + " for " + e.title);
            }
          } else {
            OneSquare os = cells[rowValue][jj];
            // Holidays and anniversaries may give a square an icon; other events only add to the
            // count.
            if (e.isHoliday) {
              addItem(os, HOLIDAY_ICON_WHITE, HOLIDAY_ICON_BLACK);
            } else if (e.isAnniversary) {
              addItem(os, ANNIVERSARY_ICON_WHITE, ANNIVERSARY_ICON_BLACK);
            } else {
              os.totalEvents++;
            }
            // addEvent ignores a second event with the same id.
            cells[rowValue][jj].addEvent(e, time);
          }
        } catch (Exception ex) {
          Logger.LogMessage(Logger.ERROR, "Adding " + e.title + " " + e.startDay + ":" + e.endDay + " "
              + scol);
          break;
        }
      }
    }
    // The overflow load affects only dates after the grid, so the cursor date is resent
    // unconditionally.
    if (rowValue == -1) {
      sendCursorDate(false, false);
    } else {
      // Marking loaded after all adds closes each square to further addEvent calls until the next
      // reset. Every queued row starts at column 0, so firstJulian + i is column i's day.
      for (i = colFirst; i <= colLast; i++) {
        cells[rowValue][i].setEventStatus(EVENT_STATUS_LOADED);
        constructBarItems(cells[rowValue][i], firstJulian + i);
      }
      // Restarts the redraw timer, so several rows finishing close together give one redraw.
      checkForInvalidateLong();
      // When the cursor square has just been loaded, its date is resent so listeners see its
      // events.
      if (rowValue == cursorY && colFirst <= cursorX && colLast >= cursorX) {
        OneSquare square = cells[cursorY][cursorX];
        sendCursorDate(false, false);
      } else {
        // getEvents asked for a square of this row before it had loaded; the flag is cleared and
        // the date resent.
        if (rowValue == eventRow) {
          eventRow = -1;
          sendCursorDate(false, false);
        }
      }
    }
  }

  /**
   * Shows the given icon only while this is the square's single item: a first holiday sets the
   * count to 1 with its icon, and any further item, or one after a plain event, raises the count
   * and drops the icon. The first argument goes to the dark theme.
   */
  private void addItem(OneSquare os, Bitmap dark, Bitmap light) {
    if (os.totalEvents != 0) {
      os.totalEvents++;
      os.eventType = null;
    } else {
      os.totalEvents = 1;
      if (mThemeDark) {
        os.eventType = dark;
      } else {
        os.eventType = light;
      }
    }
  }

  /**
   * Loads only a yes or no per day, and gives days with events the event background for their kind
   * of day, then schedules a redraw.
   */
  private void requestEventsOld(long time, final int row, final int firstDayView, final int numdays) {
    final boolean[] eventDays = new boolean[numdays];
    Time t = new Time(mTimezone);
    t.set(time);
    final int firstJulianDay = Time.getJulianDay(time, t.gmtoff);
    if (mEventLoader != null) {
      mEventLoader.loadEventDaysInBackground(firstJulianDay, numdays, eventDays, new Runnable() {
        public void run() {
          for (int i = 0; i < numdays; i++) {
            if (eventDays[i]) {
              OneSquare d = cells[row][firstDayView + i];
              if (isToday(i + 1, row)) {
                d.setBackColour(eventTodayColour);
              } else if (isWeekendColumn(firstDayView + i)) {
                d.setBackColour(eventWeekendColour);
              } else {
                d.setBackColour(eventColour);
              }
            }
          }
          checkForInvalidateShort();
        }
      });
    }
  }

  /**
   * Column-based test: columns saturday and sunday are the weekend.
   */
  private boolean isWeekendColumn(int i) {
    int day = i % 7;
    return (day == saturday) || (day == sunday);
  }

  /**
   * Points this view at the month of time and reuses its squares: it rereads the preferences and
   * colours, hides the cursor, rebuilds rows 1..6 in place and replaces the whole load queue.
   * Loading starts only when loadEvents is next called.
   */
  public void relay(long time) {
    Context c = getContext();
    showEvents = Utils.getYearEvents(c);
    showWeekends = Utils.getYearWeekends(c);
    if (showWeekends) {
      String theme = Utils.getTheme(c);
      if (theme.equals("dark")) {
        eventWeekendColour = c.getResources().getColor(R.color.psion_weekend_event_dark);
        weekendColour = c.getResources().getColor(R.color.psion_weekend_colour);
        barAllDayColour = c.getResources().getColor(R.color.month_bar_all_day_dark);
        barHourColour = c.getResources().getColor(R.color.month_bar_item_dark);
      } else {
        barAllDayColour = c.getResources().getColor(R.color.month_bar_all_day_light);
        barHourColour = c.getResources().getColor(R.color.month_bar_item_light);
        eventWeekendColour = c.getResources().getColor(R.color.psion_weekend_event_light);
        weekendColour = c.getResources().getColor(R.color.psion_weekend_colour);
      }
    } else {
      eventWeekendColour = eventColour;
      weekendColour = weekdayColour;
    }
    eventWeekendColour = weekendColour;
    eventColour = weekdayColour;
    eventTodayColour = todayColour;
    // The cursor is hidden until the caller places it in the new month.
    cursorY = -2;
    cursorX = -2;
    setOurYear(mYear, time);
    setOurYear(mTempYear, time);
    checkOurMonth();
    int numDays = NUM_SQUARES;
    int lastFirst = -1;
    int lastDays = -1;
    eventRequests1 = MONTH_GAP;
    // Clearing the queue and bumping queueClears together makes the callback of a load started
    // before this point return without touching the reconfigured squares.
    synchronized (dayEventList) {
      dayEventList.clear();
      queueClears++;
      long saveTime = firstDay.getTimeInMillis();
      for (int i = 0; i < MONTH_GAP; i++) {
        long timeInMillis = firstDay.getTimeInMillis();
        configureWeek(i + 1, 0, numDays, lastFirst, lastDays, i == 5, true);
        requestEvents(timeInMillis, i + 1, 0, numDays);
        lastFirst = 0;
        lastDays = numDays;
      }
      requestEvents(firstDay.getTimeInMillis(), -1, 0, 2);
      firstDay.setTimeInMillis(saveTime);
    }
  }

  public boolean onScale(ScaleGestureDetector detector) {
    return true;
  }

  public boolean onScaleBegin(ScaleGestureDetector detector) {
    return true;
  }

  public void onScaleEnd(ScaleGestureDetector detector) {
    Log("Scale end");
  }

  /**
   * Returns false if no frame was drawn within delay milliseconds; a true result consumes the
   * permit, so the next call waits for another draw.
   */
  public boolean waitForDraw(int delay) throws InterruptedException {
    return drawLock.tryAcquire(delay, TimeUnit.MILLISECONDS);
  }

  public int getDeviceOrientation() {
    return deviceOrientation;
  }

  public boolean isLandscape() {
    return true;
  }

  public float getScale() {
    return scale;
  }

  /**
   * scaleChanged runs even when the value is unchanged, so the layout is still recomputed; only a
   * real change is reported through sendScale.
   */
  public void setScale(float s) {
    if (scale != s) {
      scale = s;
      sendScale();
    }
    scaleChanged();
    loadDetailedEvents();
  }

  private void sendScale() {
    if (!monthView.showingAgenda()) {
      // Maps scale 1..8 to 0..100: scale 4.5 gives (3.5 * 100) / 7 = 50. Nothing is sent while the
      // agenda is showing.
      int percent = (int) ((scale - 1) * 100) / (MAX_SCALE - 1);
      mController.sendEvent(this, 4096L, null, null, -1L, 0, percent, null, null);
    }
  }

  public void redraw() {
    postInvalidate();
  }

  public int getImageWidth() {
    return displayWidth;
  }

  public int getImageHeight() {
    return displayHeight;
  }

  public int getScaledWidth() {
    return Math.round(getImageWidth() * getScale());
  }

  public int getScaledHeight() {
    return Math.round(getImageHeight() * getScale());
  }

  public int getCenterX() {
    return mCentreX;
  }

  public int getCenterY() {
    return mCentreY;
  }

  public float getImageX() {
    return viewX;
  }

  public float getImageY() {
    return viewY;
  }

  /**
   * Truncates to whole pixels before storing.
   */
  public void setPosition(float viewX, float viewY) {
    this.viewX = (int) viewX;
    this.viewY = (int) viewY;
    loadDetailedEvents();
  }

  /**
   * An animator is made and started for each attach; onDetachedFromWindow finishes it.
   */
  protected void onAttachedToWindow() {
    animator = new Animator(this, "YearViewPsionGrid");
    animator.start();
    super.onAttachedToWindow();
  }

  /**
   * At scale 1 a mostly horizontal fling changes month: leftward velocity goes forward. The fling
   * is still played by the animator afterwards.
   */
  public void animationStart(Animation animation) {
    if (animation instanceof FlingAnimation) {
      if (scale == 1) {
        FlingAnimation fl = (FlingAnimation) animation;
        int vx = (int) Math.abs(fl.velocityX);
        int vy = (int) Math.abs(fl.velocityY);
        // Avoids dividing by zero for a purely horizontal fling.
        if (vy == 0) {
          vy = 1;
        }
        // Integer ratio: vx 2000 and vy 400 give 5 and swipe, while vx 1500 and vy 400 give 3 and
        // do not.
        if (((int) (vx / vy)) > 3) {
          if (fl.velocityX < 0) {
            swipe(true);
          } else {
            swipe(false);
          }
        }
        Log("got fling " + fl.velocityX + " " + fl.velocityY + " scale=" + scale);
      }
    }
    if (animator != null) {
      animator.play(animation);
    }
  }

  public void animationStop() {
    if (animator != null) {
      animator.cancel();
    }
  }

  protected void onDetachedFromWindow() {
    if (animator != null) {
      animator.finish();
    }
    super.onDetachedFromWindow();
  }

  public GestureImageViewListener getGestureImageViewListener() {
    return gestureImageViewListener;
  }

  public void setGestureImageViewListener(GestureImageViewListener listener) {
    this.gestureImageViewListener = listener;
  }

  /**
   * Same mapping as handleTap: the touch point is shifted by the current pan and zoom, then
   * divided into rows counted from 1 and columns from 0.
   */
  private int getRow(MotionEvent e) {
    int y = (int) e.getY();
    int centrey = (int) (mCentreY * scale);
    int ty = viewY - centrey + gridY;
    y -= ty;
    int row = (y / cellHeight) + 1;
    return row;
  }

  private int getColumn(MotionEvent e) {
    int x = (int) e.getX();
    int centrex = (int) (mCentreX * scale);
    int tx = viewX - centrex + gridX;
    x -= tx;
    int col = x / cellWidth;
    return col;
  }

  public void onLongPress(MotionEvent e) {
    handleTap(e, true);
  }

  public void onTap(MotionEvent e) {
    handleTap(e, false);
  }

  /**
   * A short tap moves the cursor to the touched square and, with the agenda hidden, opens that
   * day; a long press opens the week-or-day menu for the square. Taps on the header are ignored.
   */
  private void handleTap(MotionEvent e, boolean longTap) {
    int y = (int) e.getY();
    int x = (int) e.getX();
    int centrex = (int) (mCentreX * scale);
    int centrey = (int) (mCentreY * scale);
    int tx = viewX - centrex + gridX;
    int ty = viewY - centrey + gridY;
    y -= ty;
    x -= tx;
    int row = (y / cellHeight) + 1;
    int col = x / cellWidth;
    if (e.getY() < gridY) {
      return; // the weekday header, fixed above the week rows
    }
    // The cursor is placed before the range check, so a tap outside rows 1..6 still moves it.
    if (!longTap) {
      cursorX = col;
      cursorY = row;
      handleCursorEvents(true);
      sendCursorDate(true, true);
      postInvalidate();
    }
    // col < numDays holds for every column 0..6, since a month has at least 28 days.
    if (row >= 1 && row <= 6 && col >= 0) {
      long saveTime = mYear.getTimeInMillis();
      int numDays = mYear.getActualMaximum(Calendar.DAY_OF_MONTH);
      if (col < numDays) {
        long time = getCursorTime(col, row);
        Log(" We are in " + col + "," + row + " time " + getDate(time));
        // A long press does not move the cursor, so it uses the time of the pressed square rather
        // than the cursor's.
        if (longTap) {
          handleLongPress(time);
        } else if (!monthView.showingAgenda()) {
          showDay(getCursorTime());
        }
      }
      mYear.setTimeInMillis(saveTime);
    }
  }

  /**
   * Switches day to mTimezone without converting its date fields, copies hour and minute of time
   * as seen in mTimezone, and normalizes ignoring the DST flag.
   */
  private void setDayParameters(Time day, long time) {
    day.timezone = mTimezone;
    Time currTime = new Time(mTimezone);
    currTime.set(time);
    day.hour = currTime.hour;
    day.minute = currTime.minute;
    day.allDay = false;
    day.normalize(true);
  }

  /**
   * Sends GO_TO to the tapped day with the time of day kept from time.
   */
  private void showDay(long time) {
    Activity a = (Activity) getContext();
    Time day = new Time();
    day.set(time);
    setDayParameters(day, time);
    // timeChanged is set only when the summary preference is off.
    if (!Utils.getSummary(a)) {
      timeChanged = true;
    }
    monthView.passTime(time);
    mController.sendEvent(a, EventType.GO_TO, day, day, -1L, -1, 5L, null, null);
  }

  /**
   * Only the add button acts, creating an event at time.
   */
  public void buttonClicked(int id, long time) {
    if (id == R.id.add) {
      Activity a = (Activity) getContext();
      mController.sendEventRelatedEvent(a, EventType.CREATE_EVENT, -1L, time, 0L, 0, 0, -1L);
    }
  }

  public void itemSelected(Event e, long time) {
    Activity a = (Activity) getContext();
    mController.sendEventRelatedEvent(a, EventType.VIEW_EVENT, e, time);
  }

  public boolean timeChanged() {
    return timeChanged;
  }

  /**
   * day is a column 0..6 and week a row 1..6, matching todayDay and todayWeek.
   */
  private boolean isToday(int day, int week) {
    return ourMonth == 0 && day == todayDay && week == todayWeek;
  }

  /**
   * A row difference wins over a column difference, so every square in a later row counts as
   * later whatever its date.
   */
  private int getRelative(int day, int week) {
    if (ourMonth == 0) {
      // Example with today at row 3, column 4: row 2 column 6 gives -1, row 3 column 2 gives -2
      // and row 4 column 0 gives 1.
      int i = week - todayWeek;
      if (i == 0) {
        i = day - todayDay;
      }
      return i;
    }
    return ourMonth;
  }

  /**
   * Shows a two-item menu titled with the pressed date; the choice is turned into a GO_TO for that
   * date through sendEvent.
   */
  private void handleLongPress(final long time) {
    Log("Would do long press for " + new Date(time));
    Context mContext = getContext();
    int flags = DateUtils.FORMAT_SHOW_DATE;
    if (DateFormat.is24HourFormat(getContext())) {
      flags |= DateUtils.FORMAT_24HOUR;
    }
    Activity a = (Activity) getContext();
    String[] mLongPressItems = {mContext.getString(R.string.show_week),
        mContext.getString(R.string.show_day)
        };
    String mLongPressTitle = Utils.formatDateRange(mContext, time, time, flags);
    ListDialog daySum = ListDialog.newInstance(mLongPressTitle, mLongPressItems,
        new ListDialog.Listener() {
          public void itemSelected(int which, Object it) {
            int evType;
            // The first item, labelled by show_week, sends view type 3 and the other sends 2.
            if (which == 0) {
              evType = 3;
            } else {
              evType = 2;
            }
            sendEvent(time, evType);
          }
        }, -1);
    daySum.show(a.getFragmentManager(), "dySum");
  }

  /**
   * Unlike showDay, this always sets timeChanged.
   */
  private void sendEvent(long time, int evType) {
    Time day = new Time();
    day.set(time);
    setDayParameters(day, time);
    timeChanged = true;
    Activity a = (Activity) getContext();
    mController.sendEvent(a, EventType.GO_TO, day, day, -1L, evType, 5L, null, null);
  }

  /**
   * Pixels the switch animation still has to cover; ScrollInterpolator cancels both animations
   * once less than one pixel of it remains.
   */
  private float mAnimationDistance = 0;

  /**
   * Moves the controller to the 1st of the next or previous month, or to now if that month is the
   * current one, slides the ViewSwitcher to its other child and points that child at the new month
   * and cursor. GotoBroadcaster sends the GO_TO when the outgoing slide ends.
   */
  private View switchViews(boolean forward, float xOffSet, float width, float velocity) {
    mAnimationDistance = width - xOffSet;
    if (DEBUG) {
      Log.d(TAG, "switchViews(" + forward + ") O:" + xOffSet + " Dist:" + mAnimationDistance);
    }
    // Fraction of the width already dragged, capped at 1; swipe passes offset 0, so both views
    // make the full trip.
    float progress = Math.abs(xOffSet) / width;
    if (progress > 1.0f) {
      progress = 1.0f;
    }
    float inFromXValue, inToXValue;
    float outFromXValue, outToXValue;
    // Forward: the new view enters from the right edge (1.0) to 0 while the old one leaves to the
    // left (-1.0); backward mirrors this.
    if (forward) {
      inFromXValue = 1.0f - progress;
      inToXValue = 0.0f;
      outFromXValue = -progress;
      outToXValue = -1.0f;
    } else {
      inFromXValue = progress - 1.0f;
      inToXValue = 0.0f;
      outFromXValue = progress;
      outToXValue = 1.0f;
    }
    Time start = new Time(mTimezone);
    long time = mYear.getTimeInMillis();
    Log("In SwitchView got time " + getDate(time) + " from controller");
    start.set(time);
    // Time.normalize carries a month of 12 or -1 into the next or previous year.
    if (forward) {
      start.month++;
    } else {
      start.month--;
    }
    start.monthDay = 1;
    // When the new month is the current one, start is set to now, so the target becomes today
    // instead of the 1st.
    isOurMonth(start);
    Log("Swipe to " + getDate(start.normalize(true)));
    mController.setTime(start.normalize(true));
    Time end = new Time(start);
    TranslateAnimation inAnimation = new TranslateAnimation(
        android.view.animation.Animation.RELATIVE_TO_SELF, inFromXValue,
        android.view.animation.Animation.RELATIVE_TO_SELF, inToXValue,
        android.view.animation.Animation.ABSOLUTE, 0.0f,
        android.view.animation.Animation.ABSOLUTE, 0.0f);
    TranslateAnimation outAnimation = new TranslateAnimation(
        android.view.animation.Animation.RELATIVE_TO_SELF, outFromXValue,
        android.view.animation.Animation.RELATIVE_TO_SELF, outToXValue,
        android.view.animation.Animation.ABSOLUTE, 0.0f,
        android.view.animation.Animation.ABSOLUTE, 0.0f);
    // Half of calculateDuration's value, used for both slides.
    long duration = calculateDuration(width - Math.abs(xOffSet), width, velocity) / 2;
    inAnimation.setDuration(duration);
    inAnimation.setInterpolator(mHScrollInterpolator);
    outAnimation.setInterpolator(mHScrollInterpolator);
    outAnimation.setDuration(duration);
    // The listener is on the outgoing slide, so the new view loads its events and GO_TO is sent
    // only after it has fully left.
    outAnimation.setAnimationListener(new GotoBroadcaster(start, end));
    mViewSwitcher.setInAnimation(inAnimation);
    mViewSwitcher.setOutAnimation(outAnimation);
    ((MonthViewPsion) mViewSwitcher.getCurrentView()).cleanup();
    mViewSwitcher.showNext();
    MonthViewPsion view = (MonthViewPsion) mViewSwitcher.getCurrentView();
    view.setMonth(start.toMillis(false));
    view.setCursorPosition();
    return view;
  }

  /**
   * Scaling the remaining durations to 0 ends both slides at once.
   */
  private void cancelAnimation() {
    android.view.animation.Animation in = mViewSwitcher.getInAnimation();
    if (in != null) {
      in.scaleCurrentDuration(0);
    }
    android.view.animation.Animation out = mViewSwitcher.getOutAnimation();
    if (out != null) {
      out.scaleCurrentDuration(0);
    }
  }

  /**
   * Example: width 1000, delta 1000 and velocity 30 (raised to 2200) give a ratio of 1, an
   * influence of about 0.233, a distance of about 617, and 6 * round(280.3) = 1680 ms, which
   * switchViews halves to 840.
   */
  private long calculateDuration(float delta, float width, float velocity) {
    /*
     * The "distance" used for the snap duration stays close to half the screen width, so the
     * duration varies little with how far the page actually has to travel.
     */
    final float HALF_SCREEN_SIZE = width / 2;
    float distanceRatio = delta / width;
    float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(distanceRatio);
    float distance = HALF_SCREEN_SIZE + HALF_SCREEN_SIZE * distanceInfluenceForSnapDuration;
    velocity = Math.max(MINIMUM_SNAP_VELOCITY, Math.abs(velocity));
    long duration = 6 * Math.round(1000 * Math.abs(distance / velocity));
    if (DEBUG) {
      Log.e(TAG, "halfScreenSize:" + HALF_SCREEN_SIZE + " delta:" + delta + " distanceRatio:" + distanceRatio
          + " distance:" + distance + " velocity:" + velocity + " duration:" + duration
          + " distanceInfluenceForSnapDuration:" + distanceInfluenceForSnapDuration);
    }
    return duration;
  }

  /**
   * Maps a distance ratio from 0..1 to roughly -0.233..0.233, a sine through 0 at ratio 0.5.
   */
  private float distanceInfluenceForSnapDuration(float f) {
    f -= 0.5f; // center the values about 0.
    f *= 0.3f * Math.PI / 2.0f;
    return (float) Math.sin(f);
  }

  public void moveYear(boolean forward) {}

  /**
   * Sends the GO_TO for a finished month switch and lets the new view load its events.
   */
  private class GotoBroadcaster implements android.view.animation.Animation.AnimationListener {
    private final int mCounter;
    private final Time mStart;
    private final Time mEnd;

    public GotoBroadcaster(Time start, Time end) {
      // Pre-increment makes each broadcaster's id unique, and the newest equal to sCounter.
      mCounter = ++sCounter;
      mStart = start;
      mEnd = end;
    }

    public void onAnimationEnd(android.view.animation.Animation animation) {
      // Clearing swiping here is what allows the next swipe.
      swiping = false;
      long time = mStart.toMillis(false);
      Log("AnimationEnd " + swiping);
      MonthViewPsion view = (MonthViewPsion) mViewSwitcher.getCurrentView();
      // The view that slid in loads its events only after the slide.
      view.loadEvents(2);
      // When switches overlap, only the newest broadcaster sends GO_TO.
      if (mCounter == sCounter) {
        mController.sendEvent(this, EventType.GO_TO, mStart, mEnd, null, -1L, 0, CalendarController.EXTRA_GOTO_DATE, null, null);
      }
    }

    public void onAnimationRepeat(android.view.animation.Animation animation) {}

    public void onAnimationStart(android.view.animation.Animation animation) {}
  }

  /**
   * Quintic ease-out interpolator that cancels the switch animations once less than a pixel of
   * the distance remains.
   */
  private class ScrollInterpolator implements Interpolator {

    /**
     * Quintic ease-out: fast at first and slowing towards the end.
     */
    public ScrollInterpolator() {}

    public float getInterpolation(float t) {
      t -= 1.0f;
      // Example: t 0.5 gives (-0.5)^5 + 1 = 0.96875, so with 1000 pixels to go about 31 remain.
      t = t * t * t * t * t + 1;
      if ((1 - t) * mAnimationDistance < 1) {
        cancelAnimation();
      }
      return t;
    }
  }

  public void tick() {}

  /**
   * Starts a month switch unless one is already running, and returns whether it started one.
   */
  public boolean swipe(final boolean dir) {
    // Animation state: -1 none set, 0 running, 1 ended.
    byte in = -1;
    android.view.animation.Animation aa = mViewSwitcher.getInAnimation();
    if (aa != null) {
      in = aa.hasEnded() ? (byte) 1 : 0;
    }
    byte out = -1;
    aa = mViewSwitcher.getOutAnimation();
    if (aa != null) {
      out = aa.hasEnded() ? (byte) 1 : 0;
    }
    // While a switch is running further swipes are refused, but a refusal that finds both slides
    // ended clears the flag, so the next attempt goes through.
    if (!swiping) {
      Log("Swiping " + dir);
      swiping = true;
      // Posted to run later on the view's thread with offset 0, the saved width and velocity 30,
      // which calculateDuration raises to MINIMUM_SNAP_VELOCITY.
      post(new Runnable() {
        public void run() {
          switchViews(dir, 0, mSavedWidth, 30);
        }
      });
    } else {
      Log("** Can't swipe " + in + " " + out);
      if (in == 1 && out == 1) {
        swiping = false;
      }
      return false;
    }
    return true;
  }

  private void loadDetailedEvents() {
    if (scale >= VIS_SCALE) {
    }
  }

  /**
   * Walks requestFirstRow up to requestLastRow, starting the next row each time a load ends, then
   * sets it to -1.
   */
  private void doNextRequest() {
    if (requestFirstRow != -1) {
      loadEvents(requestFirstRow, requestFirstCol, requestLastCol);
      if (requestFirstRow == requestLastRow) {
        requestFirstRow = -1;
      } else {
        requestFirstRow++;
      }
    }
  }

  /**
   * Takes row as a month 1..12 of mTempYear's year and the columns as day-of-month offsets from 0:
   * it clamps the columns to that month, loads those days and passes them to handleEvent. Rows
   * outside 1..12 do nothing.
   */
  private void loadEvents(int row, int colFirst, int colLast) {
    if (row < 1 || row > 12) {
      return;
    }
    int first = 0;
    if (colFirst < first) {
      colFirst = first;
    }
    // Calendar months count from 0, so row 1 is January.
    mTempYear.set(Calendar.MONTH, row - 1 + 0);
    int numDays = mTempYear.getActualMaximum(Calendar.DAY_OF_MONTH);
    // Example: February of a common year has 28 days, so colLast 30 is cut to 27.
    if (colLast > (first + numDays - 1)) {
      colLast = (first + numDays - 1);
    }
    int day = (colFirst - first) + 1;
    mTempYear.set(Calendar.DAY_OF_MONTH, day);
    final long time = mTempYear.getTimeInMillis();
    numDays = colLast - colFirst + 1;
    final ArrayList<Event> events = new ArrayList<Event>();
    Time t = new Time(mTimezone);
    t.set(time);
    final int firstJulianDay = Time.getJulianDay(time, t.gmtoff);
    final int colFirstF = colFirst;
    final int colLastF = colLast;
    final int rowF = row;
    if (mEventLoader != null) {
      mEventLoader.loadEventsInBackground(numDays, events, firstJulianDay, new Runnable() {
        public void run() {
          handleEvent(rowF, colFirstF, colLastF, events, firstJulianDay);
          doNextRequest();
        }
      }, mCancelCallback);
    }
  }

  private void handleCancel() {
    Log("Cancel called");
  }

  /**
   * Like handleRowEvents, but places events by their stored days without getDisplayDay, uses no
   * icons or counts, and builds no hour bars.
   */
  private void handleEvent(final int row, final int colFirst, final int colLast,
      final ArrayList<Event> events, final int firstJulian) {
    // Move all day events to the start of the list.
    DaySummaryDialog.moveAllDayToStart(events);
    Log("HandleEvent " + row + "," + colFirst + "," + colLast + " cursor " + cursorX + "," + cursorY);
    Context context = getContext();
    int i;
    for (i = 0; i < events.size(); i++) {
      Event e = events.get(i);
      // Uses the raw start and end days, unlike handleRowEvents, which uses the display days.
      int scol = e.startDay + colFirst - firstJulian;
      int ecol = e.endDay + colFirst - firstJulian;
      if (scol < 0) {
        scol = 0;
      }
      if (ecol >= cells[0].length) {
        ecol = cells[0].length - 1;
      }
      for (int jj = scol; jj <= ecol; jj++) {
        int julianDay = firstJulian + jj - colFirst;
        try {
          String time = getTime(e, context, julianDay);
          cells[row][jj].addEvent(e, time);
        } catch (Exception ex) {
          Logger.LogMessage(Logger.ERROR, "Adding " + e.title + " " + e.startDay + ":" + e.endDay + " "
              + scol);
          break;
        }
      }
    }
    // Marks every requested column loaded, even those that received no events.
    for (i = colFirst; i <= colLast; i++) {
      cells[row][i].setEventStatus(EVENT_STATUS_LOADED);
    }
    checkForInvalidateLong();
    if (row == cursorY && colFirst <= cursorX && colLast >= cursorX) {
      OneSquare square = cells[cursorY][cursorX];
    }
  }

  /**
   * Returns the label shown under a title: the all-day text for all-day events, the overlap text
   * on days after the event's display start, otherwise its start time, moved into mTimezone when
   * showNormal says so.
   */
  private String getTime(Event e, Context context, int julianDay) {
    String mTimezone = this.mTimezone;
    int first = getDisplayDay(e, e.startDay, e.startDayInTimezone);
    String whenString;
    // The day is compared with the event's display start, so a timed event spanning several days
    // shows its time only on the first.
    if (e.allDay) {
      whenString = context.getString(R.string.weekview_all_day_label);
    } else if (first != julianDay) {
      whenString = context.getString(R.string.weekview_overlap_day_label);
    } else {
      int flags = DateUtils.FORMAT_SHOW_TIME;
      if (DateFormat.is24HourFormat(context)) {
        flags |= DateUtils.FORMAT_24HOUR;
      }
      mStringBuilder.setLength(0);
      // The offset from Event.getTimeOffset is added to the start before formatting when the event
      // is shown in its own timezone.
      if (showNormal(e)) {
        whenString = Utils.formatDateRange(context, e.getStartMillis(), flags);
      } else {
        long time = e.getStartMillis() + Event.getTimeOffset(e.timezone, this.mTimezone);
        whenString = Utils.formatDateRange(context, time, flags);
      }
    }
    return whenString;
  }

  /**
   * Formats the psion_year_more_event resource with the count of events not listed.
   */
  String getMoreString(int count) {
    Context c = getContext();
    return c.getResources().getString(R.string.psion_year_more_event, count);
  }

  /**
   * Rereads the timezone preferences, drops every queued or running load, queues fresh loads for
   * the same dates and starts the first one at once.
   */
  public void eventsChanged() {
    mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(getContext());
    mShowInOwnTimezone = Utils.getShowInOwnTimezone(getContext());
    // requestEvents and doNextEventLoad synchronize on the same vector; Java monitors are
    // reentrant, so the nested blocks do not block.
    synchronized (dayEventList) {
      dayEventList.clear();
      queueClears++;
      reloadEvents();
      loadEvents(3);
    }
  }

  /**
   * Queues loads for the same seven ranges as addWeeks without touching the squares' dates or
   * flags; each load resets its squares' events when it starts.
   */
  private void reloadEvents() {
    Log("Events changed time is " + mYear.getTime());
    int numDays = NUM_SQUARES;
    eventRequests1 = MONTH_GAP;
    long saveTime = firstDay.getTimeInMillis();
    for (int i = 0; i < MONTH_GAP; i++) {
      long time = firstDay.getTimeInMillis();
      // Moved a week per row here, because configureWeek, which would advance it, is not called.
      firstDay.add(Calendar.DAY_OF_YEAR, NUM_SQUARES);
      requestEvents(time, i + 1, 0, numDays);
    }
    long time = firstDay.getTimeInMillis();
    requestEvents(time, -1, 0, 2);
    firstDay.setTimeInMillis(saveTime);
  }

  private void checkForInvalidateShort() {
    startPostInTimer();
  }

  private void checkForInvalidateLong() {
    startPostInTimer();
  }

  public void oneShotCallback(int id) {
    if (id == POSTIN_ID) {
      postInvalidate();
    }
  }

  /**
   * Cancels any pending timer before creating a new one, so only the latest timer is kept;
   * oneShotCallback redraws when it fires with POSTIN_ID.
   */
  private void startPostInTimer() {
    if (postTimer != null) {
      postTimer.cancel();
    }
    postTimer = new OneShotIdTimer(100, this, POSTIN_ID);
  }

  public void stopPostTimer() {
    if (postTimer != null) {
      postTimer.cancel();
    }
    postTimer = null;
  }

  public void cleanUp() {
    stopPostTimer();
  }

  /**
   * Handles arrow keys and Enter on key down; returns CONSUMED for those and NO_STRIKE (0) for
   * anything else or a key up.
   */
  public byte giveKeyEvent(KeyEvent event) {
    boolean changed = false;
    byte flag = NO_STRIKE;
    int keyCode = event.getKeyCode();
    int keyAction = event.getAction();
    if (keyAction == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP: //up
        // With no cursor, the first press only places it at column 3, row 3.
        if (!allowMove()) {
          changed = true;
        } else if (cursorY != 1) {
          cursorY--;
          changed = true;
        } else if (cursorY == 1) {
          // Up from row 1 moves to the date a week earlier, which is in the previous month's view.
          adjustMonth(-1);
          changed = true;
        }
        flag = CONSUMED;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN: //down
        if (!allowMove()) {
          changed = true;
        } else if (cursorY != 6) {
          cursorY++;
          changed = true;
        } else if (cursorY == 6) {
          // Down from row 6 leaves changed false; doGoto already updates monthView and the
          // controller.
          adjustMonth(1);
        }
        flag = CONSUMED;
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT: //left
        changed = adjustX(-1);
        flag = CONSUMED;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: //right
        changed = adjustX(+1);
        flag = CONSUMED;
        break;
      // Enter creates an event at the controller's time, rounded by createEvent; the cursor is not
      // used.
      case KeyEvent.KEYCODE_ENTER:
        createEvent();
        flag = CONSUMED;
        break;
      }
      // Brings the cursor square into view before reporting its date and redrawing.
      if (changed) {
        Log("Cursor is " + cursorX + "," + cursorY + " for " + this);
        checkScroll();
        handleCursorEvents(false);
        sendCursorDate(true, true);
        postInvalidate();
      }
    }
    return flag;
  }

  /**
   * Moves the cursor one column and wraps between rows: left from column 0 goes to column 6 of the
   * row above and right from column 6 to column 0 of the row below, except at rows 1 and 6, where
   * nothing changes.
   */
  private boolean adjustX(int dir) {
    boolean changed = false;
    int i = cursorY - 1;
    if (!allowMove()) {
      // the cursor has just been placed
      changed = true;
    } else if (dir == -1) {
      if (cursorX != 0) {
        cursorX--;
        changed = true;
      } else {
        if (cursorY != 1) {
          cursorX = 6;
          cursorY--;
          changed = true;
        }
      }
    } else if (dir == +1) {
      if (cursorX != 6) {
        cursorX++;
        changed = true;
      } else {
        if (cursorY != 6) {
          cursorY++;
          cursorX = 0;
          changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * Pans just enough to bring the whole cursor square on screen, working in grid coordinates
   * without gridX and gridY.
   */
  private void checkScroll() {
    int centrex = (int) (mCentreX * scale);
    int centrey = (int) (mCentreY * scale);
    int tx = viewX - centrex;
    int ty = viewY - centrey;
    // Example: displayWidth 700, cellWidth 200 and x 540 make the square end at 740, so xs = -40
    // pans it 40 pixels left.
    int x = (cursorX * cellWidth) + tx;
    int y = ((cursorY - 1) * cellHeight) + ty;
    Log("Cellsize " + cellWidth + "," + cellHeight + " display is  " + displayWidth + "," + displayHeight);
    Log("Got " + x + "," + y + " as screen pos ");
    int xs = 0;
    int ys = 0;
    if (x < 0) {
      xs = 0 - x;
    } else if ((cellWidth + x) > displayWidth) {
      Log("X is >");
      xs = displayWidth - (cellWidth + x);
    }
    if (y < 0) {
      ys = -y;
    } else if ((cellHeight + y) > displayHeight) {
      ys = displayHeight - (cellHeight + y);
    }
    Log("Would scroll " + xs + "," + ys);
    gestureImageViewTouchListener.handleMove(viewX + xs, viewY + ys);
  }

  private void handleCursorEvents(boolean force) {
  }

  /**
   * Timed events get their time label after the title; all-day events show only the title.
   */
  private String smallEventString(SmallEvent e) {
    return e.event.allDay ? e.getTitle() : e.getTitle() + " " + e.time;
  }

  /**
   * A cursor on a square of another month, at the top or bottom of the grid, moves monthView to
   * that month through doGoto; otherwise only the shown time changes, and the controller is told
   * when controller is true.
   */
  private void sendCursorDate(boolean controller, boolean scroll) {
    if (cursorX != -2 && cursorY != -2) {
      long time = getCursorTime();
      int tmonth = getMonth(time);
      int ourMonth = mYear.get(Calendar.MONTH);
      Log("Cursor month is " + tmonth + " ours is " + ourMonth);
      if (tmonth != ourMonth) {
        doGoto(time);
      } else {
        monthView.setTime(time);
        if (controller) {
          setControllerTime(time);
        }
      }
    }
  }

  /**
   * Formats the cursor date in the device's current timezone rather than mTimezone.
   */
  String getCursorDate() {
    long time = getCursorTime();
    int flags = 20;
    mStringBuilder.setLength(0);
    String date = DateUtils.formatDateRange(getContext(), mFormatter, time, time, flags, Time.getCurrentTimezone())
        .toString();
    return date;
  }

  /**
   * Maps a 0..100 seek value to scale 1..8: 50 gives 350 / 100 + 1 = 4.5. Ignored during a month
   * switch.
   */
  public void giveSeek(long percent) {
    if (!swiping) {
      scale = (MAX_SCALE - 1) * percent;
      scale = (scale / 100) + 1.0F;
      Log("Got " + percent + " for seek=" + scale);
      gestureImageViewTouchListener.handleScale(scale);
      scaleChanged();
      loadDetailedEvents();
    } else {
      Log("Swiping");
    }
  }

  /**
   * Creates an event at the controller's time rounded up to the next half hour: 10:10 becomes
   * 10:30 and 10:45 becomes 11:00, while 10:00 and 10:30 stay as they are.
   */
  private void createEvent() {
    long extraLong = 0L;
    Time t = new Time();
    t.set(mController.getTime());
    t.second = 0;
    if (t.minute > 30) {
      t.hour += 1;
      t.minute = 0;
    } else if (t.minute > 0 && t.minute < 30) {
      t.minute = 30;
    }
    mController.sendEventRelatedEventWithExtra(this, EventType.CREATE_EVENT, -1L, t.toMillis(true), 0L, 0, 0,
        extraLong, -1L);
  }

  /**
   * Side effect: a missing cursor is placed at column 3, row 3 and false is returned, so that key
   * press shows the cursor without moving it.
   */
  private boolean allowMove() {
    boolean changed = true;
    if (cursorX == -2) {
      cursorX = 3;
      cursorY = 3;
      changed = false;
    }
    return changed;
  }

  /**
   * Places firstDay so that the 1st of mYear's month falls in row 1, with a whole week of the
   * previous month above it when the 1st starts a week.
   */
  private void setFirstDay() {
    firstDay = Calendar.getInstance();
    // Column of the 1st: startOfWeek 0 and a 1st on Wednesday (DAY_OF_WEEK 4) give 3, so firstDay
    // is the Sunday before.
    int dayOfWeek = (mYear.get(Calendar.DAY_OF_WEEK) - 1) - startOfWeek;
    if (dayOfWeek < 0) {
      dayOfWeek += 7;
    }
    // A 1st in column 0 is pushed to row 2, keeping seven earlier days on top.
    if (dayOfWeek == 0) {
      dayOfWeek = 7;
    }
    Log("Day of week is " + dayOfWeek);
    // mYear is at noon, so subtracting whole days of milliseconds lands on the right date even
    // across a DST change of an hour.
    long time = mYear.getTimeInMillis() - (dayOfWeek * JulianDateTime.MS_PER_DAY);
    firstDay.setTimeInMillis(time);
    Log("First day square is " + firstDay.getTime() + " date is" + mYear.getTime());
  }

  private long getCursorTime() {
    return getCursorTime(0);
  }

  private long getCursorTime(int yoffset) {
    return getCursorTime(cursorX, cursorY + yoffset);
  }

  /**
   * Day index from firstDay: column 2 of row 3 gives 2 + 14 = 16 days. Row 0 gives the week before
   * the grid. The result is forced to noon.
   */
  private long getCursorTime(int cx, int cy) {
    int day = cx + ((cy - 1) * NUM_SQUARES);
    mTempYear.setTimeInMillis(firstDay.getTimeInMillis() + (day * JulianDateTime.MS_PER_DAY));
    mTempYear.set(Calendar.HOUR_OF_DAY, 12);
    long time = mTempYear.getTimeInMillis();
    return time;
  }

  /**
   * Icons are loaded at half their resource size.
   */
  private Bitmap getResourceBitmap(int res) {
    return BitmapLoader.getScaledBitmapFromBitmap(BitmapLoader.getBitmapFromResource(res), 0.5F);
  }

  private String getDate(long time) {
    return new Date(time).toString();
  }

  /**
   * End of the grid: six rows of seven days after firstDay.
   */
  private long getEndTime() {
    return firstDay.getTimeInMillis() + (42 * JulianDateTime.MS_PER_DAY);
  }

  /**
   * Returns the events of the square holding time, or those of an overflow day for the two days
   * after the grid, and otherwise an empty list. A square that is not yet loaded is remembered in
   * eventRow so its date is resent after loading.
   */
  public ArrayList<SmallEvent> getEvents(long time) {
    ArrayList<SmallEvent> list = new ArrayList<SmallEvent>();
    if (time >= firstDay.getTimeInMillis() && time < getEndTime()) {
      // The extra hour keeps a time slightly short of a whole day after firstDay, as across a DST
      // shift, on that day: noon on day k gives k.
      long offset = (time - firstDay.getTimeInMillis() + JulianDateTime.MS_PER_HOUR) / JulianDateTime.MS_PER_DAY;
      int row = (int) (offset / NUM_SQUARES);
      int col = (int) (offset - (row * NUM_SQUARES));
      row++;
      if (row >= 1 && row < NUM_ROWS && col >= 0 && col < NUM_SQUARES) {
        OneSquare os = cells[row][col];
        ArrayList<SmallEvent> ll = os.events;
        if (os.eventStatus == EVENT_STATUS_NOT_LOADED) {
          eventRow = row;
        }
        if (ll != null) {
          for (int i = 0; i < ll.size(); i++) {
            list.add(ll.get(i));
          }
        }
      }
    } else {
      // The day after the grid gives offset 0 and the next gives 1; dates before firstDay come out
      // negative and return the empty list.
      int offset = (int) ((time - getEndTime() + JulianDateTime.MS_PER_HOUR) / JulianDateTime.MS_PER_DAY);
      Log("Date " + getDate(time) + " outside range offset=" + offset);
      if (offset >= 0 && offset < overflow.length && overflow != null && overflow[offset] != null) {
        list = overflow[offset].events;
      }
    }
    return list;
  }

  /**
   * Moves the calendar to the 1st of time's month at 12:00:00; seconds are zeroed and milliseconds
   * kept.
   */
  private void setOurYear(Calendar year, long timel) {
    year.setTimeInMillis(timel);
    year.set(Calendar.DAY_OF_MONTH, 1);
    year.set(Calendar.HOUR_OF_DAY, 12);
    year.set(Calendar.MINUTE, 0);
    year.set(Calendar.SECOND, 0);
    Log("*** Set ouryear to " + year.getTime());
  }

  private void setControllerTime(long time) {
    mController.setTime(time);
    Log("Controller time set to " + getDate(time));
  }

  /**
   * Hides the cursor while keeping its place, or brings it back.
   */
  public void setCursor(boolean on) {
    if (on) {
      cursorX = saveCursorX;
      cursorY = saveCursorY;
    } else {
      saveCursorX = cursorX;
      saveCursorY = cursorY;
      cursorX = -2;
      cursorY = -2;
    }
    postInvalidate();
  }

  public void setCursorPosition(int x, int y) {
    Log("Setting cursor to " + x + "," + y + " in " + this);
    cursorY = y;
    cursorX = x;
    postInvalidate();
    sendCursorDate(false, false);
  }

  public void sendCursorPosition(MonthViewPsion newView) {
    Log("Sending cursor " + cursorX + "," + cursorY + " from " + this);
    newView.setCursorPosition(cursorX, cursorY);
  }

  public String toString() {
    if (mYear == null) {
      return "MVPG " + mYear;
    }
    return "MVPG " + mYear.getTime().toString();
  }

  /**
   * Places the cursor on today in the current month, and on the 1st in any other month.
   */
  public void setCursorPosition() {
    long time;
    if (isOurMonth()) {
      time = System.currentTimeMillis();
    } else {
      time = mYear.getTimeInMillis();
      Time start = new Time(mTimezone);
      start.set(time);
      start.monthDay = 1;
      time = start.toMillis(false);
    }
    setCursorPosition(time);
  }

  /**
   * Example: a time 10 days after firstDay gives row 10 / 7 + 1 = 2 and column 3.
   */
  public void setCursorPosition(long time) {
    int offset = getDay(time) - getDay(firstDay.getTimeInMillis());
    int y = offset / 7;
    int x = offset - (y * 7);
    y++;
    Log("Setting cursor to " + x + "," + y + " for date " + getDate(time) + " offset " + offset + " first "
        + firstDay.getTime());
    setCursorPosition(x, y);
  }

  /**
   * Returns true when time is in the current month and, in that case, also sets time to now.
   */
  private boolean isOurMonth(Time time) {
    boolean goingTomorrow = false;
    Time today = new Time();
    long timel = System.currentTimeMillis();
    today.set(timel);
    Log("Comparing " + time.month + ":" + time.year + " with " + today.month + ":" + today.year);
    if (time.year == today.year && time.month == today.month) {
      time.set(timel);
      goingTomorrow = true;
    }
    return goingTomorrow;
  }

  /**
   * Two lines per event (title and time) while the agenda is showing or from VIS_SCALE up,
   * otherwise one.
   */
  public void recalibrate() {
    boolean showAgenda = monthView.showingAgenda();
    if (showAgenda || scale >= VIS_SCALE) {
      eventLines = 2;
    } else {
      eventLines = 1;
    }
  }

  /**
   * Uses the shared mTempYear and leaves it at time.
   */
  private int getMonth(long time) {
    mTempYear.setTimeInMillis(time);
    return mTempYear.get(Calendar.MONTH);
  }

  /**
   * Moves monthView to time's month and cursor, and the controller to time.
   */
  private void doGoto(long time) {
    monthView.setMonth(time);
    monthView.setCursorPosition(time);
    setControllerTime(time);
  }

  /**
   * dir -1 or 1 picks the same column one row above or below the cursor.
   */
  private void adjustMonth(int dir) {
    long time = getCursorTime(dir);
    Log("Going to " + getDate(time));
    doGoto(time);
  }

  /**
   * Merges the hours of the square's timed events into bars in list order: 9:00-10:00 and
   * 10:00-12:00 give hours 9..11, and a later 14:00-15:00 starts a new bar 14..14. All-day events
   * only set hasAllDay.
   */
  private void constructBarItems(OneSquare os, int base) {
    os.barItems = new ArrayList<EventBarItem>();
    ArrayList<SmallEvent> events = os.events;
    int start = -1;
    int end = -1;
    if (events != null) {
      for (int i = 0; i < events.size(); i++) {
        Event e = events.get(i).event;
        if (e.allDay) {
          os.hasAllDay = true;
        } else {
          // End minutes less one, so an event ending exactly on the hour does not reach into that
          // hour.
          int sh = getHour(e.startTime, e.startDay - base);
          int eh = getHour(e.endTime - 1, e.endDay - base);
          if (start == -1) {
            start = sh;
            end = eh;
          } else {
            // Ranges that touch or overlap the current run join it; a gap starts a new bar.
            if (sh <= (end + 1)) {
              if (sh < start) {
                start = sh;
              }
              if (eh > end) {
                end = eh;
              }
            } else {
              os.barItems.add(new EventBarItem(start, end));
              start = sh;
              end = eh;
            }
          }
        }
      }
      if (start != -1) {
        os.barItems.add(new EventBarItem(start, end));
      }
    }
  }

  /**
   * Treats the value as minutes past midnight and adds 24 hours per day of offset, then clamps to
   * 6..22: an event from 20:00 the day before gives -4 and is clamped to 6.
   */
  private int getHour(int hour, int day) {
    int i = (hour / 60) + (day * 24);
    if (i < MINIMUM_BAR_HOUR) {
      i = MINIMUM_BAR_HOUR;
    } else if (i > MAX_BAR_HOUR) {
      i = MAX_BAR_HOUR;
    }
    return i;
  }

  /**
   * Removes in place the events whose display range excludes julianDay; the index advances only
   * past kept events, so none is skipped.
   */
  private void removeNotToday(ArrayList<Event> events, int julianDay) {
    int index = 0;
    while (index < events.size()) {
      Event e = events.get(index);
      int first = getDisplayDay(e, e.startDay, e.startDayInTimezone);
      int last = getDisplayDay(e, e.endDay, e.endDayInTimezone);
      Log("Processing event " + e.title + " " + e.startDay + " first " + first + "-->" + last);
      if (julianDay < first || julianDay > last) {
        events.remove(index);
      } else {
        index++;
      }
    }
  }

  /**
   * For a timed event in another timezone while own-timezone display is on, returns the day in the
   * event's timezone, except when today-in-current-timezone is on and that day is today.
   */
  private int getDisplayDay(Event e, int eday, int etday) {
    if (!e.allDay && mShowInOwnTimezone) {
      if (!Event.timeZonesEqual(mTimezone, e.timezone)) {
        if (!mShowTodayInCurrentTimezone) {
          return etday;
        } else if (mTodayJulian != etday) {
          return etday;
        }
      }
    }
    return eday;
  }

  /**
   * Julian day of time in mTimezone.
   */
  private int getDay(long time) {
    Time t = new Time(mTimezone);
    t.set(time);
    int day = Time.getJulianDay(time, t.gmtoff);
    return day;
  }

  /**
   * False in the same cases where getDisplayDay uses the event's timezone, judged by its start
   * day; getTime then shifts the start time into mTimezone.
   */
  private boolean showNormal(Event e) {
    if (!e.allDay && mShowInOwnTimezone) {
      if (!Event.timeZonesEqual(mTimezone, e.timezone)) {
        if (!mShowTodayInCurrentTimezone) {
          return false;
        } else if (e.startDayInTimezone != mTodayJulian) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * One queued load: first date, grid row (-1 for overflow), first column and number of days.
   */
  private class EventLoaderItem {
    int row;
    int firstDay;
    int numDays;
    long date;

    EventLoaderItem(long d, int row, int firstday, int numdays) {
      this.date = d;
      this.row = row;
      firstDay = firstday;
      this.numDays = numdays;
    }
  }

  /**
   * State of one grid square: its label, colours, edge and month flags, strike, measured text
   * offset, load status, events, count, icon and hour bars.
   */
  private class OneSquare {
    byte border;
    String text;
    int backColour;
    int textColour;
    int tx;
    /**
     * NOT_LOADED accepts events through addEvent; LOADED refuses them until clearEvents.
     */
    byte eventStatus;
    ArrayList<SmallEvent> events;
    /**
     * Icon shown only while totalEvents is 1; set and cleared by addItem.
     */
    Bitmap eventType;
    int totalEvents;
    byte strike;
    byte month;
    byte textSize;
    boolean hasAllDay;
    ArrayList<EventBarItem> barItems;

    // complete square - placeholder
    public OneSquare(byte border, int bg, byte s) {
      // Placeholder square without text.
      this.border = border;
      text = null;
      backColour = bg;
      eventStatus = EVENT_STATUS_NOT_LOADED;
      strike = s;
      month = 0;
    }

    // weekdays
    public OneSquare(String text, int textColour, int backColour, byte border) {
      this.border = border;
      this.text = text;
      this.textColour = textColour;
      this.backColour = backColour;
      eventStatus = EVENT_STATUS_NEVER;
      strike = NO_STRIKE;
      month = 0;
    }

    // main
    public OneSquare(String text, int textColour, int backColour, byte border, byte strike,
        byte month) {
      // Day square, starting unloaded.
      this.border = border;
      this.backColour = backColour;
      this.text = text;
      this.textColour = textColour;
      eventStatus = EVENT_STATUS_NOT_LOADED;
      this.strike = strike;
      this.month = month;
    }

    /**
     * Also clears the count and icon, which clearEvents leaves, so a reconfigured square keeps
     * them until its next load starts.
     */
    public void reset() {
      clearEvents();
      totalEvents = 0;
      eventType = null;
    }

    /**
     * Centred text: cell width 100 and text width 30 give tx 35. Other sizes use a fixed 2 px.
     */
    public void measureTx(int cw, Paint p, byte ts) {
      textSize = ts;
      if (text != null) {
        if (ts == TEXT_SIZE_NORMAL_CENTRE) {
          int w = (int) p.measureText(text);
          tx = (cw - w) / 2;
        } else {
          tx = ((int) px) * 2;
        }
      }
    }

    /**
     * Empties the lists in place rather than replacing them, and opens the square to events again.
     */
    public void clearEvents() {
      eventStatus = EVENT_STATUS_NOT_LOADED;
      if (events != null) {
        events.clear();
      }
      if (barItems != null) {
        barItems.clear();
      }
      hasAllDay = false;
    }

    /**
     * Refused once the square is LOADED, and for an event id already present; true only when the
     * event was added.
     */
    public boolean addEvent(Event e, String time) {
      boolean didAdd = false;
      if (eventStatus != EVENT_STATUS_LOADED) {
        if (events == null) {
          events = new ArrayList<SmallEvent>();
        }
        for (int i = 0; i < events.size(); i++) {
          if (((SmallEvent) events.get(i)).event.id == e.id) {
            return false;
          }
        }
        didAdd = true;
        events.add(new SmallEvent(e, time));
      }
      return didAdd;
    }

    public void setEventStatus(byte status) {
      eventStatus = status;
    }

    /**
     * True only after loading ends with at least one event.
     */
    public boolean hasEvents() {
      return eventStatus == EVENT_STATUS_LOADED && events != null && events.size() > 0;
    }

    public void setBackColour(int bg) {
      backColour = bg;
    }

    // main
    public void setInfo(String text, int textColour, int backColour, byte border, byte strike,
        byte month) {
      // Rewrites a day square in place for relay and empties its events.
      this.border = border;
      this.backColour = backColour;
      this.text = text;
      this.textColour = textColour;
      this.strike = strike;
      this.month = month;
      clearEvents();
    }

    // complete square - placeholder
    public void setInfo(byte border, int bg, byte s) {
      // Placeholder rewrite with no text; also empties events.
      this.border = border;
      text = null;
      backColour = bg;
      strike = s;
      clearEvents();
    }

    // weekdays
    public void setInfo(String text, int textColour) {
      // Header-style rewrite: border 0 draws only a left line in drawSquare; events are not
      // cleared.
      border = NO_STRIKE;
      this.text = text;
      this.textColour = textColour;
      backColour = fillerColour;
      strike = NO_STRIKE;
    }
  }

  /**
   * Events of one day after the grid, with the same duplicate and status rules as OneSquare.
   */
  private class OverFlow {
    byte eventStatus;
    ArrayList<SmallEvent> events;

    public OverFlow() {
      events = new ArrayList<SmallEvent>();
      eventStatus = EVENT_STATUS_NOT_LOADED;
    }

    /**
     * Replaces the list instead of clearing it, so lists already handed out keep their contents.
     */
    public void reset() {
      events = new ArrayList<SmallEvent>();
      eventStatus = EVENT_STATUS_NOT_LOADED;
    }

    public boolean addEvent(Event e, String time) {
      boolean didAdd = false;
      if (eventStatus != EVENT_STATUS_LOADED) {
        if (events == null) {
          events = new ArrayList<SmallEvent>();
        }
        for (int i = 0; i < events.size(); i++) {
          if (((SmallEvent) events.get(i)).event.id == e.id) {
            return false;
          }
        }
        didAdd = true;
        events.add(new SmallEvent(e, time));
      }
      return didAdd;
    }
  }

  /**
   * Inclusive hour range of one bar, each end within 6..22.
   */
  private class EventBarItem {
    int start;
    int end;

    EventBarItem(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }

  /**
   * One event with its label as computed by getTime.
   */
  public static class SmallEvent {
    Event event;
    String time;

    public SmallEvent(Event e, String time) {
      this.event = e;
      this.time = time;
    }

    /**
     * A missing event gives an empty title.
     */
    public String getTitle() {
      return event != null ? event.title.toString() : "";
    }

    public String getTime() {
      return time;
    }
  }
}
