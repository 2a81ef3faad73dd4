package com.nortalix.bsplayeran;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class BPPlaybackUI extends AppCompatActivity implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        BPBaseEngine.EngineListener,
        PlaybackController.PlaybackListener,
        PlaybackListener.VideoListener {

    //////////////////// HANDLER MESSAGE TYPES ///////////////////////////////
    private static final int MSG_PLAYER = 1000;

    private static final int MSG_SHOW_AD = 5001;
    private static final int MSG_START_AD = 5002;
    private static final int MSG_STOP_AD = 5003;


    private ImageButton menuButton;
    private View rootView;
    private PlaybackController controller;
    private TextView infoTextView;
    private TextView timeView;
    private SleepTimerTask sleepTimer;

    private byte leftGestureMode;
    private byte rightGestureMode;
    private byte flingAction;
    SeekBar seekBar;

    private BPBaseEngine engine;

    private boolean gestureLocked;
    private boolean active;
    private boolean muteFlag;
    private boolean trackingSeek;
    private boolean seeking;
    private int lastAction;
    private boolean controlsShown;
    private int pendingMode;
    private int videoWidth;
    private int videoHeight;
    private int brightnessCache;
    private boolean brightnessAuto;
    private boolean abRepeatVisible;
    private int abRepeatStart;
    private int abRepeatEnd;
    private int screenWidth;
    private int maxMargin;
    private int gestureState;
    private int maxVolumeSaved;
    float screenBrightness;
    int baseVolume;
    int basePositionMs;
    int brightnessBase;
    private int blinkInterval;
    private boolean inDialog;

    private final UiHandler uiHandler;

    Toast toast;
    int hideDelay;
    private int lastTapY;
    final int controlsTimeout;
    private Runnable hideControlsTask;
    private Runnable autoHideTask;
    private Runnable hideControlsTask2;

    boolean gestureConsumed;
    boolean controlsVisible3;
    boolean fullscreen;
    int resumeMode;
    boolean ignoreNextFling;
    private long lastFlingTime;
    int brightnessStep;
    int resumeOffset;
    float brightnessLevel;

    /**
     * Holds the activity only weakly so pending delayed messages do not keep a finished activity
     * alive; every message is dropped while the activity is gone or not active.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<BPPlaybackUI> uiRef;

        public UiHandler(BPPlaybackUI act) {
            uiRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            BPPlaybackUI act = uiRef.get();
            if (act == null) return;
            if (!act.active)
                return;
            if (msg.what == MSG_PLAYER) {
                // MSG_PLAYER messages must carry a Long in obj; any other obj type throws here.
                act.handleEvent(msg.arg1, msg.arg2, ((Long) msg.obj).longValue());
            } else if (msg.what == MSG_SHOW_AD) {
                if (act.adBanner != null)
                    act.adBanner.showAd();
            } else if (msg.what == MSG_START_AD) {
                // Stops playback, then sends a second stop 100 ms later; MSG_STOP_AD checks
                // hasVideo again before stopping.
                if (act.engine.hasVideo()) {
                    act.engine.stopPlayback();
                    act.uiHandler.sendMessageDelayed(act.uiHandler.obtainMessage(MSG_STOP_AD), 100);
                }
            } else if (msg.what == MSG_STOP_AD) {
                if (act.engine.hasVideo())
                    act.engine.stopPlayback();
            }
        }
    }

    /**
     * Fires once at the sleep time: clears the saved target so the dialog starts fresh, drops its
     * own reference so the next setting creates a new task, then issues command 17.
     */
    private class SleepTimerTask implements Runnable {
        @Override
        public void run() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BPPlaybackUI.this);
            SharedPreferences.Editor editpref = sp.edit();
            if (editpref != null) {
                editpref.remove("savslptimer");
                editpref.apply();
            }
            BPPlaybackUI.this.sleepTimer = null;
            handleCommand(17, false);
        }
    }

    private static enum PanelAction {
        SWITCH, EXAPND, CLOSE
    }

    private class PendingAction {
        int index;
        int type;
        Object payload;
    }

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
        /**
         * Cached once so next() does not allocate a new array on every call.
         */
        private static DisplayMode[] modes = values();

        /**
         * Cycles through the modes in declaration order and wraps from DM_4_3 back to DM_BEST_FIT.
         */
        public DisplayMode next() {
            return modes[(this.ordinal() + 1) % modes.length];
        }
    }

    private void showSleepTimerDialog() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp == null)
            return;
        // -1 marks "no saved timer"; the dialog then opens at the current hour and minute instead
        // of the saved target.
        long lastsl = sp.getLong("savslptimer", -1);
        int hour, minute;
        if (lastsl == -1L) {
            Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastsl);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }


        SleepTimerDialog dlg = new SleepTimerDialog();
        dlg.configure(hour, minute, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar c = Calendar.getInstance();
                // A picked hour earlier than the current hour is taken as tomorrow; a picked
                // minute earlier within the current hour stays today and gives a non-positive
                // diff, which is reported as a cancel.
                if (hourOfDay < c.get(Calendar.HOUR_OF_DAY)) {
                    // add day
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);  // uses 24h
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                long next = c.getTimeInMillis();
                long diff = next - System.currentTimeMillis();
                // Zero or negative means the chosen moment has already passed; nothing is
                // scheduled and any running timer is left as it is.
                if(diff <= 0) {
                    showToastResource(R.string.s_sleept_cancel);
                } else {
                    // Only one SleepTimerTask instance is kept; an earlier post is removed before
                    // the new one so the timer never fires twice.
                    if (sleepTimer == null) {
                        sleepTimer = new SleepTimerTask();
                    } else {
                        uiHandler.removeCallbacks(sleepTimer);
                    }
                    SharedPreferences.Editor editpref = sp.edit();
                    if(editpref != null) {
                        editpref.putLong("savslptimer", next);
                        editpref.apply();
                    }
                    showToast(String.format(getString(R.string.s_sleept_set),
                            DateFormat.getDateTimeInstance().format(new Date(next))));
                    // Handler posts run on the uptime clock, so the wall-clock gap to the target
                    // is added to uptimeMillis; a time-based postAtTime would not advance while
                    // the device sleeps, so the timer can fire late after deep sleep.
                    long ms = SystemClock.uptimeMillis() + (next - System.currentTimeMillis());
                    uiHandler.postAtTime(sleepTimer, ms);
                    refreshGridItem(9);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (sleepTimer != null) {
                    uiHandler.removeCallbacks(sleepTimer);
                    sleepTimer = null;
                }
                SharedPreferences.Editor editpref = sp.edit();
                if(editpref != null) {
                    editpref.remove("savslptimer");
                    editpref.apply();
                }
                showToastResource(R.string.s_sleept_cancel);
                refreshGridItem(9);
            }
        });
        dlg.show(getSupportFragmentManager(),"BPSleepTimerDlg");
    }

    private void handleToolbarAction(final int which, View av) {
        switch (which) {
            case 0:
                toggleOrientation();
                refreshGridItem(which);
                break;

            case 1:
                PopupMenu pm = new PopupMenu(this, av);
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int mode = item.getItemId();
                        // Menu item ids are assigned 0..2 below in the order none, one, all, so
                        // the id is used directly as the repeat mode.
                        BSPMisc.setPrepMode(mode);
                        setEngineMode(mode);
                        refreshGridItem(which);

                        switch (mode) {
                            case 0:
                                showToastResource(R.string.s_repeatnone);
                                break;
                            case 1:
                                showToastResource(R.string.s_repone);
                                break;
                            case 2:
                                showToastResource(R.string.s_repall);
                                break;
                        }
                        return true;
                    }
                });

                Menu menu = pm.getMenu();
                if (menu != null) {
                    int k = 0;
                    CharSequence[] modes = {
                            getString(R.string.s_repeatnone),
                            getString(R.string.s_repone),
                            getString(R.string.s_repall)
                    };

                    for (CharSequence name : modes) {
                        menu.add(0, k++, 0, name);
                    }
                }
                pm.show();
                break;

            case 2:
                boolean newo = !engine.getShuffle();
                engine.setShuffle(newo);
                BSPMisc.setBoolPref(BPApplication.getAppContext(), "shuffmode", newo);
                showToast(getString(R.string.s_shuffle) + ": " +
                        getString(newo ? R.string.s_on : R.string.s_off));
                refreshGridItem(which);
                break;

            case 7:
                OsdOptionDialog dlg = OsdOptionDialog.newInstance(this, R.string.s_o_brightness);
                dlg.setListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float v2 = 0;
                        int id = v.getId();
                        if (id == R.id.opgbar) {
                            int oldp = ((SeekBar) v).getProgress();
                            // Progress 0 is raised to 1 so the slider never asks for brightness
                            // 0.0.
                            if (oldp == 0) oldp = 1;
                            v2 = oldp / 100F;
                            v2 = applyBrightness(v2);
                        } else if (id == R.id.odecval) {
                            // The ±0.1 steps can go outside 0..1; the value that applyBrightness
                            // returns is what is shown on the slider.
                            v2 = getScreenBrightness() - 0.1F;
                            v2 = applyBrightness(v2);
                        } else if (id == R.id.oincval) {
                            v2 = getScreenBrightness() + 0.1F;
                            v2 = applyBrightness(v2);
                        }
                        scheduleHide();
                        dlg.updateProgress((int) (100 * v2), null);
                    }

                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });

                dlg.updateProgress((int) (100 * getScreenBrightness()), null);
                dlg.showOn(this);
                break;

            case 5:
                OsdOptionDialog dlg3 = OsdOptionDialog.newInstance(this, R.string.s_o_volume);
                dlg3.setTextMinEms(5);
                // The range reaches 20 above the system maximum, so the slider can show values
                // past getMaxVolume().
                dlg3.setMaxProgress(getMaxVolume() + 20);
                dlg3.setListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int v2 = 0;
                        int id = v.getId();
                        if (id == R.id.opgbar) {
                            int oldp = ((SeekBar) v).getProgress();
                            v2 = applyVolume(oldp, false);
                        } else if (v.getId() == R.id.odecval) {
                            int oldp = getCurrentVolume();
                            oldp -= 1;
                            v2 = applyVolume(oldp, false);
                        } else if (v.getId() == R.id.oincval) {
                            int oldp = getCurrentVolume();
                            oldp += 1;
                            v2 = applyVolume(oldp, false);
                        }
                        scheduleHide();

                        // A positive dbBoost is appended, e.g. volume 15 with a boost of 6 reads
                        // "15(+6dB)".
                        String text = controller.dbBoost <= 0 ? Integer.toString(v2) :
                                v2 + "(+" +
                                        controller.dbBoost + "dB)";
                        dlg3.updateProgress(v2, text);
                    }

                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });

                int vol = getCurrentVolume();
                dlg3.updateProgress(vol, controller.dbBoost <= 0 ? Integer.toString(vol) :
                        vol + "(+" +
                                controller.dbBoost + "dB)");
                dlg3.showOn(this);
                break;

            case 6:
                // lastTapY is reused as the saved volume for mute: a negative value means not
                // muted. Muting stores the current volume and sets volume to 0; unmuting restores
                // it and resets the field to -1.
                if (lastTapY < 0) {
                    lastTapY = getCurrentVolume();
                    applyVolume(0, false);
                } else {
                    applyVolume(lastTapY, false);
                    lastTapY = -1;
                }
                refreshGridItem(which);

                break;

            case 8:
                OsdOptionDialog dlg2 = OsdOptionDialog.newInstance(this, R.string.s_pb_rate);
                dlg2.setListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.opgbar) {
                            int oldp = ((SeekBar) v).getProgress();
                            // The slider covers 0..150, which maps to a speed of 50..200 percent,
                            // e.g. progress 50 gives 100% and rate 1.0.
                            controller.speedPercent = oldp + 50;
                        } else if (id == R.id.oincval) {
                            controller.speedPercent += 10;
                            if (controller.speedPercent > 200)
                                controller.speedPercent = 200;
                        } else if (id == R.id.odecval) {
                            controller.speedPercent -= 10;
                            if (controller.speedPercent < 50)
                                controller.speedPercent = 50;
                        }
                        double rate = controller.speedPercent / 100.0;
                        engine.setSpeed(rate);
                        // Progress is stored 50 lower than the percent so that 50% sits at the
                        // left end of the slider.
                        dlg2.updateProgress(controller.speedPercent - 50, controller.speedPercent + "%");
                        scheduleHide();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });

                dlg2.setMaxProgress(150);
                dlg2.updateProgress(controller.speedPercent - 50,
                        controller.speedPercent + "%");
                dlg2.showOn(this);
                break;

            case 4:
                handleCommand(13, false);
                break;

            case 3:
                showSubtitleChoice();
                break;

            case 105:
                showSubtitleOffsetDialog();
                break;

            case 9:
                showSleepTimerDialog();
                break;

            default:
                break;

        }
        // Every toolbar action, including unknown ids, restarts the auto-hide countdown.
        scheduleHide();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (inDialog) return;
        if (fromUser) {
            // brightnessCache is used here as the media duration in ms; progress runs from 0 to
            // 100, e.g. 25 of a 3,600,000 ms item previews 900,000 ms.
            double p = seekBar.getProgress() / 100.0;
            long newpos = (long) (brightnessCache * p);
            String s = BSPMisc.formatDurationHms(newpos);
            if (infoTextView != null) {
                infoTextView.setText(s);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // While a dialog is open, seek-bar callbacks are ignored so they cannot move the playback
        // position.
        if (inDialog) return;
        seekBar.setThumbOffset(0);
        // Auto-hide is held off during the drag and posted again when the touch ends.
        uiHandler.removeCallbacks(autoHideTask);
        trackingSeek = false;
        if (infoTextView != null) {
            infoTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (inDialog) return;
        seekBar.setThumbOffset(0);
        double p = seekBar.getProgress() / 100.0;
        int ms = (int) (brightnessCache * p);
        engine.setMediaPosition(ms);
        trackingSeek = true;

        if (infoTextView != null) {
            infoTextView.setVisibility(View.GONE);
        }
        uiHandler.postDelayed(autoHideTask, blinkInterval);
        // Recomputed from the truncated ms value so the thumb matches the position that was sent;
        // a duration of 0 gives NaN, which casts to 0.
        int prog = (int) ((double) ms / brightnessCache * 100);
        seekBar.setProgress(prog);


        // Formats the target as HH:MM:SS, e.g. 3,725,000 ms gives 01:02:05.
        int sec = ms / 1000;
        int h = sec / 3600;
        int rem = sec - h * 3600;
        int m = rem / 60;
        int s = rem % 60;
        final String time = String.format("%02d:%02d:%02d", h, m, s);
        if (timeView != null) timeView.setText(time);
    }

    private boolean isSeekAllowed() {
        // Seeking needs no pending mode, and while A-B repeat is visible both points must be set
        // (start of 0 or more, end above 0).
        return pendingMode == 0 && (!abRepeatVisible || (abRepeatStart >= 0 && abRepeatEnd > 0));
    }

    /**
     * Showing again cancels the earlier hide, so only the most recent delay counts.
     */
    private void scheduleControlsHide(boolean on, int delay) {
        if (on) {
            uiHandler.removeCallbacks(hideControlsTask2);
            controlsShown = true;
            uiHandler.postDelayed(hideControlsTask2, delay);
        } else {
            controlsShown = false;
            uiHandler.removeCallbacks(hideControlsTask2);
        }
    }

    private void showOverlayMessage(String text) {
        if (infoTextView == null) return;
        infoTextView.setText(text);
        infoTextView.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideControlsTask);
        uiHandler.postDelayed(hideControlsTask, 1500);
    }

    private void showOverlayText(String text) { showOverlay(0, text); }

    private void showOverlayRes(int resId) { showOverlay(resId, null); }

    private void showOverlay(int resId, String customText) {
        if (infoTextView == null) return;
        // Any fade still running is cancelled first, so an earlier end listener cannot hide the
        // new text.
        infoTextView.clearAnimation();
        infoTextView.animate().cancel();

        if (customText == null) {
            infoTextView.setText(getString(resId));
        } else {
            infoTextView.setText(customText);
        }


        infoTextView.setAlpha(1f);
        infoTextView.setVisibility(View.VISIBLE);

        infoTextView.animate()
                .alpha(0f)
                .setDuration(2200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alpha goes back to 1 once the view is hidden, so the next plain
                        // setVisibility shows fully opaque text.
                        super.onAnimationEnd(animation);
                        infoTextView.setVisibility(View.GONE);
                        infoTextView.setAlpha(1f);
                    }
                });
    }

    private void showToastText(String text) {
        showToast(text);
    }

    private void showToastRes(int resId) {
        showToastResource(resId);
    }

    private void hideOverlay() {
        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
    }

    private void setViewVisible(int viewId, boolean visible) {

        View v = rootView.findViewById(viewId);
        assert(v != null);
        if (v != null)
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setVisibleOrGone(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setVisibleOrHidden(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Null text hides the view and leaves its old text in place.
     */
    private void setTextOrHide(TextView v, String text) {
        if (v != null) {
            if (text != null)
                v.setText(text);
            v.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs at least two pointers; index 1 is read with no check.
     */
    private float getPointerDistance(MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        // With automatic brightness the last manual value is kept as the gesture base.
        if (!brightnessAuto)
            screenBrightness = getScreenBrightness();
        ignoreNextFling = false;
        // The volume, position and max volume taken on touch-down are the base values for the
        // scroll deltas that follow.
        baseVolume = getCurrentVolume();
        basePositionMs = engine.getMediaPosition();
        ignoreNextFling = false;

        maxVolumeSaved = getMaxVolume();
        return true;

    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (gestureLocked || controlsVisible3 ||
                e1 == null || e2 == null)
            return false;

        // Scrolls in the 1.5 s after a fling are ignored, so the end of a fling does not also
        // trigger a drag adjustment.
        long fromLastFling = System.currentTimeMillis() - lastFlingTime;
        if (fromLastFling < 1500)
            return false;

        float ex1 = e1.getX(), ex2 = e2.getX();
        float ey1 = e1.getY(), ey2 = e2.getY();
        float distX = ex2 - ex1, distY = ey2 - ey1;
        int width = screenWidth;

        // In fullscreen, vertical drags move the subtitle margin by the change since the last
        // event; brightnessLevel holds the previous distY.
        if (fullscreen) {
            if (!gestureConsumed && (Math.abs(distX) < 350)
                    && (gestureState == 0 || gestureState == 1)) {
                resumeOffset = 0;
                int delta = (int) (distY - brightnessLevel);
                adjustSubtitleMargin(-delta);
                brightnessLevel = distY;
                gestureState = 1;
            }
            return false;
        }


        int step;
        // Once horizontal travel reaches 35 px it counts as a horizontal gesture, unless fling
        // actions 10 or 12 are set; vertical handling is skipped.
        if (Math.abs(distX) >= 35  // horizontal gesture
                && flingAction != 10 && flingAction != 12) {
            if (Math.abs(distX) >= brightnessStep
                    && (gestureState == 0 || gestureState == 1)) {
                brightnessStep = 0;
                // Step is the percentage of screen width travelled, e.g. 270 px on a 1080 px
                // screen gives 25, negated for a rightward drag and then negated again when
                // applied.
                step = (int) (Math.abs(distX) / screenWidth * 100F);
                if (distX > 0) step = -step;
                gestureConsumed = true;
                applyGestureDelta(flingAction, -step);
            }
            return false;
        }


        // The left half uses leftGestureMode and the right half rightGestureMode. Both halves
        // scale by rightGestureMode == 5 (volume units of maxVolumeSaved) and otherwise by percent
        // of maxMargin.
        if (ex1 < width / 2) {
            if (!gestureConsumed
                    && Math.abs(distY) >= resumeOffset && Math.abs(distX) < 35
                    && (gestureState == 0 || gestureState == 1)) {
                resumeOffset = 0;
                if (rightGestureMode == 5)
                    step = (int) (Math.abs(distY) / maxMargin * maxVolumeSaved);
                else
                    step = (int) (Math.abs(distY) / maxMargin * 100F);
                // Screen y grows downward, so dragging up gives a positive step.
                if (distY > 0) step = -step;
                applyGestureDelta(leftGestureMode, step);
                gestureState = 1;
            }
        } else {
            if (!gestureConsumed
                    && Math.abs(distY) >= resumeOffset && Math.abs(distX) < 35
                    && (gestureState == 0 || gestureState == 1)) {
                resumeOffset = 0;
                if (rightGestureMode == 5)
                    step = (int) (Math.abs(distY) / maxMargin * maxVolumeSaved);
                else
                    step = (int) (Math.abs(distY) / maxMargin * 100F);
                if (distY > 0) step = -step;
                applyGestureDelta(rightGestureMode, step);
                gestureState = 1;
            }
        }
        return false;
    }

}
