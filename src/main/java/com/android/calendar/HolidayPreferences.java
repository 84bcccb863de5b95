/*
 * Fragment for choosing the countries whose holidays are shown, with a preview of those holidays
 * for the current year. onCreateView inflates the layout, and configure applies theme colours and
 * wires the listeners. setCountriesAndDatesList then builds the country list with saved selections
 * first and starts a HolidayLoader, and giveHolidays later fills the date list with its results.
 * Checking or unchecking a country moves it between the checked block at the top and the collated
 * unchecked rest, then reloads or filters holidayList. The search box filters what is shown, while
 * save writes the checked codes and the include flag before closing.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class HolidayPreferences extends Fragment implements View.OnClickListener, TextWatcher, HolidayLoader.callback,
		KeyListener, AdapterView.OnItemClickListener {
	/**
	 * Being false, a country is listed only when CountryFlag.fromCode returns something other than
	 * -1 for it.
	 */
	private static final boolean INCLUDE_ALL = false;
	/**
	 * Lower-case three-letter codes, upper-cased into a set and compared with
	 * Locale.getISO3Country; a code that no available locale reports never appears.
	 */
	private static final String[] validCountries = { "ago", "aus", "aut", "bel", "bih", "bra", "can", "chn", "col",
			"hrv", "cze", "dnk", "gbr", "est", "fin", "fra", "deu", "grc", "hkg", "hun", "isl", "irl", "imn", "isr",
			"ita", "jpn", "lva", "ltu", "lux", "mkd", "mex", "nld", "nzl", "nir", "nor", "pol", "prt", "rou", "rus",
			"srb", "svk", "svn", "zaf", "kor", "sct", "swe", "ukr", "usa" };
	/**
	 * Text colour picked in configure and reused by both setText helpers and the date rows.
	 */
	int themeText;
	/**
	 * Filled from getShortWeekdays and indexed directly by Calendar.DAY_OF_WEEK in
	 * DateAdapter.getDay.
	 */
	String[] weekdays;
	private static final int[] textBlock = { R.id.textView2, R.id.textView3, R.id.textView4, R.id.save };
	private static final int[] textBlockBold = { R.id.textView1 };
	/**
	 * Collator for the default locale; it orders countries by display name in
	 * CheckableLocale.compareTo.
	 */
	static final Collator ourCollator = Collator.getInstance();
	Typeface boldTF;
	HolidayLoader hLoader;
	/**
	 * Latest loader result; unchecking a country removes its entries from this list in place.
	 */
	ArrayList<HolidayLoader.Data> holidayList;
	/**
	 * Master country list behind save and search, kept with checked entries in a block ahead of
	 * unchecked ones.
	 */
	ArrayList<CheckableLocale> list;
	EditText searchText;
	View parent;
	/**
	 * Stays null with the no-argument and Bundle constructors, and then closing goes through the
	 * activity instead.
	 */
	HolidayCloser closer;

	public interface HolidayCloser {
		public void closeHoliday();
	}

	/**
	 * The bundle is ignored, and closer stays null.
	 */
	public HolidayPreferences(Bundle savedInstanceState) {
		super();
	}

	public HolidayPreferences(HolidayCloser cls) {
		super();
		closer = cls;
	}

	public HolidayPreferences() {
		super();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parent = inflater.inflate(R.layout.holiday_preferences, null);
		weekdays = new DateFormatSymbols().getShortWeekdays();

		// The switch only mirrors the stored preference; its new state is written only by doSave.
		boolean includeHolidays = Utils.getIncludeHolidays(getContext());
		CompoundButton ih = (CompoundButton) parent.findViewById(R.id.showHolidays);
		if (ih != null)
			ih.setChecked(includeHolidays);

		configure(parent);
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void configure(View parent) {
		int list1Back, list2Back, headerBack;

		// Only the theme string "dark" selects the dark palette; any other value gives the light
		// one.
		boolean isDark = Utils.getTheme(getContext()).equals("dark");
		boldTF = CalendarApplication.getBoldTypeface();
		Resources r = getResources();
		if (isDark) {
			list1Back = r.getColor(R.color.holiday_settings_list1_background_dark);
			list2Back = r.getColor(R.color.holiday_settings_list2_background_dark);
			headerBack = r.getColor(R.color.holiday_settings_header_background_dark);
			themeText = r.getColor(R.color.holiday_settings_text_colour_dark);
		} else {
			list1Back = r.getColor(R.color.holiday_settings_list1_background_light);
			list2Back = r.getColor(R.color.holiday_settings_list2_background_light);
			headerBack = r.getColor(R.color.holiday_settings_header_background_light);
			themeText = r.getColor(R.color.holiday_settings_text_colour_light);
		}

		searchText = (EditText) parent.findViewById(R.id.searchtext);
		searchText.setTextColor(themeText);
		// Each edit to the box runs doSearch through onTextChanged.
		searchText.addTextChangedListener(this);

		setTextColourBlock(parent, textBlock, themeText, false);
		setTextColourBlock(parent, textBlockBold, themeText, true);
		setBackground(parent, R.id.side1, list1Back);
		setBackground(parent, R.id.side2, list2Back);
		setBackground(parent, R.id.header, headerBack);
		setCountriesAndDatesList(parent);
		setListener(parent, R.id.save);
		setListener(parent, R.id.search);
		setListener(parent, R.id.back).setVisibility(View.VISIBLE);
		Date date = new Date();
		// Date.getYear counts years since 1900, so adding 1900 gives the calendar year shown.
		setText(parent, R.id.year, Integer.toString(date.getYear() + 1900));
	}

	private View setListener(View parent, int id) {
		View v = parent.findViewById(id);
		if (v != null)
			v.setOnClickListener(this);
		return v;
	}

	private void setBackground(View parent, int id, int colour) {
		View v = parent.findViewById(id);
		if (v != null)
			v.setBackgroundColor(colour);
	}

	private void setTextColour(View parent, int id, int colour, Typeface tf) {
		TextView t = (TextView) parent.findViewById(id);
		if (t != null) {
			t.setTextColor(colour);
			t.setTypeface(tf);
		}
	}

	private void setTextColourBlock(View parent, int ids[], int colour, boolean bold) {
		Typeface tf;

		if (bold)
			tf = CalendarApplication.getBoldTypeface();
		else
			tf = CalendarApplication.getTypeface();

		for (int i = 0; i < ids.length; i++)
			setTextColour(parent, ids[i], colour, tf);
	}

	/**
	 * Linear search giving a country's position in the saved selection, or -1 when it is absent.
	 */
	private int isInList(String[] list, String item) {

		if (list == null || list.length == 0)
			return -1;

		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(item))
				return i;
		}
		return -1;
	}

	private void setCountriesAndDatesList(View parent) {
		// Saved value is the comma-separated code string written by doSave; the holiday load for
		// it starts before the list is built.
		String selected = Utils.getHolidayCountries(getContext());
		loadHolidays(selected);

		Locale[] ll = Locale.getAvailableLocales();
		list = new ArrayList<CheckableLocale>();
		ArrayList<IndexedLocale> selectedList = new ArrayList<IndexedLocale>();
		HashSet<String> check = new HashSet<String>();
		HashSet<String> valid = new HashSet<String>();

		for (int i = 0; i < validCountries.length; i++)
			valid.add(validCountries[i].toUpperCase());

		Log("Using " + selected + " for list");
		String elements[] = selected.split(",");

		// Several locales can share one country, so the first locale to give a display name wins
		// and check drops later locales with the same name.
		for (int i = 0; i < ll.length; i++) {
			try {
				Locale l = ll[i];
				// getISO3Country throws MissingResourceException when a locale has no three-letter
				// code, and the empty catch skips that locale.
				String code = l.getISO3Country();
				int pos;

				if (!valid.contains(code))
					continue;

				String cl = l.getDisplayCountry();
				if (cl == null || cl.length() == 0 || check.contains(cl))
					continue;
				if (INCLUDE_ALL || CountryFlag.fromCode(code) != -1) {
					pos = isInList(elements, code);
					if (pos != -1) {
						selectedList.add(new IndexedLocale(ll[i], pos));
					} else
						list.add(new CheckableLocale(ll[i], false));
					check.add(cl);
				}
			} catch (Exception e) {
			}
		}

		Collator.getInstance();
		// Unchecked countries are ordered by collated name and selected ones by their saved
		// position.
		Collections.sort(list);
		Collections.sort(selectedList);
		// Selected countries were sorted by their position in the saved list and are inserted at
		// the top in that order, even when a saved code is missing here and leaves a gap in the
		// saved positions.
		for (int i = 0; i < selectedList.size(); i++) {
			IndexedLocale l = selectedList.get(i);
			Log("Adding " + l.getLocale().getDisplayCountry() + " to " + l.getIndex());
			list.add(i, new CheckableLocale(l.getLocale(), true));
		}

		setCountryList(parent, list);
	}

	/**
	 * Each call installs a fresh adapter over the given list; a null list leaves the current
	 * adapter in place.
	 */
	private void setCountryList(View parent, ArrayList<CheckableLocale> list) {
		ListView list1 = (ListView) parent.findViewById(R.id.list1);

		if (list != null) {
			CountryAdapter ca = new CountryAdapter(getContext(), list);
			list1.setAdapter(ca);
			list1.setOnItemClickListener(this);
		}
	}

	/**
	 * Holds either the master list or the filtered copy from doSearch; both contain the same
	 * CheckableLocale objects, so a check state set here is shared.
	 */
	public class CountryAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private Context mContext;
		ArrayList<CheckableLocale> list;

		public CountryAdapter(Context context, ArrayList<CheckableLocale> data) {
			mContext = context;
			list = data;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;

			if (convertView == null) {
				view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.holiday_list_country_item, parent,
						false);
			} else {
				view = (LinearLayout) convertView;
			}

			CheckableLocale it = (CheckableLocale) getItem(position);

			view.setTag(it);
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			try {
				int res = CountryFlag.fromCode(it.getCode());
				iv.setImageResource(res);
			} catch (Exception e) {
				Log("Threw " + e + " for locale " + it.getName());
			}
			setText(view, R.id.text, it.getName());
			CompoundButton sw = (CompoundButton) view.findViewById(R.id.checkBox);
			if (sw != null) {
				// The tag is cleared before setChecked so that a recycled row's listener finds no
				// tag and ignores the change caused by binding. The new item is tagged only
				// afterwards.
				sw.setTag(null);
				sw.setChecked(it.isChecked());
				sw.setOnCheckedChangeListener(this);
				sw.setTag(it);
			}

			return view;
		}

		/**
		 * A user tap on the checkbox updates the model, reorders the shown and master lists, and
		 * adds or removes that country's holidays.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CheckableLocale cl = (CheckableLocale) buttonView.getTag();

			if (cl != null) {
				Log(cl.getName() + " checked set " + isChecked);
				cl.setChecked(isChecked);

				resortList(list, cl, isChecked);
				// When this adapter shows a filtered list, the master list is reordered too, so
				// save and later searches see the same order.
				if (list != HolidayPreferences.this.list)
					resortList(HolidayPreferences.this.list, cl, isChecked);

				loadHolidays(cl, isChecked);
			}
		}

		/**
		 * Row-click path, doing the same steps as onCheckedChanged with the inverted state.
		 */
		public void toggle(int position) {
			CheckableLocale cl = (CheckableLocale) getItem(position);
			if (cl != null) {
				boolean newState;
				if (!cl.isChecked())
					newState = true;
				else
					newState = false;
				Log(cl.getName() + " checked set " + newState);
				cl.setChecked(newState);

				resortList(list, cl, newState);
				if (list != HolidayPreferences.this.list)
					resortList(HolidayPreferences.this.list, cl, newState);

				loadHolidays(cl, newState);
			}
		}

		/**
		 * Keeps checked entries in a block at the top after one entry changes state, matching
		 * entries by code through getPosition.
		 */
		private void resortList(ArrayList<CheckableLocale> list, CheckableLocale cl, boolean state) {
			int position = getPosition(list, cl);
			if (position == -1) {
				Log(cl.getName() + " is not in the list!");
				return;
			}

			// On check, cl moves to the first unchecked slot. For example, checking C in [A✓, B,
			// C, D] stops at i=1, removes index 2 and inserts there, giving [A✓, C✓, B, D]. If the
			// scan reaches cl itself first, it is already in the block and stays put.
			if (state) {
				// Add to selected list
				for (int i = 0; i < list.size(); i++) {
					CheckableLocale cl2 = list.get(i);
					if (!cl2.isChecked()) {
						list.remove(position);
						list.add(i, cl);
						break;
					}
					if (cl2.getCode().equals(cl.getCode()))
						break;
				}
			} else {
				// Put in not selected list
				int i;
				for (i = 0; i < list.size(); i++) {
					CheckableLocale cl2 = list.get(i);

					// On uncheck, the country is inserted before the first unchecked entry that
					// sorts after it by collated display name. Inserting at i first and then
					// removing at position relies on position being before i, which holds because
					// the entry sat in the checked block ahead of every unchecked one. If no
					// unchecked entry sorts after it, it goes last.
					if (!cl2.isChecked() && cl.compareTo(cl2) < 0) {
						list.add(i, cl);
						list.remove(position);
						break;
					}
				}
				if (i == list.size()) {
					// Removing before appending is needed because position still refers to the
					// list before the move.
					list.remove(position);
					list.add(cl);
				}
			}

			// Only this adapter is notified, including on the pass over the master list.
			notifyDataSetChanged();
		}

		/**
		 * Matches by ISO3 code rather than object identity.
		 */
		private int getPosition(ArrayList<CheckableLocale> list, CheckableLocale cl) {
			for (int i = 0; i < list.size(); i++) {
				CheckableLocale cl2 = list.get(i);
				if (cl2.getCode().equals(cl.getCode()))
					return i;
			}
			return -1;
		}
	}

	/**
	 * Pairs a locale with its index in the saved selection; compareTo subtracts indices, so
	 * sorting restores the saved order.
	 */
	private static class IndexedLocale implements Comparable<IndexedLocale> {
		int index;
		Locale loc;

		IndexedLocale(Locale locale, int index) {
			loc = locale;
			this.index = index;
		}

		public Locale getLocale() {
			return loc;
		}

		public int getIndex() {
			return index;
		}

		public int compareTo(IndexedLocale cl) {
			return index - cl.getIndex();
		}
	}

	/**
	 * Row model; compareTo orders by collated display name and treats a null name on either side
	 * as equal.
	 */
	private static class CheckableLocale implements Comparable<CheckableLocale> {
		boolean checked;
		Locale loc;

		CheckableLocale(Locale locale, boolean checked) {
			loc = locale;
			this.checked = checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean isChecked() {
			return checked;
		}

		public String getName() {
			return (loc != null) ? loc.getDisplayCountry() : null;
		}

		public String getCode() {
			return (loc != null) ? loc.getISO3Country() : null;
		}

		/**
		 * Substring test on the lower-cased display name; doSearch lower-cases the query before
		 * calling it.
		 */
		public boolean matches(String name) {
			String oname = loc.getDisplayCountry().toLowerCase();
			return oname.contains(name);
		}

		public int compareTo(CheckableLocale cl) {
			String name1 = loc.getDisplayCountry();
			String name2 = cl.loc.getDisplayCountry();
			if (name1 == null || name2 == null)
				return 0;
			return ourCollator.compare(name1, name2);
		}
	}

	private void Log(String message) {
		Logger.LogMessage(Logger.INFO1, message);
	}

	/**
	 * Back calls closer when present and otherwise onBackPressed, whereas closeHoliday finishes
	 * the activity.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.save)
			doSave();
		else if (id == R.id.search)
			doSearch();
		else if (id == R.id.back) {
			if (closer != null)
				closer.closeHoliday();
			else
				getActivity().onBackPressed();
		}
	}

	/**
	 * Checked countries are kept whatever the query, so the current selection stays visible while
	 * filtering. The filtered copy gets its own adapter.
	 */
	private void doSearch() {
		String search = searchText.getText().toString().toLowerCase();
		Log("Searching with " + search);

		ArrayList<CheckableLocale> list2 = new ArrayList<CheckableLocale>();
		for (int i = 0; i < list.size(); i++) {
			CheckableLocale cl = list.get(i);
			if (cl.isChecked() || cl.matches(search))
				list2.add(cl);
		}

		setCountryList(parent, list2);
	}

	/**
	 * Joins checked codes in list order; for example, checked DEU then FRA gives "DEU,FRA", and no
	 * checked entries give an empty string. This order becomes the saved positions that
	 * setCountriesAndDatesList reads back.
	 */
	private String getSelected(ArrayList<CheckableLocale> list) {
		String selected = "";
		boolean first = true;

		for (int i = 0; i < list.size(); i++) {
			CheckableLocale cl = list.get(i);
			if (cl.isChecked()) {
				String code = cl.getCode();
				if (first)
					selected = code;
				else
					selected += "," + code;
				first = false;
			}
		}
		return selected;
	}

	/**
	 * Reads the master list, so countries hidden by a search are still saved.
	 */
	private void doSave() {
		String selected = getSelected(list);

		Log("List is " + selected);
		Utils.setHolidayCountries(getContext(), selected);
		CompoundButton ih = (CompoundButton) parent.findViewById(R.id.showHolidays);
		if (ih != null) {
			boolean include = ih.isChecked();
			Utils.setIncludeHolidays(getContext(), include);
		}
		closeHoliday();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		doSearch();
	}

	public void afterTextChanged(Editable s) {
	}

	/**
	 * Called when the latest HolidayLoader finishes; hLoader is cleared as no load is running.
	 */
	public void giveHolidays(String code, ArrayList<HolidayLoader.Data> list) {
		hLoader = null;
		holidayList = list;
		setDateList(parent, list);
	}

	/**
	 * Checking reloads holidays for every checked country. Unchecking filters the existing
	 * holidayList locally by matching Data.country to the ISO3 code, without a new load. Nothing
	 * is removed while holidayList is still null.
	 */
	private void loadHolidays(CheckableLocale cl, boolean isChecked) {
		int index;

		if (isChecked) {
			String selected = getSelected(list);
			loadHolidays(selected);
		} else { // Remove this country
			if (holidayList != null) {
				// The index advances only when nothing was removed, because a removal shifts the
				// next entry into the same slot.
				for (index = 0; index < holidayList.size();) {
					HolidayLoader.Data dl = holidayList.get(index);
					if (cl.getCode().equals(dl.country))
						holidayList.remove(index);
					else
						index++;
				}
				setDateList(parent, holidayList);
			}
		}
	}

	private void loadHolidays(String selected) {
		// A load in progress is cancelled, as its result no longer matches the selection, and a
		// new one starts.
		if (hLoader != null) {
			hLoader.cancel(false);
			hLoader = null;
		}
		if (hLoader == null) {
			// The load always covers the calendar year current at the time of the call.
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);

			hLoader = new HolidayLoader(this, year, getContext());
			hLoader.execute(selected);
		}
	}

	/**
	 * Replaces the date adapter each time; a null list keeps the previous one.
	 */
	private void setDateList(View parent, ArrayList<HolidayLoader.Data> list) {
		ListView list1 = (ListView) parent.findViewById(R.id.list2);

		if (list != null) {
			DateAdapter ca = new DateAdapter(getContext(), list);
			list1.setAdapter(ca);
		}
	}

	public class DateAdapter extends BaseAdapter {
		private Context mContext;
		ArrayList<HolidayLoader.Data> list;
		Typeface normal, bold;
		/**
		 * One Calendar is reused for every getDay call on this adapter.
		 */
		Calendar cal = Calendar.getInstance();

		public DateAdapter(Context context, ArrayList<HolidayLoader.Data> data) {
			mContext = context;
			list = data;
			normal = CalendarApplication.getTypeface();
			bold = CalendarApplication.getBoldTypeface();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;

			if (convertView == null) {
				view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.holiday_list_date_item, null);
			} else {
				view = (LinearLayout) convertView;
			}

			HolidayLoader.Data it = (HolidayLoader.Data) getItem(position);

			view.setTag(it);
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			try {
				int res = CountryFlag.fromCode(it.country);
				iv.setImageResource(res);
			} catch (Exception e) {
				Log("Threw " + e + " for locale " + it.desc);
			}
			// Date and weekday are shown bold, and the description in the normal typeface.
			setText(view, R.id.date, getDate(it), true);
			setText(view, R.id.day, getDay(it), true);
			setText(view, R.id.description, it.desc, false);

			return view;
		}

		private void setText(View v, int id, String text, boolean boldOn) {
			TextView t = (TextView) v.findViewById(id);
			if (t != null) {
				t.setText(text);
				t.setTextColor(themeText);
				if (boldOn)
					t.setTypeface(bold);
				else
					t.setTypeface(normal);
			}
		}

		private String getDate(HolidayLoader.Data item) {
			int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
			// Abbreviated date range from item.date to item.endDate, formatted by
			// Utils.formatDateRange.
			return Utils.formatDateRange(mContext, item.date, item.endDate, flags);
		}

		/**
		 * DAY_OF_WEEK runs from 1 to 7 and indexes getShortWeekdays directly, whose slot 0 is
		 * unused; an index outside the array shows "---".
		 */
		private String getDay(long date) {
			cal.setTimeInMillis(date);
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			return (dow >= 0 && dow < weekdays.length) ? weekdays[dow] : "---";
		}

		private String getDay(HolidayLoader.Data item) {
			// Equal start and end show one day name; otherwise two names are joined, for example
			// "Mon-Tue".
			return (item.date == item.endDate) ? getDay(item.date) : getDay(item.date) + "-" + getDay(item.endDate);
		}
	}

	/**
	 * Unlike DateAdapter.setText, this one always uses the bold typeface; it sets country names
	 * and the year.
	 */
	private void setText(View v, int id, String text) {
		TextView t = (TextView) v.findViewById(id);
		if (t != null) {
			t.setText(text);
			t.setTextColor(themeText);
			t.setTypeface(boldTF);
		}
	}

	/**
	 * Without a closer, the whole hosting activity is finished.
	 */
	private void closeHoliday() {
		if (closer != null)
			closer.closeHoliday();
		else
			getActivity().finish();
	}

	/**
	 * An ACTION_UP of Escape or Back closes and reports the event handled. Every other event,
	 * including the matching key-down, goes to the root view's dispatchKeyEvent and returns its
	 * result.
	 */
	public boolean giveKeyEvent(KeyEvent e) {
		int key;
		boolean handled = true;
		int action = e.getAction();

		key = e.getKeyCode();
		if (action == KeyEvent.ACTION_UP && (key == KeyEvent.KEYCODE_ESCAPE || key == KeyEvent.KEYCODE_BACK))
			closeHoliday();
		else {
			handled = getView().dispatchKeyEvent(e);
		}
		return handled;
	}

	public void	onItemClick (AdapterView<?> parent, View view, int position, long id) {
		Log("HP item " + position + " clicked ");

		// parent is the clicked ListView, and findViewById returns the view itself when its id
		// matches. The toggle therefore acts on whichever adapter is shown, which may be the
		// filtered one.
		ListView list1 = (ListView) parent.findViewById(R.id.list1);
		if (list1 != null) {
			CountryAdapter ca = (CountryAdapter) list1.getAdapter();
			ca.toggle(position);
		}
	}
}
