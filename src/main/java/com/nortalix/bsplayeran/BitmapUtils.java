/*
 * Builds the bitmaps shown as file-browser cells. It loads shared type icons once, decodes and
 * scales image files to fit a box, and pads smaller images or icons onto a cell-sized canvas, with
 * an optional gray outline and a network badge in the bottom-right corner. loadIcons must run
 * first, because it fills the static icons and the icon-derived item size, and every method that
 * draws the badge reads lanIcon. Cell sizes come from the static FileBrowserAdapter2.cellWidth and
 * cellHeight, and item sizes come from computeItemSize, so all callers share one layout. Each
 * drawing method returns a new bitmap or hands back its input unchanged.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class BitmapUtils {
    /**
     * Decoded once by loadIcons and shared by all callers; they stay null until then, and lanIcon
     * is the badge painted over cells whose lan flag is set.
     */
    public static Bitmap videoIcon = null;
    public static Bitmap audioIcon = null;
    public static Bitmap folderIcon = null;
    public static Bitmap subtitleIcon = null;
    public static Bitmap unknownIcon = null;
    public static Bitmap backIcon = null;
    public static Bitmap lanIcon = null;

    static int reservedSize;

    /**
     * Item box derived from the video icon: itemOffset starts as the icon width and is added to it
     * to give itemWidth, while itemHeight follows the cell aspect ratio.
     */
    static int itemOffset;
    static int iconWidth;
    static int iconHeight;
    static int itemWidth;
    static int itemHeight;

    /**
     * Sizes an item to the cell's aspect ratio: with a 48x48 icon and offset 48, itemWidth is 96,
     * and a 200x150 cell gives ratio 1.333 and itemHeight 72. The cell sizes are divided as
     * doubles, so a zero cell height gives an infinite or NaN ratio rather than an exception, and
     * itemHeight then casts to 0.
     */
    public static void computeItemSize() {
        double ratio = (double)FileBrowserAdapter2.cellWidth / (double)FileBrowserAdapter2.cellHeight;

        itemWidth = iconWidth + itemOffset;
        itemHeight = (int)((double)itemWidth / ratio);

        // Reached only when itemOffset is negative; the item then falls back to the bare icon size
        // with no offset.
        if (itemWidth < iconWidth)
        {
            itemWidth = iconWidth;
            itemHeight = iconHeight;
            itemOffset = 0;
        }
    }

    /**
     * Runs once, since a non-null videoIcon means the set is already loaded. Each drawable must be
     * a BitmapDrawable or the cast throws.
     */
    public static void loadIcons(Context context) {
        if (videoIcon != null) return;

        Resources res = context.getResources();
        videoIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_video)).getBitmap();
        audioIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_audio)).getBitmap();
        folderIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_folder)).getBitmap();
        subtitleIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_subtitle)).getBitmap();
        unknownIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_unknown)).getBitmap();
        backIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_back)).getBitmap();
        lanIcon = ((BitmapDrawable)res.getDrawable(R.drawable.ic_lan)).getBitmap();

        iconWidth = videoIcon.getWidth();
        iconHeight =  videoIcon.getHeight();

        // The offset equals one icon width, so an item is twice as wide as the icon before
        // computeItemSize applies the ratio.
        itemOffset = videoIcon.getWidth();

        computeItemSize();
    }

    /**
     * Decodes the file and scales it to fit inside maxWidth by maxHeight while keeping its aspect
     * ratio. A missing or undecodable file gives a blank RGB_565 bitmap of the box size, and a
     * non-positive box gives a blank 100x100 one. The badge and outline are drawn only when lan is
     * set or the theme background is opaque, and the outline also needs transparent.
     */
    public static Bitmap decodeFramedScaled(String path, int maxWidth, int maxHeight, boolean lan, boolean transparent) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        Bitmap scaledBitmap;
        if ((bitmap == null) || (bitmap.getWidth() <= 0) || (bitmap.getHeight() <= 0) || (maxWidth <= 0) || (maxHeight <= 0)) {
            if ((maxWidth > 0) && (maxHeight > 0)) {
                scaledBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.RGB_565);
            } else {
                scaledBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
            }
        } else {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();

            // From here w holds width over height, and h is not used again.
            w /= h; // aspect ratio

            // Tries the full width first: a 1920x1080 image in 320x240 gives h_scale
            // (int)(320/1.778) = 180, which fits, so the result is 320x180. A 1080x1920 image
            // gives 568, too tall, so the width becomes (int)(240*0.5625) = 135 and the result is
            // 135x240.
            int h_scale = (int) (maxWidth / w);
            float w_scale = maxHeight * w;

            if (h_scale >  maxHeight) {
                maxWidth = (int) w_scale;
            } else {
                maxHeight = h_scale;
            }

            // A same-size source is copied as a mutable bitmap the Canvas below can draw on,
            // separate from the decoded source that is recycled next.
            if ((bitmap.getWidth() == maxWidth) && (bitmap.getHeight() == maxHeight)) {
                scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
            } else {
               scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            }

            // The decoded source is not needed once scaled; the check keeps it alive if the result
            // is the same object.
            if (bitmap != scaledBitmap) {
                bitmap.recycle();
            }

            if (lan || !ThemeConfig.transparentBackground) {
                Canvas canvas = new Canvas(scaledBitmap);

                if (lan) {
                    canvas.drawBitmap(lanIcon, maxWidth - lanIcon.getWidth(), maxHeight - lanIcon.getHeight(), null);
                }

                if (transparent) {
                    // The rectangle ends one pixel short of the size so the right and bottom
                    // strokes land on the last pixel column and row instead of outside the bitmap.
                    RectF rect = new RectF(0, 0, maxWidth - 1, maxHeight - 1);

                    Paint p = new Paint();
                    p.setColor(Color.GRAY);
                    p.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(rect, p);
                }
            }
        }

        return scaledBitmap;
    }

    /**
     * Same decode and fallback as decodeFramedScaled, but stretches to exactly maxWidth by
     * maxHeight without keeping the aspect ratio. It always draws the outline when lan is set or
     * the theme background is opaque.
     */
    public static Bitmap decodeBorderedScaled(String path, int maxWidth, int maxHeight, boolean lan) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        Bitmap scaledBitmap;
        if ((bitmap == null) || (bitmap.getWidth() <= 0) || (bitmap.getHeight() <= 0) || (maxWidth <= 0) || (maxHeight <= 0)) {
            if ((maxWidth > 0) && (maxHeight > 0)) {
                scaledBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.RGB_565);
            } else {
                scaledBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
            }
        } else {
            if ((bitmap.getWidth() == maxWidth) && (bitmap.getHeight() == maxHeight)) {
                scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
            } else {
               scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            }

            if (bitmap != scaledBitmap) {
                bitmap.recycle();
            }

            if (lan || !ThemeConfig.transparentBackground) {
                Canvas canvas = new Canvas(scaledBitmap);

                if (lan) {
                    canvas.drawBitmap(lanIcon, maxWidth - lanIcon.getWidth(), maxHeight - lanIcon.getHeight(), null);
                }

                RectF rect = new RectF(0, 0, maxWidth - 1, maxHeight - 1);

                Paint p = new Paint();
                p.setColor(Color.GRAY);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawRect(rect, p);
            }
        }

        return scaledBitmap;
    }

    // for Icons - put icon into center of the cell w/o scaling (and lan icon)
    public static Bitmap createCenteredBitmap(int w, int h, Bitmap icon, boolean lan) {
        // Non-positive sizes become 32 so createBitmap gets a valid size.
        if (w <= 0) w = 32;
        if (h <= 0) h = 32;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Opaque black unless the theme asks for a transparent background.
        canvas.drawColor(ThemeConfig.transparentBackground ? Color.TRANSPARENT : Color.BLACK);
        // The icon is centred on FileBrowserAdapter2's cell size rather than on w and h, while the
        // badge is placed from w and h.
        canvas.drawBitmap(icon, (FileBrowserAdapter2.cellWidth / 2) - (icon.getWidth() / 2), (FileBrowserAdapter2.cellHeight / 2) - (icon.getHeight() / 2), null);

        if (lan) {
            canvas.drawBitmap(lanIcon, w - lanIcon.getWidth(), h - lanIcon.getHeight(), null);
        }

        return bitmap;
    }

    // for Icons - put icon into center of the cell w/o scaling
    public static Bitmap createFramedBitmap(int w, int h, Bitmap icon, boolean lan, boolean transparent) {
        if (w <= 0) w = 32;
        if (h <= 0) h = 32;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Always a black background whatever the theme, with the rounded 5-pixel outline only when
        // transparent is set.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(icon, (FileBrowserAdapter2.cellWidth / 2) - (icon.getWidth() / 2), (FileBrowserAdapter2.cellHeight / 2) - (icon.getHeight() / 2), null);

        if (lan) {
            canvas.drawBitmap(lanIcon, w - lanIcon.getWidth(), h - lanIcon.getHeight(), null);
        }

        if (transparent) {
            RectF rect = new RectF(0, 0, w - 1, h - 1);

            Paint p = new Paint();
            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, 5, 5, p);
        }

        return bitmap;
    }

    /**
     * Like createFramedBitmap, but it always draws the gray outline, with square corners.
     */
    public static Bitmap createBorderedBitmap(int w, int h, Bitmap icon, boolean lan) {
        if (w <= 0) w = 32;
        if (h <= 0) h = 32;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(icon, (FileBrowserAdapter2.cellWidth / 2) - (icon.getWidth() / 2), (FileBrowserAdapter2.cellHeight / 2) - (icon.getHeight() / 2), null);

        if (lan) {
            canvas.drawBitmap(lanIcon, w - lanIcon.getWidth(), h - lanIcon.getHeight(), null);
        }

        RectF rect = new RectF(0, 0, w - 1, h - 1);

        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, p);

        return bitmap;
    }

    /**
     * Pads a smaller bitmap onto a transparent item-sized canvas. It returns the input unchanged
     * when the item size is unset or the bitmap is not strictly smaller in both dimensions. With a
     * 96x72 item and a 48x48 bitmap, the offsets are 48-24 = 24 and 36-24 = 12.
     */
    public static Bitmap fitWithBorder(Bitmap bitmap) {
        if (itemWidth <= 0) return bitmap;
        if (itemHeight <= 0) return bitmap;

        if ((itemWidth <= bitmap.getWidth()) || (itemHeight <= bitmap.getHeight())) return bitmap;

        Bitmap bitmapScaled = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapScaled);

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, (itemWidth / 2) - (bitmap.getWidth() / 2), (itemHeight / 2) - (bitmap.getHeight() / 2), null);

        RectF rect = new RectF(0,0,itemWidth - 1, itemHeight - 1);

        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, 5, 5, p);

        return bitmapScaled;
    }

    /**
     * Empty outlined item frame used as a placeholder; a zero item size, as before loadIcons,
     * gives a plain 64x64 bitmap.
     */
    public static Bitmap createItemBitmap() {
        if ((itemWidth == 0) || (itemHeight == 0)) {
            return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }

        Bitmap bitmap = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.TRANSPARENT);

        RectF rect = new RectF(0,0,itemWidth - 1, itemHeight - 1);

        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, 5, 5, p);

        return bitmap;
    }

    /**
     * Same padding as fitWithBorder but to the cell size. The badge is drawn after the outline so
     * it sits on top.
     */
    public static Bitmap fitToScreen(Bitmap bitmap, boolean lan, boolean transparent) {
        if ((FileBrowserAdapter2.cellWidth == 0) || (FileBrowserAdapter2.cellHeight == 0)) return bitmap;

        if ((FileBrowserAdapter2.cellWidth <= bitmap.getWidth()) || (FileBrowserAdapter2.cellHeight <= bitmap.getHeight())) return bitmap;

        Bitmap bitmapScaled = Bitmap.createBitmap(FileBrowserAdapter2.cellWidth, FileBrowserAdapter2.cellHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapScaled);

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, (FileBrowserAdapter2.cellWidth / 2) - (bitmap.getWidth() / 2), (FileBrowserAdapter2.cellHeight / 2) - (bitmap.getHeight() / 2), null);

        Paint p = new Paint();

        if (transparent) {
            RectF rect = new RectF(0,0,FileBrowserAdapter2.cellWidth - 1, FileBrowserAdapter2.cellHeight - 1);
            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, 5, 5, p);
        }

        if (lan) {
            canvas.drawBitmap(lanIcon, FileBrowserAdapter2.cellWidth - lanIcon.getWidth(), FileBrowserAdapter2.cellHeight - lanIcon.getHeight(), null);
        }

        return bitmapScaled;
    }

    /**
     * Cell-sized placeholder, which is 64x64 while the cell size is zero and outlined only when
     * transparent is set.
     */
    public static Bitmap createScreenPlaceholder(boolean transparent) {
        if ((FileBrowserAdapter2.cellWidth == 0) || (FileBrowserAdapter2.cellHeight == 0)) {
            return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }

        Bitmap bitmap = Bitmap.createBitmap(FileBrowserAdapter2.cellWidth, FileBrowserAdapter2.cellHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.TRANSPARENT);

        if (transparent) {
            RectF rect = new RectF(0,0,FileBrowserAdapter2.cellWidth - 1, FileBrowserAdapter2.cellHeight - 1);
            Paint p = new Paint();
            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, 5, 5, p);
        }

        return bitmap;
    }

    /**
     * Only a zero size gets the 64x64 fallback.
     */
    public static Bitmap createRoundedBitmap(int w, int h) {
        if ((w == 0) || (h == 0)) {
            return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.TRANSPARENT);

        RectF rect = new RectF(0,0,w - 1, h - 1);
        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, 5, 5, p);

        return bitmap;
    }

    /**
     * Pads to w by h with an outline and an optional badge. It returns the input when a size is
     * zero or the bitmap is not strictly smaller in both dimensions.
     */
    public static Bitmap fitToSize(Bitmap bitmap, int w, int h, boolean lan) {
        if ((w == 0) || (h == 0)) return bitmap;

        if ((w <= bitmap.getWidth()) || (h <= bitmap.getHeight())) return bitmap;

        Bitmap bitmapScaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapScaled);

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, (w / 2) - (bitmap.getWidth() / 2), (h / 2) - (bitmap.getHeight() / 2), null);

        RectF rect = new RectF(0,0,w - 1, h - 1);

        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, 5, 5, p);

        if (lan) {
            canvas.drawBitmap(lanIcon, w - lanIcon.getWidth(), h - lanIcon.getHeight(), null);
        }

        return bitmapScaled;
    }

    /**
     * Paints a light gray rounded fill and a dark gray 2-pixel outline first, then centres the
     * bitmap over them, so the image covers the fill. It uses the same size guards as fitToSize.
     */
    public static Bitmap createFilledFrame(Bitmap bitmap, int w, int h, boolean lan) {
        if ((w == 0) || (h == 0)) return bitmap;

        if ((w <= bitmap.getWidth()) || (h <= bitmap.getHeight())) return bitmap;

        Bitmap bitmapScaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapScaled);

        canvas.drawColor(Color.TRANSPARENT);

        RectF rect = new RectF(0,0,w - 1, h - 1);

        Paint p = new Paint();
        p.setColor(Color.LTGRAY);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(4.0f);
        canvas.drawRoundRect(rect, 5, 5, p);

        p.setColor(Color.DKGRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0f);
        canvas.drawRoundRect(rect, 5, 5, p);

        canvas.drawBitmap(bitmap, (w / 2) - (bitmap.getWidth() / 2), (h / 2) - (bitmap.getHeight() / 2), null);

        if (lan) {
            canvas.drawBitmap(lanIcon, w - lanIcon.getWidth(), h - lanIcon.getHeight(), null);
        }

        return bitmapScaled;
    }
}
