package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The dialog is built entirely by the factory, which must be set before showing. It receives
 * savedInstanceState, not the arguments.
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return factory.create(savedInstanceState);
    }
}
