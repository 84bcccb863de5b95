/*
 * Builds a themed dialog from a layout resource and sends every button click, and every Enter,
 * Escape or Back press, to one Listener. The dialog is created through newInstance and init, which
 * store the layout, listener and key-to-button ids. On a recreate, onCreate restores those ids
 * from the bundle, but not the listener. onCreateView then wires the inflated tree before the
 * listener configures it. Clicks and mapped keys all pass through sendButton, which dismisses the
 * dialog when the listener returns true or when there is no listener. The radios list is shared
 * across the whole tree, so the radio buttons stay mutually exclusive even when they sit in
 * different containers.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.ArrayList;

/**
 * A DialogFragment that overrides onCreateView() and encapsulates a number of
 * features common to all dialogs. The onCreateView() function inflates a view
 * from the requested resource layout, themes it, wires up tagged buttons and
 * radio buttons, and lets the Listener configure it. The engine is fully
 * recursive so it will process any view tree, whose root must be a
 * LinearLayout.
 */
public class LayoutDialog extends DialogFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, DialogInterface.OnKeyListener, View.OnKeyListener {

	public interface Listener {
		/**
		 * Gets the id of the clicked view, or escapeId/enterId for keys, and returns true to have
		 * the dialog dismissed.
		 */
		boolean button(int buttonId, LinearLayout parent);

		/**
		 * Called after the tree is wired, so it can override that setup; a returned id other than
		 * -1 names one more view whose clicks go to button().
		 */
		int configure(LinearLayout parent);

	}

	Listener listener;
	ColorStateList tcs;
	/**
	 * Drawable resource ids set by configureTheme; the High one goes on the tag-"1" button whose
	 * id equals enterId.
	 */
	int buttonBackHigh;
	int buttonBack;
	/**
	 * Root of the inflated layout, handed to the listener on each button callback.
	 */
	LinearLayout parent;
	protected int headerBackHighlight;
	protected int headerBackMain;
	protected int transBack;
	protected int themeText;
	protected int themeTextHighlight;
	/**
	 * View ids sent to the listener for the Enter and Escape/Back keys; -1 means the key sends
	 * nothing.
	 */
	int enterId;
	int escapeId;
	Typeface ourTypeface;
	/**
	 * Every tag-"2" RadioButton found anywhere in the tree, used by onCheckedChanged to uncheck
	 * the others.
	 */
	ArrayList<RadioButton> radios;
	int layout;

	public static LayoutDialog newInstance(int layout, Listener ls,
			int escapeId, int enterId) {
		LayoutDialog lay = new LayoutDialog();
		lay.init(layout, ls, escapeId, enterId);
		return lay;
	}

	/**
	 * Both key mappings are -1, so Enter and Back are consumed but send no button.
	 */
	public static LayoutDialog newInstance(int layout, Listener ls) {
		LayoutDialog lay = new LayoutDialog();
		lay.init(layout, ls, -1, -1);
		return lay;
	}

	/**
	 * Must run before onCreateView, which inflates the stored layout id.
	 */
	protected void init(int layout, Listener l, int escapeId, int enterId) {
		this.listener = l;
		this.layout = layout;
		this.escapeId = escapeId;
		this.enterId = enterId;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates gets its layout and keys back; without a listener every
        // button dismisses it.
        if (savedInstanceState != null) {
            layout = savedInstanceState.getInt("layout");
            escapeId = savedInstanceState.getInt("escapeId");
            enterId = savedInstanceState.getInt("enterId");
        }
        Activity a=getActivity();
        // This applies to the host activity's window, not to the dialog's own window.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putInt("layout", layout);
        outState.putInt("escapeId", escapeId);
        outState.putInt("enterId", enterId);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log("onCreateView: LayoutDialog");
		// Window features have to be requested before the dialog's content is set, which happens
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(layout, null);
		parent = (LinearLayout) view;
		configureTheme();
		parent.setOnKeyListener(this);
		// A fresh list on each view creation keeps radios from a discarded view tree out of the
		// exclusion group.
		radios = new ArrayList<RadioButton>();
		// Both bars are optional; a missing one is only logged.
		configureBackground(parent, R.id.topBar, headerBackMain);
		configureBackground(parent, R.id.bottomBar, headerBackMain);
		parent.setBackgroundColor(transBack);
		ourTypeface = CalendarApplication.getTypeface();
		// Runs before listener.configure, so the listener sees the tagged buttons already themed
		// and wired.
		setupChildren(parent);
		if (listener != null) {
			int id = listener.configure(parent);
			if (id != -1) {
				View v = parent.findViewById(id);
				if (v != null) {
					v.setOnClickListener(this);
				}
			}
		}
		return view;
	}

