package com.android.calendar;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.pripla.gemagenda.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the activity and the views: settings by key, the home time zone,
 * midnight and time-change updates, date formatting and week numbers.
 */
public final class Utils {

    // Which events of a repeating series an edit applies to.
    public static final int MODIFY_UNINITIALIZED = 0;
    public static final int MODIFY_SELECTED = 1;
    public static final int MODIFY_ALL_FOLLOWING = 2;
    public static final int MODIFY_ALL = 3;

    // Intent extra naming the view to open (a CalendarController.ViewType).
    private static final String EXTRA_VIEW = "VIEW";

    // Runs when the home time zone preference changes; the last caller's callback wins.
    private static Runnable sTzCallback;
    private static SharedPreferences sTzPrefs;
    /**
     * Held in a static field because SharedPreferences keeps registered listeners only weakly, and
     * an anonymous listener referenced nowhere else could be collected and stop firing.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener TZ_LISTENER =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Only the home zone key runs the callback; changes to every other setting are
                    // ignored.
                    if (GeneralPreferences.KEY_HOME_TZ.equals(key) && sTzCallback != null) {
                        sTzCallback.run();
                    }
                }
            };

    private Utils() {
    }

    private static SharedPreferences prefs(Context c) {
        return GeneralPreferences.getSharedPreferences(c);
    }

    public static boolean getSharedPreference(Context c, String key, boolean def) {
        return prefs(c).getBoolean(key, def);
    }

    public static int getSharedPreference(Context c, String key, int def) {
        return prefs(c).getInt(key, def);
    }

    public static void setSharedPreference(Context c, String key, boolean value) {
        prefs(c).edit().putBoolean(key, value).apply();
    }

    public static void setSharedPreference(Context c, String key, int value) {
        prefs(c).edit().putInt(key, value).apply();
    }

    public static int getVersionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package manager does not know this package.
            return 0;
        }
    }

    /**
     * The home time zone: the stored one, or the device's zone when none is stored. A non-null
     * callback is run whenever the stored zone changes later.
     */
    public static String getTimeZone(Context c, Runnable callback) {
        SharedPreferences p = prefs(c);
        if (callback != null) {
            // Each non-null callback replaces the one before it. Callers passing null leave the
            // current one in place.
            sTzCallback = callback;
            // The listener is registered again only on a different preferences object, so repeated
            // calls do not stack registrations.
            if (sTzPrefs != p) {
                sTzPrefs = p;
                p.registerOnSharedPreferenceChangeListener(TZ_LISTENER);
            }
        }
        String tz = p.getString(GeneralPreferences.KEY_HOME_TZ, "");
        // An empty stored zone means "follow the device": "" gives the device's current zone ID.
        return TextUtils.isEmpty(tz) ? TimeZone.getDefault().getID() : tz;
    }

    /** Runs the updater at the next midnight in tz. Does nothing without a handler. */
    public static void setMidnightUpdater(Handler h, Runnable r, String tz) {
        if (h == null) return;
        // Any pending run is removed first, so calling this again reschedules instead of adding a
        // second run.
        h.removeCallbacks(r);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
        long now = cal.getTimeInMillis();
        // Adding a day and then clearing the time gives the next midnight, even at a month or year
        // end. At 22:30 in tz the delay is 1.5 h, or 5,400,000 ms.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        h.postDelayed(r, cal.getTimeInMillis() - now);
    }

    public static void resetMidnightUpdater(Handler h, Runnable r) {
        if (h != null) h.removeCallbacks(r);
    }

