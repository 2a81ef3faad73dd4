/*
 * Asks the user for a URL in a single-line text field and passes the text to the host activity on
 * OK. The field is pre-filled from the clipboard when the clipboard holds plain text containing
 * "://". The host must implement OpenUrlListener; onAttach stores it and the OK handler calls it.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class OpenUrlDialog extends DialogFragment {
    public interface OpenUrlListener {
        void onUrlEntered(DialogFragment dialog, String url);
    }

    OpenUrlListener listener;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time if the host does not implement the interface, rather
            // than later when OK is pressed.
            listener = (OpenUrlListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException (activity.toString() + " must implement BSPOpenURLDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.s_openurl);

        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);

        // copy a link from clipboard if it exists and looks like an URL
        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
            if (clipDescription != null) {
                do {
                    if (!clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) break;
                    ClipData clipData = clipboard.getPrimaryClip();
                    CharSequence clipText = clipData.getItemAt(0).getText();
                    if (clipText == null) break;
                    String text = clipText.toString();
                    if (text.contains("://")) {
                        input.setText(text);
                    }
                } while (false);
            }
        }

        adb.setView(input);

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String url = input.getText().toString();
                if (url == null) return;

                // The text is passed as typed, so an empty or non-URL string reaches the listener
                // unchanged.
                listener.onUrlEntered(OpenUrlDialog.this, url);
            }
        });

        adb.setNegativeButton(R.string.s_cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return(adb.create());
    }
}
