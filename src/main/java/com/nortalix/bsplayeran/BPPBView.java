/*
 * BPPBView is a SurfaceView subclass that adds no behavior. Its four constructors pass through to
 * SurfaceView, so it can be built in code or inflated from layout XML with style attributes.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class BPPBView extends SurfaceView {
    public BPPBView(Context context) {
        super(context);
    }

    public BPPBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BPPBView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BPPBView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
