/*
 * Builds a to-do editor inside a dialog and moves a CalendarToDoModel in and out of it. The
 * constructor inflates the layout with the dark or light dialog theme, loads the colour palette
 * and reminder choices from resources, and opens the first panel. setModel copies the model into
 * the fields and snapshots them with state(). prepareForSave copies the fields back. confirmCancel
 * compares state() against that snapshot and, when they differ, opens a QuestionDialog whose
 * answer reaches the listener through button or dismissed. Until setModel runs, prepareForSave
 * returns false and confirmCancel returns true.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.calendar.CalendarApplication;
import com.android.calendar.CalendarToDoModel;
import com.android.calendar.NewDatePickerDialog;
import com.android.calendar.QuestionDialog;
import com.android.calendar.Utils;
import com.android.calendar.planet.PlanetToDoHelper;
import com.android.calendar.planet.PlanetToDoList;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The to-do editor CreateToDoDialog shows: Cancel and Save in its bar, and three panels chosen by
 * the buttons on the left: the to-do (title, due date, what shows with the title), options (list,
 * priority, text colour and style, shown in the agenda) and alarms (the reminders). setModel fills
 * it from a CalendarToDoModel and prepareForSave writes it back; keys and the answer to the
 * discard question go to the dialog through onCreateToDoListener.
 */
