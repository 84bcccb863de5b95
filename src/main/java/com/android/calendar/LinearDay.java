/*
 * Shows a calendar day cell as a horizontally centred text view with a one-character legend. The
 * cell draws 1dp border lines on the sides selected in a bit mask, in a theme-dependent colour. A
 * weekend mode also fills the background.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;

import com.pripla.gemagenda.R;

public class LinearDay extends AppCompatTextView {
    /**
     * MODE_DAY and MODE_WEEKDAY share the value 1; only MODE_WEEKEND changes anything in this
     * class.
     */
    public final static int MODE_STANDARD = 0;
    public final static int MODE_WEEKDAY = 1;
    public final static int MODE_WEEKEND = 2;
    public final static int MODE_DAY = 1;
    // Border flags, combined as a bit mask
    public final static int LEFT = 0x1;
    public final static int RIGHT = 0x2;
    public final static int TOP = 0x4;
    /**
     * FILLER_ABOVE is the same bit as TOP, so it draws a top line; DAY_BORDER is LEFT|TOP.
     */
    public final static int FILLER_ABOVE = 0x4;
    public final static int BOTTOM = 0x8;
    public final static int DAY_BORDER = 0x5;
   
	int border;
	int mode;
	Paint paint;
    public LinearDay(Context c, int mode, int border) {
    	super(c);
    	this.mode = mode;
		setGravity(Gravity.CENTER_HORIZONTAL);
		this.border = border;
    	Resources r = getResources();
		// One density-independent pixel in screen pixels, e.g. a 2px stroke at density 2.0.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				r.getDisplayMetrics());
    	int vColour;
        if(Utils.getTheme(c).equals("dark")){
		 vColour = r.getColor(R.color.psion_year_border_dark);
        }else {
         vColour = r.getColor(R.color.psion_year_border_light);
        }
		paint = new Paint();
		paint.setColor(vColour);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(px);
		paint.setAntiAlias(true);
    	if(mode==MODE_WEEKEND){
    		int b =  r.getColor(R.color.psion_weekend_colour);
    		setBackgroundColor(b);
    		}
    	
    	}
    
    public void setDayLegend(char c){
    	setText(""+c); 
    	}
    
    @Override
    public void onDraw(Canvas c){
    	super.onDraw(c);
    	// Lines sit on the last pixel row and column inside the view, e.g. w=40 draws the right
    	// edge at x=39.
    	int h = getHeight();
    	int w = getWidth();
    	if((border & TOP)!=0){
    		c.drawLine(0, 0, w-1, 0, paint);
    		}
    	if((border & BOTTOM)!=0){
    		c.drawLine(0, h-1, w-1, h-1, paint);
    		}
    	if((border & LEFT )!=0){
    		c.drawLine(0, 0, 0, h-1, paint);
    		}
    	if((border & RIGHT)!=0){
    		c.drawLine(w-1, 0, w-1, h-1, paint);
    		}
    	}   
    }
