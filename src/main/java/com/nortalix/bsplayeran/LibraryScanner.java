/*
 * Walks local folders, playlist files and SMB shares to add media items to the BPMediaLib library,
 * either appending them to the play queue or filing them into a playlist, and reports progress and
 * the result through a Handler. scanPath handles one path: a file is queued (and played when not
 * appending) at once, while a directory, playlist or list of paths goes to startScan, which starts
 * a ScanThread. ScanThread.run opens an SMB2 share when needed, then dispatches to
 * scanLocalFolder, scanSmbFolder (jcifs) or scanSmbjFolder (smbj), and finally posts one message
 * carrying the added count and the updated extras Bundle. The scanners share the singleton's
 * cancel flag, extension list, collected paths, progress counter and firstItemId, which each run
 * resets. Helper methods also turn content URIs into file paths and test whether a RAR archive's
 * first entry is stored uncompressed.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * One shared instance, obtained through getInstance, holds the scan state that its inner
 * ScanThread reads and writes while it works in the background.
 */
public class LibraryScanner {

    /**
     * Set by cancel and cleared by startScan; the folder loops check it after each item and stop
     * early, still ending their transaction.
     */
    private boolean cancelled = false;
    /**
     * Semicolon-bounded list of accepted extensions, such as ";mp3;flac;", which the scanners
     * search for the string ";" + ext + ";"; normalizeExtensions produces this form.
     */
    public static String extensions = "";
    /**
     * Non-null only while a scan started with collect set is running or after it ends; each
     * accepted path is appended in scan order, and run() discards the previous list before a new
     * scan.
     */
    private List<String> collectedPaths = null;
    /**
     * Running total of accepted items across all recursion levels of one scan; every multiple of
     * 20 triggers a progress message.
     */
    private int addedCount = 0;
    private static LibraryScanner instance = null;

    /**
     * Shared by every playlist-name dialog as the negative-button listener, bound to
     * ValueCallback.DEFAULT rather than to the caller's callback.
     */
    private static final DeleteConfirmListener dialogClickListener = new DeleteConfirmListener(ValueCallback.DEFAULT);

    /**
     * Bundle given to startScan; run() reads the target path and directory flag from it, adds
     * result keys, and sends it back with the final message.
     */
    private Bundle extras = null;
    /**
     * 0 means no target item is sought, -1 means the scan is still looking for the item whose path
     * equals the requested extra, and a positive value is the queue position that item received.
     */
    long firstItemId = 0L;

    /**
     * Makes the list start and end with ";" so that each extension, including the first and the
     * last, can be matched as ";ext;". Example: "mp3;flac" becomes ";mp3;flac;", and an empty
     * string becomes ";".
     */
    public static String normalizeExtensions(String str) {
        if (str == null)
            return str;

        if (!str.startsWith(";"))
            str = ";" + str;

        if (!str.endsWith(";"))
            str += ";";

        return str;
    }

    /**
     * Builds a cancelable dialog with a single-line text field; a playlist_id of 0 gives the "New
     * playlist" title and any other id gives "Rename playlist".
     */
    public static AlertDialog createPlaylistNameDialog(Context context, long playlist_id, ValueCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(true);
        if (playlist_id == 0)
            alert.setTitle("New playlist");
        else
            alert.setTitle("Rename playlist");
        alert.setMessage("Playlist name");

        EditText input = new EditText(context);
        // The field gets the fixed id R.id.bsp_deldlg_id, so it can be found by that id inside the
        // dialog's view.
        input.setId(R.id.bsp_deldlg_id);
        input.setSingleLine(true);
        alert.setView(input);

        // OK is bound to a new listener carrying the caller's callback, while Cancel reuses the
        // shared static listener.
        alert.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(callback));

        alert.setNegativeButton(R.string.s_cancel, dialogClickListener);

