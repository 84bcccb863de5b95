package com.android.calendar.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The event colours each calendar account offers (CalendarContract.Colors), as display colours
 * per account; no one looks colours up by key, so the keys are not kept. Kept in the event
 * model, so Serializable.
 */
public class EventColorCache implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String SEPARATOR = "::";

    /** accountName::accountType to its display colours */
    private HashMap<String, ArrayList<Integer>> mColorPaletteMap =
            new HashMap<String, ArrayList<Integer>>();

    /**
     * Only displayColor is kept; colorKey is dropped. Adding the same colour twice stores it
     * twice, and colours stay in insertion order until sortPalettes.
     */
    public void insertColor(String accountName, String accountType, int displayColor,
            int colorKey) {
        // Name and type joined by "::". A null name or type becomes the text "null" in the key, so
        // it still gets a palette.
        String account = accountName + SEPARATOR + accountType;
        ArrayList<Integer> palette = mColorPaletteMap.get(account);
        if (palette == null) {
            palette = new ArrayList<Integer>();
            mColorPaletteMap.put(account, palette);
        }
        palette.add(displayColor);
    }

    /**
     * Sorts each account's list in place. The order of the accounts is unaffected.
     */
    public void sortPalettes(Comparator<Integer> comparator) {
        for (ArrayList<Integer> palette : mColorPaletteMap.values()) {
            Collections.sort(palette, comparator);
        }
    }
}
