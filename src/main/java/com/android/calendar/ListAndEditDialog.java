/*
 * Presents a dialog with a title, an edit field and a list of ThreeString entries that is filtered
 * as the user types, and reports the tapped entry to a Listener before closing. newInstance sets
 * the fields, and onCreateView fills the views and shows every entry. Each text change rebuilds
 * the list and a new adapter from the full items array. The listener comes from newInstance or,
 * failing that, from the hosting activity in onAttach.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ListAndEditDialog extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	private static final String TAG = "AGENDAGEM";
	ListView itemList;
	Listener mListener;
	ListAndEditAdapter.ThreeString[] items;

	protected static final String KEY_ALLOW_TYPED = "allow_typed";
	protected static final String KEY_ITEMS = "items";
	protected static final String KEY_TITLE = "title";
	protected static final String KEY_HINT = "hint";
	protected static final String KEY_INITIAL = "initial";
	String title;
	String hint;
	String initial;
	int width;
	boolean allowTyped = false;
	ArrayList<ListAndEditAdapter.ThreeString> list;
	/**
	 * Index into the full items array, not into the filtered list; -1 or any out-of-range value
	 * means no row is highlighted.
	 */
	int selected;

	public static ListAndEditDialog newInstance(String title, String hint, String initial, ListAndEditAdapter.ThreeString[] items,
			Listener l, int selected, boolean allowTyped) {
		ListAndEditDialog dsd = new ListAndEditDialog();
		dsd.init(title, hint, initial, items, l, selected, allowTyped);
		return dsd;
	}

	public void init(String title, String hint, String initial, ListAndEditAdapter.ThreeString[] items,
			Listener l, int selected, boolean allowTyped) {
		this.mListener = l;
		this.items = items;
		this.title = title;
		this.hint = hint;
		this.initial = initial;
		this.allowTyped = allowTyped;
		this.selected = selected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		// Keeps the soft keyboard hidden when the dialog opens.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Selected is not saved, so after a restore no row is highlighted; the listener comes back
		// from the activity in onAttach when it is one.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString(KEY_TITLE);
			hint = savedInstanceState.getString(KEY_HINT);
			initial = savedInstanceState.getString(KEY_INITIAL);
			// Once the bundle has been through a parcel the array is a plain Parcelable[].
			Parcelable[] saved = savedInstanceState.getParcelableArray(KEY_ITEMS);
			items = Arrays.copyOf(saved, saved.length, ListAndEditAdapter.ThreeString[].class);
			allowTyped = savedInstanceState.getBoolean(KEY_ALLOW_TYPED);
		}
		// getDimension returns pixels; onStart applies this width to the dialog window.
		width = (int) getResources().getDimension(R.dimen.list_edit_width);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, title);
		outState.putParcelableArray(KEY_ITEMS, items);
		outState.putString(KEY_HINT, hint);
		outState.putString(KEY_INITIAL, initial);
		outState.putBoolean(KEY_ALLOW_TYPED, allowTyped);
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView: ");
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.string_edit_list, null);
		LinearLayout parent = (LinearLayout) view;
		itemList = (ListView) parent.findViewById(R.id.strings);
		TextView tiv = (TextView) parent.findViewById(R.id.title);
		tiv.setText(title);
		EditText ev = (EditText) parent.findViewById(R.id.editText);
		ev.setHint(hint);
		// The text watcher is added after the initial text is set, so the first list is unfiltered
		// even when initial is not empty.
		ev.setText(initial);
		ev.addTextChangedListener(this);
		loadItems();
		return view;
	}

	private void setClickListener(LinearLayout v, int i) {
		View button = v.findViewById(i);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

	/**
	 * Any click handled here closes the dialog without reporting a choice.
	 */
	public void onClick(View v) {
		v.getId();
		dismiss();
	}

	private void loadItems() {
		list = new ArrayList<ListAndEditAdapter.ThreeString>();
		for (int i = 0; i < items.length; i++) {
			list.add(items[i]);
		}
		ListAndEditAdapter.ThreeString selectedS = null;
		// The adapter finds the highlighted entry through ThreeString.same, so it stays
		// highlighted after filtering moves it to another position.
		if ((selected >= 0) && (selected < items.length)) {
			selectedS = items[selected];
		}
		ListAndEditAdapter listAdapter = new ListAndEditAdapter(this.getContext(), list,
				selectedS);
		itemList.setAdapter(listAdapter);
		itemList.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		// position refers to the list currently shown, which may be filtered, so the listener gets
		// that position along with the entry itself. With no listener, the click does nothing and
		// the dialog stays open.
		Object it = this.list.get(position);
		Log.d(TAG, "Item " + position + " clicked " + it.toString());
		if (mListener != null) {
			mListener.editItemSelected(position, it);
			dismiss();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener passed to newInstance takes precedence over the activity.
		if (mListener == null && activity instanceof Listener) {
			mListener = (Listener) activity;
		}
		if (activity instanceof AllInOneActivity) {
			Log.d("XXX", "onAttach " + activity + " ");
		}
	}

	public interface Listener {
		public void editItemSelected(int position, Object item);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Logger.LogMessage(Logger.INFO1, "Text changed to " + s);
		loadItems(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	/**
	 * c must already be lower case; a null text never matches.
	 */
	private boolean contained(String c, String t) {
		return (t != null) ? t.toLowerCase().contains(c) : false;
	}
	private void loadItems(String containing) {
		list = new ArrayList<ListAndEditAdapter.ThreeString>();
		// Matching is a case-insensitive substring test on the three texts, so an empty string
		// matches every entry.
		String s = containing.toLowerCase();
		for (int i = 0; i < items.length; i++) {
			ListAndEditAdapter.ThreeString it = items[i];
			if (contained(s, it.text1) || contained(s, it.text2) ||contained(s, it.text3)) {
				list.add(items[i]);
			}
		}
		if (allowTyped) {
			// The typed entry is always added last, even when the text is empty or already matches
			// an entry.
			list.add(getTyped(containing));
		}
		ListAndEditAdapter.ThreeString selectedS = null;
		if ((selected >= 0) && (selected < items.length)) {
			selectedS = items[selected];
		}
		ListAndEditAdapter listAdapter = new ListAndEditAdapter(this.getContext(), list,
				selectedS);
		itemList.setAdapter(listAdapter);
		itemList.setOnItemClickListener(this);
	}
	@Override
	public void onStart() {
		super.onStart();
		// safety check
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width =  this.width;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Width is fixed, while height wraps the content.
			dialog.getWindow().setLayout(width, height);
		}
	}
	ListAndEditAdapter.ThreeString getTyped(String name) {
		String newname = capitalize(name);
		// text1 and code are null, so the adapter hides the first line and shows the typed name
		// with "--" below it.
		return new ListAndEditAdapter.ThreeString(null, newname, "--", null);
	}
	/**
	 * Upper-cases only the first character, so "paris" becomes "Paris"; null and empty strings are
	 * returned unchanged.
	 */
	public static String capitalize(String str) {
	    if(str == null || str.length() == 0)
	        return str;
	    return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
