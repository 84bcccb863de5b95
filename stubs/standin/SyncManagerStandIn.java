/*
 * Stand-in for host programs: the device's sync manager and the sync adapter app that syncs the
 * calendars. A plain Robolectric shadow of ContentResolver's sync calls (registered for every
 * test and the start in robolectric.properties); Robolectric's own ContentResolver shadow keeps
 * the rest. A requested sync is active until the main looper next runs; then it is done, and the
 * status listeners are told. Nothing is synced: there is no server behind it.
 */
package standin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(ContentResolver.class)
public class SyncManagerStandIn extends ShadowContentResolver {
    /** The listeners, each its own handle, with the mask of the changes it asked for. */
    private static final Map<SyncStatusObserver, Integer> sListeners =
            new HashMap<SyncStatusObserver, Integer>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        new Handler(Looper.getMainLooper()).post(() -> {
            getStatus(account, authority).syncRequests = 0;
            for (Map.Entry<SyncStatusObserver, Integer> l : new ArrayList<>(sListeners.entrySet())) {
                // Only listeners for active-state changes are told here. The real ContentResolver
                // also reports pending changes.
                if ((l.getValue() & ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE) != 0) {
                    l.getKey().onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
                }
            }
        });
    }

    /** A requested sync starts at once: none waits. */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        sListeners.put(callback, mask);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        sListeners.remove(handle);
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sListeners.clear();
    }
}
