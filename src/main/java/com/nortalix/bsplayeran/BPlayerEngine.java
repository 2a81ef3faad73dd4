/*
 * Java side of a native player core loaded from three shared libraries. Many settings go through
 * one native getSetMiscOptions call keyed by an option number, with the return value carrying any
 * read result. A double-valued variant serves speed, aspect ratio and similar options, and the
 * remaining operations are direct native methods. jniOnMessage and jniOnMessage2 pass their
 * arguments on to the base class's fireStateChanged and fireTimeChanged. The codec library path,
 * sent as option 21, is set from the pdefcodec preference at start and again by
 * applyCodecPreference.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Surface;

import androidx.preference.PreferenceManager;

/**
 * Process-wide singleton whose native core is started by initialize and torn down by stop; every
 * call that touches core state locks on this instance.
 */
public class BPlayerEngine extends BPBaseEngine {
    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without any
     * explicit locking.
     */
    private static class InstanceHolder {
        private static final BPlayerEngine INSTANCE = new BPlayerEngine();
    }

    static {
        // The libraries load when the class is first initialized, before any native method can
        // run; a library that fails to load throws UnsatisfiedLinkError from here.
        System.loadLibrary("c++_shared");
        System.loadLibrary("sqliteX");
        System.loadLibrary("bplayer-jni");
    }

    /**
     * Guarded by this instance's lock; it is true only between a successful initialize and the
     * next stop.
     */
    private boolean initialized = false;
    private long nativeHandle;
    /**
     * initialize sets this to 1 and nativeHandle to 0, and stop passes both to dummyFunc.
     */
    private long nativeJNIHandle;

    BPlayerEngine() {
    }

    public long getJNIHandle() {
        return nativeJNIHandle;
    }

    public static BPlayerEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only when enabled is true and pdefcodec is false does the core get CodecChecker's library
     * path as option 21; every other combination sends null. Example: enabled true with pdefcodec
     * true sends null.
     */
    public void applyCodecPreference(boolean enabled) {
        if (enabled && !BSPMisc.getBoolPref(BPApplication.getAppContext(), "pdefcodec", true)) {
            getSetMiscOptions(21, 0, 0, CodecChecker.getLibPath());
        } else {
            getSetMiscOptions(21, 0, 0, null);
        }
    }

    @Override
    public int initialize() {
        synchronized (this) {
            // A second call while the core is running returns -1 and leaves the running core
            // untouched.
            if (initialized) {
                return -1;
            }

            nativeHandle = 0L;
            nativeJNIHandle = 1L;
            Context context = BPApplication.getAppContext();
            // The core receives the absolute path of the app's data.db database file.
            String dbPath = context.getDatabasePath("data.db").getPath();
            int result = initBPCore(dbPath, context);
            // A nonzero result from initBPCore is returned as is, and the codec option is not
            // applied.
            if (result != 0) {
                return result;
            }

            // Same choice as applyCodecPreference(true), made while the lock is held.
            if (!BSPMisc.getBoolPref(BPApplication.getAppContext(), "pdefcodec", true)) {
                getSetMiscOptions(21, 0, 0, CodecChecker.getLibPath());
            } else {
                getSetMiscOptions(21, 0, 0, null);
            }

            // Set last, so a failed start leaves the engine stopped and isInitialized false.
            initialized = true;
            return 0;
        }
    }

    /**
     * No-op unless started; after teardown initialize may start the core again.
     */
    @Override
    public void stop() {
        synchronized (this) {
            if (initialized) {
                // dummyFunc runs before deinitBPCore while the core is still up, and initialized
                // is cleared only after both calls.
                dummyFunc(nativeHandle, nativeJNIHandle);
                deinitBPCore();
                initialized = false;
            }
        }
    }

    @Override
    public boolean isInitialized() {
        synchronized (this) {
            return initialized;
        }
    }

    @Override
    public void setSurface(Surface surface, int width, int height, boolean vr) {
        synchronized (this) {
            // Calls made before initialize or after stop are dropped; the surface is not stored on
            // the Java side.
            if (initialized) {
                setJNISurface(surface, width, height, vr);
            }
        }
    }

    /**
     * Passes a full unit rectangle (0..1 on both axes) and an empty Rect, with width and height as the
     * last two arguments.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        RectF rectf = new RectF();
        Rect rect = new Rect();
        rectf.left = 0;
        rectf.right = 1;
        rectf.top = 0;
        rectf.bottom = 1;

        // This call neither takes the lock nor checks initialized, unlike setSurface.
        setPositionSize(rectf, rect, true, width, height);
    }

    public SharedPreferences getPreferences() {
        // Reads the default shared preferences of the application context, the same store that
        // androidx preference screens write.
        return PreferenceManager.getDefaultSharedPreferences(BPApplication.getAppContext().getApplicationContext());
    }


    /**
     * Forwards on the caller's thread without taking the instance lock.
     */
    public void jniOnMessage(int message, int param) {
        fireStateChanged(message, param);
    }

