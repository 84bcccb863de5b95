package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.ArrayList;

/**
 * The lists column of the to-do screen (ToDoView): each list's title and entry count. The
 * selected list (the one whose items are meant) has a bold title; the cursor row is marked.
 */
public class ToDoListListAdapter extends ArrayAdapter<ToDoListListAdapter.ToDoList> {

    public interface TypeListener {
        void typeClick(ToDoList list);
    }

    public static class ToDoList {
        public final String title;
        /** "5 entries, 2 ticked" */
        public final String countText;

        /** id, the list's local _id, is not needed by the rows. */
        public ToDoList(String title, String countText, long id) {
            this.title = title;
            this.countText = countText;
        }
    }

    /**
     * Both colours are resolved once from the theme passed in, so a theme change needs a new
     * adapter.
     */
    private final int mTextColour, mCountColour;
    /**
     * -1 never equals a position, so with it no row gets the cursor background.
     */
    private int mCursor = -1;
    private int mSelected;

    public ToDoListListAdapter(Context context, int resource, ArrayList<ToDoList> lists,
            boolean darkTheme, TypeListener listener, int selectedIndex) {
        super(context, resource, lists);
        Resources r = context.getResources();
        mTextColour = r.getColor(darkTheme ? R.color.weekview_text_dark : R.color.weekview_text_light);
        mCountColour = r.getColor(darkTheme ? R.color.weekview_text_past_dark
                : R.color.weekview_text_past_light);
        mSelected = selectedIndex;
    }

    /** Marks the cursor row, -1 for none. */
    public void setCursor(int pos) {
        mCursor = pos;
        // Redraws the rows so the cursor background moves to the new position.
        notifyDataSetChanged();
    }

    /** Makes index the selected list; with set the cursor moves there too. */
    public void setSelected(int index, boolean set) {
        mSelected = index;
        if (set) mCursor = index;
        // The bold title, and with set the cursor, move on the redraw this triggers.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.todo_list_row, parent, false);
        ToDoList list = getItem(position);
        v.setTag(list);
        // Resource 0 clears the background. A recycled convertView still carries the last row's
        // cursor mark, so the background is set on every call.
        v.setBackgroundResource(position == mCursor ? R.drawable.weekview_cursorevent : 0);
        TextView title = (TextView) v.findViewById(R.id.text);
        title.setText(list.title);
        title.setTextColor(mTextColour);
        // The typeface is set on every call for the same reason: a recycled row may have been the
        // bold, selected one.
        title.setTypeface(position == mSelected ? CalendarApplication.getBoldTypeface()
                : CalendarApplication.getTypeface());
        TextView count = (TextView) v.findViewById(R.id.entries);
        count.setText(list.countText);
        count.setTextColor(mCountColour);
        return v;
    }
}
