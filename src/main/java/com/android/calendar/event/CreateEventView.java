package com.android.calendar.event;

import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.GeneralPreferences;
import com.android.calendar.MyCaldroidFragment;
import com.android.calendar.Utils;
import com.android.calendar.planet.LEDisonHelper;
import com.android.calendarcommon2.EventRecurrence;
import com.pripla.gemagenda.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The event editor's view (layout create_event): title, start and end (dates chosen on an inline
 * MyCaldroidFragment, times with a TimePickerDialog), all day, repeat, location, description, the
 * first reminder with the LED app's sequence for reminders, calendar and colour. It shows times in
 * the default zone; an all-day model holds UTC midnights and an exclusive end, shown here as local
 * days, the last one included. Its repeat days are a bit mask, one bit per weekday: Sunday 1,
 * Monday 2 ... Saturday 64, i.e. 1 << (Calendar.DAY_OF_WEEK - 1).
 */
public class CreateEventView extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /** Shared preference holding the LED app's sequence id that reminders light. */
    static final String KEY_REMINDER_LED = "preferences_reminder_led";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private CalendarEventModel mModel;
    private FragmentManager mFragments;
    private Cursor mCalendars, mColors;
    private long mStart, mEnd;
    private int mRepeatShown;
    /** The reminder the reminder row stands for, null for none */
    private CalendarEventModel.ReminderEntry mReminder;
    /**
     * This runs parallel to the reminder spinner entries. Position n shows mMinutes.get(n).
     */
    private final ArrayList<Integer> mMinutes = new ArrayList<Integer>();
    private ArrayList<LEDisonHelper.Entry> mLeds;

    public CreateEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** fm holds the date chooser; a heading icon of 0 shows none. */
    void setup(FragmentManager fm, int icon, String heading) {
        mFragments = fm;
        ((ImageView) findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.heading)).setText(heading);
        for (int id : new int[] {R.id.start_date, R.id.start_time, R.id.end_date, R.id.end_time,
                R.id.colour}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /** Shows the model; calendars (writable ones) and colors stay open while the view shows. */
    void setModel(CalendarEventModel model, Cursor calendars, Cursor colors) {
        mModel = model;
        mCalendars = calendars;
        mColors = colors;
        text(R.id.title).setText(model.mTitle);
        text(R.id.location).setText(model.mLocation);
        text(R.id.description).setText(model.mDescription);
        if (model.mAllDay) {
            // An all-day model holds UTC midnights with an exclusive end. Here they are shown as
            // local midnights with the last day included. For example, UTC 3 June 00:00 to 5 June
            // 00:00 shows as local 3 June to 4 June. The max keeps an end equal to the start from
            // showing the day before it.
            mStart = sameDay(model.mStart, UTC, TimeZone.getDefault());
            mEnd = Math.max(mStart, sameDay(model.mEnd - DateUtils.DAY_IN_MILLIS, UTC,
                    TimeZone.getDefault()));
        } else {
            mStart = model.mStart;
            mEnd = model.mEnd;
        }
        CompoundButton allDay = (CompoundButton) findViewById(R.id.all_day);
        allDay.setChecked(model.mAllDay);
        allDay.setOnCheckedChangeListener(this);
        showTimes();

        EventRecurrence er = new EventRecurrence();
        if (!TextUtils.isEmpty(model.mRrule)) {
            er.parse(model.mRrule);
        }
        // Spinner position 0 is no repeat, and positions from 1 follow EventRecurrence frequencies
        // from DAILY upward, so DAILY is 1 and the next frequency is 2. Frequencies below DAILY,
        // or no rule, show as 0. Such a rule survives saving unless another entry is chosen.
        mRepeatShown = er.freq >= EventRecurrence.DAILY ? er.freq - EventRecurrence.DAILY + 1 : 0;
        spinner(R.id.repeat).setSelection(mRepeatShown);

        ArrayList<String> labels = new ArrayList<String>();
        String[] names = getResources().getStringArray(R.array.reminder_labels);
        for (int m : getResources().getIntArray(R.array.reminder_minutes)) {
            mMinutes.add(m);
            // Labels are taken by position, so reminder_labels needs at least as many entries as
            // reminder_minutes, in the same order.
            labels.add(names[labels.size()]);
        }
        mReminder = model.mReminders.isEmpty() ? null : model.mReminders.get(0);
        // -1 stands for no reminder.
        int first = mReminder == null ? -1 : mReminder.getMinutes();
        // A reminder time not in the array gets its own entry, so indexOf below always finds it.
        if (!mMinutes.contains(first)) {
            mMinutes.add(first);
            labels.add(getResources().getString(R.string.reminder_minutes, first));
        }
        setItems(R.id.reminder, labels).setSelection(mMinutes.indexOf(first));

        // The LED row shows only when the LED app offers sequences.
        LEDisonHelper leds = new LEDisonHelper(getContext());
        mLeds = leds.getList();
        findViewById(R.id.led).setVisibility(mLeds.isEmpty() ? GONE : VISIBLE);
        LEDisonHelper.Entry def = leds.getDefault();
        String chosen = GeneralPreferences.getSharedPreferences(getContext())
                .getString(KEY_REMINDER_LED, def == null ? null : def.id);
        labels = new ArrayList<String>();
        labels.add(getResources().getString(R.string.no_led));
        int selected = 0;
        for (LEDisonHelper.Entry e : mLeds) {
            // Position 0 is "no LED", so sequence k sits at k + 1. An id matching none, such as
            // the "" saved for none, leaves 0 selected.
            selected = TextUtils.equals(e.id, chosen) ? labels.size() : selected;
            labels.add(e.name);
        }
        setItems(R.id.led, labels).setSelection(selected);

        Spinner cal = spinner(R.id.calendar);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(),
                android.R.layout.simple_spinner_item, calendars,
                new String[] {CreateEventDialog.CALENDARS_PROJECTION[4]},
                new int[] {android.R.id.text1}, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cal.setAdapter(adapter);
        int row = -1;
        for (calendars.moveToPosition(-1); calendars.moveToNext();) {
            // Column 0 is the calendar id. If no row matches, row stays -1, nothing is selected,
            // and selectCalendar is not called.
            row = calendars.getLong(0) == model.mCalendarId ? calendars.getPosition() : row;
        }
        if (row >= 0) {
            cal.setSelection(row);
            selectCalendar(row);
        }
        // An event keeps its calendar; a new one may go into any writable calendar.
        cal.setEnabled(model.mUri == null);
        if (model.mUri == null) {
            cal.setOnItemSelectedListener(this);
        }
    }

    /** Writes the fields into the model. */
    void prepareForSave() {
        mModel.mTitle = text(R.id.title).getText().toString();
        mModel.mLocation = text(R.id.location).getText().toString();
        mModel.mDescription = text(R.id.description).getText().toString();
        mModel.mAllDay = ((CompoundButton) findViewById(R.id.all_day)).isChecked();
        if (mModel.mAllDay) {
            mModel.mStart = sameDay(mStart, TimeZone.getDefault(), UTC);
            // This adds back the day taken off in setModel, so the saved end is again exclusive. A
            // one-day event on 3 June saves as UTC 3 June 00:00 to 4 June 00:00.
            mModel.mEnd = sameDay(mEnd, TimeZone.getDefault(), UTC) + DateUtils.DAY_IN_MILLIS;
        } else {
            mModel.mStart = mStart;
            mModel.mEnd = mEnd;
        }
        // A rule is rewritten only when another repeat is chosen, so an unchanged one keeps its
        // text (COUNT, UNTIL, INTERVAL...). A weekly one repeats on the start's weekday.
        int repeat = spinner(R.id.repeat).getSelectedItemPosition();
        if (repeat != mRepeatShown) {
            EventRecurrence er = new EventRecurrence();
            // This is the inverse of the mapping in setModel.
            er.freq = EventRecurrence.DAILY + repeat - 1;
            if (er.freq == EventRecurrence.WEEKLY) {
                fillInRepeatDays(er, CopyEventHelper.getDayOfWeekBit(mStart));
            }
            // Position 0 clears the rule.
            mModel.mRrule = repeat == 0 ? null : er.toString();
        }
        // The reminder row is the first (earliest) reminder; the others stay as they are.
        int minutes = mMinutes.get(spinner(R.id.reminder).getSelectedItemPosition());
        // The new reminder keeps the replaced one's method. Without one it is an alert.
        int method = mReminder == null ? Reminders.METHOD_ALERT : mReminder.getMethod();
        // Only the entry the row stood for is removed. If it was null, nothing is.
        mModel.mReminders.remove(mReminder);
        // A negative choice means no reminder.
        mReminder = minutes < 0 ? null : CalendarEventModel.ReminderEntry.valueOf(minutes, method);
        if (mReminder != null) {
            mModel.mReminders.add(mReminder);
        }
    }

    /** Keeps the chosen LED sequence (none: "") for reminders. */
    void saveReminderLed() {
        int led = spinner(R.id.led).getSelectedItemPosition();
        GeneralPreferences.getSharedPreferences(getContext()).edit().putString(KEY_REMINDER_LED,
                led > 0 ? mLeds.get(led - 1).id : "").apply();
    }

    void setLocation(String location) {
        text(R.id.location).setText(location);
    }

    /** Shows the date chooser for the start or the end, the event's days marked as a run. */
    void showCalendar(final boolean end) {
        final MyCaldroidFragment cal = new MyCaldroidFragment();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(end ? mEnd : mStart);
        Bundle args = new Bundle();
        // Calendar.MONTH counts from 0, and the chooser is given the month counting from 1.
        args.putInt(CaldroidFragment.MONTH, c.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, c.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, Utils.getFirstDayOfWeek(getContext()) + 1);
        cal.setArguments(args);
        cal.setSelectedDates(new Date(mStart), new Date(mEnd));
        cal.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                setDate(end, date.getTime());
                // The chooser closes after one pick.
                mFragments.beginTransaction().remove(cal).commit();
                findViewById(R.id.date_chooser).setVisibility(GONE);
            }

            @Override
            public void onCaldroidViewCreated() {
                cal.setTitleBackground(getResources().getColor(Utils.isThemeDark(getContext())
                        ? R.color.create_event_title_colour_dark
                        : R.color.create_event_title_colour_light));
                cal.setNextFocus(findViewById(end ? R.id.end_time : R.id.start_time));
                // Choosing the end, the start day stays marked.
                if (end) {
                    cal.addExtraDate(new Date(mStart));
                }
            }
        });
        findViewById(R.id.date_chooser).setVisibility(VISIBLE);
        mFragments.beginTransaction().replace(R.id.date_chooser, cal).commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_date || id == R.id.end_date) {
            showCalendar(id == R.id.end_date);
        } else if (id == R.id.colour) {
            nextColour();
        } else {
            final boolean end = id == R.id.end_time;
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(end ? mEnd : mStart);
            new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    setTime(end, c.getTimeInMillis());
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getContext())).show();
        }
    }

    /** The chosen day, keeping the time of day. */
    private void setDate(boolean end, long day) {
        Calendar c = Calendar.getInstance(), d = Calendar.getInstance();
        c.setTimeInMillis(end ? mEnd : mStart);
        d.setTimeInMillis(day);
        // Only the date fields are replaced, so the time of day in the default zone is kept.
        c.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        setTime(end, c.getTimeInMillis());
    }

    /** A new start moves the end with it; an end before the start becomes the start. */
    private void setTime(boolean end, long millis) {
        if (end) {
            // An end before the start is clamped to the start, giving a zero-length event.
            mEnd = Math.max(millis, mStart);
        } else {
            // The end moves by the same amount as the start, so the duration is kept. Moving a
            // 10:00–11:00 event to 14:00 gives 14:00–15:00. This must run before mStart is
            // replaced.
            mEnd += millis - mStart;
            mStart = millis;
        }
        showTimes();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        showTimes();
    }

    private void showTimes() {
        int date = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        text(R.id.start_date).setText(DateUtils.formatDateTime(getContext(), mStart, date));
        text(R.id.end_date).setText(DateUtils.formatDateTime(getContext(), mEnd, date));
        text(R.id.start_time).setText(DateUtils.formatDateTime(getContext(), mStart,
                DateUtils.FORMAT_SHOW_TIME));
        text(R.id.end_time).setText(DateUtils.formatDateTime(getContext(), mEnd,
                DateUtils.FORMAT_SHOW_TIME));
        boolean allDay = ((CompoundButton) findViewById(R.id.all_day)).isChecked();
        findViewById(R.id.start_time).setVisibility(allDay ? GONE : VISIBLE);
        findViewById(R.id.end_time).setVisibility(allDay ? GONE : VISIBLE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectCalendar(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** Takes the calendar's account and colour; an event in its calendar's colour follows it. */
    private void selectCalendar(int position) {
        mCalendars.moveToPosition(position);
        // This must be compared before mCalendarColor is overwritten. An event whose colour was
        // its calendar's then takes the new calendar's colour, and its colour key is dropped.
        boolean calendarColour = mModel.mEventColor == mModel.mCalendarColor;
        mModel.mCalendarColor = mCalendars.getInt(5);
        mModel.mCalendarId = mCalendars.getLong(0);
        EditEventHelper.setModelFromCalendarCursor(mModel, mCalendars);
        if (calendarColour) {
            mModel.mEventColor = mModel.mCalendarColor;
            mModel.mEventColorKey = null;
        }
        showColour();
    }

    /** The next colour: the calendar's, then those the calendar's account offers for events. */
    private void nextColour() {
        ArrayList<Integer> colours = new ArrayList<Integer>();
        ArrayList<String> keys = new ArrayList<String>();
        colours.add(mModel.mCalendarColor);
        keys.add(null);
        // Only colours of the calendar's own account, name and type both matching, are offered.
        for (mColors.moveToPosition(-1); mColors.moveToNext();) {
            if (TextUtils.equals(mColors.getString(1), mModel.mCalendarAccountName)
                    && TextUtils.equals(mColors.getString(2), mModel.mCalendarAccountType)) {
                colours.add(mColors.getInt(3));
                keys.add(mColors.getString(4));
            }
        }
        // A colour not in the list gives index -1, so the cycle restarts at the calendar's own
        // colour. The index wraps after the last account colour.
        int i = (colours.indexOf(mModel.mEventColor) + 1) % colours.size();
        mModel.mEventColor = colours.get(i);
        mModel.mEventColorKey = keys.get(i);
        showColour();
    }

    private void showColour() {
        findViewById(R.id.colour).setBackgroundColor(
                Utils.getDisplayColorFromColor(mModel.mEventColor));
    }

    private TextView text(int id) {
        return (TextView) findViewById(id);
    }

    private Spinner spinner(int id) {
        return (Spinner) findViewById(id);
    }

    private Spinner setItems(int id, ArrayList<String> items) {
        ArrayAdapter<String> a = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner(id).setAdapter(a);
        return spinner(id);
    }

    /** Midnight, in zone to, of the day millis falls on in zone from. */
    static long sameDay(long millis, TimeZone from, TimeZone to) {
        Calendar f = Calendar.getInstance(from), t = Calendar.getInstance(to);
        f.setTimeInMillis(millis);
        // clear() zeroes the time fields, so the result is exactly midnight with no leftover
        // milliseconds.
        t.clear();
        t.set(f.get(Calendar.YEAR), f.get(Calendar.MONTH), f.get(Calendar.DAY_OF_MONTH));
        return t.getTimeInMillis();
    }

    /** The day bit of an EventRecurrence day (EventRecurrence.SU << n), 0 for any other value. */
    public static int erDayToOurs(int eventRecurrenceDay) {
        for (int i = 0; i < 7; i++) {
            // This relies on EventRecurrence day constants doubling from SU in weekday order,
            // matching the day bits here.
            if (eventRecurrenceDay == EventRecurrence.SU << i) {
                return 1 << i;
            }
        }
        return 0;
    }

    /** Sets the rule's BYDAY to every day in dayBits, Sunday first, each without an ordinal. */
    public static void fillInRepeatDays(EventRecurrence er, int dayBits) {
        // Only the seven day bits are counted, and higher bits are ignored. bydayNum stays all
        // zero, meaning no ordinal such as "2nd Monday".
        er.bydayCount = Integer.bitCount(dayBits & 0x7f);
        er.byday = new int[er.bydayCount];
        er.bydayNum = new int[er.bydayCount];
        for (int i = 0, n = 0; i < 7; i++) {
            if ((dayBits & (1 << i)) != 0) {
                er.byday[n++] = EventRecurrence.SU << i;
            }
        }
    }

    /** The day bit of a java.util.Calendar DAY_OF_WEEK (1 Sunday .. 7 Saturday). */
    public static int getDayBit(int calendarDayOfWeek) {
        // DAY_OF_WEEK 1 (Sunday) gives 1, and 7 (Saturday) gives 64.
        return 1 << (calendarDayOfWeek - 1);
    }
}
