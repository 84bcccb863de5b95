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

/**
 * Implements the tap, swipe, dialog and timer callback interfaces itself, so the gesture touch
 * listener, DaySummaryDialog and OneShotIdTimer all call straight back into this view.
 */
public class YearViewPsionGrid extends GestureImageView
	implements ScaleGestureDetector.OnScaleGestureListener,
		   GestureImageViewTouchListener.OnTapListener,
		   DaySummaryDialog.Listener,
		   GestureImageViewTouchListener.SwipeDetector,
		   OneShotIdTimer.Callback
{
	/**
	 * Border bits for OneSquare.border, combined with bitwise OR and tested with AND in drawSquare
	 * and drawSquareBorders.
	 */
	public static final byte	LEFT		= 0x01;
	public static final byte	RIGHT		= 0x02;
	public static final byte	TOP		= 0x04;
	public static final byte	BOTTOM		= 0x08;
	/**
	 * A day cell draws only its top and left edges; the cell to its right supplies the right edge
	 * with its own left line, and the next row supplies the bottom, so RIGHT and BOTTOM are added
	 * only where no such neighbour exists.
	 */
	public static final byte	DAY_BORDER	= LEFT | TOP;
	public static final byte	FILLER_ABOVE	= TOP;
	
	/**
	 * Order matters: drawSquare picks the plain linePaint for values below AFTER_STRIKE and the
	 * later-day paint for the rest, so a new value must be placed on the correct side of
	 * AFTER_STRIKE.
	 */
	public static final byte	NO_STRIKE	= 0;	/* normal lines */
	public static final byte	STRIKE		= 1;	/* '/' through past days */
	public static final byte	AFTER_STRIKE	= 2;	/* later lines */
	public static final byte	AFTER_STRIKE_FIRST = 3;	/* later lines, left edge too */
	public static final byte	AFTER_STRIKE_LAST	= 4;
	
	/**
	 * setup gives row 0 TEXT_SIZE_NORMAL_CENTRE and every month row either TEXT_SIZE_SMALL or
	 * TEXT_SIZE_NORMAL_LEFT depending on zoom.
	 */
	public static final byte	TEXT_SIZE_NORMAL_CENTRE	= 0;
	public static final byte	TEXT_SIZE_NORMAL_LEFT	= 1;
	public static final byte	TEXT_SIZE_SMALL		= 2;
	
	/**
	 * A month starting in the seventh weekday column (index 6) with 31 days ends at index 36, so
	 * 37 columns hold any month whatever weekday it starts on.
	 */
	private static final int	NUM_SQUARES	= 37;	// only max
	/**
	 * Row 0 is the weekday header and rows 1 to 12 are January to December, so a row number minus
	 * one indexes monthFirst and monthDays.
	 */
	private static final int	NUM_ROWS	= 13;
	/**
	 * Upper zoom bound, used both for the gesture listener's maximum and for the percentage
	 * mapping in sendScale and giveSeek.
	 */
	private static final int MAX_SCALE = 8;
    /**
     * Timer id handed to OneShotIdTimer and matched in oneShotCallback to trigger the coalesced
     * redraw.
     */
    private static final int POSTIN_ID = 100;

    /**
     * Values for OneSquare.icon; handleEvent sets holiday or anniversary only for a cell holding
     * exactly one event, and drawSquare falls back to STAR_ICON for any other value than NO_ICON,
     * holiday or anniversary.
     */
    private static final byte ICON_STAR = 0;
    private static final byte ICON_HOLIDAY = 1;
    private static final byte ICON_ANNIVERSARY = 2;
    private static final byte NO_ICON = -1;
    
    private static final int EVENT_ICON_WHITE_RES = R.mipmap.events_solid_white;
    private static final int EVENT_ICON_BLACK_RES = R.mipmap.events_solid_black;
    private static final int STAR_ICON_BLACK_RES = R.mipmap.star_black;
    private static final int STAR_ICON_WHITE_RES = R.mipmap.star_white;
    private static final int HOLIDAY_ICON_BLACK_RES = R.mipmap.icon_events_1x;
    private static final int HOLIDAY_ICON_WHITE_RES = R.mipmap.icon_events_white_1x;
    private static final int ANNIVERSARY_ICON_BLACK_RES = R.mipmap.icon_anniversary_1x;
    private static final int ANNIVERSARY_ICON_WHITE_RES = R.mipmap.icon_anniversary_white_1x;

    protected EventLoader mEventLoader;

    /**
     * Filled by loadBitmaps from the white or black resources according to the theme; drawSquare
     * and drawFooter read them every frame.
     */
    private Bitmap EVENT_ICON, STAR_ICON, HOLIDAY_ICON, ANNIVERSARY_ICON, upArrow, downArrow;
    /**
     * Left x of the footer arrows as last drawn, or -1 when that arrow is at the end of the list;
     * handleFooterTap hit-tests against these.
     */
    private int upArrowX=-1, downArrowX=-1;
    /**
     * Width of the footer event text after clipping; a footer tap left of it opens the shown
     * event.
     */
    private int footerWidth=-1;
    
    private static final boolean LOAD_FULL_EVENT = true;
    /**
     * Row and column range still to load with the single-request path; doNextRequest walks
     * requestFirstRow up to requestLastRow.
     */
    int requestFirstCol, requestLastRow, requestLastCol;
    /**
     * Queue of whole-month loads; the head stays in the list while its load runs and is removed by
     * doNextEventLoad(true) when it completes. Every access synchronizes on the list itself.
     */
    Vector<EventLoaderItem>	dayEventList = new Vector<EventLoaderItem>();
    // Counts the clears of dayEventList; a load started before the last clear is dropped.
    int queueClears;
    private final Runnable mCancelCallback;

    /**
     * NEVER marks header cells; NOT_LOADED is set on construction and by clearEvents; LOADED is
     * set by handleEvent and is required by hasEvents, while addEvent refuses new events once it
     * is set.
     */
    private static final byte EVENT_STATUS_NEVER = -1;
    private static final byte EVENT_STATUS_NOT_LOADED = 0;
    private static final byte EVENT_STATUS_LOADING = 1;
    private static final byte EVENT_STATUS_LOADED = 2;
    
	/**
	 * Half of the unscaled cell area, set in onLayout; multiplied by scale it gives the pixel
	 * shift subtracted from viewX and viewY in every screen-to-grid conversion.
	 */
	int	mCentreX, mCentreY;			// coords of centre of view
	private static final int TOUCH_MODE_DOWN = 1;
	  private static final int TOUCH_MODE_HSCROLL = 64; 
	    private static final int TOUCH_MODE_VSCROLL = 32; 
	    private static final int TOUCH_MODE_INITIAL_STATE = 0; 
	  private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
	  
	/**
	 * Starts with no permits; onDraw adds one only when none is available, so waitForDraw waits
	 * for the next frame rather than counting frames.
	 */
	private final Semaphore drawLock = new Semaphore(0);
	    
	int mViewHeight;
	int mViewWidth;
	int mSavedHeight, mSavedWidth;
	Calendar	mYear;		// 1 Jan of the displayed year
	Calendar	mTempYear;		// scratch calendar within the displayed year
	String mTimezone;
	boolean mShowTodayInCurrentTimezone;
	boolean mShowInOwnTimezone;
	int mTodayJulian;
	String mDeviceTimezone;
	private CalendarController 	mController;
	/**
	 * getRelative returns this value for every day of a non-current year, which makes all of its
	 * days past or all future in configureMonth.
	 */
	int ourYear;		// <0 = previous, ==0 this, >0 is future relative to today year
	/**
	 * Day of month and 1-based month of today, written by checkOurYear only for the current year
	 * and read only while ourYear is 0.
	 */
	int todayDay, todayMonth;

	private int deviceOrientation = -1;

	boolean	timeChanged = false, swiping = false;
	
	private boolean mRecalCenterHour = false;
	
    AllInOneActivity		parent;
    ViewSwitcher	mViewSwitcher;
    int			startOfWeek;
	/**
	 * With -2, cursorX + 1 and cursorY + 1 are -1, which matches no row or column, so no neighbour
	 * flags fire in the draw loops before a cursor exists.
	 */
	private static final int INVALID_POS = -2;
    /**
     * gridX is the width of the month-name column and gridY the height of the weekday header row,
     * both in pixels and outside the scrolling area.
     */
    int gridX, gridY;
    /**
     * Unscaled size of the area holding month rows; the scaled grid is displayWidth * scale by
     * displayHeight * scale.
     */
    int displayWidth, displayHeight;
    int saturday, sunday, monday;		// offsets 0..6
    int cursorX = INVALID_POS, cursorY = INVALID_POS;
    int cellWidth, cellHeight;			// pixel size of a cell
    int yTextOffset, yTextOffsetTop;
    /**
     * Indexed by row - 1 and filled by configureMonth: the column of each month's first day and
     * its day count, used for tap hit-tests, cursor limits and load clamping.
     */
    int[]	monthFirst = new int[12], monthDays = new int[12];
    boolean	showEvents, showWeekends;
    
    GestureDetector		mGestureDetector;
    private boolean		mStartingScroll = false;
    boolean		mTouchStartedInAlldayArea = true;
    boolean		mHandleActionUp = false;
    boolean		mScrolling = false;
    ScaleGestureDetector	mScaleGestureDetector;
    float		initialSpan;
    int[]		monthX;
    
    /**
     * Index into footerEvents of the event shown in the footer.
     */
    int footerPosition;
    
    private GestureImageViewTouchListener		gestureImageViewTouchListener;
    private GestureImageViewListener gestureImageViewListener;
    boolean		mOnFlingCalled = false;
    /**
     * The very list held by the cursor cell, assigned in addFooterInfo, so clearing that cell's
     * events also empties the footer.
     */
    ArrayList<SmallEvent> footerEvents;
    float		scaleBeforeG;
    int saveX, saveY;
    private final Rect mDestRect = new Rect();
    private final Rect mEventRect = new Rect();
    private final Rect mFootRect = new Rect();
	private Animator animator;
	float scale = 1;
	/**
	 * Replaced in the constructor by 21dp converted to pixels; onLayout subtracts it before
	 * dividing the height into rows.
	 */
	private static int FOOTER_HEIGHT = 84;
	String[]		weekdays;
	String[]	months;
	float px;
	/**
	 * -1 means no pending single-cell request range.
	 */
	int requestFirstRow = -1;
	/**
	 * Pan position reported by the gesture listener through setPosition; onLayout starts both at
	 * the centre, which puts the grid flush with the header and labels at scale 1.
	 */
	int viewX = 0, viewY = 0;
	int mStartX = 0, mStartY = 0;
	int eventRequests1 = 0;
	int eventRequests2 = 0;
	
	YearTimeSetter	timeSetter;
	private static String TAG = "xxx";
    private static boolean DEBUG = false;
    /**
     * Remaining pixel distance of the year-switch animation, read by ScrollInterpolator to cut the
     * animation once under a pixel remains.
     */
    private float mAnimationDistance = 0;

    private ScrollInterpolator mHScrollInterpolator;
    /**
     * Incremented for each GotoBroadcaster; only the broadcaster whose number is still current
     * sends GO_TO.
     */
    static private int sCounter = 0;
    Vector<FooterText> footerText;
    
    
	
	int cursorColour;
	int cursorTextColour;
	int eventColour;
	int monthTextColour;
	int eventTextColour;
	int allDayColour;
	int eventTodayColour;
	int todayColour;
	int fillerColour;
	int weekdayColour;
	int weekendTextColour;
	int monthColour;
	int eventWeekendColour, weekendColour;
	
    /**
     * Floor on the fling velocity in calculateDuration, so slow swipes still get a bounded
     * animation time.
     */
    private static final int MINIMUM_SNAP_VELOCITY = 2200;

	/**
	 * Indexed [row][column]; row 0 holds weekday letters and rows 1 to 12 hold filler and day
	 * squares.
	 */
	OneSquare[][]	cells = new OneSquare[NUM_ROWS][NUM_SQUARES];
	StringBuilder	mStringBuilder;
	Formatter		mFormatter;

	Paint textPaint, smallTextPaint;
	Paint backPaint, linePaint, laterPaint, weekendLinePaint, cursorLinePaint, fillerPaint;

	/**
	 * Converts size from dp through the display density and, as a side effect, leaves px holding
	 * the pixel size of one dp.
	 */
	private Paint getTextPaint(int size, boolean bold)
	{
		Paint paint = new Paint();
		px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		paint.setTextSize(px*size);
		if (bold)
			paint.setTypeface(CalendarApplication.getBoldTypeface());
		else
			paint.setTypeface(CalendarApplication.getTypeface());
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	
	/**
	 * Order matters here: colours must exist before setDaysList and addMonths copy them into
	 * squares, startOfWeek before the weekday offsets, px before the paints, and addMonths before
	 * setCursorTime, which reads monthFirst.
	 */
	YearViewPsionGrid(Activity context, long time, CalendarController controller, EventLoader eventLoader, String timeZone, YearTimeSetter	ts, ViewSwitcher vs)
	{
		super(context);
		mCancelCallback = new Runnable() {
			@Override
			public void run()
			{
				handleCancel();
			}
		};
		parent = (AllInOneActivity)context;
		timeSetter = ts;
		mViewSwitcher = vs;
		startOfWeek = Utils.getFirstDayOfWeek(context);
		mEventLoader = eventLoader;
		mTimezone = timeZone;
		mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(context);

	    mShowInOwnTimezone = Utils.getShowInOwnTimezone(context);
	    // Uses mTimezone, so it must follow the assignment above.
	    mTodayJulian = getDay(System.currentTimeMillis());
	    mDeviceTimezone = Time.getCurrentTimezone();
	    
		mController = controller;
		DateFormatSymbols ds = new DateFormatSymbols();
		weekdays = ds.getShortWeekdays();
		months = ds.getShortMonths();
		for (int i = 0; i < months.length; i++)
			months[i] = months[i].toUpperCase();
		showEvents = Utils.getYearEvents(context);
		showWeekends = Utils.getYearWeekends(context);
		// At construction scale is 1, so this reports a zoom of 0 percent.
		sendScale();
		mHScrollInterpolator = new ScrollInterpolator();
		footerText = new Vector<FooterText>();
		
		String themes = Utils.getTheme(context);
		if (themes.equals("dark"))
		{
			loadBitmaps(true);
			
			cursorColour = context.getResources().getColor(R.color.psion_year_cursor_dark);
			cursorTextColour = context.getResources().getColor(R.color.psion_year_cursor_text);
			eventColour = context.getResources().getColor(R.color.year_event_dark);
			monthTextColour = context.getResources().getColor(R.color.psion_month_text_dark);
			eventTextColour = context.getResources().getColor(R.color.psion_month_text_light);
			allDayColour = context.getResources().getColor(R.color.psion_year_allday);
			eventTodayColour = context.getResources().getColor(R.color.year_today_event);
			todayColour = context.getResources().getColor(R.color.year_today);
			fillerColour = context.getResources().getColor(R.color.psion_year_filler);
			weekdayColour = context.getResources().getColor(R.color.psion_weekday_colour);
			weekendTextColour = context.getResources().getColor(R.color.psion_weekend_text);
			monthColour = context.getResources().getColor(R.color.psion_year_month_back);
			if (showWeekends)
			{
				eventWeekendColour = context.getResources().getColor(R.color.psion_weekend_event_dark);
				weekendColour = context.getResources().getColor(R.color.psion_weekend_colour);
			}
			else
			{
				// With weekend shading off, weekend cells take the weekday colours so they look
				// like any other day.
				eventWeekendColour = eventColour;
				weekendColour = weekdayColour;
			}
		}
		else
		{
			loadBitmaps(false);

			cursorColour = context.getResources().getColor(R.color.psion_year_cursor_light);
			cursorTextColour = context.getResources().getColor(R.color.psion_year_cursor_text);
			monthTextColour = context.getResources().getColor(R.color.psion_month_text_light);
			eventTextColour = context.getResources().getColor(R.color.psion_month_text_dark);
			eventColour = context.getResources().getColor(R.color.year_event_light);
			allDayColour = context.getResources().getColor(R.color.psion_year_allday);
			eventTodayColour = context.getResources().getColor(R.color.year_today_event);
			todayColour = context.getResources().getColor(R.color.year_today);
			fillerColour = context.getResources().getColor(R.color.psion_year_filler);
			weekdayColour = context.getResources().getColor(R.color.psion_weekday_colour);
			weekendTextColour = context.getResources().getColor(R.color.psion_weekend_text);
			monthColour = context.getResources().getColor(R.color.psion_year_month_back);
			if (showWeekends)
			{
				eventWeekendColour = context.getResources().getColor(R.color.psion_weekend_event_light);
				weekendColour = context.getResources().getColor(R.color.psion_weekend_colour);
			}
			else
			{
				eventWeekendColour = eventColour;
				weekendColour = weekdayColour;
			}
		}
		// No cursor exists until setCursorTime at the end of the constructor places one.
		cursorX = INVALID_POS;
		cursorY = INVALID_POS;
		Log("Cursor is at "+cursorX+" "+cursorY);
		mStringBuilder= new StringBuilder(50);
		mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
		mYear = Calendar.getInstance();
		mYear.setTimeInMillis(time);
		// Only month and day are reset, so mYear keeps the time of day of time; later month
		// arithmetic keeps that time too.
		mYear.set(Calendar.MONTH, Calendar.JANUARY);
		mYear.set(Calendar.DAY_OF_MONTH, 1);
		
		mTempYear = Calendar.getInstance();
		mTempYear.setTimeInMillis(time);
		mTempYear.set(Calendar.MONTH, Calendar.JANUARY);
		mTempYear.set(Calendar.DAY_OF_MONTH, 1);
		checkOurYear();
		
		Resources r = getResources();

		px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
		textPaint = getTextPaint(12, false);
		smallTextPaint = getTextPaint(8, true);
		FOOTER_HEIGHT = (int)(21 * px);	// 21dp
		int wColour, vColour, lColour, fColour, clColour;
		if (themes.equals("dark"))
		{
			wColour = r.getColor(R.color.psion_year_weekend_border_dark);
			vColour = r.getColor(R.color.psion_year_border_dark);
			lColour = r.getColor(R.color.psion_year_border_dark_later);
			fColour = r.getColor(R.color.psion_year_border_filler_dark);
			clColour = r.getColor(R.color.psion_year_cursor_line_dark);
		}
		else
		{
			wColour = r.getColor(R.color.psion_year_weekend_border_light);
			fColour = r.getColor(R.color.psion_year_border_filler_light);
			vColour = r.getColor(R.color.psion_year_border_light);
			lColour = r.getColor(R.color.psion_year_border_light_later);
			clColour = r.getColor(R.color.psion_year_cursor_line_light);
		}
		
        linePaint = new Paint();
        linePaint.setColor(vColour);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(px);
        linePaint.setAntiAlias(true);

        laterPaint = new Paint();
        laterPaint.setColor(lColour);
        laterPaint.setStyle(Paint.Style.STROKE);
        laterPaint.setStrokeWidth(px);
        laterPaint.setAntiAlias(true);

        weekendLinePaint = new Paint();
        weekendLinePaint.setColor(wColour);
        weekendLinePaint.setStyle(Paint.Style.STROKE);
        weekendLinePaint.setStrokeWidth(px);
        weekendLinePaint.setAntiAlias(true);
        
        cursorLinePaint = new Paint();
        cursorLinePaint.setColor(clColour);
        cursorLinePaint.setStyle(Paint.Style.STROKE);
        cursorLinePaint.setStrokeWidth(px);
        cursorLinePaint.setAntiAlias(true);
        
        fillerPaint = new Paint();
        fillerPaint.setColor(fColour);
        fillerPaint.setStyle(Paint.Style.STROKE);
        fillerPaint.setStrokeWidth(px);
        fillerPaint.setAntiAlias(true);
        
        backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        
        // Month names are right-aligned in a column as wide as the widest name plus 6dp.
        gridX = (int)(measureMonths(months, textPaint) + 6 * px);
        // Column offsets within a week for each day. With startOfWeek 1, column 0 holds the day
        // after Sunday, so sunday = -1 + 7 = 6, saturday = 5 and monday = 0. Sunday's offset is
        // always one after Saturday's, modulo 7.
        sunday = 0 - startOfWeek;
        if (sunday < 0)
        	sunday += 7;
        saturday = 6 - startOfWeek;
        monday = 1 - startOfWeek;
        if (monday < 0)
        	monday += 7;
        Log("Saturday is "+saturday+" Sunday ");
		// Row 0 first, then the twelve month rows; both only create squares, and setup measures
		// their text once sizes are known.
		setDaysList();
		addMonths();
		
		Log("Actitivity is "+context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		// Needs monthFirst filled by addMonths to turn the date into a column.
		setCursorTime(time, false);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		backPaint.setColor(0xffffff00);
		int centrex, centrey;
		// At scale 1 viewX equals mCentreX, so tx = gridX and the grid starts right after the
		// month names; zooming to 2 with an unchanged viewX moves the origin left by mCentreX.
		centrex = (int)(mCentreX * scale);
		centrey = (int)(mCentreY * scale);
		int tx = viewX - centrex + gridX;
		int ty = viewY - centrey + gridY;
		// Draw order matters. First the month labels and header, then the clipped day cells, then
		// the weekend lines and the footer on top, and finally drawCursorBorders repaints cursor and "later"
		// borders so nothing covers them.
		drawHeader(canvas, tx, ty);
		canvas.save();
		
		Rect dest = mDestRect;
		dest.top = gridY;
		dest.bottom = gridY + displayHeight;
		dest.left = gridX;
		dest.right = gridX + displayWidth;
		// Cells are clipped to the scrolling area so they never paint over the header row, month
		// names or footer.
		canvas.clipRect(dest);
	
		canvas.translate(tx, ty);
		canvas.getClipBounds();
		
		drawCells(canvas);
		
		canvas.restore();
		// One week of columns; weekend lines repeat at this interval.
		int incer = cellWidth * 7;
		drawWeekendLine(canvas, saturday, tx, incer);
		drawWeekendLine(canvas, sunday, tx, incer);
		drawWeekendLine(canvas, monday, tx, incer);
		// Starting one week to the left lets a weekend pair cut by the left edge still get its top
		// and bottom lines.
		drawWeekendHorizontalLines(canvas, saturday-7, tx, incer);
		drawFooter(canvas);
		canvas.save();
		canvas.clipRect(dest);
	
		canvas.translate(tx, ty);
		
		drawCursorBorders(canvas);
		
		canvas.restore();
		// Wakes a waitForDraw caller once this frame is complete.
		if (drawLock.availablePermits()<=0)
			drawLock.release();
	}

	/**
	 * Draws a full-height vertical line at the left edge of the given weekday column in every
	 * week; called for Saturday, Sunday and Monday, giving the left, middle and right edges of
	 * each weekend pair.
	 */
	private void drawWeekendLine(Canvas c, int day, int tx, int incer)
	{
		int x = cellWidth * day + tx;
		int maxX = displayWidth + gridX;
		do
		{
			if (x >= gridX)
				c.drawLine(x, 0, x, mSavedHeight, weekendLinePaint);
			x += incer;
		} while (x <= maxX);
	}

	/**
	 * Draws top and bottom lines across each two-cell weekend pair, clipped horizontally to the
	 * cell area; pairs lying wholly left of it are skipped.
	 */
	private void drawWeekendHorizontalLines(Canvas c, int day, int tx, int incer)
	{
		int x = cellWidth * day + tx;
		int maxX = displayWidth + gridX;
		int w = cellWidth * 2;
		do
		{
			int clippedX = x, clippedRight = x + w;
			if (clippedX < gridX)
				clippedX = gridX;
			if (clippedRight > maxX)
				clippedRight = maxX;
			if (clippedRight >= gridX)
			{
				c.drawLine(clippedX, 0, clippedRight, 0, weekendLinePaint);
				c.drawLine(clippedX, mSavedHeight, clippedRight, mSavedHeight, weekendLinePaint);
			}
			x += incer;
		} while (x < maxX);
	}

	/**
	 * Only records the view size; setup later overwrites both fields with the scaled grid size.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		mViewWidth = width;
		mViewHeight = height;
	}
	
	/**
	 * Returns the widest name in pixels, or -1 for a null array, and fills monthX with each name's
	 * right-alignment offset, e.g. widths 30 and 24 give offsets 0 and 6.
	 */
	int measureMonths(String[] months, Paint p)
	{
		int	maxw = -1;
		if (months != null)
		{
			monthX = new int[months.length];
			int i, w;
			for (i = 0; i < months.length; i++)
			{
				w = (int)p.measureText(months[i]);
				monthX[i] = w;
				if (w > maxw)
					maxw = w;
			}
			for (i = 0; i < monthX.length; i++)
				monthX[i] = maxw - monthX[i];
		}
		return maxw;
	}
	
	private void Log(String message)
	{
		Logger.LogMessage(Logger.INFO1, message);
	}
	
	/**
	 * Returns the first letter of the short weekday name for a Calendar weekday constant, or a
	 * space outside the array.
	 */
	private char dayOfWeek(int day)
	{
		if (day >= 0 && day < weekdays.length)
			return weekdays[day].charAt(0);
		else
			return ' ';
	}

	/**
	 * Calendar.SATURDAY is 7 and Calendar.SUNDAY is 1.
	 */
	private boolean isWeekend(int d)
	{
		return (d == 7) || (d == 1);
	}

	void setDaysList()
	{
		// This is the row with the days e.g. S M T W..
		for (int i = 0; i < NUM_SQUARES; i++)
		{
			// With startOfWeek 1, column 0 gives (1 + 0) % 7 + 1 = 2, Calendar.MONDAY, and column
			// 6 gives 1, Sunday.
			int dow = (startOfWeek + i)%7 + 1;	// Calendar.SUNDAY=1
			char c = dayOfWeek(dow);
			
			int tc, bc;
			if (isWeekend(dow))
			{
				tc = weekendTextColour;
				bc = weekendColour;
			}
			else
			{
				tc = monthTextColour;
				bc = weekdayColour;
			}
			cells[0][i] = new OneSquare(""+c, tc, bc);
		}
	}
	
	/**
	 * Geometry is rebuilt only when the bounds change, and a new gesture listener is installed
	 * each time with the new unscaled sizes.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
		{
			deviceOrientation = getResources().getConfiguration().orientation;

			mSavedWidth = (right - left);
			mSavedHeight = (bottom - top);
			// Height minus the footer is rounded down to a multiple of 13 rows: 700 pixels with a
			// 63-pixel footer gives 637 / 13 = 49, so gridY is 49 and each month row is 49 at
			// scale 1.
			mSavedHeight = ((mSavedHeight - FOOTER_HEIGHT) / 13) * 13;
			// Want saved width to be grid X + (37 * n)
			mSavedWidth = ((mSavedWidth - gridX) / 37) * 37 + gridX;
			gridY = mSavedHeight / 13;
			yTextOffsetTop = (int)((gridY - textPaint.getFontSpacing())/2);

			displayWidth = mSavedWidth - gridX;
			displayHeight = mSavedHeight - gridY;
			mCentreX = displayWidth/2;
			mCentreY = displayHeight/2;
			viewX = mCentreX;
			viewY = mCentreY;
			setup();
			gestureImageViewTouchListener = new GestureImageViewTouchListener(this, displayWidth, displayHeight, this);
			gestureImageViewTouchListener.setMinScale(1f);
			gestureImageViewTouchListener.setMaxScale(MAX_SCALE);
			gestureImageViewTouchListener.setCanvasWidth(displayWidth);
			gestureImageViewTouchListener.setCanvasHeight(displayHeight);
			gestureImageViewTouchListener.setFitScaleHorizontal(1f);
			gestureImageViewTouchListener.setFitScaleVertical(1f);
			gestureImageViewTouchListener.setOnTapListener(this);
			// Every touch goes to the gesture listener, which calls back setScale, setPosition,
			// onTap, onLongPress and swipe.
			super.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureImageViewTouchListener.onTouch(v, event);
                }
            });
		}
	}
	
	/**
	 * Recomputes sizes for the current scale before asking for a redraw.
	 */
	private void scaleChanged()
	{
		setup();
		postInvalidate();
	}
	
	/**
	 * Derives cell sizes from the scaled area; maxEventLines counts title-and-time pairs that fit
	 * a cell, e.g. cellHeight 200 with 16-pixel spacing gives 200 / 32 = 6.
	 */
	private void setup()
	{
	    // compute dimensions
		mViewHeight = (int) (displayHeight * scale);
		mViewWidth = (int) (displayWidth * scale);
		
		cellHeight = mViewHeight / 12;
		maxEventLines = cellHeight / (int)(textPaint.getFontSpacing() * 2);
		yTextOffset = (int)((cellHeight - textPaint.getFontSpacing())/2);

		cellWidth = mViewWidth / 37;
		// Snaps the width to whole cells so 37 columns fill it exactly.
		mViewWidth = cellWidth * 37;
		// The day-of-week row is centred, the day rows use ns
		byte textSize = TEXT_SIZE_NORMAL_CENTRE, ns;
		// Below zoom 2 the small bold paint is used for day numbers; from 2 up the normal paint is
		// left-aligned with a 2dp inset.
		if (scale < 2)
			ns = TEXT_SIZE_SMALL;
		else
			ns = TEXT_SIZE_NORMAL_LEFT;
		for (int i = 0; i < NUM_ROWS; i++)
		{
			for (int j = 0; j < NUM_SQUARES; j++)
			{
				OneSquare s = cells[i][j];
				if (s != null)
					s.measureTx(cellWidth, textPaint, textSize);
			}
			textSize = ns;
		}
	}
	
	// row=1..12, firstDay=0..6 and numDays is how many days in the month
	// aboveFirst = the column of the first day of the month above, or -1 for the first month
	// aboveDays = number of days in above month
	// last is whether this is the last month
	private void configureMonth(int row, int firstDay, int numDays, int aboveFirst, int aboveDays, boolean last, boolean relay)
	{
		monthFirst[row - 1] = firstDay;
		monthDays[row - 1] = numDays;
		// For example firstDay 3 and 31 days gives lastDay 33, leaving columns 0 to 2 and 34 to 36
		// as filler.
		int lastDay = firstDay + numDays - 1;
		// Carries LEFT to the first filler after the month, so the month's right edge is drawn as
		// that filler's left line; when the last day is column 36 there is no such filler and the
		// day gets RIGHT itself.
		byte nextBorder = 0;	// left border for the square after the last day
		OneSquare day = null;
		for (int i = 0; i < NUM_SQUARES; i++)
		{
			if (relay)
				day = cells[row][i];
			int bg;
			// Filler squares before the first day and after the last.
			if (i < firstDay || i > lastDay)
			{
				int dow = i%7;
				if (dow == saturday || dow == sunday)
				{
					bg = weekendColour;
				}
				else
					bg = fillerColour;
				byte strike;
				// In a future year all filler uses later-day lines; in the current year only the
				// filler right after the month, from today's month on, gets a later-day left edge;
				// past rows keep plain lines.
				if (ourYear > 0)
				{
					if (i == lastDay+1)
						strike = AFTER_STRIKE_FIRST;
					else
						strike = AFTER_STRIKE;
				}
				else if (ourYear == 0 && row >= todayMonth && i == lastDay+1)
					strike = AFTER_STRIKE_FIRST;
				else
					strike = NO_STRIKE;
				// A filler gets TOP when the month above has a day in that column, closing the
				// bottom of that day; e.g. if the month above spans columns 2 to 30, a filler at
				// column 31 gets no top.
				byte border = getStandard(i, aboveFirst, aboveDays, nextBorder);
				if (relay)
					day.setInfo(border, bg, strike);
				else
					day = new OneSquare(border, bg, strike);
				nextBorder = 0;
			}
			else
			{
				// 1-31 or whatever day
				String text = null;
				byte border = DAY_BORDER;
				if (last)
					border |= BOTTOM;	// Bottom only has it for last
				if (i == lastDay)
				{
					text = getDayText(numDays);
					if (i == 36)
						border |= RIGHT;
					else
						nextBorder = LEFT;
				}
				else if (i == firstDay)
					text = getDayText(1);

				int dow = i%7;
				
				// Negative for past days, 0 for today and positive for later days; with today on
				// 15 March, 14 March gives -1 and 2 April gives 1.
				int rel = getRelative(i - firstDay + 1, row);		
				if (rel == 0)
				{
					Log("Setting today for "+(i - firstDay + 1)+","+row);
					bg = todayColour;
				}
				else if ((dow == saturday) || (dow == sunday))
				{
					bg = weekendColour;
				}
				else
					bg = weekdayColour;
				
				byte strike;
				// Past days get the diagonal strike; today and each month's first day draw a
				// later-day left edge; the other future days draw later-day top and bottom only.
				if (rel < 0)
					strike = STRIKE;
				else if (i == firstDay || rel == 0)
					strike = AFTER_STRIKE_FIRST;
				else
					strike = AFTER_STRIKE;
				
				// Number the first day of each week
				if (dow == 0)
				{
					// Overrides the first and last day labels, so a month starting in column 0
					// shows 01 from this branch.
					text = getDayText(i - firstDay + 1);
				}
			
				// Relaying reuses the existing square, and setInfo also clears its events so the
				// month is loaded afresh.
				if (relay)
					day.setInfo(text, monthTextColour, bg, border, strike);
				else
					day = new OneSquare(text, monthTextColour, bg, border, strike);
			}
			cells[row][i] = day;
		}
	}

	private String getDayText(int number)
	{
		if (number < 10)
			return "0" + number;
		else
			return "" + number;
	}

	/**
	 * Returns border with TOP added when column i lies within the month above, whose first column
	 * and day count are passed in.
	 */
	private byte getStandard(int i, int firstDay, int numDays, byte border)
	{
		if (i >= firstDay && i < firstDay + numDays)
		{
			border |= TOP;	// normal border above
		}
		return border;
	}

	/**
	 * Builds all twelve month rows from 1 January. Adding twelve months leaves mYear on 1 January
	 * of the next year, so the final step moves it back; loads are only queued here, not started.
	 */
	private void addMonths()
	{
		int lastFirst = -1, lastDays = -1;
		
		eventRequests1 = 12;
		for (int i = 0; i < 12; i++)
		{
			// For 1 January on a Thursday, DAY_OF_WEEK 5 minus 1 gives 4; with startOfWeek 1 the
			// month starts in column 3.
			int dayOfWeek = mYear.get(Calendar.DAY_OF_WEEK) - 1;	// Sunday = 0
			int soff, eoff;
			
			dayOfWeek -= startOfWeek;
			if (dayOfWeek < 0)
				dayOfWeek += 7;
			soff = 0 - startOfWeek;
			if (soff < 0)
				soff += 7;
			eoff = 6 - startOfWeek;
			long time = mYear.getTimeInMillis();
			int numDays = mYear.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			configureMonth(i+ 1, dayOfWeek, numDays, lastFirst, lastDays, i == 11, false);
			if (showEvents)
				requestEvents(time, i + 1, dayOfWeek, numDays);
			lastFirst = dayOfWeek;
			lastDays = numDays;
			mYear.add(Calendar.MONTH, 1);
		}
		mYear.add(Calendar.YEAR, -1);
	}

	int maxEventLines;
	/**
	 * Paints one month-row square: the cursor is filled in cursor colours; other squares get their
	 * background, their border lines in plain, later-day or cursor-neighbour paint, and a strike
	 * for past days without events; then events are drawn as a list, a count badge or an icon, or
	 * else the day number.
	 */
	private void drawSquare(Canvas c, OneSquare s, int x, int y, boolean cursor, boolean rightCursor, boolean belowCursor, boolean belowRightCursor)
	{
		int right = x + cellWidth - 1;
		int bottom = y + cellHeight - 1;
			
		int tc = s.textColour;
		
		if (cursor)
		{
			backPaint.setColor(cursorColour);
			c.drawRect(x,  y,  right + 1,  bottom + 1, backPaint);
			tc = cursorTextColour;
			c.drawRect(x,  y,  right + 1,  bottom + 1, cursorLinePaint);
		}
		else
		{
			// A background of 0 means nothing is filled.
			if (s.backColour != 0)
			{
				backPaint.setColor(s.backColour);
				c.drawRect(x,  y,  right + 1,  bottom + 1, backPaint);
			}
			if (s.border != 0)
			{
				if ((s.border&TOP) != 0)
				{
					if (belowCursor)
						c.drawLine(x, y, right, y, cursorLinePaint);
					else if (s.strike < AFTER_STRIKE)
						c.drawLine(x, y, right, y, linePaint);
					else
						c.drawLine(x, y, right, y, laterPaint);
				}
				if ((s.border&BOTTOM) != 0)
				{
					if (s.strike < AFTER_STRIKE)
						c.drawLine(x, bottom, right, bottom, linePaint);
					else
						c.drawLine(x, bottom, right, bottom, laterPaint);
				}
				if ((s.border&LEFT) != 0)
				{
					if (rightCursor)
						c.drawLine(x, y, x, bottom, cursorLinePaint);
					else if (s.strike != AFTER_STRIKE_FIRST)
						c.drawLine(x, y, x, bottom, linePaint);
					else
						c.drawLine(x, y, x, bottom, laterPaint);
				}
				else
					c.drawLine(x, y, x, bottom, fillerPaint);
				if ((s.border&RIGHT) != 0)
				{
					if (s.strike != AFTER_STRIKE_LAST)
						c.drawLine(right, y, right, bottom, linePaint);
					else
						c.drawLine(right, y, right, bottom, laterPaint);
				}
				if (belowRightCursor)
				{
					c.drawPoint(x, y, cursorLinePaint);
				}
			}
			else
				c.drawLine(x, y, x, bottom, fillerPaint);
			// The strike runs from the bottom-left to the top-right corner; days with events skip
			// it so the badge stays readable.
			if (s.strike == STRIKE && !s.hasEvents())
				c.drawLine(x, bottom, right, y, linePaint);
		}
		
		if (s.hasEvents())
		{
			// Zoomed in: list the events
			if (scale >= 4)
			{
				int	hpad = (int)(2 * px);
				int	vpad = (int)(2 * px);
				int tx = x + hpad;
				int ty = y + vpad;
				c.save();
				// (
				Rect dest = mEventRect;	// not mDestRect, which onDraw clips with again after this
				dest.top = ty;
				dest.bottom = y + cellHeight - vpad;
				dest.left = tx;
				dest.right = x + cellWidth - hpad;
				c.clipRect(dest);
				ty = (int)(ty - textPaint.ascent());
				int esize = s.events.size();
				if (esize > maxEventLines)
					esize = maxEventLines - 1;
				textPaint.setColor(tc);
				for (int j = 0; j < esize; j++)
				{
					SmallEvent se = s.events.get(j);
					c.drawText(se.title, tx, ty, textPaint);
					ty += (int)textPaint.getFontSpacing();
					c.drawText(se.time, tx, ty, textPaint);
					ty += (int)textPaint.getFontSpacing();
				}
				if (esize < s.events.size())
				{
					ty += (int)textPaint.getFontSpacing() / 2;
					String str = getMoreString(s.events.size() - esize);
					c.drawText(str, tx, ty, textPaint);
				}
				c.restore();
			}
			else
			{
				// Without an icon the event count is drawn centred on an inset coloured badge; on
				// the cursor the badge is left out and the count uses the cursor text colour.
				if (s.icon == NO_ICON)
				{
					backPaint.setColor(tc);
					textPaint.setColor(eventTextColour);
					
					if (s.strike == STRIKE)
					{
						// Past days are drawn at half opacity; both paints are set back to full
						// opacity after the badge or icon.
						textPaint.setAlpha(128);
						backPaint.setAlpha(128);
					}
					if (!cursor)
						c.drawRect(x + px * 2, y + px * 2, x + cellWidth - px * 2, y + cellHeight - px * 2, backPaint);
					else
						textPaint.setColor(tc);
					String text = Integer.toString(s.events.size());
					int tw = (int)textPaint.measureText(text);
					int tx = x + (cellWidth - tw) / 2;
					int ty = (int)(y - textPaint.ascent() + yTextOffset);
					c.drawText(text, tx, ty, textPaint);
				}
				else
				{
					if (s.strike == STRIKE)
					{
						textPaint.setAlpha(128);
						backPaint.setAlpha(128);
					}
					Bitmap b;
					if (s.icon == ICON_ANNIVERSARY)		b = ANNIVERSARY_ICON;
					else if (s.icon == ICON_HOLIDAY)	b = HOLIDAY_ICON;
					else								b = STAR_ICON;
					// Centres the bitmap in the cell.
					int bx = x + (cellWidth - b.getWidth()) / 2;
					int by = y + (cellHeight - b.getHeight()) / 2;
					c.drawBitmap(b, bx, by, textPaint);
				}
				textPaint.setAlpha(255);
				backPaint.setAlpha(255);		
			}
		}
		else if (s.text != null)
		{
			// Left-aligned day numbers reuse s.tx as the vertical offset too, so the number sits
			// the same inset from the top and the left.
			if (s.textSize != TEXT_SIZE_SMALL)
			{
				textPaint.setColor(tc);
				int tx, ty;
				if (s.textSize == TEXT_SIZE_NORMAL_CENTRE)
				{
					tx = s.tx + x;
					ty = (int)(y - textPaint.ascent() + yTextOffset);
				}
				else
				{
					tx = s.tx + x;
					ty = (int)(y - textPaint.ascent() + s.tx);
				}
				c.drawText(s.text, tx, ty, textPaint);
			}
			else
			{
				smallTextPaint.setColor(tc);
				int tx = s.tx + x;
				int ty = (int)(y - smallTextPaint.ascent() + px);
				c.drawText(s.text, tx, ty, smallTextPaint);
			}
		}
	}
	
	/**
	 * Second pass run after weekend lines and the footer: repaints only cursor and later-day edges
	 * so those lines stay on top. The cursor's right and bottom edges come from the neighbours'
	 * left and top lines, with a single point at the lower-right corner.
	 */
	private void drawSquareBorders(Canvas c, OneSquare s, int x, int y, boolean cursor, boolean rightCursor, boolean belowCursor, boolean belowRightCursor)
	{
		int right = x + cellWidth - 1;
		int bottom = y + cellHeight - 1;
			
		int tc = s.textColour;
		
		if (s.border != 0)
		{
			if ((s.border&TOP) != 0)
			{
				if (belowCursor || cursor)
					c.drawLine(x, y, right, y, cursorLinePaint);
				else if (s.strike >= AFTER_STRIKE)
					c.drawLine(x, y, right, y, laterPaint);
			}
			if ((s.border&BOTTOM) != 0)
			{
				if (s.strike >= AFTER_STRIKE)
					c.drawLine(x, bottom, right, bottom, laterPaint);
			}
			if (rightCursor || cursor)
				c.drawLine(x, y, x, bottom, cursorLinePaint);
			else if ((s.border&LEFT) != 0 && s.strike == AFTER_STRIKE_FIRST)
				c.drawLine(x, y, x, bottom, laterPaint);
			if ((s.border&RIGHT) != 0 && s.strike == AFTER_STRIKE_LAST)
				c.drawLine(right, y, right, bottom, laterPaint);
			if (belowRightCursor)
			{
				c.drawPoint(x, y, cursorLinePaint);
			}
		}
	}

	/**
	 * Header squares use the header row height gridY and the header text offset yTextOffsetTop
	 * instead of the cell sizes.
	 */
	private void drawHeaderSquare(Canvas c, OneSquare s, int x, int y)
	{
		int right = x + cellWidth - 1;
		int bottom = y + gridY - 1;
		if (s.backColour != 0)
		{
			backPaint.setColor(s.backColour);
			c.drawRect(x,  y,  right + 1,  bottom + 1, backPaint);
		}
		if (s.border != 0)
		{
			if ((s.border&TOP) != 0)
			{
					c.drawLine(x, y, right, y, linePaint);
			}
			if ((s.border&BOTTOM) != 0)
			{
					c.drawLine(x, bottom, right, bottom, linePaint);
			}
			if ((s.border&LEFT) != 0)
			{
					c.drawLine(x, y, x, bottom, linePaint);
			}
			if ((s.border&RIGHT) != 0)
			{
					c.drawLine(right, y, right, bottom, linePaint);
			}
		}
		if (s.text != null)
		{
			textPaint.setColor(s.textColour);
			int tx = s.tx + x;
			int ty = (int)(y - textPaint.ascent() + yTextOffsetTop);
			c.drawText(s.text, tx, ty, textPaint);
		}
	}
	
	/**
	 * Draws month names shifted only by ty, so they follow vertical panning, then the weekday row
	 * shifted only by tx, so it follows horizontal panning; each part has its own clip.
	 */
	private void drawHeader(Canvas c, int tx, int ty)
	{
		c.save();
        Rect dest = mDestRect;
        dest.top = gridY;
        dest.bottom = gridY + displayHeight;
        dest.left = 0;
        dest.right = displayWidth;
        c.clipRect(dest);
		if (months != null)
		{
			backPaint.setColor(monthColour);
			c.drawRect(0, gridY, gridX, displayHeight + gridY, backPaint);
			int y = (int)(yTextOffset - textPaint.ascent()) + ty;
			
			textPaint.setColor(monthTextColour);
			for (int i = 0; i < months.length; i++)
			{
				c.drawText(months[i], monthX[i], y, textPaint);
				y += cellHeight;
			}
		}
		c.restore();
		int y = 0;
		c.save();
        dest.top = 0;
        dest.bottom = displayHeight;
        dest.left = gridX;
        dest.right = displayWidth + gridX;
        c.clipRect(dest);
		// Line along the bottom of the weekday row, across the scaled grid width.
		c.drawLine(tx, gridY, mViewWidth + tx, gridY, fillerPaint);
		int x = tx;
		for (int j = 0; j < NUM_SQUARES; j++)
		{
			drawHeaderSquare(c, cells[0][j], x, y);
			x += cellWidth;
		}
		c.restore();
	}

	private void drawCells(Canvas c)
	{
		int y = 0;
		// Starts at row 1. Row 0 is drawn in drawHeader outside the scrolling area, so it stays
		// pinned while scrolling vertically.
		for (int i = 1; i < NUM_ROWS; i++)
		{
			int x = 0;
			for (int j = 0; j < NUM_SQUARES; j++)
			{
				// rightCursor marks the square whose left edge is the cursor's right edge,
				// belowCursor the square whose top is the cursor's bottom, and belowRightCursor
				// the square touching the cursor's lower-right corner.
				boolean cursor;
				cursor = (i == cursorY && j == cursorX);
				boolean rightCursor;
				rightCursor = (i == cursorY && j == cursorX + 1);
				boolean belowCursor;
				belowCursor = (i == cursorY + 1 && j == cursorX);
				boolean belowRightCursor;
				belowRightCursor = (i == cursorY + 1 && j == cursorX + 1);
				
				drawSquare(c, cells[i][j], x, y, cursor, rightCursor, belowCursor, belowRightCursor);
				x += cellWidth;
			}
			y += cellHeight;
		}
	}
	
	/**
	 * Same neighbour flags as drawCells, for the border-only pass in drawSquareBorders.
	 */
	private void drawCursorBorders(Canvas c)
	{
		int y = 0;
		for (int i = 1; i < NUM_ROWS; i++)
		{
			int x = 0;
			for (int j = 0; j < NUM_SQUARES; j++)
			{
				boolean cursor;
				cursor = (i == cursorY && j == cursorX);
				boolean rightCursor;
				rightCursor = (i == cursorY && j == cursorX + 1);
				boolean belowCursor;
				belowCursor = (i == cursorY + 1 && j == cursorX);
				boolean belowRightCursor;
				belowRightCursor = (i == cursorY + 1 && j == cursorX + 1);

				drawSquareBorders(c, cells[i][j], x, y, cursor, rightCursor, belowCursor, belowRightCursor);
				x += cellWidth;
			}
			y += cellHeight;
		}
	}
	
	/**
	 * Asks the loader only which of a month's days have events, then tints those day squares with
	 * today, weekend or ordinary event colours; eventDays is indexed by day of month minus one.
	 */
	private void requestEventsSmall(long time, final int row, final int firstDay, final int numdays)
	{
		final boolean[] eventDays = new boolean[numdays];
		Time t = new Time(mTimezone);
		t.set(time);
		// Julian day of the month's first day in mTimezone, the start the loader counts numdays
		// from.
		final int firstJulianDay = Time.getJulianDay(time, t.gmtoff);
		if (mEventLoader != null)
			mEventLoader.loadEventDaysInBackground(
				firstJulianDay, 
				numdays,
				eventDays,
				new Runnable() {
					public void run()
					{
						for (int i = 0; i < numdays; i++)
						{
							if (eventDays[i])
							{
								OneSquare d = cells[row][firstDay + i];
								if (isToday(i + 1, row))
									d.setBackColour(eventTodayColour);
								else if (isWeekendColumn(firstDay + i))
									d.setBackColour(eventWeekendColour);
								else
									d.setBackColour(eventColour);
							}
						}
						checkForInvalidateShort();
					}
				});
	}
	
	/**
	 * True when column i falls on the Saturday or Sunday offset.
	 */
	private boolean isWeekendColumn(int i)
	{
		int day = i%7;
		return (day == saturday) || (day == sunday);
	}
	
	/**
	 * Rebuilds the grid in place for the year of time: preference changes are reread, the load
	 * queue is emptied and queueClears bumped first so completions from the previous year are
	 * ignored, squares are reused with relay set, and the fresh queue is started.
	 */
	public void relay(long time)
	{
		Context c = getContext();
		showEvents = Utils.getYearEvents(c);
		showWeekends = Utils.getYearWeekends(c);
		synchronized (dayEventList)
		{
			dayEventList.clear();
			queueClears++;
		}
		// Fix up weekend event colour
		if (showWeekends)
		{
			String theme = Utils.getTheme(c);
			if (theme.equals("dark"))
			{
				eventWeekendColour = c.getResources().getColor(R.color.psion_weekend_event_dark);
				weekendColour = c.getResources().getColor(R.color.psion_weekend_colour);
			}
			else
			{
				eventWeekendColour = c.getResources().getColor(R.color.psion_weekend_event_light);
				weekendColour = c.getResources().getColor(R.color.psion_weekend_colour);				
			}
		}
		else
		{
			eventWeekendColour = eventColour;
			weekendColour = weekdayColour;
		}
		// As in the constructor, the month loop below starts at 1 January of the year of time.
		mYear.setTimeInMillis(time);
		mYear.set(Calendar.MONTH, Calendar.JANUARY);
		mYear.set(Calendar.DAY_OF_MONTH, 1);
		mTempYear.setTimeInMillis(time);
		// Must follow resetting mYear, because it compares mYear's year with today's.
		checkOurYear();
		
		int lastFirst = -1, lastDays = -1;
		eventRequests1 = 12;
		for (int i = 0; i < 12; i++)
		{
			int dayOfWeek = mYear.get(Calendar.DAY_OF_WEEK) - 1;	// Sunday = 0
			int soff, eoff;
			
			dayOfWeek -= startOfWeek;
			if (dayOfWeek < 0)
				dayOfWeek += 7;
			soff = 0 - startOfWeek;
			if (soff < 0)
				soff += 7;
			eoff = 6 - startOfWeek;
			long timeInMillis = mYear.getTimeInMillis();
			int numDays = mYear.getActualMaximum(Calendar.DAY_OF_MONTH);
			configureMonth(i+ 1, dayOfWeek, numDays, lastFirst, lastDays, i == 11, true);
			if (showEvents)
				requestEvents(timeInMillis, i + 1, dayOfWeek, numDays);
			lastFirst = dayOfWeek;
			lastDays = numDays;
			mYear.add(Calendar.MONTH, 1);
		}
		loadEvents(2);
		mYear.add(Calendar.YEAR, -1);
	}
	
	/**
	 * Sets ourYear to -1, 0 or 1 for a past, current or future year; todayDay and todayMonth are
	 * updated only for the current year.
	 */
	private void checkOurYear()
	{
		int y = mYear.get(Calendar.YEAR);
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(System.currentTimeMillis());
		int ty = tmp.get(Calendar.YEAR);
		if (ty == y)
		{
			ourYear = 0;
			todayDay = tmp.get(Calendar.DAY_OF_MONTH);
			todayMonth = tmp.get(Calendar.MONTH) + 1;
			Log("Today is "+todayDay+"/"+todayMonth);
		}
		else if (ty > y)
			ourYear = -1;
		else
			ourYear = 1;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		Log("Scale end");
	}
	
	/**
	 * Returns true if onDraw released a permit within delay milliseconds.
	 */
	@Override
	public boolean waitForDraw(int delay) throws InterruptedException
	{
		return drawLock.tryAcquire(delay, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public int getDeviceOrientation()
	{
		return deviceOrientation;
	}
	
	@Override
	public boolean isLandscape()
	{
		return true;
	}
	
	@Override
	public float getScale()
	{
		return scale;
	}
	
	/**
	 * The zoom percentage is sent only on a real change, but sizes are recomputed on every call.
	 */
	@Override
	public void setScale(float s)
	{
		if (scale != s)
		{
			scale = s;
			sendScale();
		}
		scaleChanged();
		loadDetailedEvents();
	}
	
	private void sendScale()
	{
		// Zoom as a percentage of the 1..MAX_SCALE range
		int percent = (int)((scale - 1) * 100)/ 7;
		mController.sendEvent(this, 4096L, null, null, -1,
	            0, percent, null, null); 
	}
	
	@Override
	public void redraw()
	{
		postInvalidate();
	}
	
	@Override
	public int getImageWidth()
	{
		return displayWidth;
	}
	
	@Override
	public int getImageHeight()
	{
		return displayHeight;
	}
	
	@Override
	public int getScaledWidth()
	{
		return Math.round(getImageWidth() * getScale());
	}
	
	@Override
	public int getScaledHeight()
	{
		return Math.round(getImageHeight() * getScale());
	}
	
	@Override
	public int getCenterX()
	{
		return mCentreX;
	}
	
	@Override
	public int getCenterY()
	{
		return mCentreY;
	}
	
	@Override
	public float getImageX()
	{
		return viewX;
	}
	
	@Override
	public float getImageY()
	{
		return viewY;
	}
	
	/**
	 * Called by the gesture listener while panning; onDraw and the hit-tests read these on their
	 * next use.
	 */
	@Override
	public void setPosition(float x, float y)
	{
		viewX = (int)x;
		viewY = (int)y;
		loadDetailedEvents();
	}
	
	/**
	 * A new Animator is created and started on each attach and finished in onDetachedFromWindow.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		animator = new Animator(this, "YearViewPsionGrid");
		animator.start();
		super.onAttachedToWindow();
	}
	
	/**
	 * At scale 1 there is nothing to pan, so a fling more than three times as fast horizontally as
	 * vertically switches year instead; e.g. velocities 3000 and 500 give 6 and a leftward fling
	 * moves forward. A zero vertical speed is made 1 to avoid division by zero.
	 */
	@Override
	public void animationStart(Animation animation)
	{
		if (animation instanceof FlingAnimation)
		{
			if (scale == 1.0f)
			{
				FlingAnimation fl = (FlingAnimation)animation;
				int vx = (int)Math.abs(fl.velocityX);
				int vy = (int)Math.abs(fl.velocityY);
				if (vy == 0)
					vy = 1;
				int flt = vx/vy;
				if (flt > 3)	// mostly horizontal fling
					swipe(fl.velocityX < 0);
				Log("got fling "+fl.velocityX+" "+fl.velocityY+" scale="+scale);
			}
		}
		if (animator != null)
			animator.play(animation);
	}
	
	@Override
	public void animationStop()
	{
		if (animator != null)
			animator.cancel();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (animator != null)
			animator.finish();
		super.onDetachedFromWindow();
	}
	
	@Override
	public GestureImageViewListener getGestureImageViewListener()
	{
		return gestureImageViewListener;
	}
	
	public void setGestureImageViewListener(GestureImageViewListener listener)
	{
		gestureImageViewListener = listener;
	}
	
	/**
	 * Inverse of the onDraw offset: the tap y minus the grid origin, divided by cellHeight, plus
	 * one because month rows start at 1.
	 */
	private int getRow(MotionEvent e)
	{
		int y = (int)e.getY();
		int centrey = (int)(mCentreY * scale);
		int ty = viewY - centrey + gridY;
		y -= ty;
		int row = y / cellHeight + 1;
		return row;
	}
	
	/**
	 * Same conversion for columns, which start at 0.
	 */
	private int getColumn(MotionEvent e)
	{
		int x = (int)e.getX();
		int centrex = (int)(mCentreX * scale);
		int tx = viewX - centrex + gridX;
		x -= tx;
		int col = x / cellWidth;
		return col;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		handleTap(e, true);
	}

	@Override
	public void onTap(MotionEvent e)
	{
		handleTap(e, false);
	}

	
	
	/**
	 * Maps a touch to a row and column with the same offset as onDraw. A short tap on a day moves
	 * the cursor there, loads its events and sends the date, and a tap in the footer is passed to
	 * handleFooterTap; then, for both kinds, a day under the touch either opens the long-press
	 * dialog or sets the controller time, which follows the time sent by sendCursorDate.
	 */
	private void handleTap(MotionEvent e, boolean longTap)
	{
		int ey = (int)e.getY();
		int ex = (int)e.getX();
		int centrex = (int)(mCentreX * scale);
		int centrey = (int)(mCentreY * scale);
		int tx = viewX - centrex + gridX;
		int ty = viewY - centrey + gridY;
		int y = ey - ty;
		int x = ex - tx;
		int row = y / cellHeight + 1;
		int col = x / cellWidth;
		if (ey >= gridY + displayHeight)
			row = NUM_ROWS;	// the footer band is fixed; the rows above it zoom and pan
		else if (ey < gridY || ex < gridX)
			row = 0;	// so are the weekday header and the month names
		
		if (!longTap)
		{
			// The cursor goes only to a day of the month, not to a filler cell around it.
			if (row >= 1 && row <= 12 && col >= monthFirst[row - 1]
					&& col < monthFirst[row - 1] + monthDays[row - 1])
			{
				cursorX = col;
				cursorY = row;
				handleCursorEvents(true);
				sendCursorDate();
			}
			else if (row > 12)	// footer
			{
				handleFooterTap(ex);
			}
		}
		if (row >= 1 && row <= 12)
		{
			if (col >= monthFirst[row - 1])
			{
				// mYear is borrowed to build the tapped date and always put back on 1 January
				// afterwards.
				long saveTime = mYear.getTimeInMillis();
				mYear.set(Calendar.MONTH, row - 1 + Calendar.JANUARY);
			
				int numDays = mYear.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Columns after the month's last day are ignored.
				if (col < monthFirst[row - 1] + numDays)
				{
					int day = col - monthFirst[row - 1] + 1;
					Log(" We are in "+day+" day of month "+row);
					mYear.set(Calendar.DAY_OF_MONTH, day);
					long time = mYear.getTimeInMillis();
				
					if (longTap)
						handleLongPress(time);
					else
						mController.setTime(time);
				}
				mYear.setTimeInMillis(saveTime);	// back to January
			}
		}
	}
	
	/**
	 * Gives day the hour and minute that time has in mTimezone, marks it as not all-day and
	 * normalizes it.
	 */
	private void setDayParameters(Time day, long time)
	{
		day.timezone = mTimezone;
		Time currTime = new Time(mTimezone);
		currTime.set(time);
		day.hour = currTime.hour;
		day.minute = currTime.minute;
		day.allDay = false;
		day.normalize(true);
	}
	
	/**
	 * Sends GO_TO for the day; timeChanged is raised only when the summary preference is off.
	 */
	private void showDay(long time)
	{
        final Activity a = (Activity) getContext();
        final Time day = new Time();
        day.set(time);
        setDayParameters(day, time);
        if (!Utils.getSummary(a))
        	timeChanged = true;
        mController.sendEvent(a, EventType.GO_TO, 
        		day, day, -1, -1, 5L, null, null);
}
	
	/**
	 * Add button from the day summary dialog creates an event at the given time.
	 */
	@Override
	public void buttonClicked(int id, long time)
	{
		if (id == R.id.add)
		{
			Activity a = (Activity) getContext();
			
			mController.sendEventRelatedEvent(a, EventType.CREATE_EVENT, -1, time,
		            0, 0, 0, -1); 
		}
	}

	@Override
	public void itemSelected(Event e, long time)
	{
		final Activity a = (Activity) getContext();
		mController.sendEventRelatedEvent(a, EventType.VIEW_EVENT, e, time);
	}

	/**
	 * Moves the controller one year forward or back and animates the ViewSwitcher to the next view
	 * set to that year. progress is the fraction already dragged: forward with 0 slides the new
	 * view in from 1.0 to 0 and the old one out from 0 to -1; backward mirrors these.
	 */
	private View switchViews(boolean forward, float xOffSet, float width, float velocity)
	{
		mAnimationDistance = width - xOffSet;
		if (DEBUG)
			Log.d(TAG, "switchViews(" + forward + ") O:" + xOffSet + " Dist:" + mAnimationDistance);

		float progress = Math.abs(xOffSet) / width;
		if (progress > 1.0f)
			progress = 1.0f;

		float inFromXValue, inToXValue;
		float outFromXValue, outToXValue;
		if (forward)
		{
			inFromXValue = 1.0f - progress;
			inToXValue = 0.0f;
			outFromXValue = -progress;
			outToXValue = -1.0f;
		}
		else
		{
			inFromXValue = progress - 1.0f;
			inToXValue = 0.0f;
			outFromXValue = progress;
			outToXValue = 1.0f;
		}

		Time start = new Time(mTimezone);
		start.set(mController.getTime());
		if (forward)
			start.year++;
		else
			start.year--;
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

		// Half the snap duration: with width 1000, xOffSet 0 and velocity 30, calculateDuration
		// returns 1680 ms, so each animation lasts 840 ms.
		long duration = calculateDuration(width - Math.abs(xOffSet), width, velocity) / 2;
		inAnimation.setDuration(duration);
		inAnimation.setInterpolator(mHScrollInterpolator);
		outAnimation.setInterpolator(mHScrollInterpolator);
		outAnimation.setDuration(duration);
		// Only the outgoing animation carries the listener that clears swiping and broadcasts the
		// new date.
		outAnimation.setAnimationListener(new GotoBroadcaster(start, end));
		mViewSwitcher.setInAnimation(inAnimation);
		mViewSwitcher.setOutAnimation(outAnimation);

		((YearBaseView)mViewSwitcher.getCurrentView()).cleanup();
		mViewSwitcher.showNext();
		YearBaseView view = (YearBaseView)mViewSwitcher.getCurrentView();
		view.setYear(start.toMillis(false));
		return view;
	}

	/**
	 * Called by ScrollInterpolator when under a pixel of travel remains, ending both switcher
	 * animations at once.
	 */
	private void cancelAnimation()
	{
		android.view.animation.Animation in = mViewSwitcher.getInAnimation();
		if (in != null)
		{
			// cancel() doesn't terminate cleanly.
			in.scaleCurrentDuration(0);
		}
		android.view.animation.Animation out = mViewSwitcher.getOutAnimation();
		if (out != null)
		{
			// cancel() doesn't terminate cleanly.
			out.scaleCurrentDuration(0);
		}
	}

	/**
	 * Snap time from distance and speed: delta 1000 of width 1000 gives a ratio of 1, an influence
	 * of about 0.233 and a distance of about 617; velocity is raised to 2200, 1000 * 617 / 2200
	 * rounds to 280, and 6 * 280 gives 1680 ms.
	 */
	private long calculateDuration(float delta, float width, float velocity)
	{
		float halfScreenSize = width / 2;
		float distanceRatio = delta / width;
		float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(distanceRatio);
		float distance = halfScreenSize + halfScreenSize * distanceInfluenceForSnapDuration;

		velocity = Math.max(MINIMUM_SNAP_VELOCITY, Math.abs(velocity));

		final long duration = 6 * Math.round(1000 * Math.abs(distance / velocity));

		if (DEBUG)
			Log.e(TAG, "halfScreenSize:" + halfScreenSize + " delta:" + delta
					+ " distanceRatio:" + distanceRatio + " distance:" + distance + " velocity:" + velocity
					+ " duration:" + duration + " distanceInfluenceForSnapDuration:"
					+ distanceInfluenceForSnapDuration);
		return duration;
	}

	/**
	 * Maps a ratio in 0..1 to about -0.23..0.23 through a sine centred on 0.5.
	 */
	private float distanceInfluenceForSnapDuration(float f)
	{
		f -= 0.5f; // center the values about 0.
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}

	/**
	 * One footer string with its colour and measured pixel width.
	 */
	private class FooterText
	{
		String text;
		int textColor;
		int tw;
		
		public FooterText(String text, int tc, int tw)
		{
			this.text = text;
			textColor = tc;
			this.tw = tw;
		}
	}
	
	public boolean timeChanged()
	{
		return timeChanged;
	}
	
	public void moveYear(boolean forward)
	{
	}
	
	@Override
	public void tick()
	{
		
	}
	
    /**
     * Quintic ease-out: t becomes (t - 1)^5 + 1, so t = 0.5 gives 0.96875; once (1 - t) times
     * mAnimationDistance drops under a pixel the animations are ended early.
     */
    private class ScrollInterpolator implements Interpolator {

        public ScrollInterpolator() {
        }

        public float getInterpolation(float t) {
            t -= 1.0f;
            t = t*t*t*t*t+1;

            if ((1 - t) * mAnimationDistance < 1) {
            	cancelAnimation();
            }
            return t;
        }
    }
    
    

	/**
	 * Starts a year switch unless one is in progress. swiping stays set until
	 * GotoBroadcaster.onAnimationEnd, or until a refused call finds both switcher animations
	 * ended; a refused call returns false. The switch is posted so it runs after the current input
	 * is handled.
	 */
	@Override
	public boolean swipe(final boolean dir)
	{
		boolean ret = true;

		byte in = -1, out = -1;
		android.view.animation.Animation aa = mViewSwitcher.getInAnimation();
		if (aa != null)
		{
			if (aa.hasEnded()) in = 1;
			else in = 0;
		}
		aa = mViewSwitcher.getOutAnimation();
		if (aa != null)
		{
			if (aa.hasEnded()) out = 1;
			else out = 0;
		}
		
		if (!swiping)
		{
			Log("Swiping "+dir);
			swiping = true;
			post(new Runnable()
			{
				@Override
				public void run()
				{
					switchViews(dir, 0, mSavedWidth, 30);
				}
			});
		}
		else
		{
			Log("** Can't swipe "+in+" "+out);
			if (in == 1 && out == 1)
				swiping = false;
			ret = false;
		}
		return ret;
	}
	
	private void loadDetailedEvents()
	{
	}
	
    /**
     * Loads the column range for one row per call; the completion calls back in here, so rows run
     * one after another until requestLastRow is done and requestFirstRow returns to -1.
     */
    private void doNextRequest()
    {
    	if (requestFirstRow != -1)
    	{
    		loadEvents(requestFirstRow, requestFirstCol, requestLastCol);
    		if (requestFirstRow == requestLastRow)
    			requestFirstRow = -1;
    		else
    			requestFirstRow++;
    	}
    }
    
    /**
     * Loads the events of part of one month row, clamped to its days: with February starting in
     * column 3 with 28 days, a request for columns 0 to 36 becomes 3 to 30 starting on day 1. Rows
     * outside 1 to 12 are ignored.
     */
    private void loadEvents(final int row, int colFirst, int colLast)
    {
    	if (row < 1 || row > 12)
    		return;
		int first = monthFirst[row - 1];
		if (colFirst < first)
			colFirst = first;
		
		mTempYear.set(Calendar.MONTH, row - 1 + Calendar.JANUARY);
	
		int numDays = mTempYear.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (colLast > first + numDays - 1)
			colLast = first + numDays - 1;
		
		int day = colFirst - first + 1;
		mTempYear.set(Calendar.DAY_OF_MONTH, day);
		long time = mTempYear.getTimeInMillis();
		numDays = colLast - colFirst + 1;
		
		{
			final ArrayList<Event> events= new ArrayList<Event>();
			Time t = new Time(mTimezone);
			t.set(time);
			final int firstJulianDay = Time.getJulianDay(time, t.gmtoff);
			final int colFirstF = colFirst;
			final int colLastF = colLast;
			if (mEventLoader != null)
				mEventLoader.loadEventsInBackground(
					numDays,
					events,
					firstJulianDay,
					new Runnable() {
						public void run()
						{
							handleEvent(row, colFirstF, colLastF, events, firstJulianDay);
							doNextRequest();
						}
					},
					mCancelCallback);
		}
    }
    
    private void handleCancel()
    {
    	Log.d("XXX", "Cancel called");
    }
    
	/**
	 * Fills a row's squares from a loaded event list, all-day events first. Each event covers the
	 * columns from its start to its end day relative to firstJulian, e.g. colFirst 3 with an event
	 * on firstJulian + 2 to + 4 fills columns 5 to 7; columns are clamped only to the grid's 0 to
	 * 36.
	 */
	private void handleEvent(int row, int colFirst, int colLast, ArrayList<Event> events, int firstJulian)
	{
		DaySummaryDialog.moveAllDayToStart(events);
        final Context context = getContext();

        int i;
		for (i = 0; i < events.size(); i++) {
		    Event eventH = events.get(i);
			int scol = colFirst + getDisplayDay(eventH, eventH.startDay, eventH.startDayInTimezone) - firstJulian;
			int ecol = colFirst + getDisplayDay(eventH, eventH.endDay, eventH.endDayInTimezone) - firstJulian;
			if (scol < 0)
				scol = 0;
			if (ecol >= cells[0].length)
				ecol = cells[0].length - 1;
			for (int jj=scol; jj<=ecol; ++jj) {
				// A failure logs and stops adding the remaining days of that event; other events
				// continue.
				try{
	    String time = getTime(eventH, context, firstJulian + jj - colFirst); 
			OneSquare d = cells[row][jj];
			// Days after an event's first are flagged so the entry goes right after the square's
			// all-day events; a repeated id or an already loaded square adds nothing.
			if (d.addEvent(eventH.title.toString(), time, eventH.id, eventH.allDay, eventH.isHoliday, eventH.startMillis, eventH.endMillis, jj != scol))
			{
			}
			if (eventH.isHoliday)
				d.hasHolidays = true;
			else if (eventH.isAnniversary)
				d.hasAnniv = true;
			}
			catch (Exception e){
				Logger.LogMessage(Logger.ERROR, "Threw exception "+e+" Adding "+eventH.title+" "+eventH.startDay+":"+eventH.endDay+" "+scol);
				break;
			}
			}
		}
		
		// Some squares we will have changed
		for (i = colFirst; i <= colLast; i++)
		{
			OneSquare d = cells[row][i];
			// Marking LOADED lets hasEvents show the list and stops further addEvent calls until
			// clearEvents resets the square.
			d.setEventStatus(EVENT_STATUS_LOADED);
			// A single holiday or anniversary event is shown as an icon; any other case keeps
			// NO_ICON and shows the count badge.
			if (d.events != null && d.events.size() == 1)
			{
				if (d.hasHolidays)
					d.icon = ICON_HOLIDAY;
				else if (d.hasAnniv)
					d.icon = ICON_ANNIVERSARY;
			}
		}
		checkForInvalidateLong();
		// If the loaded range covers the cursor, the footer is pointed at the cursor square's
		// fresh list.
		if (row == cursorY)
		{
			if (colFirst <= cursorX && colLast >= cursorX)
			{
				OneSquare s = cells[cursorY][cursorX];
				addFooterInfo(s);
			}
		}
	}
	
	/**
	 * Returns the footer and cell time text for one day of an event: the all-day label, the
	 * continuation label on days after its displayed start day, or the start time, shifted into
	 * another zone when showNormal asks for it.
	 */
	private String getTime(Event eventE, Context context, int julianDay)
	{
		int first = getDisplayDay(eventE, eventE.startDay, eventE.startDayInTimezone);
		
        String whenString;
        if (eventE.allDay) {
            whenString = context.getString(R.string.weekview_all_day_label);
        } else if (first != julianDay) {
            whenString = context.getString(R.string.weekview_overlap_day_label);
        } else {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            if (DateFormat.is24HourFormat(context)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
            mStringBuilder.setLength(0);
            int st = showNormal(eventE);
            if (st == 0)
            	whenString = Utils.formatDateRange(context, eventE.getStartMillis(), flags);
           	else
            {
            	long offset;
            	if (st == 2)
            		offset = Event.getTimeOffset(mDeviceTimezone, mTimezone);
            	else
            		offset = Event.getTimeOffset(eventE.timezone, mTimezone);
            	long time = eventE.getStartMillis() + offset;
            	whenString = Utils.formatDateRange(context, time, time, flags);
            }
        }
        return whenString;
		
	}
	/**
	 * Formats the "more events" string for count events hidden from a cell.
	 */
	String getMoreString(int count)
	{
		Context c = getContext();
		return c.getResources().getString(R.string.psion_year_more_event, count);
	}


	/**
	 * Rereads the timezone preferences and rebuilds the whole year under the queue lock, so no
	 * completion can run between clearing the queue and queuing the new months.
	 */
	public void eventsChanged()
	{
		mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(getContext());
		mShowInOwnTimezone = Utils.getShowInOwnTimezone(getContext());
		synchronized (dayEventList)
		{
			dayEventList.clear();
			queueClears++;
			eventChangeProper();
		}
	}

	/**
	 * Same month walk as relay for the year already in mYear, starting the queue once all twelve
	 * months are queued and leaving mYear back on 1 January.
	 */
	private void eventChangeProper()
	{
		int lastFirst = -1, lastDays = -1;
		Log("Events changed time is "+mYear.getTime());
		eventRequests1 = 12;
		for (int i = 0; i < 12; i++)
		{
			int dayOfWeek = mYear.get(Calendar.DAY_OF_WEEK) - 1;	// Sunday = 0
			int soff, eoff;
			
			dayOfWeek -= startOfWeek;
			if (dayOfWeek < 0)
				dayOfWeek += 7;
			soff = 0 - startOfWeek;
			if (soff < 0)
				soff += 7;
			eoff = 6 - startOfWeek;
			long time = mYear.getTimeInMillis();
			int numDays = mYear.getActualMaximum(Calendar.DAY_OF_MONTH);
			configureMonth(i+ 1, dayOfWeek, numDays, lastFirst, lastDays, i == 11, true);
			if (showEvents)
				requestEvents(time, i + 1, dayOfWeek, numDays);
			lastFirst = dayOfWeek;
			lastDays = numDays;
			mYear.add(Calendar.MONTH, 1);
		}
		loadEvents(3);
		mYear.add(Calendar.YEAR, -1);
	}
	
	/**
	 * Both paths coalesce redraws through the same timer.
	 */
	private void checkForInvalidateShort()
	{
		startPostInTimer();
	}
	
	private void checkForInvalidateLong()
	{
		startPostInTimer();
	}
	
	/**
	 * Timer fires on its own schedule, so the redraw is posted rather than invalidated directly.
	 */
	@Override
	public void oneShotCallback(int id)
	{
		if (id == POSTIN_ID)
			postInvalidate();
	}
	
	/**
	 * Each call restarts a 100 ms one-shot timer, so a burst of month loads ends in a single
	 * redraw about 100 ms after the last.
	 */
	private void startPostInTimer()
	{
		if (postTimer != null)
			postTimer.cancel();
		postTimer = new OneShotIdTimer(1000 / 10, this, POSTIN_ID);		
	}
	
    public void stopPostTimer()
    {
    	if (postTimer != null)
    		postTimer.cancel();
    	postTimer = null;
    }
	
    public void cleanUp()
    {
    	stopPostTimer();
    }
    
	/**
	 * Replaces the footer text list with one entry in the month text colour and requests a redraw.
	 */
	public void	setFooterText(String text)
	{
		footerText.clear();
		int tw = (int)textPaint.measureText(text);
		addFooterText(text, monthTextColour, tw);
		postInvalidate();
	}

	private void addFooterText(String text, int tc, int tw)
	{
		footerText.add(new FooterText(text, tc, tw));
	}

    /**
     * One grid square: a header letter, a filler, or a day with its label, colours, border bits,
     * strike style and, once loaded, its events and icon.
     */
    private class OneSquare
    {
    	byte border;
    	String	text;
    	int	textColour;
    	int	backColour;
    	int		tx;
    	byte textSize;
    	byte	eventStatus;
    	ArrayList<SmallEvent>	events;
    	boolean hasStars, hasHolidays, hasAnniv;
    	byte	strike;
    	byte	icon;
    	
    	public OneSquare(byte border, int bg, byte s)
    	{
    		this.border = border;
    		text = null;
			backColour = bg;
			eventStatus = EVENT_STATUS_NOT_LOADED;
			strike = s;
			icon = NO_ICON;
    	}
   		public OneSquare(String text, int textColour, int backColour)
    	{
   			border = 0;
    		this.text = text;
    		this.textColour = textColour;
    		this.backColour = backColour;
    		eventStatus = EVENT_STATUS_NEVER;
    		strike = 0;
    		icon = NO_ICON;
    	}

		public OneSquare(String text, int textColour, int backColour, byte border, byte s)
    	{
    		this.border = border;
			this.backColour = backColour;
			this.text = text;
			this.textColour = textColour;
			eventStatus = EVENT_STATUS_NOT_LOADED;
			strike = s;
			icon = NO_ICON;
		}
		
		/**
		 * Stores the text style and the text's x offset: centred text is placed in the middle of
		 * cw, other text gets (int)px * 2, so a density of 2.75 gives 4 pixels.
		 */
		public void measureTx(int cw, Paint p, byte ts)
		{
			textSize = ts;
			if (text != null)
			{
				if (ts == TEXT_SIZE_NORMAL_CENTRE)
				{
					int w = (int)p.measureText(text);
					tx = (cw - w)/2;
				}
				else
					tx = (int)px * 2;
			}
		}
		
		/**
		 * Clears the event list in place, so a footer sharing this list empties as well.
		 */
		public void clearEvents()
		{
			eventStatus = EVENT_STATUS_NOT_LOADED;
			hasAnniv = hasStars = hasHolidays = false;
			icon = NO_ICON;
			if (events != null)
				events.clear();
		}

		/**
		 * Adds an event unless the square is loaded or already has that id. Continuation days go
		 * right after the last all-day entry: [all-day A, timed B] plus a continuing C becomes [A,
		 * C, B]. Returns whether it was added.
		 */
		public boolean addEvent(String title, String time, long id, boolean allDay, boolean holiday, long start, long end, boolean notStartDay)
		{
			if (eventStatus != EVENT_STATUS_LOADED)
			{
				if (events == null)
					events = new ArrayList<SmallEvent>();
				int lastAllDay = -1;
				for (int i = 0; i < events.size(); i++)
				{
					SmallEvent se = events.get(i);
					if (se.id == id)
						return false;
					if (se.allDay)
						lastAllDay = i;
				}
				SmallEvent sen = new SmallEvent(title, time, id, allDay, holiday, start, end);
				if (notStartDay)
					events.add(lastAllDay + 1, sen);
				else
					events.add(sen);
				return true;
			}
			return false;
		}
		
		public void setEventStatus(byte status)
		{
			eventStatus = status;
		}
		
		/**
		 * True only for a loaded square with at least one event.
		 */
		public boolean hasEvents()
		{
			return (eventStatus == EVENT_STATUS_LOADED) && events != null && events.size() > 0;
		}
		public void setBackColour(int bg)
		{
			backColour = bg;
		}
		public void setInfo(String text, int textColour, int backColour, byte border, byte s)
		{
			this.border = border;
			this.backColour = backColour;
			this.text = text;
			this.textColour = textColour;
			strike = s;
			clearEvents();
		}
		
		public void setInfo(byte border, int bg, byte s)
		{
			this.border = border;
			text = null;
			backColour = bg;
			strike = s;
			clearEvents();
		}
		
		/**
		 * Turns a square into a plain filler with text; unlike the other setInfo forms it leaves
		 * events untouched.
		 */
		public void setInfo(String text, int textColour)
		{
			border = 0;
			this.text = text;
			this.textColour = textColour;
			backColour = fillerColour;
			strike = 0;
		}
    	
    }
    
    /**
     * Places the cursor on the day of time within the displayed grid: 15 March gives month 2, row
     * 3 and column monthFirst[2] + 14. The year of time is not checked.
     */
    public void setCursorTime(long time, boolean load)
    {
		mTempYear.setTimeInMillis(time);
		int day = mTempYear.get(Calendar.DAY_OF_MONTH);
		int month = mTempYear.get(Calendar.MONTH);
		cursorY = month + 1 + Calendar.JANUARY;
		cursorX = monthFirst[cursorY - 1] + day - 1;
		Log("Got "+cursorX+","+cursorY+" from "+day+"/"+month+" for time "+getDate(time));
		if (load)
			handleCursorEvents(true);
    }
    
    private boolean isToday(int day, int month)
    {
    	return ourYear == 0 && day == todayDay && month == todayMonth;
    }
    
    /**
     * Compares month first, then day within today's month; for another year returns ourYear for
     * every day.
     */
    private int getRelative(int day, int month)
    {
    	int i;
    	if (ourYear == 0)
    	{
    		i = month - todayMonth;
    		if (i == 0)
    			i = day - todayDay;
    	}
    	else
    		i = ourYear;
    	return i;
    }

	/**
	 * Opens a three-item dialog titled with the pressed date; the chosen item sends GO_TO for that
	 * date with the matching view code.
	 */
	private void handleLongPress(final long time)
	{
		Log("Would do long press for "+new Date(time));
		Context context = getContext();
		int flags = DateUtils.FORMAT_SHOW_DATE;
		if (DateFormat.is24HourFormat(getContext()))
			flags |= DateUtils.FORMAT_24HOUR;
		Activity a = (Activity) getContext();
		String[] longPressItems = {
				context.getString(R.string.show_month),
				context.getString(R.string.show_week),
				context.getString(R.string.show_day)};
		String longPressTitle = Utils.formatDateRange(context, time, time, flags);
		ListDialog daySum = ListDialog.newInstance(longPressTitle, longPressItems, new ListDialog.Listener() {
			@Override
			public void itemSelected(int which, Object it)
			{
				int evType;
				if (which == 0)
					evType = 4;		// month
				else if (which == 1)
					evType = 3;		// week
				else
					evType = 2;		// day
				sendEvent(time, evType);
			}
		}, -1);
		daySum.show(a.getFragmentManager(), "dySum");
	}

	/**
	 * Always raises timeChanged before sending GO_TO with the given view code.
	 */
	private void sendEvent(long time, int evType)
	{
		Time day = new Time();
		day.set(time);
		setDayParameters(day, time);
		timeChanged = true;
		Activity a = (Activity) getContext();
		mController.sendEvent(a, EventType.GO_TO, day, day, -1, evType, 5L, null, null);
	}
    
	/**
	 * Loads the cursor square's events when zoomed out below 4 or when forced; taps force it, key
	 * moves do not.
	 */
	private void handleCursorEvents(boolean force)
	{
		if (scale < 4 || force)
		{
			requestFirstRow = cursorY;
			requestLastRow = cursorY;
			requestFirstCol = cursorX;
			requestLastCol = cursorX;
			eventRequests2 = requestLastRow - requestFirstRow + 1;
			doNextRequest();
		}
	}
	
	/**
	 * Per-day copy of an event: display strings for the cell and footer plus the id and times used
	 * to view or delete it.
	 */
	private class SmallEvent
	{
		String title, time; 
		long id, startTime, endTime;
		boolean	allDay, holiday;
		public SmallEvent(String title, String time, long id, boolean allDay, boolean holiday, long s, long e)
		{
			this.title = title;
			this.time = time;
			this.id = id;
			this.allDay = allDay;
			this.holiday = holiday;
			startTime = s;
			endTime = e;
		}
	}
	
	private String smallEventString(SmallEvent e)
	{
		return e.allDay ? e.title : e.title+" "+e.time;
	}

	/**
	 * Converts the cursor cell back to a date at noon in the displayed year and sets it on the
	 * controller; column 10 of a month starting in column 3 is day 8.
	 */
	private void sendCursorDate()
	{
		int day = cursorX - monthFirst[cursorY - 1] + 1;
		int month = cursorY - 1 + Calendar.JANUARY;
		mTempYear.set(Calendar.MONTH, month);
		mTempYear.set(Calendar.DAY_OF_MONTH, day);
		mTempYear.set(Calendar.HOUR_OF_DAY, 12);
		long time = mTempYear.getTimeInMillis();
		Log("Setting time to "+mTempYear.getTime());
		mController.setTime(time);
	}
	
	/**
	 * Returns the cursor date formatted with the year in the device timezone, or null when no
	 * cursor is set.
	 */
	String getCursorDate()
	{
		String cursorDate;
		if (cursorY != INVALID_POS)
		{
			int day = cursorX - monthFirst[cursorY - 1] + 1;
			int month = cursorY - 1 + Calendar.JANUARY;
			mTempYear.set(Calendar.MONTH, month);
			mTempYear.set(Calendar.DAY_OF_MONTH, day);
			mTempYear.set(Calendar.HOUR_OF_DAY, 12);
			long time = mTempYear.getTimeInMillis();
			
			cursorDate = getCursorDate(time);
		}
		else
			cursorDate = null;
		return cursorDate;
	}
	
	String getCursorDate(long time)
	{
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		mStringBuilder.setLength(0);
		String date = DateUtils.
			formatDateRange(getContext(),
					mFormatter,
					time, time, flags, Time.getCurrentTimezone()).toString();
		return date;
		
	}

	/**
	 * Inverse of sendScale: percent 50 gives 7 * 50 / 100 + 1 = 4.5. Ignored while a year switch
	 * is running.
	 */
	public void giveSeek(long percent)
	{
		if (!swiping)
		{
			scale = (MAX_SCALE-1) * percent;
			scale = scale / 100 + 1;
			Log("Got "+percent+" for seek="+scale);
			gestureImageViewTouchListener.handleScale(scale);
			scaleChanged();
			loadDetailedEvents();
		}
		else
			Log("Swiping");
	}

	/**
	 * Creates an event at the controller time rounded up to the next half hour: 10:17 becomes
	 * 10:30 and 10:45 becomes 11:00, while 10:00 and 10:30 stay.
	 */
	private void createEvent()
	{
		long extraLong = 0;
		Time t = new Time();
		t.set(mController.getTime());
		t.second = 0;
		if (t.minute > 30)
		{
			t.hour++;
			t.minute = 0;
		}
		else if (t.minute > 0 && t.minute < 30)
			t.minute = 30;
		mController.sendEventRelatedEventWithExtra(this, EventType.CREATE_EVENT, -1,
	            t.toMillis(true), 0, 0, 0, extraLong, -1);
	}

	/**
	 * With no cursor, the first key press only places it at a fixed cell, column 18 of row 6, and
	 * reports false so the press does not also move it.
	 */
	private boolean allowMove()
	{
		boolean res;
		if (cursorX == INVALID_POS)
		{
			cursorX = 18;
			cursorY = 6;
			res = false;
		}
		else
			res = true;
		return res;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		return giveKeyEvent(e);
	}
	
	/**
	 * Handles key-down only. Shift with up or down steps the footer list; the function modifier or
	 * moving past row 1 or 12 switches year; left and right stay within the month; Tab cycles the
	 * footer with wrap; Enter creates an event; Del deletes the footer event. Function with left
	 * or right returns before marking the key consumed.
	 */
	public boolean giveKeyEvent(KeyEvent event)
	{
		boolean changed = false, consumed = false;
		
		int keyCode = event.getKeyCode();
		int keyAction = event.getAction();
		int mode = event.getModifiers();
		
		Log("Keycode="+keyCode+" mode="+mode);

		if (keyAction == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:      					  				
					if ((mode & (KeyEvent.META_SHIFT_ON|KeyEvent.META_SHIFT_LEFT_ON|KeyEvent.META_SHIFT_RIGHT_ON)) != 0)					
						footerMove(true);
					else if ((mode & (KeyEvent.META_FUNCTION_ON)) != 0)
						swipe(false);
					else if (!allowMove())
						changed = true;
					else if (cursorY != 1)
					{
						cursorY--;
						adjustX(0);
						changed = true;
					}
					else
						swipe(false);
					consumed = true;
                    break;
				case KeyEvent.KEYCODE_DPAD_DOWN:            
					if ((mode & (KeyEvent.META_SHIFT_ON|KeyEvent.META_SHIFT_LEFT_ON|KeyEvent.META_SHIFT_RIGHT_ON)) != 0)
						footerMove(false);
					else if ((mode & (KeyEvent.META_FUNCTION_ON)) != 0)
						swipe(true);
					else if (!allowMove())
						changed = true;
					else if (cursorY != 12)
					{
						cursorY++;
						adjustX(0);
						changed = true;
					}
					else
						swipe(true);
					consumed = true;
                    break;
				case KeyEvent.KEYCODE_DPAD_LEFT:            
					if ((mode & (KeyEvent.META_FUNCTION_ON)) != 0)
					{
						swipe(false);
						break;
					}
					changed = adjustX(-1);
					consumed = true;
                    break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:        				      					
					if ((mode & (KeyEvent.META_FUNCTION_ON)) != 0)
					{
						swipe(true);
						break;
					}
					changed = adjustX(1);
					consumed = true;
                    break;
				case KeyEvent.KEYCODE_TAB:
					footerMove(false, true);
					consumed = true;
					break;
				case KeyEvent.KEYCODE_ENTER:
					createEvent();
					consumed = true;
					break;
				case KeyEvent.KEYCODE_DEL:
					doDelete();
					consumed = true;
					break;
            }
			// After a cursor move: scroll it into view, load its events if zoomed out, publish the
			// date and redraw.
			if (changed)
			{
				Log("Cursor is "+cursorX+","+cursorY+" for "+this);
				checkScroll();
				handleCursorEvents(false);
				sendCursorDate();
				postInvalidate();
			}
		}
		return consumed;
	}
	
	/**
	 * Moves the cursor within the current month's days and returns whether it moved. Direction 0
	 * clamps after a row change: moving down from column 33 into a February spanning columns 3 to
	 * 30 sets it to 30.
	 */
	private boolean adjustX(int dir)
	{
		boolean ret = true;
		boolean changed = false;
		int index = cursorY - 1;
		if (allowMove())
		{
			if (dir == -1)
			{
				if (cursorX != monthFirst[index])
				{
					cursorX--;					
					changed = true;
				}
			}
			else if (dir == 1)
			{
				if (cursorX != monthFirst[index] + monthDays[index] - 1)
				{
					cursorX++;
					changed = true;
				}
			}
			else if (dir == 0)
			{
				if (cursorX < monthFirst[index])
				{
					cursorX = monthFirst[index];
					changed = true;
				}
				else
				{
					int max = monthFirst[index] + monthDays[index] - 1;
					if (cursorX > max)
						cursorX = max;
				}
			}
			ret = changed;
		}
		return ret;
	}

	/**
	 * Finds the cursor cell's position in the cell area and asks the gesture listener to pan just
	 * enough to show it; e.g. cellWidth 100 at x 850 in a 900-wide area gives a shift of -50.
	 */
	private void checkScroll()
	{
		int centrex = (int)(mCentreX * scale);
		int centrey = (int)(mCentreY * scale);
		int tx = viewX - centrex;
		int ty = viewY - centrey;
		int x = cursorX * cellWidth + tx;
		int y = (cursorY - 1) * cellHeight + ty;
		Log("Cellsize "+cellWidth+","+cellHeight+" display is  "+displayWidth+","+displayHeight);
		Log("Got "+x+","+y+" as screen pos ");
		int xs = 0, ys = 0;
		if (x < 0)
			xs = 0 - x;
		else if ((cellWidth + x) > displayWidth)
		{
			Log("X is >");
			xs = displayWidth - (cellWidth + x);
		}
		if (y < 0)
			ys = -y;
		else if (cellHeight + y > displayHeight)
			ys = displayHeight - (cellHeight + y);
		Log("Would scroll "+xs+","+ys);
		gestureImageViewTouchListener.handleMove(viewX+xs, viewY+ys);
	}

	/**
	 * Reports the end of a year switch: clears swiping, and sends GO_TO only if no later switch
	 * has started, so rapid swipes broadcast just the last year.
	 */
	private class GotoBroadcaster implements android.view.animation.Animation.AnimationListener {
        private final int mCounter = ++sCounter;

        private final Time mStart;
        private final Time mEnd;

        public GotoBroadcaster(Time start, Time end) {
        	mStart = start;
        	mEnd = end;
        }

		public void onAnimationEnd(android.view.animation.Animation animation) {
			swiping = false;
	    	long startMillis = mStart.toMillis(false);

	    	Log("AnimationEnd "+swiping);
	    	if (mCounter == sCounter)
	    	{
	    		mController.sendEvent(this, EventType.GO_TO, mStart, mEnd, null, -1, 0,
                    CalendarController.EXTRA_GOTO_DATE, null, null);
	    	}
		}

		public void onAnimationRepeat(android.view.animation.Animation animation)
		{
		}

		public void onAnimationStart(android.view.animation.Animation animation)
		{
		}
    }
	
	/**
	 * Optionally drops the finished head and starts the next queued month; the started item stays
	 * at the head until its own completion removes it.
	 */
	private void doNextEventLoad(boolean remove)
	{
		synchronized (dayEventList)
		{
			if (remove)
			{
				if (dayEventList.size() > 0)
					dayEventList.remove(0);
			}
			if (dayEventList.size() > 0)
			{
				EventLoaderItem e = dayEventList.get(0);
				requestEventsProper(e.date, e.row, e.firstDay, e.numDays);
			}
		}
	}
	
	/**
	 * Clears the month's day squares and loads two extra days starting the day before the month;
	 * the completion is ignored if the queue was cleared since, otherwise it fills the squares and
	 * starts the next month.
	 */
	private void requestEventsProper(long time, final int rowValue, final int firstDayView, final int numdays)
	{
		final ArrayList<Event> events = new ArrayList<Event>();
	  Time t = new Time(mTimezone);
	t.set(time);
	final int firstJulianDay = Time.getJulianDay(time, t.gmtoff);
	for (int i = 0; i < numdays; i++)
	{
		cells[rowValue][i+firstDayView].clearEvents();
	}
	final int clears = queueClears;
	if (mEventLoader != null)
	  mEventLoader.loadEventsInBackgroundNoSkip(
		  numdays + 2,
		    events,
		    firstJulianDay - 1,
		    new Runnable() {
		    	public void run()
		    	{
		    		if (clears != queueClears)
		    			return;	// the squares and the queue have moved on to another load
		    		handleEvent(rowValue, firstDayView, firstDayView+numdays-1, events, firstJulianDay);
		    		doNextEventLoad(true);
		    	}
		    },
		    mCancelCallback);
	}

	/**
	 * Only queues the month; loadEvents or a completion starts it.
	 */
	private void requestEventsLong(long time, int row, int firstDayView, int numdays)
	{
		synchronized(dayEventList)
		{
			dayEventList.add(new EventLoaderItem(time, row, firstDayView, numdays));
		}
	}
	
	private void requestEvents(long time, final int rowValue, final int firstDayView, final int numdays)
	{
		requestEventsLong(time, rowValue, firstDayView, numdays);
	}
	
	/**
	 * where only appears in the log; the call starts the queue head without removing anything.
	 */
	public void loadEvents(int where)
	{
		Log("Starting event load "+where);
		doNextEventLoad(false);
	}
	
	private String getDate(long time)
	{
		return (new Date(time)).toString();
	}
	
	private void setControllerTime(long time)
	{
		mController.setTime(time);
		Log("Controller time set to "+getDate(time));
	}

	OneShotIdTimer postTimer;
	
	/**
	 * Loads a resource bitmap and scales it, by 0.7 unless a scale is given; the footer arrows use
	 * 0.25.
	 */
	private Bitmap getResourceBitmap(int res, float scale)
	{
		Bitmap b = BitmapLoader.getBitmapFromResource(res);
		return BitmapLoader.getScaledBitmapFromBitmap(b, scale);
	}
	
	private Bitmap getResourceBitmap(int res)
	{
		return getResourceBitmap(res, (float)0.7);
	}
	
	private void loadBitmaps(boolean isDark)
	{
		upArrow = getResourceBitmap(R.mipmap.arrow_up, (float)0.25);
		downArrow = getResourceBitmap(R.mipmap.arrow_down, (float)0.25);
		if (!isDark)
		{
			STAR_ICON = getResourceBitmap(STAR_ICON_BLACK_RES);
			EVENT_ICON = getResourceBitmap(EVENT_ICON_BLACK_RES);
			HOLIDAY_ICON = getResourceBitmap(HOLIDAY_ICON_BLACK_RES);
			ANNIVERSARY_ICON = getResourceBitmap(ANNIVERSARY_ICON_BLACK_RES);

		}
		else
		{
			STAR_ICON = getResourceBitmap(STAR_ICON_WHITE_RES);
			EVENT_ICON = getResourceBitmap(EVENT_ICON_WHITE_RES);
			HOLIDAY_ICON = getResourceBitmap(HOLIDAY_ICON_WHITE_RES);
			ANNIVERSARY_ICON = getResourceBitmap(ANNIVERSARY_ICON_WHITE_RES);
		}
	}
	
    /**
     * Shows the square's own list in the footer, starting at its first event.
     */
    private void addFooterInfo(OneSquare s)
	{
    	footerEvents = s.events;
		footerPosition = 0;
	}
		
	/**
	 * Draws the footer band under the cell area. With an event selected it shows the cursor date,
	 * time and title clipped before the arrows, the two arrows, and an index such as 2/5 centred
	 * between them; otherwise the cursor date with the no-events text, or nothing without a
	 * cursor.
	 */
	private void drawFooter(Canvas c)
	{
		backPaint.setColor(monthColour);
		int fy = gridY + displayHeight;
		c.drawRect(0, fy, gridX + displayWidth, fy + FOOTER_HEIGHT - 1, backPaint);
		
		textPaint.setColor(monthTextColour);
		
		int ty = fy + (int)((FOOTER_HEIGHT - textPaint.getFontSpacing()) / 2 - textPaint.ascent());
		int x = 8;
		String text;

		if (footerEvents != null && footerPosition >= 0 && footerPosition < footerEvents.size())
		{
			SmallEvent e = footerEvents.get(footerPosition);
			text = getCursorDate()+":"+e.time+" "+e.title;
			// The up arrow sits two arrow widths and 40dp left of the right end; the down arrow
			// sits one arrow width left of it.
			int ax1 = displayWidth + x - upArrow.getWidth() * 2 - (int)px * 40;
			int ay = (FOOTER_HEIGHT - upArrow.getHeight()) / 2 + fy;
			
			footerWidth = (int)textPaint.measureText(text);
			
			int clip = ax1 - (int)(px * 8);
			if (footerWidth > clip)
				footerWidth = clip;
			
			c.save();
			
			Rect dest = mFootRect;
			dest.top = fy;
			dest.bottom = fy + FOOTER_HEIGHT;
			dest.left = x;
			dest.right = clip;
			c.clipRect(dest);

			c.drawText(text, x, ty, textPaint);
			
			c.restore();
			
			upArrowX = drawArrow(c, footerPosition, footerEvents.size(), true, ax1, ay);
			int ax2 = displayWidth + x - upArrow.getWidth();
			downArrowX = drawArrow(c, footerPosition, footerEvents.size(), false, ax2, ay);
			text = (footerPosition+1)+"/"+footerEvents.size();
			x = ax1 + upArrow.getWidth();
			int w = (ax2 - (upArrow.getWidth() + ax1));
			int tw = (int)textPaint.measureText(text);
			x += (w - tw) / 2;
			c.drawText(text, x, ty, textPaint);
		}
		else if ((text = getCursorDate()) != null)
		{
			String none = getResources().getString(R.string.no_scheduled_events);
			text = text + ": "+none;
			c.drawText(text, x, ty, textPaint);
		}
	}
	
	/**
	 * Draws an up or down arrow, dimmed at the start or end of the list; returns its x when it can
	 * be used and -1 when dimmed, which checkArrow treats as no hit.
	 */
	private int drawArrow(Canvas c, int pos, int numEvents, boolean up, int x, int y)
	{
		boolean on = true;
		int ret = x;
		if (numEvents > 0)
		{
			Bitmap b;
			if (up)
			{
				if (pos <= 0)
					on = false;
				b = upArrow;
			}
			else
			{
				if (pos >= numEvents - 1)
					on = false;
				b = downArrow;
			}
			if (on)
				c.drawBitmap(b, x, y, textPaint);
			else
			{
				textPaint.setAlpha(128);
				c.drawBitmap(b, x, y, textPaint);
				textPaint.setAlpha(255);
				ret = -1;
			}
		}
		return ret;
	}
	
	private void footerMove(boolean direction) {
		footerMove(direction, false);
	}
	/**
	 * true moves toward the first event; with wrap, moving past either end jumps to the other,
	 * e.g. index 4 of 5 going forward becomes 0.
	 */
	private void footerMove(boolean direction, boolean wrap)
	{
		if (footerEvents != null && footerPosition >= 0 && footerPosition <= footerEvents.size())
		{
			if (direction)
			{
				if (footerPosition > 0)
				{
					footerPosition--;
					postInvalidate();
				}
				else if (wrap && footerPosition == 0)
				{
					footerPosition = footerEvents.size() - 1;
					postInvalidate();
				}
			}
			else
			{
				if (footerPosition < footerEvents.size() - 1)
				{
					footerPosition++;
					postInvalidate();
				}
				else if (wrap && footerPosition == footerEvents.size() - 1)
				{
					footerPosition = 0;
					postInvalidate();					
				}
			}
		}
	}
	
	/**
	 * Tests the two arrows first, then the event text area; taps elsewhere in the footer do
	 * nothing.
	 */
	private void handleFooterTap(int x)
	{
		Log("Footer tap "+x+" up="+upArrowX+" down="+downArrowX+" ax="+footerWidth);
		if (checkArrow(x, upArrowX))
			footerMove(true);
		else if (checkArrow(x, downArrowX))
			footerMove(false);
		else if (x < footerWidth)
			editCursorEvent();
	}
	
	private boolean checkArrow(int x, int arrowX)
	{
		// arrowX is -1 for an arrow at its end, which no tap matches.
		return arrowX >= 0 && x >= arrowX && x <= arrowX + upArrow.getWidth(); 
	}
	
	/**
	 * Opens the footer's current event using its id and times.
	 */
	private void editCursorEvent()
	{
		if (footerEvents != null && footerPosition >=0 && footerPosition < footerEvents.size())
		{
			SmallEvent e = footerEvents.get(footerPosition);
			Log("Editting "+e.title+" id="+e.id);
			mController.sendEventRelatedEvent(this, EventType.VIEW_EVENT, e.id, e.startTime,
		            e.endTime, e.holiday, 0, 0, e.startTime);
		}
	}
	
	/**
	 * Deletes the footer's current event through deleteEvent.
	 */
	private void doDelete()
	{
		if (footerEvents != null && footerPosition >=0 && footerPosition < footerEvents.size())
		{
			SmallEvent e = footerEvents.get(footerPosition);
			deleteEvent(e.id, e.startTime, e.endTime);
		}
	}
	
	private void deleteEvent(long id, long begin, long end)
	{
		mController.sendEventRelatedEvent(this, 16L, id, begin, end, 
				0, 0, -1);
	}
	
	/**
	 * One queued month load: start time, row, first column and day count.
	 */
	private class EventLoaderItem
	{
			long date;
			int row;
			int firstDay;
			int numDays;
			
			EventLoaderItem(long d, int row, int firstday, int numdays)
			{
				date = d;
				this.row = row;
				firstDay = firstday;
				numDays = numdays;
			}
	}

	/**
	 * Picks the day in the display timezone, eday, unless own-timezone display is on, the event is
	 * timed, the zones differ and the today exception does not apply; then the event's own-zone
	 * day, etday, is used.
	 */
	private int getDisplayDay(Event eventE, int eday, int etday) {
		int u;
		if (eventE.allDay || !mShowInOwnTimezone || Event.timeZonesEqual(mTimezone, eventE.timezone)
				|| (mShowTodayInCurrentTimezone && ((u = mTodayJulian) == etday)))
		    u = eday;
		else
		    u = etday;
		return u;
	}
	
	/**
	 * Julian day of time in mTimezone.
	 */
	private int getDay(long time)
	{
		Time t = new Time(mTimezone);
		t.set(time);
		int day = Time.getJulianDay(time, t.gmtoff);
		return day;
	}
	/**
	 * Returns 0 to show the start time as stored, 2 to offset it by the device zone when the
	 * today-in-current-timezone option matches today, or 1 to offset it by the event's own zone
	 * when that differs from mTimezone.
	 */
	private int showNormal(Event eventY) {
		int u = 0;
		
		if (!eventY.allDay && mShowInOwnTimezone)
		{
			if (mShowTodayInCurrentTimezone && eventY.startDayInTimezone == mTodayJulian)
			    u = 2;
			else if (!Event.timeZonesEqual(mTimezone, eventY.timezone))
			    u = 1;
		}
		return u;
	}

}
