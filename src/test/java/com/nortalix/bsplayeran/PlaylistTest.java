/*
 * Exercises the main screen's playlist features end to end: creating, renaming and deleting
 * playlists from the drawer, adding files, folders and m3u/pls lists through the file browser's
 * chooser, playing from a playlist, moving entries and clearing lists. Drawer group 1 holds the
 * playlists, while group 0 holds library lists, of which child 6 is the play queue and child 1 the
 * Audio list. Dialogs are answered through Robolectric's latest-dialog shadows. Results are read
 * back from the drawer adapter, the list fragment's adapter or a separate BPMediaLib connection.
 * Folder and playlist scans finish off the main thread, so the tests poll with short sleeps and
 * main-looper idles until a toast or the list contents show the result.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Fresh folder per test for the media and playlist files the scans read.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields are set only by start(), which each test must call first.
     */
    private BSPMain_new m;
    private BPMediaLib lib;

    private void start() {
        m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        // A second library connection on the activity, used to seed data and check results without
        // going through the UI.
        lib = new BPMediaLib(m).open();
    }

    private File file(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        // Creates missing parent folders so nested paths such as clips/sub/c.mp3 can be written.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /** Types the name into the open playlist-name dialog and presses OK. */
    private static void enterName(String name) {
        // The playlist-name dialog is taken to be the most recently shown AlertDialog, so this
        // must be called right after the action that opens it.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.bsp_deldlg_id)).setText(name);
        // Pressing OK is what creates, renames or moves; the idle lets the drawer and list refresh
        // before the caller asserts.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the screen's scanListener has shown its "added" toast. */
    private static void awaitScan(int toasts) throws InterruptedException {
        // Polls for up to 1000 rounds of 10 ms, about 10 s, until a toast beyond the count taken
        // before the add appears.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() <= toasts; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checked even after a timeout, so a scan that never finishes fails here with the last
        // toast text.
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
    }

    /** The drawer's playlist titles. */
    private List<Object> drawer() {
        // Group 1 of the drawer holds the playlists; its children are the titles.
        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        List<Object> l = new ArrayList<>();
        for (int c = 0; c < nav.getExpandableListAdapter().getChildrenCount(1); c++)
            l.add(nav.getExpandableListAdapter().getChild(1, c));
        return l;
    }

    /** Opens drawer entry (group, child) and returns the urls its list shows. */
    private List<String> open(int group, int child) {
        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        nav.setVisibility(android.view.View.VISIBLE);
        // Converts (group, child) to a packed position and then to the flat list row, which is
        // what performItemClick expects.
        nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        ShadowLooper.idleMainLooper();
        return shown();
    }

    private List<String> open(String playlist) {
        return open(1, drawer().indexOf(playlist));
    }

    /** The urls the shown list holds. */
    private List<String> shown() {
        // The list fragment in bsp_content is whatever the drawer last opened; each row's name is
        // its url.
        ListAdapter ad = ((ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.bsp_content)).getListAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++)
            l.add(((MediaItem) ad.getItem(i)).getName());
        return l;
    }

    /** The file browser's "add to playlist" chooser: new, [header,] then the playlists; it closes its library. */
    private AddPathClickListener chooser(String path, MediaItem mi, boolean header, String name) {
        BPMediaLib l = new BPMediaLib(m).open();
        // Each call opens a new library for the listener to own and close. Choice 0 is "new
        // playlist"; with a header, index 1 is the header entry and playlists start at 2.
        return new AddPathClickListener(m, null, path, l, false, false, true, mi, l.queryPlaylists(0, null), header, name);
    }

    @Test
    public void createPlaylistFromDrawer() {
        start();
        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        ((NavigationAdapter) nav.getExpandableListAdapter()).getGroupView(1, true, null, nav).findViewById(R.id.navbtn).performClick();
        enterName("Road");
        // The new title must appear in the drawer without any manual refresh.
        assertTrue(drawer().contains("Road"));
    }

    @Test
    public void addFileFolderPlayAndMove() throws Exception {
        start();
        // Choice 0 asks for a name, so enterName answers that dialog and creates Fav holding
        // solo.mp3.
        chooser("/sdcard/solo.mp3", new MediaItem("solo.mp3", false, 0, 0), false, "solo.mp3").onClick(null, 0);
        enterName("Fav");
        int fav = drawer().indexOf("Fav");
        assertTrue(fav >= 0);

        File b = file("clips/b.mp4", "x"), a = file("clips/A.mp4", "x"), c = file("clips/sub/c.mp3", "x");
        // A non-media file in the folder; the expected list below leaves it out.
        file("clips/notes.txt", "x");
        int toasts = ShadowToast.shownToastCount();
        // With the header at 1, Fav sits at 2 + its drawer index.
        chooser(b.getParent(), new MediaItem("clips", true, 0, 0), true, "clips").onClick(null, 2 + fav);
        awaitScan(toasts);
        // solo.mp3 first as it was added earlier, then A.mp4, b.mp4 and the subfolder's c.mp3;
        // notes.txt does not appear.
        List<String> all = Arrays.asList("/sdcard/solo.mp3", a.getPath(), b.getPath(), c.getPath());
        assertEquals(all, open("Fav"));

        // play from the second entry: the queue becomes the playlist, in order
        ((ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.bsp_content)).getListView().performItemClick(null, 1, 0);
        // Row 1 is A.mp4, and the player is started with A's library item id as fID.
        assertEquals(lib.getItemIdByUrl(a.getPath()), shadowOf(m).getNextStartedActivity().getLongExtra("com.nortalix.bsplayeran.fID", 0));
        // Playing from a playlist replaced the queue (group 0, child 6) with the whole playlist in
        // its order.
        assertEquals(all, open(0, 6));

        // the folder added to the queue goes on after it; positions stay distinct past the subfolder
        File z = file("clips/z.mp4", "x");
        // Adds the clips folder to the queue again, now with z.mp4 in it; the scan runs in the
        // background.
        m.libraryScanner.scanPath(m, m.scanListener, b.getParent(), true, false, false, false, 0, false, null, null);
        // Polls up to 1000 x 10 ms until the queue holds the 4 old plus 4 new entries.
        for (int i = 0; i < 1000 && open(0, 6).size() < 8; i++)
            Thread.sleep(10);
        List<String> queue = new ArrayList<>(all);
        queue.addAll(Arrays.asList(a.getPath(), b.getPath(), c.getPath(), z.getPath()));
        assertEquals(queue, open(0, 6));
        try (Cursor q = lib.queryPlayQueue(null)) {
            q.moveToLast();
            // The last queue row must read 8 in column 26.
            assertEquals(8, q.getInt(26));
        }

        // move A out of Fav into a new playlist; the shown Fav list follows
        open("Fav");
        long favId = lib.getPlaylistIdByTitle("Fav");
        BPMediaLib l = new BPMediaLib(m).open();
        // Moves A from Fav (favId) to the chosen target; choice 0 is a new playlist, named in the
        // next step.
        new AddToPlaylistClickListener(m, l, new ArrayList<>(Arrays.asList(lib.getItemIdByUrl(a.getPath()))), favId, 0, l.queryPlaylists(0, null)).onClick(null, 0);
        enterName("Moved");
        // The Fav list on screen dropped A without being reopened.
        assertEquals(Arrays.asList("/sdcard/solo.mp3", b.getPath(), c.getPath()), shown());
        assertEquals(Arrays.asList(a.getPath()), open("Moved"));
    }

    @Test
    public void importM3uAndPls() throws Exception {
        start();
        File one = file("music/one.mp3", "x"), two = file("music/sub/two.mp3", "x"), abs = file("other/three.mp3", "x");
        File m3u = file("music/list.m3u", "#EXTM3U\n#EXTINF:215,One\none.mp3\ngone.mp3\nsub/two.mp3\n" + abs.getPath() + "\n");
        int toasts = ShadowToast.shownToastCount();
        chooser(m3u.getPath(), null, true, "list").onClick(null, 1);
        awaitScan(toasts);
        // gone.mp3 does not exist and is left out
        assertEquals(Arrays.asList(one.getPath(), two.getPath(), abs.getPath()), open("list"));

        File pls = file("music/list.pls", "[playlist]\nFile1=" + abs.getPath() + "\nTitle1=Three\nFile2=one.mp3\nNumberOfEntries=2\n");
        toasts = ShadowToast.shownToastCount();
        chooser(pls.getPath(), null, false, null).onClick(null, 0);
        enterName("pls");
        awaitScan(toasts);
        assertEquals(Arrays.asList(abs.getPath(), one.getPath()), open("pls"));
    }

    /** Picks a context-menu entry (group, item) of the screen for the row info names. */
    private void menu(int group, int item, final ContextMenu.ContextMenuInfo info) {
        RoboMenuItem mi = new RoboMenuItem(item) {
            // onContextItemSelected reads the row from getMenuInfo, which RoboMenuItem does not
            // supply, hence the override.
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // The group id tells the screen which menu the item came from; here 1 is the drawer's and
        // 2 the shown list's.
        mi.setGroupId(group);
        m.onContextItemSelected(mi);
        ShadowLooper.idleMainLooper();
    }

    /** The drawer's Clear on Library entry child (list type id); waits until that list is empty. */
    private void clear(int child, long id) throws InterruptedException {
        // Item 5 of the drawer menu is Clear, aimed at child of group 0 with the given id.
        menu(1, 5, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(0, child), id));
        // Clearing runs in the background, so this polls up to 200 x 10 ms until the list is
        // empty.
        for (int n = 0; n < 200 && !open(0, child).isEmpty(); n++)
            Thread.sleep(10);
    }

    @Test
    public void renameDeleteAndRemove() throws Exception {
        start();
        long pl = lib.createPlaylist("Old", 0);
        long x = lib.insertItem("/sdcard/x.mp3", "x", 10, 1, 1, 2), y = lib.insertItem("/sdcard/y.mp3", "y", 10, 1, 1, 2);
        for (long id : new long[]{x, y}) {
            lib.addContentToPlaylist(pl, id, 0);
            lib.addToPlayQueue(id, 0);
        }
        // Playlists written straight to the library only show up in the drawer after this refresh.
        m.refreshPlaylists();
        int i = drawer().indexOf("Old");
        menu(1, 1, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(1, i), pl));
        enterName("New");
        // Renaming keeps the playlist at the same drawer position.
        assertEquals(i, drawer().indexOf("New"));

        open("New");
        // Item 4 of the list menu removes row 0, x, from the playlist only.
        menu(2, 4, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(Arrays.asList("/sdcard/y.mp3"), shown());
        // The play queue still holds both items, so removing from a playlist does not touch the
        // queue.
        assertEquals(Arrays.asList("/sdcard/x.mp3", "/sdcard/y.mp3"), open(0, 6));
        menu(2, 4, new AdapterView.AdapterContextMenuInfo(null, 1, 0));
        assertEquals(Arrays.asList("/sdcard/x.mp3"), shown());

        // Clear empties the play queue, and the Audio list with its items (so the playlist too)
        clear(6, -500);
        assertTrue(open(0, 6).isEmpty());
        // Clearing the Audio list deletes its items, so they also vanish from the New playlist.
        clear(1, 2);
        assertTrue(open(0, 1).isEmpty() && open("New").isEmpty());

        // Item 2 of the drawer menu deletes the playlist itself.
        menu(1, 2, new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(1, i), pl));
        assertTrue(!drawer().contains("New"));
    }
}
