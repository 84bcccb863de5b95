package com.android.calendar;

/** Today's date on the toolbar icon. Compile-only: AllInOneActivity only declares a field of it. */
public class DayOfMonthDrawable {
}
