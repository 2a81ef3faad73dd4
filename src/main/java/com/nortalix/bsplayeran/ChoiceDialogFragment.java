/*
 * Builds a single-choice list dialog with a fixed title and a Cancel button, using values the
 * caller stores beforehand. setChoices must run before the dialog is created, because
 * onCreateDialog passes the stored items, checked index and listener straight to the builder.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ChoiceDialogFragment extends androidx.fragment.app.DialogFragment {
	private CharSequence[] items;
	private int checkedItem;
	private DialogInterface.OnClickListener listener;

	public ChoiceDialogFragment() {
		super();
	}

	public void setChoices(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
		this.items = items;
		this.checkedItem = checkedItem;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                
        builder.setTitle(R.string.s_sel_astream);
        builder.setNegativeButton(R.string.s_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    	dialog.cancel();
                    }
                }
        );
        // Picking an item calls the caller's listener but does not close the dialog, so that
        // listener must dismiss it when needed.
        builder.setSingleChoiceItems(items, checkedItem, listener);

        return builder.create();
	}
}
