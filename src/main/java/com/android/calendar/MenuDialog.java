/*
 * Shows a small popup menu of icon-and-text rows from resource id arrays and reports the id paired
 * with the tapped row to a Listener. init stores the arrays and position; onCreate restores them
 * after recreation, then measures the labels to fix the window width. onCreateView fills the list
 * through MenuDialogListAdapter, and onStart sizes and places the window from width, xposition and
 * valignment. A valignment of -1 centres the menu vertically; any other value anchors it to the
 * bottom at that offset.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.calendar.planet.BitmapLoader;
import com.pripla.gemagenda.R;

import java.util.ArrayList;

public class MenuDialog extends DialogFragment 
implements View.OnClickListener, 
           AdapterView.OnItemClickListener {


    protected static final String KEY_TEXT_ID = "text_id";
    protected static final String KEY_ID_ID = "id_id";
    protected static final String KEY_ICON_ID = "icon_id";
    protected static final String KEY_VALIGNMENT = "valign_id";
    protected static final String KEY_XPOS = "xpos_id";
    
    private static final String TAG = "FileExplorerDialog";
    Listener mListener;
    
    ListView listView;
    /**
     * text, icons and ids are parallel per row: label string resource, drawable resource, and the
     * id returned on a tap.
     */
    int[] text;
    int[] icons;
    int[] ids;
    int xposition;
    /**
     * -1 means vertically centred; any other value is the y offset used with bottom gravity in
     * onStart.
     */
    int valignment;
    Paint textPaint;
    /**
     * Pixel width computed by measureText and applied to the window in onStart.
     */
    int width;
    
    public interface Listener  {
        void itemSelected(int id);
    }
    
    public MenuDialog() {
       // Empty constructor is required for DialogFragment
       // Make sure not to add arguments to the constructor
       // Use `newInstance` instead as shown below
    }

    public static MenuDialog newInstance(int[] text, int[] icons, int[] ids, Listener ls, int xpos, int alignment) {
        MenuDialog frag = new MenuDialog();
        frag.init(text, icons, ids, ls, xpos, alignment);
        return frag;
    }

    public void init(int[] text, int[] icons, int[] ids, Listener l, int xpos, int valignment) {
        mListener = l;
        this.text = text;
        this.icons = icons;
        this.ids = ids;
        this.valignment = valignment;
        xposition = xpos;
    }

    /**
     * The width is the widest label at 14sp in the app typeface, plus 40dp of padding, plus the
     * width of the first icon's bitmap. For example, a widest label of 200px, padding of 80px at
     * density 2 and a 48px icon give 328px. icons must have at least one entry.
     */
    private void measureText() {
        Resources r = getContext().getResources();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, r.getDisplayMetrics());
        int padding = getPixels(getContext(), 40);
        textPaint.setTextSize(size);
        textPaint.setTypeface(CalendarApplication.getTypeface());
        // With an empty text array max stays -1, so the width is just padding plus icon minus one.
        int max = -1;
        for (int i =0; i < text.length; i++){
            int tw = (int)textPaint.measureText(r.getString(text[i]));
            if (tw > max) {
                max = tw;
            }
        }
        Bitmap b = BitmapLoader.getBitmapFromResource(icons[0]);
        width = max + padding + b.getWidth();
        Log("Max text was " + max + " width is " + width);
        
    }

    private void Log(String message) {
        Logger.LogMessage(Logger.INFO1, message);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.app.Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (savedInstanceState != null) {
            text = savedInstanceState.getIntArray(KEY_TEXT_ID);
            icons = savedInstanceState.getIntArray(KEY_ICON_ID);
            ids = savedInstanceState.getIntArray(KEY_ID_ID);
            valignment = savedInstanceState.getInt(KEY_VALIGNMENT);
            xposition = savedInstanceState.getInt(KEY_XPOS);
        }
        
        // The Paint must exist before measureText, and measuring after the restore means restored
        // labels are measured.
        textPaint = new Paint();
        measureText();
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(KEY_TEXT_ID, text);
        outState.putIntArray(KEY_ICON_ID, icons);
        outState.putIntArray(KEY_ID_ID, ids);
        outState.putInt(KEY_VALIGNMENT, valignment);
        outState.putInt(KEY_XPOS, xposition);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView: ");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        View view = inflater.inflate(R.layout.menu_dialog, null);
        LinearLayout parent = (LinearLayout )view;
        listView = (ListView)parent.findViewById(R.id.items);
        loadItems();
        return view;
    }
    
    private void setClickListener(LinearLayout parent, int id) {
        View v = parent.findViewById(id);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        dismiss();
    }
  
    MenuDialogListAdapter listAdapter;

    private void loadItems()  {
        
        ArrayList<MenuDialogListAdapter.MenuItem> ilist = new ArrayList<MenuDialogListAdapter.MenuItem>();
        
        // Rows follow text; a row beyond the end of icons gets icon 0.
        for (int i = 0; i < text.length; i++) {
            int icon = 0;
            if (i < icons.length) {
                icon = icons[i];
            }
            ilist.add(new MenuDialogListAdapter.MenuItem(text[i], icon));
        }
        listAdapter = new MenuDialogListAdapter(getContext(), 0, ilist);
        listView.setAdapter(listAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(getContext().getResources().getColor(R.color.toolbar_menu_background));
        // For a bottom-anchored menu the list is scrolled to its last row.
        if (valignment != -1) {
            listView.setSelection(ilist.size()-1);
        }
    }
    


    public int getPixels(Context c, int dp) {
        Resources r = c.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

  
    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        try {
            // A position outside ids, or a tid that is not a resource id, throws before the
            // listener runs; the catch logs it and the dialog stays open.
            int tid = ids[position];
            Log.d("XXX" ,"onItemClick " + getResources().getResourceName(tid));
            if (mListener != null) {
                mListener.itemSelected(tid);
            }
            dismiss();
        } catch (Exception e) {
            Log.d("XXX" ,"onItemClick threw " + e);
        }
    }
        
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AllInOneActivity) {
            Log.d("XXX","onAttach " + activity);
        }
    }

    
    
    @Override
    public void onStart() {
        super.onStart();
        
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Width comes from measureText in pixels and height wraps the list.
            dialog.getWindow().setLayout(width, height);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

            if (valignment == -1) {
                // x is measured from the left edge in both cases; y is only set when
                // bottom-anchored, where it is the distance from the bottom.
                wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                wmlp.x = xposition;
            } else {
                wmlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                wmlp.x = xposition;
                wmlp.y = valignment;
            }
            // A transparent window background leaves only the list's own background colour
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
     
        
    }
    
    
}
