/*
 * Defines the abstract contract a playback engine implements: transport control, position and
 * state, streams, local and online subtitles, surface and display settings, and image effects.
 * Small holder classes are filled in by calls such as getStreamInfo, getSubtitleInfo and
 * procAmpOper. The metadata accessors and freeMetadata come with do-nothing defaults returning
 * zero, so subclasses override them only if they support metadata. Engines report events through
 * the fire methods, which share one lock with listener registration.
 */
package com.nortalix.bsplayeran;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Surface;

import java.util.ArrayList;

public abstract class BPBaseEngine
{
    /**
     * Filled in by getStreamInfo; being an inner, non-static class, it can only be created with an
     * enclosing engine, which createItemInfo supplies.
     */
    public class BPItemInfo
    {
        public int type, id, sample_rate, channels, bit_rate;
        public int width, height, size, length;
        public String title, codec_name, fpath;
        public float fps, start, end;
        public String lang;
    }

    /**
     * Filled in by getSubtitleInfo and getOnlineSubtitleInfo; its fields are package-private, so
     * only code in this package can read them.
     */
    public class BPSubtitleInfo
    {
        int idx;
        int type;
        int rating;
        String name, lng;
    }

    public abstract void stop();
    public abstract void playPrevious();
    public abstract void playNext();
    public abstract void setSpeed(double speed);
    public abstract void setVolume(int vol);
    public abstract void setRepeatMode(int mode);
    public abstract void setAudioDelay(int ms);
    public abstract void setAudioStream(int streamType);
    public abstract void setOriginalSize(boolean on);
    public abstract void setShuffle(boolean shuffle);
    public abstract boolean setFillMode(int mode);
    public abstract boolean getShuffle();
    public abstract int	initialize();
    public abstract int	changeZoom (int mode, int delta);
    public abstract void setSurfaceSize(int width, int height);
    public abstract void setSubtitleEnc(String encoding_name);
    public abstract void setABRepeat(int start, int end);
    public abstract void selectStream(int type, int index);
    public abstract void setSubtitleEnabled    (int index, boolean enabled);
    public abstract boolean isSeekable();
    public abstract boolean isPaused();
    public abstract boolean isInitialized();
    public abstract boolean getCurrentImage(Bitmap bitmap);
    public abstract int getNumStreams(int stm_type);
    public abstract int getEngineType();
    public abstract boolean isMediaPaused();
    public abstract int getEngineFlags();
    public abstract int getAudioDelay();
    public abstract int getMediaDuration();
    public abstract int getMediaPosition();
    public abstract int getMediaState();
    public abstract int loadSubtitle(String path);
    public abstract int getSubtitle(int WWhich, StringBuffer timePx);
    public abstract int getSubtitleBmp(int which, Bitmap bitmap);
    public abstract int getCurrentChapter();
    public abstract void setChapter(int index);
    public abstract int getSubtitleCount();
    public abstract int getSubtitleInfo(int which, BPSubtitleInfo BSli);
    /**
     * Both metadata getters return 0 for any handle and key unless a subclass overrides them.
     */
    public  int getMetadataInt(long metadata, int key) { return 0; }
    public  long getMetadataLong(long metadata, int key) { return 0; }
    public abstract void mediaClose(boolean waitForVideoThread);
    public abstract void setMediaPosition(int position);
    public abstract void setMediaState(int playstate);
    public abstract int getVideoWidth();
    public abstract int getVideoHeight();
    public abstract String mediaGetCurrentTitle();
    public abstract int loadExternalStream(String path);
    public abstract int openWithOptions(String fileURI, Bundle options, int taskid);
    public abstract boolean procAmpOper(BPVideoPAI vpai, boolean ssmode);
    public abstract int getOnlineSubtitleInfo(int index, BPSubtitleInfo BSli);
    public abstract int searchOnlineSubtitles();
    public void freeMetadata(long metadata) { }
    public abstract void downloadOnlineSubs(int index);
    public abstract int	getStreamInfo(int msMode, int index, BPItemInfo BSii);
    public abstract void redrawFrame();
    public abstract void setKeepAspect(boolean keep);
    public abstract void setSubtitleFormatting(int on);

