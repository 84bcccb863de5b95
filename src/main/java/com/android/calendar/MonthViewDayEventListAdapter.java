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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MonthViewDayEventListAdapter extends ArrayAdapter<MonthViewDayEventListAdapter.MonthEvent> implements View.OnClickListener {
    /**
     * Row layout for events and day headers, chosen by scale; tlayout is the to-do row layout.
     * Each inflated row gets one of them as its view ID so getView can recognise a recycled row.
     */
    int layout;
    int tlayout;
    /**
     * Pixels kept beside the title for the time column, two images and three margins; adjustText
     * trims titles to the container width minus this.
     */
    int textSpace;
    /**
     * Scale-dependent cursor for selected rows without an event; setScaleInternal overwrites this
     * default.
     */
    int cursorNoEventBackground = R.drawable.weekview_cursornoevent;

    private static final int cursorBackground = R.drawable.weekview_cursorevent;

    /**
     * Row height in pixels for the current scale, applied to every row in getView.
     */
    int height;

    public static final boolean REUSE_VIEW = true;

    StringBuilder mStringBuilder;

    Formatter mFormatter;

    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_DAY = 24 * 60 * ONE_MINUTE;
    private static final long ONE_WEEK = 7 * ONE_DAY;
    /**
     * Julian day of the moment the constructor ran, taken in the list's timezone; showNormal and
     * getDisplayDay compare event days against it.
     */
    int mTodayJulian;
    boolean mShowTodayInCurrentTimezone;
    boolean mShowInOwnTimezone;
    String timezone;
    String mDeviceTimezone;
    ToDoListener listener;

    /**
     * The dark and light text colours swap with the theme; textAltColour is the opposite of
     * textColour and draws the to-do priority badge in inverse colours.
     */
    int textColour;
    int textAltColour;
    int textPastColour;
    int dayColour;
    boolean isDark;
    PlanetToDoHelper helper;
    LayoutInflater mInflater;
    /**
     * Holds the overlapping_event string and is passed together with annivFormat to
     * Event.getTitle.
     */
    String hour24;
    String annivFormat;

    /**
     * One list row: info holds an Event, a PlanetToDo or null for a day header, and type picks the
     * branch in getView. For events day is the Julian day of the row, compared in getTime; for day
     * headers it is the number printed as the title; to-dos leave it at 0.
     */
    public static class MonthEvent {
        public static final byte TYPE_EVENT = 1;
        public static final byte TYPE_DAY = 2;
        public static final byte TYPE_TODO = 3;

        Object info;
        boolean selected;
        String dayOfWeek;
        byte type;
        int day;

        public MonthEvent(Event e, int julianDay) {
            this.info = e;
            selected = false;
            type = TYPE_EVENT;
            day = julianDay;
        }

        public MonthEvent(PlanetToDo e) {
            this.info = e;
            selected = false;
            type = TYPE_TODO;
        }

        public MonthEvent(int day, String dow) {
            this.info = null;
            this.day = day;
            selected = false;
            type = TYPE_DAY;
            dayOfWeek = dow;
        }

        /**
         * Events and day headers share the layout field; to-dos use tlayout.
         */
        public boolean isLayoutView() {
            return type == TYPE_EVENT || type == TYPE_DAY;
        }

        public boolean isToDo() {
            return type == TYPE_TODO;
        }

        public boolean isEvent() {
            return type == TYPE_EVENT;
        }

        /**
         * A day header's null info casts to a null Event, which getView uses to tell headers from
         * events; a to-do entry would throw ClassCastException here.
         */
        public Event getEvent() {
            return (Event) info;
        }

        public PlanetToDo getToDo() {
            return (PlanetToDo) info;
        }

    };

    /**
     * Called from onClick with the to-do whose image was tapped.
     */
    public interface ToDoListener {
	public void toDoClicked(PlanetToDo todo);
    }

    /**
     * scale is a percentage that selects one of four row sizes; setScaleInternal needs getContext,
     * so it runs only after super.
     */
    public MonthViewDayEventListAdapter(Context context, int resource, List<MonthEvent> objects,
            String tzone, int scale, ToDoListener toDoListener, PlanetToDoHelper todoHelper) {
        super(context, resource, objects);

        // The Julian day uses the offset of tzone at this moment, so today is counted in the
        // list's timezone and not the device's.
        Time t = new Time(tzone);
	long now = System.currentTimeMillis();
	t.set(now);
        mTodayJulian = Time.getJulianDay(now, t.gmtoff);
        mShowTodayInCurrentTimezone = Utils.getShowTodayTimezone(context);
        mShowInOwnTimezone = Utils.getShowInOwnTimezone(context);
	listener = toDoListener;
	helper = todoHelper;
        String theme = Utils.getTheme(context);
	Resources r = context.getResources();

	setScaleInternal(scale);
        hour24 = r.getString(R.string.overlapping_event);
        annivFormat = r.getString(R.string.anniversary_title);

	// Any theme other than "dark" uses the light colours.
	if (theme.equals("dark")) {
	    textColour = r.getColor(R.color.weekview_text_dark);
	    textAltColour = r.getColor(R.color.weekview_text_light);
	    textPastColour = r.getColor(R.color.weekview_text_past_dark);
	    dayColour = r.getColor(R.color.weekview_day_background_dark);
	    isDark = true;
	} else {
	    isDark = false;
	    textAltColour = r.getColor(R.color.weekview_text_dark);
	    textColour = r.getColor(R.color.weekview_text_light);
	    textPastColour = r.getColor(R.color.weekview_text_past_light);
	    dayColour = r.getColor(R.color.weekview_day_background_light);
	}

	mInflater = LayoutInflater.from(context);
	timezone = tzone;
	mStringBuilder = new StringBuilder(50);
	mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
	mDeviceTimezone = Time.getCurrentTimezone();
    }

    /**
     * Out-of-range positions give null instead of throwing, so setEventSelected can pass any index
     * and check the result.
     */
    @Override
    public MonthEvent getItem(int item) {
        if (item < 0 || item >= getCount())
            return null;
	return super.getItem(item);
    }

    /**
     * A recycled row is kept only when its tag class and ID pass the checks below. A row last used
     * for a day header carries a null tag and is never kept. Otherwise a new row is inflated and
     * given its layout resource as ID.
     */
    public View getView(int position, View convertView, ViewGroup container) {
	View view = null;
	MonthEvent we = getItem(position);

	if (convertView != null) {
	    Object o = convertView.getTag();

	    if (we.isLayoutView() && (o instanceof Event) && convertView.getId() == layout) {
		view = convertView;
	    } else if (we.isToDo() && (o instanceof PlanetToDo) && convertView.getId() == layout) {
		view = convertView;	    
	    }
	}

	if (view == null) {
	    if (we.isToDo()) {
		view = mInflater.inflate(tlayout, null);
		view.setId(tlayout);
	    } else {
		view = mInflater.inflate(layout, null);
		view.setId(layout);	    
	    }
	}

	if (view != null) {
	    // The tag feeds the reuse checks above on later calls.
	    view.setTag(we.info);
	    LinearLayout parent = (LinearLayout)view;

	    if (we.isToDo()) {
		PlanetToDo todo = we.getToDo();
		// Completed to-dos replace their own colour with the past colour.
		int tc = todo.getTextColour();

		if (todo.isCompleted())
		    tc = textPastColour;

		String text = helper.getDescription(todo);

		setText(parent, R.id.text, text, tc, todo.getTextStyle());

		// Completed to-dos hide the priority with INVISIBLE, which keeps its space, and show the
		// checked icon at alpha 128. Open ones show the priority badge and the empty box at full
		// alpha. The image is tagged with the to-do so onClick can report it.
		if (todo.isCompleted()) {
		    setVisibility(parent, R.id.priority, false);
		    setImage(parent, R.id.imageView1, R.mipmap.icon_todo_1x, R.mipmap.icon_todo_white_1x, 128, we.selected).setTag(todo);
		} else {
		    boolean dark = false;

		    TextView t = setText(parent, R.id.priority, "" + todo.getPriority(), textAltColour, dark);
		    t.setBackgroundColor(textColour);
		    t.setVisibility(View.VISIBLE);

		    setImage(parent, R.id.imageView1, R.mipmap.square_btn_off, R.mipmap.square_btn_off_white, 255, we.selected).setTag(todo);
		}

		// The first reminder's type picks the alarm icon; when it is null the generic themed alarm
		// icon is used.
		if (todo.hasAlarms()) {
		    PlanetToDo.ReminderEntry r;
		    int res;

		    r = todo.getReminder(0);

		    if (r != null) {
			res = PlanetToDoHelper.getAlarmIcon(r.getType(), isDark);
		    } else {
			res = getImageResource(R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x);
		    }

		    imageOn(parent, R.id.icon, true, res, 255);
		} else {
		    setVisibility(parent, R.id.icon, false);
		}
	    } else {
		Event ev = we.getEvent();
		int tc;
		int imageAlpha;
		boolean bold = false;

		// Only non-null events can be past or current, so day headers always use textColour at
		// full alpha.
		if (isPast(ev)) {
		    tc = textPastColour;
		    // The unsigned shift keeps only the top byte of the ARGB colour, so past events draw
		    // their icons with the same alpha as their past text colour; 0x80FFFFFF gives 128.
		    imageAlpha = tc >>> 24;
		} else {
		    imageAlpha = 255;
		    tc = textColour;
		    if (isCurrent(ev)) {
			bold = true;
		    }
		}

		String title;
		String times;
		int gravity = Gravity.RIGHT;

		// A day header shows its day right-aligned, so day 5 becomes " 5", with the weekday in the
		// time field. Any other entry without info shows blanks.
		if (ev == null) {
		    if (we.type == MonthEvent.TYPE_DAY) {
			title = String.format("%2d", we.day);
			times = we.dayOfWeek;
		    } else {
			title = "";
			times = "  ";
		    }
		} else {
		    gravity = Gravity.CENTER_HORIZONTAL;
		    title = getTitle(ev);
		    times = getTime(ev, getContext(), we.day);
		}

		if (we.type == MonthEvent.TYPE_DAY) {
		    parent.setBackgroundColor(dayColour);
		} else {
		    parent.setBackgroundColor(Color.TRANSPARENT);
		}

		TextView text = setText(parent, R.id.text, title, tc, bold);
		TextView time = setText(parent, R.id.time, times, tc, bold);
		
		time.setGravity(gravity);

		// Selected rows without an event use the scale-dependent cursor, and selected event rows
		// use the fixed one.
		if (we.selected) {
		    if (ev == null)
			time.setBackgroundResource(cursorNoEventBackground);
		    else
			time.setBackgroundResource(cursorBackground);
		} else {
		    time.setBackgroundResource(R.drawable.weekview_nextevent_off);
		}

		// Anniversaries put the anniversary icon in the icon slot and any alarm in the chip slot.
		// Other events show the alarm icon, or else the repeat icon, and their chip shows a colour
		// or a flag.
		if (ev != null) {
		    if (ev.isAnniversary) {
			imageOn(parent, R.id.icon, true, R.mipmap.icon_anniversary_1x, R.mipmap.icon_anniversary_white_1x, imageAlpha);
			ImageView iv = imageOn(parent, R.id.chip, ev.hasAlarm, R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, imageAlpha);
			iv.setPadding(0, 0, 0, 0);
		    } else {
			if (ev.hasAlarm) {
			    imageOn(parent, R.id.icon, true, R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, imageAlpha);
			} else {
			    imageOn(parent, R.id.icon, ev.isRepeating, R.drawable.ic_repeat_dark, R.drawable.ic_repeat_white, imageAlpha);
			}
			setChipColour(parent, R.id.chip, ev);
		    }

		    // Titles are trimmed only for events with an alarm or repeat flag, measured against
		    // the container's current width.
		    if ((ev.hasAlarm || ev.isRepeating) && title.length() != 0)
			adjustText(container.getWidth(), title, text);
		} else {
		    imageOn(parent, R.id.icon, false, R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, imageAlpha);
		    imageOn(parent, R.id.chip, false, R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, imageAlpha);
		}
	    }
	}

	// Height is set both as minimum and in fresh layout params on every call, so recycled rows
	// follow the latest scale.
	view.setMinimumHeight(height);

	android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

	view.setLayoutParams(params);

	return view;
    }

    /**
     * Drops one trailing character at a time, with no ellipsis, until the measured width fits
     * width minus textSpace. For example, with width 300 and textSpace 120 the title is cut until
     * it measures at most 180 px. If nothing fits, the loop stops at the empty string.
     */
    private void adjustText(int width, String text, TextView t) {
	Paint p = t.getPaint();

	int tw = (int)p.measureText(text);

	if (tw > width-textSpace) {
	    int aw = width-textSpace;

	    do {
		text = text.substring(0, text.length()-1);
	    } while ((int)p.measureText(text) > aw && text.length() > 0);

	    t.setText(text);
	}
    }

    /**
     * An event ending exactly now is not yet past.
     */
    private boolean isPast(Event e) {
	if (e != null) {
	    long time = System.currentTimeMillis();
	    return (e.endMillis < time);
	}
	return false;
    }

    /**
     * All-day events get the all-day label. Events whose display day differs from the row's Julian
     * day get the overlap label. Other events show their start time, shifted by an offset when
     * showNormal is not 0: from the device timezone for code 2, and from the event's timezone for
     * code 1.
     */
    private String getTime(Event e, Context context, int julianDay) {
        String timezone = this.timezone;

        int flags;
        String whenString;

	int first = getDisplayDay(e, e.startDay, e.startDayInTimezone);

	if (e.allDay) {
	    whenString = context.getString(R.string.weekview_all_day_label);
	} else if (first != julianDay) {
	    whenString = context.getString(R.string.weekview_overlap_day_label);
        } else {
	    flags = DateUtils.FORMAT_SHOW_TIME;

	    if (DateFormat.is24HourFormat(context))
		flags |= DateUtils.FORMAT_24HOUR;

	    long offset;
	    
	    mStringBuilder.setLength(0);

	    int st = showNormal(e);

	    if (st == 0) {
		whenString = Utils.formatDateRange(context, e.getStartMillis(),
						   flags);
	    } else {
		if (st == 2)
		    offset = Event.getTimeOffset(mDeviceTimezone, timezone);
		else
		    offset = Event.getTimeOffset(e.timezone, timezone);

		long time = e.getStartMillis()+offset;
		whenString = Utils.formatDateRange(context, time, time, flags);
	    }
	}
	return whenString;
    }

    /**
     * Returns the TextView, or null when the row has no view with that id.
     */
    private TextView setText(LinearLayout parent, int id, String str, int tc, boolean bold) {
	TextView t = (TextView)parent.findViewById(id);
	if (t != null) {
	    t.setText(str);
	    t.setTextColor(tc);

	    if (bold) {
		t.setTypeface(CalendarApplication.getBoldTypeface());
	    } else {
		t.setTypeface(CalendarApplication.getTypeface());
	    }
	} else {
	    Log("no text " + id);
	}

	return t;
    }

    /**
     * Hidden icons use GONE so they free their space, unlike setVisibility below; the theme picks
     * between light and dark resources.
     */
    private ImageView imageOn(LinearLayout parent, int id, boolean state, int light, int dark, int alpha) {
	ImageView v = (ImageView)parent.findViewById(id);

	if (v != null) {
	    if (state) {
		v.setVisibility(View.VISIBLE);
		int res = getImageResource(light, dark);
		v.setImageResource(res);
		v.setAlpha(alpha);
	    } else {
		v.setVisibility(View.GONE);
	    }
	}
	return v;
    }

    /**
     * Holidays show a flag found from their location as a country code; other events get a circle
     * tinted with the event colour.
     */
    private View setChipColour(LinearLayout parent, int id, Event e) {
	ImageView i = (ImageView)parent.findViewById(id);

	if (i != null) {
	    if (e.isHoliday) {
		int res = CountryFlag.fromCode(e.location.toString());
		i.setImageResource(res);
	    } else {
		// mutate() gives this chip its own state, so setColor does not recolour the other chips.
		GradientDrawable d = (GradientDrawable)getContext().getResources().getDrawable(R.drawable.circle_chip).mutate();
		d.setColor(e.color);
		i.setImageDrawable(d);
	    }
	}
	return i;
    }

    private int getImageResource(int light, int dark) {
	return isDark ? dark : light;
    }

    /**
     * Converts dp to pixels and truncates, so 24 dp at density 2.0 gives 48 px.
     */
    public static int getPixels(Context c, int dp) {
	Resources r = c.getResources();
	int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	return px;
    }

    /**
     * Percent buckets are below 25, 25 to 49, 50 to 74, and 75 or more, giving rows of 14, 18, 24
     * and 36 dp. For example, 60 selects the large layouts and 24 dp.
     */
    private void setScaleInternal(int percent) {
	if (percent < 25) {
	    tlayout = R.layout.to_do_list_item_small;
	    layout = R.layout.weekview_day_event_small;
	    textSpace = getTextSize(R.dimen.weekview_event_time_width_small, R.dimen.weekview_event_image_size_small, R.dimen.weekview_event_text_margin_small);
	    cursorNoEventBackground = R.drawable.weekview_cursornoevent_small;
	    height = getPixels(getContext(), 14);
	} else if (percent < 50) {
	    tlayout = R.layout.to_do_list_item_medium;
	    layout = R.layout.weekview_day_event_medium;
	    textSpace = getTextSize(R.dimen.weekview_event_time_width_medium, R.dimen.weekview_event_image_size_medium, R.dimen.weekview_event_text_margin_medium);
	    cursorNoEventBackground = R.drawable.weekview_cursornoevent_medium;
	    height = getPixels(getContext(), 18);
	} else if (percent < 75) {
	    tlayout = R.layout.to_do_list_item_large;
	    textSpace = getTextSize(R.dimen.weekview_event_time_width_large, R.dimen.weekview_event_image_size_large, R.dimen.weekview_event_text_margin_large);
	    layout = R.layout.weekview_day_event_large;
	    cursorNoEventBackground = R.drawable.weekview_cursornoevent;
	    height = getPixels(getContext(), 24);
	} else {
	    tlayout = R.layout.to_do_list_item_xlarge;
	    textSpace = getTextSize(R.dimen.weekview_event_time_width_xlarge, R.dimen.weekview_event_image_size_xlarge, R.dimen.weekview_event_text_margin_xlarge);
	    layout = R.layout.weekview_day_event_xlarge;
	    cursorNoEventBackground = R.drawable.weekview_cursornoevent;
	    height = getPixels(getContext(), 36);
	}
    }

    /**
     * Reserved width is time column plus two images plus three margins: 40, 16 and 4 px give
     * 40+32+12 = 84.
     */
    int getTextSize(int timeSpace, int imageSize, int marginSize) {
	Resources r = getContext().getResources();
	int ms = r.getDimensionPixelSize(marginSize);
	int ts = r.getDimensionPixelSize(timeSpace);
	int is = r.getDimensionPixelSize(imageSize) * 2;

	return ts+is+ms*3;
    }

    /**
     * -1 asks for the row nearest the current time. An index with no item changes nothing but is
     * still returned, and the list only redraws when an entry changed.
     */
    public int setEventSelected(int index, boolean state) {
	Log("Settting event " + index + " " + state);
	
	if (index == -1) {
	    index = getClosestTime();
	}

	MonthEvent ev = getItem(index);

	if (ev != null) {		
	    ev.selected = state;

	    notifyDataSetChanged();
	}

	return index;
    }

    /**
     * Returns the first event starting after the current minute, skipping headers and to-dos; for
     * example, at 10:30 (630) with events at 540 and 660 it picks the 660 row. With no later event
     * it gives the last index, and 0 for an empty list.
     */
    private int getClosestTime() {
	// The minute of the day in the list's timezone, as the events' start minutes are.
	Time now = new Time(timezone);
	now.set(System.currentTimeMillis());
	int otime = now.hour * 60 + now.minute;
	int count = getCount();

	for (int i=0; i<count; i++) {
	    MonthEvent we = getItem(i);

	    if (we.isEvent() && we.info != null) {
		Event event = we.getEvent();

		Log("Event " + event.title + " has " + event.startTime + " our is " + otime);

		if (otime < event.startTime) {
		    return i;
		}
	    }
	}

	if (count > 0)
	    return count-1;

	return 0;
    }

    /**
     * Both ends are inclusive, so an event ending exactly now is still current and drawn bold.
     */
    private boolean isCurrent(Event e) {
	if (e != null) {
	    long time = System.currentTimeMillis();
	    return (time >= e.startMillis && time <= e.endMillis);
	}
	return false;
    }

    /**
     * Hidden views use INVISIBLE so they keep their layout space.
     */
    private void setVisibility(LinearLayout parent, int id, boolean visible) {
	View v = parent.findViewById(id);
	if (v != null) {
	    v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
    }
   
    /**
     * Registers the adapter as click listener and marks the image with the cursor background when
     * its entry is selected.
     */
    private View setImage(LinearLayout parent, int id, int bres, int wres, int alpha, boolean cursor) {
	ImageView v = (ImageView)parent.findViewById(id);
	if (v != null) {
	    v.setImageResource(isDark ? wres : bres);
	    v.setOnClickListener(this);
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
     * Only taps on views tagged with a to-do are handled; the redraw after the listener shows any
     * change it made to the to-do.
     */
    @Override
    public void onClick(View v) {
	Object tag = v.getTag();

	Log("In month adapter " + tag + " clicked");

	if (tag instanceof PlanetToDo) {
	    PlanetToDo todo = (PlanetToDo)tag;

	    if (listener != null) {
		listener.toDoClicked(todo);
	    }

	    notifyDataSetChanged();
	}
    }

    /**
     * Unlike the other imageOn, the resource is used as given, with no theme choice.
     */
    private void imageOn(LinearLayout parent, int id, boolean state, int res, int alpha) {
	ImageView v = (ImageView)parent.findViewById(id);

	if (v != null) {
	    if (state) {
		v.setVisibility(View.VISIBLE);
		v.setImageResource(res);
		v.setAlpha(alpha);
	    } else {
		v.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Applies the to-do's own text style instead of the bold switch.
     */
    private TextView setText(LinearLayout parent, int id, String str, int tc, int textStyle) {
	TextView t = (TextView)parent.findViewById(id);
	if (t != null) {
	    t.setText(str);
	    t.setTextColor(tc);
	    CreateToDoView.applyTextStyle(t, textStyle);
	} else {
	    Log("no text " + id);
	}

	return t;
    }

    /**
     * Invalidates rather than just notifying a change, since row layouts and heights differ after
     * a scale change.
     */
    public void setScale(int percent) {
	setScaleInternal(percent);
	notifyDataSetInvalidated();
    }

    /**
     * Codes 0 and 2 use the event's own title. Code 1 prefixes the airplane symbol and the offset
     * string to the raw title.
     */
    private String getTitle(Event e) {
        int st = showNormal(e);
        String title;

        if (st == 0) {
	    title = e.getTitle(hour24, annivFormat);
        } else if (st == 2) {
	    title = e.getTitle(hour24, annivFormat);
        } else {
	    String offset = Event.getTimeOffsetString(e.timezone, timezone);
	    title = "\u2708 " + offset + e.title;
	}

	return title;
    }

    // 0: show normally, 1: shift into this.timezone, 2: shift from the device timezone
    private int showNormal(Event e) {
        // Order matters: all-day events or the feature being off win first, then the today rule,
        // then equal timezones.
        if (e.allDay || !mShowInOwnTimezone) {
	    return 0;
        } else if (mShowTodayInCurrentTimezone && e.startDayInTimezone == mTodayJulian) {
	    return 2;
        } else if (Event.timeZonesEqual(timezone, e.timezone)) {
	    return 0;
        } else {
	    return 1;
        }
    }

    /**
     * Returns etday exactly in the case where showNormal returns 1, so the displayed day matches
     * the shifted time in getTime.
     */
    private int getDisplayDay(Event e, int eday, int etday) {
        if (e.allDay || !mShowInOwnTimezone) {
	    return eday;
        } else if ((mShowTodayInCurrentTimezone && mTodayJulian == etday) ||
                   Event.timeZonesEqual(timezone, e.timezone)) {
	    return eday;
        } else {
	    return etday;
        }
    }

    /**
     * Every message of this adapter goes out at INFO1 level.
     */
    private void Log(String str) {
	Logger.LogMessage(Logger.INFO1, str);
    }
};
