/*
 * When a dialog button is pressed, reads the text in the dialog's bsp_deldlg_id field, dismisses
 * the dialog and then passes that text to the callback. The dialog must be an
 * android.app.AlertDialog that holds that field.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	private ValueCallback callback;

	public DeleteConfirmListener(ValueCallback vc) {
		callback = vc;
	}

        public void onClick(DialogInterface dialog, int which) {
           AlertDialog alertDialog = (AlertDialog) dialog;
             EditText etv = (EditText)alertDialog.findViewById(R.id.bsp_deldlg_id);
             String Result = etv.getText().toString();
		dialog.dismiss();
		callback.accept(Result);
	}
}
