/*
 * Closes the parent AddPathClickListener's lib whenever its new-playlist name dialog is dismissed,
 * whether or not a name was accepted.
 */
package com.nortalix.bsplayeran;

import android.content.DialogInterface;

class AddItemDismissListener implements DialogInterface.OnDismissListener {
    final AddPathClickListener outer;

    AddItemDismissListener(AddPathClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.outer.lib.close();
    }
}
