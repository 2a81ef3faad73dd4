/*
 * Loads a thumbnail off the UI thread and then shows it in an ImageView. execute takes the image
 * path as its first parameter, and doInBackground decodes it framed and scaled to twice the item
 * size. onPostExecute sets the image only when decoding gave a bitmap and the view still exists.
 */
package com.nortalix.bsplayeran;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
    
	private String path;
    /**
     * Held weakly, so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewRef;

    @Override
    protected Bitmap doInBackground(String... params) {
       return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
       showBitmap(bitmap);
    }

    public ThumbnailTask(ImageView imageView) {
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    protected Bitmap loadBitmap(String... params) {
       path = params[0];       
       Bitmap b;
       b = BitmapUtils.decodeFramedScaled(path, BitmapUtils.itemWidth * 2, BitmapUtils.itemHeight * 2, false, false);
       return b;
    }

    protected void showBitmap(final Bitmap bitmap) {
        if (imageViewRef != null) {
           if (bitmap != null) {
             final ImageView imageView = imageViewRef.get();
             if (imageView != null) {
                   imageView.setImageBitmap(bitmap);                                                 
             }
            }
         }
     }
}
