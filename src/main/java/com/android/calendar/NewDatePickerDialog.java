/*
 * Shows a date-wheel dialog and reports the chosen date to an OnDateSetListener. newInstance sets
 * the starting date and listener. The fragment is retained across configuration changes, and the
 * date is also saved to the bundle. Select or Enter read year, month and day from the wheel, send
 * them and dismiss; Cancel sends -1 for all three. Today, by click or Ctrl+T, moves the wheel to
 * the current date and confirms it at once. Colours and icon follow the app's dark or light theme.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.Calendar;

public class NewDatePickerDialog extends DialogFragment implements View.OnClickListener, NewDatePicker.onDateKeyListener, NewDateWheel.onDateKeyListener
{
  
  OnDateSetListener listener;
  Calendar mCalendar;
  protected final static String KEY_DATE_ID = "date_id";
  private final static boolean USE_WHEEL = true;
  protected final static String TAG = "xxx";
  NewDatePicker mPicker;
  NewDateWheel mWheel;
  
  /**
   * onCreateView reads mCalendar, so an instance made with the bare constructor and no saved state
   * has no date to show.
   */
  public static NewDatePickerDialog newInstance(long defaultTime, OnDateSetListener listener)
  {
    NewDatePickerDialog ndpd = new NewDatePickerDialog();
    ndpd.init(defaultTime, listener);
    return ndpd;
  }
  
  public NewDatePickerDialog()
  {

  }
  
  private void init(long startDate, OnDateSetListener listener)
  {
    mCalendar = Calendar.getInstance();
    mCalendar.setTimeInMillis(startDate);
    this.listener = listener;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps listener and mCalendar across configuration changes; the bundle
    // restore below covers only the date.
    setRetainInstance(true);
    Log("NDPD Dialog created");
    Activity activity = getActivity();
    // Keeps the soft keyboard hidden in the hosting activity's window.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    if (savedInstanceState != null)
    {
      long startDate = savedInstanceState.getLong(KEY_DATE_ID);
      mCalendar = Calendar.getInstance();
      mCalendar.setTimeInMillis(startDate);
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only init and onCreate assign mCalendar, so the saved value is the starting date, not the
    // wheel's later position.
    outState.putLong(KEY_DATE_ID, mCalendar.getTimeInMillis());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Must be requested before the dialog's content is set, which happens after onCreateView
    // returns.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    Log("NDPD createView");
    View view;
    view = inflater.inflate(R.layout.datewheel, null);
    mWheel = (NewDateWheel)view.findViewById(R.id.dateWheel);
    // Registers this dialog as the wheel's key listener, so Enter and Ctrl+T on the wheel reach
    // onKeyDown(NewDateWheel, ...).
    mWheel.setOnKeyListener(this);
    configure((LinearLayout)view);
    Log("Using " + mCalendar.getTime() + " as date");
    // Calendar.MONTH is zero-based, so January is passed as 0.
    if (mWheel != null) mWheel.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
    addListener(view, R.id.select);
    addListener(view, R.id.cancel);
    addListener(view, R.id.today);
    return view;
  }

  
  private void addListener(View v, int id)
  {
    // Use LinearLayouts for hit target, not buttons as these don't shrink when fitted on low resolution screens
    LinearLayout button = (LinearLayout)v.findViewById(id);
    if (button != null)
    {
      button.setOnClickListener(this);
      // Blocking descendant focus makes the layout itself the focus and click target.
      button.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
  }

  
  private void Log(String message)
  {
    Log.d(TAG,message);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The transparent window background leaves only the inflated layout's own colours visible.
    getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }
  
  public void onClick(final View view)
  {
    int id = view.getId();
    if (id == R.id.cancel)
    {
      if (listener != null) listener.onDateSet(this, -1, -1, -1); // Signal that the date picker is being terminated
      dismiss();
    }
    else if (id == R.id.select)
    {
      sendDateAndExit();
    }
    else if (id == R.id.today)
    {
      gotoToday();
    }
  }
  
  
  @Override
  public void onDestroyView()
  {
    // Clear the dismiss message so the retained dialog is not dismissed when its view is destroyed
    Dialog dialog = getDialog();
    if ((dialog != null) && getRetainInstance()) dialog.setDismissMessage(null);
    super.onDestroyView();
  }
  
  
  private void configure(LinearLayout parent)
  {
    // Picks the icon and the text, background and translucent background colours for the dark or
    // light theme; datePicker gets the translucent one.
    boolean isDark = Utils.isThemeDark(getContext());
    Resources resources = getContext().getResources();
    int imageRes, textColour, backgroundColour, transparentBackgroundColour;
    if (isDark)
    {
      imageRes = R.mipmap.icon_goto_white_1x;
      textColour = resources.getColor(R.color.datedialog_text_dark);
      backgroundColour = resources.getColor(R.color.datedialog_background_dark);
      transparentBackgroundColour = resources.getColor(R.color.datedialog_background_transparent_dark);
    }
    else
    {
      imageRes = R.mipmap.icon_goto_1x;
      textColour = resources.getColor(R.color.datedialog_text_light);
      backgroundColour = resources.getColor(R.color.datedialog_background_light);
      transparentBackgroundColour = resources.getColor(R.color.datedialog_background_transparent_light);
    }
    configureImage(parent, R.id.imageView3, imageRes);
    configureBackground(parent, R.id.datepicker1, backgroundColour);
    configureBackground(parent, R.id.datepicker2, backgroundColour);
    configureBackground(parent, R.id.datePicker, transparentBackgroundColour);
    configureTextColour(parent, R.id.textView2, textColour);
    configureTextColour(parent, R.id.textView3, textColour);
    configureTextColour(parent, R.id.textView4, textColour);
    configureTextColour(parent, R.id.textView5, textColour);
    configureTextColour(parent, R.id.textView6, textColour);
  }

  
  private void configureBackground(LinearLayout parent, int id, int colour)
  {
    View view = parent.findViewById(id);
    // A missing id is only logged, so a layout without that view still works.
    if (view != null) view.setBackgroundColor(colour);
    else Log("No view" + id);
  }
  
  
  private void configureTextColour(LinearLayout parent, int id, int colour)
  {
    // Besides the colour, each found text view gets the application typeface; a missing one is
    // skipped silently.
    TextView textView = (TextView)parent.findViewById(id);
    if (textView != null)
    {
      textView.setTextColor(colour);
      textView.setTypeface(CalendarApplication.getTypeface());
    }
  }
  
  
  private void configureImage(LinearLayout parent, int id, int res)
  {
    ImageView imageView = (ImageView)parent.findViewById(id);
    if (imageView != null) imageView.setImageResource(res);
    else Log("No image " + id);
  }

  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = false;
    // Enter confirms for any key action and reports the event handled. Ctrl+T on key down jumps to
    // today, which also confirms, yet returns false.
    if (keyCode == KeyEvent.KEYCODE_ENTER)
    {
      sendDateAndExit();
      handled = true;
    }
    else
    {
      if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_T && event.getAction() == KeyEvent.ACTION_DOWN) gotoToday();
    }
    return handled;
  }
  
  
  public boolean onKeyDown(NewDateWheel wheel, int keyCode, KeyEvent event)
  {
    boolean handled = false;
    if (keyCode == KeyEvent.KEYCODE_ENTER)
    {
      sendDateAndExit();
      handled = true;
    }
    else
    {
      if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_T && event.getAction() == KeyEvent.ACTION_DOWN) gotoToday();
    }
    return handled;
  }

  
  private void sendDateAndExit()
  {
    int year, month, day;
    // The result comes from the wheel's current position, not from mCalendar.
    year = mWheel.getYear();
    month = mWheel.getMonth();
    day = mWheel.getDayOfMonth();
    if (listener != null)
    {
      Log("Sending " + day + "/" + month + "/" + year);
      listener.onDateSet(this, year, month, day);
    }
    // Dismisses even when no listener is set.
    dismiss();
  }
  
  
  private void gotoToday()
  {
    Calendar cal = Calendar.getInstance();
    // Moves the wheel to today and confirms it straight away, so Today is a one-step choice.
    mWheel.gotoDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    sendDateAndExit();
  }
  
  
  public interface OnDateSetListener
  {
    /**
     * Receives the wheel's year, month and day on confirmation, or -1 for all three on cancel.
     */
    abstract void onDateSet(NewDatePickerDialog ndpd, int year, int month, int day);
  }
}
