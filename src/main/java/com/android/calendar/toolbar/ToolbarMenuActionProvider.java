package com.android.calendar.toolbar;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

/**
 * Gives an options-menu item (app:actionProviderClass in the menu xml) a submenu of the items set
 * by setItems; choosing one reaches the activity's onOptionsItemSelected with the item's id.
 */
public class ToolbarMenuActionProvider extends ActionProvider {

    private int[] mText;
    private int[] mIcons;
    private int[] mIds;

    public ToolbarMenuActionProvider(Context context) {
        super(context);
    }

    /** The arrays match by index; buttonId is the item this provider belongs to. */
    public void setItems(int buttonId, int[] text, int[] icons, int[] ids) {
        mText = text;
        mIcons = icons;
        mIds = ids;
    }

    @Override
    public View onCreateActionView() {
        // No view of its own: the item shows as usual and opens the submenu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        // Until setItems has supplied ids there is no submenu, so the item behaves as a plain menu
        // item.
        return mIds != null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu menu) {
        // The submenu may be prepared each time it opens, so it is cleared first; without this
        // every opening would add the items again.
        menu.clear();
        for (int i = 0; i < mIds.length; i++) {
            // The index is also the order, so items keep array order; text and icons must be at
            // least as long as ids.
            menu.add(Menu.NONE, mIds[i], i, mText[i]).setIcon(mIcons[i]);
        }
    }
}
