/*
 * Stand-in for the media-library part of libbplayer-jni.so, which is not part of the sources.
 * The JNI bridge stubs/native/bplayer-jni.c forwards the native methods of BPMediaLib and
 * BPMLUtils to the static methods of the same name here, the calling object first. All SQL runs
 * on BPMediaLib's own connection (its shared helper), never on a second one: the ml* methods use
 * the BPMediaLib they are called on, the others open one and close it again.
 *
 * - Media type by extension (lower case, without the dot): BSPMisc.videoExtensions gives 1,
 *   BSPMisc.audioExtensions gives 2, anything else 0.
 * - addFolders walks the given folders (subfolders too when asked, but not dot-folders), skips
 *   every folder holding a .nomedia file and content:// entries, and adds each video or audio
 *   file that has no items row yet; it returns how many it added.
 * - addItem and the player's open insert an items row the way BPMediaLib.insertItem does (title =
 *   file name, size, date_added = now in seconds, idate = file time in seconds, media type).
 * - startInfoScan fills the rows whose length is still 0 from their local file, by the rules in
 *   NativeCoreStub (duration, stream sizes), and reports through BPMLUtils.jniCallback: (3, total,
 *   0) first, then (4, 0, n) after the n-th row, so the last call means done. abortScan stops a
 *   walk or a scan at the next file. No thumbnails are made.
 */
package com.nortalix.bsplayeran;

import android.database.Cursor;
import android.net.Uri;

import org.sqlite.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

final class NativeMediaLibStub {
    private static final String FILL_INFO = "update items set title = coalesce(title, ?), size = ?,"
            + " date_added = coalesce(nullif(date_added, 0), ?), length = ?, video_dim = ?, fps = ?, bit_rate = ?,"
            + " sample_rate = ?, channels = ?, media_type = coalesce(nullif(media_type, 0), ?) where id = ?";
    private static final String COUNT_PLAY = "update items set num_play = num_play + 1, last_play = ? where id = ?";
    private static final String SAVE_POSITION = "update items set position = ?, played = max(played, ?) where id = ?";

    private static volatile boolean aborted;

    private NativeMediaLibStub() {
    }

    // ---- BPMediaLib ----

    static long mlAddToPQ(BPMediaLib lib, long itemId, long sortOrd) {
        return lib.addToPlayQueue(itemId, sortOrd);
    }

    static long mlCreatePL(BPMediaLib lib, String title, long flags) {
        return lib.createPlaylist(title, (int) flags);
    }

