/*
 * Draws a fixed 4 by 2 grid of colour swatches and reports the swatch under a touch or drag to a
 * listener. Each swatch is a filled square with a black outline. initialize turns 40 dp and 8 dp
 * into the pixel cell size and gap, and derives the size that onMeasure reports. onDraw lays out
 * the palette row by row, and onTouchEvent maps the touch point back to the same row-major palette
 * index.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BPColorPicker1 extends View {
    public interface ColorChangeListener {
        void onColorSelected(int color);
    }

    private Paint paint;
    private ColorChangeListener colorListener;
    private final int[] palette = new int[]
    {
        0xFFFFFFFF,
        0xFFFFFF00,
        0xFF00FF00,
        0xFF80FFFF,

        0xFF0080FF,
        0xFF0000FF,
        0xFFFF0000,
        0xFFFF8000,
    };

    private int itemSize = 50;
    private int itemGap = 10;
    /**
     * These defaults give 230 by 110, but every constructor calls initialize, which replaces them
     * with density-scaled values.
     */
    private int width = (itemSize + itemGap) * 4 - itemGap;
    private int height = (itemSize + itemGap) * 2 - itemGap;

    public BPColorPicker1(Context context) {
        super(context);
        initialize(context);
    }

    public BPColorPicker1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BPColorPicker1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public BPColorPicker1(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(32);
        // At 480 dpi the scale is 3, so the cell is 120 px and the gap 24 px. That gives a width
        // of 4 * 144 - 24 = 552 and a height of 2 * 144 - 24 = 264.
        itemSize = (int)dpToPx(40, context);
        itemGap = (int)dpToPx(8, context);
        width = (itemSize + itemGap) * 4 - itemGap;
        height = (itemSize + itemGap) * 2 - itemGap;
    }

    /**
     * With no listener set, touches are still consumed but no colour is reported.
     */
    void setColorChangeListener(ColorChangeListener listener) {
        colorListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = 0;

        Rect r = new Rect();
        int y = 0;
        int n = 0;
        for (int i = 1; i <= 2; i++)
        {
            int x = 0;
            for (int j = 1; j <= 4; j++)
            {
                r.set(x, y, x + itemSize, y + itemSize);
                // n counts 0 to 7 across rows, so the top row shows palette[0..3] and the bottom
                // row palette[4..7].
                color = palette[n];

                paint.setColor(color);
                paint.setStrokeWidth(0);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(r, paint);

                // The outline is drawn over the fill using the same rectangle, so the paint style
                // and width must be reset for each cell.
                paint.setColor(0xFF000000);
                paint.setStrokeWidth(3);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(r, paint);
                n++;
                x += itemSize + itemGap;
            }

            y += itemSize + itemGap;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always exactly the grid size computed in
        // initialize.
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action, including ACTION_DOWN, keeps the gesture's later MOVE
        // events coming to this view.
        boolean handled = true;
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // 1-based column under the touch point; touches in the gap are ignored
                int n = ((int)(x / (itemSize + itemGap)) + 1);
                // Right edge of column n; x past it falls in the gap after that column, and a drag
                // past the fourth column leaves the grid.
                int limit = n * itemSize + (n - 1) * itemGap;
                // With 120 px cells and 24 px gaps, x = 130 gives n = 1 and limit = 120, so the
                // touch is in a gap and is dropped. x = 150 gives n = 2 and limit = 264, so it is
                // accepted.
                if (x > limit || n > 4)
                    return handled;
                // With a 144 px row step, y = 150 moves column 2 to index 6, which reports
                // palette[5].
                if (y >= (itemSize + itemGap))
                    n += 4;
                // Guards against touches left of zero, which would index past the palette.
                if (n > 0 && n <= 8 && colorListener != null)
                    colorListener.onColorSelected(palette[n - 1]);
                break;
        }
        return handled;
    }

    private float dpToPx(float dips, Context context) {
        // 160 dpi is the baseline where one dp equals one pixel.
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return dips * (density / 160);
    }

}
