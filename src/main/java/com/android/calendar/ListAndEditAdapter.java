/*
 * Displays rows of up to three text lines taken from ThreeString entries and highlights each row
 * that matches the current entry. ThreeString holds the three texts plus an optional code, and it
 * can be written into a Parcel and read back. Matching is decided by same(). Text colours are
 * picked once in the constructor from the theme, and setSelected swaps the current entry and
 * redraws.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.List;

public class ListAndEditAdapter extends ArrayAdapter<ListAndEditAdapter.ThreeString> {
	LayoutInflater mInflater;
	ThreeString current;
	boolean isDark;
	int textColour;
	int textColourHighlight;
	
	
	/**
	 * Four nullable strings; when code is set, it alone identifies the entry for matching.
	 */
	public static class ThreeString implements Parcelable {
		public String text1, text2, text3, code;
		
		public ThreeString(String t1, String t2, String t3, String code) {
			this.text1 = t1;
			this.text2 = t2;
			this.text3 = t3;
			this.code = code;
		}

		/**
		 * Reads the strings in the order writeToParcel writes them; changing one order without the
		 * other mixes up the fields.
		 */
		public ThreeString(Parcel in) {
			this.text1 = in.readString();
			this.text2 = in.readString();
			this.text3 = in.readString();
			this.code = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text1);
			dest.writeString(text2);
			dest.writeString(text3);
			dest.writeString(code);
			
		}
		public static final Creator CREATOR = new Creator() {
			public ThreeString createFromParcel(Parcel in) {
				return new ThreeString(in);
			}

			public ThreeString[] newArray(int size) {
				return new ThreeString[size];
			}
		};
		private boolean compare(String t1, String t2) {
			return (t1 == null) ? t2 == null : t1.equals(t2);
		}
		/**
		 * Only this entry's code decides the mode. If it has a code, just the codes are compared,
		 * so code "a" never matches a null code. Without a code, all three texts must be equal,
		 * with null equal to null, and the other entry's code is ignored.
		 */
		public boolean same(ThreeString c) {
			if (code != null) {
				return compare(code, c.code);
			} else
			return compare(text1, c.text1) && compare(text2, c.text2) && compare(text3, c.text3);
		}
		@Override
		public String toString() {
			return text1 + "/" + text2 + "/" + text3 + "/" + code;
		}
	}

	public ListAndEditAdapter(Context context, List<ThreeString> objects, ThreeString c) {
		super(context, 0, objects);
		String theme = Utils.getTheme(context);
		current = c;
		if (theme.equals("dark")) {
			isDark = true;
		} else {
			isDark = false;
		}
		Resources mResource = getContext().getResources();
		// The highlight colour is the same in both themes; only the normal text colour changes.
		if (isDark) {
			textColour = mResource.getColor(R.color.new_settings_text_dark);
			textColourHighlight = mResource.getColor(R.color.new_settings_highlight);
		} else {
			textColour = mResource.getColor(R.color.new_settings_text_light);
			textColourHighlight = mResource.getColor(R.color.new_settings_highlight);
		}

		mInflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup container) {
		ThreeString it = getItem(position);
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = mInflater.inflate(R.layout.string_list_item2, null);
		}
		if (view != null) {
			LinearLayout parent = (LinearLayout) view;
			boolean selected = false;
			// With no current entry, no row is highlighted.
			if (current == null) {
				selected = false;
			} else {
				selected = it.same(current);
			}
			Logger.LogMessage(Logger.INFO1, "got " + selected + " comparing " + it + " with " + current);
			setText(parent, R.id.text1, it.text1, selected);
			setText(parent, R.id.text2, it.text2, selected);
			setText(parent, R.id.text3, it.text3, selected);
		}
		return view;
	}

	/**
	 * A null string hides its TextView, so rows with fewer texts collapse. Non-null strings are
	 * made visible again because a recycled row may have hidden that view.
	 */
	private void setText(LinearLayout parent, int id, String str,
			boolean selected) {
		TextView t = (TextView) parent.findViewById(id);
		if (t != null) {
			if (str != null) {
				t.setText(str);
				t.setVisibility(View.VISIBLE);
				if (selected) {
					t.setTextColor(textColourHighlight);
				} else {
					t.setTextColor(textColour);
				}
			} else {
				t.setVisibility(View.GONE);
			}
		}
	}

	public static int getPixels(Context c, int dp) {
		Resources r = c.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
		return px;
	}

	public void setSelected(ThreeString s) {
		current = s;
		notifyDataSetChanged();
	}
}
