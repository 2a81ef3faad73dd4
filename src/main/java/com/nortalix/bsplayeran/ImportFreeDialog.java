/*
 * Shows a multi-choice list from a string array and collects the checked rows in a bit mask.
 * Import passes the mask to the callback as onDimensionsChanged(1, mask, 0, 0), and Cancel does
 * nothing. setCallback must be called before Import is pressed.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ImportFreeDialog extends androidx.fragment.app.DialogFragment {
	DimensionListener callback = null;
	int selectedMask = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.s_loadfreepref)
        	.setMultiChoiceItems(R.array.bp_impfree, null, new DialogInterface.OnMultiChoiceClickListener() {
        		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        			// One bit per list item
        			int mask = 1 << which;
        			// For example, checking rows 0 and 2 gives mask 0b101 = 5, and then unchecking
        			// row 0 leaves 4.
        			if (isChecked) {
           				selectedMask |= mask;        				
        			} else {
        				selectedMask &= ~mask;    				
        			}
        		}
        	})
        	.setPositiveButton(R.string.s_import, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			callback.onDimensionsChanged(1, selectedMask, 0, 0);
        		}
        	})
        	.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			
        		}
        	});		
		
		return builder.create(); 
	}
	
	public void setCallback(DimensionListener cb) {
		callback = cb;		
	}
	
}
