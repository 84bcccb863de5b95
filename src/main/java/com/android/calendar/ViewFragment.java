package com.android.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ViewSwitcher;

import com.android.calendar.CalendarController.EventInfo;
import com.android.calendar.CalendarController.EventType;
import com.android.calendar.CalendarController.ViewType;

/**
 * Base of the main-pane fragments AllInOneActivity makes in setMainPane, each hosting one view.
 * The shown time and time zone live in the arguments, so a fragment the system recreates shows
 * them again. The view gets the activity's EventLoader and scale, and the controller's events:
 * GO_TO moves it, EVENTS_CHANGED reloads it, 4096 sets its scale (once it is laid out) and 8192
 * runs an edit command (extraLong = menu id) on it.
 */
abstract class ViewFragment<V extends View> extends Fragment
        implements CalendarController.EventHandler, YearTimeSetter {
    private static final String KEY_TIME = "time";
    private static final String KEY_TIMEZONE = "timezone";

    CalendarController mController;
    EventLoader mEventLoader;
    String mTimeZone;
    /** The view, or the switcher holding two of them for the views that slide; null when none. */
    private View mView;
    private ViewSwitcher mSwitcher;

    ViewFragment() {
        // Arguments must exist before getTime and setTime read or write them. A fragment the
        // system recreates comes through this constructor.
        setArguments(new Bundle());
    }

    ViewFragment(long timeMillis, String timeZone) {
        this();
        getArguments().putLong(KEY_TIME, timeMillis);
        getArguments().putString(KEY_TIMEZONE, timeZone);
    }

    /** Builds a view showing time: for the views that slide, each of the two in the switcher. */
    abstract V createView(Activity a, long time, int scale);

    /** Whether the view slides to other days, weeks...: two of them in a switcher. */
    boolean slides() {
        return false;
    }

    /** Moves the shown view to t. */
    abstract void goTo(Time t);

    /** Loads the shown view's events (and to-dos) again. */
    abstract void reload();

    abstract void giveSeek(long percent);

    void handleMenu(long id) {
    }

    /** Stops what a view runs in the background. */
    void cleanup(V v) {
    }

    /** Starts the first load of a new view: by default a reload. */
    void start() {
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        final AllInOneActivity a = (AllInOneActivity) getActivity();
        mController = CalendarController.getInstance(a);
        mEventLoader = a.getEventLoader();
        // Without a stored zone (the no-argument constructor), the home zone is used.
        mTimeZone = getArguments().getString(KEY_TIMEZONE, Utils.getTimeZone(a, null));
        final long time = getTime();
        // The scale is read once and shared by both views of a switcher.
        final int scale = a.getScale();
        if (slides()) {
            // The factory makes both views at once, as the views' own swipes expect.
            mView = mSwitcher = new ViewSwitcher(a);
            mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {
                    return createView(a, time, scale);
                }
            });
        } else {
            mView = createView(a, time, scale);
        }
        // Once laid out, the shown view takes the keys, and the stored scale the month and year
        // grids cannot take when made (they announce 1x instead): given as the bar gives it.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        a.getWindow().getDecorView().getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        // The view may already be gone (onDestroyView) before the first layout
                        // arrives.
                        if (view() != null) {
                            view().requestFocus();
                            mController.sendEvent(ViewFragment.this, 4096L, null, null, -1,
                                    ViewType.CURRENT, scale, null, null);
                        }
                    }
                });
        // start runs only after mView is set, since reload implementations reach the view through
        // view().
        start();
        return mView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDestroyView() {
        super.onDestroyView();
        if (mSwitcher != null) {
            // Both children of the switcher are cleaned, not only the shown one.
            for (int i = 0; i < mSwitcher.getChildCount(); i++) {
                cleanup((V) mSwitcher.getChildAt(i));
            }
        } else {
            cleanup(view());
        }
        // From here view() returns null, which handleEvent and eventsChanged check.
        mView = mSwitcher = null;
    }

    /** The switcher of the views that slide, which they take to slide themselves. */
    ViewSwitcher getSwitcher() {
        return mSwitcher;
    }

    /** The view shown now, null before the view is made or after it is gone. */
    @SuppressWarnings("unchecked")
    V view() {
        return (V) (mSwitcher != null ? mSwitcher.getCurrentView() : mView);
    }

    /** Cleans up the shown view and slides to the other one, forward or back; returns it. */
    V slide(boolean forward) {
        // Valid only when slides() is true; otherwise mSwitcher is null. The outgoing view is
        // cleaned before it leaves.
        cleanup(view());
        WeekView.animate(mSwitcher, forward);
        mSwitcher.showNext();
        view().requestFocus();
        return view();
    }

    long getTime() {
        // Without a stored time, the controller's current time is used.
        return getArguments().getLong(KEY_TIME, mController.getTime());
    }

    /** Keeps the time the view has moved to. */
    @Override
    public void setTime(long time) {
        getArguments().putLong(KEY_TIME, time);
    }

    @Override
    public long getSupportedEventTypes() {
        // EVENTS_CHANGED is not listed here because it arrives through eventsChanged.
        return EventType.GO_TO | 4096L | 8192L;
    }

    @Override
    public void handleEvent(EventInfo event) {
        View v = view();
        if (event.eventType == EventType.GO_TO) {
            // selectedTime is preferred; startTime is the fallback.
            Time t = event.selectedTime != null ? event.selectedTime : event.startTime;
            // The time is kept even without a view, so a view made later opens there.
            setTime(t.toMillis(true));
            if (v != null) {
                goTo(t);
            }
        } else if (event.eventType == 4096L) {
            // The month and year grids announce their scale while they are made, and cannot
            // take one before their first layout.
            if (v != null && v.isLaidOut()) {
                giveSeek(event.extraLong);
            }
        } else if (event.eventType == 8192L && v != null) {
            handleMenu(event.extraLong);
        }
    }

    @Override
    public void eventsChanged() {
        if (view() != null) {
            reload();
        }
    }
}
