package com.nortalix.bsplayeran;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BPPlaybackUI extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener, View.OnSystemUiVisibilityChangeListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        PlaybackController.PlaybackListener, VideoOutput.VideoListener,
        SeekBar.OnSeekBarChangeListener, BPBaseEngine.EngineListener {

    private BPService service;
    private PlaybackController controller;
    private String currentPath;
    private BPBaseEngine engine;

    private AdBanner adBanner;

    private boolean inDialog;
    private boolean inVideoSelFrm;
    private boolean ready;
    private boolean active;

    private androidx.b.i<Integer, PendingAction> activityResults;

    private final UiHandler uiHandler;

    private SleepTimerTask sleepTimer;

    private int videoWidth, videoHeight;
    private int playbackState;
    private long mediaId;
    private int seekSeconds;

    private int orientationMode;

    private TextView infoTextView;
    private TextView timeView;

    private int controlsVisibility;
    private boolean controlsVisible2;

    final int controlsTimeout;

    private int preampValue;

    private List<Float> aspectRatios;
    private List<String> aspectLabels;
    private int aspectIndex;

    private View rootView;

    private int activeVideoCount;

    float screenBaseBright;
    int brightnessBase;

    boolean dragging;
    boolean gestureConsumed;
    int baseVolume;
    int basePositionMs;

    boolean ignoreNextFling;

    private enum DisplayMode {

        DM_BEST_FIT, DM_FILL, DM_ORIGINAL, DM_STRETCH, DM_16_9, DM_4_3;

        private static DisplayMode[] MODES = values();

        /**
         * Cycles through the modes and wraps from DM_4_3 back to DM_BEST_FIT.
         */
        public DisplayMode next() {
            return MODES[(ordinal() + 1) % MODES.length];
        }
    }

    private class Chapter {
        public String label;
        public int start;
        public int end;
    }

    private enum PanelAction {
        SWITCH,
        EXAPND,
        CLOSE
    }

    private void updateAudioInfo(Cursor c) {
        View av = rootView.findViewById(R.id.bpaudioinfo);
        if (av == null) return;

        // Audio info is shown only when no video is active and a media id is known; otherwise the
        // panel is hidden.
        if (activeVideoCount > 0 || mediaId <= 0) {
            av.setVisibility(View.GONE);
            return;
        }

        if (c != null) {
            String tit = c.getString(2);
            String trt = c.getString(4);
            String alb = c.getString(5);

            if (trt != null) trt = "Artist: " + trt;
            if (alb != null) alb = "Album: " + alb;

            setTextOrHide((TextView) av.findViewById(R.id.bpaudtit), "Title: " + tit);
            setTextOrHide((TextView) av.findViewById(R.id.bpaudtiart), trt);
            setTextOrHide((TextView) av.findViewById(R.id.bpaudalb), alb);

            long cacheId = c.getLong(23);
            // cache file name: the id without its last decimal digit, followed by that digit
            long poi = (cacheId >>> 1) / 5;
            // The low decimal digit, e.g. cacheId 1234 gives poi 123 and poind 4, so the file is
            // "icache_1234.jpg".
            long poind = cacheId - (poi * 10);
            String aurt = BSPMisc.getCachePath() + "/icache_" + String.format("%d", poi) + poind + ".jpg";
            Bitmap b2 = BitmapFactory.decodeFile(aurt);
            ImageView bi = (ImageView) av.findViewById(R.id.bpaudimg);
            // Without a cached cover image, the default audio icon replaces whatever image the
            // view showed before.
            if (b2 != null) {
                if (bi != null) bi.setImageBitmap(b2);
            } else if (bi != null) {
                bi.setImageDrawable(getResources().getDrawable(R.drawable.ic_pb_audio));
            }
        }
        av.setVisibility(View.VISIBLE);
    }

    private void resetVideoFx() {
        hideOverlay2();
        Fragment frg = getSupportFragmentManager().findFragmentByTag("showVideoFxDlg");
        if (frg != null && frg.q() == this) {
            ((VideoFxDialog) frg).a();
        }
        mediaId = 0L;
    }

    /**
     * Cuts at the last dot only, so "a.b.mkv" gives "a.b"; a name with no dot comes back
     * unchanged.
     */
    private static String stripExtension(String str) {

        String result = str;

        int pos = result.lastIndexOf(".");

        if (pos != -1) {

            result = result.substring(0, pos);
        }
        return result;
    }

    private void takeScreenshot() {
        String path = currentPath;
        if (path == null) if (controller.mediaTitle != null) path = controller.mediaTitle + ".mp4";
        else path = "bplayer_ss.mp4";

        // Screenshots need at least one active video and a seekable engine.
        if ((activeVideoCount < 1) || !engine.isSeekable()) return;

        if (path == null) return;

        boolean hasVideo = engine.hasVideo();

        if (!hasVideo)
            setMediaStatePlay();

        OutputStream fos = null;
        String outputFilePath = null;


        String dir = BSPMisc.getScreenshotDir(this);
        // A directory given as a content URI goes through the document-file API; a plain path uses
        // java.io.
        if (Build.VERSION.SDK_INT >= 21 && dir.contains("://")) {
            Uri durl = Uri.parse(dir);
            androidx.d.a.a_2 df = androidx.d.a.a_2.a(this, durl);
            if (df.d() && df.c()) {
                outputFilePath = stripExtension(BSPMisc.getFileName(path)) + ".jpg";
                int n = 0;
                // Avoids overwriting earlier shots: "clip.mp4" tries "clip.jpg", then
                // "clip(1).jpg", "clip(2).jpg" and so on until the name is free.
                while (df.a(outputFilePath) != null) {
                    n++;
                    outputFilePath = stripExtension(BSPMisc.getFileName(path)) + "(" + Integer.toString(n) + ").jpg";
                }
                try {

                    androidx.d.a.a_2 nf = df.a("image/jpeg", outputFilePath);
                    fos = getContentResolver().openOutputStream(nf.a());
                } catch (Exception e) {
                    // A null path means the media scanner is not asked to index the file.
                    outputFilePath = null;
                }
            }
        } else {

            File outPath = new File(dir);
            if ((outPath.exists() && outPath.isDirectory()) || outPath.mkdir()) {
                String name = stripExtension(BSPMisc.getFileName(path)) + ".jpg";
                File ssDir = new File(dir, name);
                int n = 0;
                while (ssDir.exists()) {
                    n++;
                    name = stripExtension(BSPMisc.getFileName(path)) + "(" + Integer.toString(n) + ").jpg";
                    ssDir = new File(dir, name);
                }
                outputFilePath = ssDir.getAbsolutePath();
                try {
                    fos = new FileOutputStream(outputFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    outputFilePath = null;
                }
            }
        }

        if (fos != null) {
            boolean success = false;
            BPBaseEngine.BPItemInfo ii = engine.createItemInfo();
            engine.getStreamInfo(1, -1, ii);
            // The bitmap is sized from video stream info, so the engine's frame must match
            // ii.width by ii.height.
            Bitmap bitmap = Bitmap.createBitmap(ii.width, ii.height, Bitmap.Config.ARGB_8888);
            if (engine.getCurrentImage(bitmap)) {
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
                    success = true;
                } catch (Exception e) {
                }
            }
            // Recycled whether or not the compress succeeded, so the pixel memory is released on
            // every path.
            bitmap.recycle();
            if (success) {
                showToastResource(R.string.s_sshot_saved);
                if (outputFilePath != null) {
                    // Holds its own connection and disconnects once the scan completes, so each
                    // saved shot gets one short-lived scanner connection.
                    class ScreenshotScanner implements MediaScannerConnection.MediaScannerConnectionClient {
                        private String path;
                        private MediaScannerConnection connection;

                        public ScreenshotScanner(Context context, String outputFilePath) {
                            this.path = outputFilePath;
                            this.connection = new MediaScannerConnection(context, this);
                            this.connection.connect();
                        }

                        @Override
                        public void onMediaScannerConnected() {
                            connection.scanFile(path, "image/jpeg");
                        }

                        @Override
                        public void onScanCompleted(String mpath, Uri uri) {
                            connection.disconnect();
                        }
                    }
                    new ScreenshotScanner(this, outputFilePath);
                }
            }
        }

        if (!hasVideo)
            setMediaStatePlay();
    }

    private void processPendingCommands() {
        // Only one pending entry is handled per call, and key 1 is always taken before key 2; a
        // second entry waits for the next call.
        if (activityResults == null || activityResults.isEmpty()) return;
        PendingAction pa;
        if (activityResults.containsKey(1)) {
            pa = activityResults.get(1);
            // Removed before acting, so an exception in the engine call does not replay the same
            // action.
            activityResults.remove(1);
            if (pa.type == 1) {
                String path = (String) pa.payload;
                if (engine.isSeekable()) engine.getOptionValue(path);
            } else if (pa.type == 2) {
                String path = (String) pa.payload;
                int numstreams = engine.open(path);
                if (numstreams >= 0) {
                    engine.setStreamDelay(2, numstreams + 2);
                }
            }
        } else if (activityResults.containsKey(2)) {
            pa = activityResults.get(2);
            activityResults.remove(2);
            if (pa.type == 3) {
                if (engine.isSeekable()) {
                    ArrayList<String> uris = (ArrayList<String>) pa.payload;
                    for (String uri : uris) {
                        engine.open(uri);
                    }
                }
            }
        }
    }

    private class PendingAction {
        int type;
        int index;
        Object payload;
    }

    /**
     * Returns the first exact match or -1; the array elements must not be null.
     */
    private int indexOfString(String[] array, String value) {
        int k = 0;
        for (String s : array) {
            if (s.equals(value)) return k;
            k++;
        }
        return -1;
    }

    private void showAudioStreamDialog() {
        int numstreams = engine.getNumStreams(2);
        if (numstreams < 1) return;
        Resources r = getResources();
        String[] iniCodes = r.getStringArray(R.array.lngiso);
        String[] lnames = r.getStringArray(R.array.lngcountry);
        CharSequence[] streams = new CharSequence[numstreams];

        BPBaseEngine.BPItemInfo ii = engine.createItemInfo();
        int sel = -1;
        for (int i = 0; i < numstreams; ++i) {
            // Stream indexes passed to the engine are 1-based; a positive return marks the current
            // stream, and the last such stream becomes the preselected row.
            if (engine.getStreamInfo(2, i + 1, ii) > 0)
                sel = i;
            if (ii.lang != null) {
                // Names longer than three characters are shown as given; shorter ones are looked
                // up as ISO codes in lngiso, whose positions match lngcountry.
                if (ii.lang.length() > 3)
                    streams[i] = ii.lang;
                else {
                    int ln = indexOfString(iniCodes, ii.lang);
                    // Guards against the two resource arrays differing in length.
                    if ((ln >= 0) && (lnames.length > ln))
                        streams[i] = lnames[ln];
                    else
                        streams[i] = getString(R.string.s_unknown);
                }
            } else
                streams[i] = "Stream " + (i + 1);
        }
        ChoiceDialogFragment cf = new ChoiceDialogFragment();
        cf.setChoices(streams, sel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog row is 0-based while the engine stream number is 1-based.
                engine.setStreamDelay(2, which + 1);
                dialog.dismiss();
                refreshSubtitles();
            }

        });
        cf.a(getSupportFragmentManager(), "BPAStrmSelDlg");
    }

    private void pauseIfIdle() {
        if (isRemoteEngine()) return;
        controller.pauseIfIdle();
    }

    private void hideOverlay2() {
        controller.hideOverlay();
    }

    private void seekTo(int newPosition) {
        if (inDialog) return;
        // Only the lower bound is clamped; seeking past the end is left to the engine.
        if (newPosition < 0) newPosition = 0;
        engine.setMediaPosition(newPosition);
        showOverlayMessage(getString(R.string.s_seek_to) + BSPMisc.formatDurationHms(newPosition));
    }

    private void seekRelative(boolean left) {
        if (engine.isLiveStream()) return;
        // seekSeconds is in seconds and positions in milliseconds, e.g. 10 seconds moves 10000 ms.
        seekTo(left ? engine.getMediaPosition() - 1000 * seekSeconds :
                engine.getMediaPosition() + 1000 * seekSeconds);
    }

    private int setVolume(int volval) {
        return applyVolume(volval, true);
    }

    /**
     * Splits a requested level into the system stream volume (0..max) and an engine boost above
     * max, capped by preampValue. With max 15, preamp 10 and request 20: system 15, boost 5,
     * returned 20. A request of 40 is capped at 25, boost 10.
     */
    private int applyVolume(int volval, boolean showmsg) {
        int rv = 0;
        AudioManager am = controller.getAudioManager();
        if (am == null) return rv;
        boolean ir = isRemoteEngine();
        int maxval = 0;
        // For a remote engine maxval stays 0, so the system stream is set to 0 and the result is
        // always 0.
        if (!ir) {
            if (am == null) return rv;
            maxval = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        int svol = volval > maxval ? maxval : volval < 0 ? 0 : volval;

        int vol = volval < 0 ? 0 : volval;

        int ascvol = preampValue + maxval;
        if (ir) {
            if (vol > maxval) vol = maxval;
        } else if (vol > ascvol) {
            vol = ascvol;
        }
        if (ir) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else
            am.setStreamVolume(AudioManager.STREAM_MUSIC, svol, 0);

        if (vol > maxval)
            controller.volumeBoost = (vol - maxval);
        else
            controller.volumeBoost = 0;

        engine.setVolume(controller.volumeBoost);
        if (showmsg) {
            if (controller.volumeBoost > 0)
                showOverlayMessage(String.format(getString(R.string.s_avolume) + " %1$d(+%2$d db)",
                        svol, controller.volumeBoost));
            else showOverlayMessage(String.format(getString(R.string.s_avolume) + " %1$d", svol));
        }
        // Marks the gesture as handled so the touch sequence is not also treated as another
        // action.
        gestureConsumed = true;
        return vol;
    }

    /**
     * Inverse of applyVolume: the boost is added only when the system stream is at max, e.g. 15
     * with boost 5 reads as 20.
     */
    private int getCurrentVolume() {
        int rv = 0;
        AudioManager am = controller.getAudioManager();
        if (am == null) return rv;
        boolean ir = isRemoteEngine();
        int maxval = 0;
        if (!ir) {
            if (am == null) return rv;
            maxval = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        int vol = ir ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (!ir && vol >= maxval)
            vol += controller.volumeBoost;
        return vol;
    }

    /**
     * A remote engine or a missing AudioManager reports 0.
     */
    private int getMaxVolume() {
        int rv = 0;
        AudioManager am = controller.getAudioManager();
        if (am == null) return rv;
        int maxval = 0;
        boolean ir = isRemoteEngine();
        if (!ir) {
            if (am == null) return rv;
            maxval = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return maxval;
    }

    /**
     * Clamped to 0.01..1 so a drag cannot turn the screen fully dark; the overlay shows a
     * percentage, e.g. 0.456 shows 46.
     */
    private void setBrightness(float bright) {
        if (bright < 0.01) bright = 0.01f;
        if (bright > 1) bright = 1;
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.screenBrightness = bright;
        win.setAttributes(lp);
        showOverlayMessage(String.format(getString(R.string.s_bright), Math.round(bright * 100.0)));
        gestureConsumed = true;
    }

    /**
     * A negative window value means the system setting applies; that setting is read on its 0..255
     * scale and divided down, e.g. 128 gives about 0.5.
     */
    private float getScreenBrightness() {
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        return lp.screenBrightness < 0 ? Settings.System.getInt(getContentResolver(), "screen_brightness", -1) / 255.f : lp.screenBrightness;
    }

    /**
     * Same clamp as setBrightness but with no overlay message and no gesture flag, and the value
     * actually applied is returned.
     */
    private float applyBrightness(float bright) {
        if (bright < 0.01) bright = 0.01f;
        if (bright > 1) bright = 1;
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.screenBrightness = bright;
        win.setAttributes(lp);
        return bright;
    }

    /**
     * Always exactly 10 cells; recycled views are reused and only their icon is refreshed per
     * position.
     */
    class ButtonGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 10;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            AppCompatImageView iv;
            if (v == null) {
                iv = new AppCompatImageView(BPPlaybackUI.this);
                int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        36, getResources().getDisplayMetrics());
                iv.setLayoutParams(new AbsListView.LayoutParams(dp, dp));
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setColorFilter(Color.WHITE);
                iv.setBackgroundResource(R.drawable.ic_circle);
            } else {
                iv = (AppCompatImageView) v;
            }
            updateOsdIcon(iv, i);
            return iv;
        }
    }

    /**
     * Wraps to the first entry after the last; grid cell 2 is redrawn to reflect the new choice.
     */
    private void nextSpeed() {
        aspectIndex++;
        if (aspectIndex >= aspectRatios.size()) aspectIndex = 0;
        engine.setRate(aspectRatios.get(aspectIndex));
        showToast(aspectLabels.get(aspectIndex));
        refreshGridItem(2);
    }


    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages arriving after
     * it is gone or inactive are dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<BPPlaybackUI> uiRef;

        public UiHandler(BPPlaybackUI ui) {
            uiRef = new WeakReference<BPPlaybackUI>(ui);
        }

        @Override
        public void handleMessage(Message msg) {
            final BPPlaybackUI ui = uiRef.get();
            if (ui == null) return;
            if (!ui.active) return;
            // 1000 carries time and track state in arg1/arg2 and playback speed boxed as a Long in
            // obj.
            if (msg.what == 1000) {
                ui.handleEvent(msg.arg1, msg.arg2, (Long) msg.obj);
            } else if (msg.what == 5001) {
                if (ui.adBanner != null)
                    ui.adBanner.showAd();
            } else if (msg.what == 5002) {
                // Stops playback, then checks once more 100 ms later and stops again if video is
                // still present.
                if (!ui.engine.hasVideo()) return;
                ui.engine.stopPlayback();
                ui.uiHandler.sendMessageDelayed(ui.uiHandler.obtainMessage(5003), 100);
            } else if (msg.what == 5003) {
                if (ui.engine.hasVideo()) {
                    ui.engine.stopPlayback();
                }
            }
        }
    }

    @Override
    public void onTimeChanged(int time, int trackstate, long playbackspeed) {
        // Handed to uiHandler so handleEvent runs on the handler's thread rather than the engine's
        // callback thread.
        if (!active) return;
        Message msg = uiHandler.obtainMessage(1000, time, trackstate, playbackspeed);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onStateChanged(int what, int extra) {
        if (!active) return;
        if (what == 2) {
            if (extra == 205) {
                BPBaseEngine.BPItemInfo ii = engine.createItemInfo();
                engine.getStreamInfo(1, -1, ii);
                // Entry 6 is recomputed from the stream size, e.g. 1920x1080 gives 1.778 * 0.75 =
                // 1.333.
                aspectRatios.set(6, ((float) ii.width / (float) ii.height) * 0.75f);
                videoWidth = ii.width;
                videoHeight = ii.height;
            }
        }
    }

    @Override
    public void onStreamTimeChanged(int stream, int trackstate, long playbackspeed) {
        if (!active) return;
        // Unlike onTimeChanged, this calls handleEvent directly on the calling thread.
        handleEvent(stream, trackstate, playbackspeed);
    }

    @Override
    public void onStreamChanged(int what, int extra) {
        onStateChanged(what, extra);
    }

    private boolean isMediaKey(int ae) {
        return ae == 257 || ae == 258 || ae == 4353 || ae == 4354;
    }

    /**
     * Clears the saved timer preference before issuing command 17, so an expired timer is not
     * restored later.
     */
    private class SleepTimerTask implements Runnable {

        @Override
        public void run() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BPPlaybackUI.this).edit();
            if (editor != null) {
                editor.remove("savslptimer");
                editor.apply();
            }
            sleepTimer = null;
            handleCommand(17, false);
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private class AdBanner {
        BPPlaybackUI owner;
        private AdView adView;

        /**
         * Any exception is swallowed so a failing ad view cannot disturb playback; the ad view is
         * replaced by a static image that opens a store page.
         */
        void showAd() {
            try {
                if (adView != null) {
                    adView.b();
                    LinearLayout al = (LinearLayout) owner.rootView.findViewById(R.id.bppbadview);
                    if (al != null) {
                        al.removeView(adView);
                        adView.b();
                        adView.c();
                        adView = null;
                        ImageView iv = new ImageView(owner);
                        iv.setId(R.id.bsp_pbc_bnrid);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://market.android.com/details?id=com.bplayer.android.pro"));
                                owner.startActivity(intent);
                            }
                        });

                        iv.setImageResource(BSPMisc.getAdDrawableId(owner));
                        iv.setAdjustViewBounds(true);
                        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup
                                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        iv.setLayoutParams(adParams);
                        iv.setPadding(0, 5, 0, 5);
                        al.addView(iv);
                        al.setVisibility(View.VISIBLE);
                    }
                    // Cleared even when the layout is missing, so later calls do nothing.
                    adView = null;
                }
            } catch (Exception ignored) {
            }
        }
    }
}
