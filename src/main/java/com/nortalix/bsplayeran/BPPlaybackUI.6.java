package com.nortalix.bsplayeran;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import java.lang.ref.WeakReference;
import java.util.List;

public class BPPlaybackUI extends AppCompatActivity implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnSystemUiVisibilityChangeListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        BPBaseEngine.EngineListener, PlaybackController.PlaybackListener,
        PlaybackListener.VideoListener {
    private ImageButton menuButton;
    private View rootView;
    private GestureDetector detector;
    private LinearLayout bottomBar;
    private TextView subtitleView;
    private BSPImgView bitmapSubtitleView;
    private TextView infoTextView;
    private TextView timeView;

    private byte shortTapAction;
    private byte doubleTapAction;
    private byte doubleTapLeftAction;
    private byte doubleTapRightAction;
    private byte flingAction;
    private byte backKeyUpAction;
    private byte backKeyLongAction;
    private byte menuKeyAction;
    private byte menuKeyLongAction;

    private String currentPath;
    private List<Float> aspectRatios;
    SeekBar seekBar;
    private final int configId;
    private BPBaseEngine engine;
    private boolean gestureLocked;
    private boolean active;
    private boolean restorePending;
    private int videoWidth;
    private int videoHeight;
    private boolean abRepeatVisible;
    private int abRepeatStart;
    private int abRepeatEnd;
    private int screenWidth;
    private boolean swapFlingDirections;
    private int gestureState;
    private boolean surfaceReady;
    int brightnessBase;
    int baseVolume;
    int basePositionMs;
    boolean pausedByUser;
    private int savedIndex;
    private int sourceWidth;
    private int sourceHeight;
    private int fileManagerPos;
    private long mediaId;
    private long endPosition;
    private boolean pendingSeek;
    private int aspectIndex;
    private final BPPlaybackUI.UiHandler uiHandler;
    Toast toast;
    final int controlsTimeout;
    private Runnable autoHideTask;
    boolean gestureConsumed;
    boolean controlsVisible3;
    boolean fullscreen;
    int lastAction;
    boolean ignoreNextFling;
    private long lastFlingTime;
    float brightnessLevel;
    boolean controlsLocked;

    private static class UiHandler extends Handler
    {
        /**
         * A weak reference lets a delayed message outlive the activity without keeping it in
         * memory.
         */
        private final WeakReference<BPPlaybackUI> uiRef;

        public UiHandler (BPPlaybackUI ui) {
            uiRef = new WeakReference<> (ui);
        }

        @Override
        public void handleMessage (Message msg) {
            BPPlaybackUI ui = uiRef.get();
            if (ui == null) return;
            // Messages that arrive while the activity is inactive are dropped, not queued.
            if (!ui.active) return;

            // For message 1000, obj must be a Long because it is unboxed to a long.
            if (msg.what == 1000) ui.handleEvent (msg.arg1, msg.arg2, (long)msg.obj);
            else if (msg.what == 5001) {
                if (ui.adBanner != null)
                    ui.adBanner.showAd();
            }
            else if (msg.what == 5002) {
                if (ui.engine.hasVideo()) {
                    ui.engine.stopPlayback ();
                    // Message 5003 repeats the stop 100 ms later, but only if video is still
                    // reported.
                    ui.uiHandler.sendMessageDelayed (ui.uiHandler.obtainMessage (5003), 100);
                }
            }
            else if (msg.what == 5003) {
                if (ui.engine.hasVideo())
                    ui.engine.stopPlayback ();
            }
        }
    }

    private class SleepTimerTask implements Runnable {

        public void run() {
            // The saved timer setting is removed before command 17 runs, so the timer is not
            // restored later.
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(BPPlaybackUI.this).edit();
            if (spe != null) {
                spe.remove("savslptimer");
                spe.apply();
            }
            sleepTimer = null;
            handleCommand (17, false);
        }
    }

    private enum PanelAction { SWITCH, EXAPND, CLOSE }

    private class Chapter {
        public String label;
        public int start;
        public int end;
    }

    private enum DisplayMode {
        DM_BEST_FIT,
        DM_FILL,
        DM_ORIGINAL,
        DM_STRETCH,
        DM_16_9,
        DM_4_3;

        private static DisplayMode [] MODES = DisplayMode.values();

        public DisplayMode next() {
            // Wraps around, so the last mode is followed by the first again.
            return MODES[(this.ordinal() + 1) % MODES.length];
        }
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        if (!gestureLocked && fullscreen) {
            startSubtitleResize();
        }
        else if (!gestureLocked && active && !controlsVisible3 && !controlsLocked)
            showPlaybackMenu ();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only fling actions 10 and 12 are handled; any other value consumes the fling and does
        // nothing.
        if (flingAction != 10 && flingAction != 12) return true;
        if (gestureConsumed || gestureLocked || !engine.isSeekable() || controlsVisible3 || lastAction != 0) {
            // A gesture that was already consumed is absorbed here, and the flag is cleared so the
            // next fling is evaluated normally.
            gestureConsumed = false;
            return true;
        }
        if (ignoreNextFling) {
            ignoreNextFling = false;
            return false;
        }
        if (e1 == null || e2 == null) return false;
        long tick = System.currentTimeMillis();
        // Flings closer together than 1500 ms after lastFlingTime are ignored.
        if (tick < lastFlingTime + 1500) return false;
        final float verticalDistance = e1.getY() - e2.getY();
        final float swipeMaxOffPath = 250;
        // A swipe that drifts more than 250 px vertically is not treated as a horizontal fling.
        if (Math.abs(verticalDistance) > swipeMaxOffPath) return false;

        final float swipeMinDistance = 120;
        final float swipeThresholdVelocity = 200;
        // A right-to-left swipe of more than 120 px at more than 200 px/s horizontal speed. With
        // action 12 the dispatched action depends on swapFlingDirections; any other fling action
        // goes to handleCommand with true.
        if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity){
            if (flingAction == 12) {
                if (swapFlingDirections)
                    dispatchAction(4);
                else
                    dispatchAction(3);
            }
            else
                handleCommand (flingAction, true);
            gestureState = 3;
            return true;
        }
        else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity){
            if (flingAction == 12) {
                if (swapFlingDirections)
                    dispatchAction(3);
                else
                    dispatchAction(4);
            }
            else
                handleCommand (flingAction, false);
            gestureState = 4;
            return false;
        }
        return false;
    }//onFling

    @Override
    public boolean onSingleTapConfirmed (MotionEvent e) {
        if (shortTapAction == 1) {
            uiHandler.removeCallbacks(autoHideTask);
            setControlsVisible(true, 0);
            // A non-zero lastAction means a subtitle resize is in progress. The current size is
            // converted back to dp, saved as "psubsizclrs", and the resize ends.
            if (lastAction != 0) {
                BSPMisc.setIntPref(this, "psubsizclrs", (int) pxToDp((float) lastAction));
                stopSubtitleResize();
            }
        }
        if (gestureLocked) return true;
        dispatchAction(shortTapAction);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!engine.isSeekable()) return true;
        if (doubleTapAction == 1) {
            uiHandler.removeCallbacks(autoHideTask);
            setControlsVisible(true, 0);
        }
        if (gestureLocked) return true;
        // taps near the left or right edge have their own actions
        final int percent = (int)((e.getX () / screenWidth) * 100);
        boolean consumed = false;
        boolean left = percent <= 18;
        boolean right = percent >= 82;
        if (left) consumed = dispatchAction(doubleTapLeftAction);
        else if (right) consumed = dispatchAction(doubleTapRightAction);
        // The plain double-tap action runs only when the edge action returned false, so an edge
        // tap that is handled never also fires the general action.
        if (!consumed)
            dispatchAction(doubleTapAction);
        return true;
    }

    private boolean performKeyAction (byte action, boolean longAction) {
        if (!longAction) {
            // While gestures are locked, only action 14 gets through; every other action is
            // swallowed and reported as handled.
            if (gestureLocked && (action != 14)) return true;
            if (lastAction != 0) {
                BSPMisc.setIntPref(this, "psubsizclrs", (int) pxToDp((float) lastAction));
                stopSubtitleResize();
            }
            // Unlike performAltKeyAction, a short press here also ends a pending subtitle resize
            // and saves its size.
            return handleCommand (action, true) ? true : false;
        }
        else {
            if (gestureLocked && (action != 14)) return true;
            return handleCommand (action, true) ? true : false;
        }
    }

    private boolean performAltKeyAction (byte action, boolean longAction) {
        if (!longAction) {
            if (gestureLocked && (action != 14)) return true;
            return handleCommand (action, true) ? true : false;
        }
        else {
            if (gestureLocked && (action != 14)) return true;
            return  handleCommand (action, true) ? true : false;
        }
    }

    private void showPlaybackMenu() {
        AspectRatioDialog adlg = new AspectRatioDialog ();
        Bundle args = new Bundle ();
        CharSequence [] items = new CharSequence [2];
        items [0] = getString (R.string.s_jump_to);
        items [1] = getString (R.string.s_aspect_ratio);
        args.putCharSequenceArray ("items", items);
        args.putString ("title", getString (R.string.s_select));
        adlg.setArguments (args);
        adlg.setItemClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                    showJumpDialog();
                else if (which == 1)
                    showAspectDialog ();
            }
        });
        adlg.show (getSupportFragmentManager(), "BPLPRESSDLG");
    }

    @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return performKeyAction (backKeyLongAction, true);
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return performAltKeyAction (menuKeyLongAction, true);
        }

        return super.onKeyLongPress (keyCode, event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if (!active)
            return super.onKeyUp (keyCode, event);

        // Back and Menu act on key-up only when onKeyDown started tracking and the press was not
        // cancelled, for example by turning into a long press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            if (performKeyAction (backKeyUpAction, false))
                return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking() && !event.isCanceled()) {
            if (performAltKeyAction (menuKeyAction, false))
                return true;
        }

        return super.onKeyUp (keyCode, event);
    } //onKeyUp

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // startTracking is required for onKeyLongPress and for isTracking in onKeyUp to work
            // for this key.
            event.startTracking();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            event.startTracking();
            return true;
        }

        // Back and Menu are checked above this line, so they stay active while gestures are
        // locked; every other key is swallowed here.
        if (gestureLocked) return true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            setVolume (getCurrentVolume () + 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            setVolume (getCurrentVolume () - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // savedIndex below 0 means not muted. Mute stores the current volume, and the next
            // mute press restores it and resets the marker to -1.
            if (savedIndex < 0) {
                savedIndex = getCurrentVolume();
                setVolume (0);
            }
            else {
                setVolume (savedIndex);
                savedIndex = -1;
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            seekRelative (true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            seekRelative (false);
            return true;
        }
        // Media and space keys ignore auto-repeat and act only on the first key-down.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && event.getRepeatCount() == 0) {
            setMediaStatePlay ();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && event.getRepeatCount() == 0) {
            // Pause and Stop toggle only when hasVideo is false, and Play only when it is true.
            if (engine.isSeekable() && !engine.hasVideo())
                setMediaStatePlay();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && event.getRepeatCount() == 0) {
            if (engine.isSeekable() && engine.hasVideo())
                setMediaStatePlay();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && event.getRepeatCount() == 0) {
            if (engine.isSeekable() && !engine.hasVideo())
                setMediaStatePlay();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && event.getRepeatCount() == 0) {
            if (engine.isSeekable())
                setMediaStatePlay();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && event.getRepeatCount() == 0) {
            dispatchAction (8);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && event.getRepeatCount() == 0) {
            dispatchAction (9);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_SPACE && event.getRepeatCount() == 0) {
            if (engine.isSeekable())
                setMediaStatePlay();
            return true;
        }
        return super.onKeyDown (keyCode, event);
    }

    @Override
    public void bindViews(SurfaceView screen, View ui) {
        screen.setOnTouchListener (this);
        rootView = ui;
        bottomBar = (LinearLayout)ui.findViewById (R.id.pbcontrols);
        menuButton = (ImageButton)ui.findViewById (R.id.btnunlck);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleScreenLock(false);
                }
            });
            menuButton.setVisibility(View.GONE);
        }

        final int[] buttonIds = {
                R.id.btnprev, R.id.btnjmpb, R.id.btnplay,
                R.id.btnjmpf, R.id.btnnext, R.id.btnlock,
                R.id.btnvmode
        };
        for (int id : buttonIds) {
            // Buttons missing from the layout are skipped, so layouts may leave any of these out.
            View button = bottomBar.findViewById (id);
            if (button != null)
                button.setOnClickListener(this);
        }
        infoTextView = ui.findViewById (R.id.osdtxt);
        setupOsdButtons (ui);
        Toolbar toolbar = ui.findViewById(R.id.bp_actbar);
        if (toolbar != null)
           setSupportActionBar(toolbar);
        timeView = rootView.findViewById (R.id.timec);
        seekBar = bottomBar.findViewById(R.id.seek);
        // The seek bar range is fixed at 0..100.
        seekBar.setMax (100);
        seekBar.setOnSeekBarChangeListener (this);
        seekBar.setThumbOffset (0);
        subtitleView = rootView.findViewById(R.id.bpsubtv);
        final View.OnTouchListener clsls = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the subtitle view sets fullscreen, which makes the next long press
                // start subtitle resizing. The touch is not consumed, so gesture handling still
                // receives it.
                if (gestureLocked) return false;
                fullscreen = true;
                brightnessLevel = 0;
                return false;
            }
        };
        if (subtitleView  != null) {
            int defsubsz = 18;
            // Extra-large screens use 32 instead of 18 as the default subtitle size.
            if ((getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                defsubsz = 32;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
            subtitleView.setTextSize(prefs.getInt ("psubsizclrs", defsubsz));
            subtitleView.setTextColor(prefs.getInt ("psubsizclrc", -1));
            subtitleView.setOnTouchListener(clsls);
        }
        bitmapSubtitleView = (BSPImgView)rootView.findViewById (R.id.bpbmsubv);
        if (bitmapSubtitleView != null)
            bitmapSubtitleView.setOnTouchListener (clsls);
        updateOsdOption ();
        LinearLayout osdpxll = (LinearLayout)rootView.findViewById (R.id.osdopt_p);
        GridView gridView = null;
        if (osdpxll != null)
            gridView = (GridView)osdpxll.findViewById (R.id.osdoptgv_p);
        if (gridView != null) {
            gridView.setAdapter (new ButtonGridAdapter ());
            gridView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
                @Override
                public void onItemClick (AdapterView<?> avw, View v, int pos, long id) {
                    handleToolbarAction (pos, v);
                }
            });

            gridView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
                @Override
                public boolean onItemLongClick (AdapterView<?> adapterView, View v, int pos, long l) {
                    // Long clicks use the item position plus 100, so one handler can tell a long
                    // click from a normal click on the same item.
                    handleToolbarAction (pos + 100, v);
                    return true;
                }
            });
        }
        osdpxll = (LinearLayout)rootView.findViewById (R.id.osdopt_l);
        if (osdpxll != null)
            gridView = (GridView)osdpxll.findViewById (R.id.osdoptgv_l);
        else gridView = null;
        if (gridView != null) {
            gridView.setAdapter(new ButtonGridAdapter());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
                @Override
                public void onItemClick(AdapterView<?> avw, View v, int pos, long id) {
                    handleToolbarAction(pos, v);
                }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long l) {
                    handleToolbarAction(pos + 100, v);
                    return true;
                }
            });
        }

        RelativeLayout abrep = (RelativeLayout)bottomBar.findViewById (R.id.abrepeat);
        if (abrep != null) {
            View tv = abrep.findViewById (R.id.abrepeata);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A start of 0 or more means point A is set, and clicking clears it. A new A
                    // at or after an existing B is rejected.
                    if (abRepeatStart >= 0) {
                        abRepeatStart = -1;
                        ((TextView) v).setText ("A --:--");
                        engine.setSubtitleDelay (0, 0);
                    } else {
                        abRepeatStart = engine.getMediaPosition ();
                        if (abRepeatEnd > 0 && abRepeatStart >= abRepeatEnd) {
                            abRepeatStart = -1;
                            return;
                        }
                        ((TextView) v).setText (BSPMisc.formatDurationMs (abRepeatStart));
                        // The A-B range is passed to the engine only when both ends are set;
                        // clearing either end passes 0, 0.
                        if (abRepeatStart >= 0 && abRepeatEnd >= 0) {
                            scheduleHide();
                            engine.setSubtitleDelay (abRepeatStart, abRepeatEnd);
                        }
                    }
                }
            });
            tv = abrep.findViewById (R.id.abrepeatb);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (abRepeatEnd >= 0) {
                        abRepeatEnd = -1;
                        ((TextView) v).setText ("B --:--");
                        engine.setSubtitleDelay (0, 0);
                    }
                    else {
                        abRepeatEnd = engine.getMediaPosition();
                        // B must come after A. When A is unset (-1), any position of 0 or more
                        // passes this check.
                        if (abRepeatStart >= abRepeatEnd){
                            abRepeatEnd = -1;
                            return;
                        }
                        ((TextView)v).setText (BSPMisc.formatDurationMs (abRepeatEnd));
                        if (abRepeatStart >= 0 && abRepeatEnd >= 0) {
                            scheduleHide();
                            engine.setSubtitleDelay (abRepeatStart, abRepeatEnd);
                        }
                    }
                }
            });
            // The panel is shown on rebind only for a valid saved range with B greater than 0 and
            // greater than A. Otherwise -1, -1 is passed.
            if (abRepeatStart >= 0 && abRepeatEnd > 0 && abRepeatEnd > abRepeatStart) {
                setVisibleOrGone(abrep, true);
                abRepeatVisible = abrep.getVisibility() != View.GONE;
                engine.setSubtitleDelay(abRepeatStart, abRepeatEnd);
            } else {
                setVisibleOrGone(abrep, false);
                abRepeatVisible = abrep.getVisibility() != View.GONE;
                engine.setSubtitleDelay(-1, -1);
            }
        }
        if (engine.isSeekable())
        {
            BPBaseEngine.BPItemInfo ii = engine.createItemInfo ();
            engine.getStreamInfo(1, 1, ii);
            // Entry 6 of aspectRatios is overwritten with the video's own ratio times 0.75. For
            // example, 1920x1080 gives 1.777 * 0.75 = 1.333. A height of 0 divides a float by zero
            // and stores Infinity or NaN rather than throwing.
            aspectRatios.set (6, ((float)ii.width / ii.height) * .75f);
            videoWidth = ii.width; videoHeight = ii.height;
            updateMediaInfo(0L);
            handleEvent (1, 100, 0L);
            if (engine.hasVideo ())
                handleEvent (1, 101, 0L);
        }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        updateVideoSize();
        // The engine is initialized first if it is not playing; if it is still not playing
        // afterwards, nothing is attached or opened.
        if (!engine.isPlaying ()) engine.initialize();
        if (!engine.isPlaying ()) return;
        Rect r = holder.getSurfaceFrame();
        engine.setSurface(holder.getSurface(), r.width(), r.height(), true);
        // A pending seek is consumed once. In that case no file is opened here, and stream 1 is
        // adjusted only when one exists.
        if (pendingSeek) {
            pendingSeek = false;
            if (engine.getNumStreams (1) > 0) engine.setStreamDelay (1, 1);
        } else if (endPosition >= 0)
            if (engine.getVolume() == 1)
                ((BPlayerEngine)engine).mediaOpenPlayList(endPosition, 0, fileManagerPos, BSPMisc.getRegionFlags(this));
            else {
                Bundle gb = new Bundle();
                gb.putLong("g_gen_par1", mediaId);
                gb.putLong("g_gen_par2", fileManagerPos);
                engine.openWithOptions(currentPath, gb, BSPMisc.getRegionFlags(this));
            }
        else if (currentPath != null)
        {
            Bundle gb = new Bundle ();
            gb.putLong ("g_gen_par1", mediaId);
            gb.putLong ("g_gen_par2", fileManagerPos);
            engine.openWithOptions (currentPath, gb, BSPMisc.getRegionFlags(this));
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        // The surface is detached from the engine only while it is playing.
        if (engine != null)
            if (engine.isPlaying ())
                engine.setSurface(holder.getSurface(), 0, 0, false);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int fmt, int surfaceW, int surfaceH) {
        sourceWidth = surfaceW;
        // Height is scaled by the aspect ratio: with no ratio chosen (index 0 or below) the
        // video's own width/height is used, otherwise the entry at aspectIndex. For example, a
        // 1920 px tall surface and a 1.5 ratio give 1280.
        sourceHeight = (int)(surfaceH/(aspectIndex <= 0 ? ((float)videoWidth / videoHeight) : aspectRatios.get (aspectIndex)));
        if (!engine.isPlaying()) return;
        engine.setStreamSelection(surfaceW, surfaceH);
    }
}
