/*
 * Shows a titled list of choices whose labels and title come from the fragment arguments "items"
 * and "title". It forwards the index of the tapped row to the listener set through
 * setOnItemClickListener.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AspectRatioDialog extends DialogFragment {
    private CharSequence[] items;
    private String title;
    private DialogInterface.OnClickListener listener;

    public void setOnItemClickListener(DialogInterface.OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read once here. onCreateDialog runs later and only reads these fields.
        items = getArguments().getCharSequenceArray("items");
        title = getArguments().getString("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            // The listener must be set before a row is tapped. The index is passed on unchanged,
            // so the first label gives 0.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                   listener.onClick(dialog, which);
                }
            });
            return builder.create();
    }
}
