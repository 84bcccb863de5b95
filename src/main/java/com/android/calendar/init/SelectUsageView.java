/*
 * A setup and help screen that inflates a license layout, colours it for the light or dark theme,
 * and swaps one content page at a time into a scrolling holder when a side item is clicked or Ctrl
 * plus a digit is pressed. Every page except the terms page stays locked until permissionsAgreed
 * is true: the constructor sets it when a usage type preference exists and write permission is
 * held, and gotAllPermissions sets it later. User choices leave through sendResult as integer
 * codes to a Listener. Pages with an image table load their pictures one by one: the first
 * synchronously, the rest through a chain of background tasks that giveImage keeps advancing.
 * Scroll callbacks recompute the visible image ids and restart that chain.
 */
package com.android.calendar.init;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.Logger;
import com.android.calendar.MyScrollView;
import com.android.calendar.Utils;
import com.android.calendar.planet.BitmapMemoryLoader;
import com.pripla.gemagenda.R;

/**
 * Acts as its own listener for checked changes, clicks, permission outcomes and scroll events of
 * the views it inflates.
 */
public class SelectUsageView extends LinearLayout implements CompoundButton.OnCheckedChangeListener,View.OnClickListener, PermissionListener,MyScrollView.OnMyScrollChangeListener
{
    private static final boolean SETUP_ACCOUNTS = false;
    private static final boolean showAll = true;
    /**
     * Treated as one exclusive group by onCheckedChanged; getResult reports the index of the
     * checked button as the result code.
     */
    RadioButton blist[];
    ColorStateList tcs;
    /**
     * Id of the side item whose page is showing; showContent compares against it to skip reloading
     * the same page.
     */
    int contentType;
    /**
     * Inflated page that giveImage and loadBitmaps search for ImageViews; exit nulls it so a late
     * task result is dropped.
     */
    View imageHolder;
    /**
     * Shared bitmap loader from the hosting activity; exit and cleanUp release it.
     */
    BitmapMemoryLoader memoryLoader;
    Listener listener;
    /**
     * Scrolling container that showContent empties and refills; its scroll callbacks drive image
     * reloading.
     */
    MyScrollView contentHolder;
    /**
     * Chooses exit code 6 instead of 7 and allows the restarted case in the constructor.
     */
    boolean setupMode;
    /**
     * Pairs an ImageView id in the views page layout with the raw resource to decode into it.
     */
    ImageManager views[] = new ImageManager[] {
            new ImageManager(R.id.imageView4,R.raw.setup_day),
            new ImageManager(R.id.imageView7,R.raw.setup_week),
            new ImageManager(R.id.imageView11,R.raw.setup_month),
            new ImageManager(R.id.imageView16,R.raw.setup_year),
            new ImageManager(R.id.imageView19,R.raw.setup_todo),
            new ImageManager(R.id.imageView22,R.raw.setup_todo_ticked),
            new ImageManager(R.id.imageView25,R.raw.setup_anniversary),
            new ImageManager(R.id.imageView26,R.raw.setup_timeline),
    };
    /**
     * Up to four ids from getViews, in load order; slots stay 0 when fewer images were found.
     */
    int imageIds[];
    /**
     * Table searched by getResourceForId; configureImages replaces it with the list of the page
     * just shown.
     */
    ImageManager imageList[];
    /**
     * Position in imageIds of the image the running background task is loading; giveImage writes
     * its result to this slot.
     */
    int imageIndex;
    /**
     * Count of consecutive null results for the current image, reset on success or when the image
     * is skipped.
     */
    int retryIndex;
    /**
     * Decodes one bitmap off the UI thread from the id and raw resource packed in a Bundle, then
     * hands it to giveImage on the UI thread.
     */
    private class BitmapWorkerTask extends AsyncTask<Bundle, Void, Bitmap> {

        public static final String BUNDLE_RES = "RES";
        public static final String BUNDLE_ID = "ID";

        public BitmapWorkerTask() {
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Bundle... imagePar) {
            // Only the first Bundle is read; loadNextImage always passes exactly one.
            Bundle bb = imagePar[0];
            return memoryLoader.loadBitmap(bb.getInt(BUNDLE_ID),bb.getInt(BUNDLE_RES));
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // giveImage places the bitmap by the current imageIndex, not by the id the task
            // started with, so only one task may run at a time; every new chain cancels the old
            // task first, and a cancelled AsyncTask does not reach onPostExecute.
            giveImage(bitmap);
        }
    }
    /**
     * The single in-flight loader task, or null when none is running or after exit.
     */
    BitmapWorkerTask imageTask;

