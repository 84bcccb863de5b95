/*
 * Shows items as rows with the item's text and a radio image, and only the row at the stored
 * selected position shows radio_on. setSelected changes that position and makes the list redraw.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.List;

public class ListAdapter extends ArrayAdapter<Object> {
	int selected;
	boolean isDark;
	LayoutInflater mInflater;

	public ListAdapter(Context context, List<Object> objects, int selected) {
		super(context, 0, objects);
		String theme = Utils.getTheme(context);
		this.selected = selected;
		// Any theme name other than "dark" counts as light.
		if (theme.equals("dark")) {
			isDark = true;
		} else {
			isDark = false;
		}
		mInflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup container) {
		Object it = getItem(position);
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			// Recycled rows are reused; new rows are inflated without a parent.
			view = mInflater.inflate(R.layout.string_list_item, null);
		}
		if (view != null) {
			LinearLayout parent = (LinearLayout) view;
			setText(parent, R.id.name, it.toString());
			ImageView rb = (ImageView) parent.findViewById(R.id.radio);
			rb.setImageResource(selected == position ? R.drawable.radio_on : R.drawable.radio_off);
		}
		return view;
	}

	private void setText(LinearLayout parent, int id, String str) {
		TextView t = (TextView) parent.findViewById(id);
		if (t != null) {
			t.setText(str);
		}
	}

	/**
	 * Converts density-independent pixels to pixels for the device's display metrics and drops any
	 * fraction.
	 */
	public static int getPixels(Context c, int dp) {
		Resources r = c.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
		return px;
	}

	public void setSelected(int selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}
}
