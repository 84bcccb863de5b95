package com.android.calendar.init;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.CalendarController;

/**
 * Hosts SelectUsageView in AllInOneActivity's settingHolder: the first-run terms and setup (view 7,
 * setup mode) or the guide (view 10). The view reports its results to the listener; the fragment
 * takes no controller events.
 */
public class SelectUsageFragment extends Fragment implements CalendarController.EventHandler {
    private SelectUsageView.Listener mListener;
    /**
     * Read only in onCreateView. setMode and setListener must come before the view is created, or
     * they reach only the next view.
     */
    private boolean mSetupMode = true;
    private SelectUsageView mView;

    public SelectUsageFragment() {
    }

    public void setListener(SelectUsageView.Listener listener) {
        mListener = listener;
    }

    /** true (the default) for the first-run setup, false for the guide. */
    public void setMode(boolean setupMode) {
        mSetupMode = setupMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // A new view each time the view is created, so the mode and listener in effect at that
        // moment apply.
        mView = new SelectUsageView(getActivity(), mSetupMode);
        mView.setListener(mListener);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mView != null) {
            // Cleaned up and the reference released, so a second onDestroyView without a new view
            // does nothing.
            mView.cleanUp();
            mView = null;
        }
    }

    @Override
    public long getSupportedEventTypes() {
        // No controller event types, so handleEvent and eventsChanged are empty.
        return 0;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
    }

    @Override
    public void eventsChanged() {
    }
}
