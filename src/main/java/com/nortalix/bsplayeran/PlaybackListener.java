/*
 * Fragment that inflates the playback layout and forwards its SurfaceView's lifecycle to the host
 * activity. The host must implement VideoListener, and onAttach fails if it does not. onCreateView
 * registers this fragment as the surface holder's callback and then hands the views to the host.
 * Each surface callback updates surfaceReady before relaying the event, so isSurfaceReady tells
 * whether a surface is live.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PlaybackListener extends Fragment implements SurfaceHolder.Callback {

    public interface VideoListener {
        void onViewInflated(SurfaceView surfaceView, View uiView);
        void onSurfaceReady(SurfaceHolder holder);
        void onSurfaceDestroyed(SurfaceHolder holder);
        void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);
    }

    VideoListener callback;
    private boolean surfaceReady;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Every later callback uses this without a null check, so attaching must succeed
            // before views are created.
            callback = (VideoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IVideoFragEvents");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation so a recreated fragment reports no surface until surfaceCreated
        // fires.
        surfaceReady = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bppbui_l, container,false); // Inflate the base UI layout
        SurfaceView surface = view.findViewById(R.id.bppbsurface);
        // Registered before the host sees the views, so surface events come through this fragment,
        // which tracks readiness before relaying them.
        surface.getHolder().addCallback(this);
        callback.onViewInflated(surface,view);
        return view;
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before notifying, so the host already sees isSurfaceReady as true inside
        // onSurfaceReady.
        surfaceReady = true;
        callback.onSurfaceReady(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        callback.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before the host is told, so code run from onSurfaceDestroyed sees no surface.
        surfaceReady = false;
        callback.onSurfaceDestroyed(holder);
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }
}
