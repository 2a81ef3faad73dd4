package com.nortalix.bsplayeran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/** What the system does for the playback screen and Robolectric doesn't: bind BPService, give the video view a surface. */
final class PlaybackHost {
    private PlaybackHost() {
    }

    /** The screen's bindService of BPService gets the binder of a new (not yet created) service. */
    static ServiceController<BPService> bindService() {
        ServiceController<BPService> service = Robolectric.buildService(BPService.class);
        // Without this registration Robolectric hands no binder to the screen's bindService of
        // BPService, so the screen would never get the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BPService.class), service.get().onBind(null));
        return service;
    }

    /** Hands the video view, if the activity has one, a surface with the frame (null: the view's size). */
    static void surface(Activity activity, Rect frame) {
        View video = activity.findViewById(R.id.bppbsurface);
        if (video == null)
            return;
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                // A new Rect on each call, so a caller changing it leaves the frame untouched.
                // With no frame, the size is read when asked, so a view not yet laid out gives
                // 0x0.
                return frame != null ? new Rect(frame) : new Rect(0, 0, video.getWidth(), video.getHeight());
            }
        };
        ShadowSurfaceView surface = Shadow.extract(video);
        // Walks a copy, so a callback that adds or removes callbacks while it runs cannot break
        // the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(surface.getFakeSurfaceHolder().getCallbacks()))
            cb.surfaceCreated(holder);
    }
}
