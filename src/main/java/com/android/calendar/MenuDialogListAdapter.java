/*
 * Renders MenuItem rows, each a text resource and an icon resource, in the toolbar text colour
 * over the menu item background. getView reuses a recycled row only when its tag is a MenuItem and
 * otherwise inflates a new one. Each row is tagged with its item, and an icon of -1 hides the
 * image while keeping its space.
 */
package com.android.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.List;

public class MenuDialogListAdapter extends ArrayAdapter<MenuDialogListAdapter.MenuItem> {
   
    int textColour;
    LayoutInflater mInflater;
    
    /**
     * Holds resource ids, not strings or drawables; they are resolved only when a row is bound.
     */
    public static class MenuItem {
        int text;
        int icon;
        public MenuItem(int text, int icon) {
            this.text = text;
            this.icon = icon;
        }
    }

    public MenuDialogListAdapter(Context context, int textViewResourceId, List<MenuItem> objects) {
        // getView is overridden, so the view resource id given to ArrayAdapter is not used to
        // build rows.
        super(context, textViewResourceId, objects);
        textColour = context.getResources().getColor(R.color.toolbar_text);
        mInflater = LayoutInflater.from(context);
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        MenuItem f = getItem(position);
 
        if (convertView != null) {
            Object o = convertView.getTag();
            // Only a view tagged by this adapter is trusted to have the menu item layout.
            if (o instanceof MenuItem) {
                view = convertView;
            }
        } 
        if (view == null) {
            view = mInflater.inflate(R.layout.menu_dialog_item, null);
        }
        if (view != null) {
            view.setTag(f);
            
            LinearLayout parentview = (LinearLayout)view;
            parentview.setBackgroundResource(R.drawable.toolbar_menuitem_background);
            setText(parentview, R.id.textView, f.text);
            setImage(parentview, R.id.imageView, f.icon);
            
        }
        return view;
        
    }

    private void setText(LinearLayout parent, int id, int tres) {
        TextView t = (TextView)parent.findViewById(id);
        if (t != null) {
            t.setText(tres);
            t.setTextColor(textColour);
        }
    }

    private void setImage(LinearLayout parent, int id, int res)  {
         ImageView v = (ImageView)parent.findViewById(id);
         if (v != null) {
             // INVISIBLE rather than GONE keeps the icon's space, so the text lines up with rows
             // that have icons.
             if (res == -1) {
                v.setImageResource(R.drawable.ico_file);
                v.setVisibility(View.INVISIBLE);
             } else {
                // An icon of 0, given to rows beyond the icons array, sets no image. A recycled
                // row hidden for -1 shows again.
                v.setImageResource(res);
                v.setVisibility(View.VISIBLE);
             }
         }
              
     }
     
      
      
}