    /**
     * Same id-to-resource pairing for the navigation page; ids repeat across tables, which works
     * because only the table passed to configureImages is searched.
     */
    ImageManager navigation[] = new ImageManager[] {
            new ImageManager(R.id.imageView7,R.raw.setup_01side_menu),
            new ImageManager(R.id.imageView8,R.raw.setup_02_edit_entry1),
            new ImageManager(R.id.imageView9,R.raw.setup_02_edit_entryy2),
            new ImageManager(R.id.imageView10,R.raw.setup_03_options),
            new ImageManager(R.id.imageView11,R.raw.setup_04_zoom1),
            new ImageManager(R.id.imageView12,R.raw.setup_04_zoom2),
            new ImageManager(R.id.imageView13,R.raw.setup_05_goto),
            new ImageManager(R.id.imageView14,R.raw.setup_07_views2),
            new ImageManager(R.id.imageView15,R.raw.setup_08_entries),
    };

    ImageManager create_entry[] = new ImageManager[] {
            new ImageManager(R.id.imageView7,R.raw.setup_text),
            new ImageManager(R.id.imageView8,R.raw.setup_date),
            new ImageManager(R.id.imageView9,R.raw.setup_time),
            new ImageManager(R.id.imageView10,R.raw.setup_location),
            new ImageManager(R.id.imageView11,R.raw.setup_reminder),
            new ImageManager(R.id.imageView12,R.raw.setup_invites),
    };

    ImageManager prefs[] = new ImageManager[] {
            new ImageManager(R.id.imageView7,R.raw.pref1),
            new ImageManager(R.id.imageView8,R.raw.pref2),
            new ImageManager(R.id.imageView9,R.raw.pref3),
            new ImageManager(R.id.imageView10,R.raw.pref4),
    };


    /**
     * Text views recoloured to themeText by configureTextBlock; ids missing from the layout are
     * skipped.
     */
    private static final int [] textIds = {
            R.id.textView1,R.id.textView2,R.id.textView3,R.id.textView4,
            R.id.textView5,R.id.textView6,R.id.textView7,R.id.textView8,R.id.textView9,
            R.id.textView10, R.id.textView11,R.id.textView12,R.id.textView13,R.id.textView14,
            R.id.textView15,R.id.textView16,R.id.textView17,R.id.textView18, R.id.textView19,R.id.textView20
    };

    /**
     * Indexed in parallel with icon_ids, so both icon arrays need at least as many entries as
     * icon_ids.
     */
    private static final int[] icons_dark = {
            R.mipmap.description_white,R.mipmap.icon_calendar_white_1x,R.mipmap.dashboard_white,R.mipmap.icon_editentry_white_1x,R.mipmap.gear_white,R.mipmap.return_white_1x
    };
    private static final int[] icons_light = {
            R.mipmap.description,R.mipmap.icon_calendar_1x,R.mipmap.dashboard,R.mipmap.icon_editentry_1x,R.mipmap.gear,R.mipmap.return_1x
    };
    private static final int [] icon_ids = {
            R.id.imageView0,R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5,
    };
    int themeText,themeTextHighlight,headerBackMain,headerBackHighlight,transBack,backMainColour;
    int buttonBackHigh,buttonBack;
    LinearLayout parent;
    /**
     * Text colour for side items while their pages are locked.
     */
    int disabledColour=Color.GRAY;
    boolean permissionsAgreed=false;
    /**
     * True when setup mode starts with a usage type stored but write permission missing;
     * gotAllPermissions then opens the views page itself.
     */
    boolean restarted=false;
    /**
     * Step order matters: permissionsAgreed must be set before configureTheme reads it for button
     * visibility, and parent must be inflated before configureTheme and showContent search it.
     */
    SelectUsageView(Context context, boolean setupMode) {
        super(context);
        this.setupMode=setupMode;
        LayoutInflater vi = LayoutInflater.from(context);
        // A stored value other than the default -1 is treated as an accepted license.
        int mUsageType = Utils.getSharedPreference(context, "preferences_usage_type",-1);
        // The context must be an AllInOneActivity or this cast throws.
        memoryLoader = ((AllInOneActivity)context).getMemoryLoader();
        // On releases before runtime permissions, checkPermission reports true.
        boolean gotWrite = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean licensed = mUsageType != -1;
        if (licensed && gotWrite)
        {
            permissionsAgreed = true;
        }

        if (setupMode && licensed && !gotWrite)
        {
            restarted=true;
        }
        Log("In SelectView "+mUsageType+" "+permissionsAgreed+" setupMode "+setupMode+" gotwrite "+gotWrite+" license "+licensed+" restarted "+restarted);
        parent = (LinearLayout)vi.inflate(R.layout.select_usage_license, null);
        contentHolder = (MyScrollView)parent.findViewById(R.id.usage_holder);
        // Starting as terms keeps the terms page the only one reachable while permissions are
        // missing, and lets the views page below pass the changed-page check.
        contentType=R.id.terms;
        configureTheme(licensed);
        contentHolder.setMyScrollChangeListener(this);
        if (permissionsAgreed) {
            // Only with permissions already agreed does the screen open straight on the views
            // page; otherwise it stays on terms.
            showContent(R.id.agenda_view, R.layout.setup_views_no_image, views);
        }

        // The layout was inflated without a root, so it is sized here to fill this view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        addView(parent,lp);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Focus is requested so key events arrive at dispatchKeyEvent and handleKey.
        this.requestFocus();
    }

