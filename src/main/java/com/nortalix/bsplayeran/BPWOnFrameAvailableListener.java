/*
 * Passes each SurfaceTexture new-frame callback to native code, with no Java-side handling.
 */
package com.nortalix.bsplayeran;

import android.graphics.SurfaceTexture;

public class BPWOnFrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    @Override
    public native void onFrameAvailable(SurfaceTexture surfaceTexture);
}
