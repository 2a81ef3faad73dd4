package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.nortalix.bsplayeran.gcast.CastEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** There is no Google Play services under Robolectric, so no cast session can exist. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (BPService.getInstance() != null)
            BPService.getInstance().onDestroy();
        BPlayerEngine.getInstance().mediaClose(false);
    }

    @Test
    public void playbackScreenUsesLocalEngineWithoutCastSession() throws Exception {
        File f = new File(app.getFilesDir(), "a.mp3");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[16]);
        BPPlaybackUI ui = BackgroundPlaybackTest.play(f).get();
        assertEquals(1, BPlayerEngine.getInstance().getMediaState());
        assertEquals("a.mp3", BPlayerEngine.getInstance().mediaGetCurrentTitle());
        // With Play services the menu gets the cast button, once however often it is prepared.
        ReflectionHelpers.setField(ui, "castAvailable", true);
        Menu menu = new MenuBuilder(ui);
        ui.onCreateOptionsMenu(menu);
        ui.onPrepareOptionsMenu(menu);
        int size = menu.size();
        ui.onPrepareOptionsMenu(menu);
        assertEquals(size, menu.size());
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item)) instanceof MediaRouteActionProvider);
    }

    @Test
    public void openWithOptionsReadsItemThenNeedsCastContext() {
        BPlayerEngine.getInstance().initialize();   // the core creates data.db
        BPMediaLib lib = new BPMediaLib(app).open();
        long id = lib.insertItem("/sdcard/v.mkv", "v", 16, 0, 0, 1);
        lib.close();
        Bundle options = new Bundle();
        CastEngine cast = new CastEngine();
        // no such item: nothing is cast
        options.putLong("g_gen_par1", id + 1);
        assertEquals(0, cast.openWithOptions("/sdcard/v.mkv", options, 0));
        // The item is read, then the cast context is asked for its session. Without Google Play
        // services (and with the placeholder receiver id) the cast framework throws, and that
        // open's database reference stays taken; one more close gives it back.
        options.putLong("g_gen_par1", id);
        assertThrows(RuntimeException.class, () -> cast.openWithOptions("/sdcard/v.mkv", options, 0));
        lib.close();
    }
}
