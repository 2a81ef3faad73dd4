package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static List<String> titles(ListAdapter ad) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++)
            l.add(((MediaItem) ad.getItem(i)).getDisplayName());
        return l;
    }

    @Test
    public void drawerLibraryFilterAndPlay() {
        BPMediaLib lib = new BPMediaLib(app).open();
        lib.createPlaylist("Road trip", 0);
        lib.insertItem("/sdcard/Movies/alpha.mp4", "alpha", 10, 1, 1, 1);
        long beta = lib.insertItem("/sdcard/Movies/beta.mp4", "beta", 10, 1, 1, 1);
        lib.insertItem("/sdcard/Music/song.mp3", "song", 10, 1, 1, 2);
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class, new Intent(app, BSPMain_new.class)).setup().get();

        ExpandableListView nav = m.findViewById(R.id.bsp_navlist);
        ExpandableListAdapter na = nav.getExpandableListAdapter();
        List<Object> groups = new ArrayList<>(), library = new ArrayList<>();
        for (int g = 0; g < na.getGroupCount(); g++)
            groups.add(((androidx.core.util.Pair<?, ?>) na.getGroup(g)).second);
        for (int c = 0; c < na.getChildrenCount(0); c++)
            library.add(na.getChild(0, c));
        assertEquals(Arrays.asList("Library", "Playlists", "Network", "Browse"), groups);
        assertEquals(Arrays.asList("Video", "Audio", "Images", "Streams", "Recently played", "Most played", "Play queue"), library);
        assertEquals("Road trip", na.getChild(1, 0));
        // the scanner's message for an add to a playlist: the drawer re-reads the playlists and a toast says so
        lib.createPlaylist("Gym", 0);
        Message added = m.scanListener.obtainMessage(500, 501, 1);
        added.getData().putInt("amdaction", 2);
        added.sendToTarget();
        ShadowLooper.idleMainLooper();
        assertEquals(2, na.getChildrenCount(1));
        assertEquals(m.getString(R.string.s_itemadded), ShadowToast.getTextOfLatestToast());

        nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        ShadowLooper.idleMainLooper();
        ListFragment f = (ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.bsp_content);
        assertEquals(Arrays.asList("alpha", "beta"), titles(f.getListAdapter()));
        ((PlaylistListAdapter) f.getListAdapter()).filter("bet");
        assertEquals(Arrays.asList("beta"), titles(f.getListAdapter()));

        f.getListView().performItemClick(null, 0, 0);
        Intent pb = shadowOf(m).getNextStartedActivity();
        assertEquals(BPPlaybackUI.class.getName(), pb.getComponent().getClassName());
        assertEquals(beta, pb.getLongExtra("com.nortalix.bsplayeran.fID", 0));
        try (Cursor q = lib.queryPlayQueue(null)) {
            q.moveToFirst();
            assertEquals(1, q.getCount());
            assertEquals(q.getLong(25), pb.getLongExtra("com.nortalix.bsplayeran.PQID", 0));
        }
        lib.close();
    }

    @Test
    public void reopenIntentStartsPlayback() {
        Intent i = new Intent("com.nortalix.action.wasFromBGSrv").setClass(app, BSPMain_new.class).putExtra("bp_uireopen", 2222);
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class, i).setup().get();
        assertEquals(BPPlaybackUI.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
