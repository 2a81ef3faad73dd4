package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.security.MessageDigest;

/**
 * Shared helpers: preferences, paths, names, time text, SMB URLs and the sort dialog.
 */
public class BSPMisc {

    /** Extension lists, ';'-separated so LibraryScanner.normalizeExtensions can wrap them. */
    public static String videoExtensions = "avi;mkv;mp4;m4v;mov;wmv;asf;flv;f4v;webm;mpg;mpeg;mpe;m2v;vob;ts;m2ts;mts;tp;trp;3gp;3g2;ogv;divx;xvid;rm;rmvb;dv;rar";
    public static String audioExtensions = "mp3;aac;m4a;flac;ogg;oga;opus;wav;wma;ac3;eac3;dts;ape;mka;mpc;wv;aif;aiff;amr;mid;midi;ra;tta";

    /**
     * MediaItem sort mode of the file and LAN browsers, set by the sort dialog (mode -1): 0 name,
     * 2 size, 4 file date (the browsers keep the length in dateAdded, the file date in size),
     * each ascending; +100 descending.
     */
    public static int sortOrderBrowse = 0;

    /** smbj (SMB2/3) is used unless the "prfusesmb1" setting asks for jcifs; read in initCachePath. */
    public static boolean smb2Supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /** Set when the play queue was filled anew; lastTimestamp is the scan id that should set it. */
    public static boolean flagTrue = false;
    public static long lastTimestamp = -1L;

    /** Password for the stored SMB credentials: the install id, taken over on import. */
    public static String passKey = null;

    /** -1: the codec plugin packages have to be looked for again. */
    public static int pluginCheckState = -1;

    private static String cachePath = null;
    private static final String ENC_MARK = "{e}";

    public interface SortListener {
        void onSortChanged(int mode, int order);
    }

    /**
     * smb://[user[:password]@]host[:port][/share[/path]] taken apart. User and password are
     * %-decoded; the URL ends at the first '/' after the host part, so the URLs toUrl builds keep
     * '/' in credentials encoded.
     */
    public static class SmbUrl {
        private String host;
        private String user = "";
        private String password = "";
        private String share;
        private String path;
        private boolean dirUrl;

        public SmbUrl(String url) {
            if (url == null || !url.regionMatches(true, 0, "smb://", 0, 6))
                return;
            String rest = url.substring(6);
            dirUrl = rest.endsWith("/");
            int slash = rest.indexOf('/');
            String authority = slash < 0 ? rest : rest.substring(0, slash);
            String tail = slash < 0 ? "" : rest.substring(slash + 1);
            int at = authority.lastIndexOf('@');
            if (at >= 0) {
                String userInfo = authority.substring(0, at);
                int colon = userInfo.indexOf(':');
                user = Uri.decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
                password = colon < 0 ? "" : Uri.decode(userInfo.substring(colon + 1));
                authority = authority.substring(at + 1);
            }
            int colon = authority.indexOf(':');
            host = colon < 0 ? authority : authority.substring(0, colon);
            if (tail.endsWith("/"))
                tail = tail.substring(0, tail.length() - 1);
            int sep = tail.indexOf('/');
            share = sep < 0 ? tail : tail.substring(0, sep);
            path = sep < 0 ? "" : tail.substring(sep + 1);
        }

        public boolean isValid() {
            return host != null && host.length() > 0;
        }

        public String getHost() {
            return host;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        /** "" at host level, null when the URL is not an smb URL. */
        public String getShare() {
            return share;
        }

        /** Inside the share, without leading or trailing '/'; "" at the share root. */
        public String getPath() {
            return path;
        }

        public String toShareUrl() {
            String cred = user.isEmpty() ? "" : Uri.encode(user) + ":" + Uri.encode(password) + "@";
            return "smb://" + cred + host + "/" + share;
        }

        public String toUrl() {
            String s = toShareUrl();
            if (!path.isEmpty())
                s += "/" + path;
            return share.isEmpty() || !dirUrl ? s : s + "/";
        }
    }

    public static boolean getBoolPref(Context c, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, def);
    }

    public static void setBoolPref(Context c, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(Context c, String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(key, def);
    }

    public static void setIntPref(Context c, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(key, value).apply();
    }

    public static String getStringPref(Context c, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, def);
    }

