package com.android.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendar.CalendarController.EventHandler;
import com.android.calendar.CalendarController.EventInfo;
import com.android.calendar.CalendarController.EventType;
import com.android.calendar.CalendarController.SyncListener;
import com.android.calendar.CalendarController.ViewType;
import com.android.calendar.agenda.AgendaFragment;
import com.android.calendar.alerts.ToDoAlarmScheduler;
import com.android.calendar.event.CreateEventDialog;
import com.android.calendar.event.CreateToDoDialog;
import com.android.calendar.icalendar.IcalendarUtils;
import com.android.calendar.icalendar.OlsenDecode;
import com.android.calendar.icalendar.VCalendar;
import com.android.calendar.icalendar.VEvent;
import com.android.calendar.init.PermissionListener;
import com.android.calendar.init.SelectUsageFragment;
import com.android.calendar.init.SelectUsageView;
import com.android.calendar.month.MonthByWeekFragment;
import com.android.calendar.planet.BitmapMemoryLoader;
import com.android.calendar.planet.JulianDateTime;
import com.android.calendar.planet.PlanetToDoContract;
import com.android.calendar.selectcalendars.SelectVisibleCalendarsFragment;
import com.android.calendar.toolbar.PlanetToolBar;
import com.android.calendar.toolbar.ToolbarMenuActionProvider;
import com.pripla.gemagenda.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains Calendar's front-end behavior.
 * This is the center point for the majority of the Calendar's functionality.
 */
