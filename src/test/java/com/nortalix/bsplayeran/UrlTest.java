/*
 * Starts one loopback HTTP server shared by all tests, registers an M3U, a PLS, an MP3 and an Atom
 * feed on it before it starts, then types URLs into the activity's Open URL dialog. Each load is
 * awaited by polling the main looper until an activity start is recorded. The test then reads the
 * play queue from the media library and checks the playback intent. The playlist id extractor and
 * the Atom parser are also called directly, the parser on the served feed.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Open URL against an HTTP server on 127.0.0.1; YouTube playlist ids and Atom feeds. */
@RunWith(RobolectricTestRunner.class)
public class UrlTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private static HttpServer server;
    /**
     * Holds the port picked at bind time; every served body and expected URL is built from it.
     */
    private static String base;

    private static void serve(String path, String type, String body) {
        server.createContext(path, x -> {
            // The length comes from the encoded bytes, not the string, so the declared length
            // matches what is written.
            byte[] b = body.getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, b.length);
            // Closing the body stream ends the exchange.
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The second entry is relative, so it resolves against the playlist's folder: two.mp3
        // becomes base + /radio/two.mp3.
        serve("/radio/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\n" + base + "/one.mp3\ntwo.mp3\n");
        serve("/list.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/a.mp3\nTitle1=A\nFile2=" + base + "/b.mp3\n");
        serve("/live.mp3", "audio/mpeg", "ID3 some mpeg audio frames");
        // The second entry has an enclosure link first and a link with no rel after it.
        serve("/feed.xml", "application/atom+xml", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Mix</title><entry><title>First</title><link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=aaa\"/></entry>"
                + "<entry><title>Second</title><link rel=\"enclosure\" href=\"" + base + "/b.mp3\"></link>"
                + "<link href=\"https://www.youtube.com/watch?v=bbb\"/></entry></feed>");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** The core outlives the test's app: stopped, the next test's app starts it on its own database. */
    @After
    public void stopCore() {
        BPlayerEngine.getInstance().stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        MainLooper.idleUntil(10000, done);
    }

    /** Menu "Open URL", the URL typed, OK. */
    private static void openUrl(BSPMain_new m, String url) {
        shadowOf(m).clickMenuItem(R.id.bsp_m_openurl);
        ShadowLooper.idleMainLooper();
        // The dialog is found through its fragment tag; the text field is the first child of the
        // dialog's custom view.
        AlertDialog d = (AlertDialog) ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("openurl")).getDialog();
        if (url != null)    // null: what the dialog took from the clipboard
            ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(url);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<String> queue() {
        // A fresh library connection per call, closed afterwards, so each read sees the database
        // as it is at that moment.
        BPMediaLib lib = new BPMediaLib(app).open();
        List<String> l = new ArrayList<>();
        try (Cursor c = lib.queryPlayQueue(null)) {
            while (c.moveToNext())
                l.add(c.getString(1));
        }
        lib.close();
        return l;
    }

    @Test
    public void openUrls() throws Exception {
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class, new Intent(app, BSPMain_new.class)).setup().get();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", base + "/radio/list.m3u"));
        // The clipboard set above supplies the M3U URL.
        openUrl(m, null);
        List<String> m3u = Arrays.asList(base + "/one.mp3", base + "/radio/two.mp3");
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(m3u, queue());
        // Consumes the recorded start, so the next wait sees only a new one.
        shadowOf(m).getNextStartedActivity();
        // a playlist replaces the queue and its first entry plays
        openUrl(m, base + "/list.pls");
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList(base + "/a.mp3", base + "/b.mp3"), queue());
        Intent first = shadowOf(m).getNextStartedActivity();
        assertEquals(BPPlaybackUI.class.getName(), first.getComponent().getClassName());
        // The playback screen receives the URL to play in this extra, here the first entry.
        assertEquals(base + "/a.mp3", first.getStringExtra("com.nortalix.bsplayeran.fName"));

        openUrl(m, base + "/live.mp3");
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        // A direct media URL opens the playback screen with that same URL.
        Intent pb = shadowOf(m).getNextStartedActivity();
        assertEquals(BPPlaybackUI.class.getName(), pb.getComponent().getClassName());
        assertEquals(base + "/live.mp3", pb.getStringExtra("com.nortalix.bsplayeran.fName"));
        // the screen's open: the core records the stream in the Library's streams category
        BPlayerEngine.getInstance().openWithOptions(base + "/live.mp3", null, 0);
        BPMediaLib lib = new BPMediaLib(m).open();
        List<String> streams = new ArrayList<>();
        try (android.database.Cursor c = lib.queryItems(null, 4, null, 0)) {
            while (c.moveToNext())
                streams.add(c.getString(1));
        }
        // The check uses contains rather than equality, since other rows may share the category.
        assertTrue(streams.contains(base + "/live.mp3"));
        lib.close();

        openUrl(m, "not a url");
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        // Every earlier start was consumed, so null means this URL started nothing.
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void youTubeIdsAndAtomFeed() throws Exception {
        assertEquals("PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG",
                YouTubeIdExtractor.extractPlaylistId("https://www.youtube.com/watch?v=dQw4w9WgXcQ&list=PLx0sYbCqOb8TBPRdmBHs5Iftvv9TPboYG"));
        // Underscores and dashes are kept as part of the id.
        assertEquals("PLabc_DEF-123", YouTubeIdExtractor.extractPlaylistId("https://www.youtube.com/playlist?list=PLabc_DEF-123"));
        assertNull(YouTubeIdExtractor.extractPlaylistId("no url"));

        AtomFeedParser p = new AtomFeedParser();
        List<AtomFeedParser.FeedEntry> e = p.parse(new URL(base + "/feed.xml").openStream());
        // The feed-level title, not an entry's.
        assertEquals("Mix", p.getTitle());
        assertEquals(2, e.size());
        // Entries keep the order they have in the document.
        assertEquals("Second", e.get(1).title);
        // an enclosure before it, and no rel on it: the entry's link is still the alternate one
        assertEquals("https://www.youtube.com/watch?v=bbb", e.get(1).link);
    }
}