public class CreateToDoView extends LinearLayout implements View.OnClickListener,
        QuestionDialog.Listener, NewDatePickerDialog.OnDateSetListener {
    /** Text style bits of a to-do: Typeface.BOLD (1) and Typeface.ITALIC (2), then these. */
    public static final int STYLE_UNDERLINE = 4;
    public static final int STYLE_STRIKE = 8;
    /**
     * Position i is the value stored in model.mShowDateAs, so setModel and prepareForSave both
     * rely on this order.
     */
    private static final int[] SHOW_DATE_AS = { R.id.todo_show_none, R.id.todo_show_days,
            R.id.todo_show_date };
    /**
     * Box i holds style bit 1 << i, so the order must be BOLD (1), ITALIC (2), STYLE_UNDERLINE
     * (4), STYLE_STRIKE (8).
     */
    private static final int[] STYLE_BOXES = { R.id.todo_bold, R.id.todo_italic,
            R.id.todo_underline, R.id.todo_strike };
    /**
     * Parallel to PANEL_BUTTONS: showPanel(n) shows PANELS[n] and highlights PANEL_BUTTONS[n].
     */
    private static final int[] PANELS = { R.id.todo_text_panel, R.id.todo_options_panel,
            R.id.todo_alarm_panel };
    private static final int[] PANEL_BUTTONS = { R.id.text, R.id.people, R.id.alarms };

    /** The dialog's side: onAction(DialogInterface.BUTTON_POSITIVE) closes it, 1 unhighlights Cancel. */
    public interface onCreateToDoListener {
        void onAction(int action);

        /**
         * Returning true consumes the key so the fields never receive it.
         */
        boolean onKeyDown(CreateToDoView v, int keyCode, KeyEvent e);
    }

    /** Which instances a change applies to (Utils.MODIFY_*); a to-do has only the one. */
    public int mModification;
    /**
     * Null until setOnKeyListener is called; keys then go straight to the fields and the discard
     * answer is dropped.
     */
    private onCreateToDoListener mListener;
    private CalendarToDoModel mModel;
    /**
     * Replaced by each setupCalendars; spinner position i is list i.
     */
    private ArrayList<PlanetToDoList> mLists = new ArrayList<PlanetToDoList>();
    /**
     * Working copy edited by the add button and row clicks; it reaches the model only in
     * prepareForSave.
     */
    private final ArrayList<CalendarToDoModel.ReminderEntry> mReminders =
            new ArrayList<CalendarToDoModel.ReminderEntry>();
    /**
     * Parallel to the mColour spinner: the palette, plus the model's colour when the palette lacks
     * it.
     */
    private final ArrayList<Integer> mColours = new ArrayList<Integer>();
    /**
     * mMinutes and mTypes are indexed by spinner position, and mTypeNames[i] names mTypes[i].
     */
    private final int[] mPalette, mMinutes, mTypes;
    private final String[] mTypeNames;
    private final int mButton, mButtonHigh;
    /**
     * Kept while the to-do is undated so the picker and label still have a day; saved only when
     * mDated is checked.
     */
    private long mDueDate;
    /**
     * Taken at the end of setModel; confirmCancel compares the current state() against it.
     */
    private String mStartState;
    /**
     * True from the moment confirmCancel opens the question until button clears it.
     */
    private boolean mAsking;
    private final EditText mTitle;
    private final CheckBox mDated, mShowInAgenda;
    private final TextView mDue;
    private final RadioGroup mShowAs;
    private final Spinner mList, mPriority, mColour, mReminderMinutes, mReminderType;
    private final LinearLayout mReminderRows;

    public CreateToDoView(Activity activity, String title, int iconRes, FragmentManager fm,
            LoaderManager loaderManager, EditEventHelper.EditDoneRunnable done) {
        super(activity);
        boolean dark = Utils.isThemeDark(activity);
        mButton = dark ? R.drawable.create_event_button_background_dark
                : R.drawable.create_event_button_background_light;
        mButtonHigh = dark ? R.drawable.create_event_button_background_dark_high
                : R.drawable.create_event_button_background_light_high;
        // Inflating through the themed wrapper gives the child views dialog styling that matches
        // the app's dark or light theme.
        Context themed = new ContextThemeWrapper(activity, dark ? R.style.Theme_AppCompat_Dialog
                : R.style.Theme_AppCompat_Light_Dialog);
        LayoutInflater.from(themed).inflate(R.layout.create_todo, this, true);
        Resources r = getResources();
        TypedArray colours = r.obtainTypedArray(R.array.todo_text_colours);
        mPalette = new int[colours.length()];
        // A palette entry that is not a colour reads as 0, the same value setModel treats as no
        // colour.
        for (int i = 0; i < mPalette.length; i++) mPalette[i] = colours.getColor(i, 0);
        colours.recycle();
        mMinutes = r.getIntArray(R.array.todo_reminder_minutes);
        mTypes = r.getIntArray(R.array.todo_reminder_type_values);
        mTypeNames = r.getStringArray(R.array.todo_reminder_types);

        ((TextView) findViewById(R.id.todo_header))
                .setText(title != null ? title : r.getString(R.string.todo_editor_title));
        ImageView icon = (ImageView) findViewById(R.id.todo_icon);
        if (iconRes != 0) icon.setImageResource(iconRes);
        else icon.setVisibility(GONE);
        mTitle = (EditText) findViewById(R.id.todo_title);
        mDated = (CheckBox) findViewById(R.id.todo_dated);
        mShowInAgenda = (CheckBox) findViewById(R.id.todo_show_in_agenda);
        mDue = (TextView) findViewById(R.id.todo_due);
        mShowAs = (RadioGroup) findViewById(R.id.todo_show_date_as);
        mList = (Spinner) findViewById(R.id.todo_list);
        mPriority = (Spinner) findViewById(R.id.todo_priority);
        mColour = (Spinner) findViewById(R.id.todo_colour);
        mReminderMinutes = (Spinner) findViewById(R.id.todo_reminder_minutes);
        mReminderType = (Spinner) findViewById(R.id.todo_reminder_type);
        mReminderRows = (LinearLayout) findViewById(R.id.todo_reminders);
        // Positions 0 to 9 equal their values, so a priority is stored and restored as its spinner
        // position.
        Integer[] priorities = new Integer[10];
        for (int i = 0; i < priorities.length; i++) priorities[i] = i;
        mPriority.setAdapter(spinnerAdapter(priorities));
        String[] minutes = new String[mMinutes.length];
        for (int i = 0; i < minutes.length; i++) minutes[i] = minutesText(mMinutes[i]);
        mReminderMinutes.setAdapter(spinnerAdapter(minutes));
        mReminderType.setAdapter(spinnerAdapter(mTypeNames));
        mDue.setOnClickListener(this);
        findViewById(R.id.todo_reminder_add).setOnClickListener(this);
        // submenu is true, so each call resets only that one button.
        for (int id : new int[] { R.id.select, R.id.cancel, R.id.text, R.id.people, R.id.alarms }) {
            highlightButton(id, false, true);
        }
        showPanel(0);
    }

    /**
     * Uses mList's context, which is the themed one, so it can only be called after mList is
     * assigned.
     */
    private <T> ArrayAdapter<T> spinnerAdapter(T[] items) {
        ArrayAdapter<T> a = new ArrayAdapter<T>(mList.getContext(),
                android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    /**
     * Sets the typeface and underline/strike-through of t from a to-do's text style bits; the
     * typefaces are the app's own (CalendarApplication).
     */
    public static void applyTextStyle(TextView t, int style) {
        // Only the low two bits pick the typeface. For example, style 5 (BOLD|UNDERLINE) gives 5 &
        // 3 = 1, the bold typeface, and bit 4 then adds the underline.
        switch (style & (Typeface.BOLD | Typeface.ITALIC)) {
        case Typeface.BOLD: t.setTypeface(CalendarApplication.getBoldTypeface()); break;
        case Typeface.ITALIC: t.setTypeface(CalendarApplication.getItalicTypeface()); break;
        case Typeface.BOLD_ITALIC: t.setTypeface(CalendarApplication.getBoldItalicTypeface()); break;
        default: t.setTypeface(CalendarApplication.getTypeface());
        }
        // Both line flags are cleared first, so a style that drops a bit also loses its line.
        int flags = t.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        if ((style & STYLE_UNDERLINE) != 0) flags |= Paint.UNDERLINE_TEXT_FLAG;
        if ((style & STYLE_STRIKE) != 0) flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        t.setPaintFlags(flags);
    }

    /** The only way back to the dialog (View.setOnKeyListener cannot take it). */
    public void setOnKeyListener(onCreateToDoListener listener) {
        mListener = listener;
    }

    /** Key downs go to the dialog first; what it leaves goes to the fields. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key downs are offered to the listener; key ups always reach super.
        if (mListener != null && e.getAction() == KeyEvent.ACTION_DOWN
                && mListener.onKeyDown(this, e.getKeyCode(), e)) {
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /** Shows the model; a new to-do without a colour gets the first of the palette. */
    public void setModel(CalendarToDoModel model) {
        mModel = model;
        mTitle.setText(model.mTitle);
        mTitle.setSelection(mTitle.length());
        mTitle.requestFocus();
        mDated.setChecked(model.mDated);
        // An undated to-do, or a dated one with a zero date, shows local midnight today.
        mDueDate = model.mDated && model.mDueDate != 0 ? model.mDueDate : today();
        showDue();
        // mShowDateAs must be 0 to 2, or indexing SHOW_DATE_AS throws.
        mShowAs.check(SHOW_DATE_AS[model.mShowDateAs]);
        mPriority.setSelection(model.mPriority);
        // 0 counts as no colour and becomes the first palette entry.
        int colour = model.mTextColour != 0 ? model.mTextColour : mPalette[0];
        ArrayList<String> names = new ArrayList<String>();
        mColours.clear();
        for (int i = 0; i < mPalette.length; i++) mColours.add(mPalette[i]);
        for (String n : getResources().getStringArray(R.array.todo_text_colour_names)) names.add(n);
        // A colour outside the palette is appended as "other". With an 8-colour palette it takes
        // position 8, so it stays selectable and survives a save. Names line up with mColours only
        // if the name array has one entry per palette colour, in the same order.
        if (!mColours.contains(colour)) {
            mColours.add(colour);
            names.add(getResources().getString(R.string.todo_colour_other));
        }
        mColour.setAdapter(spinnerAdapter(names.toArray(new String[names.size()])));
        mColour.setSelection(mColours.indexOf(colour));
        for (int i = 0; i < STYLE_BOXES.length; i++) {
            ((CheckBox) findViewById(STYLE_BOXES[i])).setChecked((model.mTextStyle & (1 << i)) != 0);
        }
        mShowInAgenda.setChecked(model.mShowInAgenda);
        mReminders.clear();
        // Copies the list, so adds and removes in the view leave the model's list alone until
        // saved.
        mReminders.addAll(model.mReminders);
        showReminders();
        setupCalendars();
        // Must run last, after setupCalendars, because state() includes every field, the list
        // position among them.
        mStartState = state();
    }

    /** Fills the list chooser from the to-do lists and selects the model's, else the first. */
    public void setupCalendars() {
        mLists = new PlanetToDoHelper(getContext()).getToDoLists();
        String[] names = new String[mLists.size()];
        int selected = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = mLists.get(i).getTitle();
            // Without a model, or without a matching id, position 0 is selected.
            if (mModel != null && mLists.get(i).getID() == mModel.mToDoListId) selected = i;
        }
        mList.setAdapter(spinnerAdapter(names));
        // With no lists nothing is selected, and prepareForSave leaves mToDoListId unchanged.
        if (names.length > 0) mList.setSelection(selected);
    }

    public void setModification(int modification) {
        mModification = modification;
    }

    /** Writes the fields into the model; true when it can be saved, i.e. has a title. */
    public boolean prepareForSave() {
        if (mModel == null) return false;
        CalendarToDoModel m = mModel;
        m.mTitle = mTitle.getText().toString();
        if (!mLists.isEmpty()) m.mToDoListId = mLists.get(mList.getSelectedItemPosition()).getID();
        m.mDated = mDated.isChecked();
        // An undated to-do is stored with due date 0, whatever mDueDate holds.
        m.mDueDate = m.mDated ? mDueDate : 0;
        // Maps the checked radio id back to its index; with none checked, mShowDateAs keeps its
        // old value.
        for (int i = 0; i < SHOW_DATE_AS.length; i++) {
            if (mShowAs.getCheckedRadioButtonId() == SHOW_DATE_AS[i]) m.mShowDateAs = i;
        }
        m.mPriority = mPriority.getSelectedItemPosition();
        m.mTextColour = mColours.get(mColour.getSelectedItemPosition());
        m.mTextStyle = style();
        m.mShowInAgenda = mShowInAgenda.isChecked();
        // A new list, so later edits in the view do not reach the saved model.
        m.mReminders = new ArrayList<CalendarToDoModel.ReminderEntry>(mReminders);
        m.mHasAlarms = !mReminders.isEmpty();
        // The fields are already written into the model even when this check fails and false is
        // returned.
        if (m.isEmpty()) {
            mTitle.setError(getResources().getString(R.string.todo_title_needed));
            return false;
        }
        return true;
    }

    /** False while the discard question is open. */
    public boolean canChangeMiddle() {
        return !mAsking;
    }

    public void showTextMiddle() {
        showPanel(0);
    }

    public void showPeopleMiddle() {
        showPanel(1);
    }

    public void showAlarmMiddle() {
        showPanel(2);
    }

    /**
     * panel must be 0 to 2, the indices of PANELS and PANEL_BUTTONS.
     */
    private void showPanel(int panel) {
        for (int i = 0; i < PANELS.length; i++) {
            findViewById(PANELS[i]).setVisibility(i == panel ? VISIBLE : GONE);
        }
        highlightButton(PANEL_BUTTONS[panel], true, false);
    }

    /**
     * Highlights a button or clears it; a panel button (submenu false) also clears the other panel
     * buttons, as only one panel shows.
     */
    public void highlightButton(int id, boolean selected, boolean submenu) {
        // Only a selected panel button clears the other panel buttons; bar buttons are changed
        // alone.
        if (selected && !submenu) {
            for (int b : PANEL_BUTTONS) findViewById(b).setBackgroundResource(mButton);
        }
        View v = findViewById(id);
        if (v != null) v.setBackgroundResource(selected ? mButtonHigh : mButton);
    }

    /**
     * True when nothing was changed, so the dialog may close; otherwise asks whether to discard
     * the changes and answers through onAction later.
     */
    public boolean confirmCancel() {
        // Changing a field and then restoring it still counts as no change, because only the two
        // state strings are compared.
        if (mModel == null || state().equals(mStartState)) return true;
        mAsking = true;
        QuestionDialog.newInstance(R.string.todo_discard_title, R.string.todo_discard_question,
                R.string.dialog_no, R.string.dialog_yes, this)
                .show(((Activity) getContext()).getFragmentManager(), "todoDiscard");
        return false;
    }

    @Override
    public boolean button(int id) {
        mAsking = false;
        if (mListener != null) {
            // R.id.button2 sends BUTTON_POSITIVE; every other id sends 1.
            mListener.onAction(id == R.id.button2 ? DialogInterface.BUTTON_POSITIVE : 1);
        }
        return true;
    }

    @Override
    public void dismissed() {
        // A question closed without a button is answered as button(0). Because button clears
        // mAsking, a dismissal after a button press sends nothing more.
        if (mAsking) button(0);
    }

    /** The view is going: the soft keyboard it may have opened is hidden. */
    public void close() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.todo_due) {
            // The picker opens on the current mDueDate; its answer returns through onDateSet.
            NewDatePickerDialog.newInstance(mDueDate, this)
                    .show(((Activity) getContext()).getFragmentManager(), "todoDue");
        } else if (v.getId() == R.id.todo_reminder_add) {
            // Built from the two spinner positions; adding the same reminder twice gives two rows.
            mReminders.add(CalendarToDoModel.ReminderEntry.valueOf(
                    mMinutes[mReminderMinutes.getSelectedItemPosition()],
                    mTypes[mReminderType.getSelectedItemPosition()], null));
            showReminders();
        } else if (v.getTag() instanceof CalendarToDoModel.ReminderEntry) {
            mReminders.remove(v.getTag());
            showReminders();
        }
    }

    /** A chosen date (month from 0) becomes the due date and dates the to-do; -1 is a cancel. */
    @Override
    public void onDateSet(NewDatePickerDialog d, int year, int month, int day) {
        if (year == -1) return;
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the due date is local midnight of the chosen day.
        c.clear();
        c.set(year, month, day);
        mDueDate = c.getTimeInMillis();
        // Picking a date checks the box, so the date is saved.
        mDated.setChecked(true);
        showDue();
    }

    private void showDue() {
        mDue.setText(Utils.formatDateRange(getContext(), mDueDate, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
    }

    private void showReminders() {
        // Rebuilt from mReminders after every change, so the rows always match the list.
        mReminderRows.removeAllViews();
        for (CalendarToDoModel.ReminderEntry re : mReminders) {
            int type = 0;
            // A type missing from mTypes is labelled with the first type name.
            for (int i = 0; i < mTypes.length; i++) if (mTypes[i] == re.getType()) type = i;
            TextView row = new TextView(mReminderRows.getContext());
            row.setPadding(0, 8, 0, 8);
            row.setText(getResources().getString(R.string.todo_reminder_row,
                    minutesText(re.getMinutes()), mTypeNames[type]));
            row.setTag(re);
            row.setOnClickListener(this);
            mReminderRows.addView(row);
        }
    }

    /** "15 minutes", "2 hours", "1 day": the largest whole unit. */
    private String minutesText(int m) {
        Resources r = getResources();
        // 2880 gives "2 days" and 120 gives "2 hours", while 90 fails both tests and stays "90
        // minutes".
        if (m >= 1440 && m % 1440 == 0) return r.getQuantityString(R.plurals.todo_days, m / 1440, m / 1440);
        if (m >= 60 && m % 60 == 0) return r.getQuantityString(R.plurals.todo_hours, m / 60, m / 60);
        return r.getQuantityString(R.plurals.todo_minutes, m, m);
    }

    /**
     * The inverse of setModel's checkboxes: box i sets bit 1 << i.
     */
    private int style() {
        int style = 0;
        for (int i = 0; i < STYLE_BOXES.length; i++) {
            if (((CheckBox) findViewById(STYLE_BOXES[i])).isChecked()) style |= 1 << i;
        }
        return style;
    }

    /** Local midnight today. */
    private static long today() {
        Calendar c = Calendar.getInstance();
        // set() leaves the milliseconds alone, so the next line zeroes them.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Everything the fields hold, to tell whether anything was changed. */
    private String state() {
        // The reminders are represented by their list's text, so their order and content both
        // count as changes.
        return mTitle.getText() + "|" + mList.getSelectedItemPosition() + "|" + mDated.isChecked()
                + mDueDate + "|" + mShowAs.getCheckedRadioButtonId() + "|"
                + mPriority.getSelectedItemPosition() + "|" + mColour.getSelectedItemPosition()
                + "|" + style() + mShowInAgenda.isChecked() + mReminders;
    }
}
