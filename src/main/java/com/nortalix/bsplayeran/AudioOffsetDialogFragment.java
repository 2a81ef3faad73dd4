/*
 * Lets the user adjust an audio offset with a seek bar. Each user move is reported live to an
 * OffsetChangeListener, and OK and reset are reported with a "remember" flag. configure must run
 * before the dialog is built, because every handler calls the listener directly. The bar holds the
 * offset in 10 ms steps around a midpoint.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AudioOffsetDialogFragment extends DialogFragment {
	
	private OffsetChangeListener listener;
	private boolean rememberOffset;
	private int currentOffset;
	/**
	 * Progress 300 means 0 ms, and with a max of 600 the bar spans -3000 to +3000 ms in 10 ms
	 * steps.
	 */
	private final int zeroProgress = 300;
	private final int maxProgress = 600;
		
    public void configure(OffsetChangeListener listener,
    		boolean rmbOffsetSetting, int currentOffset) {
    	this.listener = listener;
    	this.rememberOffset = rmbOffsetSetting;    	
    	this.currentOffset = currentOffset;
    }    
	
	@Override
	public Dialog onCreateDialog(Bundle iState) {		 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View layout = getActivity().getLayoutInflater().inflate(R.layout.tszdialog, null);
		builder.setView(layout);
		builder.setTitle(R.string.s_aud_offs);		
		
		CheckBox rmboff = (CheckBox) layout.findViewById(R.id.cbrmbaofs);		
		rmboff.setChecked(rememberOffset);
		rmboff.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				CheckBox cb = (CheckBox)view;
				// The checkbox state is kept in the field, so OK and reset report the latest
				// choice.
				rememberOffset = cb.isChecked();
			}
		});

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onApply(rememberOffset);
			}
		});		

		final SeekBar seekBar = (SeekBar)layout.findViewById(R.id.sbar);
		final TextView offsetText = (TextView)layout.findViewById(R.id.aofstxt);				
		seekBar.setMax(this.maxProgress);
		// Offset to progress: 250 ms gives 25 + 300 = 325. -1234 ms gives -123 + 300 = 177, shown
		// as -1230 ms, because integer division truncates toward zero. SeekBar clamps values
		// outside 0..600.
		int sp = currentOffset / 10 + zeroProgress;
		seekBar.setProgress(sp);
		offsetText.setText(((sp - zeroProgress) * 10) + getString(R.string.s_msec));
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar v) {
				;
			}
			
			public void onStartTrackingTouch(SeekBar v) {
				;
			}
			
			public void onProgressChanged(SeekBar v, int pos, boolean f_byuser) {
				// Programmatic changes, such as the reset below, are ignored here, so only user
				// drags reach onOffsetChanged.
				if (f_byuser == false) return;
				int npos = (pos - zeroProgress) * 10;
				offsetText.setText(npos + getString(R.string.s_msec));
				listener.onOffsetChanged(npos);					
			}
		});
		
		
		Button resetbtn = (Button)layout.findViewById(R.id.aofsbtn);
		resetbtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The listener is told first; the following setProgress(300) fires no
				// onOffsetChanged because it is not a user change.
				listener.onReset(rememberOffset);
				offsetText.setText("0" + getString(R.string.s_msec));
				seekBar.setProgress(zeroProgress);				
			}
		});		
		
		return builder.create();
	}
	
	public interface OffsetChangeListener {
    	void onOffsetChanged(int offset);
    	void onApply(boolean rememberApply);
    	void onReset(boolean rememberApply);
    }

	
}
