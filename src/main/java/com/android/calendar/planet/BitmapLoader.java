/*
 * Crops bitmaps to the shape of a shared mask. init stores the resources and decodes the mask
 * once, so maskBitmap needs init called first. maskBitmap scales the mask so its width matches the
 * source's shorter side and centers the source on a canvas of the scaled mask's size. It then
 * draws the mask with DST_IN, which keeps source pixels only where the mask has alpha.
 */
package com.android.calendar.planet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pripla.gemagenda.R;

public class BitmapLoader {

    public static Bitmap mask = null;
    private static Resources myResource;

    public static void init(Context c) {
        myResource = c.getResources();

        if (mask == null) mask = getBitmapFromResource(R.raw.photo_mask);
    }

    public static Bitmap maskBitmap(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        // The shorter side divided by the mask width gives the scale; a 300x400 source with a
        // 600-wide mask gives 300 / 600 = 0.5.
        float scale = h > w ? w : h;

        scale /= mask.getWidth();

        Bitmap m = getScaledBitmapFromBitmap(mask, scale);

        int mw = m.getWidth();
        int mh = m.getHeight();

        Bitmap result = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Centers the source on the scaled mask, and a negative offset crops the longer side; on a
        // 300x300 scaled mask, a 300x400 source gives x 0 and y -50.
        int x = (mw - w) / 2;
        int y = (mh - h) / 2;

        tempCanvas.drawBitmap(src, x, y, null);
        RectF dstRect = new RectF(0, 0, m.getWidth(), m.getHeight());
        Rect maskRect = new Rect(0, 0, m.getWidth(), m.getHeight());
        // DST_IN multiplies the drawn source by the mask's alpha, leaving transparency outside the
        // mask shape.
        tempCanvas.drawBitmap(m, maskRect, dstRect, paint);

        paint.setXfermode(null);
        return result;
    }

    public static Bitmap getScaledBitmapFromBitmap(Bitmap b, float scale) {
        if (b == null) return null;

        // A scale of exactly 1 returns the same bitmap object.
        if (scale == 1) return b;

        try {
            // Sizes truncate toward zero; for example, 333 * 0.5 gives 166.
            int neww = (int) (b.getWidth() * scale);
            int newh = (int) (b.getHeight() * scale);
            b = Bitmap.createScaledBitmap(b, neww, newh, true);
        } catch (Exception e) {
            b = null;
        }
        return b;
    }

    public static Bitmap getBitmapFromResource(int resource) {
        Bitmap b = null;
        // -1 stands for no resource and returns null.
        if (resource != -1) {
            b = BitmapFactory.decodeResource(myResource, resource);
        }
        return b;
    }
}