public class AllInOneActivity extends AbstractCalendarActivity
        implements EventHandler,
        OnSharedPreferenceChangeListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        NavigationView.OnNavigationItemSelectedListener, DaySummaryDialog.Listener, FileExplorerDialog.Listener,
        SyncListener, SelectUsageView.Listener, View.OnLayoutChangeListener, View.OnKeyListener,
        DrawerLayout.DrawerListener, OneShotIdTimer.Callback, AsyncRequest.callback,
        QuestionDialog.Listener, MenuDialog.Listener, PlanetToolBar.ItemListener, SearchDialog.Listener {
    private static final String TAG = "AllInOneActivity";
    public static final String TODO_VIEW = "com.pripla.gemagenda.todo.VIEW";
    private static final String MTAG = "XXXX";
    public static final String TODO_PERMISSION = "com.Pripla.PlanetSyncAdapter.permission.calendar_read";
    private static final String EVENT_INFO_FRAGMENT_TAG = "EventInfoFragment";
    /**
     * Keys written by onSaveInstanceState. onCreate restores the controller time, the view type
     * and the account-check flag; the event id is read by initFragments for the edit view and used
     * as the GO_TO event id when the agenda view is restored.
     */
    private static final String BUNDLE_KEY_RESTORE_TIME = "key_restore_time";
    private static final String BUNDLE_KEY_RESTORE_VIEW = "key_restore_view";
    private static final String BUNDLE_KEY_EVENT_ID = "key_event_id";
    private static final String BUNDLE_KEY_CHECK_ACCOUNTS = "key_check_for_accounts";
    /**
     * Timer id that oneShotCallback matches to cancel asTimer and call startAsyncReal; the seek
     * bar's hide timer uses SEEK_BAR_ID so the two timers can share one callback.
     */
    private static final int	AS_REQUEST_ID = 101;

    private static final int SEEK_BAR_ID = 100;
    /**
     * Milliseconds the seek bar stays shown with no input. startSeekTimer restarts the countdown
     * on every show and every sendSeek, so the bar hides 5 s after the last change, not 5 s after
     * it opened.
     */
    private static final long SEEK_HIDE_TIMEOUT = 5000;

    /**
     * Key under which this activity registers itself as the controller's first event handler in
     * onCreate and onResume, and which onPause deregisters; it is also the token of the calendar
     * query started in onCreate.
     */
    private static final int HANDLER_KEY = 0;

    /**
     * Positions read by the position-based onNavigationItemSelected overload to choose day, week,
     * month or agenda; any other position is logged and ignored.
     */
    private static final int BUTTON_DAY_INDEX = 0;
    private static final int BUTTON_WEEK_INDEX = 1;
    private static final int BUTTON_MONTH_INDEX = 2;
    private static final int BUTTON_AGENDA_INDEX = 3;
    private static final int ITEM_TEXT_SPACE = 6;

    public static final String EXTRA_RESCHEDULE = "intent.reschedule";
    public static final boolean INCLUDE_NAV_VIEW = false;
    private static final boolean INCLUDE_TODO = true;
    private static final boolean INCLUDE_ANNIVERSARY = true;
    public static final boolean INCLUDE_YEAR = true;

    /**
     * Per-activity controller from CalendarController.getInstance(this). onDestroy removes that
     * instance, so nothing here may use it after destruction.
     */
    private CalendarController mController;
    /**
     * This instance's own loader, made in onCreate; onDestroy stops its thread.
     */
    private EventLoader mEventLoader;
    /**
     * These flags are static, so every instance sees the values of the most recently created one;
     * onCreate overwrites them each time from configuration and resources.
     */
    private static boolean mIsTabletConfig;
    private static boolean mIsMultipane;
    private static boolean mShowEventDetailsWithAgenda;
    private boolean mShowEventInfoFullScreenAgenda;
    private boolean mShowEventInfoFullScreen;

    private static boolean mShowAgendaWithMonth;
    private ActionBar mActionBar;
    private QueryHandler mHandler;
    /**
     * View type that back navigation and startWithUsageSet return to. setMainPane updates it on
     * each view change, except when leaving the edit view or a type that is not positive, so a
     * trip through the editor keeps the real view.
     */
    private int mPreviousView;
    private int mCurrentView;
    private int mCurrentMenuItem;
    /**
     * True outside the onResume to onPause window. A preference change seen while paused only sets
     * mUpdateOnResume, and onResume then rebuilds the fragments, because fragment transactions are
     * not made while paused.
     */
    private boolean mPaused = true;
    private boolean mUpdateOnResume = false;
    private boolean mHideControls = false;
    private boolean mShowSideViews = true;
    private boolean mShowCalendarControls;

    private TextView mHomeTime;
    private View mMiniMonth;
    private View mCalendarsList;
    private View mSecondaryPane;
    private FloatingActionButton mFab;
    private Toolbar mToolbar;
    private ContentResolver mContentResolver;

    int mOrientation;
    private RelativeLayout.LayoutParams mControlsParams;
    private LinearLayout.LayoutParams mVerticalControlsParams;
    /**
     * Distance the side controls slide. In landscape it is the fixed controls width; in portrait
     * it is 45% of the screen width clamped between the minimum and maximum portrait dimensions.
     */
    private int mControlsAnimateWidth;
    private int mControlsAnimateHeight;
    private int mCalendarControlsAnimationTime;
    private MenuItem mSearchMenu;
    private MenuItem mControlsMenu;
    private SearchView mSearchView;
    private TextView mDateRange;
    private TextView mWeekTextView;

    private String mHideString;
    private String mShowString;
    public static final String MESG_BLOCK = "MESSAGE";
    public static final String SCREEN_BLOCK = "SCREEN";
    public static final String BOOM_BLOCK = "BOOM";
    /**
     * Refreshed by updateSecondaryTitleFields; mWeekNum keeps its last value when that method is
     * called with -1, so the week label stays valid between updates that carry no time.
     */
    private boolean mShowWeekNum = false;
    private int mWeekNum;
    private String mTimeZone;
    /**
     * Usage type stored in preferences_usage_type, -1 until setup has run. It is static so
     * getUsageType and doWeSync can read it without an instance. giveUsageResult,
     * continueCheckAccounts, checkGoogle and checkAppPermissions branch on the values 0, 2, 3 and
     * 4.
     */
    private static int mUsageType;
    /**
     * Event intent that onResume shows through runICal and then clears; parseViewAction resets it
     * to null at the start of every parse.
     */
    Intent ical = null;
    /**
     * Last text and listener passed to showQuestion, kept on the activity after the dialog is
     * shown.
     */
    QuestionDialog.Listener keepListener;
    String keepQuestion;
    boolean listenerAdded = false;

    /**
     * Receives onCreate and onResume calls from the matching lifecycle methods of this activity.
     */
    private final DynamicTheme dynamicTheme = new DynamicTheme();
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private CalendarToolbarHandler mCalendarToolbarHandler;
    int layoutCount = 0;
    BitmapMemoryLoader memoryLoader = null;

    /**
     * Attached only to the slide-out animation in handleEvent. It applies the final visibility
     * once the slide has ended, so the controls stay visible while they move and are taken out of
     * the layout afterwards when mShowSideViews is false.
     */
    private final Animator.AnimatorListener mSlideAnimationDoneListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            int visibility = mShowSideViews ? View.VISIBLE : View.GONE;
            mMiniMonth.setVisibility(visibility);
            mCalendarsList.setVisibility(visibility);
            mMiniMonthContainer.setVisibility(visibility);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    };
    private View mMiniMonthContainer;
    private OneShotIdTimer seekTimer;
    private boolean seekBar;
    private OneShotIdTimer asTimer = null;
    /**
     * Seek-bar value for each view type, indexed 0 to 11. initViewScales fills it from stored
     * values, setScale writes changes back through saveViewScale, and switchViewScales swaps
     * entries when the view changes.
     */
    int[] viewScales;
    /**
     * Values read from a VIEW intent and kept until onResume sends the matching event; -1 means
     * nothing pending. onResume resets the event fields after sending, so an event is opened once
     * per intent.
     */
    private long mViewEventId = -1;
    private long mViewToDoId = -1;
    private long mIntentEventStartMillis = -1;
    private long mIntentEventEndMillis = -1;
    private int mIntentAttendeeResponse = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
    private boolean mIntentAllDay = false;
    private boolean mIntentReschedule = false;
    private PlanetToolBar mPlanetToolbar;
    private Menu mOptionsMenu;
    private KeyListener keyListener = null;
    private SeekBar mSeekbar;
    /**
     * Step table for the current view, chosen by setScaler, and the index into it; adjustSeek
     * moves the bar between these steps on key presses instead of by single units.
     */
    int scalePos;
    int[] scales;
    /**
     * Set by giveUsageResult. gotAllPermissions reports success to it, and the error dialog from
     * showUsageError reports a denied request code to it when dismissed.
     */
    PermissionListener permissionListener;

    /**
     * Request codes for onRequestPermissionsResult. The plain codes come from the setup flow and
     * show an error dialog on refusal; the _TOAST codes come from the startup check and finish the
     * activity on refusal; EXTERNAL hands the result to pCallback; GET_ACCOUNTS continues the
     * account checks.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 0;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 1;
    public static final int PERMISSIONS_REQUEST_EXTERNAL = 5;
    private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR_TOAST = 2;
    private static final int	PERMISSIONS_REQUEST_WRITE_STORAGE_TOAST = 3;
    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 4;
    public static final int PERMISSIONS_REQUEST_TODO = 6;

    /**
     * Caller waiting on a PERMISSIONS_REQUEST_EXTERNAL request. While it is set, further callback
     * requests are not shown, and onRequestPermissionsResult clears it after passing on the
     * result.
     */
    PermissionCallback pCallback;

    /**
     * Watches the events provider and its descendants from onResume to onPause.
     * deliverSelfNotifications returns true, so changes this app makes itself also lead to
     * eventsChanged and refresh the views.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("xxx", "AIO content changed");
            eventsChanged();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("xxx", "AIO content changed "+uri.toString());
            eventsChanged();
        }
    };


    private final ContentObserver mTObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d("AlertToDo", "AIO todo changed");
            ToDoAlarmScheduler.scheduleNextAlarm(AllInOneActivity.this);
            eventsChanged();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("AlertToDo", "AIO content changed " + uri.toString());
            ToDoAlarmScheduler.scheduleNextAlarm(AllInOneActivity.this);
            eventsChanged();
        }
    };
    /**
     * Set in onSaveInstanceState and cleared in onResume. While it is set, setMainPane returns at
     * once, because the fragment manager refuses to commit transactions once state has been saved.
     */
    private boolean mOnSaveInstanceStateCalled = false;
    /**
     * When true, onBackPressed sends a GO_TO to mPreviousView instead of leaving the activity;
     * handleEvent sets it from extra bit 4 of a GO_TO and clears it on a change to any view other
     * than the controller's previous one.
     */
    private boolean mBackToPreviousView = false;
    DayOfMonthDrawable mDayOfMonthIcon;
    private static final boolean HAVE_TIMELINE = true;
    private static final boolean USE_ACTION_BUTTON = false;
    private static final boolean USE_NEW_DIALOG_TO_EDIT = true;
    private static final boolean DEBUG = false;
    private static final boolean NEW_WEEK = true;
    private static final boolean NEW_MONTH = true;
    private static final boolean NEW_DAY = true;
    private static final boolean NEW_TOOLBAR = true;
    private static final boolean OLD_GOTO = false;

    /**
     * Passed to Utils.getTimeZone and posted on mHomeTime for the next minute boundary. It
     * re-reads the zone, refreshes the title fields and the options menu, then re-arms the
     * midnight updater.
     */
    private final Runnable mHomeTimeUpdater = new Runnable() {
        @Override
        public void run() {
            mTimeZone = Utils.getTimeZone(AllInOneActivity.this, mHomeTimeUpdater);

            // update date and week in case we just passed midnight and changed days
            updateSecondaryTitleFields(-1);

            invalidateOptionsMenu();
            Utils.setMidnightUpdater(mHandler, mTimeChangesUpdater, mTimeZone);
        }
    };

    /**
     * Run at midnight through Utils.setMidnightUpdater and by the time-change receiver set in
     * onResume; it re-reads the zone, rebuilds the menu and schedules itself for the following
     * midnight.
     */
    private final Runnable mTimeChangesUpdater = new Runnable() {
        @Override
        public void run() {
            mTimeZone = Utils.getTimeZone(AllInOneActivity.this, mHomeTimeUpdater);
            invalidateOptionsMenu();
            Utils.setMidnightUpdater(mHandler, mTimeChangesUpdater, mTimeZone);
        }
    };

    BroadcastReceiver mCalIntentReceiver;
    private boolean mCheckForAccounts = true;
    private AllInOneMenuExtensionsInterface mExtensions = ExtensionsFactory.getAllInOneMenuExtensions();
    private int YPWIDTH = -1;

    /**
     * Runs when a OneShotIdTimer fires and dispatches on the id given when the timer was made. The
     * second branch acts only while asTimer is still set, so a timer cancelled and cleared earlier
     * does nothing.
     */
    @Override
    public void oneShotCallback(int id) {
        if (id == SEEK_BAR_ID) {
            hideSeekbar();
        } else if (id == AS_REQUEST_ID) {
            if (asTimer != null) {
                asTimer.cancel();
                asTimer = null;
                startAsyncReal();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Logger.LogMessage(Logger.INFO1, "New intent received "+intent.toString());
        if (Intent.ACTION_VIEW.equals(action) && !intent.getBooleanExtra("KEY_HOME", false)) {
            long timeMillis = parseViewAction(intent,1);
            if (timeMillis == -1) {
                timeMillis = Utils.timeFromIntentInMillis(intent);
            }
            // No GO_TO when parseViewAction left an event pending, because onResume opens that
            // event and moves to its time itself; the controller check covers intents arriving
            // before onCreate has finished.
            if (timeMillis != -1 && mViewEventId == -1 && mController != null) {
                Time time = new Time(mTimeZone);
                time.set(timeMillis);
                time.normalize(true);
                Log("Sending goto from AIO");
                mController.sendEvent(this, EventType.GO_TO, time, time, -1, ViewType
                        .CURRENT);
            }
        } else if (TODO_VIEW.equals(action)) {
            parseViewAction(intent,2);
            intent.setAction(null);
        }
    }

    /**
     * Order matters here: the theme is set before super.onCreate, the controller and event loader
     * exist before fragments are built, and the layout is inflated before any findViewById. The
     * start time and view come from the saved bundle first, else from the intent, else from
     * preferences.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        boolean	wallpaperTheme = Utils.getSharedPreference(this, "preferences_tardis_1", false);
        if (wallpaperTheme) {
            setTheme(R.style.CalendarTheme_WithActionBarWallpaper);
        }
        super.onCreate(icicle);
        dynamicTheme.onCreate(this);
        // Fills the year-planner tables before setupToolbar hands them to the toolbar.
        makeViewList();
        getWindow().getDecorView().setOnKeyListener(this);

        // The flag survives recreation, so the calendar query below runs at most once per activity
        // life; QueryHandler clears it when the query completes.
        if (icicle != null && icicle.containsKey(BUNDLE_KEY_CHECK_ACCOUNTS)) {
            mCheckForAccounts = icicle.getBoolean(BUNDLE_KEY_CHECK_ACCOUNTS);
        }
        boolean	skip = Utils.getSharedPreference(this, "preferences_skip_setup", false);
        Logger.LogMessage(Logger.INFO1, "Check accounts is "+mCheckForAccounts+" skip="+skip);
        // No calendar query when the user has already skipped the add-account screen, which
        // QueryHandler records in preferences_skip_setup.
        if (mCheckForAccounts && !skip) {
            mHandler = new QueryHandler(getContentResolver());

            // Query for calendars; if there are none the user is asked to add an account
            mHandler.startQuery(HANDLER_KEY, null, CalendarContract.Calendars.CONTENT_URI,
                    new String[] {CalendarContract.Calendars._ID},
                    null, null /* selection args */, null /* sort */);
        }
        OlsenDecode.getTable();

        mController = CalendarController.getInstance(this);
        mEventLoader = new EventLoader(this);
        // Each activity instance has its own loader, whose thread onDestroy stops.
        mEventLoader.startBackgroundThread();
        // Read before checkAppPermissions, which does nothing while the value is -1.
        mUsageType = Utils.getSharedPreference(this,"preferences_usage_type",-1);
        checkAppPermissions();
        initViewScales();
        mTimeZone = Utils.getTimeZone(this, mHomeTimeUpdater);
        Log("### Timezone is "+mTimeZone+" in AIO create");
        long timeMillis = -1;
        int viewType = -1;
        Intent intent = getIntent();
        if (icicle != null) {
            timeMillis = icicle.getLong(BUNDLE_KEY_RESTORE_TIME);
            viewType = icicle.getInt(BUNDLE_KEY_RESTORE_VIEW, -1);
        } else {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                // The last argument of parseViewAction is only written to the log, marking which
                // caller it was.
                timeMillis = parseViewAction(intent,3);
            } else if (TODO_VIEW.equals(action)) {
                timeMillis = parseViewAction(intent,4);
            }
            if (timeMillis == -1) {
                timeMillis = Utils.timeFromIntentInMillis(intent);
            }
        }
        // View type 7 makes setMainPane show the usage-selection fragment in the settings holder.
        // A restored or parsed type of -1 or above 12 is replaced by the stored default, so, for
        // example, a saved 15 opens the preferred view.
        if (mUsageType==-1) {
            // Not set up yet, so show the usage selection
            viewType = 7;
        } else if (viewType == -1 || viewType > 12) {
            // No view specified in icicle or in URI, so use pref value
            viewType = Utils.getViewTypeFromIntentAndSharedPref(this);
        }
        Time t = new Time(mTimeZone);
        t.set(timeMillis);
        Resources res = getResources();
        mHideString = res.getString(R.string.hide_controls);
        mShowString = res.getString(R.string.show_controls);
        mOrientation = res.getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mControlsAnimateWidth = (int) res.getDimension(R.dimen.calendar_controls_width);
            if (mControlsParams == null) {
                mControlsParams =
                        new RelativeLayout.LayoutParams(mControlsAnimateWidth, 0);
            }
            mControlsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // Portrait example: a 1080 px wide screen gives 1080 * 45 / 100 = 486 px, which is
            // then raised to the minimum portrait width if smaller and cut to the maximum if
            // larger.
            mControlsAnimateWidth = Math.max(res.getDisplayMetrics().widthPixels * 45 / 100,
                    (int) res.getDimension(R.dimen.min_portrait_calendar_controls_width));
            mControlsAnimateWidth = Math.min(mControlsAnimateWidth,
                    (int) res.getDimension(R.dimen.max_portrait_calendar_controls_width));
        }
        mControlsAnimateHeight = (int) res.getDimension(R.dimen.calendar_controls_height);
        mHideControls = !Utils.getSharedPreference(this, "preferences_show_controls", true);

        mIsMultipane = Utils.getIsMultipane(this);
        mIsTabletConfig = Utils.getIsTablet(this);
        // Both flags are set false here, so initFragments adds no mini month or calendar list,
        // setMainPane builds no secondary agenda, and the slide code in handleEvent is skipped.
        mShowAgendaWithMonth = false;
        mShowCalendarControls = false;
        mShowEventDetailsWithAgenda = Utils.getConfigBool(this, R.bool.show_event_details_with_agenda);
        mShowEventInfoFullScreenAgenda = Utils.getConfigBool(this, R.bool.agenda_show_event_info_full_screen);
        mShowEventInfoFullScreen = Utils.getConfigBool(this, R.bool.show_event_info_full_screen);
        mCalendarControlsAnimationTime = res.getInteger(R.integer.calendar_controls_animation_time);
        Utils.setAllowWeekForDetailView(mIsMultipane);
        setContentView(R.layout.all_in_one_material_new);
        startAsync(10000);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Replaces the navigation view's inset scrim with a transparent drawable so no shade is
        // drawn under the status bar area.
        setNavigationForeground(mNavigationView,new ColorDrawable(Color.TRANSPARENT));
        String themes = Utils.getTheme(this);
        int color;
        // Any theme name other than dark gets the light drawer background.
        if (themes.equals("dark")) {
            color = R.color.navigation_menu_background_dark;
        } else {
            color = R.color.navigation_menu_background_light;
        }
        mNavigationView.setBackgroundColor(res.getColor(color));

        mDrawerLayout.addDrawerListener(this);
        mFab = (FloatingActionButton) findViewById(R.id.floating_action_button);
        // Tablets have date and week text views in the layout; phones inflate a standalone date
        // range view instead.
        if (mIsTabletConfig) {
            mDateRange = (TextView) findViewById(R.id.date_bar);
            mWeekTextView = (TextView) findViewById(R.id.week_num);
        } else {
            // Create a new TextView to show the formatted date range.
            mDateRange = (TextView) getLayoutInflater().inflate(R.layout.date_range_title, null);
        }
        mSeekbar = (SeekBar) findViewById(R.id.seekBar);
        // The listener runs once after the bar's first layout to place it under the scale button,
        // then removes itself in onLayoutChange.
        mSeekbar.addOnLayoutChangeListener(this);
        mSeekbar.setProgress(50);
        setupSeekBar();

        setupToolbar(viewType);

        int i = (int) getResources().getDimension(R.dimen.scale_bar_width);

        setupNavDrawer();
        setupFloatingActionButton();
        mHomeTime = (TextView) findViewById(R.id.home_time);
        mMiniMonth = findViewById(R.id.mini_month);
        if (mIsTabletConfig && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mMiniMonth.setLayoutParams(
                    new RelativeLayout.LayoutParams(mControlsAnimateWidth, mControlsAnimateHeight));
        }
        mCalendarsList = findViewById(R.id.calendar_list);
        mMiniMonthContainer = findViewById(R.id.mini_month_container);
        mSecondaryPane = findViewById(R.id.secondary_pane);
        mController.registerFirstEventHandler(HANDLER_KEY, this);

        // Builds the first view and sends its GO_TO; the controller handler registration just
        // above must precede it so this activity receives that event.
        initFragments(timeMillis, viewType, icicle);

        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        mContentResolver = getContentResolver();

        Handler handler = new Handler();
        // Sets the year-planner button label 700 ms later; mCurrentView is read when the runnable
        // runs, so it reflects the view that initFragments set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setYPTextForView(mCurrentView);
            }
        }, 700);
    }

    /**
     * Returns true when the permission is held or the platform is older than M, where runtime
     * requests do not exist. Otherwise it starts a request and returns false, and
     * onRequestPermissionsResult continues the chain under id once the user answers.
     */
    private boolean checkPermission(String perm, int id) {
        boolean got = false;
        Log("Checking permission "+perm);
        // We need to ask the user for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            Log("Requesting permission "+perm);
            ActivityCompat.requestPermissions(this, new String[]{perm}, id);
        } else {
            got = true;
        }
        return	got;
    }

    /**
     * Variant for callers outside the setup flow: the answer goes to pc under
     * PERMISSIONS_REQUEST_EXTERNAL. Only one such request may be outstanding; while pCallback is
     * set a second call neither asks nor keeps its callback and just returns false, and a null pc
     * asks nothing.
     */
    public boolean checkPermission(String perm, PermissionCallback pc) {
        boolean got = false;
        // We need to ask the user for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (pCallback == null) {
                pCallback = pc;
                Log("Displaying request for "+perm);
                if (pCallback != null) {
                    ActivityCompat.requestPermissions(this, new String[]{perm}, PERMISSIONS_REQUEST_EXTERNAL);
                }
            }
        } else {
            got = true;
        }
        return	got;
    }

    /**
     * Startup check for an app already set up. Usage types 2 and 3 need calendar write first; each
     * step returns when it had to ask, and the _TOAST cases in onRequestPermissionsResult then ask
     * for storage or finish the activity on refusal.
     */
    private void checkAppPermissions() {
        Log("Usage is "+mUsageType);
        // If not yet set up then deal with permissions later once we found what the user wants to do
        if (mUsageType == -1) {
            return;
        }
        if (mUsageType == 2 || mUsageType == 3) {
            if (!checkPermission(android.Manifest.permission.WRITE_CALENDAR, PERMISSIONS_REQUEST_WRITE_CALENDAR_TOAST)) {
                return;
            }
        }
        if (!checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE_TOAST)) {
            return;
        }
    }

    /**
     * Permission step of the setup flow. Calendar write is asked only when force is set, then
     * storage; gotAllPermissions runs here only if both were already granted, otherwise
     * onRequestPermissionsResult reaches it after the user answers.
     */
    private void checkAppPermissions(boolean force) {
        showUsageError("", -1);
        if (force) {
            if (!checkPermission(android.Manifest.permission.WRITE_CALENDAR, PERMISSIONS_REQUEST_WRITE_CALENDAR)) {
                return;
            }
        }
        if (!checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE)) {
            return;
        }
        gotAllPermissions();
    }

    /**
     * A cancelled request delivers empty arrays, which count as denied; only the first entry is
     * read because each request here asks for a single permission.
     */
    int getResult(int[] grantResults) {
        return	grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log("Got result for "+requestCode);
        int result = getResult(grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_CALENDAR:
                // If request is cancelled, the result arrays are empty.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // After calendar write is granted storage is checked next; if storage is
                    // already held setup completes at once, otherwise the answer returns under
                    // PERMISSIONS_REQUEST_WRITE_STORAGE.
                    if (checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE)) gotAllPermissions();
                } else {
                    showUsageError(R.string.user_rejected_calendar_write_permission, requestCode);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_CALENDAR_TOAST:
                // If request is cancelled, the result arrays are empty.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE_TOAST);
                } else {
                    // At startup, refusing a required permission shows why and closes the activity
                    // instead of running without it.
                    Toast.makeText(getApplicationContext(), R.string.user_rejected_calendar_write_permission, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_STORAGE_TOAST:
                // If request is cancelled, the result arrays are empty.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.user_rejected_storage_write_permission, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    gotAllPermissions();
                } else {
                    showUsageError(R.string.user_rejected_storage_write_permission, requestCode);
                }
                break;

            case PERMISSIONS_REQUEST_GET_ACCOUNTS:
                // If request is cancelled, the result arrays are empty.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    continueCheckAccounts();
                } else {
                    showUsageError(R.string.user_rejected_contact_permission, requestCode);
                }
                break;

            // Forwards the first permission name, or UNKNOWN when none is given, and clears
            // pCallback so the next checkPermission(perm, pc) call can ask again.
            case PERMISSIONS_REQUEST_EXTERNAL:
                if (pCallback != null) {
                    Log("Giving result");
                    String s = "UNKNOWN";
                    if (permissions != null && permissions.length > 0) {
                        s = permissions[0];
                    }
                    pCallback.permissionResult(result, s);
                    pCallback = null;
                } else {
                    Log("Callback not set");
                }
                break;

            case PERMISSIONS_REQUEST_TODO:
                Log("Got "+result+" for request TODO");
                // falls through

            default:
                // Request codes without their own case, including PERMISSIONS_REQUEST_TODO, only
                // clear the cached .ics and .vcs files.
                cleanupCachedEventFiles();
                break;
        }
    }

    /**
     * Builds the support Toolbar as action bar. On phones a CalendarToolbarHandler keeps the title
     * in step with the view type; on tablets the title is fixed per view, with unknown types shown
     * as week. The navigation icon opens the drawer.
     */
    private void setupToolbarOld(int viewType) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            // Set the CalendarToolbarHandler to have the same ordering of views
            // as the ViewType value.
            if (!mIsTabletConfig) {
                mCalendarToolbarHandler = new CalendarToolbarHandler(this, mToolbar, viewType);
            } else {
                int stringResId;
                switch (viewType) {
                    case ViewType.DAY:
                        stringResId = R.string.day_view;
                        break;
                    case ViewType.AGENDA:
                        stringResId = R.string.agenda_view;
                        break;
                    case ViewType.MONTH:
                        stringResId = R.string.month_view;
                        break;
                    default:
                    case ViewType.WEEK:
                        stringResId = R.string.week_view;
                        break;
                }
                mToolbar.setTitle(stringResId);
            }

            mToolbar.setNavigationIcon(R.drawable.ic_menu_navigator);
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDrawer();
                }
            });
            mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
            }
        }
    }

    /**
     * Finds the custom toolbar and gives it its buttons and pop-up lists through
     * configureOurToolbar; viewType is not used here.
     */
    private void setupToolbar(int viewType) {
        mPlanetToolbar = (PlanetToolBar) findViewById(R.id.newappbar);
        configureOurToolbar();
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Leaves the drawer out when the layout has none. The listed entries are hidden because the
     * toolbar offers those actions; hideMenu needs every listed id to exist in the drawer menu.
     */
    public void setupNavDrawer() {
        // Prepare the NavigationView that is the drawer
        if (mDrawerLayout == null) {
            // Don't breakdown just don't include the drawer
            return;
        }

        if (mNavigationView != null) {
            // Set up the option menus in the Navigation View, if the view exists
            mNavigationView.setNavigationItemSelectedListener(this);
            Menu me = mNavigationView.getMenu();
            if (me != null) {
                hideMenu(me, R.id.year_menu_item);
                hideMenu(me, R.id.month_menu_item);
                hideMenu(me, R.id.week_menu_item);
                hideMenu(me, R.id.day_menu_item);
                hideMenu(me, R.id.agenda_menu_item);
                hideMenu(me,R.id.action_linked_account);
                hideMenu(me,R.id.action_select_visible_calendars);
                hideMenu(me,R.id.action_alarms);
                hideMenu(me,R.id.action_repeats);
            }
        }
        showActionBar();
    }

    private void hideMenu(Menu me, int id) {
        me.findItem(id).setVisible(false);
    }

    private void setupSeekBar() {
        seekBar = false;
        setSeekBarView();
    }

    /**
     * Replaces any running hide timer, so the SEEK_HIDE_TIMEOUT countdown restarts from now rather
     * than adding a second timer.
     */
    private void startSeekTimer() {
        if (seekTimer != null) {
            seekTimer.cancel();
        }
        seekTimer = new OneShotIdTimer(SEEK_HIDE_TIMEOUT,this, SEEK_BAR_ID);
    }

    /**
     * Posted to the UI thread because view visibility may only be changed there, and the timer
     * callback that calls this need not run on it.
     */
    private void hideSeekbar() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar = false;
                setSeekBarView();
            }
        });
    }

    private void setSeekBarView() {
        int v = seekBar ? View.VISIBLE : View.GONE;
        mSeekbar.setVisibility(v);
    }

    /**
     * Shows or hides the bar. On show it starts the hide timer, moves the bar under the scale
     * button and installs a listener that forwards only user moves to sendSeek, so setProgress
     * calls from handleEvent or switchViewScales are not sent back out as events.
     */
    private void toggleSeekBar() {
        seekBar = !seekBar;
        setSeekBarView();
        if (seekBar) {
            startSeekTimer();
            int x = getScaleButtonPosition();
            mSeekbar.setX(x);
            Log("Setting x to "+x);
            mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Logger.LogMessage(Logger.INFO1, "Seekbar "+progress+" "+fromUser);
                    if (fromUser) {
                        sendSeek(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            if (seekTimer != null) {
                seekTimer.cancel();
            }
        }
    }

    /**
     * Broadcasts the value as event type 4096 with progress in extraLong; handleEvent clamps that
     * type to 0..100 and sets the bar. Each send also restarts the hide timer, keeping the bar up
     * while it is used.
     */
    private void sendSeek(int progress) {
        startSeekTimer();
        mController.sendEvent(this, 4096L, null, null, -1, ViewType.CURRENT, progress, null, null);
    }

    public void setupFloatingActionButton() {
        mFab.setVisibility(View.GONE);
    }

    private void hideActionBar() {
        if (mPlanetToolbar != null) {
            mPlanetToolbar.setVisibility(View.GONE);
        }
    }

    private void showActionBar() {
        if (mPlanetToolbar != null) {
            mPlanetToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is the handler for if this was started via an Intent to view something.
     * It may be an intent with an ICAL attachment or it may be coming from somewhere else.
     *
     * @param intent The intent used to start the activity.
     * @return The milliseconds since epoch time in this intent.
     */
    private long parseViewAction(final Intent intent,int from) {
        long timeMillis = -1;
        Log("*** ParseViewAction "+intent.getData()+" "+from);
        // Resetting here means onResume only shows an iCalendar intent if one is set after this
        // call.
        ical = null;
        Uri data = intent.getData();
        if (data != null) {
            ContentResolver cr = getContentResolver();
            String s = cr.getType(data);
            Log("*** ParseViewAction type "+ s);
            // Calendar MIME types are handed to handleICal and the method returns -1, so callers
            // fall back to the intent's own time.
            if (s != null && (s.equals("text/calendar") || s.equals("text/x-vcalendar") || s.equals("application/ics"))) {
                handleICal(intent);
                return timeMillis;
            }
        }
        if (data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            Log("Got "+path.size()+" segments ");
            for (int i=0;i<path.size();i++) {
                Log("Path "+i+" is "+path.get(i));
            }

            // A path like events/42 records event 42 as pending, together with the begin and end
            // extras, attendee status, all-day and reschedule flags; the begin extra, 0 when
            // absent, becomes the returned time, and onResume opens the event.
            if (path.size() == 2 && path.get(0).equals("events")) {
                try {
                    mViewEventId = Long.valueOf(data.getLastPathSegment());
                    if (mViewEventId != -1) {
                        mIntentEventStartMillis = intent.getLongExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
                        mIntentEventEndMillis = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
                        mIntentAttendeeResponse = intent.getIntExtra(
                                CalendarContract.Attendees.ATTENDEE_STATUS,
                                CalendarContract.Attendees.ATTENDEE_STATUS_NONE);
                        mIntentAllDay = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                        mIntentReschedule = intent.getBooleanExtra(EXTRA_RESCHEDULE, false);

                        // Open EventInfo later
                        timeMillis = mIntentEventStartMillis;
                    }
                } catch (NumberFormatException e) {
                    // Ignore if mViewEventId can't be parsed
                }
            } else if (path.size() ==2 && path.get(0).equals("todos")) {
                try {
                    mViewToDoId = Long.valueOf(data.getLastPathSegment());
                    Log("Would view todo " + mViewToDoId);
                } catch (NumberFormatException e) {
                    // Ignore if mViewToDoId can't be parsed
                }
            }
        } else {
            mViewToDoId = intent.getLongExtra("ToDoID", -1);
            Log("Would view todo "+mViewToDoId);
        }
        return timeMillis;
    }

    /**
     * Hides the cancel action while it is not needed; setMainPane calls this for every view except
     * agenda.
     */
    private void clearOptionsMenu() {
        if (mOptionsMenu != null) {
            MenuItem progress = mOptionsMenu.findItem(R.id.action_cancel);
            if (progress != null) {
                progress.setVisible(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dynamicTheme.onResume(this);
        Log("OnResume "+mUpdateOnResume);
        mController.registerFirstEventHandler(HANDLER_KEY, this);
        // Cleared here so setMainPane accepts transactions again after a saved state.
        mOnSaveInstanceStateCalled = false;
        mContentResolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, mObserver);
        mContentResolver.registerContentObserver(PlanetToDoContract.ToDo.CONTENT_URI, true, mTObserver);
        if (mUpdateOnResume) {
            initFragments(mController.getTime(), mController.getViewType(), null);
            mUpdateOnResume = false;
        }

        // Display timezone if the calendar is not in the home timezone
        Time t = new Time(mTimeZone);
        // An UPDATE_TITLE with the controller's time and date flags redraws the title, which may
        // have changed while the activity was in the background.
        t.set(mController.getTime());
        mController.sendEvent(this, EventType.UPDATE_TITLE, t, t, -1, ViewType.CURRENT,
                mController.getDateFlags(), null, null);
        if (mControlsMenu != null) {
            mControlsMenu.setTitle(mHideControls ? mShowString : mHideString);
        }
        mPaused = false;
        // Opens the event only when both times came from the intent. The selected time is now when
        // now lies inside the event and -1 otherwise; an event from 10:00 to 11:00 opened at 10:30
        // selects 10:30.
        if (mViewEventId != -1 && mIntentEventStartMillis != -1 && mIntentEventEndMillis != -1) {
            long currentMillis = System.currentTimeMillis();
            long selectedMillis = -1;
            if ((currentMillis > mIntentEventStartMillis)
                    && (currentMillis < mIntentEventEndMillis)) {
                selectedMillis = currentMillis;
            }
            mController.sendEventRelatedEventWithExtra(this, EventType.VIEW_EVENT, mViewEventId,
                    mIntentEventStartMillis, mIntentEventEndMillis, -1, -1,
                    CalendarController.EventInfo.buildViewExtraLong(mIntentAttendeeResponse, mIntentAllDay,
                            mIntentReschedule), selectedMillis);
            // Cleared so the event is not opened again on the next resume.
            mViewEventId = -1;
            mIntentEventStartMillis = -1;
            mIntentEventEndMillis = -1;
            mIntentAllDay = false;
        } else if (mViewToDoId != -1) {
            long currentMillis = System.currentTimeMillis();
            long selectedMillis = -1;
            if ((currentMillis > mIntentEventStartMillis)
                    && (currentMillis < mIntentEventEndMillis)) {
                selectedMillis = currentMillis;
            }
            Log("Viewing todo");

            mController.sendEventRelatedEventWithExtra(this, 32768L,
                    mViewToDoId, mIntentEventStartMillis, mIntentEventEndMillis, -1, -1,
                    0, selectedMillis);
            mViewToDoId = -1;
        } else if (ical != null) {
            runICal(ical);
            ical = null;
        }

        Utils.setMidnightUpdater(mHandler, mTimeChangesUpdater, mTimeZone);
        // Make sure menu is recreated if settings have changed
        invalidateOptionsMenu();
        mCalIntentReceiver = Utils.setTimeChangesReceiver(this, mTimeChangesUpdater);
    }

    /**
     * Undoes onResume's registrations. When finishing it also stops preference callbacks and
     * stores the bar's current value for the current view, so the scale survives the next start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mController.deregisterEventHandler(HANDLER_KEY);
        mPaused = true;
        mHomeTime.removeCallbacks(mHomeTimeUpdater);
        mContentResolver.unregisterContentObserver(mObserver);
        mContentResolver.unregisterContentObserver(mTObserver);
        if (isFinishing()) {
            // Stop listening for changes that would require this to be refreshed
            SharedPreferences prefs = GeneralPreferences.getSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            int current = getScale();
            setScale(mCurrentView, current);
        }
        // Save the last selected view - so it defaults to the same view next time the app starts
        if (mController.getViewType() != ViewType.EDIT &&
                mController.getViewType() != 7 &&
            mController.getViewType() != 10) {
            Utils.setDefaultView(this, mController.getViewType());
        }

        Utils.resetMidnightUpdater(mHandler, mTimeChangesUpdater);
        Utils.clearTimeChangesReceiver(this, mCalIntentReceiver);
      }

    /**
     * Tells listeners through a USER_HOME event that the user is leaving the app before the
     * framework handles the hint.
     */
    @Override
    protected void onUserLeaveHint() {
        mController.sendEvent(this, EventType.USER_HOME, null, null, -1, ViewType.CURRENT);
        super.onUserLeaveHint();
    }

    /**
     * The flag is set first, so any setMainPane call from here on is ignored. For agenda the last
     * shown event id is saved, and initFragments sends it with the restore GO_TO.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mOnSaveInstanceStateCalled = true;
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_KEY_RESTORE_TIME, mController.getTime());
        outState.putInt(BUNDLE_KEY_RESTORE_VIEW, mCurrentView);
        if (mCurrentView == ViewType.EDIT) {
            outState.putLong(BUNDLE_KEY_EVENT_ID, mController.getEventId());
        } else if (mCurrentView == ViewType.AGENDA) {
            Fragment f = getFragmentManager().findFragmentById(R.id.main_pane);
            if (f instanceof AgendaFragment) {
                outState.putLong(BUNDLE_KEY_EVENT_ID, ((AgendaFragment)f).getLastShowEventId());
            }
        }
        outState.putBoolean(BUNDLE_KEY_CHECK_ACCOUNTS, mCheckForAccounts);
    }

    /**
     * Handlers are deregistered and the controller instance removed before the event loader's
     * thread is stopped and cached import files are deleted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        mController.deregisterAllEventHandlers();
        CalendarController.removeInstance(this);
        mEventLoader.stopBackgroundThread();
        cleanupCachedEventFiles();
    }

    /**
     * Cleans up any files in the event cache directory.
     */
    private void cleanupCachedEventFiles() {
        // Deletes only .ics and .vcs files directly in the external cache directory and leaves
        // everything else; nothing happens when external storage is not mounted.
        if (isExternalStorageWritable()) {
            File cacheDir = getExternalCacheDir();
            File[] filesToDelete = cacheDir.listFiles();
            if (filesToDelete != null) {
                for (File f : filesToDelete) {
                    String filename = f.getName();
                    if (filename.endsWith(".ics") || filename.endsWith(".vcs")) {
                        f.delete();
                    }
                }
            }
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the main pane in one transaction. For EDIT the previous view comes from the
     * start-view preference and the event id from the intent data or the saved bundle; other types
     * become their own previous view. After commit a GO_TO makes the controller and the new
     * fragment agree on time and view, except for EDIT.
     */
    private void initFragments(long timeMillis, int viewType, Bundle icicle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mShowCalendarControls) {
            Fragment miniMonthFrag = new MonthByWeekFragment(timeMillis, true);
            ft.replace(R.id.mini_month, miniMonthFrag);
            mController.registerEventHandler(R.id.mini_month, (EventHandler) miniMonthFrag);

            Fragment selectCalendarsFrag = new SelectVisibleCalendarsFragment();
            ft.replace(R.id.calendar_list, selectCalendarsFrag);
            mController.registerEventHandler(R.id.calendar_list, (EventHandler) selectCalendarsFrag);
        }
        // The side controls stay hidden unless they are enabled and the view is not the editor.
        if (!mShowCalendarControls || viewType == ViewType.EDIT) {
            mMiniMonth.setVisibility(View.GONE);
            mCalendarsList.setVisibility(View.GONE);
        }

        if (viewType == ViewType.EDIT) {
            mPreviousView = GeneralPreferences.getSharedPreferences(this).getInt(
                            GeneralPreferences.KEY_START_VIEW, GeneralPreferences.DEFAULT_START_VIEW);

            // Get the selected event from the intent
            long eventId = -1;
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data != null) {
                try {
                    // A last path segment that is not a number leaves eventId at -1.
                    eventId = Long.parseLong(data.getLastPathSegment());
                } catch (NumberFormatException e) {
                }
            } else if (icicle != null && icicle.containsKey(BUNDLE_KEY_EVENT_ID)) {
                eventId = icicle.getLong(BUNDLE_KEY_EVENT_ID);
            }
            long begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
            long end = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, -1);
            CalendarController.EventInfo info = new CalendarController.EventInfo();
            // Begin and end extras of -1 leave the matching time unset.
            if (end != -1) {
                info.endTime = new Time();
                info.endTime.set(end);
            }
            if (begin != -1) {
                info.startTime = new Time();
                info.startTime.set(begin);
            }
            info.id = eventId;
            // We are sending a view event so set the view type to that before
            // creating the view so the view gets initialized with the correct view type.
            mController.setViewType(viewType);
            mController.setEventId(eventId);
        } else {
            mPreviousView = viewType;
        }

        // force is true so the pane is rebuilt even when the type matches mCurrentView, as after a
        // preference change.
        setMainPane(ft, R.id.main_pane, viewType, timeMillis, true);

        ft.commit(); // this needs to be after setMainPane()
        Time t = new Time(mTimeZone);
        t.set(timeMillis);
        // A restored agenda goes to the event id saved in onSaveInstanceState, -1 when none was
        // stored.
        if (viewType == ViewType.AGENDA && icicle != null) {
            mController.sendEvent(this, EventType.GO_TO, t, null,
                    icicle.getLong(BUNDLE_KEY_EVENT_ID, -1), viewType);
        } else if (viewType != ViewType.EDIT) {
            mController.sendEvent(this, EventType.GO_TO, t, null, -1, viewType);
        }
    }

    /**
     * Back returns to mPreviousView from the editor or from a view that asked for it through extra
     * bit 4; otherwise normal back handling applies and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        Log.d("xxx", "Back pressed "+mCurrentView+" "+mBackToPreviousView);
        // Always return to the previous view when the view being displayed resulted in the app
        // starting up in that view
        if (mCurrentView == ViewType.EDIT || mBackToPreviousView) {
            mController.sendEvent(this, EventType.GO_TO, null, null, -1, mPreviousView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gives the item's ToolbarMenuActionProvider its parallel text, icon and id arrays; an item
     * without a provider is logged and keeps no pop-up list.
     */
    private void setupToolButton(Menu menu, int buttonId, int[] text, int[] icons, int[] ids) {
        MenuItem item = menu.findItem(buttonId);
        ToolbarMenuActionProvider provider = (ToolbarMenuActionProvider) MenuItemCompat.getActionProvider(item);
        if (provider != null) {
            provider.setItems(buttonId, text, icons, ids);
        } else {
            Logger.LogMessage(Logger.INFO1, "No provider for "+item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.toolbar_psion, menu);
        setupToolButton(menu,R.id.addentry,addEntryText,addEntryIcon,addEntryIds);
        setupToolButton(menu,R.id.edit_options,editText,editIcon,editIds);
        setupToolButton(menu, R.id.yearplanner, yPText, yPIcon, yPIds);
        // Spreads the toolbar's spare width over the items once the menu exists.
        adjustToolbar();
        return true;
    }

    /**
     * Older title-bar menu: refresh shows only when doWeSync is true, the search view reports to
     * this activity, the hide-controls item is hidden when side controls are off or the view is
     * month or agenda, and the today icon shows the date on Jelly Bean and later.
     */
    public boolean onCreateOptionsMenuOld(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.all_in_one_title_bar, menu);
        Integer extensionMenuRes = mExtensions
                .getExtensionMenuResource(menu);
        if (extensionMenuRes != null) {
            getMenuInflater().inflate(extensionMenuRes, menu);
        }

        menu.findItem(R.id.action_import);
        MenuItem item1 = menu.findItem(R.id.action_refresh);
        item1.setVisible(doWeSync());

        mSearchMenu = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
        if (mSearchView != null) {
            Utils.setUpSearchView(mSearchView, this);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnSuggestionListener(this);
        }

        mControlsMenu = menu.findItem(R.id.action_hide_controls);
        if (!mShowCalendarControls) {
            if (mControlsMenu != null) {
                mControlsMenu.setVisible(false);
                mControlsMenu.setEnabled(false);
            }
        } else if (mControlsMenu != null && mController != null &&
                (mController.getViewType() == ViewType.MONTH
                        || mController.getViewType() == ViewType.AGENDA)) {
            mControlsMenu.setVisible(false);
            mControlsMenu.setEnabled(false);
        } else if (mControlsMenu != null) {
            mControlsMenu.setTitle(mHideControls ? mShowString : mHideString);
        }

        MenuItem menuItem = menu.findItem(R.id.action_today);
        if (Utils.isJellybeanOrLater()) {
            LayerDrawable icon = (LayerDrawable) menuItem.getIcon();
            Utils.setTodayIcon(icon, this, mTimeZone);
        } else {
            menuItem.setIcon(R.drawable.ic_menu_today_no_date_holo_light);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Logger.LogMessage(Logger.INFO1, " option "+getResourceName(itemId)+" selected");
        return actionToolbar(itemId,item);
    }

    /**
     * Dispatches toolbar buttons, pop-up items and menu items. Branches that return early deal
     * with the action fully; every other handled branch ends in one GO_TO with t and extras, where
     * a null t keeps the controller's time and extras default to EXTRA_GOTO_TIME.
     */
    private boolean actionToolbar(int id, MenuItem item) {
        Time t = null;
        int viewType = ViewType.CURRENT;
        long extras = CalendarController.EXTRA_GOTO_TIME;
        if (id == R.id.menu) {
            openDrawer();
        } else if (id == R.id.scale) {
            toggleSeekBar();
        } else if (id == R.id.anniversary
        ||   id == R.id.notes
        ||   id == R.id.events
        ||   id == R.id.todo
        ||   id == R.id.day_entry) {
            // All four add items go through addNewEvent, which picks the event type from the id.
            addNewEvent(id);
        } else if (id == R.id.action_refresh) {
            // The progress bar is shown only when a refresh started; syncComplete hides it again.
            if (mController.refreshCalendars(this)) {
                showProgress(true);
            }
            return	true;
        } else if (id == R.id.action_find) {
            onSearchRequested();
        } else if (id == R.id.edit_entry) {
            // Event type 8192 carries the selected item id in extraLong for the handler of the
            // current view.
            mController.sendEvent(this, 8192L, null, null, -1, ViewType.CURRENT, id, null, null);
            return true;
        } else if (id == R.id.action_today) {
            t = new Time(mTimeZone);
            t.setToNow();
            extras |= CalendarController.EXTRA_GOTO_TODAY;
        } else if (id == R.id.action_goto) {
            // Move to a specific date in the calendar
            t = new Time(mTimeZone);
            t.set(mController.getTime());
            Time n = new Time(mTimeZone);
            n.setToNow();
            Logger.LogMessage(Logger.INFO1, "Using "+t+" for goto from "+mController);
            // The picker starts at the controller's time. Its listener sends its own GO_TO with
            // EXTRA_GOTO_DATE for the chosen day; a year of -1 sends nothing. The GO_TO at the end
            // of this method still runs at once with the current time.
            NewDatePickerDialog d = NewDatePickerDialog.newInstance(t.toMillis(false),new NewDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(NewDatePickerDialog view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    if (year != -1) {
                        Time selectedTime = new Time(mTimeZone);
                        selectedTime.year = year;
                        selectedTime.month = monthOfYear;
                        selectedTime.monthDay = dayOfMonth;
                        selectedTime.normalize(false);
                        long extras = CalendarController.EXTRA_GOTO_TIME
                                | CalendarController.EXTRA_GOTO_DATE;
                        mController.sendEvent(this, EventType.GO_TO, selectedTime, null,
                                selectedTime, -1, ViewType.CURRENT, extras, null, null);
                    }
                }
            });
            d.show(getFragmentManager(), "datePickerDialog");
        } else if (id == R.id.action_hide_controls) {
            // Toggles and stores the preference, then animates the controlsOffset property through
            // setControlsOffset: hiding runs from 0 to the full width, showing from the full width
            // to 0. Views are made visible before showing so they are seen while they slide in.
            mHideControls = !mHideControls;
            Utils.setSharedPreference(this, "preferences_show_controls", !mHideControls);
            item.setTitle(mHideControls ? mShowString : mHideString);
            if (!mHideControls) {
                mMiniMonth.setVisibility(View.VISIBLE);
                mCalendarsList.setVisibility(View.VISIBLE);
                mMiniMonthContainer.setVisibility(View.VISIBLE);
            }
            ObjectAnimator slideAnimation = ObjectAnimator.ofInt(this, "controlsOffset",
                    mHideControls ? 0 : mControlsAnimateWidth,
                    mHideControls ? mControlsAnimateWidth : 0);
            slideAnimation.setDuration(mCalendarControlsAnimationTime);
            ObjectAnimator.setFrameDelay(0);
            slideAnimation.start();
            return true;
        } else if (id == R.id.action_search) {
            return false;
        } else if (id == R.id.action_import) {
            showFileSelect();
        } else if (id == R.id.yp_day) {
            // Each year-planner item sends a GO_TO only when the view differs, but always updates
            // the button label so it names the chosen view.
            if (mCurrentView != ViewType.DAY) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.DAY);
            }
            setYPText(id);
        } else if (id == R.id.yp_week) {
            if (mCurrentView != ViewType.WEEK) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.WEEK);
            }
            setYPText(id);
        } else if (id == R.id.yp_month) {
            if (mCurrentView != ViewType.MONTH) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.MONTH);
            }
            setYPText(id);
        } else if (id == R.id.yp_agenda) {
            if (mCurrentView != ViewType.AGENDA) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.AGENDA);
            }
            setYPText(id);
        } else if (id == R.id.yp_year) {
            if (mCurrentView != 6) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, 6);
            }
            setYPText(id);
        } else if (id == R.id.yp_todo_list) {
            if (mCurrentView != 8) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, 8);
            }
            setYPText(id);
        } else if (id == R.id.yp_anniversary) {
            if (mCurrentView != 9) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, 9);
            }
            setYPText(id);
        } else if (id == R.id.yp_timeline) {
            if (mCurrentView != 11) {
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, 11);
            }
            setYPText(id);
        } else if (id == R.id.copy
                || id == R.id.cut
                || id == R.id.paste
                || id == R.id.reschedule
                || id == R.id.tentative
                || id == R.id.crossout
                || id == R.id.delete) {
            // Copy, cut, paste and the other edit items go out as event type 8192 with the item
            // id, the same path as itemSelected from the edit pop-up menu.
            mController.sendEvent(this, 8192L, null, null, -1, ViewType.CURRENT, id, null, null);
            return true;
        } else {
            return mExtensions.handleItemSelected(item, this);
        }

        // t and extras are only set by the today branch; all other branches reaching here send a
        // GO_TO with a null time and view type CURRENT.
        mController.sendEvent(this, EventType.GO_TO, t, null, t, -1, viewType, extras, null, null);
        return true;
    }

    /**
     * Drawer actions mirror the toolbar's. Every item closes the drawer, and returning false
     * leaves the tapped item unmarked as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.action_refresh:
                if (mController.refreshCalendars(this)) {
                    showProgress(true);
                }
                break;
            case R.id.day_menu_item:
                if (mCurrentView != ViewType.DAY) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1,
                            ViewType.DAY);
                }
                break;
            case R.id.week_menu_item:
                if (mCurrentView != ViewType.WEEK) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1,
                            ViewType.WEEK);
                }
                break;
            case R.id.month_menu_item:
                if (mCurrentView != ViewType.MONTH) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1,
                            ViewType.MONTH);
                }
                break;
            case R.id.agenda_menu_item:
                if (mCurrentView != ViewType.AGENDA) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1,
                            ViewType.AGENDA);
                }
                break;
            case R.id.year_menu_item:
                if (mCurrentView != 6) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1,
                            6);
                }
                break;
            case R.id.action_find:
                onSearchRequested();
                break;
            case R.id.action_select_visible_calendars:
                mController.sendEvent(this, EventType.LAUNCH_SELECT_VISIBLE_CALENDARS,
                        null, null, 0, ViewType.CURRENT);
                break;
            case R.id.action_settings:
                mController.sendEvent(this, EventType.LAUNCH_SETTINGS, null, null, 0, ViewType.CURRENT);
                break;
            case R.id.action_guide:
                doGuide();
                break;
            case R.id.action_about:
                doAbout();
                break;
            case R.id.action_exit:
                finish();
                break;
            default:
                break;
        }
        mDrawerLayout.closeDrawers();
        return false;
    }

    /**
     * Setter for the controlsOffset property that the ObjectAnimators drive by name, so it must
     * stay public under this name. In landscape the controls move right and the container narrows:
     * offset 100 on a width of 300 leaves 200; in portrait they shift vertically and the container
     * shortens the same way, never below 0.
     */
    public void setControlsOffset(int controlsOffset) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMiniMonth.setTranslationX(controlsOffset);
            mCalendarsList.setTranslationX(controlsOffset);
            mControlsParams.width = Math.max(0, mControlsAnimateWidth - controlsOffset);
            mMiniMonthContainer.setLayoutParams(mControlsParams);
        } else {
            mMiniMonth.setTranslationY(controlsOffset);
            mCalendarsList.setTranslationY(controlsOffset);
            if (mVerticalControlsParams == null) {
                mVerticalControlsParams = new LinearLayout.LayoutParams(LinearLayout
                        .LayoutParams.MATCH_PARENT, mControlsAnimateHeight);
            }
            // As the controls slide up, shrink the view so the date below
            // shows up fully.
            mVerticalControlsParams.height = Math.max(0,
                    mControlsAnimateHeight - controlsOffset);
            mMiniMonthContainer.setLayoutParams(mVerticalControlsParams);
        }
    }

    /**
     * Only week start, the two timezone display keys and the home timezone force a rebuild; for
     * the home timezone mTimeZone is re-read first so the rebuilt fragments use the new zone.
     */
    private boolean requiresRedraw(String key) {
        boolean redraw = true;
        Log("### Preference "+key+" changed");
        if (key.equals("preferences_week_start_day")
                || key.equals("preferences_show_today_timezone")
                || key.equals("preferences_show_in_own_timezone")) {
            redraw = true;
        } else if (key.equals("preferences_home_tz")) {
            mTimeZone = Utils.getTimeZone(this, mHomeTimeUpdater);
            redraw = true;
        } else {
            redraw = false;
        }
        return redraw;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // While paused the rebuild waits for onResume; otherwise the current view is rebuilt at
        // once at the controller's time.
        if (requiresRedraw(key)) {
            if (mPaused) {
                mUpdateOnResume = true;
            } else {
                initFragments(mController.getTime(), mController.getViewType(), null);
            }
        }
    }

    /**
     * Swaps the fragment for viewType into viewId. It does nothing after state was saved, or when
     * the type is unchanged unless force is set. With a null ft it opens and commits its own
     * transaction; a given ft is left for the caller to commit.
     */
    private void setMainPane(
            FragmentTransaction ft, int viewId, int viewType, long timeMillis, boolean force) {
        Log("Set MainPane current "+mCurrentView+" "+viewType+"--"+force);
        if (mOnSaveInstanceStateCalled) {
            // Do not attempt to reset the main pane at this point. The state is already saved
            // and cannot be modified. The main pane should be already set at this point.
            return;
        }
        if (!force && mCurrentView == viewType) {
            return;
        }

        boolean doTransition = true;
        // Going to or from month skips the fade transition.
        if (viewType == ViewType.MONTH || mCurrentView == ViewType.MONTH) {
            // Skip the animation for transitions to or from the month view
            doTransition = false;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // Check if our previous view was an Agenda view
        if (mCurrentView == ViewType.AGENDA) {
            Fragment f = fragmentManager.findFragmentById(viewId);
            if (f instanceof AgendaFragment) {
                // If it was, we need to stop it from processing when hidden on
                // rotation, etc.
                ((AgendaFragment) f).removeFragments(fragmentManager);
            }
        }

        // mPreviousView keeps the last real view: going from week to EDIT stores week, and leaving
        // EDIT for day does not overwrite it with EDIT.
        int oldViewType = mCurrentView;
        if (viewType != mCurrentView) {
            // Remember the previous view so it can be returned to, but not the edit view
            if (mCurrentView != ViewType.EDIT && mCurrentView > 0) {
                mPreviousView = mCurrentView;
            }
            mCurrentView = viewType;
        }

        Fragment frag = null;
        Fragment secFrag = null;
        switch (viewType) {
            case ViewType.DAY:
                if (mNavigationView != null) {
                    mNavigationView.getMenu().findItem(R.id.day_menu_item).setChecked(true);
                }
                frag = new NewDayFragment(timeMillis,mTimeZone);
                if (mIsTabletConfig) {
                    setToolbarTitle(R.string.day_view);
                }
                addBackImage(false);
                break;
            case ViewType.AGENDA:
                if (mNavigationView != null) {
                    mNavigationView.getMenu().findItem(R.id.agenda_menu_item).setChecked(true);
                }
                frag = new AgendaFragment(timeMillis, false);
                if (mIsTabletConfig) {
                    setToolbarTitle(R.string.agenda_view);
                }
                addBackImage(false);
                break;
            case ViewType.MONTH:
                if (mNavigationView != null) {
                    mNavigationView.getMenu().findItem(R.id.month_menu_item).setChecked(true);
                }
                frag = new MonthFragment(timeMillis, mTimeZone);

                if (mShowAgendaWithMonth) {
                    secFrag = new AgendaFragment(timeMillis, false);
                }
                if (mIsTabletConfig) {
                    setToolbarTitle(R.string.month_view);
                }
                addBackImage(false);
                break;
            case 6:
                if (mNavigationView != null) {
                    mNavigationView.getMenu().findItem(R.id.year_menu_item).setChecked(true);
                }
                frag = new YearFragment(timeMillis, mTimeZone);
                if (mIsTabletConfig) {
                    setToolbarTitle(R.string.year_view);
                }
                addBackImage(true);
                break;
            // Setup type 7 hides the action button and toolbar and puts the usage-selection
            // fragment in the settings holder instead of the main pane; startWithUsageSet shows
            // the toolbar again later.
            case 7:
                hideActionButton(false);
                hideActionBar();
                frag = new SelectUsageFragment();
                ((SelectUsageFragment) frag).setListener(this);
                viewId = R.id.settingHolder;
                addBackImage(false);
                break;
            case 8:
                frag = new ToDoFragment(timeMillis, mTimeZone);
                addBackImage(true);
                break;
            case 9:
                frag = new AnniversaryFragment(timeMillis,mTimeZone);
                if (mIsTabletConfig) {
                    setToolbarTitle(R.string.year_view);
                }
                addBackImage(true);
                break;
            // Type 10 shows the same selection fragment with setMode(false); giveUsageResult
            // receives its result like type 7.
            case 10:
                hideActionButton(false);
                hideActionBar();
                frag = new SelectUsageFragment();
                ((SelectUsageFragment) frag).setMode(false);
                ((SelectUsageFragment) frag).setListener(this);
                viewId = R.id.settingHolder;
                addBackImage(false);
                break;
            case 11:
                frag = new TimelineFragment(timeMillis, mTimeZone);
                addBackImage(true);
                break;
            // Any other type, WEEK included, shows the week fragment.
            default:
                if (mNavigationView != null) {
                    mNavigationView.getMenu().findItem(R.id.week_menu_item).setChecked(true);
                }
                frag = new WeekFragment(timeMillis, mTimeZone);
                if (mIsTabletConfig) {
                    setToolbarTitle(R.string.week_view);
                }
                addBackImage(true);
                break;
        }

        if (mCalendarToolbarHandler != null) {
            mCalendarToolbarHandler.setCurrentMainView(viewType);
        }

        if (!mIsTabletConfig) {
            refreshActionbarTitle(timeMillis);
        }

        // The date range text is visible only on tablets and never in agenda.
        if (!mIsTabletConfig) {
            mDateRange.setVisibility(View.GONE);
        } else if (viewType != ViewType.AGENDA) {
                mDateRange.setVisibility(View.VISIBLE);
        } else {
            mDateRange.setVisibility(View.GONE);
        }

        if (viewType != ViewType.AGENDA) {
            clearOptionsMenu();
        }
        boolean doCommit = false;
        if (ft == null) {
            doCommit = true;
            ft = fragmentManager.beginTransaction();
        }
        if (doTransition) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        ft.replace(viewId, frag);
        // Outside setup the settings holder is emptied and hidden and the main pane shown; the
        // setup types do the reverse.
        if (viewId != R.id.settingHolder) {
            FrameLayout v = (FrameLayout) findViewById(R.id.settingHolder);
            v.setVisibility(View.GONE);
            v.removeAllViews();
            findViewById(R.id.main_pane).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settingHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.main_pane).setVisibility(View.GONE);
        }
        if (mShowAgendaWithMonth) {
            if (secFrag != null) {
                ft.replace(R.id.secondary_pane, secFrag);
                mSecondaryPane.setVisibility(View.VISIBLE);
            } else {
                mSecondaryPane.setVisibility(View.GONE);
                Fragment f = fragmentManager.findFragmentById(R.id.secondary_pane);
                if (f != null) {
                    ft.remove(f);
                }
                mController.deregisterEventHandler(R.id.secondary_pane);
            }
        }
        // Registered under its container id so controller events reach the new view; a month
        // secondary agenda registers under the same id.
        mController.registerEventHandler(viewId, (EventHandler)frag);
        if (secFrag != null) {
            mController.registerEventHandler(viewId, (EventHandler)secFrag);
        }
        // isLandView returns true for every type, so landscape is requested on each change unless
        // the old view was type 6.
        if (isLandView(viewType)) {
            if (oldViewType != 6) {
                requestOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (isLandView(oldViewType)) {
            requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Stores the outgoing view's bar value and loads the incoming view's, after mCurrentView
        // has changed and before commit.
        switchViewScales(oldViewType,viewType);
        if (doCommit) {
            ft.commit();
        }
    }

    /**
     * Every view type counts as a landscape view.
     */
    private boolean isLandView(int viewType) {
        return true;
    }

    /**
     * Only phones have a CalendarToolbarHandler; elsewhere this does nothing.
     */
    private void refreshActionbarTitle(long timeMillis) {
        if (mCalendarToolbarHandler != null) {
            mCalendarToolbarHandler.setTime(timeMillis);
        }
    }

    /**
     * Formats the range with the event's extraLong as DateUtils flags, using a single instant when
     * no end is given. The secondary fields use the selected time when present. Accessibility
     * focus is announced only when the text changed, so repeated updates stay quiet.
     */
    private void setTitleInActionBar(EventInfo event) {
        if (event.eventType != EventType.UPDATE_TITLE) {
            return;
        }
        long start = event.startTime.toMillis(false /* use isDst */);
        long end;
        if (event.endTime != null) {
            end = event.endTime.toMillis(false /* use isDst */);
        } else {
            end = start;
        }

        String msg = Utils.formatDateRange(this, start, end, (int)event.extraLong);
        CharSequence oldDate =  mDateRange.getText();
        mDateRange.setText(msg);
        if (event.selectedTime != null) {
            start = event.selectedTime.toMillis(true);
        }
        updateSecondaryTitleFields(start);
        if (!TextUtils.equals(oldDate, msg)) {
            mDateRange.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            if (mShowWeekNum && mWeekTextView != null) {
                mWeekTextView.sendAccessibilityEvent(
                        AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    // additional actions when the title is updated, mostly for "tablet" configs
    private void updateSecondaryTitleFields(long visibleMillisSinceEpoch) {
        // The week setting and zone are re-read on every call so preference changes show without a
        // rebuild.
        mShowWeekNum = Utils.getShowWeekNumber(this);
        mTimeZone = Utils.getTimeZone(this, mHomeTimeUpdater);
        if (visibleMillisSinceEpoch != -1) {
            int weekNum = Utils.getWeekNumberFromTime(visibleMillisSinceEpoch, this);
            mWeekNum = weekNum;
        }

        // Tablet week view shows the week number; tablet day view shows the day-of-week text built
        // from the visible and today's Julian days; the label is hidden otherwise.
        if (mShowWeekNum && mCurrentView == ViewType.WEEK && mIsTabletConfig &&
                mWeekTextView != null) {
            String weekString = getResources().getQuantityString(R.plurals.weekN, mWeekNum,
                    mWeekNum);
            mWeekTextView.setText(weekString);
            mWeekTextView.setVisibility(View.VISIBLE);
        } else if (visibleMillisSinceEpoch != -1 && mWeekTextView != null &&
                mCurrentView == ViewType.DAY && mIsTabletConfig) {
            Time time = new Time(mTimeZone);
            time.set(visibleMillisSinceEpoch);
            int julianDay = Time.getJulianDay(visibleMillisSinceEpoch, time.gmtoff);
            time.setToNow();
            int todayJulianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
            String dayViewText = Utils.getDayOfWeekString(julianDay, todayJulianDay,
                    visibleMillisSinceEpoch, this);
            mWeekTextView.setText(dayViewText);
            mWeekTextView.setVisibility(View.VISIBLE);
        } else if (mWeekTextView != null && (!mIsTabletConfig || mCurrentView != ViewType.DAY)) {
            mWeekTextView.setVisibility(View.GONE);
        }

        // The home time shows only in day, week and agenda and only when the app zone differs from
        // the device zone. The update is re-posted for the next minute boundary: at 10:15:20.000
        // the delay is 60000 - 20000 = 40000 ms.
        if (mHomeTime != null &&
                (mCurrentView == ViewType.DAY || mCurrentView == ViewType.WEEK || mCurrentView == ViewType.AGENDA) &&
                !TextUtils.equals(mTimeZone, Time.getCurrentTimezone())) {
            Time time = new Time(mTimeZone);
            time.setToNow();
            long millis = time.toMillis(true);
            boolean isDST = time.isDst != 0;
            int flags = DateUtils.FORMAT_SHOW_TIME;
            if (DateFormat.is24HourFormat(this)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
            String timeString = (new StringBuilder(Utils.formatDateRange(this, millis, millis,
                    flags))).append(" ")
                    .append(TimeZone.getTimeZone(mTimeZone).getDisplayName(isDST, TimeZone.SHORT,
                            Locale.getDefault())).toString();
            String timeString1 = getTimezoneDisplay(mTimeZone);
            mHomeTime.setText(timeString1);
            mHomeTime.setVisibility(View.VISIBLE);
            mHomeTime.removeCallbacks(mHomeTimeUpdater);
            mHomeTime.postDelayed(mHomeTimeUpdater, DateUtils.MINUTE_IN_MILLIS
                    - (millis % DateUtils.MINUTE_IN_MILLIS));
        } else if (mHomeTime != null) {
            mHomeTime.setVisibility(View.GONE);
        }
    }

    @Override
    public long getSupportedEventTypes() {
        long	types =
                EventType.GO_TO |
                EventType.VIEW_EVENT |
                4096L |
                EventType.UPDATE_TITLE;
        return types;
    }

    /**
     * Reacts to controller events. GO_TO with EDIT opens a day summary instead of a view; other
     * GO_TO events switch the pane, update the planner label and may slide side controls.
     * VIEW_EVENT opens an event or forwards it to the agenda, UPDATE_TITLE redraws the date text,
     * and 4096 moves the bar. Every path ends by updating the title fields with the display time,
     * -1 when none.
     */
    @Override
    public void handleEvent(EventInfo event) {
        long displayTime = -1;
        Log("AIO Handle event "+event.eventType);
        if (event.eventType == EventType.GO_TO) {
            if (event.viewType == ViewType.EDIT) {
                showDaySummary(event);
                return;
            }
            // Extra bit 4 marks a view that back should leave again; a change to any view other
            // than the controller's previous one clears the mark.
            if ((event.extraLong & 4L) != 0) {
                mBackToPreviousView = true;
            } else if (event.viewType != mController.getPreviousViewType()
                    && event.viewType != ViewType.EDIT) {
                mBackToPreviousView = false;
            }
            // data is expected to be the time to go to
            doutput("Set Main Pane "+event.viewType+" "+event.startTime+" ");
            // force is false, so a GO_TO to the current type keeps the existing fragment;
            // startTime must be set for every GO_TO that gets here.
            setMainPane(null, R.id.main_pane, event.viewType, event.startTime.toMillis(false), false);
            setYPTextForView(event.viewType);
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }

            // Check if this is with the side pane - either agenda event details or
            // month/agenda with calendar list
            if (mShowCalendarControls) {
                int animValue;
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    animValue = mControlsAnimateWidth;
                } else {
                    animValue = mControlsAnimateHeight;
                }
                // Hide the calendar controls in the month and agenda view
                boolean hideControls = false;
                switch (event.viewType) {
                    case ViewType.MONTH:
                    case ViewType.AGENDA:
                        hideControls = true;
                }
                if (mControlsMenu != null) {
                    mControlsMenu.setVisible(!hideControls);
                    mControlsMenu.setEnabled(!hideControls);
                }
                // Month and agenda, or the user's hide setting, take the side views away; a
                // slide-out runs only when they were visible, otherwise they are hidden at once.
                if (hideControls || mHideControls) {
                    mShowSideViews = false;

                    if (!mHideControls) {
                        // Slide out instead of hiding directly
                        ObjectAnimator slideAnimation =
                                ObjectAnimator.ofInt(this, "controlsOffset", 0, animValue);
                        slideAnimation.addListener(mSlideAnimationDoneListener);
                        slideAnimation.setDuration(mCalendarControlsAnimationTime);
                        ObjectAnimator.setFrameDelay(0);
                        slideAnimation.start();
                    } else {
                        mMiniMonth.setVisibility(View.GONE);
                        mCalendarsList.setVisibility(View.GONE);
                        mMiniMonthContainer.setVisibility(View.GONE);
                    }
                } else {
                    mShowSideViews = true;
                    mMiniMonth.setVisibility(View.VISIBLE);
                    mCalendarsList.setVisibility(View.VISIBLE);
                    mMiniMonthContainer.setVisibility(View.VISIBLE);
                    if (!mHideControls && (mController.getPreviousViewType() == ViewType
                            .MONTH || mController.getPreviousViewType() == ViewType.AGENDA)) {
                        // Slide in instead of appear directly
                        ObjectAnimator slideAnimation =
                                ObjectAnimator.ofInt(this, "controlsOffset", animValue, 0);
                        slideAnimation.setDuration(mCalendarControlsAnimationTime);
                        ObjectAnimator.setFrameDelay(0);
                        slideAnimation.start();
                    }
                }
            }
            // The display time prefers the selected time over the range start, so the title
            // follows the tapped day.
            if (event.selectedTime != null) {
                displayTime = event.selectedTime.toMillis(true);
            } else {
                displayTime = event.startTime.toMillis(true);
            }

            if (!mIsTabletConfig) {
                refreshActionbarTitle(displayTime);
            }
        } else if (event.eventType == EventType.VIEW_EVENT) {
            if ((mCurrentView == ViewType.AGENDA) && mShowEventDetailsWithAgenda) {
                // Event info is handled by the embedded event info in the
                // agenda view.
                if ((event.startTime != null) && (event.endTime != null)) {
                    // All-day times are held in UTC, so both ends are moved to local time before
                    // the agenda GO_TO, or the agenda could land on the neighbouring day.
                    if (event.isAllDay()) {
                        // Since the all-day event's time is always set in UTC,
                        // correct the time to the local TimeZone.
                        Utils.convertAlldayUtcToLocal(event.startTime, event.startTime.toMillis(false), mTimeZone);
                        Utils.convertAlldayUtcToLocal(event.endTime, event.endTime.toMillis(false), mTimeZone);
                    }
                    // The embedded agenda shows the event itself; 18 is passed as the GO_TO
                    // extras.
                    mController.sendEvent(this, EventType.GO_TO, event.startTime, event.endTime,
                            event.selectedTime, event.id, ViewType.AGENDA,
                            18L,
                            null, null);
                } else if (event.selectedTime != null) {
                    mController.sendEventFromView(this, EventType.GO_TO, event.selectedTime, event.selectedTime, event.id, ViewType.AGENDA);
                }
            } else {
                if (event.selectedTime != null && mCurrentView != ViewType.AGENDA) {
                    // Make this visible to the second pane if needed
                    mController.sendEventFromView(this,EventType.GO_TO, event.selectedTime, event.selectedTime, -1, ViewType.CURRENT);
                }
                int response = event.getResponse();
                // Per-view full-screen flags choose CreateEventDialog; otherwise an
                // EventInfoFragment placed at the tap position replaces any one already shown
                // under the same tag. Any failure while building it is logged and nothing is
                // shown.
                if ((mCurrentView == ViewType.AGENDA) && mShowEventInfoFullScreenAgenda
                || (((mCurrentView == ViewType.DAY) || (mCurrentView == ViewType.WEEK) || (mCurrentView == ViewType.MONTH) || (mCurrentView == 6) || (mCurrentView == 11)) && mShowEventInfoFullScreen)) {
                    Log("Handling view event in AIO showing activity "+event.isReschedule());
                    CreateEventDialog eventd = CreateEventDialog.newInstance(event.id, event.startTime.toMillis(false), event.endTime.toMillis(false), event.isReschedule());
                    eventd.show(getSupportFragmentManager(), "dySum");
                } else {
                    // Create an event info fragment and display it
                    try {
                        Log("Handling view event in AIO showing fragment");
                        EventInfoFragment fragment = new EventInfoFragment(this, event.id, event.startTime.toMillis(false), event.endTime.toMillis(false),
                                response, true, 1, null);
                        fragment.setDialogParams(event.x, event.y, mActionBar.getHeight());
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        Fragment fOld = fm.findFragmentByTag(EVENT_INFO_FRAGMENT_TAG);
                        if (fOld != null && fOld.isAdded()) {
                            ft.remove(fOld);
                        }
                        ft.add(fragment, EVENT_INFO_FRAGMENT_TAG);
                        ft.commit();
                    } catch (Exception e) {
                        Log("Threw "+e+" trying to view event check viewType has been added");
                    }
                }
            }
            displayTime = event.startTime.toMillis(true);
        } else if (event.eventType == EventType.UPDATE_TITLE) {
            setTitleInActionBar(event);
            if (!mIsTabletConfig) {
                refreshActionbarTitle(mController.getTime());
            }
            Log("Title handled");
        } else if (event.eventType == 4096L) {
            // Clamped to the bar's range: 130 becomes 100 and -5 becomes 0.
            int value = (int) event.extraLong;
            if (value < 0) {
                value = 0;
            } else if (value > 100) {
                value = 100;
            }
            mSeekbar.setProgress(value);
        }

        updateSecondaryTitleFields(displayTime);
        Log("Event handled");
    }

    /**
     * Click handler given a view; opens settings with extra 2.
     */
    public void handleSelectSyncedCalendarsClicked(View v) {
        mController.sendEvent(this, EventType.LAUNCH_SETTINGS, null, null, null, 0,
                ViewType.CURRENT, 2L, null, null);
    }

    @Override
    public void eventsChanged() {
        mController.sendEvent(this, EventType.EVENTS_CHANGED, null, null, -1, ViewType.CURRENT);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Do nothing
        return false;
    }

    /**
     * Collapses the search field and sends the query with this component's name in a SEARCH event.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchMenu.collapseActionView();
        mController.sendEvent(this, EventType.SEARCH, null, null, -1, ViewType.CURRENT, 0, query, getComponentName());
        return true;
    }

    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        switch (itemPosition) {
            case BUTTON_DAY_INDEX:
                if (mCurrentView != ViewType.DAY) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.DAY);
                }
                break;
            case BUTTON_WEEK_INDEX:
                if (mCurrentView != ViewType.WEEK) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.WEEK);
                }
                break;
            case BUTTON_MONTH_INDEX:
                if (mCurrentView != ViewType.MONTH) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.MONTH);
                }
                break;
            case BUTTON_AGENDA_INDEX:
                if (mCurrentView != ViewType.AGENDA) {
                    mController.sendEvent(this, EventType.GO_TO, null, null, -1, ViewType.AGENDA);
                }
                break;
            default:
                Log.w(TAG, "ItemSelected event from unknown button: "
                        + itemPosition);
                break;
        }
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int i) {
        mSearchMenu.collapseActionView();
        return false;
    }

    /**
     * Opens a summary of the day at the event's start, sharing this activity's event loader.
     */
    private void showDaySummary(EventInfo e) {
        long	date = e.startTime.toMillis(false);
        DaySummaryDialog	daySum = DaySummaryDialog.newInstance(date, mEventLoader, this, mTimeZone);
        daySum.show(getFragmentManager(),"dySum");
    }

    private void showCurrentDaySummary() {
        long	date = mController.getTime();
        DaySummaryDialog	daySum = DaySummaryDialog.newInstance(date, mEventLoader, this, mTimeZone);
        daySum.show(getFragmentManager(),"dySum");
    }

    private void showCreateEvent() {
        CreateEventDialog	event = CreateEventDialog.newInstance(mController.getTime(), R.mipmap.icon_account_white_1x, "Test");
        event.show(getSupportFragmentManager(),"dySum");
    }

    private void showCreateToDo() {
        CreateToDoDialog event = CreateToDoDialog.newInstance(mController.getTime(), R.mipmap.icon_account_white_1x, "Test");
        event.show(getSupportFragmentManager(),"dySum");
    }

    private void showFileSelect() {
        FileExplorerDialog filed = FileExplorerDialog.newInstance(null, null, this);
        filed.show(getFragmentManager(), "dySum");
    }

    /**
     * Callback from the day summary: the add button sends CREATE_EVENT with the cookie the dialog
     * passed back.
     */
    @Override
    public void buttonClicked(int id, long cookie) {
        doutput("Button " + id + " pressed");
        if (id == R.id.add) {
            mController.sendEventRelatedEvent(this, EventType.CREATE_EVENT, -1, cookie, 0, 0, 0, -1);
        }

    }

    @Override
    public void itemSelected(Event e, long cookie) {
        mController.sendEventRelatedEvent(this, EventType.VIEW_EVENT, e, cookie);
    }

    @Override
    public void buttonClicked(int id) {
        Log.d("XXX", "Button "+id+" clicked ");

    }

    /**
     * Callback from the file explorer; a null file means nothing was chosen.
     */
    @Override
    public void itemSelected(File f) {
        if (f!= null) {
            Log.d(MTAG, "Selected file "+f.getName());
            doImport(f);
        }
    }

    private void doImport(File f) {
        // The import itself runs in ImportActivity, which gets the file as a file URI.
        Intent i = new Intent(this, ImportActivity.class);
        i.setData(Uri.fromFile(f));
        startActivity(i);
    }

    private void doutput(String mess) {
        Logger.LogMessage(Logger.INFO1, mess);
    }

    public EventLoader getEventLoader() {
        return	mEventLoader;
    }

    /**
     * Ends the progress display started by a refresh.
     */
    @Override
    public void syncComplete() {
        Logger.LogMessage(Logger.INFO1, "Sync complete");
        showProgress(false);
    }

    private void showProgress(final boolean state) {
        // Runs on the UI thread because sync completion can be reported from another thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.progressBar);
                if (v != null) {
                    v.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The drawer is closed without animation before the orientation change.
     */
    private void requestOrientation(int o) {
        mDrawerLayout.closeDrawer(Gravity.LEFT, false);
        setRequestedOrientation(o);
    }

    private void showUsageError(int id,final  int permission) {
        String s = getString(id);
        showUsageError(s, permission);
    }

    /**
     * A null or empty message shows nothing. When the dialog is dismissed, the request code is
     * reported to permissionListener unless it is -1; an exception while showing is logged and no
     * dialog appears.
     */
    private void showUsageError(String s, final int permission) {
        Log("Show usageError "+s);
        if (s== null || s.length() == 0) {
            return;
        }
        String title = getString(R.string.setup_permission_required);
        try {
            QuestionDialog qt = QuestionDialog.newInfoInstance(title,s,R.string.understood,new QuestionDialog.Listener() {
                @Override
                public boolean button(int id) {
                    Log("ShowUsage button");
                    return true;
                }

                @Override
                public void dismissed() {
                    Log("Dismissed");
                    if (permission != -1) {
                        permissionListener.permissionDenied(permission);
                    }
                }
            },false);
            qt.show(getFragmentManager(),"dysum");
        } catch (Exception e) {
            Log("Threw "+e+" in showUsageError");
        }
    }

    /**
     * Receives the choice from the usage-selection fragment. 6 and 7 call startWithUsageSet with
     * true and false; 5 keeps the stored type; 0 is stored and starts at once with no account
     * checks; 4 finishes the activity; other types need GET_ACCOUNTS before continueCheckAccounts.
     */
    @Override
    public void giveUsageResult(int r, PermissionListener pl) {
        Logger.LogMessage(Logger.INFO1, "Got result "+r);
        if (r == 6 || r == 7) {
            startWithUsageSet(r == 6);
            return;
        }
        if (r != 5) {
            mUsageType = r;
        }
        permissionListener = pl;
        if (mUsageType == 0) {
            Utils.setSharedPreference(this, "preferences_usage_type", mUsageType);
            startWithUsageSet(true);
        } else if (mUsageType == 4) {
            finish();
        } else if (checkPermission(android.Manifest.permission.GET_ACCOUNTS,PERMISSIONS_REQUEST_GET_ACCOUNTS)) {
            continueCheckAccounts();
        }
    }

    /**
     * Type 3 goes straight to checkGoogle. Other types need an account of the sync adapter type,
     * and if none exists the add-account flow runs and continues to checkGoogle on success.
     */
    private void continueCheckAccounts() {
        if (mUsageType == 3) {
            checkGoogle();
        } else {
            boolean	havePlanet = checkForAccount("com.Pripla.PlanetSyncAdapter");
            if (!havePlanet) {
                addAccount("com.Pripla.PlanetSyncAdapter", "com.Pripla.PlanetSyncAdapter.calendar", R.string
                                .create_an_planet_account_desc,
                        R.string.create_an_planet_account_error,
                        new Runnable() {
                            @Override
                            public void run() {
                                checkGoogle();
                            }
                        }
                );
            } else {
                checkGoogle();
            }
        }
    }

    /**
     * Types 2 and 3 need an account of the second account type, with different error texts for
     * each; every other type, and every success, ends in gotAccounts.
     */
    private void checkGoogle() {
        if (mUsageType == 2 || mUsageType == 3) {
            boolean havegoogle = checkForAccount("com.google");
            if (!havegoogle) {
                addAccount("com.google", "com.android.calendar", R.string.create_an_account_desc,
                        mUsageType == 2 ? R.string.create_an_account_error :
                                R.string.create_an_account_error_no,
                        new Runnable() {
                            @Override
                            public void run() {
                                gotAccounts();
                            }
                        }
                );
            } else {
                gotAccounts();
            }
        } else {
            gotAccounts();
        }
    }

    /**
     * The usage type is stored only here, after the account steps, so an interrupted setup shows
     * the selection again; calendar write is then required for types 2 and 3.
     */
    private void gotAccounts() {
        Utils.setSharedPreference(this, "preferences_usage_type", mUsageType);
        checkAppPermissions(mUsageType == 2 || mUsageType == 3);
    }

    /**
     * With no listener from setup the stored default view starts directly.
     */
    private void gotAllPermissions() {
        if (permissionListener != null) {
            permissionListener.gotAllPermissions();
        } else {
            Log("No permission listener so starting");
            startWithUsageSet(true);
        }
    }

    /**
     * From setup the view comes from the intent and preferences; otherwise it is the previous
     * view, unless that was setup type 10. Shows the toolbar that setMainPane's setup cases hid.
     */
    private void startWithUsageSet(boolean fromSetup) {
        int viewType = ViewType.CURRENT;
        if (fromSetup) {
            viewType = Utils.getViewTypeFromIntentAndSharedPref(this);
        } else {
            viewType = mPreviousView;
            if (viewType == 10) {
                viewType = Utils.getViewTypeFromIntentAndSharedPref(this);
            }
        }
        Logger.LogMessage(Logger.INFO1, " Starting with view "+viewType);
        showActionBar();
        initFragments(mController.getTime(), viewType, null);
    }

    private void hideActionButton(boolean show) {
        if (show) {
            mFab.setVisibility(View.VISIBLE);
        } else {
            mFab.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the grant result and the permission name of a checkPermission(perm, pc) request.
     */
    public interface PermissionCallback {
        void permissionResult(int result, String perm);
    }

    public static int getUsageType() {
        return	mUsageType;
    }

    /**
     * Usage type 0 means no sync; -1 and every other value count as syncing.
     */
    public static boolean doWeSync() {
        return	mUsageType != 0;
    }

    /**
     * True when AccountManager lists at least one account of the given type.
     */
    private boolean checkForAccount(String type) {
        boolean	found = false;
        AccountManager am = AccountManager.get(this);
        Account[] list = am.getAccountsByType(type);
        if (list != null) {
            Logger.LogMessage(Logger.INFO1, " got "+list.length+" for " + type);
        }
        if (list != null && list.length > 0) {
            return true;
        }
        return	found;
    }

    /**
     * Starts the platform add-account flow with an intro message and skip allowed, passing this
     * activity so the account screens can be launched. Cancel or skip shows the mode text and
     * reports GET_ACCOUNTS as denied on dismissal; a normal result runs success; a failed
     * getResult shows the text and still runs success.
     */
    private void addAccount(String type, String auth, int msg, final int mode, final Runnable success) {
        Bundle options = new Bundle();
        options.putCharSequence("introMessage",getResources().getString(msg));
        options.putBoolean("allowSkip",true);
        AccountManager am = AccountManager.get(this);
        am.addAccount(type,auth, null, options, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Logger.LogMessage(Logger.INFO1, "Add account returned " + future);
                if (future.isCancelled()) {
                    Logger.LogMessage(Logger.INFO1, "Cancelled");
                    showUsageError(mode, PERMISSIONS_REQUEST_GET_ACCOUNTS);
                } else {
                    try {
                        Bundle result = future.getResult();
                        showBundle(future.getResult());
                        boolean skip = result.getBoolean("setupSkipped");
                        Logger.LogMessage(Logger.INFO1, "skipped is "+ skip);
                        if (skip) {
                            showUsageError(mode, PERMISSIONS_REQUEST_GET_ACCOUNTS);
                        } else {
                            success.run();
                        }
                    } catch (Exception e) {
                        Log("Add account threw (c)" + e);
                        showUsageError(mode, PERMISSIONS_REQUEST_GET_ACCOUNTS);
                        success.run();
                    }
                }
            }
        },null);
    }

    /**
     * Logs each key and value of the add-account result.
     */
    private void showBundle(Bundle res) {
        for (String key : res.keySet()) {
            Object value = res.get(key);
            Logger.LogMessage(Logger.INFO1, key + " = \"" + value + "\"");
        }
    }

    /**
     * Immersive full screen; the listener sets the full-screen flag again whenever the system
     * clears it.
     */
    private void hideSystemUIOld() {
        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    final View decorView = getWindow().getDecorView();
                    int uiOptions = decorView.getSystemUiVisibility();
                    Logger.LogMessage(Logger.INFO1, " System vis "+visibility+".."+Integer.toHexString(uiOptions));
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });
    }

    /**
     * Shares the toolbar's spare width among the action items. Example: toolbar 1080 px, menu 720
     * px, 6 items gives space 360 and w 60; with drawable padding under 6, 6 px go to that padding
     * and w is 54, so add 27, mod 1, diff 27. The four named buttons get 53 px more right and 1
     * more left padding, the others 27 each side. Errors are logged.
     */
    private void adjustToolbar() {
        try {
            ActionMenuView me = (ActionMenuView) mToolbar.getChildAt(0);
            if (me != null) {
                Toolbar.LayoutParams lp = (Toolbar.LayoutParams) me.getLayoutParams();
                int space = mToolbar.getWidth() - me.getWidth();
                int children = me.getChildCount();
                if (children != 0) {
                    int w = space / children;
                    int r = space - w * children;
                    if (space != 0 && children > 0) {
                        ActionMenuItemView v = (ActionMenuItemView) me.getChildAt(0);
                        int extra = 0;
                        int cd = v.getCompoundDrawablePadding();
                        if (cd < 6 && w > 6) {
                            extra = 6;
                            w -= extra;
                        }
                        int add = w / 2;
                        int mod = extra / 4;
                        int diff = w - add;
                        if (diff != 0 || extra != 0) {
                            for (int i = 0; i < children; i++) {
                                v = (ActionMenuItemView) me.getChildAt(i);
                                v.setMaxLines(1);
                                v.setLines(1);
                                v.setEllipsize(TextUtils.TruncateAt.END);
                                int p = v.getCompoundDrawablePadding();
                                p += extra;
                                v.setCompoundDrawablePadding(p);
                                int left = v.getPaddingLeft();
                                int right = v.getPaddingRight();
                                int top = v.getPaddingTop();
                                int bot = v.getPaddingBottom();

                                int id = v.getId();
                                if (id == R.id.edit_entry || id == R.id.action_today || id == R.id.yearplanner || id == R.id.addentry) {
                                    right = right + diff + add - mod;
                                    left = left + mod;
                                } else {
                                    right = right + diff;
                                    left = left + add;
                                }
                                v.setPadding(left, top, right, bot);
                                // The first and last items get end-border backgrounds so the row
                                // reads as one bordered strip.
                                if (i == 0) {
                                    v.setBackgroundResource(R.drawable.toolbar_menuitem_border_left);
                                } else if (i == children - 1) {
                                    v.setBackgroundResource(R.drawable.toolbar_menuitem_border_right);
                                } else {
                                    v.setBackgroundResource(R.drawable.toolbar_menuitem_border);
                                }
                            }
                            me.postInvalidate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.LogMessage(Logger.INFO1, "Threw "+e+" in dump");
        }
    }

    /**
     * Immersive sticky full screen with hidden navigation; the bars reappear only briefly after a
     * swipe.
     */
    private void hideSystemUI() {
        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
        Logger.LogMessage(Logger.INFO1, "Hiding bar");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.LogMessage(Logger.INFO1, "Focus "+hasFocus);
        // Re-applied on each focus gain, since dialogs and other windows can clear the flags.
        if (hasFocus) {
            hideSystemUI();
            addListener();
        }
    }

    /**
     * Re-hides the system bars when the full-screen flag is cleared while focused.
     */
    private void addListener() {
        final View decorView = getWindow().getDecorView();
        if (!listenerAdded) {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    Logger.LogMessage(Logger.INFO1, "System ui vis="+visibility);
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        hideSystemUI();
                    }
                }
            });
        }
    }

    /**
     * One-shot: the first layout places the bar under the scale button, then this listener removes
     * itself.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int x = getScaleButtonPosition();
        mSeekbar.setX(x);
        Log("Setting x to "+x);
        mSeekbar.removeOnLayoutChangeListener(this);
    }

    private void setToolbarTitle(int resid) {
        mToolbar.setTitle(resid);
    }

    private void addNewEvent(int mode) {
        long	add = 0;
        long    id = EventType.CREATE_EVENT;
        if (mode == R.id.events) {
            add = 16L;
        } else if (mode == R.id.anniversary) {
            id = 262144L;
        } else if (mode == R.id.todo) {
            id = 16384L;
        }
        Time t = new Time();
        t.set(mController.getTime());
        t.second = 0;
        // Round up to the next half hour
        if (t.minute > 30) {
            // Hour 24 after 23:45 is carried into the next day when toMillis converts the fields.
            t.hour++;
            t.minute = 0;
        } else if (t.minute > 0 && t.minute < 30) {
            t.minute = 30;
        }
        mController.sendEventRelatedEventWithExtra(this, id, -1, t.toMillis(true), 0, 0, 0, add, -1);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Focus moves into the drawer so key navigation reaches its items.
        mNavigationView.requestFocus();
        Logger.LogMessage(Logger.INFO1, "Drawer open");
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        Logger.LogMessage(Logger.INFO1, "Drawer closed");
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        Logger.LogMessage(Logger.INFO1, "Drawer state is "+newState);
    }

    /**
     * Logs every child view of the navigation view.
     */
    private void dump(NavigationView m) {
        int count = m.getChildCount();
        Logger.LogMessage(Logger.INFO1, "Menu has "+count+" children");
        for (int i=0;i<count;i++) {
            View v = m.getChildAt(i);
                Logger.LogMessage(Logger.INFO1, "Child " + i + " is " + v);
        }
    }

    /**
     * Prefixes every message with AIO: so this activity's lines can be found in the log.
     */
    void	Log(String mess) {
        Logger.LogMessage(Logger.INFO1, "AIO:"+mess);
    }

    // Replaces the inset foreground drawable of the navigation view via reflection
    private void setNavigationForeground(NavigationView nav,Drawable draw) {
        // The field is looked up on ScrimInsetsFrameLayout, which NavigationView extends, so
        // setting it on nav works; if no field has that name nothing changes.
        Field[] f = ScrimInsetsFrameLayout.class.getDeclaredFields();
        for (Field field : f) {
            Log("Got field " + field.getName());
            if (field.getName().equals("mInsetForeground")) {
                field.setAccessible(true);
                try {
                    field.set(nav, draw);
                    Log("Set field");
                } catch (IllegalArgumentException e) {
                    Log("Illegal Argument Exception");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    Log("Resources NotFound");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log("Illegal Access Exception");
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Types without a label, such as EDIT and the setup types, leave the button text unchanged.
     */
    private void setYPTextForView(int view) {
        int tres= -1;
        switch (view) {
            case (ViewType.AGENDA):
                tres = R.string.agenda_view;
                break;
            case (ViewType.DAY):
                tres = R.string.day_view;
                break;
            case (ViewType.WEEK):
                tres = R.string.week_view;
                break;
            case (ViewType.MONTH):
                tres = R.string.month_view;
                break;
            case 6:
                tres = R.string.year_view;
                break;
            case 8:
                tres = R.string.todo_lists;
                break;
            case 9:
                tres = R.string.anniversary;
                break;
            case 11:
                tres = R.string.timeline;
                break;
        }
        Logger.LogMessage(Logger.INFO1, "+++++  view " + view + "..."+tres);
        if (tres != -1) {
            setYPButtonText(tres);
        }

    }
    /**
     * Finds the position of id in yPIds and uses the text at the same position, so the three
     * year-planner arrays must stay aligned.
     */
    private void setYPText(int id) {
        Log("SetYPText "+id);
        int tres= -1;
        for (int i=0;i<yPIds.length;i++) {
            if (id == yPIds[i]) {
                tres = yPText[i];
                break;
            }
        }
        if (tres != -1) {
            setYPButtonText(tres);
        }
    }

    private void setYPButtonText(int tres) {

        mPlanetToolbar.setButtonText(R.id.yearplanner,tres);
    }

    /**
     * True sets the stored background bitmap when the preference allows, and an out-of-memory
     * error keeps the old background; false clears it to transparent.
     */
    public void addBackImage(boolean show) {
        View v = findViewById(R.id.coordinator_layout);
        if (show) {
            boolean addBack = Utils.getBackImageStatus(this);
            if (addBack) {
                try {
                    Bitmap b = CalendarApplication.getBackgroundBitmap(this);
                    BitmapDrawable bm = new BitmapDrawable(b);
                    v.setBackground(bm);
                } catch (OutOfMemoryError e) {
                    Log("Out of memory adding background");
                }
            }
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Screen x of the scale button moved left by a third of its width, -1 when the button is
     * missing; a button at x 600 and 90 px wide gives 570.
     */
    private int getScaleButtonPosition() {
        int pos = -1;
        View v = mPlanetToolbar.getButton(R.id.scale);
        if (v != null) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            pos = location[0] - v.getWidth() / 3;
        }
        Log("++ returning "+pos+" for position");
        return	pos;
    }

    public int getScale() {
        // -1 when the bar is missing, which setScale treats as nothing to save.
        return	mSeekbar != null ? mSeekbar.getProgress() : -1;
    }

    private String getResourceName(int id) {
        return getResources().getResourceName(id);
    }

    /**
     * Defaults are 50 for every type except 6 and DAY, which start at 0; stored values then
     * replace each entry.
     */
    private void initViewScales() {
        viewScales = new int[12];
        int i;
        for (i=0;i<viewScales.length;i++) {
            viewScales[i] = 50;
        }
        viewScales[6] = 0;
        viewScales[ViewType.DAY] = 0;
        for (i=0;i<viewScales.length;i++) {
            viewScales[i] = Utils.getViewScale(this, i, viewScales[i]);
            Log("Got "+viewScales[i]+" for view "+i);
        }
    }

    /**
     * Example: leaving week at 66 stores 66 for week; a stored 150 for the new view is passed as
     * is to setScaler but shown on the bar as 100.
     */
    private void switchViewScales(int oldView, int newView) {
        int s = getScale();
        setScale(oldView,s);
        int d = getScale(newView);
        setScaler(newView,d);
        Log("Saved "+s+" for "+oldView+" setting "+d+" for new view");
        if (d < 0) {
            d = 0;
        } else if (d > 100) {
            d = 100;
        }
        mSeekbar.setProgress(d);
    }

    private void setScale(int view, int scale) {
        // Types outside 0 to 11, such as EDIT at -1 or setup values out of range, are not stored.
        if (view >= 0 && view < viewScales.length && scale != -1) {
            viewScales[view] = scale;
            saveViewScale(view);
        }
    }

    /**
     * Unknown types read as 0.
     */
    private int getScale(int view) {
        return ((view >= 0 && view < viewScales.length) ? viewScales[view] : 0);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean	done = true;
        Log("AIO dispatch KeyEvent "+event.getKeyCode()+" : "+event.getAction());
        getWindow();
        int code = event.getKeyCode();
        int action = event.getAction();
        int mod = event.getModifiers();
        if (seekBar) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    adjustSeek(-1);
                    return done;
                } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    adjustSeek(1);
                    return done;
                } else if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ENTER) {
                    toggleSeekBar();
                    return done;
                }
            } else if (action == KeyEvent.ACTION_UP) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ENTER) {
                    return done;
                }
            }
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if ((mod & KeyEvent.META_CTRL_ON) != 0) {
                    if (code == KeyEvent.KEYCODE_S) {
                        switchDisplay();
                        return done;
                    } else if (code == KeyEvent.KEYCODE_T) {
                        createToDo();
                    } else if (code == KeyEvent.KEYCODE_N) {
                        createEvent();
                    } else if (code == KeyEvent.KEYCODE_D) {
                        gotoToday();
                    } else if (code == KeyEvent.KEYCODE_F) {
                        onSearchRequested();
                    } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                        adjustSeek(-1);
                        return done;
                    } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        adjustSeek(1);
                        return done;
                }
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if ((mod & KeyEvent.META_CTRL_ON) != 0) {
                if (code == KeyEvent.KEYCODE_S || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return done;
                }
            }
        }
        done = super.dispatchKeyEvent(event);
        return done;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    private void startAsync(int amount) {
    }

    private void startAsyncReal() {
    }

    /**
     * Reads lines of the form NAME:value. MESSAGE shows an information question, SCREEN replaces
     * the content with a text screen, BOOM shows a question whose button ends the process. Names
     * ignore case, lines without a colon are skipped, and only the first colon splits, so
     * MESSAGE:a:b shows a:b.
     */
    @Override
    public void doCallback(String resp) {
        if (resp != null) {
            String[] lines = resp.split("\n");
            for (int i=0;i<lines.length;i++) {
                String res = lines[i];
                if (res != null) {
                    int pos = res.indexOf(':');
                    if (pos != -1) {
                        String what = res.substring(0,pos);
                        String value = res.substring(pos+1);
                        if (what.equalsIgnoreCase(MESG_BLOCK)) {
                            showQuestion(value, null);
                        } else if (what.equalsIgnoreCase(SCREEN_BLOCK)) {
                            showScreen(value);
                        } else if (what.equalsIgnoreCase(BOOM_BLOCK)) {
                            showQuestion(value, this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the text and listener, then shows a question that cannot be cancelled.
     */
    private void showQuestion(String req, QuestionDialog.Listener who) {
        keepQuestion = req;
        keepListener = who;
        QuestionDialog qd = QuestionDialog.newInfoInstanceNoCancel("",req,who);
        qd.show(getFragmentManager(), "dySum");
    }

    /**
     * Listener for questions shown with this as listener: any button ends the process.
     */
    @Override
    public boolean button(int id) {
        Log ("Got button "+id);
        System.exit(-1);
        return false;
    }

    @Override
    public void dismissed() {
        Log("Dismissed");
    }

    /**
     * Replaces the whole content with SHOW_VIEW and puts the text in its textView1.
     */
    private void showScreen(String req) {
        setView(SHOW_VIEW);
        TextView t = (TextView) findViewById(R.id.textView1);
        if (t != null) {
            t.setText(req);
        }
    }

    /**
     * Only SHOW_VIEW replaces the content; its exit view ends the process.
     */
    private void setView(int which) {
        View canvas = LayoutInflater.from(this).inflate(which, null, false);
        if (which == SHOW_VIEW) {
            setContentView(canvas);
            View v = canvas.findViewById(R.id.exit);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.exit(-1);
                    }
                });
            }
        }
    }

    /**
     * Opens the edit pop-up list for item id; the chosen id comes back through itemSelected(int).
     */
    public void showOptionMenu(int id) {
        MenuDialog filed = MenuDialog.newInstance(editText, editIcon, editIds, this, id, -1);
        filed.show(getFragmentManager(), "dySum");
    }

    @Override
    public void itemSelected(int id) {
        Log("Item "+getResourceName(id)+" in AIO");
        mController.sendEvent(this, 8192L, null, null, -1, ViewType.CURRENT, id, null, null);
    }

    private void configureOurToolbar() {
        // Sets the main buttons and the pop-up lists for add, edit and year planner.
        if (mPlanetToolbar != null) {
            mPlanetToolbar.setButtons(toolbarTexts,toolbarIcons,toolbarIds);
            mPlanetToolbar.setItemListener(this,getFragmentManager());
            mPlanetToolbar.addButtonMenu(R.id.addentry,addEntryText,addEntryIcon,addEntryIds);
            mPlanetToolbar.addButtonMenu(R.id.edit_options,editText,editIcon,editIds);
            mPlanetToolbar.addButtonMenu(R.id.yearplanner,yPText,yPIcon,yPIds);
        } else {
            Log("Could not find our toolbar");
        }
    }

    @Override
    public void itemClicked(int id) {
        Log(getResourceName(id)+" was clicked ");
        actionToolbar(id,null);
    }

    /**
     * Moves to the next step of scales above or below the current value. With weekScales at 40, +1
     * picks 66 and -1 picks 33. The index and value are clamped, then the value is shown and
     * broadcast.
     */
    private void adjustSeek(int amount) {
        int seek = mSeekbar.getProgress();
        scalePos = findPosition(seek,amount);
        int oseek = seek;
        int op = scalePos;
        if (scalePos < 0) {
            scalePos = 0;
        } else if (scalePos > scales.length-1) {
            scalePos = scales.length-1;
        }
        seek = scales[scalePos];
        if (seek < 0) {
            seek = 0;
        } else if (seek > 100) {
            seek = 100;
        }
        Log("Seeking "+amount+" from "+oseek+" to "+seek);
        mSeekbar.setProgress(seek);
        sendSeek(seek);
    }

    /**
     * Week, month and type 8 use four steps, day three, type 11 twelve, others steps of ten.
     * scalePos becomes the first step above scale; when none is above, as for 100, it keeps its
     * old value.
     */
    private void setScaler(int view, int scale) {
        if (view == ViewType.WEEK || view == ViewType.MONTH || view == 8) {
            scales = weekScales;
        } else if (view == ViewType.DAY) {
            scales = dayScales;
        } else if (view == 11) {
            scales = timelineScales;
        } else {
            scales = normalScales;
        }
        for (int i=0;i<scales.length;i++) {
            if (scales[i] > scale) {
                scalePos = i;
                break;
            }
        }
    }

    private static int[] weekScales = {0, 33, 66, 100};
    private static int[] dayScales = {0, 50, 100};
    private static final int[] normalScales = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    private static final int[] timelineScales = {0, 9, 18, 27, 36, 45, 54, 63, 72, 81, 90, 100};

    /**
     * +1 returns the first step above seek, else the last index; any other amount returns the last
     * step below seek, else 0. In dayScales at 50, +1 gives 2 and -1 gives 0.
     */
    private int findPosition(int seek, int amount) {
        Log("Finding position closest to "+seek+" "+amount);
        if (amount == 1) {
            for (int i=0;i<scales.length;i++) {
                if (scales[i] > seek) {
                    return	i;
                }
            }
            return	scales.length-1;
        } else {
            for (int i=scales.length-1;i>=0;i--) {
                if (scales[i] < seek) {
                    return	i;
                }
            }
        }
        return	0;
    }

    // Views cycled through by the display switch shortcut
    private static final int[] viewList = {ViewType.DAY, ViewType.WEEK, ViewType.MONTH, 6, 8, 9, 11};

    /**
     * Moves to the next view in viewList, wrapping from 11 back to DAY; when the current view is
     * not listed, as for agenda, nothing happens.
     */
    private void switchDisplay() {
        for (int i=0;i<viewList.length;i++) {
            if (mCurrentView == viewList[i]) {
                int n = i+1;
                if (n >= viewList.length) {
                    n = 0;
                }
                if (viewList[n]  == 11) {

                }
                int view = viewList[n];
                Log("Selecting view "+view);
                mController.sendEvent(this, EventType.GO_TO, null, null, -1, view);
                break;
            }
        }
    }

    private void createToDo() {
        long time = mController.getTime();
        Time	dummy = new Time();
        dummy.set(time);
        mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this, 16384L, -1, dummy.toMillis(false), 0, 0, 0, 0, -1, null, -1);
    }

    /**
     * Sends CREATE_EVENT at the controller's current time with no title and no calendar id.
     */
    private void createEvent() {
        long time = mController.getTime();
        Time	dummy = new Time();
        dummy.set(time);
        mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this, EventType.CREATE_EVENT, -1, dummy.toMillis(false), 0, 0, 0, 0, -1, null, -1);
    }

    /**
     * Shows the about dialog.
     */
    private void doAbout() {
        AboutDialog lay = AboutDialog.newInstance();
        lay.show(getFragmentManager(),"dySum");
    }

    /**
     * Returning false tells the framework no search was started, so the platform search UI never
     * appears.
     */
    @Override
    public boolean onSearchRequested() {
        return	false;
    }

    @Override
    public void eventSelected(long id, long st, long end) {
        Log("From search "+id+" selected "+st+" "+end);
        mController.sendEventRelatedEvent(this, EventType.VIEW_EVENT, id, st, end, false, 0, 0, mController.getTime());
    }


    /**
     * Goes to 09:00 of the given day in the app's zone, moving the view to that date and time.
     */
    @Override
    public void gotoTime(long goto_time) {
        Log("Going to "+goto_time);
        Time selectedTime = new Time(mTimeZone);
        selectedTime.set(goto_time);
        selectedTime.hour = 9;
        selectedTime.minute = 0;
        selectedTime.normalize(false);
        Log("Going to "+selectedTime.format2445());
        long extras = CalendarController.EXTRA_GOTO_TIME
                | CalendarController.EXTRA_GOTO_DATE;

        mController.sendEvent(this, EventType.GO_TO, selectedTime, null,
                selectedTime, -1, ViewType.CURRENT, extras,
                null, null);
    }

    /**
     * Fills the current_timezone string with the zone id.
     */
    private String getTimezoneDisplay(String home) {
        String s = this.getResources()
                .getString(R.string.current_timezone,home);
        return	s;
    }

    /**
     * Connecting counts as connected; no active network gives false.
     */
    public static boolean gotInternet(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return	isConnected;
    }

    private	void	saveViewScale(int view) {
        // Stores one view's entry through Utils; out-of-range types are ignored.
        if (view >= 0 && view < viewScales.length) {
            int scale = viewScales[view];
            Utils.setViewScale(this, view, scale);
            Log("Saved "+scale+" for view "+view);
        }
    }

    /**
     * Created on first use and then reused for this activity.
     */
    public BitmapMemoryLoader getMemoryLoader() {
        if (memoryLoader == null) {
            memoryLoader = new BitmapMemoryLoader(this);
        }
        return memoryLoader;
    }

    /**
     * Builds a create-event dialog from the first event of the file, using its summary and its
     * DTSTART and DTEND parsed by getTime.
     */
    private void handleICalOld(Intent intent) {
        Uri uri = intent.getData();
        VCalendar cal = IcalendarUtils.readCalendarFromFile(this,uri);
        LinkedList<VEvent> ev = cal.getAllEvents();
        Log("Got "+ev.size()+" events ");
        if (ev == null) {
            showErrorToast();
        } else {
            VEvent event = cal.getAllEvents().getFirst();
            String summary = IcalendarUtils.uncleanseString(event.getProperty(VEvent.SUMMARY));
            String location = IcalendarUtils.uncleanseString(event.getProperty(VEvent.LOCATION));
            String description = IcalendarUtils.uncleanseString(event.getProperty(VEvent.DESCRIPTION));
            String organizer = IcalendarUtils.uncleanseString(event.getProperty(VEvent.ORGANIZER));
            TimeZoneAndTime start = null;
            String s = event.getProperty(VEvent.DTSTART);
            if (!TextUtils.isEmpty(s)) {
                start = getTime(s);
            }
            TimeZoneAndTime end = null;
            s = event.getProperty(VEvent.DTEND);
            if (!TextUtils.isEmpty(s)) {
                end = getTime(s);
            }
            Log("Got event "+summary+" start "+start+" end "+end);
            addEvent(start.time, end.time, new StringBuffer(summary), start.tz);
        }
    }

    /**
     * Reads the file at the intent's data, turns it into an event intent through ImportActivity
     * and shows a create-event dialog; any failure is logged with its stack and nothing is shown.
     */
    private void handleICal(Intent intent) {
        try {
            Uri uri = intent.getData();
            VCalendar cal = IcalendarUtils.readCalendarFromFile(this, uri);
            Intent ical = ImportActivity.getIntentFromICal(cal);
            CreateEventDialog event = CreateEventDialog.newInstance(ical);
            event.show(getSupportFragmentManager(), "dySum");
        } catch (Exception e) {
            Log("Threw "+e+" trying to open iCal");
                StackTraceElement[] list = e.getStackTrace();
            for (int i=0;i<list.length;i++) {
                Log(list[i].toString());
            }
        }
    }

    /**
     * Shows a create-event dialog for an intent held until onResume; failures are logged with
     * their stack.
     */
    private void runICal(Intent ical) {
        try {
            CreateEventDialog event = CreateEventDialog.newInstance(ical);
            event.show(getSupportFragmentManager(), "dySum");
        } catch (Exception e) {
            Log("Threw "+e+" trying to open iCal");
            StackTraceElement[] list = e.getStackTrace();
            for (int i=0;i<list.length;i++) {
                Log(list[i].toString());
            }
        }
    }

    /**
     * Parsed instant in milliseconds together with the zone text from an iCalendar value.
     */
    private class TimeZoneAndTime {
        String tz;
        long time;
        TimeZoneAndTime(long time, String tz) {
            this.time = time;
            this.tz = tz;
        }

        @Override
        public String toString() {
            return	  new Date(time)+" : "+tz;
        }
    }

    /**
     * Splits the value at Z: text after it becomes the zone, so a value ending in Z gives an empty
     * zone, and a value without Z gets UTC. The rest is parsed as UTC with yyyyMMdd'T'HHmmss; null
     * is returned when parsing fails.
     */
    private TimeZoneAndTime getTime(String s) {
        int pos = s.indexOf('Z');
        String tz = null;

        if (pos == -1) {
            tz = TimeZone.getTimeZone("UTC").getID();
        } else {
            tz = s.substring(pos + 1);
            s = s.substring(0, pos);
        }

        Log("Got time " + s + " tz " + tz);

        SimpleDateFormat	sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long retval = System.currentTimeMillis();
        TimeZoneAndTime z = null;
        try {
            Date	d = sdf.parse(s);
            long mills = sdf.getCalendar().getTimeInMillis();
            z = new TimeZoneAndTime(mills,tz);
        } catch (ParseException e) {
            Log("Threw "+e+" parsing "+s+" importing ical");
        }
        return	z;
    }

    /**
     * Shows the import error and closes the activity.
     */
    private void showErrorToast() {
        Toast.makeText(this, R.string.cal_import_error_msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * For a zone other than UTC, adds the offset Event.getTimeOffset returns to start and end
     * before opening the dialog; an offset of 3600000 ms moves both one hour later.
     */
    private void addEvent(long start, long end, StringBuffer summary, String timezone) {
        if (timezone != null && !timezone.equals("UTC")) {
            long offset = Event.getTimeOffset("UTC",timezone);
            int oh = (int) (offset / JulianDateTime.MS_PER_HOUR);
            Log("Applying "+oh+" for timezone "+timezone+" from UTC");
            start += offset;
            end += offset;
        }
        CreateEventDialog event = CreateEventDialog.newInstance(start, end, false, false, summary, -1, timezone);
        event.show(getSupportFragmentManager(), "dySum");
    }

    private void doGuide() {
        // Opens setup type 10 through a GO_TO, which setMainPane shows in the settings holder.
        mController.sendEvent(this,EventType.GO_TO,null,null,-1,10);
    }

    /**
     * Copies the year-planner tables into the arrays given to the toolbar; onCreate calls it
     * before setupToolbar reads them. The arrays are sized from s_yPIcon while the loop runs over
     * s_yPIds, so all three tables must stay the same length.
     */
    private void makeViewList() {
        int index = 0;
        int l = s_yPIcon.length;
        int start = 0;
        yPIds = new int[l];
        yPText = new int[l];
        yPIcon = new int[l];
        for (int i=start;i<s_yPIds.length;i++) {
                yPIds[index] = s_yPIds[i];
                yPIcon[index] = s_yPIcon[i];
                yPText[index] = s_yPText[i];
                index++;
        }
    }

    /**
     * Same GO_TO as the today button, with EXTRA_GOTO_TODAY set.
     */
    private void gotoToday() {
        Time t = new Time(mTimeZone);
        t.setToNow();
        int viewType = ViewType.CURRENT;
        long extras = CalendarController.EXTRA_GOTO_TIME
                | CalendarController.EXTRA_GOTO_TODAY;
        mController.sendEvent(this, EventType.GO_TO, t, null, t, -1, viewType, extras, null, null);
    }

    /**
     * Parallel arrays: entry i of the text, icon and id arrays describes one pop-up item, and the
     * ids must match branches in actionToolbar.
     */
    int[] addEntryText = {R.string.anniversary,R.string.events,R.string.todo,R.string.day_entry};
    int[] addEntryIcon = {R.mipmap.icon_anniversary_white_1x,R.mipmap.icon_events_white_1x,R.mipmap.icon_todo_white_1x,R.mipmap.icon_dayentry_white_1x};
    int[] addEntryIds = {R.id.anniversary,R.id.events,R.id.todo,R.id.day_entry};

    /**
     * Edit pop-up items in the order shown; each id is forwarded as event type 8192.
     */
    int[] editText = {R.string.copy,R.string.cut,R.string.paste,R.string.reschedule,R.string.tentative,R.string.crossout,R.string.delete};
    int[] editIcon = {R.mipmap.icon_copy_white_1x,R.mipmap.icon_cut_white_1x,R.mipmap.icon_paste_white_1x,R.mipmap.icon_reschedule_white_1x,R.mipmap.icon_tentative_white_1x,R.mipmap.icon_crossout_white_1x,R.mipmap.icon_delete_white_1x};
    int[] editIds = {R.id.copy,R.id.cut,R.id.paste,R.id.reschedule,R.id.tentative, R.id.crossout,R.id.delete};

    /**
     * Year-planner source tables, copied by makeViewList; setYPText matches by position.
     */
    int[] s_yPText = {R.string.timeline,R.string.anniversary,R.string.todo_lists, R.string.year_view,R.string.month_view,R.string.week_view,R.string.day_view};
    int[] s_yPIcon = {R.mipmap.timeline,R.mipmap.icon_anniversary_white_1x,R.mipmap.icon_todo_white_1x,R.mipmap.icon_yearplanner_white_1x,R.mipmap.icon_monthview_white_1x,R.mipmap.icon_weekview_white_1x,R.mipmap.icon_yearplanner_white_1x};
    int[] s_yPIds = {R.id.yp_timeline, R.id.yp_anniversary,R.id.yp_todo_list, R.id.yp_year,R.id.yp_month,R.id.yp_week,R.id.yp_day};
    int[] yPText;
    int[] yPIcon;
    int[] yPIds;

    /**
     * Main toolbar buttons as parallel arrays; -1 marks a button without a text resource.
     */
    int[] toolbarIds    = {R.id.menu,   R.id.edit_entry, R.id.edit_options,   R.id.scale, R.id.action_goto, R.id.action_today, R.id.yearplanner, R.id.addentry};
    int[] toolbarTexts  = {-1,          R.string.toolbar_editentry,-1,          -1,         -1,             R.string.toolbar_today, R.string.year_view,   R.string.toolbar_addentry};
    int[] toolbarIcons  = {R.mipmap.icon_agenda_white_1x,    R.mipmap.icon_editentry_white_1x,       R.mipmap.icon_options_white_1x, R.mipmap.icon_scale_white_1x,   R.mipmap.icon_goto_white_1x,  R.mipmap.icon_today_white_1x, R.mipmap.icon_yearplanner_white_1x,  R.mipmap.icon_addentry_white_1x};

    public static  final int SHOW_VIEW = R.layout.show_view;

    /**
     * Handles the calendar query started in onCreate. The query runs in the background and the
     * result arrives here, where an empty result starts the add-account flow.
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Remember that we don't need to check accounts anymore.
            mCheckForAccounts = false;
            try {
                // Only ask for an account when the query returned no calendars
                if (cursor == null || cursor.getCount() > 0 || isFinishing()) {
                    Logger.LogMessage(Logger.INFO1, "Query complete cursor not valid in AIOA");
                    return;
                }
                Bundle options = new Bundle();
                options.putCharSequence("introMessage",getResources().getString(R.string.create_an_account_desc));
                options.putBoolean("allowSkip",true);
                AccountManager am = AccountManager.get(AllInOneActivity.this);
                // If the user skips the add-account screen, preferences_skip_setup is stored,
                // which onCreate reads so later launches do not ask again.
                am.addAccount("com.google","com.android.calendar",null,options, AllInOneActivity.this, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                if (!future.isCancelled()) {
                                    try {
                                        Bundle result = future.getResult();
                                        boolean skip = result.getBoolean("setupSkipped");
                                        if (skip) {
                                            Utils.setSharedPreference(AllInOneActivity.this, "preferences_skip_setup", true);
                                        }
                                    } catch (OperationCanceledException e) {
                                    } catch (IOException e) {
                                    } catch (AuthenticatorException e) {
                                    }
                                }
                            }
                        },
                        null);
            } finally {
                // The cursor is closed on every path, including the early return above.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
 }
