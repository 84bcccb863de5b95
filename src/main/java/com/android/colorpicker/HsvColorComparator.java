package com.android.colorpicker;

import android.graphics.Color;

import java.util.Comparator;

/** Orders colours by hue, then saturation, then value, so a palette reads as a colour wheel. */
public class HsvColorComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer lhs, Integer rhs) {
        // Alpha plays no part in colorToHSV, so colours that differ only in alpha compare equal.
        float[] l = new float[3], r = new float[3];
        Color.colorToHSV(lhs, l);
        Color.colorToHSV(rhs, r);
        // Indices 0, 1, 2 are hue, saturation and value, so hue decides first and value decides
        // last.
        for (int i = 0; i < 3; i++) {
            int c = Float.compare(l[i], r[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
