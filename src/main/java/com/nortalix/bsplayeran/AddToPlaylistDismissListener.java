/*
 * Closes the parent AddToPlaylistClickListener's lib whenever its name dialog is dismissed,
 * because that listener leaves lib open for the name callback.
 */
package com.nortalix.bsplayeran;

import android.content.DialogInterface;

class AddToPlaylistDismissListener implements DialogInterface.OnDismissListener {
    final AddToPlaylistClickListener outer;

    AddToPlaylistDismissListener(AddToPlaylistClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.outer.lib.close();
    }
}
