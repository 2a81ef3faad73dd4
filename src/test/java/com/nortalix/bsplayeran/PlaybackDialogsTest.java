/*
 * Drives the playback screen BPPlaybackUI under Robolectric and checks that its menu items, dialog
 * fragments, OSD grid cells, touch gestures and hardware keys change the engine, the stored
 * preferences, the audio volume or the window as expected. Each test writes a sized dummy media
 * file, opens the screen on it through open(), which also hands it a surface, and then acts
 * through helpers that click, pick list rows or drag seek bars, idling the main looper after each
 * step so posted work runs. Results are read back from the BPPlayerEngine singleton, from default
 * SharedPreferences, from the AudioManager, or from the static option maps of NativeCoreStub
 * through reflection. Engine state outlives a test, so the @After step closes the media.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The playback screen's menu dialogs, OSD grid, gestures and keys (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackDialogsTest {
    /**
     * Robolectric's application context; preferences and test files below all live under it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton, so position, delays and options set by one test persist into the
     * next unless closeMedia resets them.
     */
    private final BPlayerEngine engine = BPlayerEngine.getInstance();
    /**
     * The same default preferences the screen reads; tests write keys here before open() so the
     * screen sees them from the start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Volume assertions compare STREAM_MUSIC levels before and after an action through this
     * manager.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Controller of the screen most recently started by open(); pickFile and the restore steps
     * drive its lifecycle, so open() must run first.
     */
    private ActivityController<BPPlaybackUI> ctl;

    /** The screen binds the background service; it gets the service's own binder. */
    @Before
    public void service() {
        // Runs before every test so the screen's bind to the background service succeeds when the
        // activity is set up.
        PlaybackHost.bindService();
    }

    /** The core stand-in keeps its state across tests: the next test starts with nothing open. */
    @After
    public void closeMedia() {
        // Passing false is what every test relies on to leave no file open for the next one.
        engine.mediaClose(false);
    }

    /** A file of the given length for the core stand-in (16 bytes per ms). */
    private File media(String name, int seconds) throws Exception {
        // The file goes into the app's private files directory, so no storage permission is
        // involved.
        File f = new File(app.getFilesDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // Only the length matters: at 16 bytes per ms a 120 s clip is 16 × 1000 × 120 =
            // 1,920,000 bytes, and a 600 s clip is 9,600,000.
            out.setLength(16L * 1000 * seconds);
        }
        return f;
    }

    /** Starts the screen on a file and hands its video view a surface, as the system does. */
    private BPPlaybackUI open(File f) {
        // setup() runs create, start and resume in one go; the path travels in the intent extra
        // the screen reads its file name from.
        ctl = Robolectric.buildActivity(BPPlaybackUI.class,
                new Intent(app, BPPlaybackUI.class).putExtra("com.nortalix.bsplayeran.fName", f.getPath())).setup();
        // Without this 320×240 surface the video view never gets a size, and width-based gestures
        // and playback would not start.
        PlaybackHost.surface(ctl.get(), new Rect(0, 0, 320, 240));
        // Lets work the screen posted during start-up run before the test inspects it.
        idle();
        return ctl.get();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; tests that need time to pass call the
        // timed variant themselves.
        ShadowLooper.idleMainLooper();
    }

    private static void menu(BPPlaybackUI ui, int id) {
        // Calls the menu handler directly with a fake item carrying only the id, so no options
        // menu has to be inflated.
        ui.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Taps a cell of the OSD grid, opening the grid first when it is folded away. */
    private static void grid(BPPlaybackUI ui, int cell) {
        GridView g = ui.findViewById(R.id.osdoptgv_p);
        // The grid is folded away by default; its toggle button must be clicked first or the cell
        // views would not be reachable.
        if (!g.isShown()) {
            ui.findViewById(R.id.osdopt_sw_p).performClick();
            idle();
        }
        // The cell index doubles as position and id, and the child view at that index is passed as
        // the clicked view.
        g.performItemClick(g.getChildAt(cell), cell, cell);
        idle();
    }

    private static ListView listIn(View v) {
        // Depth-first search that returns the first ListView met, or null when the tree holds
        // none.
        ListView found = v instanceof ListView ? (ListView) v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = listIn(((ViewGroup) v).getChildAt(i));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T shown(BPPlaybackUI ui, String tag) {
        // Idles first so pending fragment transactions commit; otherwise a dialog just requested
        // would not be found by its tag yet.
        idle();
        T f = (T) ui.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog names itself.
        assertNotNull(tag, f);
        return f;
    }

    private static ListView list(DialogFragment f) {
        // Works only for dialogs built as an androidx AlertDialog with a list; other dialogs would
        // throw a ClassCastException here.
        return ((AlertDialog) f.getDialog()).getListView();
    }

    private static void pick(DialogFragment f, int pos) {
        ListView lv = list(f);
        // The row view is built from the adapter rather than taken from the list, because rows may
        // not be laid out yet; position and id are both the row index.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /** A drag of a seek bar by the user. */
    private static void drag(Dialog d, int id, int progress) {
        SeekBar bar = d.findViewById(id);
        // setProgress alone reports the change with fromUser false, which the screen's listener
        // may ignore.
        bar.setProgress(progress);
        // Calling the listener again with fromUser true makes the dialog treat the move as a real
        // user drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        idle();
    }

    /** What the core stand-in keeps for an option: int options {value, extra}, or a double. */
    private static Object option(String map, int opt) {
        // Reads a private static map of NativeCoreStub; "options" holds int[] values and
        // "optionsD" holds Double values, keyed by option number.
        Map<Integer, ?> m = ReflectionHelpers.getStaticField(NativeCoreStub.class, map);
        return m.get(opt);
    }

    /** Picks a file in the browser that the menu item starts; the screen pauses meanwhile. */
    private void pickFile(BPPlaybackUI ui, int menuId, File f) {
        menu(ui, menuId);
        // The menu item must have started the media browser; the request is kept so its request
        // code and extras can be echoed back.
        Intent req = shadowOf(ui).getNextStartedActivity();
        assertEquals(BSPMediaFolders.class.getName(), req.getComponent().getClassName());
        // Pausing and stopping first mirrors the screen leaving the foreground while the browser
        // is shown.
        ctl.pause().stop();
        // The result carries the picked path and repeats the request's fbrowseR_pr1 value, which
        // the screen uses to tell which browse request is being answered.
        shadowOf(ui).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("g_gen_par1", f.getPath())
                .putExtra("fbrowseR_pr1", req.getIntExtra("fbrowseR_pr1", 0)));
        // The screen handles the result and reloads on the way back to resumed, then the looper
        // runs what it posted.
        ctl.restart().start().resume();
        idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both 0 and there is no meta state; callers that need time
        // between events build their own.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void aspectRatioMenuOffersCustomPresets() throws Exception {
        // The custom preset must be stored before open() for the dialog to list it.
        prefs.edit().putString("prfcasprc", "21:9").apply();
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_ar);
        AspectRatioDialog dlg = shown(ui, "BPARDlg");
        // Position 7 is where the custom preset shows up after the built-in entries.
        assertEquals("21:9", list(dlg).getAdapter().getItem(7).toString());
        pick(dlg, 7);
        // The pick stores the ratio as a double, 21 / 9 ≈ 2.333, under option 7 of the double map.
        assertEquals(21f / 9f, (Double) option("optionsD", 7), 0.001);
    }

    @Test
    public void longPressJumpsToPickedTime() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 600));
        ui.onLongPress(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Row 0 of the long-press menu opens the jump-to-time dialog.
        pick(shown(ui, "BPLPRESSDLG"), 0);
        Dialog dlg = shown(ui, "BPJmpToDlg").getDialog();
        NPicker min = dlg.findViewById(R.id.npm), sec = dlg.findViewById(R.id.nps);
        // Three clicks on the minute picker set 3 minutes.
        for (int i = 0; i < 3; i++)
            min.findViewById(R.id.increment).performClick();
        // held down, the seconds count on until the button is let go
        View inc = sec.findViewById(R.id.increment);
        inc.performLongClick();
        // A second of looper time lets the held button repeat several times.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        inc.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        int held = sec.getCurrent();
        // After the release another second must change nothing, proving the repeat stopped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(held, sec.getCurrent());
        assertTrue(held > 1);
        click(dlg, R.id.okbtn);
        // Example: if the seconds stopped at 5, the expected position is (3 × 60 + 5) × 1000 =
        // 185,000 ms, give or take 50 ms.
        assertEquals((3 * 60 + held) * 1000, engine.getMediaPosition(), 50);
    }

    @Test
    public void externalAudioLoadsAndAudioStreamDialogSwitches() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        // The dub file goes through the same browser round trip as any picked file.
        pickFile(ui, R.id.pb_menu_audio_loade, media("dub.mp3", 120));
        BPBaseEngine.BPItemInfo info = engine.createItemInfo();
        // The id reported for stream kind 2 becomes 2 once the external audio is loaded.
        engine.getStreamInfo(2, -1, info);
        assertEquals(2, info.id);
        menu(ui, R.id.pb_menu_audio_stream);
        ChoiceDialogFragment dlg = shown(ui, "BPAStrmSelDlg");
        // Two audio streams: the clip's own and the loaded file.
        assertEquals(2, list(dlg).getAdapter().getCount());
        pick(dlg, 0);
        engine.getStreamInfo(2, -1, info);
        // Picking row 0 switches the reported id back to 1.
        assertEquals(1, info.id);
    }

    @Test
    public void audioOffsetIsRememberedForTheRoute() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_audio_ofs);
        AlertDialog dlg = (AlertDialog) shown(ui, "BPAudOfsDlg").getDialog();
        // The test expects bar progress 350 to become an engine delay of 500.
        drag(dlg, R.id.sbar, 350);
        assertEquals(500, engine.getAudioDelay());
        // The checkbox asks for the offset to be kept for the current audio route; it is stored
        // once the positive button confirms.
        click(dlg, R.id.cbrmbaofs);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(500, prefs.getInt("rtprfaofs", 0));
        // the route's offset comes back when the audio route changes
        engine.setAudioDelay(0);
        // A Bluetooth disconnect broadcast counts as a route change; the two seconds of looper
        // time let the screen react and reapply the stored offset.
        app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(500, engine.getAudioDelay());
        // reset forgets it
        menu(ui, R.id.pb_menu_audio_ofs);
        // The reset button zeroes the delay and writes 0x70000000 in place of the stored offset,
        // as the last assertion checks.
        click(shown(ui, "BPAudOfsDlg").getDialog(), R.id.aofsbtn);
        assertEquals(0, engine.getAudioDelay());
        assertEquals(0x70000000, prefs.getInt("rtprfaofs", 0));
    }

    @Test
    public void videoEffectsApplyAndSaveAsDefault() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_video_fx);
        VideoFxDialog fx = shown(ui, "showVideoFxDlg");
        Dialog dlg = fx.getDialog();
        // Brightness progress 150 and hue progress 90 are the test's inputs.
        drag(dlg, R.id.videofx_bri, 150);
        drag(dlg, R.id.videofx_hue, 90);
        BPBaseEngine.BPVideoPAI pai = engine.createVideoPAI();
        // With true, procAmpOper fills pai from the engine, so the asserted bri 50 and hue -90 are
        // what the drags set.
        engine.procAmpOper(pai, true);
        assertEquals(50, pai.bri);
        assertEquals(-90, pai.hue);
        click(dlg, R.id.videofx_fliph);
        // Horizontal flip stores 28 as the first value of option 29.
        assertEquals(28, ((int[]) option("options", 29))[0]);
        click(dlg, R.id.video_fx_sav);
        dlg.cancel();
        idle();
        // The saved default packs the brightness progress 150 in the highest field, two 8-bit
        // fields at 100 below it, and the hue progress 90 in the low 16 bits.
        assertEquals((((150L << 8 | 100) << 8 | 100) << 16) | 90, prefs.getLong("rtprvideofx", -1));
        // a closed dialog leaves the screen (its dismiss reaches DialogFragment)
        assertNull(ui.getSupportFragmentManager().findFragmentByTag("showVideoFxDlg"));
    }

    @Test
    public void mediaInfoShowsTheEngineProperties() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_media_info);
        TextView info = shown(ui, "BSPFileProp").getDialog().findViewById(R.id.fpropinfo);
        // The file properties dialog builds its text from what the engine reports for the open
        // clip.
        assertTrue(info.getText().toString().contains("Video: h264, 1280x720"));
    }

    @Test
    public void repeatModeAndShuffleFromMenuAndGrid() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_rep_mode);
        DialogFragment dlg = shown(ui, "PLModeDlg");
        ((CheckBox) dlg.getDialog().findViewById(R.id.pbmcb)).performClick();
        assertTrue(prefs.getBoolean("shuffmode", false));
        assertTrue(engine.getShuffle());
        pick(dlg, 1);
        assertEquals(1, prefs.getInt("prepmode", -1));
        // Repeat mode row 1 is stored as 1 in preferences and sets option 9 to 3 in the engine.
        assertEquals(3, ((int[]) option("options", 9))[0]);
        // the grid's shuffle cell toggles back, its repeat cell offers the modes in a popup
        grid(ui, 2);
        assertFalse(prefs.getBoolean("shuffmode", true));
        assertFalse(engine.getShuffle());
        grid(ui, 1);
        // The repeat cell shows a popup window, not a dialog fragment, so its list is found by
        // searching the latest popup's content view.
        ListView popup = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        popup.performItemClick(popup.getChildAt(2), 2, 2);
        idle();
        assertEquals(2, prefs.getInt("prepmode", -1));
        // Row 2 gives the same number, 2, both in preferences and in option 9.
        assertEquals(2, ((int[]) option("options", 9))[0]);
    }

    @Test
    public void subtitlesLoadChooseOffAndOffset() throws Exception {
        File srt = new File(app.getFilesDir(), "clip.srt");
        try (FileWriter w = new FileWriter(srt)) {
            // One cue, shown from 1:00 to 1:05.
            w.write("1\n00:01:00,000 --> 00:01:05,000\nHello\n");
        }
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        pickFile(ui, R.id.pb_menu_sub_load, srt);
        BPBaseEngine.BPSubtitleInfo info = engine.createSubtitleInfo();
        // getSubtitleInfo(-1, ...) returns 0 while a subtitle track is active and -1 once
        // subtitles are off.
        assertEquals(0, engine.getSubtitleInfo(-1, info));
        menu(ui, R.id.pb_menu_sub_off);
        assertEquals(-1, engine.getSubtitleInfo(-1, info));
        // Turning subtitles off also hides the subtitle view.
        assertEquals(View.GONE, ui.findViewById(R.id.bpsubtv).getVisibility());
        menu(ui, R.id.pb_menu_sub_select);
        pick(shown(ui, "BPSubsChoice"), 0);
        assertEquals(0, engine.getSubtitleInfo(-1, info));
        assertEquals("clip.srt", info.name);
        // a later offset shows the cue at 1:00 already now
        TextView sub = ui.findViewById(R.id.bpsubtv);
        // Playback is near the start, well before the 1:00 cue, so nothing shows yet.
        assertEquals("", sub.getText().toString());
        menu(ui, R.id.pb_menu_sub_ofs);
        Dialog ofs = shown(ui, "BSPOSDOptDialog").getDialog();
        // The click count is the gap to 62 s divided by 100, one click per 100 ms; from position 0
        // it clicks 620 times, moving the subtitle clock to 62 s, inside the cue.
        for (int i = (62000 - engine.getMediaPosition()) / 100; i > 0; i--)
            ofs.findViewById(R.id.oincval).performClick();
        // A second of looper time lets the screen redraw the subtitle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Hello", sub.getText().toString());
        // a held button whose touch the system cancels stops counting
        View inc = ofs.findViewById(R.id.oincval);
        inc.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // Down starts the repeat, and the cancel must stop it just as a release would.
        inc.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 0));
        TextView value = ofs.findViewById(R.id.ovaltitle);
        String held = value.getText().toString();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(held, value.getText().toString());
        // online search through the core finds nothing here
        menu(ui, R.id.pb_menu_sub_online);
        // The online search reports nothing found with a toast.
        assertEquals(ui.getString(R.string.s_subs_not_found), ShadowToast.getTextOfLatestToast());
        // restored by the system with the choice open, the screen starts without it
        menu(ui, R.id.pb_menu_sub_select);
        Bundle state = new Bundle();
        ctl.saveInstanceState(state);
        // A fresh screen built from the saved bundle and the same intent.
        BPPlaybackUI restored = Robolectric.buildActivity(BPPlaybackUI.class, ui.getIntent()).setup(state).get();
        idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("BPSubsChoice"));
    }

    @Test
    public void subtitleDragResizeAndPinch() throws Exception {
        File srt = new File(app.getFilesDir(), "clip.srt");
        try (FileWriter w = new FileWriter(srt)) {
            // A cue from 2 s to 4 s, so it is already shown after 3 s of looper time.
            w.write("1\n00:00:02,000 --> 00:00:04,000\nHello\n");
        }
        // Stored subtitle size 40, the base the pinch resize later changes.
        prefs.edit().putInt("psubsizclrs", 40).apply();
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        pickFile(ui, R.id.pb_menu_sub_load, srt);
        View screen = ui.findViewById(R.id.bppbsurface), decor = ui.getWindow().getDecorView();
        TextView sub = ui.findViewById(R.id.bpsubtv);
        // back on the screen, a vertical drag that starts on the shown subtitle moves it up
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Hello", sub.getText().toString());
        int margin = ((ConstraintLayout.LayoutParams) sub.getLayoutParams()).bottomMargin;
        int[] at = new int[2];
        sub.getLocationInWindow(at);
        // The drag starts at the centre of the subtitle view in window coordinates, because it is
        // sent through the decor view.
        float x = at[0] + sub.getWidth() / 2f, y = at[1] + sub.getHeight() / 2f;
        // Offsets from the start point: down at 0, moves to -25 and -50, up at -50, a total of 50
        // px upward.
        int[] dy = {0, -25, -50, -50};
        for (int i = 0; i < dy.length; i++)
            decor.dispatchTouchEvent(MotionEvent.obtain(2000, 2000 + 50 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y + dy[i], 0));
        idle();
        // Moving up by 50 px raises the bottom margin by 50.
        assertEquals(margin + 50, ((ConstraintLayout.LayoutParams) sub.getLayoutParams()).bottomMargin);
        menu(ui, R.id.pb_menu_sub_size);
        // Choosing the size item shows sample text so the size can be judged.
        assertEquals(ui.getString(R.string.s_sub_sample), sub.getText().toString());
        // pinching apart grows the text, a tap ends the resize and keeps the size in sp
        ui.onTouch(screen, pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        ui.onTouch(screen, pinch(MotionEvent.ACTION_MOVE, 120));
        // Moving to 120 px apart and then lifting the second finger grows the text.
        ui.onTouch(screen, pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120));
        ui.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, 100, 100));
        // The tap ends resizing; the stored size goes from 40 to 41.
        assertEquals(41, prefs.getInt("psubsizclrs", 0));
    }

    private static MotionEvent pinch(int action, float apart) {
        // Two pointers with ids 0 and 1 on one horizontal line, the second apart pixels to the
        // right of the first.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 100;
        pc[0].y = 100;
        pc[1].x = 100 + apart;
        pc[1].y = 100;
        // Two pointers, no meta or button state, precision 1 on both axes, device 0, no edge
        // flags, source or flags.
        return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void abRepeatSetsTheLoop() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_repab);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.abrepeat).getVisibility());
        int a = engine.getMediaPosition();
        // Point A is taken at the current position; B is taken 3 s of looper time later.
        ui.findViewById(R.id.abrepeata).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ui.findViewById(R.id.abrepeatb).performClick();
        // Option 11 holds the loop as {A, B} in ms.
        int[] ab = (int[]) option("options", 11);
        assertEquals(a, ab[0], 50);
        assertEquals(a + 3000, ab[1], 50);
        // The A button then shows its time as text.
        assertEquals(BSPMisc.formatDurationMs(ab[0]), ((TextView) ui.findViewById(R.id.abrepeata)).getText().toString());
    }

    @Test
    public void screenshotGoesToTheScreenshotFolder() throws Exception {
        File dir = new File(app.getFilesDir(), "shots");
        // The screenshot folder preference points to a subfolder of the files directory.
        prefs.edit().putString("pssdir1", dir.getPath()).apply();
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_sshot);
        // The screenshot is named after the media file, so clip.mp4 gives clip.jpg.
        assertTrue(new File(dir, "clip.jpg").length() > 0);
        assertEquals(ui.getString(R.string.s_sshot_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void osdGridValueDialogs() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Cell 5 opens the volume value dialog; one increment raises the music stream by one step.
        grid(ui, 5);
        click(shown(ui, "BSPOSDOptDialog").getDialog(), R.id.oincval);
        assertEquals(vol + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Cell 6 toggles mute: the first click sets the volume to 0, the second restores vol + 1.
        grid(ui, 6);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        grid(ui, 6);
        assertEquals(vol + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A known brightness of 0.5 is set first, so one decrement can be checked as a step of 0.1
        // down to 0.4.
        WindowManager.LayoutParams lp = ui.getWindow().getAttributes();
        lp.screenBrightness = 0.5f;
        ui.getWindow().setAttributes(lp);
        grid(ui, 7);
        click(shown(ui, "BSPOSDOptDialog").getDialog(), R.id.odecval);
        assertEquals(0.4f, ui.getWindow().getAttributes().screenBrightness, 0.001f);
        grid(ui, 8);
        click(shown(ui, "BSPOSDOptDialog").getDialog(), R.id.oincval);
        // Cell 8 opens the dialog for double option 5; one increment makes it 1.1.
        assertEquals(1.1, (Double) option("optionsD", 5), 0.001);
        // the value dialogs close by themselves
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(ui.getSupportFragmentManager().findFragmentByTag("BSPOSDOptDialog"));
    }

    @Test
    public void osdGridOrientationSubtitlesAndSleepTimer() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        // Cell 0 switches the requested orientation to landscape.
        grid(ui, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ui.getRequestedOrientation());
        // A timer set to end an hour from now makes the sleep timer count as running.
        prefs.edit().putLong("savslptimer", System.currentTimeMillis() + 3600000L).apply();
        grid(ui, 9);
        // Cancelling the dialog stops the timer: the stored end becomes -1 and a toast confirms
        // it.
        shown(ui, "BPSleepTimerDlg").getDialog().cancel();
        idle();
        assertEquals(-1, prefs.getLong("savslptimer", -1));
        assertEquals(ui.getString(R.string.s_sleept_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundPlayEntersPictureInPicture() throws Exception {
        // Both overlay permission and the picture-in-picture feature are granted so the menu item
        // can enter picture-in-picture.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_close_puv);
        assertTrue(ui.isInPictureInPictureMode());
        // the grid's background cell does the same; without overlay permission it asks for it
        ShadowSettings.setCanDrawOverlays(false);
        grid(ui, 4);
        // With the permission taken away, the screen starts the system settings page for granting
        // it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ui).getNextStartedActivity().getAction());
    }

    @Test
    public void closeAndSettingsMenuItems() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        menu(ui, R.id.pb_menu_pref);
        assertEquals(BSPPreferences.class.getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
        menu(ui, R.id.pb_menu_close);
        assertTrue(ui.isFinishing());
    }

    @Test
    public void tapsFlingAndDragsFollowPreferences() throws Exception {
        // The preference pswpact1 is set to 12 before the screen opens.
        prefs.edit().putString("pswpact1", "12").apply();
        BPPlaybackUI ui = open(media("clip.mp4", 600));
        // Gesture coordinates are taken from the video fragment's laid-out size.
        int w = ui.findViewById(R.id.videofragment).getWidth(), h = ui.findViewById(R.id.videofragment).getHeight();
        // a tap hides the controls, the next one shows them
        ui.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, w / 2f, h / 2f));
        assertEquals(View.GONE, ui.findViewById(R.id.pbcontrols).getVisibility());
        ui.onSingleTapConfirmed(touch(MotionEvent.ACTION_UP, w / 2f, h / 2f));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.pbcontrols).getVisibility());
        int pos = engine.getMediaPosition();
        // A double tap near the right edge jumps forward 10 s, one near the left edge jumps back
        // 10 s.
        ui.onDoubleTap(touch(MotionEvent.ACTION_DOWN, w - 1, h / 2f));
        assertEquals(pos + 10000, engine.getMediaPosition(), 50);
        ui.onDoubleTap(touch(MotionEvent.ACTION_DOWN, 1, h / 2f));
        assertEquals(pos, engine.getMediaPosition(), 50);
        ui.onDoubleTap(touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f));
        // A double tap in the centre leaves the engine in state 2.
        assertEquals(2, engine.getMediaState());
        // a right-to-left fling seeks forward
        ui.onFling(touch(MotionEvent.ACTION_DOWN, w - 10, h / 2f), touch(MotionEvent.ACTION_MOVE, 10, h / 2f), -1000, 0);
        ui.onTouch(ui.findViewById(R.id.bppbsurface), touch(MotionEvent.ACTION_UP, 10, h / 2f));
        // The position was back at pos after the left-edge tap, so the fling lands at pos + 10000.
        assertEquals(pos + 10000, engine.getMediaPosition(), 50);
        // an upward drag on the right half raises the volume
        int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The drag starts low on the right half and moves up to 40% of the height.
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, w * 0.75f, h * 0.9f);
        ui.onDown(down);
        ui.onScroll(down, touch(MotionEvent.ACTION_MOVE, w * 0.75f, h * 0.4f), 0, 0);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > vol);
    }

    @Test
    public void horizontalDragSeeksOnRelease() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 600));
        View screen = ui.findViewById(R.id.bppbsurface);
        int w = screen.getWidth(), h = screen.getHeight();
        int pos = engine.getMediaPosition();
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, w * 0.2f, h / 2f);
        ui.onDown(down);
        // The scroll covers half the width, from 20% to 70%.
        ui.onScroll(down, touch(MotionEvent.ACTION_MOVE, w * 0.7f, h / 2f), 0, 0);
        // Nothing is seeked while the finger is still down.
        assertEquals(pos, engine.getMediaPosition(), 50);
        ui.onTouch(screen, touch(MotionEvent.ACTION_UP, w * 0.7f, h / 2f));
        // On release of a 600 s clip the half-width drag seeks 100 s forward.
        assertEquals(pos + 100000, engine.getMediaPosition(), 50);
    }

    @Test
    public void keysFollowPreferences() throws Exception {
        File dir = new File(app.getFilesDir(), "shots");
        // Back long press is set to 18 and menu short press to 6; the screenshot folder is set so
        // the back long press has somewhere to write.
        prefs.edit().putString("prfbkbtnl1", "18").putString("prfmnbtn", "6").putString("pssdir1", dir.getPath()).apply();
        BPPlaybackUI ui = open(media("clip.mp4", 600));
        int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        key(ui, KeyEvent.KEYCODE_VOLUME_UP, false);
        assertEquals(vol + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        int pos = engine.getMediaPosition(), state = engine.getMediaState();
        key(ui, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        // DPAD right jumps 10 s forward.
        assertEquals(pos + 10000, engine.getMediaPosition(), 50);
        key(ui, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
        assertEquals(2, engine.getMediaState());
        // menu: a short press plays on (set to 6), a long one locks the screen (default 14), the next unlocks
        key(ui, KeyEvent.KEYCODE_MENU, false);
        // Menu pressed briefly with 6 set returns the engine to the state before play/pause.
        assertEquals(state, engine.getMediaState());
        key(ui, KeyEvent.KEYCODE_MENU, true);
        assertTrue(prefs.getBoolean("solastlocked", false));
        // The second long press unlocks, so the back key below is handled normally.
        key(ui, KeyEvent.KEYCODE_MENU, true);
        // back: a long press takes a screenshot (set to 18), a short one closes (default 0)
        key(ui, KeyEvent.KEYCODE_BACK, true);
        // The long press took a screenshot into the configured folder.
        assertTrue(new File(dir, "clip.jpg").exists());
        key(ui, KeyEvent.KEYCODE_BACK, false);
        assertTrue(ui.isFinishing());
    }

    private static void key(BPPlaybackUI ui, int code, boolean longPress) {
        // Sends down, then for a long press a repeat at 500 ms with repeat count 1 and
        // FLAG_LONG_PRESS, then up at 600 ms.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
        ui.dispatchKeyEvent(down);
        if (longPress)
            ui.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
        ui.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    @Test
    public void tipsAudioPanelAndDisplayMode() throws Exception {
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        // the tips show on the first opens and count down
        Dialog tips = shown(ui, "BPTutDlg").getDialog();
        // On the first open the tip counter is stored as 4.
        assertEquals(4, prefs.getInt("rtprsawosdtu1", 0));
        ((ViewGroup) tips.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle();
        assertNull(ui.getSupportFragmentManager().findFragmentByTag("BPTutDlg"));
        // the display-mode button cycles the mode and its icon
        ImageButton mode = ui.findViewById(R.id.btnvmode);
        assertTrue(mode.isShown());
        mode.performClick();
        // One click moves the mode to fill; both the icon resource and the OSD text change.
        assertEquals(R.drawable.ic_playback_screen_fill, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertEquals(ui.getString(R.string.s_fill), ((TextView) ui.findViewById(R.id.osdtxt)).getText().toString());
        // an audio file shows the info panel with its library title
        ctl.pause().stop().destroy();
        BPPlaybackUI audioUi = open(media("song.mp3", 120));
        assertEquals(View.VISIBLE, audioUi.findViewById(R.id.bpaudioinfo).getVisibility());
        // For an mp3 the audio panel is shown and its title line reads the file name.
        assertEquals("Title: song.mp3", ((TextView) audioUi.findViewById(R.id.bpaudtit)).getText().toString());
    }

    @Test
    public void adHolderShowsOwnBanner() throws Exception {
        // no ad network here: the ad fails to load and the code's own banner opens the store
        BPPlaybackUI ui = open(media("clip.mp4", 120));
        ViewGroup holder = ui.findViewById(R.id.bppbadview);
        // the SDK reports the failed load on its own threads (not reliably under Robolectric): call its listener
        ((AdView) holder.getChildAt(0)).getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        idle();
        assertTrue(holder.findViewById(R.id.bsp_pbc_bnrid) instanceof ImageView);
        holder.findViewById(R.id.bsp_pbc_bnrid).performClick();
        Intent store = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The banner opens a store listing page through a VIEW intent.
        assertTrue(store.getDataString().contains("details?id="));
    }
}
