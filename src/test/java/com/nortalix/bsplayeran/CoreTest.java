package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The build's base: the app starts the core, the engine plays a file, the library keeps playlists. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BPlayerEngine engine = BPlayerEngine.getInstance();
    private final List<String> events = new ArrayList<>();

    @After
    public void stopEngine() {
        engine.stop();
    }

    static File mediaFile(Context context, String name, int bytes) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private void listen() {
        engine.initialize();
        engine.addListener(new BPBaseEngine.EngineListener() {
            public void onStreamChanged(int type, int mode) { }
            public void onStreamTimeChanged(int type, int value, long ts) { }
            public void onTimeChanged(int category, int event, long md) { events.add(category + ":" + event); }
            public void onStateChanged(int state, int info) { }
        });
    }

    @Test
    public void appStartCreatesTheDatabase() {
        assertTrue(context.getDatabasePath("data.db").exists());
        BPMediaLib lib = new BPMediaLib(context).open();
        try (Cursor items = lib.queryItems(null, 0, null, 0); Cursor queue = lib.queryPlayQueue(null)) {
            assertEquals(0, items.getCount());
            assertEquals(0, queue.getCount());
        }
        lib.close();
    }

    @Test
    public void engineOpensPlaysPausesAndSeeks() throws Exception {
        listen();
        engine.openWithOptions(mediaFile(context, "clip.mp4", 1600000).getPath(), null, 0);
        assertEquals(List.of("2:200", "2:201", "1:100"), events);
        assertEquals(1, engine.getMediaState());
        assertEquals(100000, engine.getMediaDuration());

        SystemClock.sleep(3000);
        assertEquals(3000, engine.getMediaPosition());
        engine.setMediaState(3);
        assertEquals(2, engine.getMediaState());
        engine.setMediaPosition(50000);
        SystemClock.sleep(1000);
        assertEquals(50000, engine.getMediaPosition());
    }

    @Test
    public void missingFileReportsTheOpenError() {
        listen();
        engine.openWithOptions(new File(context.getFilesDir(), "gone.mp4").getPath(), null, 0);
        assertEquals(List.of("2:200", "2:202"), events);
    }

    @Test
    public void mediaLibraryKeepsPlaylists() {
        BPMediaLib lib = new BPMediaLib(context).open();
        long item = lib.insertItem("/sdcard/a.mp3", "a", 10, 0, 0, 2);
        long list = lib.createPlaylist("Mix", 0);
        lib.addContentToPlaylist(list, item, 0);
        assertEquals(list, lib.getPlaylistIdByTitle("Mix"));
        try (Cursor c = lib.queryItems(null, 0, null, list)) {
            assertTrue(c.moveToFirst());
            assertEquals("/sdcard/a.mp3", c.getString(1));
            assertEquals(1, c.getCount());
        }
        lib.close();
    }
}
