/*
 * Lists fixed name/URI pairs followed by the rows of a cursor. Each row shows a name and a radio
 * image that is on when the row's URI equals the current one. getView maps positions below the
 * fixed count to the arrays and the rest to cursor rows. Both paths end in configureView, which
 * also stores the URI as the row's tag.
 */
package com.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pripla.gemagenda.R;

public class ListCursorAdapter extends BaseAdapter {
	Context mContext;
	Cursor mCursor;
	String current;
	int textColumn;
	int uriColumn;
	int idColumn;
	String[] fixed;
	String[] uris;
	
	ListCursorAdapter (Context c, Cursor cursor, String current, int textColumn, int uriColumn,
			int idColumn, String[] fixed, String[] uris) {
		mCursor = cursor;
		mContext = c;
		this.current = current;
		this.textColumn = textColumn;
		this.uriColumn = uriColumn;
		this.idColumn = idColumn;
		this.fixed = fixed;
		this.uris = uris;
	}
	@Override
	public int getCount() {
		// Example: two fixed entries and five cursor rows give 7 rows, and position 3 is cursor
		// row 1.
		int count = getFixedLength();
		return mCursor.getCount() + count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	  public View newView(Context context, Cursor cursor, ViewGroup parent) {
		  View v = LayoutInflater.from(context).inflate(R.layout.string_list_item, parent, false);
		  return v;
	    }
	  public View getCursorView(int position, View convertView, ViewGroup parent) {
		  View v;
		   // Positions come from getView already shifted past the fixed entries.
		   if (!mCursor.moveToPosition(position)) {
	            throw new IllegalStateException("couldn't move cursor to position " + position);
	        }
	        if (convertView == null) {
	            v = newView(mContext, mCursor, parent);
	        } else {
	            v = convertView;
	        }
	        bindView(v, mContext, mCursor);
	        return v;
	    }
	  private int getFixedLength() {
			// Fixed entries are used only when both arrays exist and have the same length;
			// otherwise no fixed entries are shown.
			int count = 0;
			if (fixed != null) {
				if ((uris != null) && (uris.length == fixed.length)) {
					count = fixed.length;
				}
			}
			return count;
	  }
	  public View getView(int position, View convertView, ViewGroup parent) {
		  int count = getFixedLength();
		  View v;
		  if (position >= count) {
			  v =  getCursorView(position - count, convertView, parent);
		  } else {
			  // Fixed rows always get a newly inflated view and ignore convertView.
			  v = newView(mContext, null, null);
			  configureView(v, fixed[position], uris[position]);
		  }
		  return v;
	    }
	  public void bindView(View view, Context context, Cursor cursor) {
		    String name = cursor.getString(textColumn);
		    String uri = cursor.getString(uriColumn);
		    long id = cursor.getLong(idColumn);
		    Uri currentUri = Uri.parse(uri);
		    // The row's URI is the URI column value with the row id appended as a last path
		    // segment.
		    uri = ContentUris.withAppendedId(currentUri, id).toString();
		    configureView(view, name, uri);
		}
	  private void configureView(View view, String name, String uri) {
		  // The tag holds the row's URI so that code handling the row can read which item it
		  // stands for.
		  view.setTag(uri);
		  setText(view, R.id.name, name);
		 
		  ImageView sel = (ImageView)view.findViewById(R.id.radio);
		  sel.setImageResource(equalURI(uri) ? R.drawable.radio_on : R.drawable.radio_off);
	  }
	  private boolean equalURI(String uri) {
		  // Two null URIs count as equal, so a fixed entry with a null URI is marked when current
		  // is null; otherwise a null current marks nothing.
		  return (current == null) && (uri == null) ? true : (current == null) ? false : current.equals(uri);
	  }
	  private void setText(View v, int id, String str) {
			TextView t = (TextView) v.findViewById(id);
			  if (t != null) {
				  t.setText(str);
			  }
	  }
	/**
	 * Redraws so that the radio images follow the new URI.
	 */
	public void setCurrent(String current) {
		this.current = current;
		notifyDataSetChanged();
		
	}


}
