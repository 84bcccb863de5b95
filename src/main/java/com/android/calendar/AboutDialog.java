/*
 * Builds an alert dialog that shows the app's name as its title and the installed version name,
 * read from the package manager, as its message.
 */
package com.android.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pripla.gemagenda.R;

/**
 * Shows the app's name and version.
 */
public class AboutDialog extends DialogFragment {

    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getActivity();
        String version;
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package manager cannot find this app's own package, so the message shows "?" as
            // the version.
            version = "?";
        }
        // A null listener is enough because the OK button dismisses the dialog.
        return new AlertDialog.Builder(c).setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