    /**
     * Attaches this view as click handler when the id exists in the layout; a missing id is
     * ignored.
     */
    private void addListener(int id,LinearLayout layout)
    {
        View rb = layout.findViewById(id);
        if (rb != null) {
            rb.setOnClickListener(this);
        }
    }


    private RadioButton addRadioButton(int id,LinearLayout layout,boolean setting)
    {
        RadioButton rb = (RadioButton)layout.findViewById(id);
        if (rb != null)
        {
            rb.setChecked(setting);
            rb.setOnCheckedChangeListener(this);
        }
        return rb;
    }

    /**
     * Unchecks every other button when one becomes checked, making the group exclusive; the
     * resulting unchecked callbacks fall through the isChecked test.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
        {
            for (int i=0;i<blist.length;i++)
            {
                RadioButton b = blist[i];
                if (b != null && b != buttonView)
                {
                    b.setChecked(false);
                }
            }
        }
    }

    /**
     * Used only for log text; ids with no resource, such as 0 or -1, produce "UNKNOWN_RESOURCE"
     * plus the number instead of throwing.
     */
    private String getResourceName(int id)
    {
        String name = "";
        try {
            name = getResources().getResourceName(id);
        }
        catch (Exception e)
        {
            name="UNKNOWN_RESOURCE "+id;
        }
        return name;
    }

    /**
     * Maps the pressed view to either a result code for the listener or a content page; unmatched
     * ids do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Log("Button "+getResourceName(id)+" pressed");
        if (id == R.id.usageButton)
        {
            // Sends -1 when no radio button is checked.
            int res = getResult();
            sendResult(res);
        }
        else if (id == R.id.button1)
        {
            sendResult(4);
        }
        else if (id == R.id.button2)
        {
            sendResult(3);
        }
        else if (id == R.id.button3)
        {
            sendResult(5);
        }
        else if (id == R.id.wreturn)
        {
            exit();
        }
        else if (id == R.id.terms)
        {
            showContent(id,R.layout.setup_terms,null);
        }
        else if (id == R.id.agenda_view)
        {
            showContent(id,R.layout.setup_views_no_image,views);
        }
        else if (id == R.id.navigation)
        {
            showContent(id,R.layout.setup_navigation_no_image,navigation);
        }
        else if (id == R.id.create_entry)
        {
            showContent(id, R.layout.setup_create_entry_no_image, create_entry);
        }
        else if (id == R.id.preferences)
        {
            showContent(id, R.layout.setup_preferences, prefs);
        }
    }

    /**
     * Results are dropped without a listener.
     */
    private void sendResult(int res) {
        if (listener != null)
        {
            listener.giveUsageResult(res,this);
        }
    }

