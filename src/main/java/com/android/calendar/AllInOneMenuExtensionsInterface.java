package com.android.calendar;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Extra menu entries that can be added to the main activity's menu.
 */
public interface AllInOneMenuExtensionsInterface {

    /** The menu resource to inflate as well, or null for none. */
    Integer getExtensionMenuResource(Menu menu);

    /** True when the item was handled. item may be null (toolbar buttons without a menu item). */
    boolean handleItemSelected(MenuItem item, Context context);
}
