/*
 * Single-choice list dialog with a Cancel button. The static show() fills the fields and displays
 * the dialog. Picking a row saves its index as an int preference under the given key, passes the
 * index to the caller's listener, then closes the dialog. Cancel only cancels the dialog and
 * leaves the preference unchanged.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ListChoiceDialog extends androidx.fragment.app.DialogFragment {
	private String title;
	private CharSequence[] items;
	/**
	 * The row that is checked when the dialog opens; -1 leaves no row checked.
	 */
	private int selectedIndex;
	private String prefKey;
	private DialogInterface.OnClickListener listener;
	
	public static void show(androidx.fragment.app.FragmentActivity activity,
			String title, CharSequence[] items, int selectedIndex, String prefKey, DialogInterface.OnClickListener l) {
		ListChoiceDialog newfr = new ListChoiceDialog();
		newfr.setTitle(title); newfr.setItems(items); newfr.setSelectedIndex(selectedIndex);
		newfr.setPrefKey(prefKey); newfr.setListener(l);
		// Kept across a rotation, since the fields above are not saved with the state.
		newfr.setRetainInstance(true);
		newfr.show(activity.getSupportFragmentManager(),"BSPGenericListDialog");
	}
	
	private void setTitle(String title) {
		this.title = title;		
	}

	private void setItems(CharSequence[] items) {
		this.items = items;
	}
	
	private void setSelectedIndex(int index) {
		this.selectedIndex = index;		
	}
	
	private void setPrefKey(String key) {
		this.prefKey = key;
	}
	
	private void setListener(DialogInterface.OnClickListener l) {
		this.listener = l;		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the app's default preferences, so the key sits alongside the other settings.
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface di, int whichButton) {
				di.cancel();
			}
		});
		
		builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface di, int which) {
				// Remember the chosen index under the given preference key
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(prefKey, which);
					// commit() writes synchronously, so the value is already stored when the
					// listener runs and can read it back.
					ed.commit();
				}
				listener.onClick(di, which);				
				di.dismiss();					
			}
		});
		return builder.create(); 
	}
	
}
