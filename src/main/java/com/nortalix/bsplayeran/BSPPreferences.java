/*
 * Builds the player's settings screen as one activity that hosts a tree of preference fragments: a
 * root list of headers, and one shared fragment that loads a category's XML chosen by the
 * "prefKey" argument. Each category wires click and change listeners that write shared
 * preferences, start pickers or folder browsers, download or install a custom codec library, clear
 * caches and the media database, or import settings from another installed package. A static flag,
 * together with result code 2, tells the caller that settings changed in a way that needs a
 * restart, and several paths close the playback service and finish the activity with that code.
 * The import dialog calls back through onDimensionsChanged, whose flag bits choose which import
 * steps run and whether the activity finishes right away or after a background package check.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Serves both as the fragment host, swapping fragments into the container with id bpsettingsf, and
 * as the DimensionListener that the import dialog reports to.
 */
public class BSPPreferences extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, DimensionListener {

    /**
     * Static so that it outlives activity recreation; it is cleared on each fresh launch unless
     * the launching intent carries the marker extra, and onResume turns it into result code 2.
     */
    private static boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(ThemeConfig.themeRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bpsettings);

        // Only a fresh start adds the root fragment; after recreation the fragment manager
        // restores the fragment stack itself, and only the title, saved in onSaveInstanceState,
        // has to be put back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.bpsettingsf, new HeadersFragment()).commit();
        }
        else {
            setTitle(savedInstanceState.getCharSequence("settingsActivityTitle"));
        }
        // When the back stack empties, the user is back on the root header list, so the title set
        // by onPreferenceStartFragment for a sub-screen is replaced with the generic preferences
        // title.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.s_preferences);
                }
            }
        });

        setSupportActionBar(findViewById(R.id.bpsettb));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // A launch with extra "bsppprefcref" equal to 99 keeps the current value of
        // settingsChanged; every other launch, including one with no intent extra, resets it to
        // false.
        Intent i = getIntent();
        if (i != null && i.getIntExtra("bsppprefcref", 0) == 99) {

        }
        else {
            settingsChanged = false;
        }
    }

    /**
     * Saves the current title, which may be a sub-screen title set by onPreferenceStartFragment,
     * so that onCreate can restore it after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putCharSequence("settingsActivityTitle", getTitle());
    }

    /**
     * Up first pops one sub-screen off the back stack; only when nothing is left to pop does it
     * close the activity. It returns true in both cases, so the system does no further up
     * handling.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        finish();
        return true;
    }

    /**
     * Invoked by the preference library when a preference that names a fragment class is tapped:
     * the fragment is created through the fragment factory, handed the preference's extras
     * (BPPrefFragment reads "prefKey" from them), put on the back stack so that back and up return
     * to the previous screen, and the title follows the tapped preference.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat pfc, Preference pref) {
        final Bundle args = pref.getExtras();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        // Links the new fragment to the fragment that opened it; returning true tells the library
        // the navigation is already handled.
        fragment.setTargetFragment(pfc, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.bpsettingsf, fragment).addToBackStack(null).commit();
        setTitle(pref.getTitle());

        return true;
    }

    /**
     * Root screen listing the settings categories; most entries open BPPrefFragment through
     * onPreferenceStartFragment, while the about and privacy entries start their own activities
     * here.
     */
    public static class HeadersFragment extends PreferenceFragmentCompat {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_headers, rootKey);
            // One listener serves both special entries and tells them apart by key; returning
            // false for any other key leaves the library's default handling in place.
            final OnPreferenceClickListener preClkListener = new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    String key = preference.getKey();
                    // Preferences declared without a key reach here with null, which is refused
                    // rather than matched.
                    if (key == null) {
                        return false;
                    }
                    if (key.equals("prefbpabout")) {
                        Intent i = new Intent(getActivity(), bsp_about.class);
                        startActivity(i);
                        return true;
                    }
                    if (key.equals("prefprivpol")) {
                        Intent i = new Intent(getActivity(), bp_priv_pol.class);
                        startActivity(i);
                        return true;
                    }
                    return false;
                }
            };
            // findPreference returns null when the XML lacks the key, so each lookup is checked
            // before a listener is attached.
            final Preference bpabout =  findPreference("prefbpabout");
            if (bpabout != null) {
                bpabout.setOnPreferenceClickListener(preClkListener);
            }
            final Preference privpol =  findPreference("prefprivpol");
            if (privpol != null) {
                privpol.setOnPreferenceClickListener(preClkListener);
            }
        }
    }

    /**
     * One fragment class for every settings category; the XML resource and the extra wiring depend
     * on the "prefKey" string passed in the arguments, and an unknown key loads no category XML at
     * all.
     */
    public static class BPPrefFragment extends PreferenceFragmentCompat {

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The cast requires this fragment to be hosted by BSPPreferences; the activity is kept
            // so listeners can call setResult, finish and isSummaryKey on it.
            final BSPPreferences activity = (BSPPreferences) requireActivity();
            final Bundle args = getArguments();
            // getArguments must not be null here; the arguments come from the preference extras
            // set in onPreferenceStartFragment.
            String prefKey = args.getString("prefKey");
            if ("general".equals(prefKey)) {
                setPreferencesFromResource(R.xml.pref_general, rootKey);
            } else if ("prefui".equals(prefKey)) {
                setPreferencesFromResource(R.xml.pref_ui, rootKey);
            }
            else if ("gestures".equals(prefKey)) {
                setPreferencesFromResource(R.xml.pref_gestures, rootKey);
            }
            else if ("pback".equals(prefKey)) {
                // The playback category carries the codec controls: reverting to the built-in
                // codec, picking a custom library from a file or from a URL, the hardware decoder
                // mask and the custom aspect ratio list.
                setPreferencesFromResource(R.xml.pref_pback, rootKey);
                final ListPreference dropfa = findPreference("pdropfa");
                if (dropfa != null) {
                    dropfa.setEnabled(false);
                }
                // defCodec is read once while the screen is built, so the click handler compares
                // the new checkbox state with the value the screen opened with, not with the
                // previous click.
                final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                final boolean defCodec = prefs.getBoolean("pdefcodec", true);
                final Preference def_codec =  findPreference("pdefcodec");
                if (def_codec != null) {
                    def_codec.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            boolean newDefCodec = ((CheckBoxPreference)preference).isChecked();
                            // Only the change from custom codec back to default acts: the flag is
                            // written at once, then a dialog that cannot be dismissed without OK
                            // leads to the restart path. Unchecking, or checking when it was
                            // already set, only returns true.
                            if (!defCodec && newDefCodec) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putBoolean("pdefcodec", true);
                                prefsEditor.apply();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.s_def_codec_set);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The OK path closes a running playback service, marks
                                        // settings changed, switches an initialized engine back
                                        // with applyCodecPreference(false), deletes the installed
                                        // custom library and finishes with result code 2 so the
                                        // caller restarts.
                                        if (BPService.isRunning()) {
                                            BPService bpService = BPService.getInstance();
                                            if (bpService != null) {
                                                bpService.sendCloseMessage();
                                            }
                                        }
                                        settingsChanged = true;
                                        BPlayerEngine eng = BPlayerEngine.getInstance();
                                        if (eng.isInitialized()) {
                                            eng.applyCodecPreference(false);
                                        }
                                        CodecChecker.deleteLib();
                                        activity.setResult(2);
                                        activity.finish();
                                    }
                                });
                                AlertDialog alertdialog = builder.create();
                                alertdialog.show();
                            }
                            return true;
                        }
                    });
                }
                final Preference selcustcodec =  findPreference("pselcustcodec");
                if (selcustcodec != null) {
                    // The summary shows the detected CPU name and the library file name that a
                    // custom codec must match.
                    selcustcodec.setSummary(CodecChecker.cpuName + " (libffmpeg" + CodecChecker.libSuffix + ")");
                    selcustcodec.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Below API 19 the app's own folder browser in mode 4 is started from
                            // the activity with request code 2, so its result reaches the
                            // activity's onActivityResult, which treats result code 2 as a
                            // restart. From API 19 the system document picker is started from this
                            // fragment with request code 4, handled in this fragment's
                            // onActivityResult.
                            if (android.os.Build.VERSION.SDK_INT < 19) {
                                Intent i = new Intent(activity, BSPMediaFolders.class);
                                i.putExtra("fbrowseR_mode", 4);
                                activity.startActivityForResult(i, 2);
                                return true;
                            } else {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("*/*");
                                startActivityForResult(intent, 4);
                                return true;
                            }
                        }
                    });
                }
                // Asks for a URL, downloads the library into the cache directory under the
                // expected file name, installs it and then forces a restart.
                final Preference selcustcodecurl =  findPreference("pselcustcodecurl");
                if (selcustcodecurl != null) {
                    selcustcodecurl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle(R.string.s_custom_codec_url);
                            builder.setMessage(R.string.s_custom_codec_urlw);
                            // A single-line EditText built in code is the dialog's only input; its
                            // text is read only when OK is pressed.
                            final EditText text = new EditText(requireActivity());
                            text.setSingleLine(true);
                            builder.setView(text);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String value = text.getText().toString();
                                    final ProgressDialog progress = new ProgressDialog(requireActivity());
                                    File cacheDir = requireActivity().getCacheDir();
                                    // Any earlier download left in the cache is removed first, so
                                    // that the file installed afterwards is the one just fetched.
                                    final File lfile = new File(cacheDir, "libffmpeg" + CodecChecker.libSuffix );
                                    if (lfile.exists()) {
                                        lfile.delete();
                                    }
                                    // The downloader reports to this handler; messages whose arg1
                                    // is not 2 are ignored, and arg1 equal to 2 marks the end of
                                    // the download.
                                    Handler h = new Handler() {
                                        public void handleMessage(Message msg) {
                                            boolean ok = false;
                                            if (msg.arg1 != 2) {
                                                return;
                                            }
                                            if (msg.arg1 == 2) {
                                                if (progress != null) {
                                                    progress.dismiss();
                                                }
                                                Downloader dloader = (Downloader) msg.obj;
                                                // Installation is tried only when the downloader
                                                // reports success and arg2 is 0;
                                                // CodecChecker.install reads the downloaded file by
                                                // path, so the stream argument is null.
                                                if (dloader.isSuccessful() && msg.arg2 == 0) {
                                                    if (CodecChecker.install(requireActivity(), lfile.getAbsolutePath(), null)) {
                                                        ok = true;
                                                    }
                                                }
                                            }
                                            // On success the custom codec is made active by
                                            // clearing "pdefcodec", and a dialog that cannot be
                                            // cancelled announces it; on failure a toast is shown
                                            // and "pdefcodec" is set back to true.
                                            if (ok) {
                                                BSPMisc.setBoolPref(requireActivity(), "pdefcodec", false);
                                                ConfirmDialogFragment cd = new ConfirmDialogFragment();
                                                cd.configure("", getString(R.string.s_codec_set), new ConfirmDialogFragment.ConfirmListener() {
                                                    public void onConfirm() {
                                                        if (BPService.isRunning()) {
                                                            BPService bpService = BPService.getInstance();
                                                            if (bpService != null) {
                                                                bpService.sendCloseMessage();
                                                            }
                                                        }
                                                        // Confirming closes a running service, deletes the
                                                        // cached download, marks settings changed, switches
                                                        // an initialized engine with
                                                        // applyCodecPreference(true) and finishes with
                                                        // result code 2.
                                                        lfile.delete();
                                                        settingsChanged = true;
                                                        BPlayerEngine eng = BPlayerEngine.getInstance();
                                                        if (eng.isInitialized()) {
                                                            eng.applyCodecPreference(true);
                                                        }
                                                        activity.setResult(2);
                                                        activity.finish();
                                                    }

                                                    // Cancel is sent to the same path as confirm, so the
                                                    // dialog always ends in the restart.
                                                    public void onCancel() {
                                                        onConfirm();
                                                    }
                                                });
                                                cd.setCancelable(false);
                                                cd.show(getParentFragmentManager(), "BPGenDialog2");
                                                return;
                                            }
                                            Toast.makeText(requireActivity(), R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
                                            BSPMisc.setBoolPref(requireActivity(), "pdefcodec", true);
                                        }
                                    };
                                    // The downloader is created before the progress dialog's
                                    // cancel listener so that cancelling the dialog can call
                                    // cancel on it.
                                    final Downloader dloader = new Downloader( h, value, lfile );
                                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            dloader.cancel();
                                        }
                                    });
                                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progress.setIndeterminate(true);
                                    progress.setMessage(getString(R.string.s_downloading));
                                    progress.setCancelable(true);
                                    progress.show();
                                    // The download starts only after the progress dialog is shown;
                                    // the URL dialog is then dismissed while the download runs.
                                    dloader.start();
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //nothing
                                }
                            });
                            builder.show();
                            return true;
                        }
                    });
                }
                // The multi-select value is mirrored into an int bitmask under "videoHWCodecDec",
                // which is what is read back when the screen is built.
                final Preference hwCodecPref =  findPreference("prefhwcodec");
                if (hwCodecPref != null) {
                    hwCodecPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            MultiSelectListPreference mslp = (MultiSelectListPreference) preference;
                            int value = 0;
                            // Each selected entry is parsed as an int and ORed in; selecting "1"
                            // and "4" gives 1|4 = 5, and an empty selection stores 0. An entry
                            // that is not a number would throw NumberFormatException here.
                            for (String entry : (HashSet<String>) newValue) {
                                value |= Integer.parseInt(entry);
                            }
                            final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                            final SharedPreferences.Editor prefsEditor = prefs.edit();
                            if (prefsEditor != null) {
                                prefsEditor.putInt("videoHWCodecDec", value);
                                prefsEditor.apply();
                            }
                            return true;
                        }
                    });
                    // Rebuilds the checked set from the stored mask; the default 15 checks all
                    // four entries, and a stored 5 checks only "1" and "4".
                    int value = prefs.getInt("videoHWCodecDec", 15); // default all hwcodecs
                    Set<String> values = new HashSet<>();
                    if ((value & 1) == 1) values.add("1");
                    if ((value & 2) == 2) values.add("2");
                    if ((value & 4) == 4) values.add("4");
                    if ((value & 8) == 8) values.add("8");
                    ((MultiSelectListPreference) hwCodecPref).setValues(values);
                }
                // Opens the folder browser in mode 6 with a title resource for editing custom
                // aspect ratios; nothing is expected back.
                final Preference selcustar =  findPreference("prefsccustar");
                if (selcustar != null) {
                    selcustar.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Intent i = new Intent(activity, BSPMediaFolders.class);
                            i.putExtra("fbrowseR_mode", 6);
                            i.putExtra("fbrowseR_title", R.string.s_custom_ar);
                            startActivity(i);
                            return true;
                        }
                    });
                }
                // The "visdetl" preference is hidden on this screen whenever it exists in the XML.
                final Preference spse = findPreference("visdetl");
                if (spse != null) {
                    spse.setVisible(false);
                }
            } else if ("audio".equals(prefKey)) {
                setPreferencesFromResource(R.xml.pref_audio, rootKey);

            } else if ("subs".equals(prefKey)) {
                // The subtitle encoding list is filled at runtime from the charsets the platform
                // offers, with an automatic choice added in front.
                setPreferencesFromResource(R.xml.pref_subs, rootKey);
                final ListPreference subenc = (ListPreference) findPreference("psubenc1");
                // The arrays hold one slot more than the charset count, for the "auto" entry at
                // index 0.
                SortedMap<String, Charset> css = Charset.availableCharsets();
                CharSequence[] ncs = new CharSequence[css.size() + 1];
                CharSequence[] ncvs = new CharSequence[css.size() + 1];
                Iterator<String> it = css.keySet().iterator();
                int k = 0;
                // On the first pass the iterator is not advanced, so every charset is still placed
                // after "auto"; with three charsets the arrays become auto, c1, c2, c3, and entry
                // label and stored value are the same charset name.
                while (it.hasNext()) {
                    if (k == 0) {
                        ncs[k] = getString(R.string.s_auto);
                        ncvs[k] = (String) "auto";
                    } else {
                        ncvs[k] = ncs[k] = (String) it.next();
                    }
                    k++;
                }
                subenc.setEntries(ncs);
                subenc.setEntryValues(ncvs);
                final Preference snsclr =  findPreference("psubsizclr");
                snsclr.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                        // Screens reported as extra-large get a default subtitle size of 32
                        // instead of 18; the default color is white.
                        boolean istablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
                        int ss = sp.getInt("psubsizclrs", istablet ? 32 : 18);
                        int sc = sp.getInt("psubsizclrc", Color.WHITE);
                        SubtitleStyleDialog dialog = new SubtitleStyleDialog();
                        Bundle args = new Bundle();
                        args.putInt("arg_size", ss);
                        args.putInt("arg_color", sc);
                        dialog.setArguments( args );
                        // The chosen size and color are written straight to preferences under the
                        // same keys read above, so the next dialog opens with them.
                        dialog.setListener( new SubtitleStyleDialog.TextStyleListener() {
                            public void onStyleChosen(int styleSize, int styleColor) {
                                final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                                final SharedPreferences.Editor spe = sp.edit();
                                if (spe == null) {
                                    return;
                                }
                                spe.putInt( "psubsizclrs", styleSize );
                                spe.putInt( "psubsizclrc", styleColor );
                                spe.apply();
                            }
                        });
                        dialog.show(getParentFragmentManager(), "subPrefDlg");
                        return true;
                    }
                });
            }
            else if ("network".equals(prefKey)) {
                // Below API 19 the SMB1 option is forced on, both in the checkbox and in stored
                // preferences, and the checkbox is disabled so it cannot be changed.
                setPreferencesFromResource(R.xml.pref_network, rootKey);
                if ( android.os.Build.VERSION.SDK_INT < 19) {
                    final Preference psmb =  findPreference("prfusesmb1");
                    if (psmb != null) {
                        psmb.setEnabled(false);
                        CheckBoxPreference cbp = (CheckBoxPreference) psmb;
                        cbp.setChecked( true );
                        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                        final SharedPreferences.Editor prefsEditor = sp.edit();
                        prefsEditor.putBoolean( "prfusesmb1", true );
                        prefsEditor.apply();
                    }
                }
            }
            else if ("other".equals(prefKey)) {
                setPreferencesFromResource(R.xml.pref_other, rootKey);
                Preference pclcac = findPreference("pclcac");
                // Deletes every file directly inside the cache directory and reports how many were
                // listed; a missing directory or an unreadable listing ends the handler without a
                // toast.
                pclcac.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        File f = new File(BSPMisc.getCachePath());
                        int delc = 0;
                        if (!f.exists()) {
                            return true;
                        }
                        File[] fa = f.listFiles();
                        if (fa == null) {
                            return true;
                        }
                        // The count goes up before each delete call, so it reflects listed entries
                        // rather than checked deletions.
                        for (File curFile : fa) {
                            if (curFile != null) {
                                delc++;
                                curFile.delete();
                            }
                        }
                        Toast.makeText(activity, String.format(getString(R.string.s_cache_del), Integer.valueOf(delc)), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                // Runs a MediaLibraryTask with arguments -1, -1 on a background thread; the
                // handler treats any message as completion, dismisses the spinner and shows a done
                // toast. The spinner cannot be cancelled.
                final Preference pclrhist =  findPreference("pclrhist");
                pclrhist.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final ProgressDialog progress = new ProgressDialog(activity);
                        Handler h = new Handler() {
                            public void handleMessage(Message msg) {
                                if (progress != null) {
                                    progress.dismiss();
                                }
                                Toast.makeText(activity, R.string.s_done, Toast.LENGTH_SHORT).show();
                            }
                        };
                        final MediaLibraryTask mlTask = new MediaLibraryTask(h, activity, -1, -1);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setMessage(getString(R.string.s_deletehistory));
                        progress.setCancelable(false);
                        progress.show();
                        mlTask.start();
                        return true;
                    }
                });
                // Runs a MediaLibraryTask with arguments 0, 0; unlike the history task, the
                // spinner can be cancelled, which calls cancelTask on the task.
                final Preference pclrdb =  findPreference("pclrdb");
                pclrdb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final ProgressDialog progress = new ProgressDialog(activity);
                        Handler h = new Handler() {
                            public void handleMessage(Message msg) {
                                if (progress != null) {
                                    progress.dismiss();
                                }
                                // The reply kind is in arg1 and the count in arg2: 2 reports
                                // removed cache entries and 3 reports removed database entries;
                                // any other arg1 only dismisses the spinner.
                                if (msg.arg1 == 2) {
                                    Toast.makeText(activity, String.format(getString(R.string.s_cache_del), Integer.valueOf(msg.arg2)), Toast.LENGTH_SHORT).show();
                                }
                                else if (msg.arg1 == 3) {
                                    Toast.makeText(activity, String.format(getString(R.string.s_db_del), Integer.valueOf(msg.arg2)), Toast.LENGTH_SHORT).show();
                                }

                            }
                        };
                        final MediaLibraryTask mlTask = new MediaLibraryTask(h, activity, 0, 0);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setMessage(getString(R.string.s_cleandb));
                        progress.setCancelable(true);
                        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mlTask.cancelTask();
                            }
                        });
                        progress.show();
                        mlTask.start();
                        return true;
                    }
                });
                // Resets every preference while keeping three values: the "rtprffirsv1" counter
                // and the "prfsaenckey" string are written back, and "ipbspiver" is set to 105.
                final Preference pclrsettings =  findPreference("pclrsettings");
                pclrsettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(activity, R.string.s_reset_pref_done, Toast.LENGTH_LONG).show();
                        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                        // The values to keep are read before clear; the editor's clear and puts
                        // are applied together, so the puts survive the clear.
                        int f = prefs.getInt("rtprffirsv1", 0);
                        final SharedPreferences.Editor prefsEditor = prefs.edit();
                        if (prefsEditor != null) {
                            prefsEditor.clear();
                            prefsEditor.putInt("ipbspiver", 105);
                            prefsEditor.putInt("rtprffirsv1", f);
                            prefsEditor.putString("prfsaenckey", prefs.getString("prfsaenckey", ""));
                            prefsEditor.apply();
                        }
                        return true;
                    }
                });
                // The import is offered only when the package "com.bplayer.android" is installed;
                // otherwise a toast explains and nothing else happens.
                Preference ploadfrpref = findPreference("ploadfrpref");
                ploadfrpref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (!BSPMisc.isPackageInstalled(activity, "com.bplayer.android")) {
                            Toast.makeText(activity, R.string.s_apk_not_found, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The dialog's callback is the host activity, so the user's choices arrive
                        // in onDimensionsChanged.
                        DialogFragment dialog = new ImportFreeDialog();
                        ((ImportFreeDialog)dialog).setCallback((DimensionListener)activity);
                        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                        dialog.show(fragmentManager, "BSPImpDialog");
                        return true;
                    }
                });
            }
            // The shared part below runs for every category, after the category-specific wiring.
            final boolean ish = true;

            setHasOptionsMenu(ish);
            PreferenceScreen ps = getPreferenceScreen();
            // Only direct children of the preference screen are checked against SUMMARY_KEYS;
            // preferences nested inside a category group are not visited by this loop.
            for (int i = 0; i < ps.getPreferenceCount(); i++) {
                Preference p = ps.getPreference(i);
                final String key = p.getKey();
                if (key != null && activity.isSummaryKey(key)) {
                    bindSummary(p);
                }
            }
            // Opens the folder browser in mode 2 to choose the start directory.
            final Preference psdir =  findPreference("pstartdirbr");
            if (psdir != null) {
                psdir.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activity, BSPMediaFolders.class);
                        i.putExtra("fbrowseR_mode", 2);
                        startActivity(i);
                        return true;
                    }
                });
            }
            // Turning the switch off forgets the stored folder "pssdir1"; turning it on asks for a
            // folder.
            final Preference pssdir =  findPreference("pssshdirbr");
            if (pssdir != null) {
                pssdir.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The preference library toggles the switch before calling the click
                        // listener, so isChecked here is the new state.
                        boolean f = ((SwitchPreference) preference).isChecked();
                        if (!f) {
                            final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                            final SharedPreferences.Editor spe = sp.edit();
                            spe.remove( "pssdir1" );
                            spe.apply();
                        }
                        else {
                            // Below API 21 the app's folder browser in mode 3 is used; from API 21
                            // the system tree picker is started with request code 3, and this
                            // fragment's onActivityResult stores or reverts the result.
                            if( android.os.Build.VERSION.SDK_INT < 21) {
                                Intent i = new Intent(activity, BSPMediaFolders.class);
                                i.putExtra("fbrowseR_mode", 3);
                                startActivity(i);
                            }
                            else {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                                intent.putExtra("android.content.extra.FANCY", true);
                                startActivityForResult(intent, 3);
                            }
                        }
                        return true;
                    }
                });
            }
            final Preference prfmedscfolder =  findPreference("prfmedscfolder");
            if (prfmedscfolder != null) {
                prfmedscfolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activity, BSPMediaFolders.class);
                        startActivity(i);
                        return true;
                    }
                });
            }
            // Clears every remembered playback position in the media library inside one
            // transaction, then confirms with a toast.
            final Preference premlastres =  findPreference("premlastres");
            if (premlastres != null) {
                premlastres.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final BPMediaLib ml = new BPMediaLib(activity);
                        ml.open();
                        ml.beginTransaction();
                        ml.resetPositions();
                        ml.endTransaction();
                        ml.close();
                        Toast.makeText(activity, R.string.s_rem_last_pos_reset_msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }

            // Same mask scheme as the hardware codec list, but only entries "1", "2" and "4" are
            // counted, stored under "videoHWDecoding"; any other entry string is ignored.
            final Preference prefvhwdec =  findPreference("prefvhwdec");
            if (prefvhwdec != null) {
                prefvhwdec.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        MultiSelectListPreference mslp = (MultiSelectListPreference) preference;
                        int value = 0;
                        for (String entry : (HashSet<String>) newValue) {
                            if (entry.equals("1")) value |= 1;
                            else if (entry.equals("2")) value |= 2;
                            else if (entry.equals("4")) value |= 4;
                        }
                        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                        final SharedPreferences.Editor prefsEditor = prefs.edit();
                        if (prefsEditor != null) {
                            prefsEditor.putInt("videoHWDecoding", value);
                            prefsEditor.apply();
                        }
                        return true;
                    }
                });
                final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                // The default 7 checks all three entries; a stored 6 checks "2" and "4".
                int value = prefs.getInt("videoHWDecoding", 7); // default all enabled
                Set<String> values = new HashSet<>();
                if ((value & 1) == 1) values.add("1");
                if ((value & 2) == 2) values.add("2");
                if ((value & 4) == 4) values.add("4");
                ((MultiSelectListPreference) prefvhwdec).setValues(values);
            }
        }

        /**
         * Handles the pickers started from this fragment: 4 is the codec file from the document
         * picker, 3 is the screenshot folder from the tree picker.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled or empty pick leaves everything as it was.
            if ( requestCode == 4 ) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    boolean ok = false;
                    try {
                        InputStream is = requireActivity().getContentResolver().openInputStream(uri);
                        // The library is installed from the opened content stream, with an empty
                        // path in place of a file path.
                        ok = CodecChecker.install( requireActivity(), "", is );
                        if (ok) {
                            BSPMisc.setBoolPref(requireActivity(), "pdefcodec", false);
                            // An initialized engine switches to the custom codec at once, before
                            // the dialog; confirming or cancelling the dialog then marks settings
                            // changed and finishes with result code 2.
                            BPlayerEngine eng = BPlayerEngine.getInstance();
                            if (eng.isInitialized()) {
                                eng.applyCodecPreference( true );
                            }
                            ConfirmDialogFragment cd = new ConfirmDialogFragment();
                            cd.configure("", getString(R.string.s_codec_set), new ConfirmDialogFragment.ConfirmListener() {
                                public void onConfirm() {
                                    settingsChanged = true;
                                    requireActivity().setResult(2);
                                    requireActivity().finish();
                                }
                                public void onCancel() {
                                    onConfirm();
                                }
                            });
                            cd.setCancelable(false);
                            cd.show(getParentFragmentManager(), "BPGenDialog1");
                        } else {
                            // A failed install keeps or puts back the default codec.
                            Toast.makeText(requireActivity(), R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
                            BSPMisc.setBoolPref(requireActivity(), "pdefcodec", true);
                        }
                        // An IOException from opening or installing is caught below and ends the
                        // handling without a message.
                        is.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
            else if (requestCode == 3 && resultCode != Activity.RESULT_OK) {
                 // A cancelled folder pick turns the switch back off, since no folder was stored
                 // for it.
                 SwitchPreference swp = (SwitchPreference)this.findPreference("pssshdirbr");
                if (swp != null) {
                    swp.setChecked(false);
                }
            }
            else if (android.os.Build.VERSION.SDK_INT >= 21) {
                // Reached for request 3 with RESULT_OK, and for any other request code; there is
                // nothing to do without returned data.
                if (data == null) {
                    return;
                }
                int takeFlags = 0;
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // Only the read and write grant bits of the returned intent are kept, the form
                    // takePersistableUriPermission accepts, so the folder stays reachable after
                    // restarts.
                    takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    requireActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                    final SharedPreferences.Editor spe = sp.edit();
                    if (spe == null) {
                        return;
                    }
                    // Only the screenshot folder request stores the URI; other request codes still
                    // take the permission but save nothing.
                    if (requestCode == 3) {
                        spe.putString( "pssdir1", uri.toString() );
                        spe.apply();
                    }
                }
            }
        }
    }


    /**
     * Shared change listener for the keys in SUMMARY_KEYS: a list shows the label of the chosen
     * value, any other preference shows the value's text; a value not found in a list leaves an
     * empty summary.
     */
    private static Preference.OnPreferenceChangeListener  summaryUpdater = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object value) {
            String sValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value missing from the entry values, which the
                // check below turns into a null summary.
                int prefIndex = listPreference.findIndexOfValue(sValue);
                preference
                        .setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex]    : null);
            }
            else {
                preference.setSummary(sValue);
            }
            return true;
        }
    };

    /**
     * Keys whose summary tracks the current value; bindSummary is applied to them when a category
     * screen is built.
     */
    private final String SUMMARY_KEYS[] = new String[]{"pstapact", "pdtapact", "pdtapactl", "pdtapactr", "pswpact", "pseeksec", "pbgpb2", "plswpact", "prswpact", "prfbkbtn", "prfbkbtnl1", "prfmnbtn", "prfmnbtnl", "pswpact1", "pscrorchg2", "papreampv", "pmaxhist", "pctrlstm" , "rememberMediaPos", "pdefpbpos" };

    /**
     * Linear, case-sensitive match of the key against SUMMARY_KEYS.
     */
    private boolean isSummaryKey( final String key ) {
        for ( int i = 0; i < SUMMARY_KEYS.length; ++i ) {
            if ( SUMMARY_KEYS[ i ].equals( key ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the initial summary from the stored value: a list's current entry label or an edit
     * text's text. Other types, or a missing value, leave the summary untouched.
     */
    private static void updateSummary( final Preference preference ){
        String val = null;
        if( preference != null && preference instanceof ListPreference ){
            final CharSequence str = ( (ListPreference) preference ).getEntry();
            if ( str != null ) {
                val = str.toString();
            }
        }
        else if( preference != null && preference instanceof EditTextPreference ) {
            val = ( (EditTextPreference) preference ).getText();
        }
        if ( val != null ) {
            preference.setSummary(val);
        }
    }

    /**
     * Installs summaryUpdater as the change listener, replacing any other change listener on the
     * preference, and shows the current value at once.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        updateSummary(preference);
    }

    /**
     * Turns the static flag into result code 2, so the caller sees the change even after
     * recreation or a return from a child activity.
     */
    public void onResume() {
        super.onResume();
        if (settingsChanged) {
            setResult(2);
        }
    }

    /**
     * Each time the screen is left, the cache path is rebuilt from current settings and the stored
     * login string is recomputed from the user id and password preferences.
     */
    public void onPause() {
        BSPMisc.resetCachePath();
        BSPMisc.initCachePath(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("pB2GoUserid", "");
        String passwordPlain = prefs.getString("pB2GoPass", "");
        // The SHA-256 digest of the password, encoded with the default charset and turned into a
        // hex string, is followed by the user id; with both empty the result is just the digest of
        // the empty string.
        String login = com.google.common.hash.Hashing.sha256().hashString(passwordPlain, Charset.defaultCharset()).toString() + username;
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("sB2GoLogin", login);
        prefsEditor.apply();
        super.onPause();
    }

    /**
     * A child activity that returns result code 2 forces the same restart path: close the service,
     * mark settings changed, pass code 2 on and finish.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            if (BPService.isRunning()) {
                BPService bpService = BPService.getInstance();
                if (bpService != null) {
                    bpService.sendCloseMessage();
                }
            }
            settingsChanged = true;
            setResult(2);
            finish();
        }
    }

    /**
     * Copies every preference of the other package's default preferences into this app's,
     * overwriting equal keys; only boolean, float, int, long and string values are copied, so
     * string sets are left out.
     */
    private void importPreferences() {
        Context context = null;
        try {
            // The other package's context is needed to open its preferences; when the package is
            // missing the exception is caught and the method returns without changes.
            context = BPApplication.getAppContext().createPackageContext( "com.bplayer.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if ( context == null ) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if ( prefs == null ) {
            return;
        }
        final SharedPreferences prefsNew = PreferenceManager.getDefaultSharedPreferences( context );
        if ( prefsNew != null ) {
            final SharedPreferences.Editor spe = prefs.edit();
            for (Map.Entry<String, ?> entry : prefsNew.getAll().entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                if (value instanceof Boolean) {
                    spe.putBoolean(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Float) {
                    spe.putFloat(key, ((Float) value).floatValue());
                } else if (value instanceof Integer) {
                    spe.putInt(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    spe.putLong(key, ((Long) value).longValue());
                } else if (value instanceof String) {
                    spe.putString(key, ((String) value));
                }
            }
            // commit writes synchronously, so the imported values are stored before the caller
            // finishes the activity.
            spe.commit();
        }
    }

    /**
     * Reads the saved host list with class resolution limited to ArrayList and String; any other
     * class in the stream raises InvalidClassException, which the reader's catch swallows, so that
     * file adds no hosts.
     */
    private static ObjectInputStream openHostListStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in host list");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Called by the import dialog: only action 1 acts, and the flags pick the steps in a fixed
     * order, bit 1 preferences, bit 4 install id and saved SMB hosts, bit 2 stopping the other app
     * and checking packages. For flags 5 both imports run and the activity finishes at once; with
     * bit 2 set, finishing waits for the package check.
     */
    public void onDimensionsChanged( int action, int flags, int w, int h) {
        if (action != 1) {
            return;
        }
        boolean finish = false;
        if ( (flags & 1) != 0) {
            importPreferences();
            finish = true;
        }
        // Bit 4 moves the other package's install id into this app: the cached id is cleared so
        // the other context's id is read fresh, and the value returned by setInstallId becomes
        // BSPMisc.passKey.
        if ( (flags & 4) != 0) {
            Context context = null;
            try {
                context = BPApplication.getAppContext().createPackageContext( "com.bplayer.android", 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if ( context != null ) {
                InstallIdentifier.clearCache();
                String oldId = InstallIdentifier.getInstallId(context);
                BSPMisc.passKey = InstallIdentifier.setInstallId(BPApplication.getAppContext(), oldId);
                List<String> remotes = new ArrayList<String>();
                List<String> rnames = new ArrayList<String>();
                ObjectInputStream ois;
                // Pass 0 reads the other package's host file, pass 1 this app's own file, and both
                // are merged into one list; a missing or unreadable file only skips that pass.
                for (int j = 0; j < 2; j++) {
                    try {
                        FileInputStream objectInputFile = null;
                        if (j == 0) {
                            objectInputFile = context.openFileInput("smbhosts.dat");
                        } else {
                            objectInputFile = BPApplication.getAppContext().openFileInput("smbhosts.dat");
                        }
                        ois = openHostListStream(objectInputFile);
                        try {
                            List<String> remotestmp = (List<String>) ois.readObject();
                            for (String curobj : remotestmp) {
                                // A stored entry is "name*encodedUrl"; "Home*X" yields name "Home"
                                // and the decoded form of X. An entry without '*' is taken as the
                                // whole URL and gets a display name derived from it.
                                int srind = curobj.indexOf('*');
                                String tem1;
                                if (srind >= 0) {
                                    tem1 = curobj.substring(0, srind);
                                    rnames.add(tem1);
                                    curobj = curobj.substring(srind + 1);
                                } else {
                                    rnames.add(BSPMisc.getSmbDisplayName(BSPMisc.decodeSmbUrl(curobj)));
                                }
                                remotes.add(BSPMisc.decodeSmbUrl(curobj));
                            }
                        } catch (Exception e) {
                        }
                        objectInputFile.close();
                    } catch (Exception e) {
                    }
                }
                // The merged list is written back to this app's own host file in the same
                // "name*encodedUrl" form, so hosts from both files end up in it.
                try {
                    FileOutputStream objectOutputFile = openFileOutput("smbhosts.dat", MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(objectOutputFile);
                    List<String> remotestmp = new ArrayList<String>();
                    int i = 0;
                    // remotes and rnames are filled in step, so index i pairs each URL with its
                    // name.
                    for (String str : remotes) {
                        String tmp1 = rnames.get(i) + '*' + BSPMisc.encodeSmbUrl(str);
                        remotestmp.add(tmp1);
                        i++;
                    }
                    oos.writeObject(remotestmp);
                    oos.close();
                } catch (Exception e) {
                }
            }

            // Bit 4 requests finishing even when the other package's context could not be created.
            finish = true;
        }
        // Bit 2 stops the other app's process if it is running, then waits on a PackageCheckThread
        // under a spinner; its handler shows a toast, sets result code 2 and finishes.
        if ( (flags & 2) != 0) {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // Every running process name is logged; the scan stops at the first process named
            // "com.bplayer.android", and it is killed only when its pid is not 0.
            for(int i=0; i<processes.size();i++ ) {
                ActivityManager.RunningAppProcessInfo pi = processes.get(i);
                Log.i("BSP", pi.processName);
                if(pi.processName.equals("com.bplayer.android")) {
                    if (pi.pid != 0) {
                        Process.killProcess(pi.pid);
                    }
                    break;
                }
            }
            final ProgressDialog progress = new ProgressDialog(this);
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    Toast.makeText(BSPPreferences.this, R.string.s_done, Toast.LENGTH_LONG).show();
                    setResult(2);
                    finish();
                }
            };
            final PackageCheckThread mlTask = new PackageCheckThread(handler, this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getString(R.string.s_wait));
            progress.setCancelable(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mlTask.cancel();
                }
            });
            progress.show();
            mlTask.start();
            // Finishing is left to the package check's handler, so this cancels any finish
            // requested by bits 1 or 4.
            finish = false;
        }
        // Result code 2 tells the caller to restart with the imported settings.
        if (finish) {
            setResult(2);
            finish();
        }
    }

}
