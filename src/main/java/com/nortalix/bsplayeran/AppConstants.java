/*
 * Groups the string keys, type codes, ad unit strings and numeric action codes that other classes
 * share. Every field is public static but not final, so any code may reassign one and all readers
 * then see the new value. Each ACTION value equals the number in its name.
 */
package com.nortalix.bsplayeran;

public final class AppConstants {
	public static String KEY_ITEM_ID = "md_itemid";
	public static String KEY_IS_DIR = "md_isdir";

	public static String KEY_OPT_RESYNC = "md_o_resync";
	public static String KEY_OPT_FORCE_PM = "md_o_forcepm";
	public static String KEY_OPT_FROMS = "md_o_froms";

	public static int TYPE_FIRST = 1;
	public static int TYPE_SECOND = 2;

	public static String AD_UNIT_1 = "YOUR_AD_UNIT_ID_1";
	public static String AD_UNIT_2 = "YOUR_AD_UNIT_ID_2";
	public static String AD_UNIT_3 = "YOUR_AD_UNIT_ID_3";

	// identificatori actiuni de executat
	public static int ACTION_500 = 500;
	public static int ACTION_501 = 501;
	public static int ACTION_504 = 504;
	public static int ACTION_502 = 502;
	public static int ACTION_503 = 503;
	public static int ACTION_600 = 600;
	public static int ACTION_601 = 601;
	/**
	 * MediaLibraryTask sends this as the message code when its job ends, and sets arg1 to 3 and
	 * arg2 to the removed count only when that count is above zero.
	 */
	public static int ACTION_602 = 602;
	public static int ACTION_603 = 603;
	public static int ACTION_604 = 604;
	public static int ACTION_605 = 605;
	public static int ACTION_615 = 615;
	public static int ACTION_606 = 606;
	public static int ACTION_607 = 607;

	public static int ACTION_608 = 608;
	public static int ACTION_609 = 609;

	public static int ACTION_610 = 610;
	public static int ACTION_611 = 611;
	public static int ACTION_612 = 612;
	public static int ACTION_613 = 613;
	public static int ACTION_614 = 614;

	public static int ACTION_616 = 616;

	public static String KEY_ACTION = "amdaction";
	public static String KEY_STRING = "md_string";
	public static String KEY_ORIGINAL_FILE = "md_orgfile";
	public static String KEY_IS_HLS_PLAYLIST = "md_ishlspl";

}
