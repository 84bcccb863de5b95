/*
 * Shows cursor rows, plus fixed entries, in a titled list dialog where tapping a row highlights it
 * and previews its sound, and Select or Enter reports the chosen position and uri to a Listener.
 * newInstance hands everything to init, which only stores it in fields; onCreateView inflates the
 * layout and loadItems builds a ListCursorAdapter over the cursor. onItemClick updates the shared
 * selectedUri and selectedPos, which onClick and onKey later deliver. onStart attaches the key
 * handler, and onPause stops any preview still playing.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.alerts.AlertService;
import com.pripla.gemagenda.R;

public class ListCursorDialog extends DialogFragment 
implements View.OnClickListener, 
           AdapterView.OnItemClickListener, DialogInterface.OnKeyListener {


    protected static final String KEY_TITLE = "title";
    protected static final String KEY_ITEMS = "items";
    ListCursorAdapter listAdapter;
    String title;
    private static final String TAG = "AGENDAGEM";
    Listener mListener;
    Cursor mCursor;
    /**
     * Cursor column indexes that are passed unchanged to ListCursorAdapter.
     */
    int uriColumn;
    int textColumn;
    /**
     * Starts as the caller's current uri and is replaced on each row tap; the adapter uses it to
     * mark the highlighted row.
     */
    String selectedUri;
    /**
     * Stays 0 until a row is tapped, so confirming straight away reports position 0 with the
     * initial uri.
     */
    int selectedPos;
    ListView itemList;
    String[] fixed;
    String[] uris;
    int idColumn;
    
    
    public interface Listener  {
        void itemSelected(int item, String uri);
    }
    
    public ListCursorDialog() {
       // Empty constructor is required for DialogFragment
       // Make sure not to add arguments to the constructor
       // Use `newInstance` instead as shown below
    }

    /**
     * Arguments go into fields rather than an arguments Bundle, so they are not rebuilt when the
     * fragment is recreated.
     */
    public static ListCursorDialog newInstance(String title, Cursor c, 
                        Listener l, String selecteduri, int textColumn, int uriColumn, 
                        long idColumn,
                        String[] f, String[] uris) {
        ListCursorDialog frag = new ListCursorDialog();
        frag.init(title, c, l, selecteduri, textColumn, uriColumn, idColumn, f, uris);
        return frag;
    }

    public void init(String title, Cursor c, Listener l, String selectedUri, 
                    int textColumn,
                    int uriColumn, long idColumn, String[] f, String[] uris) {
        mListener = l;
        fixed = f;
        this.uris = uris;
        mCursor = c;
        this.uriColumn = uriColumn;
        this.textColumn = textColumn;
        // The long is narrowed to int, dropping any high bits.
        this.idColumn = (int) idColumn;
        this.title = title;
        this.selectedUri = selectedUri;
    }

    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.app.Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only the title is read back; the cursor, columns, listener and selection exist only
        // through init.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(KEY_TITLE);

        }
 
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
    }
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.LogMessage(Logger.DEBUG,"onCreateView: ");
        // Must run before the dialog's content is set, which happens after this method returns the
        // view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        
        View view = inflater.inflate(R.layout.string_cursor_list, null);
        LinearLayout parent = (LinearLayout )view;
        
        itemList = (ListView)parent.findViewById(R.id.strings);
        
        TextView tiv = (TextView)parent.findViewById(R.id.title);
        tiv.setText(title);

        // Both buttons route to onClick; an id missing from the layout is skipped by
        // setClickListener.
        setClickListener(parent, R.id.cancel);
        setClickListener(parent, R.id.select);
      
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
        // Cancel and Select both dismiss, but only Select reports the current selection.
        if (v.getId() == R.id.select) { 
            if (mListener != null) {
                mListener.itemSelected(selectedPos, selectedUri);
            }
        }
        dismiss();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview so its sound does not carry on after the dialog leaves the foreground.
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /**
     * Depends on itemList, so it may only run after onCreateView has found the ListView.
     */
    private void loadItems()  {
        
        listAdapter = new ListCursorAdapter(getContext(), mCursor, selectedUri, 
                        textColumn, uriColumn, idColumn, fixed, uris);

        itemList.setAdapter(listAdapter);
        itemList.setOnItemClickListener(this);
    
    }
  
    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        // Relies on the adapter having tagged each row view with its uri string; a null tag plays
        // nothing.
        String uri = (String)v.getTag();
        selectedUri = uri;
        selectedPos = position;
        // Tells the adapter which uri to highlight.
        listAdapter.setCurrent(selectedUri);
        playRingtone(selectedUri);
    }
        
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AllInOneActivity) {
            Log.d("XXX","onAttach " + activity + " ");
        }
    }
    
    AlertService.TimedMedia ringtone;

    /**
     * A null uri does nothing. The previous preview is stopped only once a new player has been
     * created, so an unplayable row leaves the earlier sound running.
     */
    private void playRingtone(String uri) {

        if (uri != null) {
            Uri tone = Uri.parse(uri);
            // MediaPlayer.create returns null when the uri cannot be played; such a row plays
            // nothing.
            MediaPlayer mp = MediaPlayer.create(getContext(), tone);
            if (mp == null) {
                return;
            }
            mp.setLooping(false);
            if (ringtone != null) {
                ringtone.stop();
            }
            // Wraps the player with 1500 and a null third argument, then starts it; the field
            // keeps it so onPause and the next tap can stop it.
            ringtone = new AlertService.TimedMedia(mp, 1500, null);
            ringtone.go();
        }
    }
   
    // Used so we can catch the navigation keys and not allow them to be seen by
    // any window underneath the dialog.
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        
        Logger.LogMessage(Logger.INFO1, "Dialog onKey " + keyCode + " " + event.getAction());
    
        // Back and Escape act on key up while Enter acts on key down, so each press dismisses or
        // confirms once rather than for both halves of the key event.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: 
            case KeyEvent.KEYCODE_ESCAPE:  {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }   
                break;
            }
            case KeyEvent.KEYCODE_ENTER: {
                // select the current ring
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mListener != null) {
                        mListener.itemSelected(selectedPos, selectedUri);
                    }
                    dismiss();
                }
                break;
            }
            
            
            default: return false;  // allows other system keys to work (like vol up/down)
        }
        
        // Request we don't propagate the event to anyone else; since otherwise the
        // event could get passed on to other components underneath the dialog.
        return true;
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // The key listener is set here because the Dialog exists by onStart.
        d.setOnKeyListener(this);
    
    }
    
    
    
}
