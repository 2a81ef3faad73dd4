/*
 * Builds a repeat-mode picker with three choices, stored as index 0 to 2 in "prepmode" with 2 as
 * the default, and a shuffle checkbox in a custom title view, stored in "shuffmode". Each change
 * is saved to preferences first and then reported to the listener given to setListener. That
 * listener must be set before the dialog is shown, because it is called without a null check.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

public class RepeatModeDialog extends DialogFragment {
	private RepeatModeListener listener;
	
	public interface RepeatModeListener {
		void onShuffleChanged(boolean shuffle);
		void onRepeatModeSelected(int mode);
	}

	public void setListener(RepeatModeListener listener) {
		this.listener = listener;
	}
	
	@Override public Dialog onCreateDialog(Bundle arg0) {
		Activity act = getActivity();
		
		CharSequence[] items = {
			act.getString(R.string.s_repeatnone), 
			act.getString(R.string.s_repone), 
			act.getString(R.string.s_repall)
		};

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);

		View linv = LayoutInflater.from(act).inflate(R. layout.pbmct, null);
		builder.setCustomTitle(linv);
		CheckBox cb = (CheckBox) linv.findViewById(R.id.pbmcb);
		// Toggling shuffle saves and reports at once and leaves the dialog open.
		cb.setChecked(sp.getBoolean("shuffmode", false));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				BSPMisc.setBoolPref(BPApplication.getAppContext(), "shuffmode", isChecked);
				listener.onShuffleChanged(isChecked);
			}
		});

		builder.setTitle(R.string.s_repmode);
		builder.setNegativeButton(act.getString(R.string.s_cancel),
					new android.content.DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		// Picking a mode saves its index, notifies the listener and closes the dialog; Cancel
		// closes it without saving anything.
		builder.setSingleChoiceItems(items, sp.getInt("prepmode", 2), new android.content.DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
							BSPMisc.setIntPref(BPApplication.getAppContext(), "prepmode", which);
							listener.onRepeatModeSelected(which);
							dialog.dismiss();
						}
					});
		return builder.create();
	}
}
