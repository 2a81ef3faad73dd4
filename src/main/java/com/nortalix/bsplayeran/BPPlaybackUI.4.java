package com.nortalix.bsplayeran;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BPPlaybackUI extends AppCompatActivity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, BPBaseEngine.EngineListener, PlaybackController.PlaybackListener,
        VideoController.VideoListener {

    final int controlsTimeout;

    private final int swipeMinDistance;
    private final int swipeMinVelocity;

    private BPBaseEngine engine;

    private View rootView; // this view contains entire UI elements
    private FrameLayout contentFrame;

    private BSPImgView bitmapSubtitleView;
    private TextView subtitleView;

    private LinearLayout bottomBar;

    SeekBar seekBar;
    private ImageButton menuButton;

    private String currentPath;

    float screenBrightness;  // window brightness used while the controls are shown

    boolean autoRotateEnabled; // sensor rotation is used when no orientation is requested

    private boolean active;
    private boolean resumePending;
    private boolean controlsLocked;

    private boolean controlsVisible2;
    private boolean hdmiAutoRestore;

    private boolean expanded; // true while the osd grid is expanded
    boolean controlsWasHidden;
    private boolean brightnessAuto;

    private final UiHandler uiHandler;

    boolean gestureConsumed;
    private boolean gestureLocked;

    private DisplayMode displayMode;

    private LinearLayout controlsLayout;

    private int currentOrientation;

    private ArrayList<BPBaseEngine.BPSubtitleInfo> subtitleList;

    private boolean abRepeatVisible;
    private int circleId;  // id of the osd expand/collapse button

    private int hideDelay; // id of the osd grid view
    private int menuTimeout; // id of the osd panel

    private List<Float> aspectRatios;

    private int lastTapY; // non-negative while muted
    int basePositionMs;
    int brightnessBase;
    int lastTapX; // last requested orientation, -1 until one is chosen
    private int maxMargin; // maximum value of the subtitle bottom margin

    int subtitleTextSize; // subtitle text size in pixels while resizing
    int subtitleBottomMargin;

    private boolean isSubtitleResize;
    private int subtitleMode;
    private int playbackOffset; // subtitle offset in msec
    private int blinkInterval; // delay before the controls are hidden

    private SleepTimerTask sleepTimer; // pending sleep timer, null when off

    private Runnable autoHideTask;

    private static class UiHandler extends Handler {
        private final WeakReference<BPPlaybackUI> uiRef;

        public UiHandler(BPPlaybackUI parent) {
            this.uiRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message message) {
            final BPPlaybackUI parent = this.uiRef.get();
            if (parent == null)
                return;
            if (!parent.active)
                return;

            if (message.what == 1000) {
                parent.handleEvent(message.arg1, message.arg2, (Long) message.obj);
            } else if (message.what == 5001) {
                if (parent.adBanner != null)
                    parent.adBanner.showAd();
            } else if (message.what == 5002) {
                if (parent.engine.hasVideo()) {
                    parent.engine.stopPlayback();
                    parent.uiHandler.sendMessageDelayed(parent.uiHandler.obtainMessage(5003), 100);
                }
            } else if (message.what == 5003) {
                if (parent.engine.hasVideo())
                    parent.engine.stopPlayback();
            }
        }
    }

    private enum PanelAction {SWITCH, EXAPND, CLOSE} // how the osd grid should be toggled

    private enum DisplayMode {
        DM_BEST_FIT,
        DM_FILL,
        DM_ORIGINAL,
        DM_STRETCH,
        DM_16_9,
        DM_4_3;

        private static DisplayMode[] modes = values();

        public DisplayMode next() {
            return modes[(ordinal() + 1) % modes.length];
        }
    }

    private class Chapter {
        public String label;
        public int start;
        public int end;

    }

    private class SleepTimerTask implements Runnable {
        @Override
        public void run() {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BPPlaybackUI.this).edit();
            if (editor != null) {
                editor.remove("savslptimer");
                editor.apply();
            }

            sleepTimer = null;
            handleCommand(17, false);
        }
    }

    private boolean hasVideoFlag() {
        // Bit 0x10 of the value from getAudioStreamCount() signals video; any other bits are
        // masked off, so the count in the low bits does not affect the result.
        return (engine.getAudioStreamCount() & 0x10) == 16;
    }

    private void setControlsVisible(final boolean animate, int statusDirection) {

        if (controlsLayout == null)
            controlsLayout = (LinearLayout) findViewById(R.id.pbcontrols);

        if (controlsLayout == null)
            return;

        if (statusDirection > 0)
            controlsVisible2 = false;
        else if (statusDirection < 0)
            controlsVisible2 = true;

        final ActionBar actionbar = this.getSupportActionBar();

        // A positive statusDirection forces the show branch and a negative one forces the hide
        // branch; zero toggles from the current state.
        if (controlsVisible2) {
            controlsVisible2 = false;
            if (actionbar != null)
                actionbar.hide();

            // LAYOUT_FULLSCREEN keeps the content laid out under the system bars, so hiding the
            // navigation does not resize the video frame.
            int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            // IMMERSIVE_STICKY only exists from API 19; on older releases the bars come back on
            // the first touch.
            if (Build.VERSION.SDK_INT >= 19)
                flag = flag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            contentFrame.setSystemUiVisibility(flag);
            // The layout is set to GONE before the fade starts, so the fade-out runs on a view
            // that no longer takes part in layout.
            controlsLayout.setVisibility(View.GONE);
            // No fade-out is run while gestures are locked, since the controls stay hidden in that
            // state.
            if (!gestureLocked && animate) {
                final Animation transAnim2;
                final AnimationSet fadeOutSet2 = new AnimationSet(true);
                transAnim2 = new AlphaAnimation(1.0f, 0.0f);
                transAnim2.setDuration(500L);
                fadeOutSet2.addAnimation(transAnim2);
                controlsLayout.startAnimation(transAnim2);
            }

        } else {
            controlsVisible2 = true;
            if (actionbar != null && !gestureLocked)
                actionbar.show();

            contentFrame.setSystemUiVisibility(0);

            if (!gestureLocked) {
                updateVideoModeIcon();
                controlsLayout.setVisibility(View.VISIBLE);
            }
            if (!gestureLocked && animate) {
                final Animation transAnim;
                final AnimationSet fadeOutSet = new AnimationSet(true);
                transAnim = new AlphaAnimation(0.0f, 1.0f);
                transAnim.setDuration(250L);
                fadeOutSet.addAnimation(transAnim);
                controlsLayout.startAnimation(transAnim);

            }
            // Any pending hide is cancelled first, so showing the controls again restarts the full
            // blinkInterval delay instead of hiding early.
            uiHandler.removeCallbacks(autoHideTask);
            uiHandler.postDelayed(autoHideTask, blinkInterval);
        }
        // The osd panel is shown only while the controls are visible and gestures are not locked.
        setViewVisible(menuTimeout, !controlsVisible2 || gestureLocked ? false : true);
        // While gestures are locked only the menu button is shown, so the user can still get out
        // of the locked state.
        menuButton.setVisibility(gestureLocked && controlsVisible2 ? View.VISIBLE : View.GONE);

        // With auto brightness and hdmiAutoRestore both on, the window is dimmed to 0.01 while the
        // controls are hidden and restored to screenBrightness when they are shown.
        if (brightnessAuto && hdmiAutoRestore)
            setWindowBrightness(controlsVisible2 ? screenBrightness : 0.01f);
    }

    private void setViewSelected(final int caption, final boolean state) {
        final ImageView imageView = (ImageView) findViewById(caption);
        if (imageView != null)
            imageView.setSelected(state);
    }

    private void updateOsdOption() {

        // Portrait and landscape use separate osd panels, so the three stored ids must be switched
        // together or later lookups find the wrong views.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setViewVisible(R.id.osdopt_p, false);
            setViewVisible(R.id.osdopt_l, !controlsVisible2 || gestureLocked ? false : true);
            menuTimeout = R.id.osdopt_l;
            hideDelay = R.id.osdoptgv_l;
            circleId = R.id.osdopt_sw_l;
        } else {
            setViewVisible(R.id.osdopt_l, false);
            setViewVisible(R.id.osdopt_p, !controlsVisible2 || gestureLocked ? false : true);
            menuTimeout = R.id.osdopt_p;
            circleId = R.id.osdopt_sw_p;
            hideDelay = R.id.osdoptgv_p;
        }
    }

    private void refreshOsd() {
        g();
    }

    private void updateOsdGrid(PanelAction mode) {

        final LinearLayout osdPanel = (LinearLayout) rootView.findViewById(menuTimeout);
        if (osdPanel == null)
            return;

        final GridView osdView = (GridView) osdPanel.findViewById(hideDelay);

        // SWITCH toggles the grid; EXAPND always opens it and CLOSE always closes it.
        final boolean expand = (mode == PanelAction.EXAPND || (mode == PanelAction.SWITCH && !expanded));

        if (expand) {
            final ButtonGridAdapter btnGridAdapter = (ButtonGridAdapter) osdView.getAdapter();

            if (btnGridAdapter != null)
                btnGridAdapter.notifyDataSetChanged();

            expanded = true;
        } else
            expanded = false;

        // Collapsing always applies, but expanding only changes visibility while the controls are
        // shown; the expanded flag and the button selection are updated either way.
        if (!expand || (expand && controlsVisible2))
            setVisibleOrGone(osdPanel.findViewById(hideDelay), expand);

        setViewSelected(circleId, expand);
    }

    private void scheduleHide() {
        uiHandler.removeCallbacks(autoHideTask);
        uiHandler.postDelayed(autoHideTask, blinkInterval);
    }

    // id selects which osd button the icon belongs to
    private void updateOsdIcon(final AppCompatImageView buttonGridView, int id) {

        switch (id) {

            // The auto-rotate icon is shown only for sensor orientation, or for unspecified
            // orientation when autoRotateEnabled is set; otherwise the icon follows the current
            // orientation.
            case 0: {
                int orientation = getRequestedOrientation();
                final int orientation2 = getResources().getConfiguration().orientation;
                boolean hasAutoRotation = false;

                if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ||
                        (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && autoRotateEnabled)) {
                    buttonGridView.setImageResource(R.drawable.ic_playback_screen_auto_rotate);
                    hasAutoRotation = true;
                }

                if (!hasAutoRotation) {
                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        buttonGridView.setImageResource(R.drawable.ic_playback_screen_landscape);
                    else
                        buttonGridView.setImageResource(R.drawable.ic_playback_screen_portrait);
                }
            }
            break;
            case 6: {
                // lastTapY is non-negative while muted, so the highlighted circle marks the muted
                // state.
                if (lastTapY >= 0) {
                    buttonGridView.setImageResource(R.drawable.ic_playback_screen_mute);
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle_color);
                } else {
                    buttonGridView.setImageResource(R.drawable.ic_playback_screen_mute);
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle);
                }
            }
            break;
            case 7: {
                buttonGridView.setImageResource(R.drawable.ic_playback_screen_brightness);
            }
            break;
            case 5: {
                buttonGridView.setImageResource(R.drawable.ic_playback_screen_set_volume);
            }
            break;
            case 4: {
                buttonGridView.setImageResource(R.drawable.ic_playback_background_play);
            }
            break;
            case 10: {
                buttonGridView.setImageResource(R.drawable.ic_playback_screen_nightmode);
            }
            break;
            case 1: {
                int prepMode = BSPMisc.getPrepMode();
                // Prep modes 0 and 3 both show repeat as off. Mode 1 shows the single-repeat icon,
                // and mode 2 shows repeat as on.
                if (prepMode == 0 || prepMode == 3) {
                    buttonGridView.setImageResource(R.drawable.ic_playback_screen_repeat);
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle);
                } else if (prepMode == 1) {
                    buttonGridView.setImageResource(R.drawable.ic_playback_screen_repeat1);
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle_color);
                } else if (prepMode == 2) {
                    buttonGridView.setImageResource(R.drawable.ic_playback_screen_repeat);
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle_color);
                }
            }
            break;
            case 8: {
                buttonGridView.setImageResource(R.drawable.ic_playback_screen_playspeed);
            }
            break;
            case 9: {
                buttonGridView.setImageResource(R.drawable.ic_playback_screen_timer);
                if (sleepTimer != null)
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle_color);
                else
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle);
            }
            break;

            case 2: {

                buttonGridView.setImageResource(R.drawable.ic_playback_screen_shuffle);
                if (engine.isMuted())
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle_color);
                else
                    buttonGridView.setBackgroundResource(R.drawable.ic_circle);
            }
            break;

            case 3: {
                buttonGridView.setImageResource(R.drawable.ic_playback_screen_subs);
                // Without any subtitles the button is disabled and greyed out, so it cannot be
                // used.
                if (subtitleList == null || subtitleList.size() <= 0) {
                    buttonGridView.setEnabled(false);
                    buttonGridView.setColorFilter(Color.GRAY);
                } else {
                    buttonGridView.setEnabled(true);
                    buttonGridView.setColorFilter(Color.WHITE);
                    if (isSubtitleResize)
                        buttonGridView.setBackgroundResource(R.drawable.ic_circle_color);
                    else
                        buttonGridView.setBackgroundResource(R.drawable.ic_circle);
                }
            }
            break;
            default:
                break;
        }
    }

    private void refreshGridItem(int position) {
        // Negative positions are ignored. Positions outside the visible range are left alone
        // because they have no child view to rebind.
        if (position < 0)
            return;

        final GridView gridView = (GridView) findViewById(hideDelay);
        if (gridView != null) {
            final int first = gridView.getFirstVisiblePosition();
            final int last = gridView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                if (position == i) {
                    // Children are indexed from the first visible position, so position 12 with
                    // first visible 10 is child 2.
                    View view = gridView.getChildAt(i - first);
                    ListAdapter adapter = gridView.getAdapter();
                    // Passing the existing child as the convert view rebinds that child in place
                    // without a full data change notification.
                    adapter.getView(i, view, gridView);
                    break;
                }

            }
        }
    }

    private void toggleAbRepeat() {
        abRepeatVisible = false;
        final RelativeLayout abLayout = (RelativeLayout) bottomBar.findViewById(R.id.abrepeat);
        if (abLayout == null)
            return;
        // Hiding a visible A-B panel first clears the engine value to 0, 0.
        if (abLayout.getVisibility() != View.GONE)
            engine.setSubtitleDelay(0, 0);
        setVisibleOrGone(abLayout, abLayout.getVisibility() == View.GONE);
        // abRepeatVisible is read back from the layout after the toggle, so it matches what is
        // actually shown.
        abRepeatVisible = abLayout.getVisibility() == View.GONE ? false : true;
    }

    private void toggleOrientation() {
        int requestedOrientation = getRequestedOrientation();
        final int orientation = getResources().getConfiguration().orientation;
        final boolean systemAuto = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ||
                (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && autoRotateEnabled);

        /*
        from auto rotation the first step fixes the opposite orientation,
        after that it cycles portrait --> landscape --> sensor --> portrait
         */

        if (systemAuto && lastTapX == -1) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                lastTapX = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                lastTapX = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // With no earlier choice, the current orientation seeds the cycle, so the first tap
            // moves to the next step after it.
            if (lastTapX == -1) {
                switch (currentOrientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        lastTapX = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        lastTapX = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        lastTapX = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
            }

            if (lastTapX == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                lastTapX = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (lastTapX == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                lastTapX = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                lastTapX = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The requested orientation changes which osd panel belongs on screen, so the panel ids
        // are refreshed right away.
        updateOsdOption();
    }

    private void resetDisplayMode() {
        applyDisplayMode(false);
    }

    private void applyDisplayMode(boolean internalCall) {
        // internalCall re-applies the current mode after the engine changes, without cycling to
        // the next mode or showing the overlay text.
        if (!internalCall) // change state only if not an internal 're-apply' request
            displayMode = displayMode.next();

        engine.setLooping(false);

        switch (displayMode) {
            case DM_BEST_FIT:
                engine.isStreamEnabled(-1);
                // aspectRatios is read at indexes 0, 1 and 3, so the list must hold at least four
                // entries before any mode is applied.
                engine.setRate(aspectRatios.get(0));
                engine.setMuted(true);
                if (!internalCall)
                    showOverlayRes(R.string.s_best_fit);
                break;

            case DM_FILL:
                engine.setMuted(true);
                engine.isStreamEnabled(1);
                if (!internalCall)
                    showOverlayRes(R.string.s_fill);

                break;

            case DM_ORIGINAL:
                engine.setLooping(true);
                engine.isStreamEnabled(-1);
                engine.setMuted(false);
                engine.setRate(aspectRatios.get(0));
                if (!internalCall)
                    showOverlayRes(R.string.s_source_size);

                break;
            case DM_STRETCH:
                engine.isStreamEnabled(-1);
                engine.setMuted(false);
                if (!internalCall)
                    showOverlayRes(R.string.s_stretch);

                break;
            case DM_16_9:
                engine.isStreamEnabled(-1);
                engine.setMuted(true);
                engine.setRate(aspectRatios.get(1));
                if (!internalCall)
                    showOverlayText("16:9");

                break;
            case DM_4_3:
                engine.isStreamEnabled(-1);
                engine.setMuted(true);
                engine.setRate(aspectRatios.get(3));
                if (!internalCall)
                    showOverlayText("4:3");

                break;
            default:
                break;
        }

        // When video is present, stopPlayback is called after every mode change.
        if (engine.hasVideo())
            engine.stopPlayback();

        // Only visible controls get a fresh hide delay; hidden controls stay hidden.
        if (controlsVisible2)
            scheduleHide();
    }

    private void setWindowBrightness(float level) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = level;
        window.setAttributes(layoutParams);
    }

    void openFileBrowser(int titleRes, String filter, int param) {
        Intent intent = new Intent(this, BSPMediaFolders.class);
        intent.putExtra("fbrowseR_mode", 5);
        intent.putExtra("fbrowseR_filter", filter);
        intent.putExtra("fbrowseR_title", getString(titleRes));
        intent.putExtra("fbrowseR_pr1", param);
        startActivityForResult(intent, 100);
    }

    float pxToSp(float px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    // shows a sample subtitle on a red background so its size and position can be adjusted
    void startSubtitleResize() {
        // The condition runs only while isSubtitleResize is true. Inside, the flag is set to
        // false, so this field is true when resize mode is off.
        if (isMediaKey(subtitleMode) && isSubtitleResize && subtitleView != null) {
            if (!engine.isMediaOpen())
                return;
            if (!engine.hasVideo())
                setMediaStatePlay();
            if (PreferenceManager.getDefaultSharedPreferences(this) == null)
                return;
            final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) subtitleView.getLayoutParams();
            if (layoutParams == null)
                return;
            isSubtitleResize = false;
            subtitleBottomMargin = layoutParams.bottomMargin;
            // getTextSize returns pixels, which matches the pixel unit used later in
            // changeSubtitleSize.
            subtitleTextSize = (int) subtitleView.getTextSize();
            // The controls are hidden so they do not cover the sample subtitle being positioned.
            if (controlsVisible2)
                setControlsVisible(false, -1);
            showToastResource(R.string.s_sub_resize_mode);
            final ShapeDrawable background = new ShapeDrawable(new RectShape());
            background.getPaint().setColor(Color.RED);
            // setBackground only exists from API 16, so older releases show the sample without the
            // red box.
            if (Build.VERSION.SDK_INT >= 16)
                subtitleView.setBackground(background);
            subtitleView.setText(R.string.s_sub_sample);
        }
    }

    void stopSubtitleResize() {
        // A size of 0 marks that no resize is in progress. isSubtitleResize goes back to true,
        // which again allows startSubtitleResize.
        subtitleTextSize = 0;
        if (subtitleView != null && Build.VERSION.SDK_INT >= 16)
            subtitleView.setBackground(null);
        isSubtitleResize = true;
    }

    void changeSubtitleSize(int delta) {
        // Each call changes the size by at most one pixel, whatever the delta. The result is kept
        // within 30 to 160 pixels, so 160 plus 1 stays 160.
        if (delta > 1)
            delta = 1;
        else if (delta < -1)
            delta = -1;
        subtitleTextSize += delta;
        if (subtitleTextSize < 30)
            subtitleTextSize = 30;
        else if (subtitleTextSize > 160)
            subtitleTextSize = 160;
        if (subtitleView != null)
            subtitleView.setTextSize(0, subtitleTextSize); // unit 0 is pixels
    }

    void changeSubtitleMargin(int delta) {
        subtitleBottomMargin += delta;
        if (subtitleBottomMargin < 5)
            subtitleBottomMargin = 5;
        else if (subtitleBottomMargin > maxMargin)
            subtitleBottomMargin = maxMargin - 2;

        final ConstraintLayout.LayoutParams params;
        // Text subtitles and bitmap subtitles use different views, and isMediaKey(subtitleMode)
        // chooses which view gets the margin.
        if (isMediaKey(subtitleMode))
            params = (ConstraintLayout.LayoutParams) (subtitleView != null ? subtitleView.getLayoutParams() : null);
        else
            params = (ConstraintLayout.LayoutParams) (bitmapSubtitleView != null ? bitmapSubtitleView.getLayoutParams() : null);
        if (params == null)
            return;
        // Only the bottom margin changes; the other three margins are copied from the current
        // params.
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, subtitleBottomMargin);
        if (isMediaKey(subtitleMode))
            subtitleView.setLayoutParams(params);
        else
            bitmapSubtitleView.setLayoutParams(params);
    }

    // true for smb paths and paths without a scheme
    private boolean isLocalOrSmbPath() {
        // Paths shorter than two characters, or null paths, count as neither local nor smb.
        if (currentPath != null && currentPath.length() >= 2) {
            if (currentPath.startsWith("smb://"))
                return true;
            // Any other scheme, such as http, counts as remote.
            return !currentPath.contains("://");
        }
        return false;
    }

    private void searchSubtitlesOnline() {
        if (!engine.isMediaOpen())
            return;
        engine.searchOnlineSubtitles();
    }

    private void showSubtitleOffsetDialog() {
        final ValueStepDialog dialog = ValueStepDialog.create(this, R.string.s_sub_ofs);
        dialog.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button press moves the offset by 100 ms in either direction, with no limit.
                // The press also delays hiding the controls so they stay up while the dialog is in
                // use.
                if (view.getId() == R.id.odecval)
                    playbackOffset -= 100;
                else if (view.getId() == R.id.oincval)
                    playbackOffset += 100;
                scheduleHide();
                dialog.setValue(playbackOffset, playbackOffset + getString(R.string.s_msec));
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.setValue(playbackOffset, playbackOffset + getString(R.string.s_msec));
        dialog.show(this);
    }
}