    public void jniOnMessage2(int time, int state, long extra) {
        fireTimeChanged(time, state, extra);
    }

    /**
     * Every integer option goes through here with text set to null; option 21 is the only place
     * where a string is passed.
     */
    private int setMiscOption(int option, int value, int extra) {
        return getSetMiscOptions(option, value, extra, null);
    }

    @Override
    public int getMetadataInt(long metadata, int key) {
        return mdFindInt32(metadata, key);
    }

    @Override
    public long getMetadataLong(long metadata, int key) {
        return mdFindInt64(metadata, key);
    }

    /**
     * mdFree is the last call allowed on a metadata handle.
     */
    @Override
    public void freeMetadata(long metadata) {
        // Frees the native metadata block; the handle must not be passed to getMetadataInt or
        // getMetadataLong afterwards.
        mdFree(metadata);
    }

    @Override
    public void setVolume(int value) {
        setMiscOption(1, value, 0);
    }

    @Override
    public boolean isSeekable() {
        // Media state 0 means not seekable; isMediaPaused further needs state 2.
        return getMediaState() != 0;
    }

    @Override
    public boolean isMediaPaused() {
        return getMediaState() == 2;
    }

    @Override
    public boolean isPaused() {
        // Reads option 2 and counts only a result of exactly 1 as paused, whereas isMediaPaused
        // reads the media state instead.
        return setMiscOption(2, 0, 0) == 1;
    }

    @Override
    public int getEngineFlags() {
        return setMiscOption(3, 0, 0);
    }

    @Override
    public void setAudioDelay(int delay) {
        setMiscOption(4, delay, 0);
    }

    @Override
    public int getAudioDelay() {
        return setMiscOption(13, 0, 0);
    }

    @Override
    public void setSpeed(double speed) {
        // Double-valued options use the D variant, and its return value is dropped.
        getSetMiscOptionsD(5, speed);
    }

    @Override
    public void setAspectRatio(double ratio) {
        getSetMiscOptionsD(7, ratio);
    }

    @Override
    public void setKeepAspect(boolean keep) {
        // Booleans are sent as 1.0 or 0.0 on the double path; setOriginalSize does the same with
        // option 23.
        getSetMiscOptionsD(22, keep ? 1 : 0);
    }

    @Override
    public int changeZoom(int mode, int delta) {
        // Returns the core's result for option 17, with mode as the value and delta as the extra
        // argument.
        return setMiscOption(17, mode, delta);
    }

    @Override
    public void applyEffect(ImageEffect effect, int value) {
        // Each of the four effects maps to a code from 25 to 28 and is sent under option 29 with
        // extra 0. Any other effect sends code 0.
        int code = 0;

        switch (effect) {
            case FX_FLIP_H:
                code = 28;
                break;
            case FX_FLIP_V:
                code = 27;
                break;
            case FX_ROTATE_90CCW:
                code = 25;
                break;
            case FX_ROTATE_90CW:
                code = 26;
                break;
            default:
                break;
        }

        setMiscOption(29, code, 0);
    }

    @Override
    public boolean isEffectSupported(ImageEffect effect) {
        int code = 0;

        switch (effect) {
            case FX_FLIP_H:
                code = 28;
                break;
            case FX_FLIP_V:
                code = 27;
                break;
            case FX_ROTATE_90CCW:
                code = 25;
                break;
            case FX_ROTATE_90CW:
                code = 26;
                break;
            default:
                break;
        }

        // Uses the same mapping as applyEffect but sends extra 1 instead of 0, and treats any
        // nonzero reply as supported. Example: FX_FLIP_V sends code 27 with extra 1.
        return setMiscOption(29, code, 1) != 0;
    }

    public void stopPlayback2() {
        setMiscOption(30, 0, 0);
    }

    @Override
    public void setOriginalSize(boolean on) {
        getSetMiscOptionsD(23, on ? 1 : 0);
    }

    @Override
    public boolean setFillMode(int mode) {
        // Only a positive result counts as success; a result of 0 or a negative value gives false.
        return setMiscOption(18, mode, 0) > 0;
    }

    @Override
    public void redrawFrame() {
        setMiscOption(24, 0, 0);
    }

    @Override
    public int getCurrentChapter() {
        // Index -3 reads the chapter on the same option that setChapter uses to set one.
        return setMiscOption(8, -3, 0);
    }

    @Override
    public void setChapter(int index) {
        setMiscOption(8, index, 0);
    }

    @Override
    public void setRepeatMode(int mode) {
        // The mode is passed unchanged as option 9's value; the range is checked only by the core.
        setMiscOption(9, mode, 0);
    }

    @Override
    public void setShuffle(boolean shuffle) {
        setMiscOption(10, shuffle ? 1 : 0, 0);
    }

