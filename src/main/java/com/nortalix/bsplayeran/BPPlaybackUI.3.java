package com.nortalix.bsplayeran;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.preference.PreferenceManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BPPlaybackUI extends AppCompatActivity 
                          implements GestureDetector.OnDoubleTapListener, 
                                     GestureDetector.OnGestureListener, 
                                     View.OnClickListener,
                                     View.OnSystemUiVisibilityChangeListener,
                                     View.OnTouchListener,
                                     SeekBar.OnSeekBarChangeListener,
                                     BPBaseEngine.EngineListener,
                                     PlaybackController.PlaybackListener,
                                     PlaybackListener.VideoListener {
    
    /**
     * Posts UI work to the activity through a weak reference, so a queued or delayed message never
     * keeps a destroyed activity alive.
     */
    private static class UiHandler extends Handler {
        
        private final WeakReference<BPPlaybackUI> uiRef;
        
        public UiHandler(BPPlaybackUI ui) {
            uiRef = new WeakReference<>(ui);
        }
        
        
        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected, and messages are dropped until onResume sets
            // active again, so nothing reaches a paused UI.
            final BPPlaybackUI ui = this.uiRef.get(); 
            if (ui == null)
                return;
            
            if (!ui.active)
                return;
            
            if (msg.what == 1000) {
                // For what 1000 the obj must be a boxed Long; any other type fails with a
                // ClassCastException while unboxing.
                ui.handleEvent(msg.arg1, msg.arg2, (long) msg.obj);
            } else if (msg.what == 5001) {
                if (ui.adBanner != null)
                    ui.adBanner.showAd();

            } else if (msg.what == 5002) {
                // Stopping is tried again 100 ms later through message 5003 when video is still
                // present. 5003 does not schedule itself again, so there are at most two attempts.
                if (ui.engine.hasVideo()) {
                    ui.engine.stopPlayback();
                    ui.uiHandler.sendMessageDelayed(ui.uiHandler.obtainMessage(5003), 100);
                }
            } else if (msg.what == 5003) {
                if (ui.engine.hasVideo()) {
                    ui.engine.stopPlayback();
                }
            }
        }
    }    
    
    private enum PanelAction {
        SWITCH, EXAPND, CLOSE
    } 

    private class Chapter {
        public int start;
        public int end;
        
        public String label;
    }
    
    private class PendingAction { 
        Object payload;
        int index;
        int type;
    }
    
    private enum DisplayMode {
        DM_BEST_FIT,
        DM_FILL,
        DM_ORIGINAL,
        DM_STRETCH,
        DM_16_9,
        DM_4_3;
        
        private static DisplayMode[] MODES = values();
        
        public DisplayMode next() {
            // Wraps around, so DM_4_3 is followed by DM_BEST_FIT. Adding a constant changes the
            // cycle order.
            return MODES[(this.ordinal() + 1 ) % MODES.length];
        }
    }
    
    /**
     * Runs when the sleep timer expires. The stored deadline is removed first, so a later onResume
     * does not arm the timer again, and the reference is cleared before command 17 runs.
     */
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
    
    private static final String KEY_MEDIA_ID = "savstitemid";
    private static final String KEY_PAUSED = "savstpause";
    private static final String KEY_PLAYBACK_POS = "savstpos";
    private static final String KEY_PLAY_QUEUE_ID = "savstpqid";
    private static final String KEY_FILENAME = "savstfname";
    
    private static final int REQUEST_CODE_OPEN = 100;
    
    private static final int REQ_CODE_OPEN_LOCATION = 103;

    private static final int PREFERENCES_REQUEST_CODE = 8000;

    
    int hideDelay;
    private int activeVideoCount;
    private boolean active;
    private boolean controlsVisible2;
    private boolean controlsLocked;
    private boolean gestureLocked;
    private boolean pendingSeek;

    final int controlsTimeout;
    
    private BPBaseEngine engine;

    
    private int menuTimeout;

    private String currentPath;
    
    private TextView infoTextView; 
    private TextView timeView; 

    private int playbackOffset;
    
    private int fileManagerPos;
    
    
    private final UiHandler uiHandler;
    
    private int savedPosition;
    private long mediaId;
    private long endPosition;
    
    /**
     * Results from started activities, keyed by request slot (1 for the file browser, 2 read when
     * saving state). Each key holds at most one pending action.
     */
    private androidx.b.i<Integer, PendingAction> activityResults;
    
    private boolean mediaWasPaused;
    private boolean pausedByUser;
    
    private boolean castAvailable;
    
    private  PlaybackController controller;
    
    private DisplayMode displayMode;
    
    private ServiceConnection serviceConnection;
    
    private boolean inPipMode;
    boolean controlsVisible;

    
    private boolean flagR;
    private boolean flagQ;    
    boolean paused;
    
    private int resumeOffset;
    
    private boolean isSubtitleResize;
    boolean isSubtitleOffset;
    
    private LinearLayout controlsLayout;
    private final int fixedWidth;

    private final int fadeDelay;


    private ArrayList<BPBaseEngine.BPSubtitleInfo> subtitleList;
    private GestureDetector gestureDetector;
    private boolean brightnessAuto;
    float screenBrightness;
    

    private ArrayList<Chapter> chapterList;
    private int subtitleMode;
    private SleepTimerTask sleepTimer;
    
    int baseVolume;
    int basePositionMs;

    SeekBar seekBar;

    boolean dragging;

    int brightnessBase;

    int lastAction;

    int gestureType;

    float gestureBase;

    @Override
    protected void onResume() {
        // flagQ makes this resume skip all reloading. It is cleared here and in onStart and
        // onRestart, so only a resume with neither of those before it is skipped.
        if (flagQ) {
            flagQ = false;
            super.onResume();
            return;
        }
        
        final BrightnessManager brightnessManager = new BrightnessManager();
        brightnessAuto = brightnessManager.isAutoBrightness();       
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences != null) {
            // With volume saving turned off, the amp level is reset and the stored volume is
            // ignored. -100 means no volume was stored, and remote engines never get a local
            // volume applied.
            if (!sharedPreferences.getBoolean("ppvolsav", true)) {
                controller.ampLevel = 0;
            } else {
                controller.ampLevel = sharedPreferences.getInt("rtprfpbamp", 0);
                final int vol = sharedPreferences.getInt("rtprfpbvol", -100);
                if (vol != -100 && !isRemoteEngine())
                    applyVolume(vol, false);
            }
            controller.playbackRate = sharedPreferences.getInt("rtprflpbr", 100);
            // A running service is torn down and then bound without BIND_AUTO_CREATE. With an open
            // path, pendingSeek asks for the position to be restored once the service reconnects.
            // Otherwise the service is started first, because a bind with flag 0 would not create
            // it.
            if (BPService.isRunning()) {
                final Intent intent = new Intent(this, BPService.class);
                final BPService instance = BPService.getInstance();
                instance.teardown();
                bindService(intent, serviceConnection, 0);
                if (currentPath != null)
                    pendingSeek = true;
            } else {
                final Intent intent = new Intent(this, BPService.class);
                startService(intent);
                bindService(intent, serviceConnection, 0);
            }
            
            // The sleep deadline is kept as a wall-clock time in milliseconds, with -1 meaning no
            // timer. A deadline that has already passed is removed without firing.
            long timer = sharedPreferences.getLong("savslptimer", -1L);
            if (timer >= 0) {

                if (System.currentTimeMillis() >= timer) {
                    if (sleepTimer != null) {
                        uiHandler.removeCallbacks(sleepTimer);
                        sleepTimer = null;
                    }
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.remove("savslptimer");
                        editor.apply();
                    }
                } else {

                    // Any copy already posted is removed before posting again, so only one sleep
                    // task is ever pending.
                    if (sleepTimer == null) {
                        sleepTimer = new SleepTimerTask();
                    } else {
                        uiHandler.removeCallbacks(sleepTimer);
                    }

                    showToast(String.format(getString(R.string.s_sleept_set), 
                                            DateFormat.getTimeInstance().format(new Date(timer))));
                    // convert the wall-clock deadline into uptime for postAtTime
                    timer = timer - System.currentTimeMillis();
                    // For example, with a deadline 60000 ms after now and uptime 5000, the task is
                    // posted at uptime 65000. Time spent in deep sleep is not counted by uptime,
                    // so the task can fire late.
                    timer = SystemClock.uptimeMillis() + timer;
                    uiHandler.postAtTime(sleepTimer, timer);
                }

                refreshGridItem(9);
            }
        } 
        controller.setListener(this);
        active = true;
        // Playback is only reopened here when the user did not pause and the engine reports not
        // seekable.
        if (!pausedByUser && !engine.isSeekable()) {

            resumePlayback();

        }
        super.onResume();
    }



    /**
     * Does nothing until the video fragment exists and reports ready. A positive endPosition
     * together with engine volume 1 reopens through the playlist call. All other cases reopen the
     * path with the media id and file manager position as options.
     */
    private void resumePlayback() {
        final PlaybackListener pbv = (PlaybackListener) getSupportFragmentManager().findFragmentById(R.id.videofragment);
        if (pbv != null && pbv.isReady()) {
            if (endPosition > 0) {
                if (engine.getVolume() == 1) {
                    ((BPlayerEngine) engine).mediaOpenPlayList(endPosition, 0, fileManagerPos, BSPMisc.getRegionFlags(this));
                } else {
                    final Bundle args = new Bundle();
                    args.putLong("g_gen_par1", mediaId);
                    args.putLong("g_gen_par2", fileManagerPos);
                    engine.openWithOptions(currentPath, args, BSPMisc.getRegionFlags(this));
                } 
            } else if (currentPath != null) {
                final Bundle args = new Bundle();
                args.putLong("g_gen_par1", mediaId);
                args.putLong("g_gen_par2", fileManagerPos);
                engine.openWithOptions(currentPath, args, BSPMisc.getRegionFlags(this));
            }
        }
    }  

    
    @Override
    protected void onStart() {
        flagQ = false;
        super.onStart();
    }

    @Override
    public void onRestart() {
        flagQ = false;
        super.onRestart();
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        // Only slot 2 is saved, and only when it holds a non-empty string list. It is stored under
        // "lastExAStrm".
        if (activityResults != null && activityResults.containsKey(2)) {
            final ArrayList<String> data = (ArrayList<String>) activityResults.get(2).payload;
            if (data != null && !data.isEmpty())
                outState.putStringArrayList("lastExAStrm", data);
        }
        outState.putBoolean(KEY_PAUSED, mediaWasPaused);
        outState.putInt(KEY_PLAYBACK_POS, savedPosition);
        outState.putLong(KEY_MEDIA_ID, mediaId);
        outState.putLong(KEY_PLAY_QUEUE_ID, endPosition);
        outState.putString(KEY_FILENAME, currentPath);
        // A zero offset is never written, so a missing key must be read back as 0.
        if (playbackOffset != 0)
            outState.putInt("rtprfsofs", playbackOffset);

        super.onSaveInstanceState(outState);
    }     
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pbui_menu, menu);
        return true;
    }
    
    /**
     * Rebuilt each time the menu opens. While gestures are locked every item is hidden, and the
     * visibility worked out in the switch does not override that.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            final MenuItem item = menu.getItem(i);
            boolean vis = !gestureLocked;
            boolean enabled = true;
            switch (item.getItemId()) {
                
                case R.id.pb_menu_ar:
                    enabled = activeVideoCount > 0;
                    break;
                    
                case R.id.pb_menu_save_stream:
                    // Case-insensitive scheme check. The null test comes before startsWith, so
                    // lowerCase is never dereferenced when the path is null.
                    final String lowerCase = this.currentPath != null ? this.currentPath.toLowerCase() : null;
                    vis = !isRemoteEngine() && this.currentPath != null && 
                            (lowerCase.startsWith("http://") || lowerCase.startsWith("https://"));
                    break;
                    
                case R.id.pb_menu_sshot:
                    enabled = activeVideoCount > 0;
                    break;
                    
                case R.id.pb_menus_pback:
                    final SubMenu playbackMenu = item.getSubMenu();
                    final MenuItem chapters = playbackMenu.findItem(R.id.pb_menu_chp);
                    final SubMenu chapterItems = chapters.getSubMenu();
                    if (chapterItems != null) {
                        chapterItems.clear();
                    }

                    // Chapter items get ids from 1000 upward in list order. onOptionsItemSelected
                    // maps ids 1000 to 1500 back by subtracting 1000, so only the first 501
                    // chapters can be selected.
                    if (chapterItems != null && chapterList != null && !chapterList.isEmpty()) {
                        
                        final int currentChapter = engine.getSubtitleCount();
                        int pos = 0;
                        for (final Chapter chap : chapterList) {
                            chapterItems.add(1, pos + 1000, 0, chap.label).setChecked(pos == currentChapter);
                            pos++;
                        }
                        
                        chapterItems.setGroupCheckable(1, true, true);
                    }
                    break;
                    
                case R.id.pb_menu_video:
                    enabled = activeVideoCount > 0;
                    break;
                    
                case R.id.pb_menus_subs:
                    final boolean hasVideo = activeVideoCount > 0;
                    final SubMenu subtitlesSub = item.getSubMenu();
                    final MenuItem itemSelect = subtitlesSub.findItem(R.id.pb_menu_sub_select);
                    itemSelect.setEnabled(subtitleList != null && subtitleList.size() > 0);
                    subtitlesSub.findItem(R.id.pb_menu_sub_off).setEnabled(isSubtitleResize);
                    subtitlesSub.findItem(R.id.pb_menu_sub_ofs).setEnabled(isSubtitleResize);
                    subtitlesSub.findItem(R.id.pb_menu_sub_size).setEnabled(isSubtitleResize);
                    enabled = hasVideo;
                    break;
                    
                default:
                    break;
            }

            item.setVisible(vis);
            item.setEnabled(enabled);
        }
        
        // The cast item is added on every prepare, after the inflated items, so it is never hidden
        // by the lock loop above.
        if (castAvailable) {
            final MenuItem mediaRouteMenuItem = menu.add(android.view.Menu.NONE, R.id.media_route_menu_item, android.view.Menu.NONE, 
                                                         R.string.s_cast_play);
            MenuItemCompat.setShowAsAction(mediaRouteMenuItem, 2);
            MenuItemCompat.setActionProvider(mediaRouteMenuItem, new MediaRouteActionProvider(this));
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                    R.id.media_route_menu_item);        
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.pb_menu_sleept:
                showSleepTimerDialog();
                break;

            case R.id.pb_menu_audio_stream:
                showAudioStreamDialog();
                break;
            
            case R.id.pb_menu_audio_ofs:
                final AudioOffsetDialogFragment dlg = new AudioOffsetDialogFragment();
                final AudioOffsetDialogFragment.OffsetChangeListener listener = new AudioOffsetDialogFragment.OffsetChangeListener() {
                    
                    @Override
                    public void onReset(boolean notify) {
                        engine.setAudioDelay(0);
                        // 1879048192 is the value meaning no offset is saved for this route. The
                        // dialog is opened in saved state only when the stored value differs from
                        // it.
                        BSPMisc.setIntPref(BPPlaybackUI.this, getAudioRouteKey(), 1879048192);
                    }
                    
                    @Override
                    public void onOffsetChanged(int ms) {
                        engine.setAudioDelay(ms);
                    }
                    
                    @Override
                    public void onApply(boolean notify) {
                        // Applying with notify stores the engine's current time under the route
                        // key. Applying without notify resets it to the no-offset value.
                        BSPMisc.setIntPref(BPPlaybackUI.this, getAudioRouteKey(), notify ? engine.getCurrentTime() : 1879048192);
                    }
                };
                
                dlg.configure(listener, BSPMisc.getIntPref(this, getAudioRouteKey(), 1879048192) != 1879048192, engine.getCurrentTime());
                dlg.show(getSupportFragmentManager(), "BPAudOfsDlg");
                break;
                
            case R.id.pb_menu_audio_loade:
                if (!isRemoteEngine())
                    this.openFileBrowser(R.string.s_aud_load_ext, BSPMisc.extraLabel, 2);
                break;
                
            case R.id.pb_menu_ar:
                showAspectDialog();
                break;
                
            case R.id.pb_menu_video_fx:
                showVideoFxDialog();
                break;
                
                
            case R.id.pb_menu_close:       
                handleCommand(17, true);
                break;
                
            case R.id.pb_menu_pref:
                startActivityForResult(new Intent(this, BSPPreferences.class), PREFERENCES_REQUEST_CODE);
                break;
                
            case R.id.pb_menu_media_info:
                if (!isRemoteEngine()){
                    
                    // Media info is read from the local engine, so this branch casts to
                    // BPlayerEngine and is skipped for remote engines.
                    if (!engine.hasVideo())
                        this.setMediaStatePlay();
                    
                    
                    final String fmi = ((BPlayerEngine) engine).getMediaInfo(null);
                    String code = "0";
                    final FilePropertiesDialog dialog = new FilePropertiesDialog();
                    final Bundle args = new Bundle();
                    if (mediaId > 0) {
                        final BPMediaLib ml = new BPMediaLib(this);
                        ml.open();
                        final Cursor cursor = ml.queryItem(mediaId);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // column 23 written out as an unsigned decimal number
                                final long c = cursor.getLong(23);
                                // The unsigned shift followed by division by 5 equals an unsigned
                                // division by 10, which Long's signed division would get wrong for
                                // negative values.
                                final long d = (c >>> 1) / 5;
                                code = String.format("%d", d) + (c - (d * 10)); 
                            }
                            cursor.close();
                        }
                        ml.close();
                    }
                    args.putString("g_gen_par1", currentPath);
                    args.putString("g_gen_par2", fmi);
                    args.putString("g_gen_par3", code);
                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), "BSPFileProp");
                }
                break;
                
            case R.id.pb_menu_sub_online:                
                this.showToastRes(R.string.s_subs_searching);
                if (this.isLocalPath())
                    this.searchSubtitles();
                break;
                
            case R.id.pb_menu_rep_mode: 
                final RepeatModeDialog dialog2 = new RepeatModeDialog();
                dialog2.setListener(new RepeatModeDialog.Listener() {
                    
                    @Override
                    public void onRepeatModeSelected(int mode) {
                        switch (mode) {
                            case 2:
                                engine.selectSubtitle(2);
                                break;
                                
                            case 1:
                                engine.selectSubtitle(3);
                                break;
                                
                            case 0:
                                engine.selectSubtitle(0);
                                break;
                                
                            default:
                                break;
                        }
                        
                    }
                    
                    @Override
                    public void onShuffleChanged(boolean random) {
                        engine.setPaused(random);
                        BSPMisc.setBoolPref(BPApplication.getAppContext(), "shuffmode", random);
                    }
                    
                });
                dialog2.show(getSupportFragmentManager(), "PLModeDlg");    
                break;
                    
            case R.id.pb_menu_sub_load:
                // Builds ";.srt;.sub;.ass;.ssa;.txt", with a leading separator before every
                // extension.
                final String[] extensions = {".srt", ".sub", ".ass", ".ssa", ".txt"};
                String extra = "";
                for (final String name : extensions) {
                    extra += ";" + name;
                }
                this.openFileBrowser(R.string.s_sel_subs, extra, 1);
                break;
                
            case R.id.pb_menu_sub_select:
                showSubtitleChoice();
                break;
                
            case R.id.pb_menu_sub_ofs:
                showSubtitleOffsetDialog();
                break;
                
            case R.id.pb_menu_sub_off:
                if (engine.isSeekable())
                    engine.setStreamEnabled(-1, false);
                setTextState(false, 0);
                break;
                
            case R.id.pb_menu_sub_size:
                this.startSubtitleResize();
                break;
                
            case R.id.pb_menu_close_puv:
                handleCommand(13, false);
                break;
                
            case R.id.pb_menu_sshot:
                takeScreenshot();
                break;
                
            case R.id.pb_menu_repab:
                toggleAbRepeat();
                break;
                
            default:
                final int id = item.getItemId();
                final int base = 1000;
                // Dynamic chapter items from onPrepareOptionsMenu fall through to here. Their ids
                // are not in the switch.
                if (id >= base && id <= 1500) {
                    engine.setSubtitleStream(id - base);
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
        return true;
    }   

        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Results from the location picker are ignored completely.
        if (requestCode == REQ_CODE_OPEN_LOCATION) {
            return;
        }
        
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_OPEN) { 
            if (data != null) {                
                
                // A new browser result replaces any earlier slot-1 result. Results that are
                // cancelled or have no data leave the slot unchanged.
                if (activityResults == null) {
                    activityResults = new androidx.b.i<Integer, PendingAction>();
                } else if (activityResults.containsKey(1)) {
                    activityResults.remove(Integer.valueOf(1));
                }
                
                final PendingAction action = new PendingAction();
                action.index = 1;
                action.type = data.getIntExtra("fbrowseR_pr1", 0);
                action.payload = data.getStringExtra("g_gen_par1");
                    
                activityResults.put(1, action);
            }
            return;
        }

        if (requestCode == PREFERENCES_REQUEST_CODE) {
            // Result code 2 from preferences ends the whole process, not just this activity.
            if (resultCode == 2) {
                finish();
                System.exit(0);
                return;
            }
            this.loadPreferences(); 
        }
    }
    
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        
        // Whether subtitle resize was active is remembered in paused when entering
        // picture-in-picture. Text is turned off for the small window and restored with the saved
        // mode when leaving it.
        if (isInPictureInPictureMode) {
            paused = this.isSubtitleResize;
            setControlsVisible(false, -1);
            if (paused)
                setTextState(false, 0);
        } else if (paused) {
            setTextState(true, subtitleMode);
        }
        inPipMode = isInPictureInPictureMode;
    }
    
     private void toggleScreenLock(final boolean notify) {
         gestureLocked = !gestureLocked;
         // Locking hides the controls with -1. Unlocking hides them with 1. The new lock state is
         // stored in "solastlocked".
         setControlsVisible(false, gestureLocked ? -1 : 1);
         updateOsdOption();
         refreshOsd();
         if (notify)
             showToastResource(gestureLocked ? R.string.s_locked : R.string.s_unlocked);
         BSPMisc.setBoolPref(this, "solastlocked", gestureLocked);
     }
     
     
    
     
     private int getOrientation() {
         final Configuration configuration = getResources().getConfiguration();
         return configuration.orientation;
     }
     
     private void updateVideoModeIcon() {
         // Does nothing before the controls layout exists or while it is hidden. The icon must
         // then be refreshed when the controls are shown again.
         if (null == controlsLayout || !controlsVisible2)
             return;
         
         final ImageButton button = controlsLayout.findViewById(R.id.btnvmode);
         switch (displayMode) {
             
             case DM_16_9:
                 button.setImageResource(R.drawable.ic_playback_screen_16_9);
                 break;
                 
             case DM_4_3:
                 button.setImageResource(R.drawable.ic_playback_screen_4_3);
                 break;
                 
             case DM_BEST_FIT:
                 button.setImageResource(R.drawable.ic_playback_screen_fit_to);
                 break;
                 
             case DM_FILL:
                 button.setImageResource(R.drawable.ic_playback_screen_fill);
                 break;
                 
             case DM_ORIGINAL:
                 button.setImageResource(R.drawable.ic_playback_screen_original);
                 break;
                 
             case DM_STRETCH:
                 button.setImageResource(R.drawable.ic_playback_screen_stretch);
                 break;
                 
             default:
                 break;
         }
         
     }

    
}