    /** Runs r when the clock, date, zone or locale of the device changes. */
    public static BroadcastReceiver setTimeChangesReceiver(Context c, final Runnable r) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                r.run();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The caller must pass this receiver to clearTimeChangesReceiver on the same context.
        // unregisterReceiver throws if it is not registered there.
        c.registerReceiver(receiver, filter);
        return receiver;
    }

    public static void clearTimeChangesReceiver(Context c, BroadcastReceiver receiver) {
        c.unregisterReceiver(receiver);
    }

    /** The begin-time extra, else a content://com.android.calendar/time/<millis> uri, else now. */
    public static long timeFromIntentInMillis(Intent intent) {
        // -1 marks "no extra"; only then is the data uri read.
        long millis = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
        Uri data = intent.getData();
        if (millis == -1 && data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            // The path must be exactly two segments, e.g. /time/86400000; anything else keeps -1.
            if (path.size() == 2 && path.get(0).equals("time")) {
                try {
                    millis = Long.valueOf(data.getLastPathSegment());
                } catch (NumberFormatException e) {
                    // not a time: now is used
                }
            }
        }
        // Zero or negative values, from a missing extra or an unparsable path, fall back to now.
        return millis <= 0 ? System.currentTimeMillis() : millis;
    }

    /** The view named by the intent's "VIEW" extra, else the stored start view. */
    public static int getViewTypeFromIntentAndSharedPref(Activity a) {
        Intent intent = a.getIntent();
        // An explicit extra wins over the stored start view.
        if (intent != null && intent.hasExtra(EXTRA_VIEW)) {
            return intent.getIntExtra(EXTRA_VIEW, GeneralPreferences.DEFAULT_START_VIEW);
        }
        return getSharedPreference(a, GeneralPreferences.KEY_START_VIEW,
                GeneralPreferences.DEFAULT_START_VIEW);
    }

    public static void setDefaultView(Context c, int viewType) {
        setSharedPreference(c, GeneralPreferences.KEY_START_VIEW, viewType);
    }

    public static int getViewScale(Context c, int view, int def) {
        // The key is KEY_VIEW_SCALE with the view number appended, so each view keeps its own
        // scale.
        return getSharedPreference(c, GeneralPreferences.KEY_VIEW_SCALE + view, def);
    }

    public static void setViewScale(Context c, int view, int scale) {
        setSharedPreference(c, GeneralPreferences.KEY_VIEW_SCALE + view, scale);
    }

    public static boolean getConfigBool(Context c, int key) {
        return c.getResources().getBoolean(key);
    }

    public static boolean getIsMultipane(Context c) {
        return getConfigBool(c, R.bool.multiple_pane_config);
    }

    public static boolean getIsTablet(Context c) {
        return getConfigBool(c, R.bool.tablet_config);
    }

    /** Nothing here shows a week as the detail view, so there is nothing to set. */
    public static void setAllowWeekForDetailView(boolean allow) {
    }

    public static boolean isJellybeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void setUpSearchView(SearchView view, Activity act) {
        SearchManager sm = (SearchManager) act.getSystemService(Context.SEARCH_SERVICE);
        view.setSearchableInfo(sm.getSearchableInfo(act.getComponentName()));
        view.setQueryRefinementEnabled(true);
    }

    /** Sets the icon's level to today's day of the month, so a level-list layer shows it. */
    public static void setTodayIcon(LayerDrawable icon, Context c, String tz) {
        Time today = new Time(tz);
        today.setToNow();
        // mutate() keeps the level change off other drawables that share this icon's constant
        // state.
        icon.mutate();
        // monthDay runs 1..31 and selects the level-list entry.
        icon.setLevel(today.monthDay);
    }

    /** "light" or "dark". */
    public static String getTheme(Context c) {
        return prefs(c).getString(GeneralPreferences.KEY_THEME, GeneralPreferences.DEFAULT_THEME);
    }

    public static boolean isThemeDark(Context c) {
        // Any stored value other than "dark" counts as light.
        return getTheme(c).equals("dark");
    }

    /** Formats the range in the home time zone (in UTC with DateUtils.FORMAT_UTC). */
    public static String formatDateRange(Context c, long start, long end, int flags) {
        // A null callback keeps the registered zone callback as it is.
        String tz = (flags & DateUtils.FORMAT_UTC) != 0 ? Time.TIMEZONE_UTC : getTimeZone(c, null);
        // A fresh Formatter per call is needed because DateUtils appends to its builder, and a
        // shared one would carry earlier results into the string.
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(c, f, start, end, flags, tz).toString();
    }

    public static String formatDateRange(Context c, long millis, int flags) {
        return formatDateRange(c, millis, millis, flags);
    }

    public static boolean getShowWeekNumber(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_SHOW_WEEK_NUM, false);
    }

    /** 0 = Sunday ... 6 = Saturday. */
    public static int getFirstDayOfWeek(Context c) {
        int day = getSharedPreference(c, GeneralPreferences.KEY_WEEK_START_DAY,
                GeneralPreferences.DEFAULT_WEEK_START_DAY);
        // A negative stored value means the locale's default. Calendar.SUNDAY is 1, so a locale
        // starting on Monday (2) gives 1.
        return day < 0 ? Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY : day;
    }

    /** The week of the year in the home time zone, weeks starting on the first day of week. */
    public static int getWeekNumberFromTime(long millis, Context c) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(getTimeZone(c, null)));
        // This converts back to Calendar's numbering: 0 (Sunday) + SUNDAY (1) = 1.
        cal.setFirstDayOfWeek(getFirstDayOfWeek(c) + Calendar.SUNDAY);
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /** The weekday name, led by "Today", "Tomorrow" or "Yesterday" when it is one of those. */
    public static String getDayOfWeekString(int julianDay, int todayJulianDay, long millis,
            Context c) {
        String day = formatDateRange(c, millis, DateUtils.FORMAT_SHOW_WEEKDAY);
        int diff = julianDay - todayJulianDay;
        // Only yesterday, today and tomorrow get a relative word. diff 1 formats now + 86,400,000
        // ms, giving for example "Tomorrow, Friday".
        if (Math.abs(diff) <= 1) {
            long now = System.currentTimeMillis();
            day = DateUtils.getRelativeTimeSpanString(now + diff * DateUtils.DAY_IN_MILLIS, now,
                    DateUtils.DAY_IN_MILLIS) + ", " + day;
        }
        return day;
    }

    /**
     * All-day times are kept in UTC: moves recycle to the same wall-clock time in tz and returns
     * its millis.
     */
    public static long convertAlldayUtcToLocal(Time recycle, long utcTime, String tz) {
        // Passing a Time reuses it; null makes a new one.
        if (recycle == null) recycle = new Time();
        // The fields are read in UTC, then the zone is relabelled, so the wall clock is kept:
        // 00:00 UTC becomes 00:00 in tz.
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        recycle.timezone = tz;
        return recycle.normalize(true);
    }

    /** Sorts the list and drops each entry equal to the one before it. */
    static <T extends Comparable<? super T>> void sortUnique(List<T> list) {
        // Sorting puts equal entries next to each other, so comparing neighbours is enough.
        Collections.sort(list);
        // The walk runs backwards so remove(i) does not shift entries still to be checked:
        // [3,1,3,2] sorts to [1,2,3,3] and ends as [1,2,3].
        for (int i = list.size() - 1; i > 0; i--) {
            if (list.get(i).equals(list.get(i - 1))) {
                list.remove(i);
            }
        }
    }

    /** Calendar colours may come without alpha: the opaque colour to draw. */
    public static int getDisplayColorFromColor(int color) {
        // The alpha byte is forced to FF, so 0x3366CC becomes 0xFF3366CC; any alpha already
        // present is overwritten.
        return 0xFF000000 | color;
    }

    public static boolean getShowTodayTimezone(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_SHOW_TODAY_TIMEZONE, false);
    }

    public static boolean getShowInOwnTimezone(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_SHOW_IN_OWN_TIMEZONE, false);
    }

    public static boolean getYearEvents(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_YEAR_EVENTS, true);
    }

    public static boolean getYearWeekends(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_YEAR_WEEKENDS, true);
    }

    /** Whether tapping a day opens its summary. */
    public static boolean getSummary(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_SUMMARY, true);
    }

    public static boolean getShowMonthAgenda(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_MONTH_AGENDA, false);
    }

    public static boolean getBackImageStatus(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_BACK_IMAGE, false);
    }

    public static String getBackImageData(Context c, String def) {
        return prefs(c).getString(GeneralPreferences.KEY_BACK_IMAGE_DATA, def);
    }

    public static boolean getIncludeHolidays(Context c) {
        return getSharedPreference(c, GeneralPreferences.KEY_INCLUDE_HOLIDAYS, false);
    }

    public static void setIncludeHolidays(Context c, boolean include) {
        setSharedPreference(c, GeneralPreferences.KEY_INCLUDE_HOLIDAYS, include);
    }

    public static String getHolidayCountries(Context c) {
        // "" when no countries are stored.
        return prefs(c).getString(GeneralPreferences.KEY_HOLIDAY_COUNTRIES, "");
    }

    public static void setHolidayCountries(Context c, String countries) {
        prefs(c).edit().putString(GeneralPreferences.KEY_HOLIDAY_COUNTRIES, countries).apply();
    }

    /**
     * Days a completed to-do stays listed. Read from the settings file the app last opened (it
     * has no Context); the default until one is open.
     */
    public static int getToDoThreshHold() {
        // A static field, null until GeneralPreferences has opened its settings.
        SharedPreferences p = GeneralPreferences.sPrefs;
        return p == null ? GeneralPreferences.DEFAULT_TODO_THRESHOLD
                : p.getInt(GeneralPreferences.KEY_TODO_THRESHOLD,
                        GeneralPreferences.DEFAULT_TODO_THRESHOLD);
    }
}
