/*
 * Holds the application singleton and lazily built typefaces, plus helpers that load and blur the
 * chosen background image and turn a picked image URI into a file path. onCreate stores the
 * instance first so the static asset helpers can reach it, then writes default preferences and the
 * version code and initialises the bitmap loader and extensions. The typeface getters cache their
 * results in static fields; the bold and italic forms are derived from the regular face loaded
 * from assets.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.calendar.init.BlurBitmap;
import com.android.calendar.planet.BitmapLoader;

public class CalendarApplication extends Application 
{
	private static ContextWrapper singleton;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// getAssetManagerHandle reads this, so static font loading cannot work until onCreate has
		// run.
		singleton = this;
		GeneralPreferences.setDefaultValues( this );
		Utils.setSharedPreference(this, "preferences_version", Utils.getVersionCode(this));
        BitmapLoader.init(getApplicationContext());
        ExtensionsFactory.init(getAssets());
    }

	private static Typeface ourTypeface = null;
	private static Typeface boldTypeface = null;
	private static Typeface boldItalicTypeface = null;
	private static Typeface italicTypeface = null;

	public static Typeface getTypeface()
	{
		// A failed load leaves the field null, so the next call tries the asset again.
		if ( ourTypeface == null )
			ourTypeface = getTypeface( "helvetican.ttf" );
		return ourTypeface;
	}

	public static Typeface getItalicTypeface()
	{
		if ( italicTypeface == null )
			italicTypeface =  Typeface.create( getTypeface(), Typeface.ITALIC );
		return italicTypeface;
	}

	public static Typeface getBoldItalicTypeface()
	{
		if ( boldItalicTypeface == null )
			boldItalicTypeface =  Typeface.create( getBoldTypeface(), Typeface.ITALIC );
		return boldItalicTypeface;
	}

	public static Typeface getBoldTypeface()
	{
		if ( boldTypeface == null )
			boldTypeface = Typeface.create( getTypeface(), Typeface.BOLD ) ;
		return boldTypeface;
	}

	/**
	 * Loads a font from the app assets; on failure it logs the exception and every top-level asset
	 * name, then returns null.
	 */
	public static Typeface getTypeface( String name)
	{
		Typeface t = null;
		try
		{
			AssetManager m = getAssetManagerHandle();
			t = Typeface.createFromAsset(m,name);
		} catch (Exception e)
		{
			Logger.LogMessage(Logger.INFO1, "Threw e " + e);
            try
            {
                AssetManager am = getAssetManagerHandle();
                String[] list = am.list("");
                if (list != null)
                {
                    for (int i = 0; i < list.length; i++) Logger.LogMessage(Logger.INFO1, "Got asset " + list[i]);
                } else
                    Logger.LogMessage(Logger.INFO1, "asset list is empty" );
            } catch (Exception e2){ Logger.LogMessage(Logger.INFO1, "Threw e2 " + e2);}
        }
		return t;

	}

	public static AssetManager getAssetManagerHandle()
	{
		return singleton.getAssets();
	}


    /**
     * Default background setting: the resource marker followed by a number that
     * getBackgroundBitmap parses as a resource id.
     */
    public static final String DEFAULT_IMAGE = "*RES*2131230977";

    public static String getBackImageData(Context context)
    {
        return Utils.getBackImageData(context, DEFAULT_IMAGE);
    }

    public static final String RESOURCE_MARKER = "*RES*";

    /**
     * The stored setting is either RESOURCE_MARKER plus a decimal resource id or an absolute file
     * path, and the decoded bitmap is blurred. Any failure, from a bad number to a missing file,
     * gives null. E.g. *RES*123 loses its five-character marker and resource 123 is decoded.
     */
    public static Bitmap getBackgroundBitmap(Context context )
    {
        Bitmap bitmap = null;
        try
        {
            String imgFile = getBackImageData(context);
            Logger.LogMessage(Logger.INFO1, "Using " + imgFile + " for blur" );
            Bitmap b;
            if ( imgFile.startsWith( RESOURCE_MARKER ) )
            {
                int val = Integer.parseInt(imgFile.substring( RESOURCE_MARKER.length() ) );
                b = BitmapFactory.decodeResource(context.getResources(), val );
            }
            else
            {
                b = BlurBitmap.getBitmapFromAbsoluteFile( imgFile );
            }
            bitmap = BlurBitmap.blur( context, b );
        }
        catch( Exception e )
        {

        }

        return bitmap;
    }

    /**
     * Asks the media store for the DATA column of uri and returns it from the first row;
     * managedQuery ties the cursor to the activity's lifecycle. A null cursor falls back to the
     * URI's own path, and a null uri gives null.
     */
    public static String getPath(Activity context, Uri uri)
    {
        String selectedImagePath = null;
        if ( uri != null )
        {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.managedQuery(uri, projection, null, null, null);
            if (cursor != null)
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(column_index);
            } else
                selectedImagePath = uri.getPath();
        }
        return selectedImagePath;
    }
}
