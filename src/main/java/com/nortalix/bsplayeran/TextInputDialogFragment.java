package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A single-line text prompt. configure must run before showing, because both buttons call
 * listener; the fragment is retained across a rotation so it keeps them.
 */
public class TextInputDialogFragment extends DialogFragment {

    private String title, message, initialText;

    private TextInputListener listener;

    private EditText input;

    public interface TextInputListener {
        void onConfirm(String text);
        void onCancel();
    }

    public void configure(TextInputListener listener, String title, String message, String initialText) {
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.initialText = initialText;
        // Kept across a rotation, since these fields are not saved with the state.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        input = new EditText(getActivity());
        // Single line, so Enter cannot add a line break to the returned text.
        input.setSingleLine(true);
        if(initialText!=null){
            input.setText(initialText);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(title != null) {
            builder.setTitle(title);
        }
        if(message != null) {
            builder.setMessage(message);
        }
        builder.setView(input)
               .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read when the button is tapped, so it includes the user's
                        // edits.
                        listener.onConfirm(input.getText().toString());
                    }})
                .setNegativeButton(R.string.s_cancel,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel();
                    }
                });

        // Create the AlertDialog object and return it
        input.setFocusable(true);
        // Made focusable here so that requestFocus below can take focus.
        input.setFocusableInTouchMode(true);
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // input stays null until onCreateDialog has run.
        if(input != null){
            input.requestFocus();
            Window window = getDialog().getWindow();
            if(window != null) {
                // Asks for the soft keyboard to be shown when the window gets focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

}
