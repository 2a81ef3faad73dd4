/*
 * Holds app-wide theme settings in static fields. init fills them once from the default shared
 * preferences, choosing the dark theme when pdtheme is "1" and the light one otherwise. apply
 * resets the colour, icon and dialog fields to defaults, records the mode and sets loaded, which
 * stops init from running twice.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

public class ThemeConfig
{
	public static int themeRes = R.style.BSPTheme;
	public static int popupThemeRes = R.style.BSPPBTheme;
	public static int dialogTheme;
	public static int themeMode;
	public static int listBackground, toolbarColor;
	public static int selectedTab = -1;
	public static int textColor, iconColor, subtitleColor;
	public static int primaryColor, accentColor;
	public static int tabBrowseIcon;
	public static int tabPlaylistIcon;
	public static int tabVideoIcon;
	public static Drawable backgroundDrawable;
	public static boolean loaded;
	public static boolean useDefault = true;
	public static float density;
	public static int highlightColor;	
	public static boolean lightTheme;
	public static int itemBackground;
	public static Drawable listDivider;
	public static boolean transparentBackground;
	public static int backgroundColorRes; /* background color based on theme */
	public static boolean compactMode;
	public static void init(Context context)
	{
		// loaded is set only by apply. If no preferences are available, init runs again on the
		// next call.
		if (ThemeConfig.loaded) return;
		themeRes = R.style.BSPTheme_Light;
		popupThemeRes = R.style.BSPPBTheme_Light;
		// density is read before the preferences, so it is set even when they are missing.
		density = context.getResources().getDisplayMetrics().density;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    if (prefs != null)
	    {
			String s = prefs.getString("pdtheme", "0");
			if (s != null && s.equals("1")) {
				themeRes = R.style.BSPTheme;
				popupThemeRes = R.style.BSPPBTheme;				
			} 
			else {
				themeRes = R.style.BSPTheme_Light;
				popupThemeRes = R.style.BSPPBTheme_Light;
			}
			ThemeConfig.apply(context, 2);
	    }
	    // The app's light style and two AppCompat light styles count as light, and this choice
	    // selects the matching platform background colour.
	    lightTheme = themeRes == R.style.BSPTheme_Light
	    		|| themeRes == R.style.Theme_AppCompat_Light
	    		|| themeRes == R.style.Theme_AppCompat_Light_DarkActionBar;
	    backgroundColorRes = lightTheme ? android.R.color.background_light : android.R.color.background_dark;
	}
	
	public static void apply(Context context, int themeMode)
	{
		listBackground = 0;
		toolbarColor = 0;
		selectedTab = 0;
		textColor = 0;
		iconColor = 0;
		subtitleColor = 0;
		accentColor = 0;
		backgroundDrawable = null;
		primaryColor = 0;
		tabBrowseIcon = R.drawable.ic_tab_browse;
		tabPlaylistIcon = R.drawable.ic_tab_playlist;
		tabVideoIcon = 0;
		loaded = true;
		dialogTheme = 0;
		highlightColor = 0;
		compactMode = false;
		ThemeConfig.themeMode = themeMode;
		if (themeMode == 0)
			toolbarColor = 0;
	}
}