    /**
     * Returns the index of the first checked button in blist, or -1 when none is checked.
     */
    private int getResult() {
        for (int i=0;i<blist.length;i++)
        {
            RadioButton b = blist[i];
            if (b.isChecked())
            {
                return i;
            }
        }
        return -1;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Resolves colours and button backgrounds for the current theme, applies them, then sets
     * button visibility from permissionsAgreed and licenseAccepted; parent must already be
     * inflated.
     */
    private void configureTheme(boolean licenseAccepted)  {
        boolean themeDark = Utils.isThemeDark(getContext());

        Resources r =  getContext().getResources();
        // Dark icons are the default and the light branch replaces them.
        int [] icons = icons_dark;
        if (themeDark) {
            backMainColour = r.getColor(R.color.new_settings_main_back_dark);
            buttonBackHigh = R.drawable.create_event_button_background_dark_high;
            buttonBack = R.drawable.create_event_button_background_dark;
            themeText = r.getColor(R.color.datedialog_text_dark);
            themeTextHighlight = r.getColor(R.color.create_event_title_colour_dark);
            headerBackMain = r.getColor(R.color.datedialog_background_dark);
            headerBackHighlight = r.getColor(R.color.create_event_title_colour_dark);
            transBack = r.getColor(R.color.datedialog_background_transparent_dark);

        } else {
            icons = icons_light;
            backMainColour = r.getColor(R.color.new_settings_main_back_light);
            buttonBackHigh = R.drawable.create_event_button_background_light_high;
            buttonBack = R.drawable.create_event_button_background_light;
            themeText = r.getColor(R.color.datedialog_text_light);
            themeTextHighlight = r.getColor(R.color.create_event_title_colour_dark);
            headerBackHighlight = r.getColor(R.color.create_event_title_colour_light);
            headerBackMain = r.getColor(R.color.datedialog_background_light);
            transBack = r.getColor(R.color.datedialog_background_transparent_light);
            tcs = r.getColorStateList(R.color.text_selector_light);
        }


        // icons[i] goes into the view with icon_ids[i]; views absent from the layout are skipped.
        for (int i=0;i<icon_ids.length;i++)
        {
            ImageView im = (ImageView)parent.findViewById(icon_ids[i]);
            if (im != null)
            {
                im.setImageResource(icons[i]);
            }
        }


        parent.setBackgroundColor(transBack);
        setupButton(parent, R.id.button1, R.id.button1Text, buttonBack);
        setupButton(parent,R.id.button2,R.id.button2Text,buttonBackHigh);
        setupButton(parent,R.id.button3,R.id.button3Text,buttonBack);
        // With permissions agreed, buttons 1 and 2 are hidden. Without them, the return item is
        // hidden, and a stored license leaves only button 3, while no license hides button 3 and
        // keeps buttons 1 and 2.
        if (permissionsAgreed) {
            setVisibility(R.id.button1, false);
            setVisibility(R.id.button2, false);
        }
        else
        {
            setVisibility(R.id.wreturn,false);
            if (licenseAccepted) {
                setVisibility(R.id.button1, false);
                setVisibility(R.id.button2, false);
                setVisibility(R.id.button3,true);
            }
            else
            {
                setVisibility(R.id.button3,false);

            }
        }


        configureTextBlock(textIds,themeText);


        configureBackground(R.id.header,headerBackMain);
        configureBackground(R.id.wreturn,headerBackMain);
        configureBackground(R.id.main_view,backMainColour);

        // Terms and return get click handlers here; the page items get theirs only through
        // setSideButtons once they are enabled.
        addListener(R.id.terms,parent);
        addListener(R.id.wreturn,parent);
        setSideButtons();
    }

    /**
     * Overloads View.setVisibility with a boolean, so single-int calls still reach the framework
     * method. GONE is used so hidden buttons take no space.
     */
    private void setVisibility(int id, boolean state)
    {
        View v = parent.findViewById(id);
        if (v != null)
        {
            v.setVisibility(state ? VISIBLE : GONE);
        }
        else
        {
            Log("Couldn't find "+getResourceName(id)+" to set visibility");
        }
    }



    private void configureBackground(int id,int colour)
    {
        View r = parent.findViewById(id);
        if (r != null)
        {
            r.setBackgroundColor(colour);
        }
        else
        {
            Log("No view"+id);
        }
    }

    private void configureTextBlock(int ids[],int col)
    {
        for (int id : ids)
        {
            configureTextColour(id,col);
        }
    }
    private void configureTextColour(int id,int col)
    {
        TextView v = (TextView)parent.findViewById(id);
        if (v != null)
        {
            v.setTextColor(col);
        }
    }


    /**
     * The button view is not null-checked, so the layout must contain id; the text view is
     * optional.
     */
    private void setupButton(LinearLayout parent,int id, int textId, int buttonBack) {
        View v = parent.findViewById(id);
        v.setOnClickListener(this);
        v.setBackgroundResource(buttonBack);

        TextView t = (TextView) parent.findViewById(textId);
        if (t != null)
            t.setTextColor(themeText);
    }


    /**
     * Routes every key event to handleKey without calling super, so focused children do not
     * receive keys through this view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return handleKey(event);

    }

    /**
     * Last key code seen; it is only written and logged.
     */
    int lastKey;
    public boolean handleKey(KeyEvent event) {
        boolean consumed = false;
        int key = event.getKeyCode();
        final int action = event.getAction();
        int mod = event.getModifiers();

        Log("Got key " + key + " action " + action + " in SelectUsage "+lastKey);
        // This key sends result 3 on release; its press is consumed too, so the release follows a
        // consumed press.
        if (key == 66) {
            if (action == KeyEvent.ACTION_UP) {
                lastKey = -1;
                sendResult(3);
            } else {
                lastKey = key;
            }
            consumed = true;
        } else if ( key == 4 || key == 111)
        {
            // These keys leave the screen on press only after permissions are agreed; otherwise
            // they are not consumed.
            if (action == KeyEvent.ACTION_DOWN && permissionsAgreed ) {
                exit();
                consumed = true;
            }
            else
            {
                lastKey = key;
            }
        }
        else
        {
            // Ctrl + 1..5 switches between the content pages
            if ((mod & KeyEvent.META_CTRL_ON) != 0)
            {
                if (action == KeyEvent.ACTION_DOWN)
                {
                    if (key == KeyEvent.KEYCODE_1)
                    {
                        showContent(R.id.terms,R.layout.setup_terms,null);
                    }
                    else if (key == KeyEvent.KEYCODE_2)
                    {
                        showContent(R.id.agenda_view,R.layout.setup_views_no_image,views);
                    }
                    else if (key == KeyEvent.KEYCODE_3)
                    {
                        showContent(R.id.navigation,R.layout.setup_navigation_no_image,navigation);
                    }
                    else if (key == KeyEvent.KEYCODE_4)
                    {
                        showContent(R.id.create_entry,R.layout.setup_create_entry_no_image, create_entry);
                    }
                    else if (key == KeyEvent.KEYCODE_5)
                    {
                        showContent(R.id.preferences,R.layout.setup_preferences, prefs);
                    }
                }
                else if (action == KeyEvent.ACTION_UP)
                {
                    // Releases of Ctrl plus 1 to 4 are consumed here; the bound excludes 5, whose
                    // release falls through and returns false.
                    if (key >= KeyEvent.KEYCODE_1 && key < KeyEvent.KEYCODE_5)
                    {
                        return true;
                    }
                }
            }
            lastKey=key;
        }
        return consumed;
    }


    private void Log(String msg)
    {
        Logger.LogMessage(Logger.INFO1,"SUV "+msg);
    }

    /**
     * On a denied permission, only button 3 stays visible.
     */
    @Override
    public void permissionDenied(int permisson) {
        Log("In SU permission "+permisson+" denied");
        setVisibility(R.id.button1, false);
        setVisibility(R.id.button2, false);
        setVisibility(R.id.button3,true);
    }

    /**
     * Unlocks the screen: return item shown, button 3 hidden, page items enabled.
     */
    @Override
    public void gotAllPermissions()
    {
        Log("Got all permissions in Select Usage");
        permissionsAgreed=true;
        setVisibility(R.id.wreturn,true);
        setVisibility(R.id.button3,false);
        // In the restarted case the constructor stayed on terms, so the views page is opened now.
        if (restarted)
        {
            showContent(R.id.agenda_view,R.layout.setup_views_no_image,views);
        }
        setSideButtons();
    }

    /**
     * Called once from configureTheme and again after permissions; items are never disabled again
     * after that.
     */
    private void setSideButtons()
    {
        setButton(R.id.agenda_view,permissionsAgreed);
        setButton(R.id.preferences,permissionsAgreed);
        setButton(R.id.create_entry,permissionsAgreed);
        setButton(R.id.navigation,permissionsAgreed);
    }

    /**
     * The id must exist as a LinearLayout in parent. A click handler is attached only when
     * enabled, so locked items ignore clicks.
     */
    private void setButton(int id, boolean state)
    {
        LinearLayout bb = (LinearLayout)parent.findViewById(id);
        if (state) bb.setOnClickListener(this);
        configureLayout(bb,state);
    }

    /**
     * Recursively dims every ImageView to alpha 128 of 255 and greys every TextView when disabled,
     * restoring full alpha and themeText when enabled.
     */
    private void configureLayout(LinearLayout layout,boolean state)
    {
        for (int i=0;i<layout.getChildCount();i++)
        {
            View v = layout.getChildAt(i);
            if (v instanceof ImageView)
            {
                ImageView im = (ImageView)v;
                im.setImageAlpha(state ? 255 : 128);
            }
            else if (v instanceof TextView )
            {
                TextView t = (TextView)v;
                t.setTextColor(state ? themeText : disabledColour);
            }
            else if (v instanceof LinearLayout)
            {
                LinearLayout l = (LinearLayout)v;
                configureLayout(l,state);
            }
        }
    }

    private void showContent(int ct,View v)
    {
        if (contentType != ct)
        {
            if (contentType == R.id.terms || permissionsAgreed ) {
                contentType = ct;
                contentHolder.removeAllViews();
                contentHolder.addView(v);
            }
        }
    }

    /**
     * Replaces the holder's content with a freshly inflated page when ct differs from the current
     * one and the page is unlocked, then starts image loading when a table is given.
     */
    private void showContent(int ct, int resId, ImageManager [] imageList)
    {
        Log("Show content "+getResourceName(ct)+" current "+getResourceName(contentType)+" permissions="+permissionsAgreed);
        if (contentType != ct)
        {
            if (ct != R.id.terms && permissionsAgreed == false) return;

            // Highlights move from the old item and its separators to the new one before
            // contentType changes.
            highlightSideButton(contentType,false);
            highlightSideButton(ct,true);

            contentType = ct;
            contentHolder.removeAllViews();
            LayoutInflater vi = LayoutInflater.from(getContext());
            try {
                View v = vi.inflate(resId, null);
                // A view with id hider, when present in the page, is made visible.
                View hh = v.findViewById(R.id.hider);
                if (hh != null)
                {
                    hh.setVisibility(VISIBLE);
                }
                contentHolder.addView(v);
                // Each new page starts at the top.
                contentHolder.setScrollY(0);
                if (imageList != null) {
                    // Image ids are read from the page just added; configureImages loads them.
                    imageIds = getViews(0);
                    configureImages(v, imageList);
                }

            }
            catch (OutOfMemoryError ex)
            {
                Log("Out of memory inflating "+ct);
            }
        }
    }


    private void freeMemory(ScrollView parent)
    {
        for (int i=0;i<parent.getChildCount();i++)
        {
            View v = parent.getChildAt(i);
            Log("Child " + i + " is " + v + " in scrollview");
            if (v instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout)v;
                freeMemory(ll);
            }
        }
    }

