/*
 * Backs one day's list in a week view: it turns a list of WeekEvent entries, each a calendar event
 * or a to-do, into fixed-height rows. The constructor reads the theme, the time-zone preferences
 * and two title strings, then calls setScaleInternal, which picks the row layouts, the row height
 * and the pixel space reserved beside titles. getView inflates a row per position and fills its
 * text, colours and icons according to the entry kind. Row taps reach the clickListener through
 * sendClickEvent, which uses the row id as the position; taps on a to-do's image go through
 * ImageClickListener. Selection is kept in each WeekEvent and changed by setEventSelected.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.event.CreateToDoView;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoHelper;
import com.pripla.gemagenda.R;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class WeekViewDayEventListAdapter extends ArrayAdapter<WeekViewDayEventListAdapter.WeekEvent>
        implements View.OnClickListener, View.OnLongClickListener {
    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Durations in milliseconds, so ONE_WEEK is 7 × 86,400,000 = 604,800,000.
     */
    private static final long ONE_WEEK = 7 * ONE_DAY;
    /**
     * Event row layout resource; tlayout is the to-do counterpart, and setScaleInternal sets both.
     */
    int layout;
    /**
     * Holds the overlapping_event string; getTitle passes it with annivFormat to Event.getTitle.
     */
    String hour24;
    /**
     * Pixels taken by the time column, icons and margins, from getTextSize; adjustText shortens
     * titles wider than the container width minus this.
     */
    int textSpace;
    /**
     * Zone the list is shown in; it is compared with each event's own zone to decide time shifts
     * and title prefixes.
     */
    String timezone;
    public static final boolean REUSE_VIEW = false;
    /**
     * One instance serves every to-do image, so it finds the to-do from the clicked view's tag
     * rather than holding it.
     */
    ImageClickListener imageClickListener = new ImageClickListener();
    PlanetToDoHelper helper;
    /**
     * Starts as the default cursor drawable; setScaleInternal replaces it with the size-specific
     * one.
     */
    int cursorNoEventBackground = R.drawable.weekview_cursornoevent;

    private class ImageClickListener implements View.OnClickListener {
        ImageClickListener() {
        }

        public void onClick(View view) {
            // setImage callers store the PlanetToDo in the image's tag; any other tag is ignored,
            // and redrawing lets a changed to-do state show.
            Object obj = view.getTag();
            Log("In week adapter " + obj + " clicked");
            if (obj instanceof PlanetToDo) {
                PlanetToDo todo = (PlanetToDo) obj;
                if (listener != null) {
                    listener.toDoClicked(todo);
                }
                notifyDataSetChanged();
            }
        }
    }


    LayoutInflater mInflater;
    /**
     * Julian day this list shows; getTime gives events whose display day differs the overlap
     * label.
     */
    int mJulianDay;
    /**
     * Today's Julian day, compared with an event's startDayInTimezone in showNormal and
     * getDisplayDay.
     */
    int mTodayJulian;
    private static final int cursorBackground = R.drawable.weekview_cursorevent;
    /**
     * Read once at construction; getTime uses it as the source zone for shift 2.
     */
    String mDeviceTimezone;

    /**
     * Shared buffer that getTime clears before each time is formatted.
     */
    StringBuilder mStringBuilder;
    Formatter mFormatter;

    String annivFormat;

    int tlayout;

    /**
     * May be null; every use checks it first.
     */
    private clickListener listener;
    /**
     * Passed back unchanged to the listener so it knows which list fired.
     */
    AdapterView<?> parent;

    /**
     * The position handed to these callbacks is the row's view id, which getView sets to the
     * adapter position.
     */
    public static interface clickListener {
        void clicked(AdapterView<?> parent, int position, View clickedView);

        void longClicked(AdapterView<?> parent, int position, View clickedView);

        void toDoClicked(PlanetToDo todo);
    }

    @Override
    public void onClick(View v) {
        sendClickEvent(v, false);

    }

    @Override
    public boolean onLongClick(View v) {
        sendClickEvent(v, true);
        return true;
    }

    /**
     * Both tap kinds share this path; the view id (the row position set in getView) becomes the
     * position argument.
     */
    public void sendClickEvent(View v, boolean longClick) {
        if (v == null) {
            Log("View NULL in Weeklist adapter");
        } else
            Log("View " + v.getTag() + " pos" + v.getId() + " clicked " + longClick);
        if (listener != null) {
            if (longClick)
                listener.longClicked(parent, v.getId(), v);
            else
                listener.clicked(parent, v.getId(), v);

        }
    }

    /**
     * getContext() is valid once super has run, so setScaleInternal can resolve dimensions here;
     * the theme decides the three text colours and isDark, which picks light or dark icon variants
     * later.
     */
    public WeekViewDayEventListAdapter(Context context, int resourceId,
                                       List<WeekEvent> events,
                                       String tzone,
                                       int scale, clickListener listener,
                                       AdapterView<?> parent,
                                       PlanetToDoHelper helper,
                                       int julianDay, int todayJulianDay) {
        super(context, resourceId, events);
        mJulianDay = julianDay;
        mTodayJulian = todayJulianDay;
        this.helper = helper;
        this.listener = listener;
        this.parent = parent;


        String theme = Utils.getTheme(context);


        mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(context);
        mShowInOwnTimezone = Utils.getShowInOwnTimezone(context);

        Resources r = context.getResources();
        hour24 = r.getString(R.string.overlapping_event);
        annivFormat = r.getString(R.string.anniversary_title);


        setScaleInternal(scale);
        // The dark theme swaps the main and alternate colours; textAltColour is used for the
        // priority badge's text against a textColour background.
        if (theme.equals("dark")) {
            textAltColour = r.getColor(R.color.weekview_text_light);
            textColour = r.getColor(R.color.weekview_text_dark);
            textPastColour = r.getColor(R.color.weekview_text_past_dark);
            isDark = true;

        } else {
            isDark = false;
            textAltColour = r.getColor(R.color.weekview_text_dark);
            textColour = r.getColor(R.color.weekview_text_light);
            textPastColour = r.getColor(R.color.weekview_text_past_light);
        }
        mInflater = LayoutInflater.from(context);
        timezone = tzone;
        mStringBuilder = new StringBuilder(50);
        // Formats into mStringBuilder using the device's default locale.
        mFormatter = new Formatter(mStringBuilder, Locale.getDefault());

        mDeviceTimezone = Time.getCurrentTimezone();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // A new row is inflated on every call; its layout comes from the entry kind (tlayout for
        // to-dos, layout for events).
        View row = null;
        WeekEvent we = getItem(position);

        if (row == null) {
            if (we.isToDo())
                row = mInflater.inflate(tlayout, null);
            else
                row = mInflater.inflate(layout, null);

        }
        if (row != null) {
            row.setOnClickListener(this);
            row.setOnLongClickListener(this);

            // The tag holds the Event or PlanetToDo and the id holds the position, which
            // sendClickEvent reports to the listener.
            row.setTag(we.info);
            row.setId(position);
            LinearLayout view = (LinearLayout) row;

            // Completed to-dos get the past colour, a hidden (still space-taking) priority badge
            // and a half-opaque icon (alpha 128); open ones show the priority badge with reversed
            // colours and a fully opaque box icon.
            if (we.isToDo()) {
                PlanetToDo todo = we.getToDo();
                int tc = todo.getTextColour();
                if (todo.isCompleted()) {
                    tc = textPastColour;
                }

                String title = helper.getDescription(todo);

                TextView text = setText(view, R.id.text, title, tc, todo.getTextStyle());

                // Empty titles are never trimmed; adjustText measures against the list container's
                // current width.
                if (title.length() != 0) {
                    adjustText(container.getWidth(), title, text);
                }

                if (todo.isCompleted()) {
                    setVisibility(view, R.id.priority, false);

                    setImage(view, R.id.imageView1, R.mipmap.icon_todo_1x, R.mipmap.icon_todo_white_1x, 128, we.selected).setTag(todo);
                } else {

                    TextView t = setText(view, R.id.priority, "" + todo.getPriority(), textAltColour, false);
                    t.setBackgroundColor(textColour);
                    t.setVisibility(View.VISIBLE);

                    setImage(view, R.id.imageView1, R.mipmap.square_btn_off, R.mipmap.square_btn_off_white, 255, we.selected).setTag(todo);
                }

                // The alarm icon follows the first reminder's type; without a first reminder the
                // generic alarm icon for the theme is used.
                if (todo.hasAlarms()) {
                    int res;
                    PlanetToDo.ReminderEntry r = todo.getReminder(0);
                    if (r != null) {
                        res = PlanetToDoHelper.getAlarmIcon(r.getType(), isDark);
                    } else {
                        res = getImageResource(R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x);
                    }
                    imageOn(view, R.id.icon, true,
                            res,
                            255);
                } else {

                    setVisibility(view, R.id.icon, false);
                }

            } else {
                Event ev = we.getEvent();

                boolean bold = false;
                int tc;
                int imageAlpha = 255;

                // Past events use the past colour and fade their icons to match; events running
                // now are drawn in bold.
                if (isPast(ev)) {
                    tc = textPastColour;
                    // icons take the alpha byte of the past-event text colour
                    imageAlpha = tc >>> 24;

                } else {
                    tc = textColour;
                    if (isCurrent(ev)) {
                        bold = true;
                    }
                }

                String title;
                String times;
                // An entry with no event is a placeholder row: blank title, a two-space time and
                // both icon slots hidden.
                if (ev == null) {
                    title = "";
                    times = "  ";

                } else {
                    title = getTitle(ev);
                    times = getTime(ev, getContext());
                }


                TextView text = setText(view, R.id.text, title, tc, bold);
                TextView time = setText(view, R.id.time, times, tc, bold);

                // A selected row marks its time cell with a cursor; entries without info use the
                // no-event cursor sized by setScaleInternal.
                if (we.selected) {
                    if (we.info == null) {
                        time.setBackgroundResource(cursorNoEventBackground);
                    } else {
                        time.setBackgroundResource(R.drawable.weekview_cursorevent);
                    }
                } else {
                    time.setBackgroundResource(R.drawable.weekview_nextevent_off);
                }


                if (ev != null) {
                    // Anniversaries show their own icon in the icon slot and move the alarm icon
                    // into the chip slot with padding removed, so they get no colour chip.
                    if (ev.isAnniversary) {
                        imageOn(view, R.id.icon, true,
                                R.mipmap.icon_anniversary_1x,
                                R.mipmap.icon_anniversary_white_1x,
                                imageAlpha);
                        ImageView iv = imageOn(view, R.id.chip, ev.hasAlarm,
                                R.mipmap.icon_alarms_1x,
                                R.mipmap.icon_alarms_white_1x, imageAlpha);
                        iv.setPadding(0, 0, 0, 0);
                    } else {
                        // An alarm icon takes priority over the repeat icon; the repeat icon shows
                        // only for repeating events without an alarm.
                        if (ev.hasAlarm) {
                            imageOn(view, R.id.icon, true, R.mipmap.icon_alarms_1x,
                                    R.mipmap.icon_alarms_white_1x,
                                    imageAlpha);
                        } else {
                            imageOn(view, R.id.icon, ev.isRepeating,
                                    R.drawable.ic_repeat_dark,
                                    R.drawable.ic_repeat_white,
                                    imageAlpha);
                        }
                        setChipColour(view, R.id.chip, ev);
                    }
                    // Titles are shortened only when an alarm or repeat flag is set on the event.
                    if ((ev.hasAlarm || ev.isRepeating) && title.length() != 0) {
                        adjustText(container.getWidth(), title, text);
                    }
                } else {

                    imageOn(view, R.id.icon, false,
                            R.mipmap.icon_alarms_1x,
                            R.mipmap.icon_alarms_white_1x, imageAlpha);
                    imageOn(view, R.id.chip, false,
                            R.mipmap.icon_alarms_1x,
                            R.mipmap.icon_alarms_white_1x, imageAlpha);

                }
            }
        }
        // Every row gets the same height, chosen from the scale in setScaleInternal.
        row.setMinimumHeight(height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        row.setLayoutParams(params);
        return row;
    }


    /**
     * Drops one character first, then keeps dropping until the measured width fits; with width 400
     * and textSpace 100, the title is cut until it measures at most 300 px, stopping at an empty
     * string.
     */
    private void adjustText(int width, String title, TextView text) {
        Paint p = text.getPaint();
        int w = (int) p.measureText(title);
        if (w > width - textSpace) {
            title = title.substring(0, title.length() - 1);
            int aw = width - textSpace;
            while (((int) p.measureText(title)) > aw && title.length() > 0) {
                title = title.substring(0, title.length() - 1);
            }
            text.setText(title);
        }
    }

    /**
     * Past means the event ended strictly before now; a null event is never past.
     */
    private boolean isPast(Event ev) {
        if (ev != null) {
            long time = System.currentTimeMillis();
            if (ev.endMillis < time)
                return true;
        }
        return false;
    }

    /**
     * Both bounds are inclusive, so an event is current at its exact start and end millisecond.
     */
    private boolean isCurrent(Event ev) {
        boolean ret = false;
        if (ev != null) {
            long time = System.currentTimeMillis();
            if (time >= ev.startMillis && time <= ev.endMillis)
                ret = true;
        }
        return ret;
    }

    /**
     * All-day events show a fixed label and timed events starting on another display day show the
     * overlap label; otherwise only the start time is formatted, in 24-hour form when the device
     * uses it.
     */
    private String getTime(Event ev, Context context) {

        String time = null;
        int flags = DateUtils.FORMAT_SHOW_TIME;
        int startDay = getDisplayDay(ev, ev.startDay, ev.startDayInTimezone);

        if (ev.allDay) {
            time = context.getString(R.string.weekview_all_day_label);
        } else {
            if (startDay != mJulianDay) {
                time = context.getString(R.string.weekview_overlap_day_label);
            } else {
                if (DateFormat.is24HourFormat(context)) {
                    flags |= DateUtils.FORMAT_24HOUR;
                }

                mStringBuilder.setLength(0);
                int shift = showNormal(ev);

                if (shift == 0) {
                    time = Utils.formatDateRange(context, ev.getStartMillis(),
                            flags);
                } else {
                    // Shift 2 moves the start by the offset between the device zone and the list
                    // zone, shift 1 by the offset between the event's zone and the list zone.
                    long offset;

                    if (shift == 2)
                        offset = Event.getTimeOffset(mDeviceTimezone, timezone);
                    else
                        offset = Event.getTimeOffset(ev.timezone, timezone);
                    long start = ev.getStartMillis() + offset;
                    time = Utils.formatDateRange(context, start,
                            start, flags);
                }
            }
        }

        return time;
    }


    /**
     * Returns null when the layout lacks the id, after logging it; the flag picks the
     * application's bold or normal typeface.
     */
    private TextView setText(LinearLayout view, int id, String text, int colour, boolean b) {


        TextView t = (TextView) view.findViewById(id);
        if (t != null) {
            t.setText(text);
            t.setTextColor(colour);
            if (b)
                t.setTypeface(CalendarApplication.getBoldTypeface());
            else
                t.setTypeface(CalendarApplication.getTypeface());
        } else
            Logger.LogMessage(Logger.INFO1, "no text " + id);
        return t;
    }

    /**
     * Chooses res1 for the light theme and res2 for the dark one; a hidden view is GONE and frees
     * its space. Returns null when the id is absent.
     */
    private ImageView imageOn(LinearLayout view, int id, boolean on, int res1,
                              int res2, int imageAlpha) {
        ImageView v = (ImageView) view.findViewById(id);
        if (v != null) {
            if (on) {
                v.setVisibility(View.VISIBLE);
                int res = getImageResource(res1, res2);

                v.setImageResource(res);
                v.setAlpha(imageAlpha);
            } else
                v.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Holidays show a country flag looked up from the event's location; other events show the
     * circle chip tinted with the event colour, mutated so the tint does not reach other users of
     * that drawable.
     */
    private View setChipColour(LinearLayout view, int id, Event ev) {
        ImageView i = (ImageView) view.findViewById(id);
        if (i != null) {
            if (ev.isHoliday) {
                int res = CountryFlag.fromCode(ev.location.toString());
                i.setImageResource(res);
            } else {
                Resources resources = getContext().getResources();

                GradientDrawable d = (GradientDrawable) resources.getDrawable(R.drawable.circle_chip).mutate();
                d.setColor(ev.color);
                i.setImageDrawable(d);
            }
        }
        return i;
    }

    boolean isDark;

    /**
     * res1 is the light-theme resource, res2 the dark-theme one.
     */
    private int getImageResource(int res1, int res2) {
        int res;

        if (!isDark)
            res = res1;
        else
            res = res2;
        return res;
    }


    int textAltColour;
    int textColour;
    int textPastColour;
    boolean mShowTodayInCurrentTimezone;
    boolean mShowInOwnTimezone;

    /**
     * Converts density-independent pixels to pixels; 14 dp on a screen with density 2.0 gives 28
     * px.
     */
    public static int getPixels(Context c, int dp) {
        Resources r = c.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    int height;


    /**
     * Scale bands: below 25 small, below 50 medium, below 75 large, otherwise extra large; for
     * example scale 60 gives the large layouts and a 24 dp row height.
     */
    private void setScaleInternal(int scale) {

        if (scale < 25) {
            tlayout = R.layout.to_do_list_item_small;

            layout = R.layout.weekview_day_event_small;

            textSpace = getTextSize(R.dimen.weekview_event_time_width_small,
                    R.dimen.weekview_event_image_size_small,
                    R.dimen.weekview_event_text_margin_small
            );
            cursorNoEventBackground = R.drawable.weekview_cursornoevent_small;
            height = getPixels(getContext(), 14);
            return;
        }
        if (scale < 50) {
            tlayout = R.layout.to_do_list_item_medium;
            layout = R.layout.weekview_day_event_medium;
            textSpace = getTextSize(R.dimen.weekview_event_time_width_medium,
                    R.dimen.weekview_event_image_size_medium,
                    R.dimen.weekview_event_text_margin_medium
            );

            cursorNoEventBackground = R.drawable.weekview_cursornoevent_medium;
            height = getPixels(getContext(), 18);
            return;
        }
        if (scale < 75) {
            tlayout = R.layout.to_do_list_item_large;
            textSpace = getTextSize(R.dimen.weekview_event_time_width_large,
                    R.dimen.weekview_event_image_size_large,
                    R.dimen.weekview_event_text_margin_large
            );
            layout = R.layout.weekview_day_event_large;
            cursorNoEventBackground = R.drawable.weekview_cursornoevent;
            height = getPixels(getContext(), 24);
            return;
        }

        tlayout = R.layout.to_do_list_item_xlarge;
        textSpace = getTextSize(R.dimen.weekview_event_time_width_xlarge,
                R.dimen.weekview_event_image_size_xlarge,
                R.dimen.weekview_event_text_margin_xlarge
        );

        layout = R.layout.weekview_day_event_xlarge;
        cursorNoEventBackground = R.drawable.weekview_cursornoevent;
        height = getPixels(getContext(), 36);
    }

    /**
     * Reserved width is time column + two images + three margins; with 40, 16 and 4 px that is 40
     * + 32 + 12 = 84 px.
     */
    int getTextSize(int timeSize, int imageSize, int marginSize) {
        Resources r = getContext().getResources();
        int margin = r.getDimensionPixelSize(marginSize);
        int time = r.getDimensionPixelSize(timeSize);
        int chip = r.getDimensionPixelSize(imageSize) * 2;

        return time + chip + margin * 3;
    }

    /**
     * Invalidated rather than just changed because the row layouts and heights are replaced.
     */
    public void setScale(int scale) {
        setScaleInternal(scale);
        notifyDataSetInvalidated();
    }

    /**
     * Position -1 selects the entry closest to now; the position actually used is returned. Other
     * entries keep their selection state.
     */
    public int setEventSelected(int position, boolean state) {
        if (position == -1)
            position = getClosestTime();
        WeekEvent we = getItem(position);
        if (we != null) {
            we.selected = state;
            notifyDataSetChanged();
        }
        return position;
    }

    private int getClosestTime() {
        // Minutes since midnight in the list's time zone, the zone of the events' start minutes.
        // For example, 13:30 gives 13 * 60 + 30 = 810.
        Time now = new Time(timezone);
        now.set(System.currentTimeMillis());
        int otime = now.hour * 60 + now.minute;
        // Returns the first event whose start minute is after now; if none qualifies it falls back
        // to the last index, or 0 for an empty list.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            WeekEvent we = getItem(i);
            if (we.info != null && we.isEvent()) {
                Event ev = we.getEvent();
                if (otime < ev.startTime)
                    return i;
            }
        }
        if (count > 0)
            return count - 1;
        return 0;
    }

    /**
     * Hides with INVISIBLE, keeping the view's space in the row, unlike imageOn which uses GONE.
     */
    private void setVisibility(LinearLayout view, int id, boolean b) {
        View v = view.findViewById(id);
        if (v != null)
            v.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the theme's image, routes its taps to the shared ImageClickListener and shows the
     * cursor background when the entry is selected.
     */
    private View setImage(LinearLayout view, int id, int resLight, int resDark, int alpha, boolean cursor) {
        ImageView v = (ImageView) view.findViewById(id);
        if (v != null) {
            v.setImageResource((!isDark) ? resLight : resDark);
            v.setOnClickListener(imageClickListener);
            v.setImageAlpha(alpha);
            if (cursor) {
                v.setBackgroundResource(cursorBackground);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return v;
    }

    /**
     * Variant for a single resource whose theme choice was already made by the caller.
     */
    private void imageOn(LinearLayout view, int id, boolean on, int res, int imageAlpha) {
        ImageView v = (ImageView) view.findViewById(id);
        if (v != null) {
            if (on) {
                v.setVisibility(View.VISIBLE);
                v.setImageResource(res);
                v.setAlpha(imageAlpha);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Variant for to-dos: the numeric style is applied through CreateToDoView.applyTextStyle
     * instead of a bold flag.
     */
    private TextView setText(LinearLayout view, int id, String label, int colour, int style) {
        TextView t = (TextView) view.findViewById(id);
        if (t != null) {
            t.setText(label);
            t.setTextColor(colour);
            CreateToDoView.applyTextStyle(t, style);
        } else
            Logger.LogMessage(Logger.INFO1, "no text " + id);
        return t;
    }

    /**
     * Events shifted to their own zone get a plane symbol and the zone offset string before the
     * raw title; shifts 0 and 2 use the normal title.
     */
    private String getTitle(Event ev) {
        String title;
        int shift = showNormal(ev);

        if (shift == 0) {
            title = ev.getTitle(hour24, annivFormat);
        } else if (shift == 2) {
            title = ev.getTitle(hour24,annivFormat);

        } else {
            String offset = Event.getTimeOffsetString(ev.timezone, timezone);
            title = "\u2708 " + offset + ev.title;
        }

        return title;

    }

    // 0: show as is, 1: shift to the event's timezone, 2: today's event shown in device timezone
    private int showNormal(Event ev) {

        int shift = 0;
        // Only timed events shift, and only with the own-timezone preference on; the today check
        // comes first, so a today event shows in the device zone even when the zones differ.
        if (!ev.allDay && mShowInOwnTimezone) {

            if (mShowTodayInCurrentTimezone && ev.startDayInTimezone == mTodayJulian) {
                shift = 2;
            } else if (!Event.timeZonesEqual(timezone, ev.timezone)) {
                shift = 1;
            }
        }
        return shift;
    }

    private int getDisplayDay(Event ev, int startDay, int startDayInTimezone) {
        // This condition matches shift 1 in showNormal, so only those events are placed by their
        // start day in their own zone.
        if (!ev.allDay && mShowInOwnTimezone && (!mShowTodayInCurrentTimezone || mTodayJulian != startDayInTimezone) && !Event.timeZonesEqual(timezone, ev.timezone)) {
            return startDayInTimezone;
        } else {
            return startDay;
        }
    }


    private void Log(String str) {
        Logger.LogMessage(Logger.INFO1, str);
    }


    /**
     * Wraps an Event or a PlanetToDo in info, with type saying which; getEvent and getToDo return
     * null on a kind mismatch, and selected drives the cursor drawing in getView.
     */
    public static class WeekEvent {
        public static final byte TYPE_EVENT = 1;
        public static final byte TYPE_TODO = 2;

        Object info;

        byte type;

        boolean selected;

        public WeekEvent(Event ev) {
            info = ev;
            selected = false;
            type = TYPE_EVENT;
        }

        public WeekEvent(PlanetToDo todo) {
            info = todo;
            type = TYPE_TODO;
            selected = false;
        }

        public Event getEvent() {
            return type == TYPE_EVENT ? (Event) info : null;
        }

        public PlanetToDo getToDo() {
            return type == TYPE_TODO ? (PlanetToDo) info : null;
        }

        public boolean isEvent() {
            return type == TYPE_EVENT;
        }

        public boolean isToDo() {
            return type == TYPE_TODO;
        }

        public String toString() {
            // An entry without info prints only its type number.
            if (info == null) return "" + type;
            if (type == TYPE_EVENT)
                return "Event:" + ((Event) info).title.toString();
            else
                return "Todo: " + ((PlanetToDo) info).getTitle();
        }


    }

}
