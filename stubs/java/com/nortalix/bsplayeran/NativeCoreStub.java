/*
 * Stand-in for the player core inside libbplayer-jni.so, which is not part of the sources. The
 * JNI bridge stubs/native/bplayer-jni.c forwards every native method of BPlayerEngine and
 * BPWOnFrameAvailableListener to the static method of the same name here, the calling object
 * first. Nothing is decoded or drawn; the core follows these plain rules:
 *
 * - Duration: a local file plays for as long as its bytes last at 128 kbit/s (16 bytes per
 *   millisecond), and at least 60 seconds. Anything that is not a local file (http, smb,
 *   content URLs) lasts 60 seconds.
 * - Position advances with SystemClock.uptimeMillis() (times the speed, option 5) while playing,
 *   so Robolectric's clock moves it. At the end the next play-queue entry opens; without one the
 *   core stops with event (1,103). An A-B repeat (option 11) jumps back from B to A.
 * - Streams: an audio file (by extension, NativeMediaLibStub.mediaType) has one audio stream;
 *   anything else has one 1280x720 25 fps video stream and one audio stream. External audio
 *   files (mediaLoadExtStream) add audio streams, external .srt files (mediaLoadSubtitle) add
 *   text subtitles. There are no chapters.
 * - Events, sent on the calling thread through BPlayerEngine.jniOnMessage2 (and jniOnMessage for
 *   205): open (2,200), then (2,202) if a local file is missing, else jniOnMessage(2,205) for
 *   video, (2,201) with a metadata handle and (1,100), since the core plays by itself; play
 *   (1,100), pause (1,101), stop (1,3), close (2,203); a subtitle added (2,204) and selected
 *   (64,4004); an online subtitle search finds nothing (64,4002).
 * - Options keep what is set, so a read returns it.
 * - Metadata handles hold key 12 (items.id) and 27 (play_queue.id, 0 when opened by URL); any
 *   other key and handle 0 read 0.
 * - Opening makes sure the URL has an items row and counts the play; closing stores the
 *   position (NativeMediaLibStub).
 * The app calls the core from its main thread, so there are no locks.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeCoreStub {
    static final int VIDEO_WIDTH = 1280, VIDEO_HEIGHT = 720, FPS = 25, BIT_RATE = 128000, CHANNELS = 2;
    private static final int MIN_DURATION_MS = 60000, BYTES_PER_MS = 16;
    private static final int CLOSED = 0, PLAYING = 1, PAUSED = 2, STOPPED = 3;
    private static final Pattern SRT_TIME = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    private static int state = CLOSED;
    private static String url, title;
    private static boolean video;
    private static long itemId, pqId;
    private static int duration;
    /** Position at baseTime; while playing it grows from there. */
    private static long basePosition, baseTime;
    private static int audioStream = 1;
    private static final ArrayList<String> extAudio = new ArrayList<>();
    private static final ArrayList<String> subtitles = new ArrayList<>();
    /** Selected subtitle, 1-based; 0 is none. */
    private static int subtitle;
    private static final ArrayList<int[]> cueTimes = new ArrayList<>();
    private static final ArrayList<String> cueTexts = new ArrayList<>();
    private static String subtitleCharset;
    private static String codecConfig;
    /** hue, bri, sat, con */
    private static final int[] procAmp = {0, 0, 100, 100};
    /** option -> {val, extra} as last set */
    private static final HashMap<Integer, int[]> options = new HashMap<>();
    private static final HashMap<Integer, Double> optionsD = new HashMap<>();
    private static long lastMd;
    /**
     * Both the playback screen and the service read a handle after the other may have freed it,
     * so mdFree keeps it and only the 16 newest handles are held.
     */
    private static final Map<Long, long[]> metadata = new LinkedHashMap<Long, long[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, long[]> eldest) {
            return size() > 16;
        }
    };

    private NativeCoreStub() {
    }

    static int durationOf(File file) {
        return file == null ? MIN_DURATION_MS : (int) Math.max(MIN_DURATION_MS, file.length() / BYTES_PER_MS);
    }

    static int sampleRate(boolean hasVideo) {
        return hasVideo ? 48000 : 44100;
    }

    // ---- lifecycle and surface ----

    /** Creates data.db from the schema that ships in the assets. */
    static int initBPCore(BPlayerEngine engine, String dbPath, Context context) {
        new File(dbPath).getParentFile().mkdirs();
        String schema;
        try (InputStream in = context.getAssets().open("schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return -1;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        try {
            for (String sql : schema.replaceAll("(?m)^\\s*--.*$", "").split(";"))
                if (!sql.trim().isEmpty())
                    db.execSQL(sql);
        } finally {
            db.close();
        }
        return 0;
    }

    static void deinitBPCore(BPlayerEngine engine) {
        close(engine);
    }

    static void dummyFunc(BPlayerEngine engine, long handle, long jniHandle) {
    }

    static void setJNISurface(BPlayerEngine engine, Surface surface, int w, int h, boolean attach) {
    }

    static void setPositionSize(BPlayerEngine engine, RectF unit, Rect rect, boolean rel, int w, int h) {
    }

    static void onFrameAvailable(BPWOnFrameAvailableListener listener, SurfaceTexture texture) {
    }

    static int getCpuFamily() {
        String arch = System.getProperty("os.arch");
        if (arch.equals("aarch64") || arch.equals("arm64"))
            return 4;
        if (arch.equals("x86_64") || arch.equals("amd64"))
            return 5;
        return arch.startsWith("arm") ? 1 : 2;
    }

    /** Mode 0 accepts a codec library that is an ELF file. */
    static int varUtils(String path, int mode) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] magic = new byte[4];
            return mode == 0 && in.read(magic) == 4 && magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L'
                    && magic[3] == 'F' ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    // ---- open, close and state ----

    static int mediaOpenURL(BPlayerEngine engine, String mediaUrl, int param, int flags) {
        return open(engine, mediaUrl, 0);
    }

    static void mediaOpenPlayList(BPlayerEngine engine, long queueId, long item, int fpmod, int flags) {
        for (QueueEntry entry : readQueue())
            if (entry.pqId == queueId) {
                open(engine, entry.url, entry.pqId);
                return;
            }
        close(engine);
        engine.jniOnMessage2(2, 200, 0);
        engine.jniOnMessage2(2, 202, 0);
    }

    private static int open(BPlayerEngine engine, String mediaUrl, long queueId) {
        close(engine);
        engine.jniOnMessage2(2, 200, 0);
        File file = NativeMediaLibStub.localFile(mediaUrl);
        if (file != null && !file.isFile()) {
            engine.jniOnMessage2(2, 202, 0);
            return -1;
        }
        url = mediaUrl;
        pqId = queueId;
        title = file != null ? file.getName() : Uri.parse(mediaUrl).getLastPathSegment();
        if (title == null)
            title = mediaUrl;
        video = NativeMediaLibStub.mediaType(mediaUrl) != 2;
        duration = durationOf(file);
        audioStream = 1;
        itemId = NativeMediaLibStub.itemOpened(mediaUrl);
        rebase(0);
        state = PLAYING;
        if (video)
            engine.jniOnMessage(2, 205);
        metadata.put(++lastMd, new long[]{itemId, pqId});
        engine.jniOnMessage2(2, 201, lastMd);
        engine.jniOnMessage2(1, 100, 0);
        return 0;
    }

    static void mediaClose(BPlayerEngine engine, boolean wait) {
        close(engine);
    }

    private static void close(BPlayerEngine engine) {
        if (state == CLOSED)
            return;
        NativeMediaLibStub.itemClosed(itemId, position());
        state = CLOSED;
        extAudio.clear();
        subtitles.clear();
        subtitle = 0;
        engine.jniOnMessage2(2, 203, 0);
    }

    static boolean mediaIsOpen(BPlayerEngine engine) {
        return state != CLOSED;
    }

    /** 1 play, 2 toggle, 3 pause, 4 stop, 5 next, 6 previous. */
    static void setMediaState(BPlayerEngine engine, int newState) {
        if (state == CLOSED)
            return;
        if (newState == 1 || newState == 2 && state != PLAYING) {
            if (state != PLAYING) {
                rebase(position());
                state = PLAYING;
                engine.jniOnMessage2(1, 100, 0);
            }
        } else if (newState == 2 || newState == 3) {
            if (state == PLAYING) {
                rebase(position());
                state = PAUSED;
                engine.jniOnMessage2(1, 101, 0);
            }
        } else if (newState == 4) {
            if (state != STOPPED) {
                rebase(0);
                state = STOPPED;
                engine.jniOnMessage2(1, 3, 0);
            }
        } else if (newState == 5 || newState == 6) {
            step(engine, newState == 5 ? 1 : -1);
        }
    }

    static int getMediaState(BPlayerEngine engine) {
        return state;
    }

    static void setMediaPosition(BPlayerEngine engine, int ms) {
        if (state != CLOSED)
            rebase(Math.max(0, Math.min(ms, duration)));
    }

    static void setMediaPosition2(BPlayerEngine engine, int ms) {
        setMediaPosition(engine, ms);
    }

    static int getMediaPosition(BPlayerEngine engine) {
        int pos = position();
        int[] ab = options.get(11);
        if (state == PLAYING && ab != null && ab[0] >= 0 && ab[1] > ab[0] && pos >= ab[1]) {
            rebase(ab[0]);
            pos = ab[0];
        }
        if (state == PLAYING && pos >= duration && !step(engine, 1)) {
            rebase(0);
            state = STOPPED;
            engine.jniOnMessage2(1, 103, 0);
        }
        return position();
    }

    static int getMediaDuration(BPlayerEngine engine) {
        return state == CLOSED ? 0 : duration;
    }

    private static int position() {
        long pos = basePosition;
        if (state == PLAYING)
            pos += (long) ((SystemClock.uptimeMillis() - baseTime) * optionsD.getOrDefault(5, 1.0));
        return state == CLOSED ? 0 : (int) Math.min(pos, duration);
    }

    private static void rebase(long pos) {
        basePosition = pos;
        baseTime = SystemClock.uptimeMillis();
    }

    /** Opens the play-queue entry dir places after (1) or before (-1) the current one. */
    private static boolean step(BPlayerEngine engine, int dir) {
        ArrayList<QueueEntry> queue = readQueue();
        for (int i = 0; i < queue.size(); i++) {
            QueueEntry entry = queue.get(i);
            if (pqId > 0 ? entry.pqId == pqId : entry.itemId == itemId) {
                if (i + dir < 0 || i + dir >= queue.size())
                    return false;
                open(engine, queue.get(i + dir).url, queue.get(i + dir).pqId);
                return true;
            }
        }
        return false;
    }

    private static final class QueueEntry {
        long pqId, itemId;
        String url;
    }

    private static ArrayList<QueueEntry> readQueue() {
        ArrayList<QueueEntry> queue = new ArrayList<>();
        BPMediaLib lib = new BPMediaLib(BPApplication.getAppContext()).open();
        try (Cursor c = lib.queryPlayQueue(null)) {
            while (c.moveToNext()) {
                QueueEntry entry = new QueueEntry();
                entry.itemId = c.getLong(0);
                entry.url = c.getString(1);
                entry.pqId = c.getLong(25);
                queue.add(entry);
            }
        } finally {
            lib.close();
        }
        return queue;
    }

    // ---- streams, subtitles and picture ----

    /** 1 video, 2 audio, 4 chapters. */
    static int getNumStreams(BPlayerEngine engine, int type) {
        if (state == CLOSED)
            return 0;
        return type == 1 ? (video ? 1 : 0) : type == 2 ? 1 + extAudio.size() : 0;
    }

    /** idx is 1-based, -1 the current stream; returns 1 for the current stream, 0 for another. */
    static int getStreamInfo(BPlayerEngine engine, int type, int idx, BPBaseEngine.BPItemInfo info) {
        int current = type == 2 ? audioStream : 1;
        int n = idx < 0 ? current : idx;
        if (n < 1 || n > getNumStreams(engine, type))
            return -1;
        info.type = type;
        info.id = n;
        info.length = duration;
        info.title = null;
        info.lang = null;
        info.fpath = type == 2 && n > 1 ? extAudio.get(n - 2) : null;
        info.codec_name = type == 1 ? "h264" : "aac";
        info.width = type == 1 ? VIDEO_WIDTH : 0;
        info.height = type == 1 ? VIDEO_HEIGHT : 0;
        info.fps = type == 1 ? FPS : 0;
        info.sample_rate = type == 2 ? sampleRate(video) : 0;
        info.channels = type == 2 ? CHANNELS : 0;
        info.bit_rate = type == 2 ? BIT_RATE : 0;
        return n == current ? 1 : 0;
    }

    /** type 1 adds an external audio file; returns its index among the added files. */
    static int mediaLoadExtStream(BPlayerEngine engine, int type, String path) {
        if (state == CLOSED || type != 1 || !new File(path).isFile())
            return -1;
        extAudio.add(path);
        return extAudio.size() - 1;
    }

    static int mediaLoadSubtitle(BPlayerEngine engine, String path) {
        if (state == CLOSED || !new File(path).isFile())
            return -1;
        subtitles.add(path);
        engine.jniOnMessage2(2, 204, 0);
        selectSubtitle(engine, subtitles.size());
        return 0;
    }

    private static void selectSubtitle(BPlayerEngine engine, int n) {
        subtitle = n >= 1 && n <= subtitles.size() ? n : 0;
        cueTimes.clear();
        cueTexts.clear();
        if (subtitle == 0)
            return;
        try {
            Charset cs = subtitleCharset != null ? Charset.forName(subtitleCharset) : StandardCharsets.UTF_8;
            String text = new String(Files.readAllBytes(new File(subtitles.get(n - 1)).toPath()), cs);
            for (String block : text.replace("\r", "").split("\n\\s*\n")) {
                Matcher m = SRT_TIME.matcher(block);
                if (m.find()) {
                    cueTimes.add(new int[]{srtMs(m, 1), srtMs(m, 5)});
                    cueTexts.add(block.substring(m.end()).trim());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // an unreadable file or charset shows no text
        }
        engine.jniOnMessage2(64, 4004, 0);
    }

    private static int srtMs(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    /** idx is 0-based, -1 the selected subtitle. */
    static int getSubtitleInfo(BPlayerEngine engine, int idx, BPBaseEngine.BPSubtitleInfo info) {
        int n = idx < 0 ? subtitle : idx + 1;
        if (n < 1 || n > subtitles.size())
            return -1;
        info.idx = n;
        info.type = 257;
        info.rating = 0;
        info.name = new File(subtitles.get(n - 1)).getName();
        info.lng = null;
        return 0;
    }

    /** 1 shows the text put in out, 0 clears. */
    static int getSubtitle(BPlayerEngine engine, int timeMs, StringBuffer out) {
        for (int i = 0; i < cueTimes.size(); i++)
            if (timeMs >= cueTimes.get(i)[0] && timeMs < cueTimes.get(i)[1]) {
                out.append(cueTexts.get(i));
                return 1;
            }
        return 0;
    }

    static int getSubtitleBmp(BPlayerEngine engine, int timeMs, Bitmap bitmap) {
        return 0;
    }

    static void setSubtitleEnc(BPlayerEngine engine, String charset) {
        subtitleCharset = charset;
    }

    static int searchOnlineSubtitles(BPlayerEngine engine) {
        engine.jniOnMessage2(64, 4002, 0);
        return 0;
    }

    /** idx -1 with no info gives the count of results, which is 0. */
    static int getOnlineSubtitleInfo(BPlayerEngine engine, int idx, BPBaseEngine.BPSubtitleInfo info) {
        return idx == -1 && info == null ? 0 : -1;
    }

    static void downloadOnlineSubs(BPlayerEngine engine, int idx) {
    }

    static boolean getCurrentImage(BPlayerEngine engine, Bitmap bitmap) {
        if (state == CLOSED || !video)
            return false;
        bitmap.eraseColor(Color.BLACK);
        return true;
    }

    /** get true reads the stored values into pai, false stores pai's. */
    static boolean procAmpOper(BPlayerEngine engine, BPBaseEngine.BPVideoPAI pai, boolean get) {
        if (get) {
            pai.hue = procAmp[0];
            pai.bri = procAmp[1];
            pai.sat = procAmp[2];
            pai.con = procAmp[3];
        } else {
            procAmp[0] = pai.hue;
            procAmp[1] = pai.bri;
            procAmp[2] = pai.sat;
            procAmp[3] = pai.con;
        }
        return true;
    }

    static String mediaGetCurrentTitle(BPlayerEngine engine) {
        return state == CLOSED ? null : title;
    }

    /** key null gives the properties text; there are no named keys. */
    static String getMediaInfo(BPlayerEngine engine, String key) {
        if (state == CLOSED || key != null)
            return null;
        int s = duration / 1000;
        String info = title + "\n" + url + "\n" + String.format("Duration: %d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        if (video)
            info += "\nVideo: h264, " + VIDEO_WIDTH + "x" + VIDEO_HEIGHT + ", " + FPS + " fps";
        return info + "\nAudio: aac, " + sampleRate(video) + " Hz, " + CHANNELS + " channels, " + BIT_RATE / 1000 + " kbit/s";
    }

    // ---- options and metadata ----

    static int getSetMiscOptions(BPlayerEngine engine, int opt, int val, int extra, String text) {
        switch (opt) {
            case 2: // is paused
                return state == PAUSED ? 1 : 0;
            case 3: // flags: bit 0 hardware decoding, bit 1 passthrough, 0x10 live stream: none here
                return 0;
            case 8: // chapter; -3 reads it
                if (val == -3)
                    return options.containsKey(8) ? options.get(8)[0] : -1;
                break;
            case 10: // shuffle; -1 reads it
                if (val == -1)
                    return options.containsKey(10) ? options.get(10)[0] : 0;
                break;
            case 12: // (type, n): type 2 selects audio stream n, type 1 turns video output off/on
                if (val == 2)
                    audioStream = extra;
                break;
            case 13: // the audio delay set with option 4
                return options.containsKey(4) ? options.get(4)[0] : 0;
            case 14: // subtitle count
                return subtitles.size();
            case 15: // (n, on): select subtitle n, or none
                selectSubtitle(engine, extra != 0 ? val : 0);
                break;
            case 17: // zoom (1, delta): changed when delta is not 0
                return extra != 0 ? 1 : 0;
            case 21: // custom codec config, or null for the default
                codecConfig = text;
                break;
            case 29: // effect; extra 1 asks whether it is supported
                if (extra == 1)
                    return 1;
                break;
            case 31: // video width
                return state != CLOSED && video ? VIDEO_WIDTH : 0;
            default:
                break;
        }
        options.put(opt, new int[]{val, extra});
        return val;
    }

    static double getSetMiscOptionsD(BPlayerEngine engine, int opt, double val) {
        if (opt == 5) // speed: the time played so far keeps the old speed
            rebase(position());
        optionsD.put(opt, val);
        return val;
    }

    static int mdFindInt32(BPlayerEngine engine, long md, int key) {
        return (int) mdFindInt64(engine, md, key);
    }

    static long mdFindInt64(BPlayerEngine engine, long md, int key) {
        long[] values = metadata.get(md);
        if (values == null)
            return 0;
        return key == 12 ? values[0] : key == 27 ? values[1] : 0;
    }

    static void mdFree(BPlayerEngine engine, long md) {
    }

    // ---- content provider, server and others: not provided ----

    static int registerCPCBack(BPlayerEngine engine, boolean register, BPBaseEngine.BPContentProviderCb callback) {
        return -1;
    }

    static boolean cpBrowseContent(BPlayerEngine engine, int provider, int item, int start, int count) {
        return false;
    }

    static BPBaseEngine.BPItemInfo[] getCPRootItems(BPlayerEngine engine) {
        return new BPBaseEngine.BPItemInfo[0];
    }

    static int getB2GoPlaylists(BPlayerEngine engine, String path, BPBaseEngine.BPB2GoStatus status) {
        return -1;
    }

    /** There is no HTTP server. */
    static int startHServer(BPlayerEngine engine, int port, boolean start) {
        return -1;
    }
}
