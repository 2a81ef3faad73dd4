/*
 * Shows a dialog with one seek bar that reports size changes to a DimensionListener live while the
 * user drags; OK only dismisses it. The arguments bundle supplies the mode and the layout width
 * and height. Mode 1 sizes the bar around BitmapUtils.iconWidth, and any other mode sizes it
 * around the layout dimensions.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

public class SeekDialogFragment extends androidx.fragment.app.DialogFragment {
	public static String KEY_START_TV_VALUE = "sd_starttvval";
	public static String KEY_LAYOUT_WIDTH = "sd_layw";
	public static String KEY_LAYOUT_HEIGHT = "sd_layh";

	private int mode;
	private int layoutWidth=0;
	private int layoutHeight=0;
	private DimensionListener listener=null;

	public SeekDialogFragment() {
		super();
	}

	/**
	 * Landscape uses 75% of the height, and portrait takes 75% of the width divided by 16:9.
	 * Example: width 1080 and height 1920 give 810 and then 455, while 1920 by 1080 gives 810.
	 */
	private int computeSeekMax() {

		int ms=0;
		if (layoutWidth>layoutHeight) {
			ms = (int) (layoutHeight*0.75);
		} else {
			ms = (int) (layoutWidth*0.75);
			ms = (int) (ms/1.777777778);
		}
		return ms;
	}

	public void setListener(DimensionListener dimListener) {
		listener = dimListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		double maxd;

		Bundle bun = getArguments();
		if (bun!=null) {
			mode = bun.getInt(KEY_START_TV_VALUE, 0);
			layoutWidth = bun.getInt(KEY_LAYOUT_WIDTH, 0);
			layoutHeight = bun.getInt(KEY_LAYOUT_HEIGHT, 0);
		}

		final androidx.fragment.app.FragmentActivity owner = getActivity();
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.tszdialog, null);
		// Hides the shared layout's offset text, checkbox and button, leaving the seek bar.
		if (view!=null) {
			View tv = view.findViewById(R.id.aofstxt);
			if (tv!=null) tv.setVisibility(View.GONE);
			View cb = view.findViewById(R.id.cbrmbaofs);
			if (cb!=null) cb.setVisibility(View.GONE);
			View btn = view.findViewById(R.id.aofsbtn);
			if (btn!=null) btn.setVisibility(View.GONE);
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        
		builder.setView(view);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		SeekBar sbar = (SeekBar)view.findViewById(R.id.sbar);
		maxd = 2.0;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			int xsizeMask = Configuration.SCREENLAYOUT_SIZE_MASK;
			if ((getResources().getConfiguration().screenLayout & xsizeMask)==Configuration.SCREENLAYOUT_SIZE_XLARGE) maxd = 2.5;
		}
		// Mode 1 allows up to 2 icon widths, or 2.5 on extra-large screens; other modes get three
		// quarters of computeSeekMax, so 810 becomes 607. Missing arguments leave the width and
		// height at 0, so the maximum is 0.
		int max = (int) (mode == 1 ? BitmapUtils.iconWidth * maxd : (computeSeekMax() - (computeSeekMax() * 0.25)));
		sbar.setMax(max);
		// In other modes the start value max + reservedSize exceeds max whenever reservedSize is
		// positive, and the seek bar clamps it to max.
		sbar.setProgress(mode == 1 ? BitmapUtils.itemOffset - BitmapUtils.iconWidth : max + BitmapUtils.reservedSize);
		sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
				if (!fromTouch) return;
				int newVal = progress;
				// Adds back the icon width taken off the start progress: with itemOffset 150 and
				// iconWidth 100 the bar starts at 50 and reports 150. The third argument is this
				// value minus the bar maximum.
				if (mode == 1) newVal = progress + BitmapUtils.iconWidth;

				if (listener != null) listener.onDimensionsChanged(mode, newVal,newVal - s.getMax(), 0);
			}
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}
        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
		});

		return builder.create();
	}
}
