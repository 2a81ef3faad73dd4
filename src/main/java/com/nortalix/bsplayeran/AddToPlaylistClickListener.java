/*
 * Handles a pick in the add-to-playlist list for library content. Position 0 opens a dialog to
 * name a new playlist, handled by AddToPlaylistNameCallback, and position n adds the content to
 * the playlist at cursor row n-1. Either the list of content ids or the single itemId is added.
 * When extraValue is positive, each added item is also passed to removeContentItem with that
 * value, and the activity is told that the database changed.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

class AddToPlaylistClickListener implements DialogInterface.OnClickListener {
    /**
     * Content ids as boxed Long values; when this is null, itemId is added instead.
     */
    final ArrayList itemIds;
    final BPMediaLib lib;
    final BSPMain_new activity;
    final long itemId;
    final Cursor cursor;
    final long extraValue;

    AddToPlaylistClickListener(BSPMain_new activity, BPMediaLib lib, ArrayList itemIds, long extraValue, long itemId, Cursor cursor) {
        this.activity = activity;
        this.lib = lib;
        this.itemIds = itemIds;
        this.extraValue = extraValue;
        this.itemId = itemId;
        this.cursor = cursor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            AddToPlaylistNameCallback nameCallback = new AddToPlaylistNameCallback(this);
            cursor.close();
            AlertDialog nameDialog = LibraryScanner.createPlaylistNameDialog(this.activity, 0L, nameCallback);
            nameDialog.setOnDismissListener(new AddToPlaylistDismissListener(this));
            nameDialog.show();
        } else {
            // Unlike AddPathClickListener there is no header row here, so the offset is always 1;
            // for example, position 2 reads cursor row 1.
            this.cursor.moveToPosition(which - 1);
            long playlistId = this.cursor.getLong(0);
            long sortOrder;
            if (this.itemIds != null) {
                Iterator iterator = this.itemIds.iterator();
                // Ids are appended after the playlist's current highest sort order. Example: with
                // a maximum of 7, three ids get orders 8, 9 and 10.
                sortOrder = this.lib.getMaxPlaylistSortOrder(playlistId);

                while(iterator.hasNext()) {
                    long contentId = (Long)iterator.next();
                    ++sortOrder;
                    this.lib.addContentToPlaylist(playlistId, contentId, sortOrder);
                    if (this.extraValue > 0L) {
                        this.lib.removeContentItem(contentId, this.extraValue);
                    }
                }
            } else {
                // A single item is added with sort order 0 rather than after the playlist's
                // existing entries.
                this.lib.addContentToPlaylist(playlistId, this.itemId, 0L);
                if (this.extraValue > 0L) {
                    this.lib.removeContentItem(this.itemId, this.extraValue);
                }
            }

            Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.s_itemadded), 0).show();
            this.cursor.close();
            this.lib.close();
            // databaseChanged runs only when items were removed, and only after lib is closed.
            if (this.extraValue > 0L) {
                this.activity.databaseChanged(1);
            }
        }

    }
}
