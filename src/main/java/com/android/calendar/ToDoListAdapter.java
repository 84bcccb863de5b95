package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.event.CreateToDoView;
import com.android.calendar.planet.PlanetToDoHelper;
import com.pripla.gemagenda.R;

import java.util.ArrayList;

/**
 * The items column of the to-do screen (ToDoView): the list's open items, an add row, then a
 * separator counting the ticked items, which it shows below it or hides. Rows use the
 * to_do_list_item layouts sized by the scale; a row's tag is its ToDoItem. The check box of a
 * to-do ticks it; the image of the add row or the separator reports a typeClick.
 */
public class ToDoListAdapter extends ArrayAdapter<ToDoListAdapter.ToDoItem>
        implements View.OnClickListener {

    public interface TypeListener {
        /** The add row or the separator was chosen. */
        void typeClick(ToDoItem item);

        /** A to-do was ticked or unticked (item.checked tells which). */
        void checked(ToDoItem item);
    }

    /** One row: a to-do, or the add row or the separator, which have a list id below 0. */
    public static class ToDoItem {
        private static final int TODO = 0, ADD = 1, SEPARATOR = 2;
        /** The to-do's local _id; -1 for the add row, -2 for the separator */
        public long id;
        /** The to-do's list (local _id) */
        public long lid;
        public String text;
        public boolean checked;
        public int priority, textColour, textStyle;
        /** Type of the to-do's reminder (as PlanetToDoHelper.getAlarmIcon takes it), -1 for none */
        public int alarmType = -1;
        private final int type;

        public ToDoItem(int priority, boolean checked, String text, long lid, long id,
                int textColour, int textStyle) {
            this.priority = priority;
            this.checked = checked;
            this.text = text;
            this.lid = lid;
            this.id = id;
            this.textColour = textColour;
            this.textStyle = textStyle;
            type = TODO;
        }

        private ToDoItem(int type) {
            this.type = type;
            // ADD gives id -1 and SEPARATOR gives -2, matching the id field's note. A to-do keeps
            // its own id.
            id = -type;
            lid = -1;
        }

        public boolean isAdd() {
            return type == ADD;
        }

        public boolean isSeparator() {
            return type == SEPARATOR;
        }

        public boolean isToDo() {
            return type == TODO;
        }

        @Override
        public String toString() {
            return "ToDoItem " + id + " '" + text + "' " + checked;
        }
    }

    private final ArrayList<ToDoItem> mItems;
    /**
     * There is one add row and one separator object, reused by every build(), so getCursor finds
     * them by id -1 and -2.
     */
    private final ToDoItem mAdd = new ToDoItem(ToDoItem.ADD);
    private final ToDoItem mSeparator = new ToDoItem(ToDoItem.SEPARATOR);
    private final TypeListener mListener;
    private final boolean mDark;
    private final int mTextColour, mAltColour, mPastColour;
    private boolean mShowTicked;
    private int mCursor = -1;
    private int mLayout;

    public ToDoListAdapter(Context context, int resource, ArrayList<ToDoItem> items,
            boolean darkTheme, TypeListener listener, int scale) {
        // ArrayAdapter gets a list of its own, which build() fills. mItems stays the full source,
        // ticked items included, and nothing here adds to it or removes from it.
        super(context, resource, new ArrayList<ToDoItem>());
        mItems = items;
        mDark = darkTheme;
        mListener = listener;
        Resources r = context.getResources();
        mTextColour = r.getColor(darkTheme ? R.color.weekview_text_dark : R.color.weekview_text_light);
        mAltColour = r.getColor(darkTheme ? R.color.weekview_text_light : R.color.weekview_text_dark);
        mPastColour = r.getColor(darkTheme ? R.color.weekview_text_past_dark
                : R.color.weekview_text_past_light);
        mAdd.text = r.getString(R.string.todo_add_row);
        setScale(scale);
        build();
    }

    /** Open items, the add row, and when some are ticked the separator and (if shown) those. */
    private void build() {
        // Notifications are held back so that one notifyDataSetChanged covers the clear and every
        // add. That call also turns notify-on-change back on.
        setNotifyOnChange(false);
        clear();
        int ticked = 0;
        for (ToDoItem it : mItems) {
            if (it.checked) ticked++;
            else add(it);
        }
        add(mAdd);
        if (ticked > 0) {
            // The ticked count fills the string's format argument. For example, 3 ticked items
            // gives the show or hide text with 3.
            mSeparator.text = getContext().getString(
                    mShowTicked ? R.string.todo_ticked_hide : R.string.todo_ticked_show, ticked);
            add(mSeparator);
            // Ticked items follow in mItems order. When they are hidden, only the separator's
            // count stands for them.
            for (ToDoItem it : mItems) {
                if (mShowTicked && it.checked) add(it);
            }
        }
        notifyDataSetChanged();
    }

    /** Shows or hides the ticked items below the separator. */
    public void toggleTicked() {
        mShowTicked = !mShowTicked;
        build();
    }

    /** Ticks or unticks the to-do at pos, which stays in its place until the list is rebuilt. */
    public void toggleCheck(int pos) {
        ToDoItem it = getItem(pos);
        if (it != null && it.isToDo()) {
            it.checked = !it.checked;
            notifyDataSetChanged();
            // The listener runs after the flag has flipped, so item.checked already holds the new
            // state.
            mListener.checked(it);
        }
    }

    /** Marks the cursor row, -1 for none. */
    public void setCursor(int pos) {
        mCursor = pos;
        notifyDataSetChanged();
    }

    /** The position of the row with this id, -1 when it is not shown. */
    public int getCursor(long itemId) {
        for (int i = 0; i < getCount(); i++) {
            // The first match wins. Asking for -1 or -2 finds the add row or the separator.
            if (getItem(i).id == itemId) return i;
        }
        return -1;
    }

    /** The id of the row at pos, -1 when there is none. */
    public long getCursorId(int pos) {
        return pos >= 0 && pos < getCount() ? getItem(pos).id : -1;
    }

    /** Row size from the seek percent: below 25 small, 50 medium, 75 large, else extra large. */
    public void setScale(int percent) {
        // For example, 30 gives medium and 75 gives extra large.
        mLayout = percent < 25 ? R.layout.to_do_list_item_small
                : percent < 50 ? R.layout.to_do_list_item_medium
                : percent < 75 ? R.layout.to_do_list_item_large : R.layout.to_do_list_item_xlarge;
        notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ToDoItem it = getItem(position);
        View v = convertView;
        // The layout id is stored as the view id, so a recycled row inflated at another scale is
        // inflated again instead of reused.
        if (v == null || v.getId() != mLayout) {
            v = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
            v.setId(mLayout);
        }
        // The tag is reset on every call because rows are recycled for other positions.
        v.setTag(it);
        v.setBackgroundResource(position == mCursor ? R.drawable.weekview_cursorevent : 0);
        TextView text = (TextView) v.findViewById(R.id.text);
        TextView priority = (TextView) v.findViewById(R.id.priority);
        ImageView box = (ImageView) v.findViewById(R.id.imageView1);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        text.setText(it.text);
        // The box carries its item, so onClick knows which row was tapped without a position.
        box.setTag(it);
        box.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the priority's space, so the texts of all rows line up.
        priority.setVisibility(it.isToDo() && !it.checked ? View.VISIBLE : View.INVISIBLE);
        // The add row and the separator keep alarmType at -1, so their icon is always hidden.
        icon.setVisibility(it.alarmType >= 0 ? View.VISIBLE : View.GONE);
        if (it.isToDo()) {
            // A to-do stored without a colour gets the theme's text colour.
            text.setTextColor(it.checked ? mPastColour
                    : it.textColour != 0 ? it.textColour : mTextColour);
            CreateToDoView.applyTextStyle(text, it.textStyle);
            box.setImageResource(it.checked ? image(R.mipmap.icon_todo_1x, R.mipmap.icon_todo_white_1x)
                    : image(R.mipmap.square_btn_off, R.mipmap.square_btn_off_white));
            priority.setText(Integer.toString(it.priority));
            priority.setTextColor(mAltColour);
            priority.setBackgroundColor(mTextColour);
            if (it.alarmType >= 0) icon.setImageResource(PlanetToDoHelper.getAlarmIcon(it.alarmType, mDark));
        } else {
            text.setTextColor(mTextColour);
            CreateToDoView.applyTextStyle(text, 0);
            box.setImageResource(it.isAdd() ? image(R.mipmap.todo_add_1x, R.mipmap.todo_add_white_1x)
                    : image(R.mipmap.icon_todo_1x, R.mipmap.icon_todo_white_1x));
        }
        return v;
    }

    /**
     * The first argument is the light-theme image and the second the dark one.
     */
    private int image(int light, int dark) {
        return mDark ? dark : light;
    }

    @Override
    public void onClick(View v) {
        ToDoItem it = (ToDoItem) v.getTag();
        if (it.isToDo()) toggleCheck(getPosition(it));
        else mListener.typeClick(it);
    }
}
