package com.android.calendar.event;

import com.pripla.gemagenda.R;

/**
 * The anniversary editor's side the lists use: the icon an anniversary shows. Type 0 is the
 * anniversary, the only type there is, so every type gets its icon.
 */
public class CreateAnniversaryView {
    /** The anniversary icon, white for the dark theme. */
    public static int getIcon(int type, boolean isDark) {
        // type is not read; every type gets the anniversary icon.
        return isDark ? R.mipmap.icon_anniversary_white_1x : R.mipmap.icon_anniversary_1x;
    }
}