    /** Returns the new content row's id. */
    static long mlAddToPL(BPMediaLib lib, long playlistId, long itemId, long sortOrd) {
        lib.addContentToPlaylist(playlistId, itemId, sortOrd);
        try (Cursor c = database(lib).rawQuery("select last_insert_rowid()", null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Returns -1 when no playlist has this title. */
    static long mlGetPLBN(BPMediaLib lib, String title) {
        long id = lib.getPlaylistIdByTitle(title);
        return id > 0 ? id : -1;
    }

    static long mlGetItemId(BPMediaLib lib, String url) {
        return lib.getItemIdByUrl(url);
    }

    static void mlBeginTransaction(BPMediaLib lib) {
        lib.beginTransaction();
    }

    static void mlEndTransaction(BPMediaLib lib) {
        lib.endTransaction();
    }

    // ---- BPMLUtils ----

    static void initMLUtils(BPMLUtils utils, long jniHandle) {
    }

    static void deInitMLUtils(BPMLUtils utils) {
    }

    static void setCacheFolderMaxDim(BPMLUtils utils, String folder, int width, int height) {
    }

    static long addItem(BPMLUtils utils, String url, boolean addToQueue) {
        BPMediaLib lib = openLib();
        try {
            long id = ensureItem(lib, url);
            if (addToQueue)
                lib.addToPlayQueue(id, 0);
            return id;
        } finally {
            lib.close();
        }
    }

    static int addFolders(BPMLUtils utils, String[] folders, boolean recursive) {
        aborted = false;
        int added = 0;
        BPMediaLib lib = openLib();
        try {
            for (String folder : folders)
                if (folder != null && !folder.contains("://"))
                    added += addFolder(lib, new File(folder), recursive);
        } finally {
            lib.close();
        }
        return added;
    }

    private static int addFolder(BPMediaLib lib, File folder, boolean recursive) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists())
            return 0;
        Arrays.sort(files);
        int added = 0;
        for (File file : files) {
            if (aborted)
                break;
            if (file.isDirectory()) {
                if (recursive && !file.getName().startsWith("."))
                    added += addFolder(lib, file, true);
            } else if (mediaType(file.getPath()) != 0 && lib.getItemIdByUrl(file.getPath()) <= 0) {
                ensureItem(lib, file.getPath());
                added++;
            }
        }
        return added;
    }

    static void startInfoScan(BPMLUtils utils) {
        aborted = false;
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        BPMediaLib lib = openLib();
        try {
            try (Cursor c = database(lib).rawQuery("select id, url from items where length = 0", null)) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                    urls.add(c.getString(1));
                }
            }
            utils.jniCallback(3, ids.size(), 0);
            for (int i = 0; i < ids.size() && !aborted; i++) {
                File file = localFile(urls.get(i));
                if (file != null && file.isFile())
                    fillInfo(lib, ids.get(i), urls.get(i));
                utils.jniCallback(4, 0, i + 1);
            }
        } finally {
            lib.close();
        }
    }

    static void abortScan(BPMLUtils utils) {
        aborted = true;
    }

    // ---- shared with NativeCoreStub ----

    /** The file behind a path or file:// URL; null for any other URL. */
    static File localFile(String url) {
        if (url.startsWith("file://"))
            return new File(Uri.parse(url).getPath());
        return url.contains("://") ? null : new File(url);
    }

    /** The type the library records: network streams are 4 (Library → Streams), else mediaType. */
    private static int recordedType(String url) {
        return BSPMisc.isNetworkUrl(url) ? 4 : mediaType(url);
    }

    /** 1 video, 2 audio, 0 anything else. */
    static int mediaType(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.isEmpty())
            return 0;
        return BSPMisc.videoExtensions.contains(ext) ? 1 : BSPMisc.audioExtensions.contains(ext) ? 2 : 0;
    }

    /** Called when the player opens url: returns its items.id, with the row filled and the play counted. */
    static long itemOpened(String url) {
        BPMediaLib lib = openLib();
        try {
            long id = ensureItem(lib, url);
            fillInfo(lib, id, url);
            database(lib).execSQL(COUNT_PLAY, new Object[]{System.currentTimeMillis() / 1000, id});
            return id;
        } finally {
            lib.close();
        }
    }

    /** Called when the player closes an item: stores where it stopped. */
    static void itemClosed(long id, int position) {
        BPMediaLib lib = openLib();
        try {
            database(lib).execSQL(SAVE_POSITION, new Object[]{position, position, id});
        } finally {
            lib.close();
        }
    }

    private static long ensureItem(BPMediaLib lib, String url) {
        long id = lib.getItemIdByUrl(url);
        if (id > 0)
            return id;
        File file = localFile(url);
        String name = url.substring(url.lastIndexOf('/') + 1);
        return lib.insertItem(url, name, file != null ? file.length() : 0, System.currentTimeMillis() / 1000,
                file != null ? file.lastModified() / 1000 : 0, recordedType(url));
    }

    private static void fillInfo(BPMediaLib lib, long id, String url) {
        File file = localFile(url);
        int type = mediaType(url);
        boolean video = type != 2;
        long videoDim = video ? (long) NativeCoreStub.VIDEO_WIDTH << 32 | NativeCoreStub.VIDEO_HEIGHT : 0;
        database(lib).execSQL(FILL_INFO, new Object[]{url.substring(url.lastIndexOf('/') + 1),
                file != null ? file.length() : 0, System.currentTimeMillis() / 1000, NativeCoreStub.durationOf(file),
                videoDim, video ? NativeCoreStub.FPS : 0, NativeCoreStub.BIT_RATE, NativeCoreStub.sampleRate(video),
                NativeCoreStub.CHANNELS, recordedType(url), id});
    }

    private static BPMediaLib openLib() {
        return new BPMediaLib(BPApplication.getAppContext()).open();
    }

    /** BPMediaLib's own connection (its private field), for the SQL it has no method for. */
    private static SQLiteDatabase database(BPMediaLib lib) {
        try {
            Field field = BPMediaLib.class.getDeclaredField("database");
            field.setAccessible(true);
            return (SQLiteDatabase) field.get(lib);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
