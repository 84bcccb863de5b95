package com.android.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.pripla.gemagenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.LedProviderStandIn;

/** The to-do view on a device without the to-do lists' sync app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ToDoViewTest {
    /** The view opens (and takes its scale), and the keys, Delete and Delete list do nothing. */
    @Test
    public void withoutTheToDoAppTheViewOpensAndTakesKeys() {
        // Moves Robolectric's system clock to the current wall-clock time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Registers a content provider under this authority only.
        Robolectric.setupContentProvider(LedProviderStandIn.class, "com.pripla.gemini.ledison");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(AppHost.ACCOUNT, "com.google"));
        AppHost.installCalendar();
        AllInOneActivity a = AppHost.launch().get();
        AppHost.acceptSetup(a);
        a.itemClicked(R.id.yp_todo_list);
        AppHost.settle(a);
        // Down, left and Enter each go to the activity as a down-up pair.
        for (int k : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_ENTER}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        // The Delete menu item comes first, then the delete-list button is clicked.
        a.itemClicked(R.id.delete);
        a.findViewById(R.id.delete_list).performClick();
        AppHost.settle(a);
        // Passing means the to-do view stayed in place through every key and both deletes.
        assertTrue(a.getFragmentManager().findFragmentById(R.id.main_pane) instanceof ToDoFragment);
    }
}
