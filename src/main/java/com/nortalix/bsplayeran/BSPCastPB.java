/*
 * Cast player that passes action codes to callback.releaseThumbnail and bitmap requests to
 * callback.loadThumbnail. When no callback is set, actions are dropped and resizeSubBitmap returns
 * null.
 */
package com.nortalix.bsplayeran;

import android.graphics.Bitmap;

public class BSPCastPB extends CastPlayerBase {
    static String defaultText = "";
    private  CastCallback callback;

    public void actionCallback(int action) {

        if(callback!=null) {
            callback.releaseThumbnail(action);
        }
    }

    public Bitmap resizeSubBitmap(int w, int h) {

        if(callback!=null) {

            return callback.loadThumbnail(w,h);
        }

        return null;
    }

}
