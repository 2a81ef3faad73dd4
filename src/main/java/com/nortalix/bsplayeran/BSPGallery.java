/*
 * Gallery that notifies an IndexListener with index 0 whenever a layout pass reports a change,
 * before the superclass lays out its children.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class BSPGallery extends Gallery {

    private IndexListener listener = null;

    public BSPGallery(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public BSPGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BSPGallery(Context context) {
        super(context);
    }

    public void setOnChangeListener(IndexListener val) {
        listener = val;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int right, int bottom) {
        // Unlike BSLinearLayout, unchanged passes do not notify, and the call runs before
        // super.onLayout, so the children still hold their previous positions when the listener
        // runs.
        if (changed && listener != null) {
            listener.onIndexChanged(0);
        }

        super.onLayout(changed, l, t, right, bottom);
    }

}
