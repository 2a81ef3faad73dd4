/*
 * Declares the callback a cast player uses to fetch and release thumbnail bitmaps.
 */
package com.nortalix.bsplayeran;

import android.graphics.Bitmap;

public abstract class CastPlayerBase {
    public interface CastCallback {
        Bitmap loadThumbnail(int position, int duration);
        void releaseThumbnail(int position);
    }
}
