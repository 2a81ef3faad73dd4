package com.nortalix.bsplayeran;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class BPPlaybackUI extends androidx.appcompat.app.d implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, BPBaseEngine.EngineListener, PlaybackController.PlaybackListener, PlaybackListener.VideoListener {
    private FrameLayout contentFrame;
    private GestureDetector gestureDetector;
    private int savedPosition;
    private BSPImgView bitmapSubtitleView;
    private PlaybackController controller;
    private BPService service;
    private TextView infoTextView;
    private SleepTimerTask sleepTimer;
    private String currentPath;
    private List<Float> aspectRatios;
    private final int fixedWidth;
    private BPBaseEngine engine;
    private boolean gestureLocked;
    private boolean active;
    private boolean deferredSave;
    private boolean seeking;
    private boolean expanded;
    private boolean hasMedia;
    private boolean controlsVisible;
    private int activeVideoCount;
    private int videoWidth;
    private int videoHeight;
    private int lastAction;
    private int screenOrientationMode;
    private boolean brightnessAuto;
    private boolean hdmiAutoRestore;
    private int maxMargin;
    private int lastGestureType;
    private int seekTargetMs;
    private boolean exitRequested;
    private boolean closeRequested;
    private boolean castAvailable;
    private boolean pausedByUser;
    private boolean mediaWasOpen;
    private boolean mediaWasPaused;
    private androidx.b.i<Integer, PendingAction> activityResults;
    float screenBrightness;
    int baseVolume;
    int basePositionMs;
    int baseOffset;
    boolean dragging;
    private int savedIndex;
    private int currentOrientation;
    boolean autoRotateEnabled;
    private Bitmap thumbnail;
    private int playbackOffset;
    private boolean fromFileManager;
    private int fileManagerPos;
    private long mediaId;
    private long endPosition;
    private boolean pendingSeek;
    private int aspectIndex;
    private final UiHandler uiHandler;
    Toast toast;
    private final ReentrantLock toastLock;
    int osdTimeout;
    private final BroadcastReceiver closeReceiver;
    private ServiceConnection serviceConnection;
    final int hideDelay;
    boolean osdVisible;
    boolean gestureConsumed;
    boolean fullscreen;
    int subtitleDragStart;
    int playbackPositionMs;
    boolean subtitleDragging;
    int dragStartX;
    int dragStartY;
    float dragScale;


    private enum DisplayMode {DM_BEST_FIT, DM_FILL, DM_ORIGINAL, DM_STRETCH, DM_16_9, DM_4_3;

        private static DisplayMode[] MODES = values();

        public DisplayMode next() {
            return MODES[(ordinal() + 1) % MODES.length];
        }
    }

    private enum PanelAction {
        SWITCH, EXAPND, CLOSE
    }


    private static class UiHandler extends Handler {

        private final WeakReference<BPPlaybackUI> uiRef;

        public UiHandler(BPPlaybackUI ui) {
            uiRef = new WeakReference<>(ui);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            BPPlaybackUI ui = uiRef.get();

            if (ui == null) return;
            if (!ui.active) return;

            if (inputMessage.what == 1000)
                ui.handleEvent(inputMessage.arg1, inputMessage.arg2, (Long) inputMessage.obj);
            else if (inputMessage.what == 5001) {
                if (ui.adBanner != null) ui.adBanner.showAd();
            }  else if (inputMessage.what == 5002) {
                if (ui.engine.hasVideo()) {
                    ui.engine.stopPlayback();
                    // Repeat once more after a short delay
                    ui.uiHandler.sendMessageDelayed(ui.uiHandler.obtainMessage(5003), 100);
                }
            }
            else if (inputMessage.what == 5003) {
                if (ui.engine.hasVideo()) {
                    ui.engine.stopPlayback();
                }
            }
        }
    }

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

    private class SleepTimerTask implements Runnable {

        @Override
        public void run() {
            SharedPreferences.Editor editor = androidx.preference.j.a(BPPlaybackUI.this).edit();
            if (editor != null) {
                editor.remove("savslptimer");
                editor.apply();
            }

            sleepTimer = null;
            handleCommand(17, false);
        }
    }


    private boolean isPlaybackAllowed() {
        return activeVideoCount > 0 && (!brightnessAuto || (brightnessAuto && !hdmiAutoRestore));
    }

    private void setMediaStatePlay(){
        engine.setMediaState(2);
    }

    private boolean dispatchAction(int action) {
        return handleCommand(action, false);
    }

    private boolean handleCommand(int action, boolean fromOsd) {
        if (controlsVisible)
            scheduleHide();

        boolean handled = true;

        if (action == 6){
            if(engine.getMediaState() == 2)
                showToastResource(R.string.s_play);
            else
                showToastResource(R.string.s_pause);
            setMediaStatePlay();
        }
        else if (action == 7)
            nextSpeed();
        else if (action == 3)
            seekRelative(false);
        else if (action == 4)
            seekRelative(true);
        else if (action == 8)
            engine.play();
        else if (action == 9)
            engine.pause();
        else if (action == 10) {
            if (fromOsd)
                handleCommand(8, false);
            else
                handleCommand(9, false);
        } else if (action == 13)
            requestClose();
        else if (action == 14)
            toggleScreenLock(true);
        else if (action == 16)
            openOptionsMenu();
        else if (action == 15)
            finish();
        else if (action == 17) {
            closeRequested = true;
            finish();
        } else if (action == 18)
            takeScreenshot();
        else
            handled = false;

        return handled;
    }

    /**
     * Enters system picture-in-picture and returns true; returns false below Android O, when the
     * "pusesyspip" preference is off, or when the device lacks the picture-in-picture feature, so
     * callers can fall back to finishing.
     */
    private boolean enterPipMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;

        if (!androidx.preference.j.a(this).getBoolean("pusesyspip", true))
            return false;

        PackageManager pMgr = getPackageManager();
        if (pMgr == null || !pMgr.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            return false;

        Rational w = null;

        // The ratio falls back to 1:1 while the video size is unknown, which keeps the Rational
        // from having a zero term. Width and height are swapped whenever the engine reports a
        // nonzero video width, so 1920x1080 gives 1080/1920 in that case.
        if (videoWidth > 0 && videoHeight > 0)
            if (engine.getVideoWidth() != 0)
                w = new Rational(videoHeight, videoWidth);
            else
                w = new Rational(videoWidth, videoHeight);
        else
            w = new Rational(1, 1);

        PictureInPictureParams ppp;

        ppp = new PictureInPictureParams.Builder()
                .setAspectRatio(w)
                .build();
        enterPictureInPictureMode(ppp);
        return true;
    }

    /**
     * Recomputes the aspect ratio exactly as enterPipMode does, and pushes it only while already
     * in picture-in-picture.
     */
    private void updatePipAspectRatio() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if (!isInPictureInPictureMode())
            return;

        Rational r;
        if (videoWidth > 0 && videoHeight > 0)
            if (engine.getVideoWidth() != 0)
                r = new Rational(videoHeight, videoWidth);
            else
                r = new Rational(videoWidth, videoHeight);
        else
            r = new Rational(1, 1);

        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        builder.setAspectRatio(r);
        setPictureInPictureParams(builder.build());
    }

    /**
     * Without the overlay permission this starts the settings screen and returns, so nothing
     * closes until request 103 comes back. After that it falls back to finish() when there is no
     * active video or picture-in-picture could not start.
     */
    private void requestClose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent in = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(in, 103);
            return;
        }

        // exitRequested makes savePlaybackState pick background mode 3 while video is active.
        if (activeVideoCount <= 0 || !enterPipMode()) {
            exitRequested = true;
            finish();
            return;
        }
    }

    /**
     * Only the first gesture type of a drag is applied, because lastGestureType locks it. A
     * different type reported later in the same drag is ignored, and an unknown type returns
     * without locking.
     */
    private void applyGestureDelta(int gestureType, float distance) {
        if (lastGestureType != -1 && lastGestureType != gestureType)
            return;

        if (gestureType == 11)
            setBrightness(screenBrightness + (distance / 100.0f));
        else if (gestureType == 5)
            setVolume((int) (baseVolume + distance));
        else if (gestureType == 2) {
            seeking = true;

            // Two seconds of seek per unit of distance, so a distance of 15 moves 30000 ms past
            // basePositionMs. The target is clamped to the range 0 to the media duration.
            seekTargetMs = basePositionMs + (int) (distance * 2.0 * 1000.0);
            if (seekTargetMs < 0)
                seekTargetMs = 0;
            else if (seekTargetMs > engine.getMediaDuration())
                seekTargetMs = engine.getMediaDuration();

            String sgest = BSPMisc.formatDurationHms((long) seekTargetMs);
            sgest = getString(R.string.s_seek_to) + sgest;
            showOverlayMessage(sgest);
        } else
            return;

        lastGestureType = gestureType;
    }

    /**
     * The seek is applied only once, when the gesture ends; during the drag only the overlay text
     * changes.
     */
    private void commitSeek() {
        if (seeking) {
            seeking = false;
            seekTo(seekTargetMs);
        }
    }

    /**
     * The lock is reentrant, so a hold count above 1 means this thread is already inside a toast
     * call. The nested call is dropped instead of reusing the toast.
     */
    private void showToast(String text) {
        if (text == null)
            return;

        toastLock.lock();

        if (toastLock.getHoldCount() > 1) {
            toastLock.unlock();
            return;
        }

        try {
            // One Toast is reused for all messages. Its duration comes from whichever show method
            // created it first, so showLongToast may show a short toast.
            if (toast == null)
                toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

            toast.setText(text);
            toast.show();
        } finally {
            toastLock.unlock();
        }
    }

    private void showLongToast(String text) {
        if (text == null)
            return;

        toastLock.lock();

        if (toastLock.getHoldCount() > 1) {
            toastLock.unlock();
            return;
        }

        try {
            if (toast == null)
                toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);

            toast.setText(text);
            toast.show();
        } finally {
            toastLock.unlock();
        }
    }

    private void showToastResource(int resid) {
        toastLock.lock();

        if (toastLock.getHoldCount() > 1) {
            toastLock.unlock();
            return;
        }

        try {
            if (toast == null)
                toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

            toast.setText(resid);
            toast.show();
        } finally {
            toastLock.unlock();
        }
    }

    /**
     * Returns "" when the column is missing, the cursor is empty, or the query throws, so callers
     * see "" rather than null on these paths.
     */
    private String getPathFromUri(Uri uri) {
        try {
            String[] projection = {MediaStore.Video.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index;
            column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (column_index < 0) return "";
            if (cursor.getCount() <= 0) return "";
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Closes the current media before swapping the intent, so the new extras are read and played
     * from a clean state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        engine.mediaClose(true);
        setIntent(intent);
        readIntentExtras();
        resumePlayback();
    }

    /**
     * With no intent the activity finishes. A path from ACTION_VIEW wins over the "fName" extra,
     * because the extra is used only when currentPath is still null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String actionStr = intent.getAction();
        if (actionStr != null) {
            if (actionStr.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String s = uri.toString();
                    if (BSPMisc.isNetworkUrl(s))
                        currentPath = s;
                    else
                    if (s.toLowerCase().startsWith("content:/")) {
                        currentPath = getPathFromUri(uri);
                        // getPathFromUri returns "" on failure and not null, so this fallback is
                        // reached only when the cursor returns a null string.
                        if (currentPath == null)
                            currentPath = LibraryScanner.getFilePathFromUri(this, uri);
                    } else
                        currentPath = uri.getPath();
                }
            }
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            fileManagerPos = extras.getInt("com.nortalix.bsplayeran.fpmod", -1);

            if (currentPath == null)
                currentPath = extras.getString("com.nortalix.bsplayeran.fName");

            fromFileManager = extras.getBoolean("com.nortalix.bsplayeran.fromfm", false);

            if (extras.getBoolean("com.nortalix.bsplayeran.needsmbdec", false)) {
                if (currentPath != null && currentPath.toLowerCase().startsWith("smb:/"))
                    currentPath = BSPMisc.decodeSmbUrl(currentPath);
            }

            endPosition = extras.getLong("com.nortalix.bsplayeran.PQID", -1);
            mediaId = extras.getLong("com.nortalix.bsplayeran.fID", 0);

            // The extras are cleared so a later read of the same intent does not apply them again.
            extras.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme, window flags and cutout mode must be set before super.onCreate and
        // setContentView for them to take effect.
        ThemeConfig.init(getApplicationContext());
        setTheme(ThemeConfig.themeId);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        super.onCreate(savedInstanceState);

        BSPMisc.initCachePath(this);

        registerReceiver(closeReceiver, new IntentFilter("com.bplayer.android/close"));

        readIntentExtras();

        engine = null;
        // Takes over the engine and controller from a background service that is still running,
        // then shuts that service down. A stored resume path is adopted only when the intent gave
        // no queue id (endPosition < 0).
        if (BPService.isRunning()) {
            BPService runningService = BPService.getInstance();
            engine = runningService.getEngine();
            controller = runningService.getPlayback();
            controller.init();
            if (controller.resumePath != null && endPosition < 0) {
                currentPath = controller.resumePath;
                endPosition = controller.resumePqId;
                mediaId = controller.resumeItemId;
                pendingSeek = engine.isSeekable();
            }
            // Resuming the same item as the service continues from the engine's position, provided
            // the media is seekable.
            if (controller.resumePath != null && currentPath != null
                    && currentPath.equals(controller.resumePath)
                    && endPosition == controller.resumePqId
                    && mediaId == controller.resumeItemId)
                pendingSeek = engine.isSeekable();
            runningService.shutdown();
            stopService(new Intent(this, BPService.class));
        }

        if (engine == null) {
            com.google.android.gms.cast.framework.c gcastContext = null;

            try {
                gcastContext = com.google.android.gms.cast.framework.c.a(this);
                castAvailable = true;
            } catch (Exception e) {
                castAvailable = false;
            }

            com.google.android.gms.cast.framework.j chCast = (gcastContext != null) ? gcastContext.c() : null;

            // Use the cast engine only while a cast session is active
            if ((chCast != null ? chCast.b() : null) == null) {
                engine = BPlayerEngine.getInstance();
            } else {
                engine = new com.nortalix.bsplayeran.gcast.CastEngine();
            }
        }

        engine.addListener(this);

        if (controller == null) {
            controller = new PlaybackController(engine, (AudioManager) getSystemService(Context.AUDIO_SERVICE));
        }
        // The resume fields are cleared so a later onCreate does not resume this item again.
        controller.resumePath = null;
        controller.resumePqId = -1;
        controller.resumeItemId = -1;

        checkNavigationBar();

        loadPreferences();

        SharedPreferences sp = androidx.preference.j.a(this);
        // The preference is stored as a string. A non-numeric value makes parseInt throw.
        int scrLockMode = Integer.parseInt(sp.getString("pscrorchg2", "0"));

        if (scrLockMode == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (scrLockMode == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (scrLockMode == 3)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (scrLockMode == 4)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (scrLockMode == 5)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        screenOrientationMode = scrLockMode;

        int o = getOrientation();

        // For fixed-orientation modes the orientation is known ahead of the rotation, so it is set
        // directly instead of read from the device.
        if (scrLockMode == 1)
            currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
        else if (scrLockMode == 2)
            currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
        else if (scrLockMode == 3)
            currentOrientation = Configuration.ORIENTATION_PORTRAIT;
        else if (scrLockMode == 4)
            currentOrientation = Configuration.ORIENTATION_PORTRAIT;
        else
            currentOrientation = o;

        autoRotateEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

        gestureLocked = sp.getBoolean("solastlocked", false);

        controller.videoEffect = sp.getLong("rtprvideofx", -1);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.bpplaybackui_l);

        contentFrame = (FrameLayout) findViewById(R.id.videofragment);

        contentFrame.setOnSystemUiVisibilityChangeListener(this);

        gestureDetector = new GestureDetector(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        if (savedInstanceState != null) {
            // An external audio track list saved across recreation is queued as pending action 3
            // under key 2.
            ArrayList<String> audioFilePaths = savedInstanceState.getStringArrayList("lastExAStrm");
            if (audioFilePaths != null && !audioFilePaths.isEmpty()) {
                if (activityResults == null)
                    activityResults = new androidx.b.i<>();
                PendingAction pending = new PendingAction();
                pending.type = 3;
                pending.payload = audioFilePaths;
                activityResults.put(2, pending);
            }

            currentPath = savedInstanceState.getString("savstfname");
            mediaId = savedInstanceState.getLong("savstitemid");
            endPosition = savedInstanceState.getLong("savstpqid");
            savedPosition = savedInstanceState.getInt("savstpos");
            mediaWasPaused = savedInstanceState.getBoolean("savstpause");

            playbackOffset = savedInstanceState.getInt("rtprfsofs", 0);
        }

        if (contentFrame != null) {
            // The fragment is added only on first creation, because after recreation the fragment
            // manager restores it.
            if (savedInstanceState == null) {
                PlaybackListener frag = new PlaybackListener();
                m().a().a(R.id.videofragment, frag).b();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int c = newConfig.orientation;
        // Only real orientation changes reach the relayout below.
        if (currentOrientation == c)
            return;

        boolean r = false;
        SharedPreferences sp = androidx.preference.j.a(this);
        int scrMode = Integer.parseInt(sp.getString("pscrorchg2", "0"));

        if (scrMode == 0 || scrMode == 5) r = true;
        else if (scrMode == 2 && c == Configuration.ORIENTATION_LANDSCAPE) r = true;
        else if (scrMode == 4 && c == Configuration.ORIENTATION_PORTRAIT) r = true;

        // Every orientation change ends up with r true, so the scrMode checks above do not change
        // the outcome.
        if (!r && (c != currentOrientation))
            r = true;
        if (r && (c != currentOrientation)) {
            // The subtitle margin is kept as a fraction of maxMargin, so it stays at the same
            // relative height after rotation. For example, 300 of 600 becomes 400 when the new
            // maxMargin is 800.
            float a = (float) playbackPositionMs / (float) maxMargin;

            currentOrientation = c;

            updateVideoSize();
            updateOsdOption();
            updateOsdGrid(expanded ? PanelAction.EXAPND : PanelAction.CLOSE);

            if (playbackPositionMs > 0) {
                playbackPositionMs = (int) (a * maxMargin);
                adjustSubtitleMargin(0);
            }

            // Messages 5002 and 5003 each call stopPlayback again, 100 ms apart, once the layout
            // has settled.
            if (engine.hasVideo()) {
                Message msg = uiHandler.obtainMessage(5002);
                uiHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    @Override
    protected void onStop() {
        // A save deferred by onPause in multi-window or picture-in-picture runs here, once the
        // activity is no longer visible.
        if (deferredSave) {
            savePlaybackState();
            deferredSave = false;
        }
        // The bitmap is released through the view if one exists. Otherwise it is recycled
        // directly, and in either case it is then dropped.
        if (thumbnail != null) {
            if (bitmapSubtitleView != null)
                bitmapSubtitleView.releaseImage();
            else
                thumbnail.recycle();
            thumbnail = null;
        }
        dragging = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        engine.removeListener(this);
        engine = null;

        controller.release();
        controller = null;

        if (activityResults != null) {
            activityResults.clear();
            activityResults = null;
        }

        unregisterReceiver(closeReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // In multi-window or picture-in-picture the activity stays visible while paused, so saving
        // is deferred to onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (isInMultiWindowMode() || isInPictureInPictureMode())) {
            deferredSave = true;
            super.onPause();
            return;
        }

        savePlaybackState();
        super.onPause();
    }

    /**
     * Detaches the UI, records position and settings, and then either hands the engine to
     * BPService for background playback or stops the service and closes the media.
     */
    private void savePlaybackState() {
        boolean keepServiceRunning = false;

        controller.removeListener(this);

        if (sleepTimer != null) {
            uiHandler.removeCallbacks(sleepTimer);
            sleepTimer = null;
        }
        scheduleControlsHide(false, 0);

        active = false;
        pausedByUser = false;

        // Key 1 is dropped here, and key 2 is replaced below only when there are external audio
        // files.
        if (activityResults != null) {
            if (activityResults.containsKey(1))
                activityResults.remove(Integer.valueOf(1));
        }

        controller.setAudio(false, 0);
        controller.setActive(false);

        if (engine.isSeekable()) {
            savedPosition = engine.getMediaPosition();
            mediaWasOpen = true;
            // mediaWasPaused takes the value of engine.hasVideo(), not an actual pause state.
            mediaWasPaused = engine.hasVideo();

            ArrayList<String> audioFiles = getAudioFilePaths();
            if (audioFiles != null && !audioFiles.isEmpty()) {
                if (activityResults == null) activityResults = new androidx.b.i<>();
                else {
                    if (activityResults.containsKey(2))
                        activityResults.remove(Integer.valueOf(2));
                }
                PendingAction pending = new PendingAction();
                pending.type = 3;
                pending.payload = audioFiles;
                activityResults.put(2, pending);
            }
        } else {
            mediaWasOpen = false;
            mediaWasPaused = false;
            savedPosition = 0;
        }

        controller.mode = 0;

        SharedPreferences sp = androidx.preference.j.a(this);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                if (!brightnessAuto)
                    editor.putFloat("savbright", getScreenBrightness());
                if (!isRemoteEngine()) {
                    // A negative savedIndex means no stored volume, so the current volume is saved
                    // instead.
                    editor.putInt("rtprfpbvol", (savedIndex < 0 ? getCurrentVolume() : savedIndex));
                    editor.putInt("rtprfpbamp", controller.amp);
                    editor.putInt("rtprflpbr", controller.rate);
                }
                // -1 means no margin was set, and in that case the stored value is left untouched.
                if (playbackPositionMs > 0)
                    editor.putFloat("rtprfspos", playbackPositionMs / (float)maxMargin);
                else if (playbackPositionMs != -1)
                    editor.putFloat("rtprfspos", 0);
                editor.putLong("rtprflastpqid", endPosition);
                editor.putLong("rtprflastitid", mediaId);
                editor.apply();
            }

            // The background mode comes from the preference, and an explicit exit with active
            // video forces mode 3.
            controller.mode = Integer.parseInt(sp.getString("pbgpb2", "1"));
            if (exitRequested && activeVideoCount > 0)
                controller.mode = 3;
            exitRequested = false;
        }

        isFinishing();

        if (!closeRequested) {
            // Background playback continues only when not closing, and only for a remote engine or
            // a seekable medium, with mediaWasPaused false. Mode 1 applies only without active
            // video; modes 2 and 3 always apply.
            if ((isRemoteEngine() && !mediaWasPaused) ||
                    (controller.mode > 0 && engine.isSeekable() && !mediaWasPaused))
                if ((controller.mode == 1 && activeVideoCount < 1) ||
                        (controller.mode == 2 || controller.mode == 3))
                    keepServiceRunning = true;
        }

        if (BPService.isRunning())
            unbindService(serviceConnection);

        if (keepServiceRunning) {
            controller.resumePath = currentPath;
            controller.resumePqId = endPosition;
            controller.resumeItemId = mediaId;
            // Index 0 or below uses the video's own ratio, for example 1920/1080 ≈ 1.78. This
            // divides by zero when videoHeight is 0.
            controller.resumeAspect = (aspectIndex <= 0) ? ((float) videoWidth / (float) videoHeight) : aspectRatios.get(aspectIndex).floatValue();

            if (!isRemoteEngine() && activeVideoCount > 0)
                engine.setStreamDelay(1, -1);

            service.attach(engine, controller);

        } else {
            stopService(new Intent(this, BPService.class));
            engine.mediaClose(false);
        }
    }
}
