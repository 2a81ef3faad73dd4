package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BPPlaybackUI extends AppCompatActivity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, BPBaseEngine.EngineListener, PlaybackController.PlaybackListener, PlaybackEvents.CompletionListener {

    private static final int SUBTITLE_OVERLAY_DELAY = 350;
    private static final int OVERLAY_FOCUS_DELAY = 900;
    private static final int MSG_ENGINE_EVENT = 1000;
    private static final int MSG_SHOW_ADS = 5001;
    private static final int MSG_PAUSE_FOR_DIALOG = 5002;
    private static final int MSG_SHOW_DIALOG = 5003;

    private class Chapter {
        public String label;
        public int start;
        public int end;
    }

    private class PendingAction {
        int type;
        Object payload;
        int index;
    }

    private static class UiHandler extends Handler {
        private final WeakReference<BPPlaybackUI> uiRef;

        public UiHandler(BPPlaybackUI owner) {
            uiRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            BPPlaybackUI ui = uiRef.get();
            if (ui == null || !ui.active) return;

            switch (msg.what) {
                case MSG_ENGINE_EVENT:
                    ui.handleEvent(msg.arg1, msg.arg2,
                            ((Long) msg.obj).longValue());
                    break;
                case MSG_SHOW_ADS:
                    if (ui.adBanner != null)
                        ui.adBanner.showAd();
                    break;
                case MSG_PAUSE_FOR_DIALOG:
                    if (ui.engine.hasVideo()) {
                        ui.engine.stopPlayback();
                        ui.uiHandler.sendMessageDelayed(
                                ui.uiHandler.obtainMessage(MSG_SHOW_DIALOG), 100);
                    }
                    break;
                case MSG_SHOW_DIALOG:
                    if (ui.engine.hasVideo())
                        ui.engine.stopPlayback();
                    break;
            }
        }
    }

    private enum PanelAction {
        SWITCH, EXAPND, CLOSE
    }

    private static enum DisplayMode {
        DM_BEST_FIT, DM_FILL, DM_ORIGINAL, DM_STRETCH, DM_16_9, DM_4_3;
        private static DisplayMode[] s_modes = values();

        public DisplayMode next() {
            return s_modes[(ordinal() + 1) % s_modes.length];
        }
    }

    // Sleep Timer
    private class SleepTimerTask implements Runnable {
        @Override
        public void run() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BPPlaybackUI.this).edit();
            if (editor != null) {
                editor.remove("savslptimer");
                editor.apply();
            }
            sleepTimer = null;
            handleCommand(17, false);
        }
    }

    private PlaybackController controller;

    private boolean inDialog;
    private boolean resumed;

    private int menuTimeout;

    Toast toast;

    private LinearLayout bottomBar;

    int playbackPositionMs;
    private boolean noDrag;
    private GestureDetector gestureDetector;

    private long lastFlingTime;

    int resumeOffset;
    private int subtitleRetryDelay;
    float screenBrightness;

    private List<Float> aspectRatios;
    private int aspectIndex;
    private List<String> aspectLabels;

    private int hideDelay;

    private int screenWidth;
    int brightnessStep;

    boolean dragging;
    int brightnessBase;
    int baseVolume;
    private int videoWidth;
    private int videoHeight;
    private int sourceWidth;
    private int sourceHeight;

    private int lastGestureType;
    float brightnessLevel;
    private int gestureState;

    private boolean controlsVisible2;

    private FrameLayout contentFrame;
    private ArrayList<BPBaseEngine.BPSubtitleInfo> subtitleList;
    private TextView subtitleView;
    private BSPImgView bitmapSubtitleView;

    private boolean expanded;
    private boolean fxChanged;
    private BPBaseEngine engine;
    private boolean seeking;
    boolean fullscreen;
    boolean gestureConsumed;
    private boolean isSubtitleResize;
    boolean controlsVisible3;
    final int controlsTimeout;

    private int subtitleMode;
    boolean controlsLocked;

    private int circleId;
    private int maxMargin;
    int lastAction;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pointerCount = event.getPointerCount();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (controlsVisible3)
                    lastFlingTime = System.currentTimeMillis();
                controlsVisible3 = false;
                commitSeek();
                if (gestureState > 0)
                    gestureState = 0;
                gestureConsumed = false;
                lastGestureType = -1;
                fullscreen = false;
                controlsLocked = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastGestureType = -1;
                brightnessLevel = getPointerDistance(event);
                if (!noDrag && brightnessLevel > 10.0F)
                    controlsVisible3 = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (controlsVisible3 && event.getPointerCount() >= 2) {
                    float dist = getPointerDistance(event);
                    if (dist > 10.0F) {
                        if (lastAction != 0)
                            adjustSubtitleTextSize((int) (dist - brightnessLevel));
                        else {
                            int delta = (int) (dist - brightnessLevel);
                            fxChanged = engine.getStreamIndex(1, delta) != 0;
                            if (engine.hasVideo())
                                engine.stopPlayback();
                        }
                        brightnessLevel = dist;
                    }
                }
                break;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            resumeOffset = (int) (maxMargin * 0.1D);
            brightnessStep = (int) (screenWidth * 0.05D);
        }
        boolean handled = true;
        if (pointerCount < 2)
            handled = gestureDetector.onTouchEvent(event);
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnlock:
                toggleScreenLock(true);
                break;
            case R.id.btnvmode:
                if (controlsVisible2)
                    scheduleHide();
                resetDisplayMode();
                updateVideoModeIcon();
                break;
            case R.id.btnprev:
                dispatchAction(9);
                break;
            case R.id.btnnext:
                dispatchAction(8);
                break;
            case R.id.btnjmpb:
                dispatchAction(4);
                break;
            case R.id.btnjmpf:
                dispatchAction(3);
                break;
            case R.id.btnplay:
                engine.setMediaState(2);
                if (controlsVisible2)
                    scheduleHide();
                break;
        }
    }

    private void setupOsdButtons(View parent) {
        ImageView btnl = (ImageView) parent.findViewById(R.id.osdopt_sw_l);
        btnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleHide();
                updateOsdGrid(PanelAction.SWITCH);
            }
        });
        ImageView btnp = (ImageView) parent.findViewById(R.id.osdopt_sw_p);
        btnp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleHide();
                updateOsdGrid(PanelAction.SWITCH);
            }
        });
    }

    private void showAspectDialog() {
        AspectRatioDialog dlg = new AspectRatioDialog();
        Bundle args = new Bundle();
        args.putCharSequenceArray("items",
                aspectLabels.toArray(new CharSequence[aspectLabels.size()]));
        args.putString("title",
                getString(R.string.s_sel_asp_rar));
        dlg.setArguments(args);
        dlg.setItemClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0 && which < aspectRatios.size()) {
                    aspectIndex = which;
                    engine.setRate(aspectRatios.get(aspectIndex).floatValue());
                    showToast(aspectLabels.get(aspectIndex));
                    refreshGridItem(2);
                }
            }
        });
        dlg.show(getSupportFragmentManager(), "BPARDlg");
    }

    @Override
    public void onEngineEvent(int eventType) {
        if (eventType == 1)
            handleCommand(17, false);
    }

    private void showJumpDialog() {
        if (inDialog)
            return;
        JumpToDialog dlg = new JumpToDialog();
        Bundle args = new Bundle();
        args.putInt("milisecpos",
                engine.getMediaPosition());
        args.putInt("milisecdur",
                engine.getMediaDuration());
        dlg.setArguments(args);
        dlg.setJumpListener(new JumpToDialog.JumpListener() {
            @Override
            public void onJump(int p) {
                if (p <= engine.getMediaDuration())
                    engine.setMediaPosition(p);
            }
        });
        dlg.show(getSupportFragmentManager(), "BPJmpToDlg");
    }

    /**
     * Video Effects
     */
    private void showVideoFxDialog() {
        final BPBaseEngine.BPVideoPAI pai = engine.createVideoPAI();

        final VideoFxDialog dlg = new VideoFxDialog();
        dlg.setup(controller.fxState != -1L,
                new VideoFxDialog.FxListener() {
                    @Override
                    public void onLevelChanged(int id, int pos) {

                        switch (id) {
                            case R.id.videofx_sat:
                                pai.sat = pos;
                                break;
                            case R.id.videofx_con:
                                pai.con = pos;
                                break;
                            case R.id.videofx_bri:
                                pai.bri = pos;
                                break;
                            case R.id.videofx_hue:
                                pai.hue = pos;
                                break;
                            default:
                                pai.bri = 0;
                                pai.con = 100;
                                pai.hue = 0;
                                pai.sat = 100;
                                controller.fxState = -1L;
                                break;
                        }

                        engine.procAmpOper(pai, false);
                        if (engine.hasVideo())
                            engine.stopPlayback();
                    }

                    @Override
                    public void onEffectClicked(int id, boolean on) {

                        // rotation/flip fx
                        switch (id) {
                            case R.id.videofx_flipv:
                                engine.applyEffect(BPBaseEngine.ImageEffect.FX_FLIP_V, 0);
                                break;
                            case R.id.videofx_fliph:
                                engine.applyEffect(BPBaseEngine.ImageEffect.FX_FLIP_H, 0);
                                break;
                            case R.id.videofx_rot90ccw:
                                engine.applyEffect(BPBaseEngine.ImageEffect.FX_ROTATE_90CCW, 0);
                                break;
                            case R.id.videofx_rot90cw:
                                engine.applyEffect(BPBaseEngine.ImageEffect.FX_ROTATE_90CW, 0);
                                break;
                        }

                        if (engine.hasVideo())
                            engine.stopPlayback();

                        dlg.setEffectStates(engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_FLIP_V),
                                engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_FLIP_H),
                                engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_ROTATE_90CCW),
                                engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_ROTATE_90CW));
                    }

                    @Override
                    public void onSaveDefault(boolean on) {
                        // save to prefs
                        SharedPreferences prefs;
                        SharedPreferences.Editor editor;

                        prefs = PreferenceManager.getDefaultSharedPreferences(BPPlaybackUI.this);
                        if (prefs == null)
                            return;

                        editor = prefs.edit();
                        if (editor == null)
                            return;

                        if (on) {
                            long val = -1L;
                            long packed = (((long) (pai.bri + 100) << 8 | pai.con) << 8 | pai.sat) << 16 | (pai.hue + 180);
                            if (packed != 431181004980L) { // default value
                                val = packed;
                            }
                            editor.putLong("rtprvideofx", val);
                            controller.fxState = val;
                        } else {
                            editor.remove("rtprvideofx");
                            controller.fxState = -1L;
                        }
                        editor.apply();
                    }
                });

        dlg.setEffectStates(engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_FLIP_V),
                engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_FLIP_H),
                engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_ROTATE_90CCW),
                engine.isEffectSupported(BPBaseEngine.ImageEffect.FX_ROTATE_90CW));

        engine.procAmpOper(pai, true);

        dlg.setVideoParams(pai);
        dlg.show(getSupportFragmentManager(), "showVideoFxDlg");
    }

    /**
     * Subtitles
     */
    CharSequence[] buildSubtitleLabels() {
        if (subtitleList == null || subtitleList.size() < 1)
            return null;

        Resources res = getResources();
        String[] ln = res.getStringArray(R.array.lngiso);
        String[] cn = res.getStringArray(R.array.lngcountry);
        CharSequence[] items = new CharSequence[subtitleList.size()];

        for (int i = 0; i < subtitleList.size(); i++) {
            BPBaseEngine.BPSubtitleInfo sri = subtitleList.get(i);
            if (sri.lng != null) {
                if (sri.lng.length() == 2) {
                    items[i] = sri.lng;
                    continue;
                }
                if (sri.lng.length() > 3) {
                    items[i] = sri.lng;
                    continue;
                }
                if (sri.lng.length() == 3) {
                    if (sri.lng.equals("unk"))
                        items[i] = BSPMisc.getFileName(sri.name);
                    else {
                        int loc = indexOfString(ln, sri.lng);
                        if (loc >= 0 && cn.length > loc)
                            items[i] = cn[loc];
                        else
                            items[i] = getString(R.string.s_unknown);
                    }
                }
            } else
                items[i] = BSPMisc.getFileName(sri.name);
        }

        return items;
    }

    private void showSubtitleChoice() {
        if (subtitleList == null || subtitleList.size() <= 0)
            return;

        final CharSequence[] labels = buildSubtitleLabels();
        if (labels == null)
            return;

        SubtitleChoiceDialog dlg = new SubtitleChoiceDialog();
        dlg.setDialogFactory(new SubtitleChoiceDialog.DialogFactory() {
            @Override
            public Dialog createDialog(Bundle args) {

                AlertDialog.Builder builder = new AlertDialog.Builder(BPPlaybackUI.this);
                builder.setTitle(R.string.s_sel_subs);
                builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (subtitleList != null && which < subtitleList.size()) {
                            engine.setStreamEnabled(-1, false);
                            engine.setStreamEnabled(which + 1, true);
                            showToastText(labels[which].toString());
                            refreshGridItem(3);
                        }
                        dialog.dismiss();
                    }
                });

                return builder.create();
            }
        });
        dlg.show(getSupportFragmentManager(), "BPSubsChoice");
    }

    private void setTextState(boolean on, int type) {
        if (on) {
            boolean isMedia = isMediaKey(type);
            subtitleMode = type;
            subtitleRetryDelay = isMedia ? OVERLAY_FOCUS_DELAY : SUBTITLE_OVERLAY_DELAY;
            if (subtitleView != null)
                subtitleView.setVisibility(isMedia ? View.VISIBLE : View.GONE);
            if (bitmapSubtitleView != null)
                bitmapSubtitleView.setVisibility(isMedia ? View.GONE : View.VISIBLE);
            restoreSavedPosition();
        } else {
            if (subtitleView != null)
                subtitleView.setVisibility(View.GONE);
            if (bitmapSubtitleView != null)
                bitmapSubtitleView.setVisibility(View.GONE);
            subtitleRetryDelay = 900;
        }
        isSubtitleResize = on;
        refreshGridItem(3);
    }

    private void restoreSavedPosition() {
        if (playbackPositionMs >= 0)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs == null)
            return;

        float lastPos = prefs.getFloat("rtprfspos", 0.0F);
        if (lastPos == 0.0F)
            return;

        if (screenWidth == 0)
            updateVideoSize();

        playbackPositionMs = (int) (lastPos * maxMargin);
        adjustSubtitleMargin(0);
    }

    /**
     * Online Subtitles
     */
    private void showOnlineSubs() {
        int count = engine.getOnlineSubtitleInfo(-1, null);
        if (count <= 0)
            return;

        showToastRes(R.string.s_subs_found);

        final CharSequence[] names = new CharSequence[count];
        final boolean[] selected = new boolean[names.length];
        BPBaseEngine.BPSubtitleInfo info = engine.createSubtitleInfo();

        for (int i = 0; i < count; i++) {
            if (engine.getOnlineSubtitleInfo(i, info) == 0) {
                String desc = info.name + " - " + info.lng;
                if (info.rating > 0)
                    desc += " (" + info.rating + "/5)";
                names[i] = desc;
            }
        }

        SubtitleChoiceDialog dlg = new SubtitleChoiceDialog();
        dlg.setDialogFactory(new SubtitleChoiceDialog.DialogFactory() {
            @Override
            public Dialog createDialog(Bundle args) {

                AlertDialog.Builder builder = new AlertDialog.Builder(BPPlaybackUI.this);
                builder.setTitle(R.string.s_sel_subs);

                builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideOverlay();
                        dialog.dismiss();
                        selected[which] = true;
                        downloadSubtitle(selected);
                    }
                });

                return builder.create();
            }
        });
        dlg.show(getSupportFragmentManager(), "onlsubres");
    }

    void downloadSubtitle(boolean[] selected) {
        int idx = -1;
        int len = selected.length;
        for (int i = 0; i < len; i++) {
            if (selected[i]) {
                idx = i;
                break;
            }
        }

        if (idx >= 0) {
            engine.downloadOnlineSubs(idx);
            showToastRes(R.string.s_subs_download);
        }
    }

    private Point scalePoint(int x, int y) {
        if (sourceWidth == 0)
            return new Point(x, y);
        float xScale = sourceWidth / (float) videoWidth;
        float yScale = sourceHeight / (float) videoHeight;
        return new Point((int) (x * xScale), (int) (y * yScale));
    }
}
