package com.android.calendar;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hands out the optional extensions of the app. None ship with it, so the menu extensions add
 * nothing and handle nothing.
 */
public class ExtensionsFactory {

    /**
     * One shared instance, handed out on every call.
     */
    private static final AllInOneMenuExtensionsInterface sMenuExtensions =
            new AllInOneMenuExtensionsInterface() {
                @Override
                public Integer getExtensionMenuResource(Menu menu) {
                    // null: there is no menu resource to add.
                    return null;
                }

                @Override
                public boolean handleItemSelected(MenuItem item, Context context) {
                    // false: the item is not handled here.
                    return false;
                }
            };

    /** Called at app start with the app's assets; no extension is configured there. */
    public static void init(AssetManager assetManager) {
    }

    public static AllInOneMenuExtensionsInterface getAllInOneMenuExtensions() {
        return sMenuExtensions;
    }
}
