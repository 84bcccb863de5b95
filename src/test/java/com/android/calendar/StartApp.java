package com.android.calendar;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the app in its host (Robolectric) as a device's launcher does, prints what the screen
 * shows and saves a picture of it under target/. Not a test: surefire's patterns skip it.
 * <pre>
 *   mvn test -Dtest=StartApp                     first run: the setup screen
 *   mvn test -Dtest=StartApp -Dstart.accept=true accepts on the setup screen, then the app is
 *                                                started again and shows the stored start view
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The calendar id that the event below is added to.
        long calendar = AppHost.installDevice();
        long now = System.currentTimeMillis();
        // One to two hours from now, so the start view has a coming event to show.
        AppHost.addEvent(calendar, "Dentist", now + 3600000L, now + 7200000L, false);
        ActivityController<AllInOneActivity> c = AppHost.launch();
        if (Boolean.getBoolean("start.accept")) {
            AppHost.acceptSetup(c.get());
            // The first activity is torn down before the second launch, so the stored start view
            // is read on a fresh start.
            c.pause().stop().destroy();
            c = AppHost.launch();
        }
        System.out.println("=== The screen shows:\n" + AppHost.describe(c.get().getWindow().getDecorView()));
        // getShownDialogs also keeps dialogs that were shown and then dismissed, so only those
        // still showing are printed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("=== A dialog shows:\n" + AppHost.describe(d.getWindow().getDecorView()));
            }
        }
        // Relative to the working directory, which under mvn is the project's root.
        File png = new File("target/start-screen.png");
        AppHost.savePng(c.get(), png);
        System.out.println("=== Picture: " + png.getAbsolutePath());
    }
}