    private void freeMemory(LinearLayout parent)
    {
        for (int i=0;i<parent.getChildCount();i++)
        {
            View v = parent.getChildAt(i);
            if (v instanceof ImageView)
            {
                Log("Clearing bitmap");
            }
            else if (v instanceof LinearLayout)
            {
                LinearLayout ll = (LinearLayout)v;
                freeMemory(ll);
            }
        }
    }

    protected void recycleDefaultImage(ImageView imageView) {
        // Extract the bitmap out of the bitmapDrawable that is set as the ImageView image,
        //  so that we can manually recycle it instead of waiting for the garbage collection,
        //  then assign a null drawable to the ImageView so it can be GC'ed.

        Drawable imageDrawable = imageView.getDrawable();
        imageView.setImageDrawable(null); // prevent recycled bitmap access exception
        Log("Got " + imageDrawable + " from image");
        if (imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageDrawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Only asks the runtime for finalization and collection; the runtime may ignore the request.
     */
    public void freeMemory()
    {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    public void cleanUp()
    {
        Log("SUV cleanup");
        if (memoryLoader != null)
        {
            memoryLoader.release();
        }
    }

    /**
     * Cancels the loader task, drops the content and releases the loader before reporting.
     * imageHolder is nulled so any pending giveImage does nothing; setup mode reports 6, otherwise
     * 7.
     */
    private void exit()
    {
        Log("SUV exit");
        if(imageTask != null)
        {
            imageTask.cancel(true);
            imageTask=null;
        }
        contentHolder.removeAllViews();
        memoryLoader.release();
        imageHolder = null;
        if (setupMode) {
            sendResult(6);
        }
        else
        {
            sendResult(7);
        }
    }

    /**
     * Ids with no view, including the -1 fallback from highlightSideButton, are skipped by the
     * null check.
     */
    private void setSideItemHighlight(int id, boolean state)
    {
        View v = parent.findViewById(id);
        if (v != null)
        {
            v.setBackgroundColor(state ? headerBackMain : Color.TRANSPARENT);
        }
    }

    /**
     * Links an ImageView id in a page layout to the raw resource that fills it.
     */
    private static class ImageManager
    {
        int id;
        int res;
        ImageManager(int id,int res)
        {
            this.id = id;
            this.res = res;
        }
    }

    /**
     * Colours the item and the separators above and below it, for example agenda_view with sep1
     * and sep2. Unknown ids leave both separators at -1.
     */
    private void highlightSideButton(int ct,boolean state)
    {
        setSideItemHighlight(ct, state);
        int before=-1;
        int after=-1;
        switch(ct)
        {
            case R.id.terms:
                before = R.id.sep0;
                after = R.id.sep1;
                break;
            case R.id.agenda_view:
                before = R.id.sep1;
                after = R.id.sep2;
                break;
            case R.id.navigation:
                before = R.id.sep2;
                after = R.id.sep3;
                break;
            case R.id.create_entry:
                before = R.id.sep3;
                after = R.id.sep4;
                break;
            case R.id.preferences:
                before = R.id.sep4;
                after = R.id.sep5;
                break;
        }
        setSideItemHighlight(before, state);
        setSideItemHighlight(after, state);
    }

    /**
     * Runtime checks apply from Android M on; earlier releases report the permission as held.
     */
    private boolean checkPermission(String permission)
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            result=true;
        }
        return result;
    }

    /**
     * Linear search of the current imageList; returns -1 when the id is absent or no list is set,
     * and that value is passed on to the loader unchanged.
     */
    private int getResourceForId(int id)
    {
        if (imageList != null)
        {
            for (int i=0;i<imageList.length;i++)
            {
                if (imageList[i].id == id)
                {
                    return imageList[i].res;
                }
            }
        }
        return -1;
    }

    /**
     * Starts a fresh chain for a newly shown page: cancels any running task, clears the loader's
     * cycle and stores the page and table. The first image is then loaded synchronously, and the
     * background chain starts at index 1. imageIds must be non-null with at least one entry.
     */
    private void configureImages(View parent,ImageManager list[])
    {
        if (imageTask != null)
        {
            imageTask.cancel(true);
            imageTask=null;
        }
        memoryLoader.clearCycle();
        String ss = "Loading images ";
        for (int i=0;i<imageIds.length;i++)
        {
            ss = ss+ getResourceName(imageIds[i])+",";
        }
        Log(ss);
        imageHolder = parent;
        imageList = list;
        imageIndex=0;
        retryIndex=0;
        int id = imageIds[imageIndex];
        ImageView im = (ImageView)parent.findViewById(id);
        if (im != null)
        {
            int res = getResourceForId(id);
            Bitmap bm = memoryLoader.loadBitmap(id,res);
            im.setImageBitmap(bm);
        }
        imageIndex++;
        loadNextImage();
    }

    /**
     * Starts one background task for imageIds[imageIndex]; once the index passes the end, the
     * chain stops.
     */
    private void loadNextImage()
    {
        if (imageIndex >=0 && imageIndex < imageIds.length) {
            imageTask = new BitmapWorkerTask();
            int id = imageIds[imageIndex];
            int res = getResourceForId(id);
            Bundle bb = new Bundle();
            bb.putInt(BitmapWorkerTask.BUNDLE_RES, res);
            bb.putInt(BitmapWorkerTask.BUNDLE_ID, id);
            imageTask.execute(bb);
        }
    }

    /**
     * Runs on the UI thread after each task. A bitmap advances to the next index; a null keeps the
     * index and retries, skipping the image after seven nulls in a row (retryIndex 1 through 7,
     * when it exceeds 6). The chain then continues with loadNextImage.
     */
    private void giveImage(Bitmap b)
    {
        if (imageIndex >=0 && imageIndex < imageIds.length && imageHolder != null) {
            ImageView im = (ImageView) imageHolder.findViewById(imageIds[imageIndex]);
            if (im != null) {
                // A null bitmap is also set, clearing the view while the retry runs.
                im.setImageBitmap(b);
            }
            if (b != null) {
                retryIndex = 0;
                imageIndex++;
            } else {
                Log("**** retry " + retryIndex);
                retryIndex++;
                if (retryIndex > 6) {
                    imageIndex++;
                    retryIndex = 0;
                }
            }
            loadNextImage();
        }
    }


    /**
     * Only pages shown with an image table reload; a changed visible set replaces imageIds and
     * restarts loading.
     */
    public void onScrollChange()
    {
        if (imageList != null) {
            int newv[] = getViews(0);
            if (different(newv)) {
                imageIds = newv;
                loadBitmaps();
            }
        }
    }

    @Override
    public void onScrollUp ()
    {
        onScrollChange();
    }
    @Override
    public void onScrollDown()
    {
        onScrollChange();
    }

    /**
     * A zero in the new ids, meaning fewer than four images were found, counts as unchanged, so
     * windows at the end of a page never trigger a reload. Otherwise the first mismatch counts as
     * changed.
     */
    private boolean different(int [] newIds)
    {
        for (int i=0;i<newIds.length;i++)
        {
            if (newIds[i] == 0) return false;
        }
        for (int i=0;i<imageIds.length;i++)
        {
            if (imageIds[i] != newIds[i]) return true;
        }
        return false;
    }

    // Finds the first visible image and the ones after it, up to four ids.
    private int[] getViews(int scrollY)
    {
        int [] r=null;
        int height = contentHolder.getHeight();
        try {
            int location[] = new int[2];
            // The page root must be a LinearLayout; any exception here makes the method return
            // null.
            LinearLayout ll = (LinearLayout)contentHolder.getChildAt(0);
            int children = ll.getChildCount();
            int start=-1;
            int index=0;
            r = new int[4];
            for (int i= 0; i<children;i++)
            {
                View v = ll.getChildAt(i);
                if (v instanceof AppCompatImageView)
                {
                    if (start != -1)
                    {
                        r[index++] = v.getId();
                        if (index == 4) return r;
                    }
                    else {
                        v.getLocationOnScreen(location);
                        int top = location[1];
                        int bot = top + v.getHeight();
                        if ( top == 0 || bot > -height)
                        {
                            start = index;
                            r[index++] = v.getId();
                        }

                    }
                }

            }
        }
        catch (Exception e)
        {
            Log("Threw "+e+" in getviews");
            r = null;
        }
        return r;
    }

    /**
     * Restarts the chain for a new visible set on the same page: the loader gets beginCycle with
     * the ids, and imageHolder and imageList are kept. The first image is loaded synchronously and
     * the rest in background, as in configureImages.
     */
    private void loadBitmaps()
    {
        if (imageTask != null)
        {
            imageTask.cancel(true);
            imageTask=null;
        }

        String ss = "Loading images ";
        for (int i=0;i<imageIds.length;i++)
        {
            ss = ss+ getResourceName(imageIds[i])+",";
        }
        Log(ss);

        memoryLoader.beginCycle(imageIds);
        imageIndex=0;
        retryIndex=0;
        int id = imageIds[imageIndex];
        ImageView im = (ImageView)imageHolder.findViewById(id);
        if (im != null)
        {
            int res = getResourceForId(id);
            Bitmap bm = memoryLoader.loadBitmap(id,res);
            im.setImageBitmap(bm);
        }
        imageIndex++;
        loadNextImage();
    }

    /**
     * Receives the result codes and this view as the PermissionListener, so the receiver can
     * report permission outcomes back through permissionDenied or gotAllPermissions.
     */
    public interface Listener
    {
        void giveUsageResult(int result,PermissionListener pl);
    }
}
