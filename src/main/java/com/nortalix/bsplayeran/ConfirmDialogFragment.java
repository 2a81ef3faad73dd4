/*
 * Builds a yes/no alert from the title, message and listener given to configure. configure must
 * run before the dialog is created, because onCreateDialog only reads those fields. The yes button
 * calls onConfirm and the no button calls onCancel.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    private ConfirmListener listener;
    private String title;
    private String message;
    
    public interface ConfirmListener{
      public void onConfirm();
      public void onCancel();
    }
    
    void configure(String title, String message, ConfirmListener listener){
      this.title = title;
      this.message = message;
      this.listener = listener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title or message is left off the dialog, so either one may be omitted.
        if(title!=null){
            builder.setTitle(title);
        }
        if(message!=null){
            builder.setMessage(message);
        }
        // Back or an outside tap closes the dialog without calling the listener, because no cancel
        // listener is set. Only the no button reaches onCancel.
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirm();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onCancel();
                // The no path cancels the dialog after calling onCancel, so the dialog ends as
                // cancelled and not just dismissed.
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
