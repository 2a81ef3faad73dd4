/*
 * Shows an about box titled with the version number from BSPMisc and a fixed build label, listing
 * fixed release notes, with one OK button that only closes it.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class VersionDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Version " + BSPMisc.getVersionNumber() + " (20190729)");

            String updates;

            // Each note starts with a newline and a dash, so the message reads as a list.
            updates = "\n - better support for devices with \"notch\"" +
                        "\n - improved support for some HTTPS streams" +
                        "\n - added \"compatible mode\" for HW decoder, if you get black screen/audio only try to enable this option" +
                        "\n - other improvements and bug fixes" +
                        "\n - this is beta version" +
                        "\n - it might be unstable and some features may not be working, especially on Android < 21";

        // Cancelable, so the back key also closes the box.
        builder.setMessage(updates)
                .setCancelable(true)
                .setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // nothing to do
                }
            });

        return builder.create();
    }
}