    public static void setStringPref(Context c, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).apply();
    }

    public static int parseIntOrDefault(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Repeat mode: 0 none, 1 one, 2 all (the default). */
    public static int getPrepMode() {
        return getIntPref(BPApplication.getAppContext(), "prepmode", 2);
    }

    public static void setPrepMode(int mode) {
        setIntPref(BPApplication.getAppContext(), "prepmode", mode);
    }

    /**
     * Sort code of a library list type for PlaylistListAdapter: 0-9 ascending, 100-109
     * descending; playlist contents (type 0) keep their own order (-1) until one is chosen.
     */
    public static int getSortOrder(int type) {
        return getIntPref(BPApplication.getAppContext(), "psortord" + type, type == 0 ? -1 : 0);
    }

    /**
     * The dialog SimpleDialogFragment shows: mode is the PlaylistListAdapter type of the list to
     * sort, or -1 for the browsers (sortOrderBrowse, fields 0, 1, 2 are codes 0, 2, 4). The field
     * is picked from the list, the direction by the button.
     */
    public static Dialog showSortDialog(Context context, final SortListener listener, final int mode) {
        final int step = mode < 0 ? 2 : 1;
        int order = mode < 0 ? sortOrderBrowse : getSortOrder(mode);
        final int[] field = {order < 0 ? 0 : order % 100 / step};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.s_sort_by);
        builder.setSingleChoiceItems(mode < 0 ? R.array.bsp_browse_sort_fields : R.array.bsp_sort_fields, order < 0 ? -1 : field[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                field[0] = which;
            }
        });
        DialogInterface.OnClickListener apply = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int newOrder = field[0] * step + (which == DialogInterface.BUTTON_NEGATIVE ? 100 : 0);
                if (mode < 0)
                    sortOrderBrowse = newOrder;
                else
                    setIntPref(BPApplication.getAppContext(), "psortord" + mode, newOrder);
                if (listener != null)
                    listener.onSortChanged(mode, newOrder);
            }
        };
        builder.setPositiveButton(R.string.s_ascending, apply);
        builder.setNegativeButton(R.string.s_descending, apply);
        return builder.create();
    }

    /** Thumbnail folder ("icache_<key>.jpg" files); clearing the cache empties it. */
    public static void initCachePath(Context c) {
        if (cachePath != null)
            return;
        File dir = c.getExternalCacheDir();
        if (dir == null)
            dir = c.getCacheDir();
        dir = new File(dir, "thumbs");
        dir.mkdirs();
        cachePath = dir.getAbsolutePath();
        // Runs at start-up and again when the settings screen closes, so the SMB1 choice is read here.
        smb2Supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !getBoolPref(c, "prfusesmb1", false);
    }

    public static void resetCachePath() {
        cachePath = null;
    }

    public static String getCachePath() {
        if (cachePath == null)
            initCachePath(BPApplication.getAppContext());
        return cachePath;
    }

    /** "pssdir1": a folder path or a document-tree URI; Pictures when none is chosen. */
    public static String getScreenshotDir(Context c) {
        return getStringPref(c, "pssdir1",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    public static String getExternalStorageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Lower case, without the dot; "" when the name has none. */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/'))
            return "";
        return name.substring(dot + 1).toLowerCase();
    }

    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Without the trailing '/'. */
    public static String getParentPath(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    /** newExt includes the dot: "a/b.m3u" with ".url" gives "a/b.url". */
    public static String replaceExtension(String path, String newExt) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return path + newExt;
        return path.substring(0, dot) + newExt;
    }

    /** A folder path as is; a content URI by its last segment, e.g. "primary:Movies". */
    public static String getDisplayName(String path) {
        if (path.startsWith("content:"))
            return Uri.parse(path).getLastPathSegment();
        return path;
    }

    public static String getSmbDisplayName(String url) {
        SmbUrl u = new SmbUrl(url);
        return u.getUser().isEmpty() ? u.getHost() : u.getUser() + "@" + u.getHost();
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /** Any "scheme://" other than file and content. */
    public static boolean isNetworkUrl(String url) {
        String s = url.toLowerCase();
        return s.contains("://") && !s.startsWith("file:") && !s.startsWith("content:");
    }

    /** h:mm:ss */
    public static String formatDurationHms(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** mm:ss, minutes not wrapped (the A-B repeat labels, "--:--" when unset). */
    public static String formatDurationMs(int ms) {
        int s = ms / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /**
     * The stored form of an SMB URL keeps the password AES-encrypted with passKey; decode turns
     * it back and passes any other URL through. Both are deterministic, so the stored form works
     * as a library key.
     */
    public static String encodeSmbUrl(String url) {
        return cryptSmbPassword(url, true);
    }

    public static String decodeSmbUrl(String url) {
        return cryptSmbPassword(url, false);
    }

    private static String cryptSmbPassword(String url, boolean encrypt) {
        if (url == null || !url.regionMatches(true, 0, "smb://", 0, 6))
            return url;
        int slash = url.indexOf('/', 6);
        int at = url.lastIndexOf('@', slash < 0 ? url.length() : slash);
        int colon = url.indexOf(':', 6);
        if (at < 6 || colon < 0 || colon > at)
            return url;
        String pass = url.substring(colon + 1, at);
        if (pass.isEmpty() || pass.startsWith(ENC_MARK) == encrypt)
            return url;
        try {
            if (passKey == null)
                passKey = InstallIdentifier.getInstallId(BPApplication.getAppContext());
            pass = encrypt ? ENC_MARK + AesUtil.encrypt(passKey, pass)
                    : AesUtil.decrypt(passKey, pass.substring(ENC_MARK.length()));
        } catch (Exception e) {
            return url;
        }
        return url.substring(0, colon + 1) + pass + url.substring(at);
    }

    public static String md5(String s) {
        return hash("MD5", s);
    }

    public static String sha1(String s) {
        return hash("SHA-1", s);
    }

    private static String hash(String algorithm, String s) {
        try {
            return AesUtil.bytesToHex(MessageDigest.getInstance(algorithm).digest(s.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Plays a library item through the play queue: its queue row (appended when the item is not
     * queued) becomes PQID. Without a context the application context starts it in a new task.
     */
    public static void startPlayback(Context context, long itemId, int fpmod, BPMediaLib lib) {
        String url = null;
        long pqId = -1;
        Cursor c = lib.queryPlayQueue(null);
        if (c != null) {
            while (pqId < 0 && c.moveToNext()) {
                if (c.getLong(0) == itemId) {
                    url = c.getString(1);
                    pqId = c.getLong(25);
                }
            }
            c.close();
        }
        if (pqId < 0) {
            pqId = lib.addToPlayQueue(itemId, 0L);
            Cursor ci = lib.queryItemById(itemId);
            if (ci != null) {
                if (ci.moveToFirst())
                    url = ci.getString(1);
                ci.close();
            }
        }
        Intent intent = new Intent(context != null ? context : BPApplication.getAppContext(), BPPlaybackUI.class);
        if (context == null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.nortalix.bsplayeran.fName", url);
        intent.putExtra("com.nortalix.bsplayeran.needsmbdec", true);
        intent.putExtra("com.nortalix.bsplayeran.fID", itemId);
        intent.putExtra("com.nortalix.bsplayeran.PQID", pqId);
        intent.putExtra("com.nortalix.bsplayeran.fpmod", fpmod);
        (context != null ? context : BPApplication.getAppContext()).startActivity(intent);
    }

    /**
     * Open flags for the core: the hardware-decoding choices of the settings, "videoHWDecoding"
     * (bits 0-2) and "videoHWCodecDec" (bits 4-7).
     */
    public static int getRegionFlags(Context c) {
        return getIntPref(c, "videoHWDecoding", 7) | getIntPref(c, "videoHWCodecDec", 15) << 4;
    }

    /** The Wi-Fi address the cast receiver fetches from. */
    public static String getLocalIpAddress(Context c) {
        WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    public static boolean isPackageInstalled(Context c, String packageName) {
        try {
            c.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionString() {
        Context c = BPApplication.getAppContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionNumber() {
        Context c = BPApplication.getAppContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Plain BitmapDrawable from Honeycomb on (BitmapFun); RecyclingBitmapDrawable before. */
    public static boolean useBitmapDrawable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Image shown in place of the ad, linking to the paid app. */
    public static int getAdDrawableId(Context c) {
        return R.drawable.ic_bplogo;
    }
}
