/*
 * Adapts a list of AnniversaryEvent wrappers into list rows. Each row shows an event's anniversary
 * title and the ordinal day of its start, with alarm and type icons and a highlight for the
 * selected row. The constructor fixes the theme colours and a scale tier; setScaleInternal picks
 * the row layouts, the row height and the pixel width reserved beside the title, and getView reads
 * those values for every row. Each row carries its item as tag and its position as view id, so the
 * adapter's own click handlers can pass the position to the clickListener along with the
 * AdapterView given at construction. Selection lives in each wrapper's selected flag and is
 * changed through setEventSelected, which can also pick the row nearest the current time of day.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.MessageFormat;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.event.CreateAnniversaryView;
import com.android.calendar.event.CreateToDoView;
import com.android.calendar.planet.PlanetToDo;
import com.pripla.gemagenda.R;

import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AnniversaryListAdapter extends ArrayAdapter<AnniversaryListAdapter.AnniversaryEvent> implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Receiver of row clicks; the position it gets is the row's view id as set in getView.
     */
    public interface clickListener
    {
        public void clicked(AdapterView<?> parent, int position, View view);
        public void longClicked(AdapterView<?> parent, int position, View view);
    }

    LayoutInflater mInflater;
    /**
     * True for the dark theme; picks the white icon variants and the constructor's dark colour
     * set.
     */
    boolean isDark;
    int textAltColour;
    /**
     * Colour used for the title and time text of every row.
     */
    int textColour;
    int textPastColour;
    String timezone;
    /**
     * Pixels reserved beside the title (time column, two icons, three margins) from getTextSize;
     * adjustText subtracts it from the container width.
     */
    int textSpace;
    /**
     * Row height in pixels for the current scale tier, applied as both minimum height and layout
     * height.
     */
    int height;

    private clickListener listener;
    /**
     * The AdapterView handed to the listener with each click; it is separate from the container
     * getView receives.
     */
    AdapterView<?> parent;


    @Override
    public void onClick(View v)
    {
        sendClickEvent(v, false );
    }

    @Override
    public boolean onLongClick(View v)
    {
        sendClickEvent(v, true );
        // Consumed, so the framework delivers no normal click for the same press.
        return true;
    }

    /**
     * longClick is true for a long click; the position passed on is the view id set in getView,
     * not a lookup in the parent.
     */
    public void sendClickEvent(View view, boolean longClick )
    {
        Log("View " + view.getTag() + " pos" + view.getId() + " clicked " + longClick);
        if ( listener != null )
        {
            if ( longClick )
                listener.longClicked(parent, view.getId(), view );
            else
                listener.clicked(parent, view.getId(), view );
        }
    }

    /**
     * Wraps one list item with its kind and a selection flag; info holds an Event for TYPE_EVENT
     * or a PlanetToDo for TYPE_TODO, and the getters return null instead of casting to the wrong
     * kind.
     */
    static public class AnniversaryEvent
    {
        public static final byte TYPE_EVENT = 1;
        public static final byte TYPE_TODO = 2;

        /**
         * Set by setEventSelected; while true, getView gives the time view a cursor background.
         */
        boolean selected;
        byte type;
        /**
         * May be null; getView then shows an empty title and time, hides both icons, and a
         * selected row uses the no-event cursor.
         */
        Object info;

        public AnniversaryEvent(Event event)
        {
            info = event;
            selected = false;
            type = TYPE_EVENT;
        }



        public Event getEvent()
        {
            return type == TYPE_EVENT ? (Event)info : null;
        }

        public PlanetToDo getToDo()
        {
            return type == TYPE_TODO ? (PlanetToDo) info : null;
        }

        public boolean isEvent()
        {
            return type == TYPE_EVENT;
        }

        public boolean isToDo()
        {
            return type == TYPE_TODO;
        }

        public String toString()
        {
            // A null info gives just the type number; otherwise a prefix and the title, e.g. an
            // event titled Lunch gives Event:Lunch.
            return info == null ? type + "" : type == TYPE_EVENT ? "Event:" + ((Event)info).title.toString() : "Todo: " + ((PlanetToDo)info).getTitle();
        }
    }

    /**
     * The scale tier is set before the theme colours are read. cb may be null, in which case
     * clicks are only logged. The anniversary title format is loaded once here and passed to every
     * Event in getView.
     */
    public AnniversaryListAdapter(Context context, int textViewResourceId, List<AnniversaryEvent> objects, String timeZoneId, int scale, clickListener cb, AdapterView<?> adapter_view )
    {
        super(context, textViewResourceId, objects);
        listener = cb;
        parent = adapter_view;
        String theme = Utils.getTheme( context );
        Resources r = context.getResources();
        setScaleInternal( scale );
        // Only the exact theme name dark takes the first colour set; any other name takes the
        // second.
        if ( theme.equals("dark") )
        {
            textAltColour = r.getColor(R.color.weekview_text_light);
            textColour = r.getColor(R.color.weekview_text_dark);
            textPastColour = r.getColor(R.color.weekview_text_past_dark);
            isDark = true;
        }
        else
        {
            isDark = false;
            textAltColour = r.getColor(R.color.weekview_text_dark);
            textColour = r.getColor(R.color.weekview_text_light);
            textPastColour = r.getColor(R.color.weekview_text_past_light);
        }
        this.mInflater = LayoutInflater.from(context);
        timezone = timeZoneId;
        mStringBuilder = new StringBuilder(50);
        mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
        annivFormat = r.getString(R.string.anniversary_title );
    }


    /**
     * Builds a row for position: the to-do layout for to-do items and the event layout otherwise.
     * It wires the click handlers, then fills the title, time, cursor background and icons before
     * fixing the row height.
     */
    public View getView(int position, View convertView, ViewGroup container)
    {
        AnniversaryEvent we = getItem(position);
        View parentView = null;

        if ( convertView != null )
        {
            Object o = convertView.getTag();
            if ( we.isEvent() && o instanceof Event )
            {
                convertView.getMinimumHeight();
            }
            else if ( we.isToDo() && o instanceof PlanetToDo )
            {
                convertView.getMinimumHeight();
            }
        }

        // a fresh row is always inflated, the recycled view is not reused
        if ( parentView == null )
        {
            if ( we.isToDo() )
                parentView = mInflater.inflate(tlayout, null);
            else
                parentView = mInflater.inflate(layout, null);
        }

        if ( parentView != null )
        {

            // The adapter itself handles clicks; the tag and id set next are what sendClickEvent
            // reads back.
            parentView.setOnClickListener( this );
            parentView.setOnLongClickListener( this );
            parentView.setTag( we.info );
            // The view id holds the position, so sendClickEvent hands it on as the clicked
            // position.
            parentView.setId( position );
            TextView text;
            LinearLayout parent = (LinearLayout) parentView;
            TextView time;

            Event ev = we.getEvent();
            boolean bold = false;
            // Full opacity on the 0-255 alpha scale, used for every icon in the row.
            int image_style = 255;

            int tc = textColour;
            // Bold marks an event under way now, start and end both inclusive; non-events are
            // never bold.
            bold = isCurrent( ev );

            String title , times;
            if ( ev == null )
            {
                title = "";
                times = "  ";
            }
            else
            {
                title = ev.getAnniversaryTitle(annivFormat);
                // The time column shows the ordinal day of month of the start, such as 3rd, not a
                // clock time.
                times = getTime(ev, getContext());
            }
            text = setText( parent, R.id.text, title,
                    tc , bold );
            time = setText(parent, R.id.time, times,
                    tc , bold );

            if ( we.selected )
            {
                if ( we.info == null )
                    time.setBackgroundResource(cursorNoEventBackground);
                else
                    time.setBackgroundResource(cursorBackground);
            }
            else
                time.setBackgroundResource(R.drawable.weekview_nextevent_off);
            if ( ev != null )
            {
                if ( ev.hasAlarm )
                    imageOn(parent, R.id.chip, true,
                            R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, image_style);

                // Type 0 is passed for every event, so all event rows get the same icon for a
                // given theme.
                int type = 0;

                imageOn( parent, R.id.icon, true, CreateAnniversaryView.getIcon(type, isDark),
                        image_style);
                // Titles are trimmed only when an alarm or repeat icon may take room; the
                // container's current width is the limit.
                if ( ( ev.hasAlarm || ev.isRepeating ) && title.length() != 0 )
                    adjustText( container.getWidth(), title, text );
            }
            else
            {
                imageOn( parent, R.id.icon, false, R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, image_style  );
                imageOn( parent, R.id.chip, false, R.mipmap.icon_alarms_1x, R.mipmap.icon_alarms_white_1x, image_style  );
            }
        }

        // parentView is never null here because a layout was inflated above; the height comes from
        // the scale tier.
        parentView.setMinimumHeight( height );
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height );
        parentView.setLayoutParams( params );

        return parentView;
    }

    /**
     * Drops one trailing character at a time until the measured text fits parent_width minus
     * textSpace, then sets the shorter text. A title that already fits is left as set. E.g. width
     * 400 and textSpace 120 leave 280 px, so a 310 px title is cut until it measures at most 280.
     * The loop also stops at the empty string, so a very narrow width gives an empty title.
     */
    private void adjustText( int parent_width, final String title, TextView text_view )
    {
        Paint p = text_view.getPaint();
        String adjusted = title;
        int tw = (int)p.measureText( adjusted );
        if ( tw > (parent_width - textSpace))
        {
            int aw = parent_width - textSpace;
            do
            {
                adjusted = adjusted.substring(0, adjusted.length()-1);
                tw = (int)p.measureText( adjusted );
            }
            while ( tw > aw && adjusted.length() > 0 );
            text_view.setText( adjusted );
        }
    }

    /**
     * True only for a non-null event whose end lies strictly before now.
     */
    private boolean isPast( Event e )
    {
        boolean result = false;
        if ( e != null )
        {
            long time = System.currentTimeMillis();
            if ( e.endMillis < time )
                result = true;
        }
        return result;
    }

    private boolean isCurrent( Event e )
    {
        boolean result = false;
        if ( e != null )
        {
            long time = System.currentTimeMillis();
            if ( time >= e.startMillis && time <= e.endMillis )
                result = true;
        }
        return result;
    }

    /**
     * Formats number as an ordinal with ICU MessageFormat in the default locale, e.g. 3 becomes
     * 3rd in English. Before API 24 (N) android.icu is not available, so plain digits are
     * returned. A null number gives null.
     */
    public static String getNumberOrdinal(Number number)
    {
        String result = null;
        if (number == null) return null;

        String format = "{0,ordinal}";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = MessageFormat.format(format, number);
        else
            result = "" + number;
        return result;

    }

    /**
     * The calendar is fixed to UTC, so the day comes from the start instant in UTC; a start at
     * 00:30 UTC on the 1st gives 1st in every device zone.
     */
    private String getTime( Event e, Context context )
    {
        Calendar c;

        c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis( e.getStartMillis() );

        int day = c.get(Calendar.DAY_OF_MONTH);
        return getNumberOrdinal( day );
    }

    /**
     * All-day events give the all-day label; others give the start's clock time, in 24-hour form
     * when the device uses it.
     */
    private String getTimeOld( Event e, Context context )
    {
        String whenString;

        if (e.allDay)
            whenString = context.getString(R.string.weekview_all_day_label);
        else
        {
            int flags = DateUtils.FORMAT_SHOW_TIME;

            if ( DateFormat.is24HourFormat(context) )
                flags |= DateUtils.FORMAT_24HOUR;
            mStringBuilder.setLength(0);
            whenString = DateUtils.formatDateTime(context, e.getStartMillis(), flags );
        }
        return whenString;
    }

    private static final int cursorBackground = R.drawable.weekview_cursorevent;
    /**
     * Replaced per scale tier by setScaleInternal; the small and medium tiers use their own
     * drawables.
     */
    int cursorNoEventBackground = R.drawable.weekview_cursornoevent;
    private static final long ONE_MINUTE = 60000L;
    /**
     * Milliseconds per day; getClosestTime takes the time of day from the epoch clock modulo this.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;
    private static final long ONE_WEEK = ONE_DAY * 7;

    StringBuilder mStringBuilder;
    Formatter mFormatter;
    /**
     * Format string given to Event.getAnniversaryTitle for each row title.
     */
    String annivFormat;

    /**
     * Sets the text, the colour and the app's bold or regular typeface; a missing id is only
     * logged and null is returned.
     */
    private TextView setText( LinearLayout parent, int textId, String text, int tc, boolean bold )
    {
        TextView t = (TextView)parent.findViewById(textId);
        if ( t != null )
        {
            t.setText( text );

            t.setTextColor( tc );

            if ( bold )
                t.setTypeface(CalendarApplication.getBoldTypeface());
            else
                t.setTypeface( CalendarApplication.getTypeface() );

        }
        else
            Logger.LogMessage(Logger.INFO1, "no text " + textId );
        return t;
    }

    /**
     * Shows the view with the black or white resource for the theme, or sets it GONE so it takes
     * no room; a missing view is ignored.
     */
    private void imageOn( LinearLayout parent, int imageId, boolean on, int img_resource_black, int img_resource_white, int image_style )
    {
        ImageView v = (ImageView) parent.findViewById( imageId );
        if ( v != null )
        {
            if ( on )
            {
                v.setVisibility( View.VISIBLE );
                int r = getImageResource(img_resource_black, img_resource_white);
                v.setImageResource( r );
                v.setAlpha(image_style);
            }
            else
                v.setVisibility(View.GONE  );
        }
    }

    /**
     * Holidays show the flag looked up from the event's location text; other events get a circle
     * tinted with the event colour. mutate() gives this drawable its own state, so setting the
     * colour does not tint other drawables loaded from the same resource.
     */
    private View setChipColour( LinearLayout parent, int colorId, Event e )
    {
        ImageView chip = (ImageView) parent.findViewById( colorId );
        if ( chip != null )
        {
            if ( e.isHoliday )
            {
                int flag = CountryFlag.fromCode(e.location.toString());
                chip.setImageResource( flag );
            }
            else
            {
                GradientDrawable d = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.circle_chip).mutate();
                d.setColor(e.color);
                chip.setImageDrawable(d);
            }
        }
        return chip;
    }

    private int getImageResource( int img_resource_black, int img_resource_white )
    {
        return isDark ? img_resource_white : img_resource_black;
    }

    /**
     * Converts dp to pixels with the display density and truncates, e.g. 24 dp at density 2.0
     * gives 48 px.
     */
    public static int getPixels(Context context, int dp )
    {
        Resources r = context.getResources();
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, r.getDisplayMetrics() );
        return px;
    }

    /**
     * Row layouts for events and for to-dos, chosen by scale tier.
     */
    int layout, tlayout;


    /**
     * Maps scale onto four tiers: below 25 small (14 dp rows), below 50 medium (18 dp), below 75
     * large (24 dp), otherwise extra large (36 dp). E.g. scale 60 takes the large layouts and a 24
     * dp row. Each tier sets both layouts, the reserved text space, the no-event cursor and the
     * height together, so getView never mixes tiers.
     */
    private void setScaleInternal( int scale )
    {
        if ( scale < 25 )
        {
            tlayout = R.layout.to_do_list_item_small;
            layout = R.layout.weekview_day_event_small;
            textSpace = getTextSize(R.dimen.weekview_event_time_width_small,R.dimen.weekview_event_image_size_small, R.dimen.weekview_event_text_margin_small);
            cursorNoEventBackground = R.drawable.weekview_cursornoevent_small;
            height = getPixels(getContext(), 14 );
        }
        else if ( scale < 50 )
        {
            tlayout = R.layout.to_do_list_item_medium;
            layout = R.layout.weekview_day_event_medium;
            textSpace = getTextSize(R.dimen.weekview_event_time_width_medium,R.dimen.weekview_event_image_size_medium, R.dimen.weekview_event_text_margin_medium);
            cursorNoEventBackground = R.drawable.weekview_cursornoevent_medium;
            height = getPixels(getContext(), 18 );
        }
        else if ( scale < 75 )
        {
            tlayout = R.layout.to_do_list_item_large;
            textSpace = getTextSize(R.dimen.weekview_event_time_width_large,R.dimen.weekview_event_image_size_large, R.dimen.weekview_event_text_margin_large);
            layout = R.layout.weekview_day_event_large;
            cursorNoEventBackground = R.drawable.weekview_cursornoevent;
            height = getPixels(getContext(), 24 );
        }
        else
        {
            tlayout = R.layout.to_do_list_item_xlarge;
            textSpace = getTextSize(R.dimen.weekview_event_time_width_xlarge,R.dimen.weekview_event_image_size_xlarge, R.dimen.weekview_event_text_margin_xlarge);
            layout = R.layout.weekview_day_event_xlarge;
            cursorNoEventBackground = R.drawable.weekview_cursornoevent;
            height = getPixels(getContext(), 36 );
        }
    }

    /**
     * Sums three margins, one time width and two image widths in pixels, e.g. margin 4, time 40
     * and image 16 give 12 + 40 + 32 = 84.
     */
    int getTextSize(int timeId, int imageId, int marginId )
    {
        Resources r = getContext().getResources();
        int ms = 3 * r.getDimensionPixelSize( marginId );
        int ts = r.getDimensionPixelSize(timeId );
        ms += ts + 2 * r.getDimensionPixelSize( imageId );
        return ms;
    }


    /**
     * Recomputes the tier values, then tells the list its data is invalid so rows are drawn again
     * with the new layouts and height.
     */
    public void setScale( int newScale )
    {
        setScaleInternal(newScale);
        notifyDataSetInvalidated();
    }


    /**
     * An id of -1 means the row from getClosestTime. An out-of-range id makes getItem throw; the
     * exception is swallowed and nothing changes. The id used is returned either way, and other
     * rows' flags are not touched.
     */
    public int setEventSelected( int id, boolean state )
    {

        if ( id == -1 )
            id = getClosestTime();
        try {
            AnniversaryEvent ev = getItem( id );
            if ( ev != null )
            {
                ev.selected = state;
                notifyDataSetChanged();
            }
        } catch ( Exception e )
        {

        }
        return id;
    }

    /**
     * Takes minutes since UTC midnight, e.g. 13:30 UTC gives 810, and returns the first event row
     * whose startTime is greater, skipping to-dos and empty rows. If none is later, the last row
     * is chosen; an empty list gives 0.
     */
    private int getClosestTime()
    {
        int id = 0;

        int otime = (int) ((System.currentTimeMillis() % ONE_DAY) / ONE_MINUTE);

        int count = getCount();
        for ( int i = 0; i < count; i++)
        {
            AnniversaryEvent we = getItem( i );
            if ( we.info != null && we.isEvent() )
            {
                Event event = we.getEvent();
                Log("Event " + event.title + " has " + event.startTime + " our is " + otime );
                if ( otime < event.startTime )
                    return i;
            }
        }
        if ( count > 0 )
            id = count-1;

        return id;
    }


    /**
     * INVISIBLE keeps the view's space, unlike imageOn, which uses GONE.
     */
    private void setVisibility( LinearLayout parent, int imageId, boolean visible )
    {
        View v = parent.findViewById( imageId );
        if ( v != null )
            v.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
    }

    /**
     * Sets the theme's image with image alpha; cursor adds the cursor background, otherwise the
     * background is cleared to transparent.
     */
    private View setImage( LinearLayout parent, int imageId, int img_resource_black, int img_resource_white, int image_style, boolean cursor)
    {
        ImageView v = (ImageView) parent.findViewById( imageId );
        if ( v != null )
        {
            int r = isDark ? img_resource_white : img_resource_black;
            v.setImageResource( r );
            v.setImageAlpha(image_style);
            if (cursor)
                v.setBackgroundResource( cursorBackground);
            else
                v.setBackgroundColor(Color.TRANSPARENT);
        }
        return v;
    }

    /**
     * Same as the other imageOn, but one resource serves both themes.
     */
    private void imageOn( LinearLayout parent, int imageId, boolean on, int img_resource, int image_style )
    {
        ImageView v = (ImageView) parent.findViewById( imageId );
        if ( v != null )
        {
            if ( on )
            {
                v.setVisibility( View.VISIBLE );
                v.setImageResource( img_resource );
                v.setAlpha(image_style);
            }
            else
                v.setVisibility(View.GONE  );
        }
    }

    /**
     * Styles the text through CreateToDoView.applyTextStyle with an int style instead of the bold
     * flag.
     */
    private TextView setText( LinearLayout parent, int textId, String text, int tc, int style  )
    {
        TextView t = (TextView)parent.findViewById(textId);
        if ( t != null )
        {
            t.setText( text );
            t.setTextColor( tc );
            CreateToDoView.applyTextStyle( t,style );
        }
        else
            Logger.LogMessage(Logger.INFO1, "no text " + textId );
        return  t;
    }

    private void Log( final String X )
    {
        Logger.LogMessage(Logger.INFO1, X );
    }
}
