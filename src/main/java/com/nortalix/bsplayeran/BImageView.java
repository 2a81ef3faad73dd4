/*
 * An ImageView that redraws itself whenever it is shifted horizontally.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BImageView extends ImageView
{
    @Override
    public void offsetLeftAndRight(int offset)
    {
        super.offsetLeftAndRight(offset);
        // Calling invalidate right after the shift makes the view redraw at its new position.
        invalidate();
    }

    public BImageView(Context context, AttributeSet attrs){super(context, attrs);}
    public BImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
