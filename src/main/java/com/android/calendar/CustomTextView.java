package com.android.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView whose typeface always comes from the application's shared normal and bold faces, so any
 * bold request maps to the bold face.
 */
public class CustomTextView extends AppCompatTextView {
    Typeface normalTypeface, boldTypeface;

    private void configure() {
        normalTypeface = CalendarApplication.getTypeface();
        boldTypeface = CalendarApplication.getBoldTypeface();
        // A bold face that the constructor set for the layout's text style stays.
        if (getTypeface() != boldTypeface) setTypeface(normalTypeface);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public CustomTextView(Context context) {
        super(context);
        configure();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Style 1 is Typeface.BOLD. Any other style, including italic, falls back to the normal
        // face and the requested style is dropped. The faces come from CalendarApplication, as the
        // TextView constructor calls this before configure sets the fields.
        if (style == Typeface.BOLD) { // if bold text
            super.setTypeface(CalendarApplication.getBoldTypeface());
        } else {
            super.setTypeface(CalendarApplication.getTypeface());
        }
    }

}
