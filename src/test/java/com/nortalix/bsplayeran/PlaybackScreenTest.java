/*
 * Drives the playback screen BPPlaybackUI through Robolectric and checks its effects on the shared
 * BPlayerEngine singleton, the action bar, the buttons, the window attributes and the saved
 * preferences. Each test first binds the background service, then makes a dummy media file, opens
 * the screen and hands its video view a 320x240 surface, and idles the main looper. Only then does
 * it click, seek, drag, broadcast or set a timer and assert. The engine is stopped after every
 * test because the singleton lives across the per-test application instances.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * The application of the current test; files, intents and preferences are all built on it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The one engine instance the screen drives, so the tests read playback state and position
     * from it directly.
     */
    private final BPlayerEngine engine = BPlayerEngine.getInstance();

    /** The screen starts and binds the background service; it gets the service's own binder. */
    @Before
    public void service() {
        // Must run before any activity is built, so the screen's bindService in setup connects to
        // a service binder.
        PlaybackHost.bindService();
    }

    /** The core outlives the test's app; the next test's app starts it on its own database. */
    @After
    public void stopEngine() {
        engine.stop();
    }

    /** A file the core stand-in plays for 120 s (16 bytes per ms). */
    private File media(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the length matters: 16 * 120000 = 1,920,000 zero bytes, which the engine reads
            // as 120000 ms.
            out.write(new byte[16 * 120000]);
        }
        return f;
    }

    private Intent extras(String path) {
        // Passes the file as a path extra with no data URI, the second way the screen accepts a
        // file besides ACTION_VIEW.
        return new Intent(app, BPPlaybackUI.class).putExtra("com.nortalix.bsplayeran.fName", path);
    }

    /** Starts the screen and hands its video view a surface, as the system does after layout. */
    private BPPlaybackUI open(Intent intent) {
        BPPlaybackUI ui = Robolectric.buildActivity(BPPlaybackUI.class, intent).setup().get();
        // Must follow setup(), since the video view only exists once the layout is inflated;
        // without the surface, playback would not start.
        PlaybackHost.surface(ui, new Rect(0, 0, 320, 240));
        // Runs the work the surface callback and service connection posted, so the asserts see the
        // started playback.
        ShadowLooper.idleMainLooper();
        return ui;
    }

    private static int playIcon(BPPlaybackUI ui) {
        // Reads back the resource id the button's current drawable was inflated from, which is how
        // the play/pause icon is told apart.
        return shadowOf(((ImageButton) ui.findViewById(R.id.btnplay)).getDrawable()).getCreatedFromResId();
    }

    private static void click(BPPlaybackUI ui, int id) {
        ui.findViewById(id).performClick();
        // Idles after the click so the posted UI updates, such as the icon swap and control
        // hiding, land before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void viewIntentPlaysFileAndShowsTitle() throws Exception {
        File f = media("clip.mp4");
        BPPlaybackUI ui = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "video/*")
                .setClass(app, BPPlaybackUI.class));
        assertEquals("clip.mp4", ui.getSupportActionBar().getTitle());
        // State 1 goes with the pause icon, which shows the file is playing right after it opens.
        assertEquals(1, engine.getMediaState());
        assertEquals(R.drawable.ic_playback_screen_pause2, playIcon(ui));
    }

    /** A new intent's file replaces the one playing. */
    @Test
    public void newIntentPlaysItsFile() throws Exception {
        ActivityController<BPPlaybackUI> ctl = Robolectric.buildActivity(BPPlaybackUI.class, extras(media("a.mp4").getPath())).setup();
        PlaybackHost.surface(ctl.get(), new Rect(0, 0, 320, 240));
        ShadowLooper.idleMainLooper();
        // The new intent is delivered between pause and resume, in the order the system uses, so
        // the screen switches files across its own lifecycle calls.
        ctl.pause().newIntent(extras(media("b.mp3").getPath())).resume();
        ShadowLooper.idleMainLooper();
        assertEquals("b.mp3", engine.mediaGetCurrentTitle());
    }

    @Test
    public void playPauseTogglesStateAndButton() throws Exception {
        BPPlaybackUI ui = open(extras(media("clip.mp4").getPath()));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.btnplay).getVisibility());
        click(ui, R.id.btnplay);
        assertEquals(2, engine.getMediaState());
        assertEquals(R.drawable.ic_playback_screen_play2, playIcon(ui));
        click(ui, R.id.btnplay);
        assertEquals(1, engine.getMediaState());
        assertEquals(R.drawable.ic_playback_screen_pause2, playIcon(ui));
    }

    @Test
    public void seekBarMovesPosition() throws Exception {
        BPPlaybackUI ui = open(extras(media("clip.mp4").getPath()));
        SeekBar seek = ui.findViewById(R.id.seek);
        seek.setProgress(50);
        // Calling the listener method stands in for the user lifting a finger off the bar.
        ui.onStopTrackingTouch(seek);
        // Progress 50 is expected to land at 60000 ms, half of the 120 s file, within 100 ms.
        assertEquals(60000, engine.getMediaPosition(), 100);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After 2 more seconds of playback the elapsed-time text should read 00:01:0x, that is 60
        // to 69 seconds.
        assertTrue(((TextView) ui.findViewById(R.id.timec)).getText().toString().startsWith("00:01:0"));
    }

    @Test
    public void nextOpensNextQueueEntry() throws Exception {
        File a = media("a.mp4"), b = media("b.mp3");
        BPMediaLib lib = new BPMediaLib(app).open();
        // The queue row id of a is kept and later passed as PQID, so the screen opens from the
        // play queue; b is queued after it.
        long pq = lib.addToPlayQueue(lib.insertItem(a.getPath(), "a", a.length(), 0, 0, 1), 0);
        lib.addToPlayQueue(lib.insertItem(b.getPath(), "b", b.length(), 0, 0, 2), 0);
        lib.close();
        BPPlaybackUI ui = open(new Intent(app, BPPlaybackUI.class).putExtra("com.nortalix.bsplayeran.PQID", pq));
        assertEquals("a.mp4", ui.getSupportActionBar().getTitle());
        click(ui, R.id.btnnext);
        assertEquals("b.mp3", ui.getSupportActionBar().getTitle());
    }

    @Test
    public void missingFileShowsOpenError() {
        // The file is never created, so opening must fail with the open-error toast.
        BPPlaybackUI ui = open(extras(new File(app.getFilesDir(), "gone.mp4").getPath()));
        // The message is compared as a prefix by formatting s_err_open with an empty argument, so
        // the path appended to the real message does not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ui.getString(R.string.s_err_open, "")));
    }

    /** The left half scales a brightness drag by percent of the height, not by volume steps. */
    @Test
    public void leftDragScalesByItsOwnMode() throws Exception {
        BPPlaybackUI ui = open(extras(media("clip.mp4").getPath()));
        WindowManager.LayoutParams lp = ui.getWindow().getAttributes();
        lp.screenBrightness = 0.2f;
        ui.getWindow().setAttributes(lp);
        View frame = ui.findViewById(R.id.videofragment);
        // A quarter of the width puts the touch in the left half, the brightness side.
        float x = frame.getWidth() / 4f, h = frame.getHeight();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, h * 0.9f, 0);
        ui.onDown(down);
        // The finger moves from 90% to 40% of the height, half the frame up, so brightness is
        // expected to go from 0.2 to 0.2 + 0.5 = 0.7.
        ui.onScroll(down, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, h * 0.4f, 0), 0, 0);
        assertEquals(0.7f, ui.getWindow().getAttributes().screenBrightness, 0.02f);
    }

    /** A time earlier in the current hour is tomorrow, not a cancel. */
    @Test
    public void sleepTimerEarlierMinuteIsTomorrow() throws Exception {
        Calendar now = Calendar.getInstance();
        // At minute 0 there is no earlier minute in the hour, so the test is skipped then.
        Assume.assumeTrue(now.get(Calendar.MINUTE) > 0);
        BPPlaybackUI ui = open(extras(media("clip.mp4").getPath()));
        ui.onOptionsItemSelected(new RoboMenuItem(R.id.pb_menu_sleept));
        ShadowLooper.idleMainLooper();
        SleepTimerDialog dlg = (SleepTimerDialog) ui.getSupportFragmentManager().findFragmentByTag("BPSleepTimerDlg");
        // One minute before now, in the same hour, must roll over to the next day.
        dlg.onTimeSet(null, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) - 1);
        long at = PreferenceManager.getDefaultSharedPreferences(app).getLong("savslptimer", -1);
        // The saved time must be more than 23 hours ahead, which rules out both a cancel (-1 or a
        // past time) and a time later today.
        assertTrue(at > System.currentTimeMillis() + 23 * 3600000L);
    }

    /** A button command while the controls are up starts their hide delay again. */
    @Test
    public void commandRearmsControlsHide() throws Exception {
        BPPlaybackUI ui = open(extras(media("clip.mp4").getPath()));
        click(ui, R.id.btnjmpf);
        // 3 s after the first click the controls are still up.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(ui, R.id.btnjmpf);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // 6 s after the first click but only 3 s after the second, the controls stay visible, so
        // the second click restarted the delay.
        assertEquals(View.VISIBLE, ui.findViewById(R.id.pbcontrols).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 5 s after the second click the controls are gone.
        assertEquals(View.GONE, ui.findViewById(R.id.pbcontrols).getVisibility());
    }

    /** HDMI plugged in while playing with the controls hidden dims the window. */
    @Test
    public void hdmiDimsWhileControlsHidden() throws Exception {
        BPPlaybackUI ui = open(extras(media("clip.mp4").getPath()));
        // A single tap on the video hides the controls, which the next assert checks.
        ui.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.GONE, ui.findViewById(R.id.pbcontrols).getVisibility());
        // The HDMI_PLUGGED broadcast with state true is what the screen's receiver listens for.
        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        ShadowLooper.idleMainLooper();
        assertEquals(0.01f, ui.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
