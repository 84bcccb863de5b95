/*
 * Keeps one Calendar date and a chosen column, and rebuilds all nine cells from them after every
 * change. Arrow keys and taps both end in step, which adds to the chosen column's field and then
 * calls show. show works out each cell by cloning the date and adding -1, 0 or +1 to that column's
 * field, so the outer rows follow the same carry rules as the date itself.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Date wheel of three columns (day, month, year), each showing the value before, the value and the
 * value after. Up/Down (or a tap on the value before/after) step the chosen column, carrying into
 * the other fields as Calendar.add does; Left/Right (or a tap) choose the column. Other key presses
 * go to the onDateKeyListener on key down only, so Enter reaches it once.
 */
public class NewDateWheel extends LinearLayout implements View.OnClickListener {

    public interface onDateKeyListener {
        /** Returns true when the key was handled. */
        boolean onKeyDown(NewDateWheel wheel, int keyCode, KeyEvent event);
    }

    /**
     * Column order is day, month, year; mColumn and the cell tags index this array.
     */
    private static final int[] FIELDS = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR};
    private final Calendar mDate = Calendar.getInstance();
    /**
     * Indexed [column][row]: row 1 holds the current value, rows 0 and 2 the values before and
     * after.
     */
    private final TextView[][] mCells = new TextView[3][3];
    private final String[] mMonths = new DateFormatSymbols().getShortMonths();
    private int mColumn;
    private onDateKeyListener mKeyListener;

    public NewDateWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int c = 0; c < 3; c++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            for (int r = 0; r < 3; r++) {
                TextView t = new TextView(context);
                t.setGravity(Gravity.CENTER);
                t.setPadding(pad, pad, pad, pad);
                t.setTextSize(r == 1 ? 20 : 16);
                // The tag packs column*3+row, so the month's lower cell is 1*3+2 = 5, which
                // onClick unpacks again.
                t.setTag(c * 3 + r);
                t.setOnClickListener(this);
                column.addView(t);
                mCells[c][r] = t;
            }
            addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, c == 1 ? 1.4f : 1f));
        }
        show();
    }

    public void setOnKeyListener(onDateKeyListener l) {
        mKeyListener = l;
    }

    /** month is 0-based, as Calendar.MONTH. */
    public void updateDate(int year, int month, int dayOfMonth) {
        // clear() drops the time of day and other fields left over from the current instant, so
        // only the given date remains.
        mDate.clear();
        mDate.set(year, month, dayOfMonth);
        show();
    }

    public void gotoDate(int year, int month, int dayOfMonth) {
        updateDate(year, month, dayOfMonth);
    }

    public int getYear() {
        return mDate.get(Calendar.YEAR);
    }

    /** 0-based, as Calendar.MONTH. */
    public int getMonth() {
        return mDate.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return mDate.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: step(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: step(1); return true;
            // Adding 2 modulo 3 moves one column left with wrap, so column 0 goes to column 2.
            case KeyEvent.KEYCODE_DPAD_LEFT: mColumn = (mColumn + 2) % 3; show(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: mColumn = (mColumn + 1) % 3; show(); return true;
        }
        if (mKeyListener != null && mKeyListener.onKeyDown(this, keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int tag = (Integer) v.getTag();
        mColumn = tag / 3;
        // Row 0 gives -1 and row 2 gives +1, while a tap on the middle row (tag 4 gives 4%3-1 = 0)
        // selects the column without changing the date.
        step(tag % 3 - 1);
    }

    private void step(int amount) {
        // Calendar.add carries into larger fields, so stepping the day down from 31 January gives
        // 1 February.
        mDate.add(FIELDS[mColumn], amount);
        show();
    }

    private void show() {
        Resources res = getResources();
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                Calendar cal = (Calendar) mDate.clone();
                // The month value is 0-based, so it indexes mMonths directly.
                cal.add(FIELDS[c], r - 1);
                int v = cal.get(FIELDS[c]);
                TextView t = mCells[c][r];
                t.setText(c == 1 ? mMonths[v] : String.valueOf(v));
                // Only the middle row is highlighted: the chosen column gets the selected colour
                // and the other two get the current colour.
                int back = r != 1 ? R.color.datewheel_background
                        : c == mColumn ? R.color.datewheel_selected : R.color.datewheel_current;
                t.setBackgroundColor(res.getColor(back));
                t.setTextColor(res.getColor(r == 1 && c == mColumn ? R.color.datewheel_selected_text : R.color.datewheel_text));
            }
        }
    }
}
