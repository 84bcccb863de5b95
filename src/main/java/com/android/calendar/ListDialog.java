/*
 * Shows an array of objects as a titled list dialog and reports the tapped position and object to
 * a Listener, then closes. init stores the title, items, listener and preselected index;
 * onCreateView inflates the layout and loadItems copies the items into a ListAdapter. The title
 * and each item's text are saved and restored across recreation. If no listener was given,
 * onAttach takes the host activity when it implements Listener.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.util.ArrayList;

public class ListDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected static final String KEY_TITLE = "title";
    protected static final String KEY_ITEMS = "items";
    ListAdapter listAdapter;
    String title;
    private static final String TAG = "AGENDAGEM";
    Listener mListener;
    Object[] items;
    ListView itemList;
    /**
     * Index handed to ListAdapter when the list is built; taps never change it.
     */
    int selected;
    
    
    public interface Listener  {
        void itemSelected(int item, Object selectedItem);
    }
    
    public ListDialog() {
       // Empty constructor is required for DialogFragment
       // Make sure not to add arguments to the constructor
       // Use `newInstance` instead as shown below
    }

    public static ListDialog newInstance(String title, Object[] items, Listener l, int selected) {
        ListDialog frag = new ListDialog();
        frag.init(title, items, l, selected);
        return frag;
    }

    public void init(String title, Object[] items, Listener l, int selected) {
        mListener = l;
        this.items = items;
        this.title = title;
        this.selected = selected;
    }

    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.app.Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // After a restore the items are Strings, so the listener then receives the text rather
        // than the original object.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(KEY_TITLE);

            // Restores items as the String array of their texts that was saved.
            items = savedInstanceState.getStringArray(KEY_ITEMS);
        }
 
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
        // Saves each item's text, which is what the list shows; any Object[] can be saved.
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = items[i].toString();
        }
        outState.putStringArray(KEY_ITEMS, texts);
    }
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView: ");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        
        View view = inflater.inflate(R.layout.string_list, null);
        LinearLayout parent = (LinearLayout )view;
        
        itemList = (ListView)parent.findViewById(R.id.strings);
        
        TextView tiv = (TextView)parent.findViewById(R.id.title);
        tiv.setText(title);
      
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
  

    private void loadItems()  {
        
        ArrayList<Object> list = new ArrayList<Object>();
            
        // Rows are added in array order, so a list position indexes straight back into items.
        for (int i = 0; i < items.length; i++) {
            list.add(items[i]);
        }
        
        listAdapter = new ListAdapter(getContext(), list, selected);
        itemList.setAdapter(listAdapter);
        itemList.setOnItemClickListener(this);

    }
    

  
    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        
        Object it = items[position];
        Log.d(TAG, "Item " + position + " clicked " + it.toString());

        // With no listener the tap is only logged and the dialog stays open.
        if (mListener != null) {
            mListener.itemSelected(position, it);
            dismiss();
        }
    }

  
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener from init takes precedence; onAttach also runs when the fragment is
        // recreated, which is when the activity becomes the only source of a listener.
        if (mListener == null && activity instanceof Listener) {
            mListener = (Listener) activity;
        }
        if (activity instanceof AllInOneActivity) {
            Log.d("XXX","onAttach " + activity + " ");
        }
    }    
    
  
    
  
    

    
    
}
