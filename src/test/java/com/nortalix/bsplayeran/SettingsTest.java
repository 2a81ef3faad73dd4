/*
 * Runs the settings activity BSPPreferences and the screens it opens through Robolectric, checking
 * stored defaults, saved values and side effects. A table of sub-screen keys with expected types
 * and defaults is walked screen by screen. Other tests clear history and clean the database
 * against a data.db seeded with SQLite, and fetch a custom codec over a local HTTP server started
 * once for the class or pick one through a document picker. Still others check the privacy, about
 * and what's-new screens, settings reset, and import from another installed package. Background
 * work is awaited by polling for the toast it ends with, and a result code of 2 is what tells the
 * calling screen to start again.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application of the current test; all preferences below are its default ones.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the settings screens write to and the asserts read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // screen: key[:type+default]; L list, C checkbox, S switch, M multi-select, E edit text
    private static final String[] SCREENS = {
        "general prfmedscfolder pstartdirbr pssshdirbr:S0 precuradd:C1",
        "prefui pdtheme:L0 pctrlstm:L4 pdshowpbui:C0 pshowext:C1 pshowhidf:C1 pmaxhist:L100",
        "gestures pstapact:L1 pdtapact:L6 pdtapactl:L4 pdtapactr:L3 pswpact1:L2 plswpact:L11 prswpact:L5"
            + " prfbkbtn:L0 prfbkbtnl1:L13 prfmnbtn:L16 prfmnbtnl:L14 pswrvrs:C0 pdftouchsh1:C0",
        "pback pseeksec:L10 pbgpb2:L1 pscrorchg2:L0 ppbbrgsav:C1 ppdimhdmi:C1 pusesyspip:C1 paofscr:C0 pdefcodec:C1"
            + " pselcustcodec pselcustcodecurl prefhwcodec:M prefvhwdec:M pdropfa:L0 prefsccustar premlastres",
        "audio papreampv:L20 ppvolsav:C1",
        "subs psubenc1:Lauto psubhtml:C0 psubsizclr",
        "network prfusesmb1:C0 psmbtmout:E30 pshowhidsmb:C1 pwifihpm:C0 pB2GoUserid:E pB2GoPass:E",
        "other pclcac pclrhist pclrdb pclrsettings ploadfrpref",
    };

    private static void idle(BooleanSupplier done) throws InterruptedException {
        // For work that ends off the main thread; the condition and the 5000 limit are handed to
        // MainLooper.
        MainLooper.idleUntil(5000, done);
    }

    private static PreferenceFragmentCompat shown(BSPPreferences a) {
        // Idles first so pending fragment transactions, such as a sub-screen opened by a click,
        // are committed before the lookup.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.bpsettingsf);
    }

    /**
     * Clicks each top-level entry whose extras carry the given prefKey, then returns the fragment
     * shown after the click.
     */
    private static PreferenceFragmentCompat open(BSPPreferences a, String prefKey) {
        PreferenceScreen ps = shown(a).getPreferenceScreen();
        for (int i = 0; i < ps.getPreferenceCount(); i++)
            if (prefKey.equals(ps.getPreference(i).getExtras().getString("prefKey")))
                ps.getPreference(i).performClick();
        return shown(a);
    }

    private static <T extends View> T find(View v, Class<T> c) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null if none.
        if (c.isInstance(v))
            return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null)
                return t;
        }
        return null;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null" so equals checks compare
        // strings rather than throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subScreensOpenWithTheirKeys() {
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        for (String screen : SCREENS) {
            // Token 0 is the sub-screen's prefKey; the rest are preferences expected on it.
            String[] keys = screen.split(" ");
            PreferenceFragmentCompat f = open(a, keys[0]);
            for (int i = 1; i < keys.length; i++) {
                // Appending ":" and splitting with limit -1 keeps trailing empty parts, so k[1]
                // always exists. For example, "pssshdirbr:S0" becomes "pssshdirbr", "S0" and "",
                // while "pstartdirbr" becomes "pstartdirbr" and "".
                String[] k = (keys[i] + ":").split(":", -1);
                Preference p = f.findPreference(k[0]);
                assertNotNull(keys[i], p);
                // The first letter of k[1] picks the check and the rest is the expected value.
                // "S0" gives a switch that must be off, and "pB2GoUserid:E" gives an edit text
                // that must be empty.
                String t = k[1].isEmpty() ? "" : k[1].substring(1);
                // An empty type maps to ' ', which matches no case, so only the preference's
                // presence is checked.
                switch (k[1].isEmpty() ? ' ' : k[1].charAt(0)) {
                    case 'L': assertEquals(keys[i], t, ((ListPreference) p).getValue()); break;
                    case 'C': assertEquals(keys[i], t.equals("1"), ((CheckBoxPreference) p).isChecked()); break;
                    case 'S': assertEquals(keys[i], t.equals("1"), ((SwitchPreference) p).isChecked()); break;
                    case 'M': assertFalse(((MultiSelectListPreference) p).getValues().isEmpty()); break;
                    case 'E': assertEquals(keys[i], t, ((EditTextPreference) p).getText()); break;
                }
            }
            // Returns to the top screen so the next open() finds its entry; it also fails if the
            // sub-screen was not on the back stack.
            assertTrue(a.getSupportFragmentManager().popBackStackImmediate());
        }
        // After all pops the activity shows its top-level title again.
        assertEquals(app.getString(R.string.s_preferences), a.getTitle().toString());
    }

    /** The subtitle style dialog, turned with the screen, still saves its style on OK. */
    @Test
    public void subtitleStyleSavesAfterRotation() {
        ActivityController<BSPPreferences> c = Robolectric.buildActivity(BSPPreferences.class).setup();
        open(c.get(), "subs").findPreference("psubsizclr").performClick();
        ShadowLooper.idleMainLooper();
        // Recreating rebuilds the activity, so the dialog fragment below must be the one restored
        // by the fragment manager.
        c.recreate();
        ShadowLooper.idleMainLooper();
        DialogFragment d = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("subPrefDlg");
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The style must be saved as 18 under psubsizclrs, which proves the OK button of the
        // restored dialog still writes.
        assertEquals(18, prefs.getInt("psubsizclrs", 0));
    }

    @Test
    public void changedThemeIsReadByThemeConfig() {
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        ListPreference theme = open(a, "prefui").findPreference("pdtheme");
        theme.setValue("1");
        // Clearing the flag makes init read the preferences again instead of keeping what it
        // loaded before.
        ThemeConfig.loaded = false;
        ThemeConfig.init(app);
        // Theme value "1" is expected to select BSPTheme and a non-light theme.
        assertEquals(R.style.BSPTheme, ThemeConfig.themeRes);
        assertFalse(ThemeConfig.lightTheme);
    }

    private void db() {
        BPlayerEngine.getInstance().initialize();   // the core creates data.db
        SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath("data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Starts from an empty items table so the only rows are the two below.
        d.execSQL("delete from items");
        d.execSQL("insert into items (id, url, media_type, num_play, last_play) values (1, ?, 1, 3, 1000)",
                new Object[] {app.getFilesDir().getPath()});
        d.execSQL("insert into items (id, url, media_type, num_play, last_play) values (2, '/gone/x.mp4', 1, 2, 2000)");
        d.close();
    }

    private String rows() {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath("data.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // Each row is rendered as id:num_play:last_play, joined by spaces in id order.
        try (Cursor c = d.rawQuery("select id, num_play, last_play from items order by id", null)) {
            while (c.moveToNext())
                sb.append(c.getLong(0)).append(':').append(c.getLong(1)).append(':').append(c.getLong(2)).append(' ');
        }
        d.close();
        return sb.toString().trim();
    }

    @Test
    public void clearHistory() throws Exception {
        db();
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        open(a, "other").findPreference("pclrhist").performClick();
        idle(() -> app.getString(R.string.s_done).equals(toast()));
        // Clearing history zeroes play counts and last-play times on every row and keeps the rows.
        assertEquals("1:0:0 2:0:0", rows());
    }

    @Test
    public void cleanDatabase() throws Exception {
        db();
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        open(a, "other").findPreference("pclrdb").performClick();
        // The cleanup toast reports one deleted entry.
        idle(() -> String.format(app.getString(R.string.s_db_del), 1).equals(toast()));
        // Only the row whose path exists is left, with its history untouched.
        assertEquals("1:3:1000", rows());
    }

    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free local port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = (x.getRequestURI().getPath().equals("/good.so") ? "\u007fELF codec" : "not a codec").getBytes("ISO-8859-1");
            // The content length is given up front, which matches the body written next.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    private BSPPreferences download(String name) throws Exception {
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        open(a, "pback").findPreference("pselcustcodecurl").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The URL dialog's edit field is the first EditText under its decor view.
        find(d.getWindow().getDecorView(), EditText.class)
                .setText("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        // OK starts the download; the latest dialog after it is taken as the progress dialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download is done once the progress dialog is no longer showing.
        idle(() -> !progress.isShowing());
        return a;
    }

    @Test
    public void codecDownloadInstalls() throws Exception {
        BSPPreferences a = download("good.so");
        // The codec is saved at the path CodecChecker reports.
        File lib = new File(CodecChecker.getLibPath());
        assertTrue(lib.exists());
        // Installing a custom codec turns the default-codec setting off.
        assertFalse(prefs.getBoolean("pdefcodec", true));
        // The confirmation dialog found under tag BPGenDialog2 closes the screen on OK.
        DialogFragment cd = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("BPGenDialog2");
        ((AlertDialog) cd.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Result 2 with the activity finishing, the same result that makes the main screen start
        // again.
        assertEquals(2, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // Deleted so later tests do not see an installed codec.
        lib.delete();
    }

    @Test
    public void brokenCodecRefused() throws Exception {
        download("bad.so");
        // A body without the ELF header is refused with the codec-not-set toast.
        assertEquals(app.getString(R.string.s_codec_not_set), toast());
        assertFalse(new File(CodecChecker.getLibPath()).exists());
        // The default-codec setting stays on after a refused download.
        assertTrue(prefs.getBoolean("pdefcodec", false));
    }

    @Test
    public void codecFilePickedThenDefaultRestored() throws Exception {
        File so = new File(app.getCacheDir(), "picked.so");
        // Gives the picked file the same ELF header the server's good codec has, so it passes the
        // same check.
        Files.write(so.toPath(), "\u007fELF codec".getBytes("ISO-8859-1"));
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        open(a, "pback").findPreference("pselcustcodec").performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the document picker as the system would, with the file's URI as result data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(so)));
        ShadowLooper.idleMainLooper();
        assertTrue(new File(CodecChecker.getLibPath()).exists());
        assertFalse(prefs.getBoolean("pdefcodec", true));

        // ticking the default codec again asks, then deletes the custom one and returns result 2
        a.getSupportFragmentManager().popBackStackImmediate();
        // Ticking the default codec again brings up a confirmation dialog, answered with OK below.
        open(a, "pback").findPreference("pdefcodec").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(CodecChecker.getLibPath()).exists());
        assertTrue(prefs.getBoolean("pdefcodec", false));
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void privacyPolicyOpens() {
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        shown(a).findPreference("prefprivpol").performClick();
        // The privacy screen is built from the intent the settings screen started.
        bp_priv_pol p = Robolectric.buildActivity(bp_priv_pol.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TextView tv = find(p.getWindow().getDecorView(), TextView.class);
        assertTrue(tv.getText().toString().startsWith("Privacy policy"));
    }

    @Test
    public void whatsNewOnceAVersionAndAboutShowsIt() {
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        // The what's-new dialog is shown under the tag "version" on the first start of a version.
        DialogFragment d = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("version");
        assertEquals("Version 105 (20190729)", shadowOf((android.app.AlertDialog) d.getDialog()).getTitle());
        // The shown version, 105, is stored so the dialog is not shown again for it.
        assertEquals(105, prefs.getInt("ipbspiver", 0));
        m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        // A second start of the same version shows no dialog.
        assertEquals(null, m.getSupportFragmentManager().findFragmentByTag("version"));

        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        shown(a).findPreference("prefbpabout").performClick();
        // The about screen is built from the intent the settings screen started, and its first
        // TextView holds the version line.
        bsp_about about = Robolectric.buildActivity(bsp_about.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("BSPlayer version 1.05", find(about.getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void resetSettingsKeepsFirstRunFlag() {
        // Sets one ordinary setting plus three kept keys; ipbspiver starts at 7 to show what reset
        // does to it.
        prefs.edit().putString("pdtheme", "1").putInt("rtprffirsv1", 3).putInt("ipbspiver", 7).putString("prfsaenckey", "s").commit();
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class).setup().get();
        open(a, "other").findPreference("pclrsettings").performClick();
        // The ordinary setting is removed by the reset.
        assertFalse(prefs.contains("pdtheme"));
        // rtprffirsv1 keeps its value of 3.
        assertEquals(3, prefs.getInt("rtprffirsv1", 0));
        // ipbspiver does not keep 7 but holds 105, the current version, afterwards.
        assertEquals(105, prefs.getInt("ipbspiver", 0));
        // prfsaenckey also survives the reset.
        assertEquals("s", prefs.getString("prfsaenckey", null));
        assertEquals(app.getString(R.string.s_reset_pref_done), toast());
    }

    @Test
    public void importFromFreeAppOnlyWhereInstalled() throws Exception {
        BSPMain_new m = Robolectric.buildActivity(BSPMain_new.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.bsp_m_settings);
        // Started from the main screen's settings menu item, so its result is later delivered back
        // to the main screen.
        Intent req = shadowOf(m).getNextStartedActivity();
        BSPPreferences a = Robolectric.buildActivity(BSPPreferences.class, req).setup().get();
        Preference p = open(a, "other").findPreference("ploadfrpref");
        p.performClick();
        // With no such package installed, the import only shows the not-found toast.
        assertEquals(app.getString(R.string.s_apk_not_found), toast());

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.bplayer.android";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // The fake package's data folder sits under this app's own files, so its preferences can
        // be written and read.
        pi.applicationInfo.dataDir = app.getDir("free", 0).getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Writes the theme setting into the other package's default preferences, which the import
        // should copy.
        PreferenceManager.getDefaultSharedPreferences(app.createPackageContext(pi.packageName, 0)).edit().putString("pdtheme", "1").commit();
        p.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // settings
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // media library
        // OK starts the import with both items ticked; the done toast marks its end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> app.getString(R.string.s_done).equals(toast()));
        assertEquals("1", prefs.getString("pdtheme", null));
        // The imported theme value is now in this app's preferences, and the settings screen set
        // result 2.
        assertEquals(2, shadowOf(a).getResultCode());
        // result 2 makes the main screen start again
        shadowOf(m).receiveResult(req, 2, null);
        ShadowLooper.idleMainLooper();
        // Handing result 2 to the main screen makes it start again, which destroys this instance.
        assertTrue(m.isDestroyed());
    }
}
