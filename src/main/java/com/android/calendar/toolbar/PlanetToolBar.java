package com.android.calendar.toolbar;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.MenuDialog;
import com.pripla.gemagenda.R;

/**
 * The app's bar of icon and text buttons (it sits at the bottom of the screen). A press on a button
 * reports the button's id to the ItemListener. A button given a menu by addButtonMenu opens it
 * instead, as a MenuDialog at the button's x just above the bar, and the chosen item's id is
 * reported the same way.
 */
public class PlanetToolBar extends LinearLayout implements View.OnClickListener, MenuDialog.Listener {

    public interface ItemListener {
        void itemClicked(int id);
    }

    private ItemListener mListener;
    private FragmentManager mFragmentManager;
    // Per button id: {texts, icons, ids} of its menu.
    private final SparseArray<int[][]> mMenus = new SparseArray<int[][]>();

    public PlanetToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The bar lays its buttons out in one row.
        setBackgroundColor(getResources().getColor(R.color.toolbar_menu_background));
    }

    /** The arrays match by index; a text of -1 gives an icon-only button. */
    public void setButtons(int[] texts, int[] icons, int[] ids) {
        // Replaces all buttons. Menus given by addButtonMenu stay, keyed by button id.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The loop runs over ids, so texts and icons must be at least as long.
        for (int i = 0; i < ids.length; i++) {
            // Inflated unattached and then added, so the bar's own layout parameters apply.
            View b = inflater.inflate(R.layout.toolbar_button, this, false);
            // The view id is the button id, which findViewById and the menu lookup in onClick rely
            // on.
            b.setId(ids[i]);
            ((ImageView) b.findViewById(R.id.imageView)).setImageResource(icons[i]);
            if (texts[i] == -1) b.findViewById(R.id.textView).setVisibility(GONE);
            else ((TextView) b.findViewById(R.id.textView)).setText(texts[i]);
            b.setOnClickListener(this);
            addView(b);
        }
    }

    /** The menus open with fm. */
    public void setItemListener(ItemListener l, FragmentManager fm) {
        mListener = l;
        mFragmentManager = fm;
    }

    /** Gives button buttonId a menu; the arrays are those MenuDialog takes. */
    public void addButtonMenu(int buttonId, int[] texts, int[] icons, int[] ids) {
        // A second call for the same button replaces its menu.
        mMenus.put(buttonId, new int[][] {texts, icons, ids});
    }

    public void setButtonText(int buttonId, int textRes) {
        // The button must exist; there is no check for a missing one.
        TextView t = (TextView) findViewById(buttonId).findViewById(R.id.textView);
        t.setText(textRes);
        // Shows the text even on a button created icon-only.
        t.setVisibility(VISIBLE);
    }

    /** The button's view, or null when there is no such button. */
    public View getButton(int buttonId) {
        return findViewById(buttonId);
    }

    @Override
    public void onClick(View v) {
        // A button with a menu never reports its own id; only the chosen item's id is reported.
        int[][] menu = mMenus.get(v.getId());
        if (menu == null) {
            itemSelected(v.getId());
        } else {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // x is the button's left edge on screen. setItemListener must have supplied the
            // FragmentManager before a menu can open.
            MenuDialog.newInstance(menu[0], menu[1], menu[2], this, location[0], getHeight())
                    .show(mFragmentManager, "toolbarMenu");
        }
    }

    @Override
    public void itemSelected(int id) {
        // With no listener set, presses are dropped.
        if (mListener != null) mListener.itemClicked(id);
    }
}
