/*
 * Checks that an AsyncLocationListener reports each run's own first fix through its callback. The
 * test starts the listener, feeds a simulated GPS fix into the shadow LocationManager, stops it,
 * then does the same again with a worse fix. Each callback is kept as a string in got, in the
 * order it arrives.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The location look-up behind the event editor's locate button. */
@RunWith(RobolectricTestRunner.class)
public class AsyncLocationListenerTest {
    private final List<String> got = new ArrayList<String>();

    /**
     * Hands one GPS fix of the given accuracy to the shadow location manager, then idles the main
     * looper so the listener's callback runs before the test goes on.
     */
    private void fix(Activity a, float accuracy) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setAccuracy(accuracy);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener started again reports the new run's first fix, though the last run had a better one. */
    @Test
    public void aSecondRunReportsItsOwnFix() {
        // Fine location is granted through the shadow application before the listener is built or
        // started.
        AppHost.allow(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity a = AppHost.host();
        AsyncLocationListener l = new AsyncLocationListener(a, 0, new AsyncLocationListener.callback() {
            @Override
            public void giveLocation(int value, double x, double y, double accuracy) {
                got.add("" + accuracy);
            }

            @Override
            public void sendError(int value, int e) {
                got.add("error " + e);
            }
        });
        l.start();
        fix(a, 10);
        l.stop();
        l.start();
        fix(a, 50);
        l.stop();
        // Accuracies arrive as doubles, so 10 and 50 print as 10.0 and 50.0; any sendError call
        // would add an "error" entry and break the match.
        assertEquals("[10.0, 50.0]", got.toString());
    }
}