    @Override
    public boolean getShuffle() {
        // Index -1 reads option 10, which setShuffle writes, and compares the result with 1.
        return setMiscOption(10, -1, 0) == 1;
    }

    @Override
    public void setABRepeat(int start, int end) {
        // Start and end go as the value and extra of option 11.
        setMiscOption(11, start, end);
    }

    @Override
    public void selectStream(int type, int index) {
        setMiscOption(12, type, index);
    }

    @Override
    public int loadExternalStream(String path) {
        // Loads the external stream with type 1.
        return mediaLoadExtStream(1, path);
    }

    @Override
    public void playNext() {
        // Next and previous are media states 5 and 6, sent through setMediaState.
        setMediaState(5);
    }

    @Override
    public void playPrevious() {
        setMediaState(6);
    }

    @Override
    public int getSubtitleCount() {
        return setMiscOption(14, 0, 0);
    }

    @Override
    public void setSubtitleEnabled(int index, boolean enabled) {
        // The enabled flag is sent as 1 or 0 in the extra argument, with the subtitle index as the
        // value.
        setMiscOption(15, index, enabled ? 1 : 0);
    }

    @Override
    public void setSubtitleFormatting(int on) {
        setMiscOption(16, on, 0);
    }

    @Override
    public int loadSubtitle(String path) {
        return mediaLoadSubtitle(path);
    }

    @Override
    public int getEngineType() {
        return 1;
    }

    @Override
    public int getVideoWidth() {
        // Width comes from option 31, while height is read from stream info.
        return setMiscOption(31, 0, 0);
    }

    @Override
    public int getVideoHeight() {
        BPItemInfo info = createItemInfo();
        // Asks for type 1 at index -1; a negative result gives 0 instead of the height field.
        return getStreamInfo(1, -1, info) < 0 ? 0 : info.height;
    }

    @Override
    public void setAudioStream(int index) {
        // Audio is stream type 2 for selectStream, which sends it as option 12's value with the
        // index as extra.
        selectStream(2, index);
    }

    @Override
    public int openWithOptions(String url, Bundle options, int flags) {
        // The second argument is the g_gen_par2 long from options, narrowed to int. It is -1 when
        // options is null or the key is absent. Example: a stored 5L gives 5.
        return mediaOpenURL(url, options != null ? (int) options.getLong("g_gen_par2", -1) : -1, flags);
    }

    @Override
    public native void downloadOnlineSubs(int index);

    @Override
    public native int getMediaPosition();

    @Override
    public native int getMediaState();

    @Override
    public native int getNumStreams(int type);

    @Override
    public native int getOnlineSubtitleInfo(int index, BPSubtitleInfo info);

    @Override
    public native int getStreamInfo(int type, int index, BPItemInfo info);

    @Override
    public native int getSubtitle(int time, StringBuffer text);

    @Override
    public native int getSubtitleBmp(int time, Bitmap bitmap);

    @Override
    public native int getSubtitleInfo(int index, BPSubtitleInfo info);

    @Override
    public native int getMediaDuration();

    public native String getMediaInfo(String key);

    @Override
    public native String mediaGetCurrentTitle();

    @Override
    public native boolean procAmpOper(BPVideoPAI info, boolean set);

    @Override
    public native void setSubtitleEnc(String encoding);

    @Override
    public native void mediaClose(boolean release);

    @Override
    public native void setMediaPosition(int position);

    @Override
    public native void setMediaState(int state);

    @Override
    public native int searchOnlineSubtitles();

    public native void setMediaPosition2(int position);

    @Override
    public native boolean getCurrentImage(Bitmap bitmap);

    public native int registerCPCBack(boolean register, BPContentProviderCb callback);

    public native int mediaOpenURL(String url, int param, int flags);

    public native int mediaLoadExtStream(int type, String path);

    public native int getB2GoPlaylists(String path, BPB2GoStatus status);

    private native void dummyFunc(long handle, long jniHandle);

    private native int initBPCore(String dbPath, Context context);

    private native void deinitBPCore();

    private native void setPositionSize(RectF rectf, Rect rect, boolean relative, int width, int height);

    public static native int getCpuFamily();

    private native int getSetMiscOptions(int option, int value, int extra, String text);

    private native double getSetMiscOptionsD(int option, double value);

    public static native int varUtils(String text, int mode);

    private native int mdFindInt32(long metadata, int key);

    private native long mdFindInt64(long metadata, int key);

    private native void mdFree(long metadata);

    /**
     * setSurface passes width and height into the parameters named left and top.
     */
    private native void setJNISurface(Surface surface, int left, int top, boolean vr);

    private native int mediaLoadSubtitle(String path);

    public native boolean cpBrowseContent(int provider, int item, int start, int count);

    private native boolean mediaIsOpen();

    public native void mediaOpenPlayList(long playlistId, long itemId, int position, int flags);

    public native int startHServer(int port, boolean start);

    public native BPItemInfo[] getCPRootItems();
}
