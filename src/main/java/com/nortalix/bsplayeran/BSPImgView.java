/*
 * View that draws one bitmap through a scale matrix and measures itself at a size the caller gives
 * once a bitmap size is known. setBitmap recycles the previous bitmap and stores the new one along
 * with its size. setViewSize sets the measured size and builds the matrix that stretches the
 * bitmap to fill it. Drawing and bitmap swaps lock on the view, so onDraw never runs in the middle
 * of a swap.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class BSPImgView extends View {
    private Bitmap bitmap = null;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Matrix matrix = new Matrix();

    public BSPImgView(Context context) {
        super(context);
    }

    public BSPImgView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public BSPImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        synchronized(this)
        {
            if (bitmap != null)
                canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Until a bitmap size is set, normal measuring applies; after that the view takes
        // viewWidth by viewHeight, which stay 0 until setViewSize is called.
        if (bitmapWidth > 0 && bitmapHeight > 0)
            setMeasuredDimension(viewWidth, viewHeight);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setBitmap(Bitmap val)
    {
        // clearBitmap takes the same lock itself, so the old bitmap is recycled before the new one
        // is stored.
        clearBitmap();

        synchronized(this)
        {
            bitmap = val;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        // requestLayout is needed because the bitmap size decides which measuring branch onMeasure
        // takes.
        requestLayout();
        invalidate();
    }

    public void clearBitmap()
    {
        synchronized(this)
        {
            bitmapWidth = 0;
            bitmapHeight = 0;

            if (bitmap != null)
            {
                // Recycling frees the old bitmap's pixels, so a bitmap handed to setBitmap must
                // not be used by the caller once it is replaced or cleared.
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Only changes the size used by onMeasure and by setViewSize's scale; the matrix is not
     * rebuilt until setViewSize runs.
     */
    public void setBitmapSize(int width, int height)
    {
        bitmapWidth = width;
        bitmapHeight = height;
    }

    public void setViewSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;

        // Example: a 200x100 bitmap in a 400x300 view gives scales 2.0 and 3.0, so the aspect
        // ratio is not kept; equal sizes leave the identity matrix.
        float scale_x = (float)viewWidth/bitmapWidth;
        float scale_y = (float)viewHeight/bitmapHeight;
        matrix.reset();

        if (viewWidth!=bitmapWidth || viewHeight!=bitmapHeight)
            matrix.postScale(scale_x, scale_y);
    }

}