        return alert.create();
    }

    /**
     * Case-insensitive test of the extension from BSPMisc.getFileExtension against m3u, m3u8 and
     * pls; the scanners use it to decide between parsing a playlist and listing a folder.
     */
    public static boolean isPlaylistFile(String uri) {
        return (BSPMisc.getFileExtension(uri).equalsIgnoreCase("m3u") ||
                BSPMisc.getFileExtension(uri).equalsIgnoreCase("m3u8") ||
                BSPMisc.getFileExtension(uri).equalsIgnoreCase("pls"));
    }

    public static String cleanSmbUrl(String uri) {
        return uri.replaceFirst("//:@", "//");
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still get one instance and share its
     * scan state.
     */
    public static synchronized LibraryScanner getInstance() {
        if (instance == null)
            instance = new LibraryScanner();
        return instance;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Swaps the two bytes of a 16-bit value to read little-endian header fields from a big-endian
     * DataInputStream. Example: 0x1234 becomes 0x3412.
     */
    private static short swapShortBytes(short v) {
        return (short)(((v << 8) & 0xFF00) | ((v >>> 8) & 0xFF));
    }

    // Reverses the byte order of a 32-bit value
    private static int swapIntHalves(int v) {
        // Each half is byte-swapped and the halves trade places. Example: 0x11223344 gives ssv1 =
        // 0x2211 and ssv2 = 0x4433, so the result is 0x44330000 | 0x2211 = 0x44332211; the masks
        // drop the sign extension from the short-to-int casts.
        short ssv1 = swapShortBytes((short)((v >>> 16) & 0xFFFF));
        short ssv2 = swapShortBytes((short)(v & 0xFFFF));
        int v1 = ((int)ssv2 << 16) & 0xFFFF0000;
        int v2 = ((int)ssv1) & 0xFFFF;
        return v1 | v2;
    }

    // True if the first file header of the RAR archive reports the "store" (uncompressed) method
    private boolean isStoredRar(String filePath) {
        // The first four bytes and the next two must equal these two constants, read big-endian,
        // before any header is parsed.
        final int RAR_HEADER = 0x52617221;
        final short RAR_HEADER_2 = 0x1A07;

        DataInputStream is;
        try {
            is = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
        }
        catch (FileNotFoundException ex1) {
            // An unopenable file counts as not stored, so the caller skips it.
            return false;
        }

        try {
            int i1 = is.readInt();
            short c2 = is.readShort();
            if (i1 != RAR_HEADER || c2 != RAR_HEADER_2) {
                is.close();
                return false;
            }
            // Steps past the last byte of the seven-byte signature block so the next read lands on
            // the first header.
            is.skip(1);

            // i roughly counts consumed bytes, limiting the walk to about 256 bytes of headers;
            // each header begins with two skipped bytes followed by a type byte.
            for (int i = 0; i < 256; ) {
                is.skip(2);
                byte c = is.readByte();
                // A header of type 's' is skipped whole: after the two skipped bytes, the type
                // byte, the flags and the size field, 7 of its bytes have been read.
                if (c == 's') {
                    int size = 0;
                    i += 4;
                    short flags = swapShortBytes(is.readShort());
                    size = swapShortBytes(is.readShort());
                    // With bit 0x8000 set, a 32-bit little-endian extra size follows and is added;
                    // because those 4 bytes are also read, the skip becomes size - 11 instead of
                    // size - 7.
                    if ((flags & 0x8000) != 0) {
                        int add = swapIntHalves(is.readInt());
                        size += add;
                        is.skip(size - 11);
                        size += 4;
                    } else {
                        is.skip(size - 7);
                    }
                    i += size;
                } else if (c == 't') {
                    short flags = swapShortBytes(is.readShort());
                    // If bit 0x0001 is set or all three bits of 0x00E0 are set, the walk stops
                    // without reading the method byte and the result is false.
                    if ((flags & 0x0001) == 1 || (flags & 0x00E0) == 0xE0) {
                        break;
                    }
                    // Skips the fixed fields between the flags and the method byte, then compares
                    // that byte with '0'.
                    is.skip(20);
                    c = is.readByte();
                    if (c == '0') {
                        is.close();
                        return true;
                    }
                    break;
                } else {
                    // Any other type byte advances i by three and the loop reads the next three
                    // bytes as a fresh header start.
                    ++i;
                    i += 2;
                }
            }

            is.close();
        }
        catch (IOException ex) {
            return false;
        }

        return false;
    }

    /**
     * Returns at once; all results arrive through messages on h. The id becomes the ScanThread's
     * startId, which is passed on as the playlist id and compared against BSPMisc.lastTimestamp
     * when the scan ends.
     */
    public void startScan(Context ctx, boolean is_smb, Handler h, String path, long id,
                          boolean addToQueue, boolean recursive, boolean collect,
                          Bundle extras, ArrayList<String> extra_paths)
    {
        // Clears a previous cancel request so the new scan is not stopped before it starts.
        cancelled = false;
        // Stored on the shared instance rather than passed to the thread, so starting another scan
        // replaces the Bundle the running thread reads.
        this.extras = extras;
        ScanThread th = new ScanThread(ctx, is_smb, h, path, id, addToQueue, recursive, collect, extra_paths);
        th.start();
    }

    /**
     * Resolves a content or file Uri to a filesystem path, returning null for any case it cannot
     * resolve. Document URIs are dispatched by their provider authority, other content URIs are
     * queried for _data, and file URIs give their path directly.
     */
    @SuppressLint("NewApi")
    public static String getFilePathFromUri(android.content.Context context, android.net.Uri fileUri) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, fileUri)) {
            if(isExternalStorageUri(fileUri)) {
                String docId = DocumentsContract.getDocumentId(fileUri);
                // Document ids take the form "type:relative path". For example,
                // "primary:Music/a.mp3" splits into "primary" and "Music/a.mp3".
                String[] split = docId.split(":");
                String type = split[0];

                // The primary volume maps under Environment.getExternalStorageDirectory(), so the
                // example above becomes that directory plus "/Music/a.mp3".
                if("primary".equalsIgnoreCase(type)){
                    result = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    // Up to KITKAT_WATCH, a secondary volume is assumed to be mounted at
                    // /storage/<type>.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        result = "/storage/" + type + "/" + split[1];
                    } else  {
                        // Later versions take the second external media directory and keep its
                        // prefix up to "Android"; for a directory such as
                        // "/storage/VOL/Android/media/pkg" the prefix is "/storage/VOL/". With
                        // only one directory, the result stays null.
                        File[] externalDirs = context.getExternalMediaDirs();
                        if (externalDirs.length > 1) {
                            String ext_dir = externalDirs[1].getAbsolutePath();
                            ext_dir = ext_dir.substring(0, ext_dir.indexOf("Android"));
                            result = ext_dir + split[1];
                        }
                    }
                }
            }
            else if(isDownloadsUri(fileUri)){
                String id = DocumentsContract.getDocumentId(fileUri);
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                result = queryDataPath(context, contentUri, null, null);
            }
            else if(isMediaUri(fileUri)){
                String docId = DocumentsContract.getDocumentId(fileUri);
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = null;
                // Only image, video and audio are mapped; for any other type contentUri stays null
                // and is still passed to queryDataPath.
                if("image".equals(type)){
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if("video".equals(type)){
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                // The media row is selected by its _id, which is the part of the document id after
                // the colon.
                result = queryDataPath(context, contentUri, selection, selectionArgs);
            }
        }
        else if ("content".equalsIgnoreCase(fileUri.getScheme())) {
            result = queryDataPath(context, fileUri, null, null);
        }
        else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            result = fileUri.getPath();
        }
        return result;
    }

    /**
     * Queries a single _data column and returns its value from the first row, or null when the
     * provider returns no cursor or no rows.
     */
    public static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String result = null;
        String column = "_data";
        String [] projection = {column};
        try {
            cursor  = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
                // return a _data column.
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(columnIndex);

            }
        }
        finally {
            // The cursor is closed in finally, so it is released even when the query or the column
            // lookup throws.
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * This and the next two checks match the exact authority strings of the system document
     * providers, which getFilePathFromUri uses to pick a resolution strategy.
     */
    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Runs the blocking jcifs queries on a separate thread. scanPath starts it and joins it before
     * reading the getters, so the fields are only read after run() has finished.
     */
    class SmbFileInfoThread extends Thread {
        private boolean exists = false, is_file = false, is_directory = false;
        private long length = 0L;
        private long last_modified = 0L;
        private SmbFile smbFile = null;
        private String errorMessage;

        SmbFileInfoThread(SmbFile smbFile) {
            this.smbFile = smbFile;
        }

        @Override
        public void run() {
            try {
                // A null file or a null canonical path counts as nonexistent, so none of the other
                // queries are made.
                exists = smbFile != null && smbFile.getCanonicalPath() != null ? smbFile.exists() : false;

                if (exists) {
                    is_file = smbFile.isFile();
                    is_directory = smbFile.isDirectory();

                    // Size and modification time are read only for files; for directories they
                    // stay 0.
                    if (is_file) {
                        length = smbFile.length();
                        last_modified = smbFile.lastModified();
                    }
                }
            } catch (SmbException ex) {
                errorMessage = ex.getMessage();
            }
        }

        public boolean getExists() {
            return exists;
        }

        public boolean getDirectory() {
            return is_directory;
        }

        public boolean getFile() {
            return is_file;
        }

        public long getLength() {
            return length;
        }

        public long getLastModified() {
            return last_modified;
        }
    }

    /**
     * Handles one user-chosen path. A file is queued at once; a directory, a playlist or a list of
     * paths starts a background scan and returns 0. Nonexistent or unresolvable paths return -1.
     * The is_smb flag comes from the path prefix, while the isSmb parameter only chooses how jcifs
     * is queried.
     */
    public int scanPath(Context ctx, Handler h, String path,
                        boolean addToQueue, boolean isCredit, boolean lookUpInList, boolean tryOpenFile,
                        int recursionDepth, boolean isSmb,
                        Bundle extras, ArrayList<String> paths)
    {
        boolean is_file = false, is_directory = false;
        SmbFile smbFile = null;
        File file = null;

        // A playlist file or a non-null path list is treated as a directory without probing,
        // because ScanThread expands it.
        boolean playlist_passed = isPlaylistFile(path) || paths != null;
        boolean is_smb = path.startsWith("smb://");

        if (playlist_passed || (is_smb && BSPMisc.smb2Supported) ) {
            is_directory = true;
        }
        else {
            // With tryOpenFile set, existence checks are skipped and the path is treated as a
            // file, including smb paths.
            if (is_smb && !tryOpenFile) {
                try {
                    // A malformed URL leaves smbFile null; both query branches then report the
                    // path as missing, so the method returns -1.
                    smbFile = new SmbFile(cleanSmbUrl(path));
                } catch (MalformedURLException ml) {
                }

                boolean exists = false;

                if (isSmb) {
                    SmbFileInfoThread tfile = new SmbFileInfoThread(smbFile);
                    tfile.start();
                    try {
                        // Joining makes the probe synchronous; if the join is interrupted, the
                        // flags read next may still hold their defaults.
                        tfile.join();
                    } catch (InterruptedException ex1) {
                    }
                    exists = tfile.getExists();
                    if (exists) {
                        is_file = tfile.getFile();
                        is_directory = tfile.getDirectory();
                        if (is_file) {
                            long length = tfile.getLength();
                            long last_modified = tfile.getLastModified();
                        }
                    }
                }
                else {
                    try {
                        exists = smbFile != null ? smbFile.exists() : false;
                        if (exists) {
                            is_file = smbFile.isFile();
                            try {
                                // A failure of the directory query alone is ignored, so a file can
                                // still be handled when only isDirectory fails.
                                is_directory = smbFile.isDirectory();
                            } catch (SmbException ex) {
                            }

                            if (is_file)
                                smbFile.length();
                        }
                    } catch (SmbException ex) {
                    }
                }

                if (!exists) {
                    return -1;
                }
            }
            else {
                // Local paths are checked with java.io.File, and a path that does not exist
                // returns -1 before the library is opened.
                if (!tryOpenFile) {
                    file = new File(path);
                    if (!file.exists())
                        return -1;
                    is_file = file.isFile();
                    is_directory = file.isDirectory();
                    if (is_file)
                        file.length();
                }
                else {
                    is_file = true;
                }
            }
        }

        // Opened here and closed on every branch below before returning or starting a scan.
        BPMediaLib bpml = new BPMediaLib(ctx);
        bpml.open();

        if (is_file) {
            // SMB file paths are encoded with BSPMisc.encodeSmbUrl so they match the form the
            // library stores.
            if (!tryOpenFile && is_smb)
                path = BSPMisc.encodeSmbUrl(path);
            String uri_path = path;

            // content:/ URIs are replaced by the filesystem path they resolve to; when that fails,
            // the method returns -1 below.
            if (path != null && path.toLowerCase().startsWith("content:/")) {
                Uri uri = Uri.parse(path);
                String tmp = LibraryScanner.getFilePathFromUri(ctx, uri);
                uri_path = tmp;
            }

            if (uri_path == null) {
                bpml.close();
                return -1;
            }

            // When not appending, or when isCredit is set, removeFromPlayQueue(0L) runs before the
            // item is looked up and queued.
            if (!addToQueue || isCredit)
                bpml.removeFromPlayQueue(0L);

            // An item already in the library is reused by id; otherwise BPMLUtils.queueItem adds
            // it, receiving the addToQueue flag.
            long id = bpml.getItemIdByUrl(uri_path);
            if (id <= 0L) {
                BPMLUtils bpml_utils = BPMLUtils.getInstance(null);
                id = bpml_utils.queueItem(uri_path, addToQueue);
                if (bpml_utils != null)
                    bpml_utils.release();
            }
            else {
                // For a known item, lookUpInList moves it to position 0 and addToQueue appends it.
                if (lookUpInList)
                    bpml.setItemPosition(id, 0L);
                if (addToQueue)
                    bpml.addToPlayQueue(id, 0L);
            }

            // Replacing the queue, or a credit item, starts playback of this item right away using
            // the still-open library.
            if (!addToQueue || isCredit)
                BSPMisc.startPlayback(null, id, 0, bpml);

            bpml.close();

            // Only plain appends notify the handler; in this branch the ternary always yields
            // ACTION_504, with -1 as the second argument.
            if (addToQueue && !isCredit) {
                Message msg = h.obtainMessage(AppConstants.ACTION_500, addToQueue ?
                        AppConstants.ACTION_504 : AppConstants.ACTION_501, -1);
                if (extras != null)
                    msg.setData(extras);
                h.sendMessage(msg);
            }
        }
        else if (is_directory) {
            // Sets the shared BSPMisc.flagTrue before the background scan starts.
            BSPMisc.flagTrue = true;
            if (!addToQueue)
                bpml.removeFromPlayQueue(0L);

            // The library is closed before startScan because ScanThread.run opens its own
            // BPMediaLib.
            bpml.close();

            // The thread always runs in append mode with collect off; recursion follows the
            // "precuradd" preference, which defaults to true.
            startScan(ctx, is_smb, h, path, 0L, true,
                    BSPMisc.getBoolPref(ctx, "precuradd", true), false, extras, paths);

            return 0;
        }

        // Reached after a single file has been handled, or when the path turned out to be neither
        // a file nor a directory.
        return -1;
    }

    /**
     * Background worker for one scan. Its run() method sets up the wake lock and, with SMB2
     * support, the smbj session and share, then runs the matching folder scanner and reports the
     * result. The folder scanners recurse into themselves and use the outer instance's shared
     * state.
     */
    class ScanThread extends Thread {

        private boolean recursive;
        private boolean addToQueue;
        private boolean collect;
        private boolean isSmb;
        private Context context;
        private long startId;
        private String startPath;
        private Handler handler;
        private BPMediaLib bpml;
        private ArrayList<String> extra_paths = null;

        /**
         * Filled from the start URL in run() when SMB2 is used; despite its name, domain holds the
         * share name passed to connectShare.
         */
        String user = "", password = "", domain = "", server;
        /**
         * Connected in run() and used by scanSmbjFolder and checkRarSignature; closed together
         * with the session after the final message is sent.
         */
        private DiskShare share;
        private Session session;

        /**
         * Set by scanLocalFolder when a playlist holds exactly one entry with rank 1000; run()
         * then adds KEY_IS_HLS_PLAYLIST to extras, and scanLocalFolder stops skipping RAR and
         * playlist entries.
         */
        private boolean single_file = false;
        /**
         * Overwritten by each folder-scanner call, including recursive ones, so it reflects the
         * last folder or playlist scanned; run() turns a true value into KEY_IS_DIR.
         */
        private boolean playlist_passed = false;

        ScanThread(Context context, boolean isSmb, Handler handler, String path, long startId,
                   boolean addToQueue, boolean recursive, boolean collect, ArrayList<String> extra_paths) {
            this.handler = handler;
            this.startPath = path;
            this.startId = startId;
            this.addToQueue = addToQueue;
            this.recursive = recursive;
            this.collect = collect;
            this.context = context;
            this.isSmb = isSmb;
            this.extra_paths = extra_paths;
        }

        // Same check as isStoredRar, reading the archive from an SMB share
        private boolean checkRarSignature(String uri_encoded) {
            // The stream comes from the smbj share when SMB2 is supported and from jcifs
            // otherwise; each exit path closes what it opened.
            final int RAR_HEADER = 0x52617221;
            final short RAR_HEADER_2 = 0x1A07;

            com.hierynomus.smbj.share.File smbjFile = null;
            SMBHelper helper = null;
            DataInputStream is = null;
            // With SMB2 support, a missing or disconnected share yields false before any open is
            // attempted.
            if (BSPMisc.smb2Supported) {
                if (share == null || !share.isConnected())
                    return false;

                helper = new SMBHelper(share);

                // A null from openFile means the file could not be opened; the helper is closed
                // and the archive is treated as not stored.
                smbjFile = helper.openFile(uri_encoded);
                if (smbjFile == null) {
                    helper.close();
                    return false;
                }

                is = new DataInputStream(smbjFile.getInputStream());
            }
            else {
                try {
                    is = new DataInputStream(new BufferedInputStream(new SmbFileInputStream(uri_encoded)));
                } catch (SmbException | MalformedURLException | UnknownHostException e) {
                    return false;
                }
            }

            try {
                int i1 = is.readInt();
                short c2 = is.readShort();
                // A signature mismatch rejects the archive; with SMB2 the smbj file handle is
                // closed along with the stream.
                if (i1 != RAR_HEADER || c2 != RAR_HEADER_2) {
                    is.close();
                    if (BSPMisc.smb2Supported && smbjFile != null)
                        smbjFile.close();
                    return false;
                }
                is.skip(1);

                // Walks the headers exactly as isStoredRar does: types 's' and 't' are handled,
                // and any other type byte advances i by three.
                for (int i = 0; i < 256; ) {
                    is.skip(2);
                    byte c = is.readByte();
                    if (c == 's') {
                        int size = 0;
                        i += 4;
                        short flags = swapShortBytes(is.readShort());
                        size = swapShortBytes(is.readShort());
                        if ((flags & 0x8000) != 0) {
                            int add = swapIntHalves(is.readInt());
                            size += add;
                            is.skip(size - 11);
                            size += 4;
                        } else {
                            is.skip(size - 7);
                        }
                        i += size;
                    } else if (c == 't') {
                        short flags = swapShortBytes(is.readShort());
                        if ((flags & 0x0001) == 1 || (flags & 0x00E0) == 0xE0) {
                            break;
                        }
                        is.skip(20);
                        c = is.readByte();
                        if (c == '0') {
                            is.close();
                            if (BSPMisc.smb2Supported && smbjFile != null)
                                smbjFile.close();
                            if (helper != null)
                                helper.close();
                            return true;
                        }
                        break;
                    } else {
                        ++i;
                        i += 2;
                    }
                }

                is.close();
                if (BSPMisc.smb2Supported && smbjFile != null)
                    smbjFile.close();
                if (helper != null)
                    helper.close();
                return false;
            }
            catch (IOException ex) {
                try {
                    if (BSPMisc.smb2Supported && smbjFile != null)
                        smbjFile.close();
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                if (helper != null)
                    helper.close();

                return false;
            }
        }

        /**
         * Adds media under a local folder or listed in a local playlist file and returns the
         * number added. A pl_id of -1 means a playlist is created, or reused, named after the
         * folder. Recursion passes -1 again in that mode, so each subfolder gets its own playlist.
         */
        private int scanLocalFolder(BPMediaLib bpml, String path, String extra, long pl_id,
                                    boolean addToQueue, boolean recursive, boolean collect,
                                    int recursionDepth, Handler handler)
        {
            // Folders more than 10 levels below the start add nothing, which bounds recursion
            // through deep or looping trees.
            final int RECURSION_DEPTH = 10;
            if (recursionDepth > RECURSION_DEPTH)
                return 0;

            boolean is_playlist_file = isPlaylistFile(path);
            // Recursive calls overwrite the field, so after scanning subfolders it holds the value
            // from the last folder visited.
            playlist_passed = is_playlist_file;
            boolean create_pl = false;
            String pl_name = "Default";

            // Playlist mode needs a real, visible directory: anything else, or a name starting
            // with ".", adds nothing.
            if (pl_id == -1L) {
                File dir = new File(path);
                if (!dir.isDirectory() || !dir.exists()) {
                    return 0;
                }
                String dirPath = dir.getAbsolutePath();

                // A trailing "/" is removed before the name is taken, so "/x/Music/" and
                // "/x/Music" give the same playlist name.
                int len = dirPath.length();
                if (dirPath.contains("/")) {
                    int lsp = dirPath.lastIndexOf("/");
                    if (lsp == len - 1) {
                        dirPath = dirPath.substring(0, len - 1);
                    }
                }
                pl_name = BSPMisc.getFileName(dirPath);
                create_pl = true;

                if (pl_name.startsWith("."))
                    return 0;
            }

            int files_added = 0;
            File file = new File(path);
            String[] items = null;

            if (is_playlist_file) {
                List<MediaItem> playlist_items = PlaylistParser.parseM3u(path);
                items = new String[playlist_items.size()];
                // The order of the playlist entries is kept as parsed; the sort below applies only
                // to folder listings.
                single_file = playlist_items.size() == 1 && playlist_items.get(0).getRank() == 1000;
                int i = 0;
                for (MediaItem item : playlist_items) {
                    items[i] = item.getName();
                    ++i;
                }

            }
            else {
                File[] files = file.listFiles();
                // listFiles returns null for a regular file, so a single file path becomes a
                // one-item list.
                if (files == null) {
                    if (file.isFile()) {
                        items = new String[1];
                        String file_name = BSPMisc.getFileName(file.getAbsolutePath());
                        items[0] = file.getAbsolutePath();
                    }
                }
                else {
                    items = new String[files.length];
                    int i = 0;
                    for (File f : files) {
                        String fname = BSPMisc.getFileName(f.getAbsolutePath());
                        // A .nomedia entry anywhere in the listing makes the whole folder,
                        // subfolders included, add nothing.
                        if (fname.equals(".nomedia"))
                            return 0;
                        items[i] = f.getAbsolutePath();
                        ++i;
                    }
                }
            }

            // An empty or unreadable folder returns 0 before any transaction is opened.
            if (items == null || items.length <= 0)
                return files_added;

            // Case-insensitive sort of the full paths; the comparator returns -1 when its first
            // argument is null.
            if (!is_playlist_file) {
                Arrays.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareStrings((String) o, (String) o1);
                    }

                    public int compareStrings(String cls1, String cls2) {
                        return cls1 != null ? cls1.compareToIgnoreCase(cls2) : -1;
                    }
                });
            }

            // When appending, numbering continues after the highest existing sort order in the
            // queue, so new items land at the end.
            int queue_pos = 1;
            if (addToQueue)
                queue_pos = (int)bpml.getMaxPlayQueueSortOrder() + 1;

            // Item inserts are batched in one transaction; the transaction is closed around each
            // recursive call and reopened afterwards.
            bpml.mlBeginTransaction();
            BPMLUtils bpml_utils = BPMLUtils.getInstance(null);
            for (String item : items) {
                File f = new File(item);

                boolean is_url = item.contains("://");
                boolean is_smb = item.startsWith("smb://");

                // Local entries that are not files are only descended into when recursive is set,
                // and hidden folders are skipped.
                if (!is_url && !f.isFile()) {
                    if (recursive && f.isDirectory()) {
                        String subDirPath = f.getAbsolutePath();
                        String name = BSPMisc.getFileName(subDirPath);
                        if (!name.startsWith(".")) {
                            // The transaction is ended first because the recursive call opens and
                            // ends its own.
                            bpml.mlEndTransaction();
                            files_added += scanLocalFolder(bpml, subDirPath, null, (create_pl ?
                                            -1 : pl_id), addToQueue, recursive,
                                    collect, recursionDepth + 1, handler);
                            bpml.mlBeginTransaction();
                            // The recursive call appended items to the queue, so the next free
                            // position is read again.
                            if (addToQueue)
                                queue_pos = (int)bpml.getMaxPlayQueueSortOrder() + 1;
                        }
                    }
                }
                else {
                    // The ";" is appended so the value matches the ";ext;" form of extensions. A
                    // length of 2 or less means an extension of at most one character, so "a.c"
                    // gives "c;" and is skipped.
                    String ext = BSPMisc.getFileExtension(f.getName()) + ";";

                    if (!is_url && (ext.length() <= 2 || !extensions.contains(";" + ext))) {
                        // The cancel check is repeated here because continue bypasses the one at
                        // the end of the loop.
                        if (cancelled)
                            break;
                        continue;
                    }

                    String path_to_add = null;

                    if (is_url) {
                        path_to_add = is_smb ? BSPMisc.encodeSmbUrl(item) : item;
                    }
                    else {
                        path_to_add = f.getAbsolutePath();
                    }

                    // && binds tighter than ||, so among local files, RARs that are not stored are
                    // skipped, and m3u, m3u8 and pls entries are always skipped; a single-file
                    // playlist turns both checks off.
                    if (!is_url && !single_file && (ext.equals("rar;") &&
                            !isStoredRar(path_to_add) ||
                        ext.equals("m3u;") || ext.equals("m3u8;") || ext.equals("pls;")))
                        continue;

                    if (collectedPaths != null)
                        collectedPaths.add(path_to_add);
                    ++addedCount;
                    // Progress goes out as ACTION_503 with the running count in arg2 at 20, 40, 60
                    // and so on accepted items.
                    if (addedCount % 20 == 0 && handler != null) {
                        handler.sendMessage(handler.obtainMessage(AppConstants.ACTION_500,
                                AppConstants.ACTION_503, addedCount));
                    }

                    // The playlist is looked up by name, or created, only when the first accepted
                    // file is found, so folders without media leave no empty playlist.
                    if (create_pl && pl_id < 0L) {
                        pl_id = bpml.mlGetPLBN(pl_name);
                        if (pl_id < 0L)
                            pl_id = bpml.mlCreatePL(pl_name, 0L);
                    }

                    // The library id is reused when the path is known; otherwise
                    // BPMLUtils.queueItem adds the item without queueing it.
                    long id = bpml.mlGetItemId(path_to_add);

                    if (id <= 0L) {
                        id = bpml_utils.queueItem(path_to_add, false);
                    }

                    if (addToQueue) {
                        long new_pos = bpml.mlAddToPQ(id, queue_pos);
                        ++queue_pos;
                        // The first time the queued path equals the requested extra, its returned
                        // position is kept and later reported as KEY_ITEM_ID.
                        if (firstItemId < 0L && extra != null && extra.equals(path_to_add)) {
                            firstItemId = new_pos;
                        }
                    }
                    else
                        bpml.mlAddToPL(pl_id, id, 0L);

                    ++files_added;
                }

                if (cancelled)
                    break;
            }

            // Ends the batch also after a cancel break, before releasing the BPMLUtils instance
            // obtained for this call.
            bpml.mlEndTransaction();

            if (bpml_utils != null)
                bpml_utils.release();

            return files_added;
        }

        private int scanSmbFolder(BPMediaLib bpml, String path, String extra, long pl_id,
                                  boolean addToQueue, boolean recursive, boolean collect, Handler handler)
        {
            int files_added = 0;

            boolean is_playlist_file = isPlaylistFile(path);
            // run() flags an opened playlist, as scanLocalFolder does
            playlist_passed = is_playlist_file;
            List<MediaItem> playlist_items = null;
            SmbFile f = null;
            String[] items = null;

            if (is_playlist_file) {
                // Credential-free smb URLs are cleaned before the playlist is read; the entry
                // order is kept, and the entries are matched by index with playlist_items below.
                playlist_items = PlaylistParser.parseM3u(cleanSmbUrl(path));
                items = new String[playlist_items.size()];
                int i = 0;
                for (MediaItem item : playlist_items) {
                    items[i] = item.getName();
                    ++i;
                }
            }
            else {
                try {
                    f = new SmbFile(cleanSmbUrl(path));
                    // A directory is listed by canonical paths; a plain file becomes a one-item
                    // list. Any error is printed and leaves items null, so nothing is added.
                    SmbFile[] li = f.isDirectory() ? f.listFiles() : null;
                    if (li == null && f.isFile()) {
                        items = new String[1];
                        String file_name = BSPMisc.getFileName(f.getCanonicalPath());
                        items[0] = f.getCanonicalPath();
                    } else if (li != null) {
                        items = new String[li.length];
                        int i = 0;
                        for (SmbFile file : li) {
                            items[i] = file.getCanonicalPath();
                            ++i;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if ((f == null && !is_playlist_file) || items == null || items.length <= 0)
                return files_added;

            if (!is_playlist_file) {
                Arrays.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareStrings((String) o, (String) o1);
                    }

                    public int compareStrings(String cls1, String cls2) {
                        return cls1 != null ? cls1.compareToIgnoreCase(cls2) : -1;
                    }
                });
            }

            bpml.beginTransaction();

            int queue_pos = 1;
            if (addToQueue)
                queue_pos = (int)bpml.getMaxPlayQueueSortOrder() + 1;

            // cnt grows once per loop pass on every path, skips included, so it stays equal to the
            // item's index and picks the matching playlist entry's display name.
            int cnt = 0;
            for (String item : items) {
                // Items with a scheme other than smb (for example http entries in a playlist)
                // count as URLs and skip the SMB queries and the extension filter.
                boolean is_url = (!item.toLowerCase().contains("smb://") && item.contains("://"));
                SmbFile smb = null;

                boolean is_file = false, is_directory = false;

                long length = 0L;
                long last_modified = 0L;

                // A malformed URL or a failed query leaves the item as neither file nor directory,
                // so it is silently ignored.
                if (!is_url) {
                    try {
                        smb = new SmbFile(item);
                        is_file = smb.isFile();
                        // size and date are read only when the directory check succeeds
                        try {
                            is_directory = smb.isDirectory();
                            if (is_file) {
                                length = smb.length();
                                last_modified = smb.lastModified() / 1000L;
                            }
                        } catch (SmbException smbex) {
                        }
                    } catch (SmbException smbex) {
                    } catch (MalformedURLException e) {
                    }
                }

                if (!is_file && !is_url) {
                    if (recursive && is_directory) {
                        bpml.endTransaction();
                        // Recursion happens only when isDirectory succeeded, so smb is non-null
                        // there; pl_id is passed unchanged, keeping every file in one playlist.
                        files_added += scanSmbFolder(bpml, smb.getPath(), null, pl_id, addToQueue, recursive,
                                collect, handler);
                        bpml.beginTransaction();
                        if (addToQueue)
                            queue_pos = (int)bpml.getMaxPlayQueueSortOrder() + 1;
                    }
                }
                else {
                    String item_name = is_url ? item : smb.getName();
                    String ext = BSPMisc.getFileExtension(item_name);

                    // Here the extension carries no ";", so it is wrapped on both sides; only an
                    // empty extension is rejected by length.
                    if (!is_url && (ext.length() <= 0 || !extensions.contains(";" + ext + ";"))) {
                        if (cancelled)
                            break;
                        ++cnt;
                        continue;
                    }

                    // The stored path is the encoded SMB path; the RAR check below decodes it
                    // again before opening.
                    String item_path = is_url ? item : BSPMisc.encodeSmbUrl(smb.getPath());

                    // Same precedence as in scanLocalFolder: RARs that are not stored and all
                    // playlist files are skipped, with no single-file exception here.
                    if (!is_url && (ext.equals("rar") && !checkRarSignature(BSPMisc.decodeSmbUrl(item_path)) ||
                        ext.equals("m3u") || ext.equals("m3u8") || ext.equals("pls")))
                    {
                        ++cnt;
                        continue;
                    }

                    if (collectedPaths != null)
                        collectedPaths.add(item_path);
                    ++addedCount;
                    if (addedCount % 20 == 0 && handler != null) {
                        handler.sendMessage(handler.obtainMessage(AppConstants.ACTION_500,
                                AppConstants.ACTION_503, addedCount));
                    }

                    long pathId = bpml.getItemIdByUrl(item_path);

                    if (pathId <= 0) {
                        String display_name = item_name;
                        if (is_playlist_file)
                            display_name = playlist_items.get(cnt).getDisplayName();
                        // New items are inserted with their size, the current time in seconds, the
                        // modification time in seconds, and the type value 4.
                        pathId = bpml.insertItem(item_path, display_name, length,
                                System.currentTimeMillis() / 1000, last_modified, 4);
                    }

                    long new_pos;

                    if (addToQueue) {
                        new_pos = bpml.addToPlayQueue(pathId, queue_pos);
                        ++queue_pos;
                        if (firstItemId < 0L && extra != null && extra.equals(item_path))
                            firstItemId = new_pos;
                    }
                    else
                        bpml.addContentToPlaylist(pl_id, pathId, 0L);

                    ++files_added;
                }

                if (cancelled)
                    break;

                ++cnt;
            }

            bpml.endTransaction();

            return files_added;
        }

        /**
         * smbj (SMB2) counterpart of scanSmbFolder, working through the share that run()
         * connected. Items are paths relative to the share, and each is rebuilt into a full URL
         * for storage and recursion. Entries whose information cannot be read are skipped.
         */
        private int scanSmbjFolder(BPMediaLib bpml, String path, String extra, long pl_id,
                                   boolean addToQueue, boolean recursive, boolean collect, Handler handler)
        {
            int files_added = 0;

            boolean is_playlist_file = isPlaylistFile(path);
            // run() flags an opened playlist, as scanLocalFolder does
            playlist_passed = is_playlist_file;
            List<MediaItem> playlist_items = null;

            String[] items = null;

            // The URL is split into its path inside the share; a null path means there is nothing
            // to scan.
            BSPMisc.SmbUrl uri = new BSPMisc.SmbUrl(path);
            String smbj_path = uri.getPath();
            if (smbj_path == null)
                return 0;

            // Base URL of the share, used to rebuild each item's full smb URL as share_path + "/"
            // + item.
            String share_path = uri.toShareUrl();

            if (is_playlist_file) {
                playlist_items = PlaylistParser.parseM3u(cleanSmbUrl(path));
                items = new String[playlist_items.size()];
                int i = 0;
                // An smb entry becomes its path inside the share; other URLs stay whole.
                for (MediaItem item : playlist_items) {
                    String name = item.getName();
                    items[i] = name.regionMatches(true, 0, "smb://", 0, 6) ? new BSPMisc.SmbUrl(name).getPath() : name;
                    ++i;
                }
            }
            else {
                try {
                    FileAllInformation di = share.getFileInformation(smbj_path);

                    // An empty path is the share root and is always treated as a directory;
                    // otherwise the directory attribute decides.
                    boolean share_is_directory = true;
                    if (!smbj_path.isEmpty())
                        share_is_directory = EnumWithValue.EnumUtils.isSet(di.getBasicInformation().getFileAttributes(),
                                FileAttributes.FILE_ATTRIBUTE_DIRECTORY);

                    if (!smbj_path.isEmpty() && !share_is_directory) {
                        if (share.fileExists(smbj_path)) {
                            items = new String[1];
                            items[0] = smbj_path;
                        }
                    } else {
                        // Listings contain "." and ".." entries, which the loop filters out; the
                        // array is sized two less, and a listing of two or fewer entries leaves
                        // items null.
                        List<FileIdBothDirectoryInformation> lst = share.list(smbj_path);
                        if ((lst.size() > 2)) {
                            items = new String[(int) (lst.size() - 2)];
                            int i = 0;
                            for (FileIdBothDirectoryInformation item : lst) {
                                String item_name = item.getFileName();
                                String uri_path = smbj_path.isEmpty() ? item.getFileName() :
                                        smbj_path + "/" + item.getFileName();
                                if (item_name != null && !item_name.equals(".") && !item_name.equals("..")) {
                                    items[i] = uri_path;
                                    i++;
                                }
                            }
                        }
                    }
                } catch (SMBApiException ex) {
                    // A protocol error on the start path ends this call with 0 added.
                    return 0;
                }
            }

            if (items == null || items.length <= 0)
                return files_added;

            if (!is_playlist_file) {
                Arrays.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareStrings((String) o, (String) o1);
                    }

                    public int compareStrings(String cls1, String cls2) {
                        return cls1 != null ? cls1.compareToIgnoreCase(cls2) : -1;
                    }
                });
            }

            bpml.beginTransaction();

            int queue_pos = 1;
            if (addToQueue)
                queue_pos = (int)bpml.getMaxPlayQueueSortOrder() + 1;

            int cnt = 0;
            for (String item : items) {
                // Rebuilt before the URL test, so for URL items item_url is unused and item itself
                // is stored.
                String item_url = share_path + "/" + item;

                boolean is_url = (!item.toLowerCase().contains("smb://") && item.contains("://"));

                boolean is_file = false, is_directory = false;

                long length = 0L;
                long last_modified = 0L;

                FileAllInformation di = null;
                try {
                    // Entries whose information cannot be read are skipped. URLs are not probed.
                    if (!is_url)
                        di = share.getFileInformation(item);
                } catch (SMBApiException ex) {
                    // Counting the skip keeps cnt aligned with the playlist index.
                    ++cnt;
                    continue;
                }

                // Failures of the file and folder existence checks are ignored, leaving the flag
                // false; such an item is neither queued nor descended into.
                try {
                    if (!is_url)
                        is_file = share.fileExists(item);
                } catch (SMBApiException ex) {
                }

                try {
                    if (!is_url)
                        is_directory = share.folderExists(item);
                } catch (SMBApiException ex) {
                }

                // Size comes from the end-of-file value and the date from the last write time, in
                // seconds; both stay 0 when no information was read.
                try {
                    if (!is_url && is_file)
                        length = di != null ? di.getStandardInformation().getEndOfFile() : 0L;

                    if (!is_url && is_file)
                        last_modified =  di != null ?
                                di.getBasicInformation().getLastWriteTime().toEpochMillis() / 1000L : 0L;
                }
                catch (SMBApiException ex) {
                    ++cnt;
                    continue;
                }

                if (!is_file && !is_url) {
                    if (recursive && is_directory) {
                        bpml.endTransaction();
                        // The full URL is passed because the recursive call parses it back into
                        // share and path.
                        files_added += scanSmbjFolder(bpml, item_url, null, pl_id, addToQueue, recursive,
                                collect, handler);
                        bpml.beginTransaction();
                        if (addToQueue)
                            queue_pos = (int)bpml.getMaxPlayQueueSortOrder() + 1;
                    }
                }
                else {
                    String item_name = is_url ? item : BSPMisc.getFileName(item);
                    String ext = BSPMisc.getFileExtension(item_name);

                    // Same ";ext;" lookup as scanSmbFolder; unmatched or extension-less local
                    // items are skipped.
                    if (!is_url && (ext.length() <= 0 || !extensions.contains(";" + ext + ";"))) {
                        if (cancelled)
                            break;
                        ++cnt;
                        continue;
                    }

                    // Stored paths are encoded full URLs; the RAR check decodes them again, so it
                    // opens the same share path.
                    String item_path = is_url ? item : BSPMisc.encodeSmbUrl(item_url);

                    if (!is_url && (ext.equals("rar") && !checkRarSignature(BSPMisc.decodeSmbUrl(item_path)) ||
                            ext.equals("m3u") || ext.equals("m3u8") || ext.equals("pls")))
                    {
                        ++cnt;
                        continue;
                    }

                    if (collectedPaths != null)
                        collectedPaths.add(item_path);
                    ++addedCount;
                    if (addedCount % 20 == 0 && handler != null) {
                        handler.sendMessage(handler.obtainMessage(AppConstants.ACTION_500,
                                AppConstants.ACTION_503, addedCount));
                    }

                    long pathId = bpml.getItemIdByUrl(item_path);

                    if (pathId <= 0) {
                        String display_name = item_name;
                        // For playlist input the parsed entry's display name replaces the file
                        // name, located by the aligned cnt index.
                        if (is_playlist_file)
                            display_name = playlist_items.get(cnt).getDisplayName();
                        pathId = bpml.insertItem(item_path, display_name, length,
                                System.currentTimeMillis() / 1000, last_modified, 4);
                    }

                    long new_pos;

                    if (addToQueue) {
                        new_pos = bpml.addToPlayQueue(pathId, queue_pos);
                        ++queue_pos;
                        if (firstItemId < 0L && extra != null && extra.equals(item_path))
                            firstItemId = new_pos;
                    }
                    else
                        bpml.addContentToPlaylist(pl_id, pathId, 0L);

                    ++files_added;
                }

                if (cancelled)
                    break;

                ++cnt;
            }

            bpml.endTransaction();

            return files_added;
        }

        /**
         * Runs one scan end to end: start message, wake lock, optional SMB2 connection, fresh
         * collection state, the scan itself, the final message with extras, then closing the share
         * and session and releasing the wake lock.
         */
        @Override
        public void run() {
            // ACTION_502 tells the handler a scan has begun, before any setup that might fail.
            handler.sendMessage(handler.obtainMessage(AppConstants.ACTION_500, AppConstants.ACTION_502, 0));
            boolean is_directory = false;
            String extra = extras != null ? extras.getString(AppConstants.KEY_STRING) : null;

            if (extras != null)
                is_directory = extras.getBoolean(AppConstants.KEY_IS_DIR, false);

            // A target path that is not marked as a directory puts firstItemId into search mode
            // (-1); otherwise 0 means no item is sought.
            firstItemId = (extra == null || is_directory) ? 0L : -1L;
            boolean connect_error = false;

            // A screen-bright wake lock keeps the device awake for the whole scan and is released
            // after the final message.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = null;
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                        "ScannerWL");
                if (wl != null)
                    wl.acquire();
            }

            // Only SMB2 scans connect up front; jcifs scans connect per request inside
            // scanSmbFolder.
            if (BSPMisc.smb2Supported && isSmb) {
                BSPMisc.SmbUrl uri = new BSPMisc.SmbUrl(startPath);

                server = uri.getHost();
                user = uri.getUser();
                password = uri.getPassword();
                domain = uri.getShare();

                if (uri.isValid()) {
                    // The "psmbtmout" preference, in seconds, sets both the request and socket
                    // timeouts; a value that cannot be parsed falls back to 30.
                    int timeout = BSPMisc.parseIntOrDefault(BSPMisc.getStringPref(
                            context, "psmbtmout", "30"), 30);

                    SmbConfig cfg = SmbConfig.builder().withTimeout(timeout, TimeUnit.SECONDS).
                            withSoTimeout(timeout, TimeUnit.SECONDS).build();
                    SMBClient client = new SMBClient(cfg);

                    try {
                        // A non-empty user authenticates with the URL's password and an empty
                        // domain; otherwise the session is anonymous.
                        session = client.connect(server).authenticate(user != null && !user.isEmpty() ?
                                new AuthenticationContext(user, password.toCharArray(), "") :
                                    AuthenticationContext.anonymous());
                        share = (DiskShare)session.connectShare(domain);
                    } catch (Exception ex) {
                        // Any connection or authentication failure skips the scan entirely, but
                        // the final message is still sent, with 0 added.
                        connect_error = true;
                    }
                }
                else {
                    connect_error = true;
                }
            }

            // Results of a previous scan are dropped; a new list exists only when this scan
            // collects paths.
            if (collectedPaths != null) {
                collectedPaths.clear();
                collectedPaths = null;
            }
            if (collect) {
                collectedPaths = new ArrayList<String>();
            }
            addedCount = 0;

            // One library connection serves all folder calls and recursion levels, and is closed
            // before the result is sent.
            bpml =  new BPMediaLib(context);
            bpml.open();

            int files_added = 0;

            if (!connect_error) {
                if (extra_paths == null) {
                    if (isSmb) {
                        // For SMB the target is encoded first, because the scanners compare it
                        // with encoded item paths.
                        files_added = BSPMisc.smb2Supported ?
                                scanSmbjFolder(bpml, startPath, BSPMisc.encodeSmbUrl(extra),
                                        startId, addToQueue, recursive, collect, handler) :
                                scanSmbFolder(bpml, startPath, BSPMisc.encodeSmbUrl(extra),
                                        startId, addToQueue, recursive, collect, handler);
                    } else {
                        files_added = scanLocalFolder(bpml, startPath, extra, startId, addToQueue, recursive,
                                collect, 0, handler);
                    }
                } else {
                    // Each listed path is scanned with the same start id and target, and the
                    // counts are summed.
                    if (!isSmb) {
                        for (String path : extra_paths) {
                            files_added += scanLocalFolder(bpml, path, extra, startId, addToQueue, recursive,
                                    collect, 0, handler);
                        }
                    } else {
                        for (String path : extra_paths) {
                            files_added += BSPMisc.smb2Supported ?
                                    scanSmbjFolder(bpml, path, BSPMisc.encodeSmbUrl(extra),
                                            startId, addToQueue, recursive, collect, handler) :
                                    scanSmbFolder(bpml, path, BSPMisc.encodeSmbUrl(extra),
                                            startId, addToQueue, recursive, collect, handler);
                        }
                    }
                }
            }

            // The list passed to startScan is emptied here, so the caller's list is also empty
            // afterwards.
            if (extra_paths != null) {
                extra_paths.clear();
                extra_paths = null;
            }

            // When items were added and the start id equals BSPMisc.lastTimestamp, the shared flag
            // is set and lastTimestamp is reset to -1, so this fires once per matching id.
            if (files_added > 0 && BSPMisc.lastTimestamp == startId) {
                BSPMisc.flagTrue = true;
                BSPMisc.lastTimestamp = -1L;
            }

            bpml.close();

            // arg1 tells whether the scan appended (ACTION_504) or not (ACTION_501); arg2 carries
            // the number of items added.
            Message msg = handler.obtainMessage(AppConstants.ACTION_500, addToQueue ?
                    AppConstants.ACTION_504 : AppConstants.ACTION_501, files_added);

            // Result flags are written into the Bundle from startScan, which goes back as the
            // message data; without extras the message carries only the counts.
            if (extras != null) {
                if (single_file)
                    extras.putBoolean(AppConstants.KEY_IS_HLS_PLAYLIST, true);
                if (playlist_passed)
                    extras.putBoolean(AppConstants.KEY_IS_DIR, true);
                // Only a found target is reported; 0 and -1 leave KEY_ITEM_ID unset.
                if (firstItemId > 0L)
                    extras.putLong(AppConstants.KEY_ITEM_ID, firstItemId);
                msg.setData(extras);
            }

            handler.sendMessage(msg);

            // The share and session are closed after the result is sent; close errors are ignored.
            try {
                if (share != null)
                    share.close();
                if (session != null)
                    session.close();
            }
            catch (IOException ex) {
            }

            if (wl != null) {
                wl.release();
            }
        }
    }
}
