/*
 * Builds the main activity under Robolectric, moves through its navigation drawer, sort dialog and
 * view-mode dialog, and checks the order of titles that the current list or grid adapter holds.
 * Every helper idles the main looper after its click, so fragment swaps and dialog listeners have
 * run before anything is read. Preferences and files the activity reads at start are written
 * before it is built. The singleton player engine outlives each activity, so it is stopped after
 * every test.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SortAndViewsTest {
    /**
     * Each test sets this before calling any helper.
     */
    private BSPMain_new m;

    /** The titles the shown list (or grid) holds. */
    private List<String> shown(AdapterView<?> v) {
        List<String> l = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows that are not laid out still
        // count; any item that is not a MediaItem fails the cast.
        for (int i = 0; i < v.getAdapter().getCount(); i++)
            l.add(((MediaItem) v.getAdapter().getItem(i)).getDisplayName());
        return l;
    }

    private ListFragment content() {
        // Fetched again on every call, since drawer and view-mode choices replace the fragment in
        // this container.
        return (ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.bsp_content);
    }

    @After
    public void tearDown() {
        BPlayerEngine.getInstance().stop();
    }

    /** The sort dialog with row `choice` clicked, closed by `button`. */
    private void sortBy(int choice, int button) {
        // In the tests below, the negative button sorts the chosen row descending and the positive
        // one sorts it ascending.
        menuChoice(R.id.bsp_m_sort, choice).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a menu entry; the single-choice dialog it opens gets row `choice` clicked. */
    private AlertDialog menuChoice(int menuId, int choice) {
        shadowOf(m).clickMenuItem(menuId);
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Position and id are both the row index; no button is pressed here, so the caller can
        // still pick one.
        d.getListView().performItemClick(null, choice, choice);
        ShadowLooper.idleMainLooper();
        return d;
    }

    /** Clicks the drawer's child of group (0 Library: 0 Video, 1 Audio, 4 Recently played; 3 Browse: 0 the file browser). */
    private void openNav(int group, int child) {
        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        // performItemClick takes a flat list position, so the packed group and child pair is
        // converted to one first.
        nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sortDialogResortsFileBrowserBySize() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sizes");
        dir.mkdirs();
        // Sizes are 3, 1 and 2 bytes, so the name order a, b, c matches neither size order and
        // each sort gives a distinct list.
        Files.write(new File(dir, "a.mp4").toPath(), new byte[3]);
        Files.write(new File(dir, "b.mp4").toPath(), new byte[1]);
        Files.write(new File(dir, "c.mp4").toPath(), new byte[2]);
        // Stored before the activity is built, so the file browser opens in this directory.
        BSPMisc.setStringPref(RuntimeEnvironment.getApplication(), "pstartdir2", dir.getPath());
        m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        openNav(3, 0);
        assertEquals(Arrays.asList("..", "a.mp4", "b.mp4", "c.mp4"), shown(content().getListView()));
        // Size, descending then ascending; Name, ascending again
        sortBy(1, DialogInterface.BUTTON_NEGATIVE);
        // Row 1 descending gives a (3 bytes), c (2), b (1); the parent entry stays first.
        assertEquals(Arrays.asList("..", "a.mp4", "c.mp4", "b.mp4"), shown(content().getListView()));
        sortBy(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("..", "b.mp4", "c.mp4", "a.mp4"), shown(content().getListView()));
        sortBy(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("..", "a.mp4", "b.mp4", "c.mp4"), shown(content().getListView()));
    }

    @Test
    public void sortDialogResortsLibraryListAndGridShowsIt() {
        m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        BPMediaLib lib = new BPMediaLib(m).open();
        // The numeric arguments rise in the order b, c, a while the names run a, b, c, so the
        // sorts below differ from the default name order.
        lib.insertItem("/sdcard/Movies/a.mp4", "a", 30, 3, 0, 1);
        lib.insertItem("/sdcard/Movies/b.mp4", "b", 10, 1, 0, 1);
        lib.insertItem("/sdcard/Movies/c.mp4", "c", 20, 2, 0, 1);
        lib.close();
        openNav(0, 0);
        assertEquals(Arrays.asList("a", "b", "c"), shown(content().getListView()));

        // Size, descending; then Date added, ascending
        sortBy(2, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("a", "c", "b"), shown(content().getListView()));
        sortBy(3, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b", "c", "a"), shown(content().getListView()));

        // view mode 4: the grid keeps the order; its cells draw through BImgView
        menuChoice(R.id.bsp_m_vmode, 4);
        GridView g = content().getView().findViewById(R.id.gridview);
        assertEquals(Arrays.asList("b", "c", "a"), shown(g));
        assertTrue(g.getAdapter().getView(0, null, g).findViewById(R.id.icon) instanceof BImgView);
    }

    @Test
    public void coversThenGridDrawTheirIcons() throws Exception {
        m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        BPMediaLib lib = new BPMediaLib(m).open();
        lib.insertItem("/sdcard/Movies/kiwi.mp4", "kiwi", 10, 1, 0, 2);
        lib.insertItem("/sdcard/Music/pear.mp3", "pear", 20, 2, 0, 2);
        lib.close();
        openNav(0, 1);
        // covers, then grid: each cell's thumbnail task ends with its icon shown
        for (int mode : new int[] {3, 4}) {
            menuChoice(R.id.bsp_m_vmode, mode);
            AdapterView<?> v = content().getView().findViewById(mode == 3 ? R.id.listtw : R.id.gridview);
            List<ImageView> icons = new ArrayList<>();
            for (int i = 0; i < v.getAdapter().getCount(); i++)
                icons.add(v.getAdapter().getView(i, null, v).findViewById(R.id.icon));
            assertEquals(2, icons.size());
            // A pending load leaves an AsyncDrawable in the icon; the wait ends once no icon holds
            // one, with 5000 passed as the limit.
            MainLooper.idleUntil(5000, () -> icons.stream().noneMatch(icon -> icon.getDrawable() instanceof FileBrowserAdapter2.AsyncDrawable));
        }
    }

    @Test
    public void recentlyPlayedKeepsTheHistorySize() throws Exception {
        BSPMisc.setStringPref(RuntimeEnvironment.getApplication(), "pmaxhist", "2");
        m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        // three plays a second apart (the core records play times in seconds)
        for (String name : new String[] {"p1", "p2", "p3"}) {
            // Each open closes the previous media and counts a play for its URL, giving three
            // history rows.
            BPlayerEngine.getInstance().openWithOptions("http://127.0.0.1/" + name + ".mp3", null, 0);
            // The plays are more than a whole second apart, so no two play times fall in the same
            // second.
            Thread.sleep(1001);
        }
        openNav(0, 4);
        // Newest first, and only two of the three plays are shown.
        assertEquals(Arrays.asList("p3.mp3", "p2.mp3"), shown(content().getListView()));
        // the history has no media type term, so a type binds nothing
        BPMediaLib lib = new BPMediaLib(m).open();
        try (android.database.Cursor c = lib.queryItems(null, 4, null, -2)) {
            // This query still returns all three rows, so the limit of two does not apply here.
            assertEquals(3, c.getCount());
        }
        lib.close();
    }
}
