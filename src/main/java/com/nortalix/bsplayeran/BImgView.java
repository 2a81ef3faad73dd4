/*
 * An AppCompat image view that paints a black background beneath its image on every draw; its
 * constructors only pass their arguments to the parent.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BImgView extends AppCompatImageView
{
    @Override protected void onDraw(Canvas canvas) {
        // Filling the canvas first means any area the image leaves uncovered or transparent shows
        // black, since super.onDraw paints the image on top.
        canvas.drawColor(Color.BLACK);
        super.onDraw(canvas);
    }

    public BImgView(Context context) {
        super(context);
    }

    public BImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
