/*
 * Builds a CustomTextView whose attribute set has textStyle bold, as a layout's inflation would
 * pass it, and checks that it gets the very Typeface object CalendarApplication hands out as bold.
 */
package com.android.calendar;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's text view as a layout inflates it. */
@RunWith(RobolectricTestRunner.class)
public class CustomTextViewTest {
    @Test
    public void aBoldStyleFromTheLayoutGetsTheBoldFace() {
        CustomTextView v = new CustomTextView(AppHost.host(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textStyle, "bold").build());
        assertSame(CalendarApplication.getBoldTypeface(), v.getTypeface());
    }
}
