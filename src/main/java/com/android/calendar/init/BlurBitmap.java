/*
 * Produces blurred bitmaps with RenderScript's intrinsic blur and decodes subsampled bitmaps. The
 * bitmap variant of blur shrinks the image before blurring, so its output is smaller than its
 * input. The view variant draws a background into an overlay the size of the view, blurs it in
 * place and sets it as the view's background. halfAndHalf builds a same-size image: the top half
 * is the original, and the bottom half is a blurred copy of the lower strip stretched back to
 * fill. The decode helpers sample down by BITMAP_IN_SCALE.
 */
package com.android.calendar.init;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import java.io.File;

public class BlurBitmap {
    /**
     * Used as inSampleSize, so each side decodes at a quarter of its size; for example, a
     * 4000x3000 file becomes 1000x750.
     */
    private static final int    BITMAP_IN_SCALE = 4;
    /**
     * Downscale applied before blurring; a 1000x750 input becomes round(320) x round(240) =
     * 320x240.
     */
    private static final float  BITMAP_SCALE    = 0.32f;
    /**
     * Stays within the 0 to 25 radius range that ScriptIntrinsicBlur accepts.
     */
    private static final float  BLUR_RADIUS     = 10f;

    public static Bitmap blur(Context ctx, Bitmap image) {
        Bitmap bitmap;
        if (image == null) {
            bitmap = null;
        }
        else {
            int width   = Math.round(image.getWidth() * BITMAP_SCALE);
            int height  = Math.round(image.getHeight() * BITMAP_SCALE);

            Bitmap inputBitmap  = Bitmap.createScaledBitmap(image, width, height, false);
            // A second bitmap of the same size backs the output allocation, so the blur reads and
            // writes separate buffers.
            bitmap       = Bitmap.createBitmap(inputBitmap);

            RenderScript    rs             = RenderScript.create(ctx);
            ScriptIntrinsicBlur theIntrinsic   = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation      tmpIn          = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation      tmpOut         = Allocation.createFromBitmap(rs, bitmap);

            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            // Copies the blurred pixels from the allocation into the returned bitmap before the
            // RenderScript context is destroyed.
            tmpOut.copyTo(bitmap);
            rs.destroy();
        }

        return bitmap;
    }

    public static Canvas blur(Context cxt, Bitmap bkg, View view) {
        long startMs = System.currentTimeMillis();
        // Twice the other variant's radius, and no downscale is done, so the overlay is blurred at
        // the view's full measured size.
        float radius = 20;

        Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // Shifting by the view's left and top puts the part of bkg behind the view at the
        // overlay's origin; a view at (50,100) gets bkg pixels from (50,100) onward.
        canvas.translate(-view.getLeft(), -view.getTop());
        canvas.drawBitmap(bkg, 0, 0, null);

        RenderScript rs = RenderScript.create(cxt);
        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());
        blur.setInput(overlayAlloc);
        blur.setRadius(radius);

        // Input and output are the same allocation, so the blur overwrites its source.
        blur.forEach(overlayAlloc);
        overlayAlloc.copyTo(overlay);

        // The returned canvas is backed by overlay and still carries the translation.
        view.setBackground(new BitmapDrawable(cxt.getResources(), overlay));

        rs.destroy();

        return canvas;
    }

    public static Bitmap halfAndHalf(Context cxt, Bitmap bb) {
        int width  = bb.getWidth();
        int height = bb.getHeight() / 2; // Half top half bottom.
        // The strip starts at the middle; for a height of 9 it starts at row 4 with a height of 4.
        Bitmap half = Bitmap.createBitmap(bb, 0, height, bb.getWidth(), height);

        // blur shrinks the strip to 32%; half is recycled straight away because only the blurred
        // copy gets drawn.
        Bitmap blur = blur(cxt, half);
        half.recycle();

        // The output matches the source size, and the rect drawn with a default Paint fills it
        // opaque black under both halves.
        Bitmap wb = Bitmap.createBitmap(bb.getWidth(), bb.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(wb);
        Paint paint = new Paint();
        c.drawRect(0, 0, bb.getWidth(), bb.getHeight(), paint);

        Rect src  = new Rect(0, 0, width, height);
        Rect dest = new Rect(0, 0, width, height);
        // Top half: the first height rows are copied unscaled.
        c.drawBitmap(bb, src, dest, paint);

        src = new Rect(0, 0, blur.getWidth(), blur.getHeight());
        // The bottom half runs from row height to the full height, so for odd heights it gets one
        // row more than the top; the smaller blurred strip is stretched to fill it.
        dest = new Rect(0, height, width, bb.getHeight());
        c.drawBitmap(blur, src, dest, paint);

        // Both inputs are recycled, so a caller can't use bb after this call.
        bb.recycle();
        blur.recycle();
        return wb;
    }

    public static Bitmap getBitmapFromResource(Resources r, int id) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = BITMAP_IN_SCALE;

        Bitmap bb = BitmapFactory.decodeResource(r, id, o);
        return bb;
    }

    public static Bitmap getBitmapFromAbsoluteFile(String absoluteFileName) {
        Bitmap bitmap;
        // A null path returns null without decoding.
        if (absoluteFileName == null) bitmap = null;
        else {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = BITMAP_IN_SCALE;

            bitmap = BitmapFactory.decodeFile(absoluteFileName, o);
        }

        return bitmap;
    }

    public static String getSDCardLoc() {
        File f = Environment.getExternalStorageDirectory();
        return f.getAbsolutePath();
    }

    public static Bitmap getTestImage() {
        String sd = getSDCardLoc();
        // Reads pic2.jpg under Pictures on external storage; decodeFile returns null when it can't
        // decode the file.
        String name = sd + "/Pictures/pic2.jpg";
        Bitmap bb = getBitmapFromAbsoluteFile(name);
        return bb;
    }
}
