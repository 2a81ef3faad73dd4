/*
 * Drives the playback screen and BPService under Robolectric to check that playback goes on after
 * the screen is left and that outside controls reach the shared BPlayerEngine: notification
 * actions and content intent, media session calls, audio focus, a Bluetooth route's delay, the
 * close message, the overlay's close button and a carried-over sleep timer. Each test plays a file
 * or a two-item queue through play, leaves with a mode stored in preferences, then checks engine
 * state. The asserts read state 1 after play, 2 after pause, 3 after stop and 0 after closing. The
 * engine is a singleton shared by all tests, so tearDown resets it.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BPlayerEngine engine = BPlayerEngine.getInstance();
    /**
     * Set in playAndLeave from BPService.getInstance, the instance bound for that test.
     */
    private BPService service;

    /**
     * The files hold 16 zero bytes; the tests need only an existing path and a name.
     */
    private File file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[16]);
        return f;
    }

    /** Plays the file on the playback screen, with BPService bound to it. */
    static ActivityController<BPPlaybackUI> play(File f) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric neither creates the service the screen starts nor binds it by itself.
        ServiceController<BPService> service = PlaybackHost.bindService();
        ActivityController<BPPlaybackUI> ui = Robolectric.buildActivity(BPPlaybackUI.class,
                new Intent(app, BPPlaybackUI.class).putExtra("com.nortalix.bsplayeran.fName", f.getPath())).setup();
        // Order matters here: the binding is prepared before the screen is built and the service's
        // create runs after the screen's setup.
        service.create();
        // the system hands the video view its surface after layout
        PlaybackHost.surface(ui.get(), new Rect(0, 0, 320, 240));
        // Runs posted work so playback has started before the caller checks it.
        ShadowLooper.idleMainLooper();
        return ui;
    }

    /** Plays the file, then leaves the screen with "When leaving the player" set to mode. */
    private BPPlaybackUI playAndLeave(File f, String mode) {
        // The tests use "2" to keep playing behind the left screen and "3" for the floating
        // overlay; the value is stored before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pbgpb2", mode).apply();
        ActivityController<BPPlaybackUI> ui = play(f);
        service = BPService.getInstance();
        // pause then stop is how the screen is left here; the activity is returned for later
        // checks such as isFinishing.
        return ui.pause().stop().get();
    }

    /** a.mp3 and b.mp3 in the play queue; returns a.mp3. */
    private File queueAB() throws Exception {
        File a = file("a.mp3"), b = file("b.mp3");
        engine.initialize();   // the core creates data.db
        BPMediaLib lib = new BPMediaLib(app).open();
        // Added with 1 and 2 as second arguments, in that order; the tests then expect a.mp3 first
        // and b.mp3 as next.
        lib.addToPlayQueue(lib.insertItem(a.getPath(), "a.mp3", 16, 0, 0, 2), 1);
        lib.addToPlayQueue(lib.insertItem(b.getPath(), "b.mp3", 16, 0, 0, 2), 2);
        lib.close();
        return a;
    }

    /**
     * Robolectric does not link a MediaController to its session, so a call reaches the session
     * the way the system's media session service hands it over.
     */
    private void session(String method, ClassParameter<?>... args) {
        // The session comes from the playback controller's private mediaSession field, and the
        // call goes to the framework session's binder stub.
        MediaSessionCompat session = ReflectionHelpers.getField(service.getPlayback(), "mediaSession");
        // The stub's methods take the caller's package, pid and uid before their own arguments;
        // 1000 is the Android system uid.
        List<ClassParameter<?>> all = new ArrayList<>(Arrays.asList(ClassParameter.from(String.class, "android"),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000)));
        all.addAll(Arrays.asList(args));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.getMediaSession(), "mCbStub"), method,
                all.toArray(new ClassParameter<?>[0]));
        // Session callbacks are posted to the main looper, so it runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private Notification notification() {
        // The playback notification is read by its id 1000.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    @After
    public void tearDown() {
        // Destroys the service by hand and closes the engine's media so the singleton starts the
        // next test idle.
        if (BPService.getInstance() != null)
            BPService.getInstance().onDestroy();
        engine.mediaClose(false);
    }

    @Test
    public void leavingKeepsPlayingAndNotificationActionsReachEngine() throws Exception {
        playAndLeave(queueAB(), "2");
        // State 1 after the screen stopped shows playback went on in the background.
        assertEquals(1, engine.getMediaState());
        assertEquals("a.mp3", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        notification().actions[2].actionIntent.send();   // next
        ShadowLooper.idleMainLooper();
        assertEquals("b.mp3", engine.mediaGetCurrentTitle());
        notification().actions[1].actionIntent.send();   // play/pause
        ShadowLooper.idleMainLooper();
        assertEquals(2, engine.getMediaState());

        // its content reopens the main screen, which brings back the playback screen on the service's engine
        PlaybackController playback = service.getPlayback();
        notification().contentIntent.send();
        // The content intent starts the main screen; setting it up starts the playback screen,
        // built in turn from the next started intent.
        Robolectric.buildActivity(BSPMain_new.class, shadowOf(app).getNextStartedActivity()).setup();
        BPPlaybackUI ui = Robolectric.buildActivity(BPPlaybackUI.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The reopened screen uses the service's existing controller rather than a new one.
        assertEquals(playback, ReflectionHelpers.getField(ui, "controller"));
        assertEquals("b.mp3", ui.getSupportActionBar().getTitle());
    }

    @Test
    public void mediaSessionAndAudioFocusAndRouteDelayReachEngine() throws Exception {
        BPPlaybackUI ui = playAndLeave(queueAB(), "2");
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        session("onMediaButton", ClassParameter.from(Intent.class, key),
                ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        // A media pause key sent through onMediaButton leaves the engine paused.
        assertEquals(2, engine.getMediaState());
        session("onNext");
        assertEquals("b.mp3", engine.mediaGetCurrentTitle());
        session("onPrevious");
        assertEquals("a.mp3", engine.mediaGetCurrentTitle());
        session("onSeekTo", ClassParameter.from(long.class, 5000L));
        // onSeekTo with 5000 ms is read back from the engine as 5000.
        assertEquals(5000, engine.getMediaPosition());
        session("onStop");
        assertEquals(3, engine.getMediaState());   // stopped

        // headphones connect: the service applies the delay stored under the key the screen writes for them
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
        // The delay is stored under the key the screen computes for the current route, after the
        // headphone connect broadcast was handled; one second of looper time lets the service
        // apply the changed preference.
        BSPMisc.setIntPref(app, ReflectionHelpers.callInstanceMethod(ui, "getAudioRouteKey"), 150);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(150, engine.getAudioDelay());

        session("onPlay");
        assertEquals(1, engine.getMediaState());
        // Focus is requested on play; the listener is taken from the last request.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a regain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(2, engine.getMediaState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, engine.getMediaState());
    }

    @Test
    public void closeFromSettingsStopsServiceAndScreen() throws Exception {
        BPPlaybackUI ui = playAndLeave(file("a.mp3"), "2");   // as when the screen opens the settings
        // After close the engine is at state 0, the service has stopped itself and the left screen
        // is finishing.
        service.sendCloseMessage();
        ShadowLooper.idleMainLooper();
        assertEquals(0, engine.getMediaState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ui.isFinishing());
    }

    @Test
    public void overlayOpensAndItsCloseStopsPlayback() throws Exception {
        playAndLeave(file("v.mp4"), "3");
        // The overlay is the last view added to the window manager; its mvcbtn button closes
        // playback.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View close = views.get(views.size() - 1).findViewById(R.id.mvcbtn);
        assertEquals(1, engine.getMediaState());
        close.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, engine.getMediaState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void carriedOverSleepTimerStopsPlayback() throws Exception {
        // savslptimer holds an end time 30 s ahead; 31 s of looper time carry playback past it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("savslptimer", System.currentTimeMillis() + 30000).apply();
        playAndLeave(file("a.mp3"), "2");
        assertEquals(1, engine.getMediaState());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(0, engine.getMediaState());
    }
}
