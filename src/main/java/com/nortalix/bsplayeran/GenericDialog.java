/*
 * Reusable alert dialog fragment with an OK button. Title and message come from resource ids or
 * strings, and a nonzero resource id wins over a string. The cancelable flag and an optional
 * customizer are kept in fields and applied when onCreateDialog builds the dialog. The static
 * show() displays a non-cancelable dialog from resource ids, while newInstance() lets the caller
 * finish the builder through a customizer.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class GenericDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * 0 means no resource, so onCreateDialog falls back to the title string and shows no title if
	 * that is null too.
	 */
	private int titleResId = 0;
	private int messageResId = 0; 
	private String title = null;
	private String message = null;
	private boolean cancelable = false; 
	private DialogCustomizer customizer = null;
	private DialogInterface.OnClickListener positiveListener;
	
	public static void show(androidx.fragment.app.FragmentManager manager,
		int tid, int mid, DialogInterface.OnClickListener l) {
		GenericDialog newfr = new GenericDialog();
		newfr.setTitleResId(tid);
		newfr.setMessageResId(mid);
		newfr.setPositiveListener(l);
		newfr.setCancelable(false);
		// Shown under a fixed tag, so callers can find the dialog by that tag.
		newfr.show(manager, "BSPGenericDialog");
	}

	public static GenericDialog newInstance(DialogInterface.OnClickListener l, DialogCustomizer customizer) {
		GenericDialog newfr = new GenericDialog(); 
		newfr.setPositiveListener(l);
		newfr.setCustomizer(customizer);
		return newfr;
	}	
	
	/**
	 * Overridden to store the flag in a field that is applied to the builder when the dialog is
	 * created; the fragment keeps it too, as it applies it to the dialog after creation.
	 */
	@Override public void setCancelable(boolean value) {
		super.setCancelable(value);
		cancelable = value;
	}
	
	public void setCustomizer(DialogCustomizer value) {
		customizer = value;		
	}
	
	private void setTitleResId(int value) {
		titleResId = value;
	}

	private void setMessageResId(int value) {
		messageResId = value;
	}
	
	public void setTitle(String value) {
		title = value;
	}

	public void setMessage(String value) {
		message = value;
	}

	private void setPositiveListener(DialogInterface.OnClickListener l) {
		positiveListener = l;		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (titleResId != 0) {
			builder.setTitle(titleResId);	
		} else 
		if (title != null) {
			builder.setTitle(title);
		}
		
		if (messageResId != 0) {
			builder.setMessage(messageResId);	
		} else 
		if (message != null) {
			builder.setMessage(message);
		}		 
		
		builder.setCancelable(cancelable);
		builder.setPositiveButton(R.string.s_ok, positiveListener);
		
		if (customizer != null) {	
			// The customizer receives the builder with the title, message, cancel flag and OK
			// button already set, and it must return the finished dialog itself.
			return customizer.customize(builder);
		} else {
			return builder.create(); 
		}	
	}

	public interface DialogCustomizer {
		Dialog customize(AlertDialog.Builder builder);
	}
	
}
