/*
 * Linear layout that reports a fixed position to an IndexListener after every layout pass, whether
 * or not anything changed, so the listener can act once this view has been laid out.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BSLinearLayout extends LinearLayout {

    private IndexListener listener = null;
    private int position = 0;

    public BSLinearLayout(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);

    }

    public BSLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The position is stored with the listener and reported unchanged on each later layout.
     */
    public void setOnChangeListener(IndexListener val, int position) {
        listener = val;
        this.position = position;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The listener runs after super.onLayout, so the children already have their final
        // positions.
        if (listener != null) {
            listener.onIndexChanged(position);
        }
    }

}
