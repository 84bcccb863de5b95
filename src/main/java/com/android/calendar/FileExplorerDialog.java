/*
 * A folder-browsing dialog: newInstance sets the start folder, filter and listener, and
 * onCreateView builds the list and fills it through loadItems. Tapping a folder replaces dir and
 * refills the same adapter in place, while tapping a file hands it to the listener and dismisses.
 * Only dir and filter go into the saved-state bundle, so after the fragment is recreated mListener
 * is null and a pick just closes the dialog. loadItems uses adapter and title, so it can only run
 * once onCreateView has set them.
 */
package com.android.calendar;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Browses folders, starting at a given folder (external storage when null), and reports the file
 * the user picks. Folders come first, then files, by name; the first row ".." goes up a folder. A
 * filter (a file name ending such as ".ics", any case; null for all) limits the files shown.
 */
public class FileExplorerDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle keys under which onSaveInstanceState stores dir's path and the filter, read back in
     * onCreate.
     */
    protected static final String KEY_DIR = "dir";
    protected static final String KEY_FILTER = "filter";

    public interface Listener {
        /** A file, not a folder, was chosen; the dialog then closes. */
        void itemSelected(File f);

        /** A button (R.id.cancel) was pressed; the dialog then closes. */
        void buttonClicked(int id);
    }

    Listener mListener;
    File dir;
    String filter;
    TextView title;
    ArrayAdapter<MyFile> adapter;

    /**
     * The framework recreates the fragment through this empty constructor, so only what onCreate
     * reads back from the bundle is restored.
     */
    public FileExplorerDialog() {
    }

    public static FileExplorerDialog newInstance(String startDir, String filter, Listener l) {
        FileExplorerDialog d = new FileExplorerDialog();
        d.dir = startDir == null ? Environment.getExternalStorageDirectory() : new File(startDir);
        d.filter = filter;
        d.mListener = l;
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the bundle is null and the fields set by newInstance stay as they are.
        if (savedInstanceState != null) {
            dir = new File(savedInstanceState.getString(KEY_DIR));
            filter = savedInstanceState.getString(KEY_FILTER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DIR, dir.getPath());
        outState.putString(KEY_FILTER, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog's own title bar is dropped; the layout's R.id.title shows the current path
        // instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.file_explorer_dialog, container, false);
        title = (TextView) view.findViewById(R.id.title);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        // Resource 0 is passed because getView inflates rows itself; a recycled convertView is
        // reused with only its text and icon reset.
        adapter = new ArrayAdapter<MyFile>(getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.menu_dialog_item, parent, false);
                MyFile f = getItem(position);
                ((TextView) row.findViewById(R.id.textView)).setText(f.getName());
                ((ImageView) row.findViewById(R.id.imageView))
                        .setImageResource(f.isDirectory() ? R.drawable.ico_folder : R.drawable.ico_file);
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.files);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        loadItems();
        return view;
    }

    private void loadItems() {
        ArrayList<MyFile> items = new ArrayList<MyFile>();
        // listFiles returns null when dir cannot be listed, and the list then holds only the ".."
        // row, if there is one.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Folders always pass so the user can go down into them; with filter ".ICS",
                // "Trip.ics" is kept because both sides are lowercased.
                if (f.isDirectory() || filter == null || f.getName().toLowerCase().endsWith(filter.toLowerCase())) {
                    items.add(new MyFile(f));
                }
            }
        }
        Collections.sort(items, new Comparator<MyFile>() {
            @Override
            public int compare(MyFile a, MyFile b) {
                // Folders sort before files, so folder "b" comes before file "a.ics"; within each
                // group names compare ignoring case.
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Added after sorting so ".." stays first; at the root getParentFile is null and no row is
        // added.
        if (dir.getParentFile() != null) items.add(0, new MyFile(dir.getParentFile(), ".."));
        adapter.clear();
        adapter.addAll(items);
        title.setText(dir.getPath());
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        MyFile f = adapter.getItem(position);
        // A ".." row whose file is a folder lands here too, so going up is handled as entering the
        // parent.
        if (f.isDirectory()) {
            dir = f.getFile();
            loadItems();
        } else {
            if (mListener != null) mListener.itemSelected(f.getFile());
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only R.id.cancel has this listener, so the id passed on is always that button's.
        if (mListener != null) mListener.buttonClicked(v.getId());
        dismiss();
    }
}
