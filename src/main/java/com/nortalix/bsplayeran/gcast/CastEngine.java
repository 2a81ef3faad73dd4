/*
 * Plays a media-library item on a Google Cast receiver by serving it over HTTP from this device.
 * openWithOptions looks the item up, builds Cast metadata and a content URL on port 8999, starts
 * the local server and asks the current session's RemoteMediaClient to load it. The load result,
 * progress ticks and status changes come back through the listener methods of this same object.
 * The remoteMediaClient field is set when openWithOptions reaches the load and cleared by
 * mediaClose; most controls and queries do nothing or return defaults while it is null.
 */
package com.nortalix.bsplayeran.gcast;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.nortalix.bsplayeran.BPApplication;
import com.nortalix.bsplayeran.BPBaseEngine;
import com.nortalix.bsplayeran.BPMediaLib;
import com.nortalix.bsplayeran.BPlayerEngine;
import com.nortalix.bsplayeran.BSPMisc;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

public class CastEngine extends BPBaseEngine implements RemoteMediaClient.Listener,
    RemoteMediaClient.ProgressListener, ResultCallback<RemoteMediaClient.MediaChannelResult> {
  /**
   * Null means no media is open; every method that touches it, except the listener callbacks,
   * checks for null first.
   */
  private RemoteMediaClient remoteMediaClient;

  /**
   * Walks the shared CastContext to its SessionManager and the current cast session, giving null
   * if any step is missing.
   */
  private CastSession getCastSession() {
    CastContext castContext =
            CastContext.getSharedInstance(BPApplication.getAppContext());
    SessionManager sessionManager = (castContext != null) ? castContext.getSessionManager() : null;
    return (sessionManager != null) ? sessionManager.getCurrentCastSession() : null;
  }

  @Override
  public boolean isInitialized() {
    // Reports initialized whenever a cast session exists, regardless of remote playback state.
    CastSession castSession = getCastSession();
    return (castSession != null);
  }

  /**
   * videoWidth and videoHeight come from the item's resolution in openWithOptions, duration from
   * the load result, and position from the progress listener.
   */
  private int videoWidth, videoHeight, duration, position;
  private String title;

  /**
   * Takes the item id from the "g_gen_par1" extra, or 0 without extras, and ignores opt_path and
   * stream. Returns -1 only when there is no cast session; a missing or empty cursor still returns
   * 0 with nothing loaded.
   */
  @Override
  public int openWithOptions(String opt_path, Bundle extrab, int stream) {
    long itemId = 0;
    if( extrab != null )
      itemId = extrab.getLong("g_gen_par1", 0);

    BPMediaLib mlib = new BPMediaLib(BPApplication.getAppContext());
    mlib.open();
    // Columns are read by position: 2 title, 4 artist, 5 album, 9 duration, 11 resolution, 13 and
    // 14 audio rates, 18 last position, 21 media type, 22 track, 23 art index, 24 version.
    Cursor c = mlib.queryItemViewById(itemId);
    if( c != null ){
      if( c.moveToFirst() ){
        String itemTitle = c.getString(2);
        String artist = c.getString(4);
        String album = c.getString(5);
        String version = c.getString(24);
        // This local duration hides the field of the same name, which is filled only in onResult.
        long duration = c.getLong(9);
        long lastPos = c.getLong(18);

        String mime_type = "video/*";
        if( version != null && !version.isEmpty() ) {
          String versions_table[] = version.split(":"), codec;
          if( versions_table.length == 4 ) {
            codec = versions_table[0];
            if( codec.equals("mp3") || codec.equals("mp2") )
              mime_type = "audio/mpeg";
            else if( codec.equals("matroska") )
              mime_type = "video/x-matroska";
            else if( codec.equals("avi") )
              mime_type = "video/avi";
            else if( codec.equals("mov") )
              mime_type = "video/mp4";
          }
        }

        // albumArtnum works out to artIndex / 10 and gOffset to artIndex % 10 for non-negative
        // values, so joining them gives back the decimal number; e.g. 123 >>> 1 is 61, 61 / 5 is
        // 12, 123 - 120 is 3, giving "123".
        long trackNo = c.getLong(22),
                mediaType = c.getLong(21),
                artIndex = c.getLong(23),
                albumArtnum = (artIndex >>> 1) / 5,
                gOffset = (artIndex-(albumArtnum*10));
        // The art URL points at this device's own server on port 8999 under /albumart/.
        String grpS = String.format("%d", albumArtnum),
                cacheArtPath = BSPMisc.getCachePath() + "/icache_" + (grpS+String.valueOf(gOffset)) + ".jpg",
                albumArtUrl = "http://" + BSPMisc.getLocalIpAddress(BPApplication.getAppContext()) + ":" + 8999 + "/albumart/" + (grpS+String.valueOf(gOffset)) + ".jpg";
        // Media type 2 selects the audio branch; every other value is handled as video.
        boolean isAudio = (mediaType == 2? true: false);
        long resolution = c.getLong(11);
        String artistOrRes = null;
        // Width sits in the upper 32 bits and height is taken from the low 16 bits; e.g. (1920 <<
        // 32) | 1080 gives "1920x1080". Without a resolution, column 14 gives "44100Hz" and column
        // 13 adds the rate in thousands, so 320000 becomes " / 320kbit/s".
        if( resolution != 0 ) {
          videoWidth = (int) (resolution >> 32);
          videoHeight = (int) (resolution & 0xFFFF);
          artistOrRes = videoWidth + "x" + videoHeight;
        } else {
          resolution = c.getLong(14);
          if( resolution != 0 ) {
            artistOrRes = String.valueOf(resolution) + "Hz";
            resolution = c.getLong(13);
            if( resolution != 0 ) {
              artistOrRes += " / " + resolution/1000 + "kbit/s";
            }
          }
        }

        // In the Cast SDK, type 3 is a music track and type 1 a movie.
        MediaMetadata mediaMetadata = new MediaMetadata(isAudio ? 3: 1);
        if( itemTitle != null && !itemTitle.isEmpty() )
          mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", itemTitle);
        if( isAudio && artist != null && !artist.isEmpty() )
          mediaMetadata.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", artist);
        if( isAudio && album != null && !album.isEmpty() )
          mediaMetadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", album);
        if( isAudio && trackNo != 0 )
          mediaMetadata.putInt("com.google.android.gms.cast.metadata.TRACK_NUMBER", (int) trackNo);
        // The subtitle can be null when the item has neither a resolution nor a sample rate.
        if( !isAudio )
          mediaMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", artistOrRes);
        mediaMetadata.addImage(new WebImage(Uri.parse(albumArtUrl)));

        CastSession castSession = getCastSession();
        // Returns -1 when no cast session exists.
        if( castSession == null ) {
          // Cursor and library are closed here because this early return skips the closes below.
          c.close();
          mlib.close();
          return -1;
        }

        // The server must run before the load so that the receiver can fetch the content;
        // mediaClose calls this again with false.
        BPlayerEngine.getInstance().startHServer(8999, true);

        // The URL always ends in ".mkv", whatever MIME type was chosen above.
        String contentUrl = "http://" + BSPMisc.getLocalIpAddress(BPApplication.getAppContext()) + ":" + 8999 + "/content/" + itemId + ".mkv";
        MediaInfo mediaInfo = new MediaInfo.Builder(contentUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime_type)
                .setMetadata(mediaMetadata)
                .setStreamDuration(duration)
                .build();
        // Listeners are added before the load so that early status and progress updates reach this
        // object; progress comes every 1000 ms.
        this.remoteMediaClient = castSession.getRemoteMediaClient();
        this.remoteMediaClient.addListener(this);
        this.remoteMediaClient.addProgressListener(this, 1000);
        // Code 200 is sent before loading; onResult later sends 202 on failure, or 205, 201 and
        // 100 on success.
        fireStreamTimeChanged(2, 200, 0);
        // Autoplay is on, and playback starts at the stored last position; the result goes to this
        // object's onResult.
        this.remoteMediaClient.load(mediaInfo, true, lastPos).setResultCallback(this);
      }
      c.close();
    }
    mlib.close();
    return 0;
  }

  /**
   * Transport, stream and picture operations from here on have empty bodies or fixed results for
   * this engine.
   */
  @Override
  public void stop() {
  }

  @Override
  public void playNext() {
  }

  @Override
  public void playPrevious() {
  }

  @Override
  public void setAudioStream(int streamType) {
  }

  @Override
  public void redrawFrame() {
  }

  @Override
  public void mediaClose(boolean wait){
    // Stops remote playback, unregisters both listeners, then stops the local server. Does nothing
    // if no media was opened.
    if( remoteMediaClient == null )
      return;
    remoteMediaClient.stop();
    remoteMediaClient.removeProgressListener(this);
    remoteMediaClient.removeListener(this);
    remoteMediaClient = null;

    BPlayerEngine.getInstance().startHServer(8999, false);
  }

  public void flush() {
  }

  public void reset() {
  }

  @Override
  public int initialize() {
    return 0;
  }

  @Override
  public int getMediaState() {
    // Maps Cast player states: playing (2) and buffering (4) give 1, paused (3) gives 2, idle (1)
    // gives 3; unknown, loading or no status give 0.
    if (remoteMediaClient == null || remoteMediaClient.getMediaStatus() == null)
      return 0;
    else switch(remoteMediaClient.getMediaStatus().getPlayerState()){
      case 2:
      case 4:
        return 1;
      case 3:
        return 2;
      case 1:
        return 3;
      default:
        return 0;
    }
  }

  @Override
  public void setMediaState(int newState){
    if( remoteMediaClient == null || !isSeekable() )
      return;
    // Only state 2 acts, as a play/pause toggle, and only while the receiver has a media session.
    if( newState == 2 ) {
      // Captured as final so that both result callbacks see the state from before the toggle, not
      // the state after it.
      final boolean wasPaused = isMediaPaused();
      // Plays when paused, pauses otherwise; either way, on success the same notice is fired,
      // with code 100 when it was paused or 101 otherwise.
      if (wasPaused)
        remoteMediaClient.play().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
          @Override
          public void onResult(RemoteMediaClient.MediaChannelResult rv) {
            Status status = rv.getStatus();
            if (status != null && status.isSuccess()) fireStreamTimeChanged(1, wasPaused ? 100 : 101, 0);
          }
      });
      else
        remoteMediaClient.pause().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
          @Override
          public void onResult(RemoteMediaClient.MediaChannelResult rv) {
            Status status = rv.getStatus();
            if (status != null && status.isSuccess()) fireStreamTimeChanged(1, wasPaused ? 100 : 101, 0);
          }
        });
    }
  }

  @Override
  public void setSurface(Surface surface, int surfType, int rotation, boolean stretch) {
  }

  @Override
  public void setShuffle(boolean shuffle) {
  }

  @Override
  public void setVolume(int newVolume) {
  }

  @Override
  public void setOriginalSize(boolean on) {
  }

  @Override
  public void applyEffect(ImageEffect effect, int value) {
  }

  @Override
  public String mediaGetCurrentTitle() {
    // Null until a load succeeds; after that it is "/" or the title from the Cast metadata.
    return title;
  }

  @Override
  public int getAudioDelay() {
    return 0;
  }

  @Override
  public int getVideoWidth() {
    return 0;
  }

  @Override
  public int getVideoHeight() {
    return 0;
  }

  @Override
  public boolean procAmpOper(BPVideoPAI vPAI, boolean _set) {
    return false;
  }

  @Override
  public int loadSubtitle(String path) {
    return 0;
  }

  @Override
  public void setAspectRatio(double ratio) {
  }

  @Override
  public void setSpeed(double speed) {
  }

  @Override
  public void setAudioDelay(int delayms) {
  }

  @Override
  public void setABRepeat(int start, int end) {
  }

  @Override
  public void setChapter(int index) {
  }

  @Override
  public void setSubtitleFormatting(int on) {
  }

  @Override
  public void setRepeatMode(int mode) {
  }

  @Override
  public void selectStream(int type, int index) {
  }

  @Override
  public boolean isSeekable() {
    // True only while the remote client reports an active media session.
    if( remoteMediaClient == null )
      return false;
    else
      return remoteMediaClient.hasMediaSession();
  }

  @Override
  public boolean isMediaPaused(){
    if( remoteMediaClient == null )
      return false;
    else
      return remoteMediaClient.isPaused();
  }

  @Override
  public boolean isPaused(){
    return false;
  }

  @Override
  public boolean getShuffle(){
    return false;
  }

  @Override
  public void setKeepAspect(boolean keep){
  }

  @Override
  public int getMediaPosition(){
    // Last position reported by onProgressUpdated, in milliseconds; it is not reset when media
    // closes.
    return position;
  }

  @Override
  public void setMediaPosition(int pos){
    // Seeks to pos milliseconds; the call's result is not checked.
    if( remoteMediaClient != null )
      remoteMediaClient.seek(pos);
  }

  @Override
  public int getMediaDuration(){
    // Narrows the remote stream duration in milliseconds to int, or gives 0 with no media open.
    return (remoteMediaClient != null? (int) remoteMediaClient.getStreamDuration(): 0);
  }

  @Override
  public int getSubtitleCount(){
    return 0;
  }

  @Override
  public int getNumStreams(int streamType){
    return 0;
  }

  @Override
  public int getEngineFlags(){
    return 0;
  }

  @Override
  public int getCurrentChapter(){
    return 0;
  }

  @Override
  public void setSurfaceSize(int width, int height){
  }

  @Override
  public int changeZoom(int mode, int delta){
    return 0;
  }

  @Override
  public boolean setFillMode(int mode){
    return false;
  }

  @Override
  public void setSubtitleEnabled(int index, boolean enable){
  }

  @Override
  public int getStreamInfo(int type, int index, BPItemInfo stream_info){
    // Type 1 fills in the size stored by openWithOptions; an item without a resolution keeps
    // whatever an earlier open left, or 0. Every other type gives -1 and leaves stream_info as it
    // was.
    if( type == 1 ){
      stream_info.width = videoWidth;
      stream_info.height = videoHeight;
      return 0;
    }
    return -1;
  }

  @Override
  public int getSubtitle(int index, StringBuffer dest_subs_sb){
    return 0;
  }

  @Override
  public int getSubtitleBmp(int index, Bitmap subs_bmp){
    return 0;
  }

  @Override
  public int getSubtitleInfo(int index, BPSubtitleInfo si){
    return 0;
  }

  @Override
  public int getEngineType(){
    // Engine type 2 is the cast engine; the local engine is type 1.
    return 2;
  }

  @Override
  public boolean getCurrentImage(Bitmap bmp){
    return false;
  }

  @Override
  public int loadExternalStream(String path) {
    return 0;
  }

  @Override
  public void setSubtitleEnc(String encoding){
  }

  public void applyAudioSettings(){
  }

  @Override
  public boolean isEffectSupported(ImageEffect ie){
    return false;
  }

  @Override
  public int searchOnlineSubtitles(){
    return 0;
  }

  @Override
  public int getOnlineSubtitleInfo(int index, BPSubtitleInfo si){
    return 0;
  }

  @Override
  public void downloadOnlineSubs(int index){
  }

  @Override
  public void onProgressUpdated(long pos, long duration){
    // Only the position is kept; the duration passed here is not used.
    position = (int) pos;
  }

  @Override
  public void onResult(RemoteMediaClient.MediaChannelResult rv) {
    Status status = rv.getStatus();
    // A failed load stops the receiver and sends code 202, leaving title and duration as they
    // were.
    if (status == null || !status.isSuccess()) {
      remoteMediaClient.stop();
      fireStreamTimeChanged(2, 202, 0);
      return;
    }
    title = "/";
    MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
    if( mediaInfo != null ){
      // Narrows the remote stream duration to int milliseconds.
      duration = (int) mediaInfo.getStreamDuration();
      MediaMetadata mmd = mediaInfo.getMetadata();
      if( mmd != null ){
        title = mmd.getString("com.google.android.gms.cast.metadata.TITLE");
      }
    }
    // On success it sends 205, then 201, then 100 in that order, after title and duration are
    // already set.
    fireStreamChanged(2, 205);
    fireStreamTimeChanged(2, 201, 0);
    fireStreamTimeChanged(1, 100, 0);
  }

  @Override
  public void onStatusUpdated() {
    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
    if (mediaStatus == null) {
      return;
    }
    int playerState = mediaStatus.getPlayerState();
    Log.i("BPCastEngine", "state: " + playerState);
    if (playerState == 1) {
      Log.i("BPCastEngine", "idle reason: " + mediaStatus.getIdleReason());
    }
  }

  /**
   * The other RemoteMediaClient callbacks are not acted on.
   */
  @Override
  public void onMetadataUpdated() {
  }

  @Override
  public void onQueueStatusUpdated() {
  }

  @Override
  public void onPreloadStatusUpdated() {
  }

  @Override
  public void onSendingRemoteMediaRequest() {
  }

  @Override
  public void onAdBreakStatusUpdated() {
  }

}
