/*
 * Caches up to MAX_BMS decoded resource bitmaps in fixed slots keyed by a caller id. New decodes
 * go into an available slot's bitmap through inBitmap. A caller runs beginCycle with the ids still
 * needed, which frees other slots, then loadBitmap for each id. A cached id returns its bitmap;
 * otherwise the first available slot is reused, and with none free the load returns null.
 * clearCycle frees every slot but keeps the bitmaps, while release also drops them.
 */
package com.android.calendar.planet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.calendar.Logger;

/**
 * This class is responsible for loading images from resources.
 *
 */
public class BitmapMemoryLoader {

    public static final int MAX_BMS = 4;

    Context mContext;
    Resources mRes;
    /**
     * Fixed array of MAX_BMS slots that are reassigned but never added or removed.
     */
    BMEntry ourList[];

    private class BMEntry {
        Bitmap  bm;
        int     id;
        /**
         * A slot can be available while still holding a bitmap, which then becomes the inBitmap
         * target for the next decode.
         */
        boolean available;

        BMEntry(int id,Bitmap b) {
            bm = b;
            this.id = id;
            available = bm == null;
        }
    }

    public BitmapMemoryLoader(Context c) {
        mContext = c;
        mRes = c.getResources();
        ourList = new BMEntry[MAX_BMS];
        for (int i = 0; i < MAX_BMS;i++) {
            ourList[i] = new BMEntry(-1,null);
        }
    }

    /**
     * Mark all the bitmaps as available.
     * This happens when a new set of sources need loading.
     */
    public void clearCycle() {
        // Forgets every id but keeps each bitmap, so later decodes can still reuse its memory.
        for (int i = 0; i < ourList.length;i++) {
            BMEntry be = ourList[i];
            be.id = -1;
            be.available = true;
        }
    }

    /**
     * Call when we start a cycle of loadBitmap calls.
     * Entries whose id is not in imageIds become available for reuse.
     */
    public void beginCycle(int imageIds[]) {
        for (int i = 0; i < ourList.length;i++) {
            BMEntry be = ourList[i];
            // Slots with no bitmap, or already free, need no check.
            if (be.bm == null | be.available) {
                continue;
            }
            // We have bitmap that has previous been assigned and can potentially be recycled
            boolean needed = false;
            for (int j = 0; j < imageIds.length;j++) {
                if (imageIds[j] == be.id) {
                    needed = true;
                    break;
                }
            }
            // An id absent from imageIds frees its slot; with ids 3 and 7 cached and imageIds {7},
            // id 7 stays and the slot for 3 becomes available.
            if (!needed) {
                be.id = -1;
                be.available = true;
            }
        }
    }

    String getResourceName(int id) {
        // -1 marks an empty slot and is not looked up as a resource.
        return id == -1 ? "UNKNOWN " + id : mContext.getResources().getResourceName(id);
    }

    Bitmap getBitmapForId(int id) {
        for (int i = 0; i < ourList.length;i++) {
            BMEntry be = ourList[i];
            if (be.id == id) {
                return be.bm;
            }
        }
        return null;
    }

    public Bitmap loadBitmap(int id, int res) {
        // A cached id returns without decoding, so res is ignored for it.
        Bitmap b = getBitmapForId(id);
        if (b == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            BMEntry reuse = getReusableBitmap();
            if (reuse == null) {
                Log("***** No image available ");
                b = null;
            } else {
                // Decoding into the slot's bitmap reuses its memory, and inBitmap needs a mutable
                // target; a fresh slot's null bitmap means an ordinary decode.
                o.inBitmap = reuse.bm;
                o.inMutable = true;
                Bitmap bm = null;
                try {
                    bm = BitmapFactory.decodeResource(mRes, res, o);
                } catch (OutOfMemoryError nm) {
                } catch (IllegalArgumentException ex) {
                    // BitmapFactory throws IllegalArgumentException when the reuse bitmap can't
                    // take the decode, so the retry decodes into a new bitmap.
                    Log("Threw " + ex + " trying to decode " + res + " for " + id + " with " + reuse.bm);
                    o.inBitmap = null;
                    try {
                        bm = BitmapFactory.decodeResource(mRes, res, o);
                    } catch (OutOfMemoryError nm) {
                    }
                }
                // Logs when the decode returned a different bitmap than the slot's, as happens
                // after the retry.
                if (reuse != null && reuse.bm != bm) {
                    Log("*** Tried to use " + reuse.bm + " used " + bm);
                }
                // Only a successful decode claims the slot; on failure the slot stays available
                // and null is returned.
                if (bm != null) {
                    reuse.available = false;
                    reuse.id = id;
                    reuse.bm = bm;
                }
                b = bm;
            }
        }
        return b;
    }

    /**
     * Returns the first available slot in array order, or null when all are taken.
     */
    private BMEntry getReusableBitmap() {
        for (int i = 0; i < ourList.length;i++) {
            BMEntry be = ourList[i];
            if (be.available) {
                return be;
            }
        }
        return null;
    }

    private void Log(String str) {
        Logger.LogMessage(Logger.INFO1, "SUV " + str);
    }

    public void release() {
        for (int i = 0; i < ourList.length;i++) {
            BMEntry be = ourList[i];
            // The slot drops its bitmap reference, so later loads into it decode with no reuse
            // target.
            be.bm = null;
            be.id = -1;
            be.available = true;
        }
    }
}
