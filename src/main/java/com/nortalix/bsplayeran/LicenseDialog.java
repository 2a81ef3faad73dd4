/*
 * Shows a license notice whose text and buttons depend on the boolean argument g_gen_par1. Each
 * outcome reaches the callback through onDimensionsChanged, with the code in the first argument: 1
 * to retry, 2 to buy, 3 to exit. Exit is also reported when the dialog is cancelled. setCallback
 * must be called before the dialog can be answered.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class LicenseDialog  extends androidx.fragment.app.DialogFragment {
	private boolean retryable = false; 
	private DimensionListener callback = null;
	
	public void setCallback(DimensionListener cb) {
		callback = cb;		
	}
	
	/**
	 * Reports code 3 when the dialog is cancelled, the same as pressing Exit.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		callback.onDimensionsChanged(3, 0, 0, 0);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// With no arguments or no key, the dialog stays in its non-retryable purchase form.
			retryable = bundle.getBoolean("g_gen_par1", false);
		}
		
		return new AlertDialog.Builder(getActivity())
           .setTitle("NortaLix is not licensed.")
           .setMessage(retryable ? "Unable to validate license. Check if a network connection is available." : "This application is not licensed. Please purchase licensed version from Android Market.")
           .setPositiveButton(retryable ? "Retry" : "Buy", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	   if (retryable) {            		   
            		   callback.onDimensionsChanged(1, 0, 0, 0);
            	   } else {
            		   callback.onDimensionsChanged(2, 0, 0, 0);
            	   }    
               }
           })
           .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                            	 callback.onDimensionsChanged(3, 0, 0, 0);            	 
                                }  				  
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			                             @Override
			                             public void onCancel(DialogInterface dialog) {
			                            	callback.onDimensionsChanged(3, 0, 0, 0);            	 
			                             }
			                         })
			.create();
	}
}
