/*
 * Sets up process-wide state when the app starts. attachBaseContext installs multidex on old
 * Android releases and starts ACRA crash reporting. Outside ACRA's sender process, onCreate then
 * stores the application context and runs a one-time preference setup keyed on the "wasdefprefset"
 * flag. It finally initializes the codec checker and starts the player engine.
 */
package com.nortalix.bsplayeran;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

public class BPApplication extends Application
{
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed only on releases up to KITKAT_WATCH; newer runtimes load multiple
        // dex files themselves.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
            MultiDex.install(this);
        // ACRA is initialized here rather than in onCreate so that it is active as early as
        // possible in the process lifetime.
        ACRA.init(this, new CoreConfigurationBuilder()
                .withReportFormat(StringFormat.KEY_VALUE_LIST).withBuildConfigClass(BuildConfig.class));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The separate ACRA process used for sending reports stops here, so it never touches
        // preferences, the codec checker or the engine.
        if (ACRA.isACRASenderServiceProcess())
            return;

        appContext = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is false on a first launch or after the preference store was wiped, so this
        // block runs once per fresh store and later launches skip it.
        if (prefs.getBoolean("wasdefprefset", false) == false)
        {
            // clear preferences saved by an older version, keeping only its version number
            int pv = prefs.getInt( "ipbspiver", 0);
            // Only a stored version from 1 to 47 triggers the wipe; 0 is the default, meaning no
            // version was ever saved.
            if ( pv > 0 && pv < 48 )
            {
                SharedPreferences.Editor spe = prefs.edit();
                if ( spe != null )
                {
                    // Committing the clear and then the put as two separate steps leaves the saved
                    // version number as the only stored entry.
                    spe.clear();
                    spe.commit();
                    spe.putInt( "ipbspiver", pv );
                    spe.commit();
                }
            }

            // set default prefs
            PreferenceManager.setDefaultValues(this, R.xml.pref_audio, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_gestures, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_network, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_other, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_pback, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_subs, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_ui, true);

            UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

            // mark defaults as set
            SharedPreferences.Editor spe = prefs.edit();
            spe.putBoolean("wasdefprefset", true);
            spe.apply();
        }

        CodecChecker.init();

        BPBaseEngine pe = BPlayerEngine.getInstance();
        // A result of -1 (the core was already started) leads to a stop call before the app goes on.
        if ( pe.initialize() == -1 )
            pe.stop();
    }

    /**
     * Returns null until onCreate has run, and stays null in the ACRA sender process because
     * onCreate returns there before assigning it.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
