/*
 * Checks two lookups in Utils that read the app's shared preferences. The home time zone follows
 * the device zone until a home zone is stored, and the stored change is reported to the callback
 * given earlier. The start view comes from an intent's VIEW extra, else from the stored default.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void homeTimeZoneFollowsDeviceUntilSetAndReportsChanges() {
        final AtomicBoolean changed = new AtomicBoolean();
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                changed.set(true);
            }
        };
        // Nothing is stored yet, so the device default comes back; the callback given here is the
        // one later run on the change.
        assertEquals(TimeZone.getDefault().getID(), Utils.getTimeZone(mContext, callback));
        GeneralPreferences.getSharedPreferences(mContext).edit()
                .putString(GeneralPreferences.KEY_HOME_TZ, "Asia/Tokyo").apply();
        // Idling the main looper runs the posted work, so the change has been reported before
        // changed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.get());
        // A null callback: the stored zone is read with no listener.
        assertEquals("Asia/Tokyo", Utils.getTimeZone(mContext, null));
    }

    @Test
    public void viewTypeComesFromIntentElseStoredStartView() {
        Activity plain = Robolectric.buildActivity(Activity.class, new Intent()).get();
        // No VIEW extra and nothing stored gives the default start view.
        assertEquals(GeneralPreferences.DEFAULT_START_VIEW,
                Utils.getViewTypeFromIntentAndSharedPref(plain));
        Utils.setDefaultView(mContext, 6);
        // setDefaultView stores 6, which is read when the intent has no extra.
        assertEquals(6, Utils.getViewTypeFromIntentAndSharedPref(plain));
        Activity withView = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("VIEW", 4)).get();
        // The intent's extra of 4 wins over the stored 6.
        assertEquals(4, Utils.getViewTypeFromIntentAndSharedPref(withView));
    }
}
