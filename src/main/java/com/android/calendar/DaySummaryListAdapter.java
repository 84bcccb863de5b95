/*
 * Turns a list of Event objects into list rows showing a title, a time span, repeat and reminder
 * icons and a coloured chip. getView reuses or inflates a row, tags it with its event, then hands
 * it to small helpers. Each helper fills one child view and skips it if the layout lacks that id.
 * Icon choice depends on the theme flag read once in the constructor. Every time string is written
 * through one shared Formatter and StringBuilder.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class DaySummaryListAdapter extends ArrayAdapter<Event> {
    LayoutInflater mInflater;
    StringBuilder mStringBuilder;
    Formatter mFormatter;
    String timezone;
    boolean isDark;

    public DaySummaryListAdapter(Context context, int textViewResourceId,
            List<Event> objects, String tzone) {
        super(context, textViewResourceId, objects);
        // isDark is fixed at construction, so a theme change shows only in a new adapter.
        if (Utils.getTheme(context).equals("dark")) {
            isDark = true;
        } else {
            isDark = false;
        }

        mInflater = LayoutInflater.from(context);
        timezone = tzone;
        mStringBuilder = new StringBuilder(50);
        // The formatter appends into mStringBuilder, which getTime clears before each use.
        mFormatter = new Formatter(mStringBuilder, Locale.getDefault());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        View view = null;
        Event e = getItem(position);
        // Only rows tagged with an Event, as this method tags them, are reused; any other recycled
        // view is dropped and a fresh row inflated.
        if (convertView != null) {
            Object o = convertView.getTag();
            if (o instanceof Event) {
                view = convertView;
            }
        }
        if (view == null) {
            view = mInflater.inflate(R.layout.day_summary_item, null);
        }

        if (view != null) {
            view.setTag(e);
            LinearLayout parent = (LinearLayout) view;

            setText(parent, R.id.title, e.title.toString());
            setText(parent, R.id.time, getTime(e, getContext()));

            // The dark-drawn icon goes in the light slot, giving dark icons on the light theme and
            // white ones on the dark theme.
            imageOn(parent, R.id.repeat_icon, e.isRepeating, R.drawable.ic_repeat_dark, R.drawable.ic_repeat_white);

            imageOn(parent, R.id.reminder_icon, e.hasAlarm, R.drawable.ic_alarm_dark,
                    R.drawable.ic_alarm_white);

            setChipColour(parent, R.id.chip, e);
        }
        return view;
    }

    /**
     * Returns the first resource unless the dark theme is on.
     */
    private int getImageResource(int light, int dark) {
        int res;
        if (!isDark)
            res = light;
        else
            res = dark;
        return res;
    }

    private String getTime(Event e, Context context) {
        String tzString = timezone;
        int flags = 0;

        // All-day events are formatted in UTC with no time flag, giving a date-only range; timed
        // events use the adapter's zone and show times.
        if (e.allDay) {
            tzString = Time.TIMEZONE_UTC;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        // Without this reset the formatter would append after the previous row's text, so each
        // time string would carry the earlier ones before it.
        mStringBuilder.setLength(0);

        String whenString = DateUtils.formatDateRange(context, mFormatter, e.getStartMillis(),
                e.getEndMillis(), flags, tzString).toString();
        return whenString;
    }

    private void setText(LinearLayout parent, int id, String str) {
        TextView t = (TextView) parent.findViewById(id);
        if (t != null)
            t.setText(str);
    }

    private void imageOn(LinearLayout parent, int id, boolean state, int light, int dark) {

        ImageView v = (ImageView) parent.findViewById(id);
        if (v != null) {
            if (state) {
                v.setVisibility(View.VISIBLE);
                int res = getImageResource(light, dark);
                v.setImageResource(res);

            } else {
                // GONE rather than INVISIBLE, so an absent icon takes no space in the row.
                v.setVisibility(View.GONE);
            }
        }
    }

    private void setChipColour(LinearLayout parent, int id, Event e) {
        ImageView i = (ImageView) parent.findViewById(id);
        if (i != null) {
            // Holiday all-day events show a flag chosen from the event's location text, other
            // all-day events a 2dp ring and fill in the event colour, and timed events a plain
            // filled circle.
            if (e.allDay) {
                if (e.isHoliday) {
                    int res = CountryFlag.fromCode(e.location.toString());
                    i.setImageResource(res);
                } else {
                    // mutate() gives this row its own drawable state, so recolouring it leaves the
                    // other rows' chips as they are.
                    LayerDrawable chipLayers = (LayerDrawable) getContext().getResources()
                            .getDrawable(R.drawable.circle_chip_day).mutate();
                    GradientDrawable ring = (GradientDrawable) chipLayers
                            .findDrawableByLayerId(R.id.ring);
                    Log.d("XXX", "Layer count=" + chipLayers.getNumberOfLayers() + " d=" + ring);
                    int size = getPixels(getContext(), 2);
                    ring.setStroke(size, e.color);

                    GradientDrawable centre = (GradientDrawable) chipLayers
                            .findDrawableByLayerId(R.id.centre);
                    centre.setColor(e.color);
                    i.setImageDrawable(chipLayers);
                }
            } else {
                // mutate is needed here too, since circle_chip is loaded for every row and
                // recoloured per event.
                GradientDrawable d = (GradientDrawable) getContext().getResources().getDrawable(
                        R.drawable.circle_chip).mutate();
                d.setColor(e.color);
                i.setImageDrawable(d);
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current display, truncating: 2dp at
     * density 1.5 gives 3, and at 2.625 gives 5.25, cast to 5.
     */
    public static int getPixels(Context c, int dp) {
        Resources r = c.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
        return px;
    }

}
