/*
 * Handles a pick in the add-to-playlist list for a path. Position 0 opens a dialog to name a new
 * playlist, whose result goes to AddItemNameCallback. Other positions choose a target playlist and
 * add the path to it. When hasHeader is set, position 1 creates a playlist called playlistName and
 * the remaining positions map onto rows of the playlist cursor. Playlist files and item lists are
 * scanned, single files are added directly and directories are scanned. The cursor is closed on
 * every path, and lib is closed here or, for a new name, by AddItemDismissListener.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

class AddPathClickListener implements DialogInterface.OnClickListener {
    final BPMediaLib lib;
    final ArrayList items;
    final BSPMain_new activity;
    final MediaItem item;
    /**
     * Rows of existing playlists, each holding its playlist id in column 0. The first row sits at
     * list position 1, or at position 2 when hasHeader is set.
     */
    final Cursor cursor;
    final boolean hasHeader;
    final String path;
    final boolean resync;
    final boolean smb;
    final boolean recursive;
    /**
     * Name used only when hasHeader is set and position 1 is picked.
     */
    final String playlistName;

    AddPathClickListener(BSPMain_new activity, ArrayList items, String path, BPMediaLib lib, boolean resync, boolean smb, boolean recursive, MediaItem item, Cursor cursor, boolean hasHeader, String playlistName) {
        this.activity = activity;
        this.items = items;
        this.path = path;
        this.lib = lib;
        this.resync = resync;
        this.smb = smb;
        this.recursive = recursive;
        this.item = item;
        this.cursor = cursor;
        this.hasHeader = hasHeader;
        this.playlistName = playlistName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean rescan = false;

        long playlistId;
        long itemId;
        if (which == 0) {
            AddItemNameCallback nameCallback = new AddItemNameCallback(this);
            // The cursor is no longer needed once a new name is being asked for, but lib stays
            // open because AddItemNameCallback still uses it; the dismiss listener closes lib
            // afterwards.
            cursor.close();
            AlertDialog nameDialog = LibraryScanner.createPlaylistNameDialog(this.activity, 0L, nameCallback);
            nameDialog.setOnDismissListener(new AddItemDismissListener(this));
            nameDialog.show();
        } else {
            // Example: a .m3u-like playlist path or a non-null item list gives type 1; a plain
            // media path with no list gives type 0.
            int playlistType = items != null || LibraryScanner.isPlaylistFile(this.path) ? 1 : 0;

            if (which == 1 && this.hasHeader) {
                playlistId = this.lib.createPlaylist(this.playlistName, playlistType);
            } else {
                // Example: with hasHeader set, position 3 moves to cursor row 1; without it,
                // position 3 moves to row 2.
                this.cursor.moveToPosition(which - (this.hasHeader ? 2 : 1));
                playlistId = this.cursor.getLong(0);
            }

            this.activity.libraryScanner = LibraryScanner.getInstance();
            Bundle options = new Bundle();
            options.putInt(AppConstants.KEY_ACTION, AppConstants.TYPE_SECOND);
            options.putBoolean(AppConstants.KEY_OPT_RESYNC, this.resync);
            if (playlistType != 0) {
                this.activity.libraryScanner.startScan(this.activity, this.smb, this.activity.scanListener, this.path, playlistId, rescan, this.recursive, this.resync, options, this.items);
            } else {
                File file = null;
                if (item == null) {
                    file = new File(this.path);
                }

                if ((item != null && !this.item.isDirectory()) || (file != null && file.isFile())) {
                    String url;
                    if (this.smb) {
                        url = BSPMisc.encodeSmbUrl(this.path);
                    } else {
                        url = this.path;
                    }

                    // A result of zero or below sends the URL to queueItem, whose return value
                    // becomes the content id added to the playlist.
                    itemId = this.lib.getItemIdByUrl(url);
                    long contentId = itemId;
                    if (itemId <= 0L) {
                        contentId = BPMLUtils.getInstance(null).queueItem(url, false);
                    }

                    this.lib.addContentToPlaylist(playlistId, contentId, 0L);
                    Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.s_itemadded), 0).show();
                } else if ((item != null && this.item.isDirectory()) || (file != null && file.isDirectory())) {
                    this.activity.libraryScanner.startScan(this.activity, this.smb, this.activity.scanListener, this.path, playlistId, rescan, this.recursive, this.resync, options, this.items);
                }
            }

            // Both are closed only after the add or the scan has been started, so lib stays open
            // through createPlaylist, getItemIdByUrl and addContentToPlaylist.
            this.cursor.close();
            this.lib.close();
        }

    }
}
