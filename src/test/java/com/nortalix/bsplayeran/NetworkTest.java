package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** LAN jobs against the Samba server of tools/samba-test.sh on 127.0.0.1 (share media, bsptest/bsppass). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void samba() throws Exception {
        File media = new File("/tmp/bsp-samba/media");
        new ProcessBuilder("rm", "-rf", media.getPath()).start().waitFor();
        for (String f : new String[] {"Show/ep1.mp4", "Show/ep2.mp4", "song.mp3", "notes.txt"}) {
            new File(media, f).getParentFile().mkdirs();
            new File(media, f).createNewFile();
        }
        java.nio.file.Files.write(new File(media, "mix.m3u").toPath(),
                Arrays.asList("song.mp3", "Show/ep2.mp4", "http://127.0.0.1:8765/radio.mp3"));
        assertEquals(0, new ProcessBuilder("bash", "tools/samba-test.sh").inheritIO().start().waitFor());
    }

    /** The core outlives the test's app: stopped, the next test's app starts it on its own database. */
    @After
    public void stopCore() {
        BPlayerEngine.getInstance().stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        MainLooper.idleUntil(20000, done);
    }

    private static ListFragment shown(BSPMain_new m) {
        ShadowLooper.idleMainLooper();
        return (ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.bsp_content);
    }

    private static List<String> names(ListFragment f) {
        List<String> l = new ArrayList<>();
        ListAdapter ad = f.getListAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            l.add(o instanceof MediaItem ? ((MediaItem) o).getName() : (String) o);
        }
        return l;
    }

    private static void open(ListFragment f, String name, List<String> expected) throws InterruptedException {
        int pos = names(f).indexOf(name);
        f.getListView().performItemClick(null, pos, pos);
        waitFor(() -> names(f).equals(expected));
    }

    private static void navClick(BSPMain_new m, int group, int child) {
        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    @Test
    public void scanAddServerBrowsePlayAndAddToPlaylist() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class, new Intent(app, BSPMain_new.class)).setup().get();

        // Browse -> LAN: the scan of the Wi-Fi subnet (127.0.0.0/24) finds the server
        navClick(m, 3, 1);
        ListFragment f = shown(m);
        waitFor(() -> names(f).contains("localhost"));

        // add it with its logon; the drawer's Network group lists it
        shadowOf(m).clickMenuItem(3);
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("addhost")).getDialog();
        ((TextView) d.findViewById(R.id.servern)).setText("127.0.0.1");
        ((TextView) d.findViewById(R.id.serverdn)).setText("Test server");
        ((TextView) d.findViewById(R.id.usern)).setText("bsptest");
        ((TextView) d.findViewById(R.id.passwd)).setText("bsppass");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        assertEquals("Test server", nav.getExpandableListAdapter().getChild(2, 0));
        assertEquals("Test server", names(f).get(0));

        // its shares, a folder, the folder's media files
        navClick(m, 2, 0);
        ListFragment b = shown(m);
        waitFor(() -> names(b).equals(Arrays.asList("IPC$", "media")));
        open(b, "media", Arrays.asList("Show", "mix.m3u", "song.mp3"));

        // a playlist plays: its entries, in its order, become the play queue
        String dir = "smb://bsptest:bsppass@127.0.0.1/media/";
        BPMediaLib lib = new BPMediaLib(app).open();
        assertEquals(dir + "song.mp3", playedFrom(b, 1));
        assertEquals(Arrays.asList(dir + "song.mp3", dir + "Show/ep2.mp4", "http://127.0.0.1:8765/radio.mp3"), queue(lib));

        // a file plays, its folder becomes the play queue
        open(b, "Show", Arrays.asList("ep1.mp4", "ep2.mp4"));
        assertEquals(dir + "Show/ep1.mp4", playedFrom(b, 0));
        assertEquals(Arrays.asList(dir + "Show/ep1.mp4", dir + "Show/ep2.mp4"), queue(lib));

        // back goes up; a folder goes to a new playlist named after it
        m.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> names(b).equals(Arrays.asList("Show", "mix.m3u", "song.mp3")));
        menu(b, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "Added to playlist".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        List<String> urls = new ArrayList<>();
        try (Cursor c = lib.queryItems(null, 0, null, lib.getPlaylistIdByTitle("Show"))) {
            while (c.moveToNext())
                urls.add(BSPMisc.decodeSmbUrl(c.getString(1)));
        }
        lib.close();
        assertEquals(Arrays.asList("smb://bsptest:bsppass@127.0.0.1/media/Show/ep1.mp4",
                "smb://bsptest:bsppass@127.0.0.1/media/Show/ep2.mp4"), urls);
        // the scanned share files and the playlist's URL are in the Library's Streams category
        navClick(m, 0, 3);
        assertEquals(4, names(shown(m)).size());

        // Browse -> LAN: edit the saved server's name, then remove it; the drawer follows
        navClick(m, 3, 1);
        ListFragment h = shown(m);
        menu(h, 4);
        d = (AlertDialog) ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("addhost")).getDialog();
        assertEquals("bsptest", ((TextView) d.findViewById(R.id.usern)).getText().toString());
        ((TextView) d.findViewById(R.id.serverdn)).setText("Renamed");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Renamed", nav.getExpandableListAdapter().getChild(2, 0));
        menu(h, 5);
        assertEquals(0, nav.getExpandableListAdapter().getChildrenCount(2));
    }

    /** Taps row pos; the playback screen opens on the returned URL. */
    private static String playedFrom(ListFragment f, int pos) throws InterruptedException {
        f.getListView().performItemClick(null, pos, pos);
        Application a = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pb = shadowOf(a).getNextStartedActivity();
        assertEquals(BPPlaybackUI.class.getName(), pb.getComponent().getClassName());
        return BSPMisc.decodeSmbUrl(pb.getStringExtra("com.nortalix.bsplayeran.fName"));
    }

    private static List<String> queue(BPMediaLib lib) {
        List<String> urls = new ArrayList<>();
        try (Cursor q = lib.queryPlayQueue(null)) {
            while (q.moveToNext())
                urls.add(BSPMisc.decodeSmbUrl(q.getString(1)));
        }
        return urls;
    }

    /** Long press on the first row, then the context-menu entry item. */
    private static void menu(ListFragment f, int item) {
        f.onContextItemSelected(new RoboMenuItem(item) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wrongPasswordAndSmb1() throws Exception {
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class, new Intent(app, BSPMain_new.class)).setup().get();
        try {
            BSPMisc.smb2Supported = true;
            showServer(m, "smb://bsptest:wrong@127.0.0.1/");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Logon failed: wrong user name or password", ShadowToast.getTextOfLatestToast());
            BSPMisc.smb2Supported = false;    // the jcifs (SMB1) browser
            ListFragment f = showServer(m, "smb://bsptest:bsppass@127.0.0.1/media/");
            waitFor(() -> names(f).equals(Arrays.asList("Show/", "mix.m3u", "song.mp3")));
        } finally {
            BSPMisc.smb2Supported = true;
        }
    }

    private static ListFragment showServer(BSPMain_new m, String url) {
        SmbBrowserFragment f = new SmbBrowserFragment();
        Bundle args = new Bundle();
        args.putString("smb_uri", url);
        f.setArguments(args);
        m.getSupportFragmentManager().beginTransaction().replace(R.id.bsp_content, f).commitNow();
        return f;
    }
}