	/*
	 * Tag "1": button with themed background, tag "3": clickable view keeping
	 * its own background, tag "2": compound button (radio buttons are grouped).
	 */
	private void setupChildren(LinearLayout parent) {
		// Recursion descends only into nested LinearLayout and RelativeLayout children; tagged
		// views inside any other ViewGroup are not wired.
		if (parent != null) {
			int count = parent.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = parent.getChildAt(i);
				Object tag = v.getTag();
				if (tag != null) {
					if (tag.equals("1") || tag.equals("3")) {
						v.setOnClickListener(this);
						if (tag.equals("1")) {
							// For example, when enterId is the OK button's id, that button alone
							// gets buttonBackHigh, marking it as the Enter target.
							if (v.getId() == enterId) {
								v.setBackgroundResource(buttonBackHigh);
							} else {
								v.setBackgroundResource(buttonBack);
							}
						}
					} else if (tag.equals("2")) {
						try {
							// A tag-"2" view that is not a CompoundButton throws here; the
							// exception is logged and the walk carries on with the next child.
							CompoundButton b = (CompoundButton) v;
							if (b instanceof RadioButton) {
								RadioButton rb = (RadioButton) b;
								radios.add(rb);
								rb
										.setButtonDrawable(R.drawable.radio_selector);
							}
							// Non-radio compound buttons also report here, but onCheckedChanged
							// acts only on the radios list.
							b.setOnCheckedChangeListener(this);

						} catch (Exception ex) {
							Logger.LogMessage(Logger.INFO1,
									"Layoutdialog threw " + ex + " for child "
											+ v);
						}
					}
				}
				if (v instanceof LinearLayout) {
					setupChildren((LinearLayout) v);
				} else if (v instanceof RelativeLayout) {
					setupChildren((RelativeLayout) v);
				}
			}
		}
	}

	/**
	 * Same walk for RelativeLayout containers, except that only tags "1" and "2" are recognised,
	 * so a tag-"3" child here gets no click listener.
	 */
	private void setupChildren(RelativeLayout parent) {
		if (parent != null) {
			int count = parent.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = parent.getChildAt(i);
				Object tag = v.getTag();
				if (tag != null) {
					if (tag.equals("1")) {
						v.setOnClickListener(this);
						if (v.getId() == enterId) {
							v.setBackgroundResource(buttonBackHigh);
						} else {
							v.setBackgroundResource(buttonBack);
						}
					} else if (tag.equals("2")) {
						try {
							CompoundButton b = (CompoundButton) v;
							if (b instanceof RadioButton) {
								RadioButton rb = (RadioButton) b;
								radios.add(rb);
								rb
										.setButtonDrawable(R.drawable.radio_selector);
							}
							b.setOnCheckedChangeListener(this);

						} catch (Exception ex) {
							Logger.LogMessage(Logger.INFO1,
									"Layoutdialog threw " + ex + " for child "
											+ v);
						}
					}
				}
				if (v instanceof LinearLayout) {
					setupChildren((LinearLayout) v);
				} else if (v instanceof RelativeLayout) {
					setupChildren((RelativeLayout) v);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		sendButton(v.getId());
	}

	private void sendKeyButton(int keyButton) {
		// Key presses stay consumed in handleKey even when nothing is sent.
		if (keyButton != -1) {
			sendButton(keyButton);
		}
	}

	private void sendButton(int id) {
		// The listener decides on dismissal; if there is no listener, any button closes the
		// dialog.
		if (listener != null) {
			if (listener.button(id, parent)) {
				dismiss();
			}
		} else {
			dismiss();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// setChecked(false) on the other radios calls back into this method with isChecked false,
		// which returns at once, so there is no loop.
		if (isChecked) {
			for (int i = 0; i < radios.size(); i++) {
				RadioButton b = radios.get(i);
				if (b != buttonView) {
					b.setChecked(false);
				}
			}
		}
	}

	private void configureTheme() {
		// The theme is read again each time the view is created.
		boolean themeDark = Utils.isThemeDark(getContext());
		Resources r = getContext().getResources();
		if (themeDark) {
			buttonBackHigh = R.drawable.create_event_button_background_dark_high;
			buttonBack = R.drawable.create_event_button_background_dark;
			themeText = r.getColor(R.color.datedialog_text_dark);
			themeTextHighlight=r.getColor(R.color.create_event_title_colour_dark);
			headerBackMain = r.getColor(R.color.datedialog_background_dark);
			headerBackHighlight = r
					.getColor(R.color.create_event_title_colour_dark);
			transBack = r.getColor(R.color.datedialog_background_transparent_dark);
		} else {
			buttonBackHigh = R.drawable.create_event_button_background_light_high;
			buttonBack = R.drawable.create_event_button_background_light;
			themeText = r.getColor(R.color.datedialog_text_light);
			themeTextHighlight=r.getColor(R.color.create_event_title_colour_dark);
			headerBackHighlight = r
					.getColor(R.color.create_event_title_colour_light);
			headerBackMain = r.getColor(R.color.datedialog_background_light);
			transBack = r.getColor(R.color.datedialog_background_transparent_light);
			tcs = r.getColorStateList(R.color.text_selector_light);
		}
   
	}

	private void configureBackground(LinearLayout parent, int id, int colour) {
		View v = parent.findViewById(id);
		if (v != null) {
			v.setBackgroundColor(colour);
		} else {
			Log("No view" + id);
		}
	}

	private void configureTextColour(LinearLayout parent, int id, int colour) {
		TextView v = (TextView) parent.findViewById(id);
		if (v != null) {
			v.setTextColor(colour);
			setTypeface(v);
		}
	}

	private void setTypeface(TextView t) {
		t.setTypeface(ourTypeface);
	}

	protected void Log(String message) {
		Logger.LogMessage(Logger.INFO1, message);
	}


    @Override
	public void onStart() {
		super.onStart();
		// A transparent window lets transBack, the root's colour, show as the dialog background.
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		Dialog d = getDialog();
		// Keys reach handleKey both through the dialog here and through the root view's listener
		// set in onCreateView.
		d.setOnKeyListener(this);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode,
			android.view.KeyEvent event) {
		boolean ret = handleKey(keyCode, event);
		return ret;
	}

	/**
	 * Trace: Back ACTION_DOWN sends escapeId and returns true, so the dialog's default Back cancel
	 * does not run; its ACTION_UP is also consumed. Any other key returns false and gets default
	 * handling.
	 */
	private boolean handleKey(int keyCode, android.view.KeyEvent event) {
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ESCAPE
					|| keyCode == KeyEvent.KEYCODE_BACK) {
				sendKeyButton(escapeId);
				return handled;
			}
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				sendKeyButton(enterId);
				return handled;
			}
		} else {
			// The matching key-up is swallowed so it does not reach default handling after the
			// down was acted on.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ESCAPE
						|| keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_ENTER) {
					return handled;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return handleKey(keyCode,event);
	}
}
