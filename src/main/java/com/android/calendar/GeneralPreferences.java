package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import com.android.calendar.icalendar.OlsenDecode;
import com.pripla.gemagenda.R;

/**
 * The app's settings: the preference file, its keys and their defaults, which Utils reads and
 * writes; and the settings page (xml/general_preferences) of CalendarSettingsActivity that edits
 * them.
 */
public class GeneralPreferences extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    /**
     * The file name itself: changing it leaves the saved settings behind in the old file.
     */
    public static final String SHARED_PREFS_NAME = "com.android.calendar_preferences";

    // A CalendarController.ViewType or one of the activity's own views (6..11).
    public static final String KEY_START_VIEW = "preferences_start_view";
    public static final int DEFAULT_START_VIEW = CalendarController.ViewType.WEEK;
    // The scale of view N is stored under this prefix + N.
    public static final String KEY_VIEW_SCALE = "preferences_view_scale_";

    // Time zone id; empty means the device's zone.
    public static final String KEY_HOME_TZ = "preferences_home_tz";
    public static final String KEY_SHOW_TODAY_TIMEZONE = "preferences_show_today_timezone";
    public static final String KEY_SHOW_IN_OWN_TIMEZONE = "preferences_show_in_own_timezone";
    // 0 = Sunday ... 6 = Saturday; -1 = the locale's first day.
    public static final String KEY_WEEK_START_DAY = "preferences_week_start_day";
    public static final int DEFAULT_WEEK_START_DAY = -1;
    public static final String KEY_SHOW_WEEK_NUM = "preferences_show_week_num";

    // "light" or "dark".
    public static final String KEY_THEME = "preferences_theme";
    public static final String DEFAULT_THEME = "light";
    public static final String KEY_BACK_IMAGE = "preferences_back_image";
    // "*RES*<resource id>" or a file path; unset means CalendarApplication.DEFAULT_IMAGE.
    public static final String KEY_BACK_IMAGE_DATA = "preferences_back_image_data";

    public static final String KEY_YEAR_EVENTS = "preferences_year_events";
    public static final String KEY_YEAR_WEEKENDS = "preferences_year_weekends";
    public static final String KEY_SUMMARY = "preferences_summary";
    public static final String KEY_MONTH_AGENDA = "preferences_month_agenda";

    public static final String KEY_INCLUDE_HOLIDAYS = "preferences_include_holidays";
    // Comma-separated ISO 3166 alpha-3 codes in the order the user saved them.
    public static final String KEY_HOLIDAY_COUNTRIES = "preferences_holiday_countries";

    // Days a completed to-do stays listed after the day it was completed.
    public static final String KEY_TODO_THRESHOLD = "preferences_todo_threshold";
    public static final int DEFAULT_TODO_THRESHOLD = 1;

    // Not stored: the page's entry that opens HolidayPreferences.
    public static final String KEY_HOLIDAYS = "preferences_holidays";

    private static final int PICK_IMAGE = 1;

    /**
     * The type of each default picks putInt, putBoolean or putString. It must match how readers
     * fetch the key, or SharedPreferences throws ClassCastException.
     */
    private static final Object[][] DEFAULTS = {
            {KEY_START_VIEW, DEFAULT_START_VIEW}, {KEY_HOME_TZ, ""},
            {KEY_SHOW_TODAY_TIMEZONE, false}, {KEY_SHOW_IN_OWN_TIMEZONE, false},
            {KEY_WEEK_START_DAY, DEFAULT_WEEK_START_DAY}, {KEY_SHOW_WEEK_NUM, false},
            {KEY_THEME, DEFAULT_THEME}, {KEY_BACK_IMAGE, false},
            {KEY_YEAR_EVENTS, true}, {KEY_YEAR_WEEKENDS, true}, {KEY_SUMMARY, true},
            {KEY_MONTH_AGENDA, false}, {KEY_INCLUDE_HOLIDAYS, false},
            {KEY_HOLIDAY_COUNTRIES, ""}, {KEY_TODO_THRESHOLD, DEFAULT_TODO_THRESHOLD}};

    // The last file handed out, for readers without a Context (Utils.getToDoThreshHold).
    static SharedPreferences sPrefs;

    public static SharedPreferences getSharedPreferences(Context context) {
        // Refreshed on every call, so sPrefs is only set once some code has called this with a
        // Context.
        sPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sPrefs;
    }

    /** Writes the default of every setting that has no value yet. */
    public static void setDefaultValues(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Object[] d : DEFAULTS) {
            String key = (String) d[0];
            // Keys the user already set are left alone; only missing ones get their default.
            if (prefs.contains(key)) continue;
            if (d[1] instanceof Integer) editor.putInt(key, (Integer) d[1]);
            else if (d[1] instanceof Boolean) editor.putBoolean(key, (Boolean) d[1]);
            else editor.putString(key, (String) d[1]);
        }
        // All defaults go in one asynchronous write.
        editor.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before addPreferencesFromResource so the page's preferences bind to this file
        // and not the default one.
        getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.general_preferences);
        // Ints in the file, though list preferences hold text: these lists are not persistent
        // and onPreferenceChange stores the int.
        setIntList(KEY_WEEK_START_DAY, DEFAULT_WEEK_START_DAY);
        setIntList(KEY_TODO_THRESHOLD, DEFAULT_TODO_THRESHOLD);
        // Home time zone: the device's ("") or an Olsen zone, shown with its offset now.
        OlsenDecode.OlsenTZ[] zones = OlsenDecode.getTable();
        // One more slot than zones, because index 0 is the device's zone.
        CharSequence[] labels = new CharSequence[zones.length + 1];
        CharSequence[] values = new CharSequence[zones.length + 1];
        labels[0] = getString(R.string.prefs_home_tz_device);
        values[0] = "";
        for (int i = 0; i < zones.length; i++) {
            labels[i + 1] = zones[i].code + " (" + zones[i].offset + ")";
            values[i + 1] = zones[i].code;
        }
        ListPreference tz = (ListPreference) findPreference(KEY_HOME_TZ);
        tz.setEntries(labels);
        tz.setEntryValues(values);
        showImage();
    }

    private void setIntList(String key, int def) {
        ListPreference p = (ListPreference) findPreference(key);
        // Shows the stored int as the list's text value, since the file holds an int and the list
        // holds text.
        p.setValue(Integer.toString(getSharedPreferences(getActivity()).getInt(key, def)));
        p.setOnPreferenceChangeListener(this);
    }

    /** Stores the new value of an int list. */
    @Override
    public boolean onPreferenceChange(Preference p, Object value) {
        // Only the int lists register this listener, so value is an entry value string; parseInt
        // throws if one is not a number. Returning true lets the list show the new choice.
        getSharedPreferences(getActivity()).edit()
                .putInt(p.getKey(), Integer.parseInt((String) value)).apply();
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference p) {
        // The cast requires the page to live in CalendarSettingsActivity.
        if (KEY_HOLIDAYS.equals(p.getKey())) {
            ((CalendarSettingsActivity) getActivity()).showHolidays();
        } else if (KEY_BACK_IMAGE_DATA.equals(p.getKey())) {
            // A media store uri: CalendarApplication.getPath reads its file path.
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    PICK_IMAGE);
        } else {
            return super.onPreferenceTreeClick(screen, p);
        }
        return true;
    }

    /** A picked picture becomes the background image. */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // A cancelled pick or a result without data leaves the setting unchanged.
        if (request == PICK_IMAGE && result == Activity.RESULT_OK && data != null) {
            String path = CalendarApplication.getPath(getActivity(), data.getData());
            // A uri with no readable file path leaves the setting unchanged.
            if (path != null) {
                getSharedPreferences(getActivity()).edit().putString(KEY_BACK_IMAGE_DATA, path)
                        .apply();
                showImage();
            }
        }
    }

    private void showImage() {
        // The default image is stored in resource form, so it is shown as the default label, not
        // as the marker text.
        String image = Utils.getBackImageData(getActivity(), CalendarApplication.DEFAULT_IMAGE);
        findPreference(KEY_BACK_IMAGE_DATA).setSummary(
                image.startsWith(CalendarApplication.RESOURCE_MARKER)
                        ? getString(R.string.prefs_back_image_default) : image);
    }
}