    public interface BPB2GoStatus { void onStatus(int state,  int info); }
    public abstract void setAspectRatio(double ratio);
    public abstract boolean isEffectSupported(ImageEffect effect_flags);
    public interface BPContentProviderCb { void onContentAvailable(int conhandle); void onContentProviderCb(int event, int msec, String jdata); }

    public abstract void setSurface(Surface surface, int surfX, int surfY, boolean issubs);
    public abstract void applyEffect(ImageEffect effect_flags, int param);
    public enum ImageEffect { FX_ROTATE_90CCW, FX_ROTATE_90CW, FX_FLIP_V, FX_FLIP_H }

    /**
     * Static, unlike the two info holders, so it can be created without an engine; it carries the
     * four picture values passed to procAmpOper.
     */
    public static class BPVideoPAI
    {
        int hue, bri, sat, con;
    }

    /**
     * The inner holders need an enclosing engine, so callers obtain them through these factories;
     * createVideoPAI builds the static holder the same way.
     */
    BPItemInfo createItemInfo(){ return new BPItemInfo(); }
    BPSubtitleInfo createSubtitleInfo(){ return new BPSubtitleInfo(); }
    BPVideoPAI createVideoPAI() { return new BPVideoPAI(); }

    // -- BPlayer Listener ------------------------------------------------------------------------------
    public interface EngineListener
    {
        public void onStreamChanged     (int mtype, int smode);
        public void onStreamTimeChanged (int mtype, int value, long timestamp_x);
        public void onTimeChanged       (int msec_time, int pbi, long positionBuffered);
        public void onStateChanged      (int state, int info);
    }

    /**
     * The list stays null until the first addListener, and every method below checks for null, so
     * events fired before any registration are dropped.
     */
    protected ArrayList<EngineListener> listeners = null;

    /**
     * This method is synchronized like the fire methods, so a listener cannot be added while the
     * list is being iterated; duplicates are not filtered, so a listener added twice receives each
     * event twice.
     */
    protected synchronized void addListener(EngineListener listener) {
        if ( listeners == null )
            listeners = new ArrayList<EngineListener>();
        listeners.add(listener);
    }

    /**
     * Removes one matching occurrence; a listener that was never added, or a list not yet created,
     * leaves nothing changed.
     */
    protected synchronized void removeListener(EngineListener listener)
    {
        if(listeners!=null)
            listeners.remove(listener);
    }

    /**
     * Listeners are called in registration order on the thread that fires the event, while the
     * engine's lock is held, so a slow listener delays other synchronized calls on this engine.
     */
    protected synchronized void fireStateChanged( int state, int info )
    {
        if ( listeners != null && listeners.size() >= 1 )
            for( EngineListener listener : listeners )
                listener.onStateChanged(state, info);
    }

    /**
     * The position, pbi and buffered position are passed through unchanged, under the same
     * ordering and locking as state events.
     */
    protected synchronized void fireTimeChanged( int msec_time, int pbi, long positionBufferedXbsp )
    {
        if ( listeners != null && listeners.size() >= 1 )
            for( EngineListener listener : listeners )
                listener.onTimeChanged(msec_time, pbi, positionBufferedXbsp);
    }

    /**
     * Uses the same delivery order and locking as fireStateChanged.
     */
    protected synchronized void fireStreamChanged( int mtype, int smode )
    {
        if ( listeners != null && listeners.size() >= 1 )
            for( EngineListener listener : listeners )
                listener.onStreamChanged(mtype, smode);
    }

    /**
     * Uses the same delivery order and locking as fireStateChanged.
     */
    protected synchronized void fireStreamTimeChanged(int mtype, int value, long timestamp_x)
    {
        if ( listeners != null && listeners.size() >= 1 )
            for( EngineListener listener : listeners )
                    listener.onStreamTimeChanged(mtype, value, timestamp_x);
    }
}
