package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static File touch(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    private static ListFragment shown(BSPMediaFolders a) {
        ShadowLooper.idleMainLooper();
        return (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.bsp_mf_content);
    }

    private static List<String> names(ListFragment f) {
        ListAdapter ad = f.getListAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++)
            l.add(((MediaItem) ad.getItem(i)).getName());
        return l;
    }

    private static void click(ListFragment f, String name) {
        int pos = names(f).indexOf(name);
        f.getListView().performItemClick(null, pos, pos);
    }

    private List<String> library(int mediaType) {
        BPMediaLib lib = new BPMediaLib(app).open();
        List<String> l = new ArrayList<>();
        try (Cursor c = mediaType == -500 ? lib.queryPlayQueue(null) : lib.queryItems(null, mediaType, null, 0)) {
            while (c.moveToNext())
                l.add(new File(c.getString(1)).getName());
        }
        lib.close();
        return l;
    }

    @After
    public void stopEngine() {
        BPlayerEngine.getInstance().stop();
    }

    @Test
    public void tappedPlaylistQueuesAndPlaysItsEntries() throws Exception {
        File root = new File(app.getFilesDir(), "lists");
        touch(root, "x1.mp3");
        touch(root, "x2.mp3");
        java.nio.file.Files.write(new File(root, "mix.m3u").toPath(), "x1.mp3\nx2.mp3\nx1.mp3\n".getBytes());
        BSPMisc.setStringPref(app, "pstartdir2", root.getPath());
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        FileBrowserFragment fb = new FileBrowserFragment();
        fb.setArguments(new Bundle());
        m.getSupportFragmentManager().beginTransaction().replace(R.id.bsp_content, fb).commitNow();
        click(fb, "mix.m3u");
        MainLooper.idleUntil(5000, () -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("x1.mp3", "x2.mp3", "x1.mp3"), library(-500));
        Intent play = shadowOf(m).getNextStartedActivity();
        assertEquals(1L, play.getLongExtra("com.nortalix.bsplayeran.PQID", -1));
        assertEquals(BPPlaybackUI.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(root, "x1.mp3").getPath(), play.getStringExtra("com.nortalix.bsplayeran.fName"));
    }

    @Test
    public void lanBadgeSitsInTheCoverCorner() {
        BitmapUtils.lanIcon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapUtils.lanIcon.eraseColor(Color.RED);
        FileBrowserAdapter2.cellWidth = FileBrowserAdapter2.cellHeight = 10;
        Bitmap icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertEquals(Color.RED, BitmapUtils.fitToSize(icon, 40, 30, true).getPixel(38, 28));
        assertEquals(Color.RED, BitmapUtils.createFilledFrame(icon, 40, 30, true).getPixel(38, 28));
    }

    @Test
    public void browsePickScanAndClean() throws Exception {
        File root = new File(app.getFilesDir(), "tree");
        touch(root, "sub/b.mp3");
        touch(root, "a.mp4");
        touch(root, "c.txt");
        new File(root, "Zdir").mkdirs();
        // the main screen's file browser at the start folder, filtered by the media extensions
        BSPMisc.setStringPref(app, "pstartdir2", root.getPath());
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        FileBrowserFragment fb = new FileBrowserFragment();
        fb.setArguments(new Bundle());
        m.getSupportFragmentManager().beginTransaction().replace(R.id.bsp_content, fb).commitNow();
        assertEquals(Arrays.asList("..", "sub", "Zdir", "a.mp4"), names(fb));
        click(fb, "sub");
        assertEquals(Arrays.asList("..", "b.mp3"), names(fb));
        click(fb, "..");
        assertEquals(Arrays.asList("..", "sub", "Zdir", "a.mp4"), names(fb));
        // long press on "sub", add to the queue: its file is queued
        fb.onContextItemSelected(new RoboMenuItem(1) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        for (int n = 0; n < 100 && library(-500).isEmpty(); n++)
            Thread.sleep(20);
        assertEquals(Arrays.asList("b.mp3"), library(-500));
        click(fb, "a.mp4");
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(BPPlaybackUI.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(root, "a.mp4").getPath(), play.getStringExtra("com.nortalix.bsplayeran.fName"));

        // the player's file picker (mode 5) returns the chosen file
        Intent i = new Intent(app, BSPMediaFolders.class).putExtra("fbrowseR_mode", 5)
                .putExtra("fbrowseR_filter", ";.mp4;.mp3").putExtra("g_gen_par2", root.getPath())
                .putExtra("fbrowseR_title", "Pick").putExtra("fbrowseR_pr1", 7);
        BSPMediaFolders a = Robolectric.buildActivity(BSPMediaFolders.class, i).setup().get();
        ListFragment f = shown(a);
        assertEquals("Pick", a.getTitle().toString());
        click(f, "sub");
        click(f, "b.mp3");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(root, "sub/b.mp3").getPath(), shadowOf(a).getResultIntent().getStringExtra("g_gen_par1"));
        assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("fbrowseR_pr1", 0));

        // a media folder picked in the media-folders screen is stored and scanned into the library
        File media = new File(BSPMisc.getExternalStorageDir(), "media");
        File video = touch(media, "v.mp4");
        touch(media, "s.mp3");
        touch(media, "skip/.nomedia");
        touch(media, "skip/x.mp4");
        a = Robolectric.buildActivity(BSPMediaFolders.class, new Intent(app, BSPMediaFolders.class)).setup().get();
        a.showFolderBrowser();
        click(shown(a), "media");
        a.findViewById(R.id.fokbtn).performClick();
        String folders = PreferenceManager.getDefaultSharedPreferences(app).getString("p_smediafld", "");
        assertTrue(folders, folders.endsWith("*" + media.getPath()));

        for (int n = 0; n < 100 && !"Done".equals(String.valueOf(ShadowToast.getTextOfLatestToast())); n++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // v.mp4 is a video, s.mp3 audio; skip/ holds .nomedia
        assertTrue(library(1).containsAll(Arrays.asList("a.mp4", "v.mp4")));
        assertFalse(library(1).contains("x.mp4") || library(1).contains("s.mp3"));
        assertTrue(library(2).contains("s.mp3"));

        // the start folder as the settings ask for it (mode 2): OK stores the folder shown
        a = Robolectric.buildActivity(BSPMediaFolders.class, new Intent(app, BSPMediaFolders.class).putExtra("fbrowseR_mode", 2)).setup().get();
        click(shown(a), "media");
        a.findViewById(R.id.fokbtn).performClick();
        assertEquals(media.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("pstartdir2", ""));
        assertTrue(a.isFinishing());

        // custom aspect-ratio presets (mode 6): "w:h" added, a ratio out of range refused, a checked one removed
        a = Robolectric.buildActivity(BSPMediaFolders.class, new Intent(app, BSPMediaFolders.class).putExtra("fbrowseR_mode", 6)).setup().get();
        ListFragment presets = shown(a);
        for (String ar : new String[] {"21:9", "1:20", "5:4"}) {
            a.findViewById(R.id.addbtn).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(ar);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("21:9", "5:4"), Arrays.asList(PresetListFragment.loadPresets(app)));
        presets.getListView().performItemClick(null, 0, 0);
        a.findViewById(R.id.rmbtn).performClick();
        assertEquals(Arrays.asList("5:4"), Arrays.asList(PresetListFragment.loadPresets(app)));

        video.delete();
        new MediaLibraryTask(new Handler(Looper.getMainLooper()), app, 0, 0).run();
        assertFalse(library(1).contains("v.mp4"));
        assertTrue(library(1).contains("a.mp4") && library(2).contains("s.mp3"));
    }
}
