package com.nortalix.bsplayeran;

/**
 * The app's build configuration class, which ACRA is given for its reports. An Android build
 * generates it; this build keeps it empty.
 */
public final class BuildConfig {
}
