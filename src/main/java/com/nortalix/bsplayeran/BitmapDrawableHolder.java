/*
 * A BitmapDrawable built through the resource-aware constructor that adds two cached size fields,
 * both starting at zero.
 */
package com.nortalix.bsplayeran;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawableHolder extends BitmapDrawable {
    public BitmapDrawableHolder(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    private int cachedWidth = 0;
    private int cachedHeight = 0;
}
