/*
 * Receives the name entered in the new-playlist dialog opened by AddPathClickListener, creates
 * that playlist and fills it from the listener's path. The playlist gets type 1 when there is an
 * item list or the path is a playlist file, and type 0 otherwise. Type 1 always goes through
 * LibraryScanner.startScan, while type 0 either adds a single file directly or scans a directory.
 * Every input comes from the outer listener's fields, which are fixed at construction.
 */
package com.nortalix.bsplayeran;

import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

class AddItemNameCallback implements ValueCallback {
    final AddPathClickListener outer;

    AddItemNameCallback(AddPathClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void accept(Object value) {
        String name = (String)value;
        boolean rescan = false;
        int playlistType;
        // Example: with items null and a path that is not a playlist file, the type is 0, so the
        // file and directory checks below decide what happens.
        if (this.outer.items != null || LibraryScanner.isPlaylistFile(this.outer.path)) {
            playlistType = 1;
        } else {
            playlistType = 0;
        }

        long playlistId = this.outer.lib.createPlaylist(name, playlistType);
        Bundle options = new Bundle();
        options.putInt(AppConstants.KEY_ACTION, AppConstants.TYPE_SECOND);
        options.putBoolean(AppConstants.KEY_OPT_RESYNC, this.outer.resync);
        this.outer.activity.libraryScanner = LibraryScanner.getInstance();
        if (playlistType != 0) {
            this.outer.activity.libraryScanner.startScan(this.outer.activity, this.outer.smb, this.outer.activity.scanListener, this.outer.path, playlistId, rescan, this.outer.recursive, this.outer.resync, options, this.outer.items);
        } else {
            File file = null;
            // A MediaItem, when present, decides whether the path is a file or a directory; only
            // without one is the path checked on the local file system.
            if (this.outer.item == null) {
                file = new File(this.outer.path);
            }

            // If the path is neither a file nor a directory, neither branch runs and the new
            // playlist is left empty.
            if ((this.outer.item != null && !this.outer.item.isDirectory()) || (file != null && file.isFile())) {
                String url;
                // SMB paths are looked up and queued in encoded form, so the library lookup and
                // the queued URL use the same key.
                if (this.outer.smb) {
                    url = BSPMisc.encodeSmbUrl(this.outer.path);
                } else {
                    url = this.outer.path;
                }

                long itemId = this.outer.lib.getItemIdByUrl(url);
                long contentId = itemId;
                // An id of zero or below means the URL is not in the library yet, so it is queued
                // and the returned value is used as the content id.
                if (itemId <= 0L) {
                    contentId = BPMLUtils.getInstance(null).queueItem(url, false);
                }

                this.outer.lib.addContentToPlaylist(playlistId, contentId, 0L);
                Toast.makeText(this.outer.activity.getApplicationContext(), this.outer.activity.getString(R.string.s_itemadded), 0).show();
                // No scan message follows a single file, so the new playlist is shown here.
                this.outer.activity.refreshPlaylists();
            } else if ((this.outer.item != null && this.outer.item.isDirectory()) || (file != null && file.isDirectory())) {
                this.outer.activity.libraryScanner.startScan(this.outer.activity, this.outer.smb, this.outer.activity.scanListener, this.outer.path, playlistId, rescan, this.outer.recursive, this.outer.resync, options, this.outer.items);
            }
        }

    }
}
