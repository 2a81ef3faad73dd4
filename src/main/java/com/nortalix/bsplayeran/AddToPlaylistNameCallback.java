/*
 * Creates a type 0 playlist with the entered name and adds the outer listener's content to it,
 * following the same rules as AddToPlaylistClickListener. Listed ids are appended after the
 * current maximum sort order, and a single item gets order 0. A positive extraValue removes each
 * item with that value and signals a database change. The playlists are refreshed afterwards so
 * that the new one shows up. lib is left open here and is closed by AddToPlaylistDismissListener.
 */
package com.nortalix.bsplayeran;

import android.widget.Toast;

import java.util.Iterator;

class AddToPlaylistNameCallback implements ValueCallback {
    final AddToPlaylistClickListener outer;

    AddToPlaylistNameCallback(AddToPlaylistClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void accept(Object value) {
        String name = (String)value;
        long playlistId = this.outer.lib.createPlaylist(name, 0);
        long sortOrder;
        Iterator iterator;
        if (this.outer.itemIds != null) {
            iterator = this.outer.itemIds.iterator();
            // On a freshly created playlist this returns whatever the library reports for no
            // entries; each id then takes the next value after it.
            sortOrder = this.outer.lib.getMaxPlaylistSortOrder(playlistId);

            while(iterator.hasNext()) {
                long contentId = (Long)iterator.next();
                ++sortOrder;
                this.outer.lib.addContentToPlaylist(playlistId, contentId, sortOrder);
                if (this.outer.extraValue > 0L) {
                    this.outer.lib.removeContentItem(contentId, this.outer.extraValue);
                }
            }
        } else {
            this.outer.lib.addContentToPlaylist(playlistId, this.outer.itemId, 0L);
            if (this.outer.extraValue > 0L) {
                this.outer.lib.removeContentItem(this.outer.itemId, this.outer.extraValue);
            }
        }

        Toast.makeText(this.outer.activity, this.outer.activity.getString(R.string.s_itemadded), 0).show();
        this.outer.activity.refreshPlaylists();
        if (this.outer.extraValue > 0L) {
            this.outer.activity.databaseChanged(1);
        }

    }
}
