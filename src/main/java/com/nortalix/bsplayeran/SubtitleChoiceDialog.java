package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The dialog is built entirely by the factory, which must be set before showing. It receives
 * savedInstanceState, not the arguments. A fragment the system restores without it closes.
 */
public class SubtitleChoiceDialog extends DialogFragment {

    private DialogFactory factory;

    public interface DialogFactory {
        Dialog create(Bundle args);
    }

    void setFactory(DialogFactory factory){
        this.factory = factory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system, the fragment has no factory: it closes instead of building.
        if (factory == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return factory.create(savedInstanceState);
    }
}
