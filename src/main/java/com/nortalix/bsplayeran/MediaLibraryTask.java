/*
 * Runs one media library job on its own thread and reports the total removed or reset count to the
 * handler when done. The constructor's id and mode pick the job: resetting play statistics,
 * pruning entries whose local files are gone and then orphaned records, deleting the cached images
 * and items of one media type (mode 1 to 5), clearing the play queue, or calling removeContent for
 * a positive id. cancelTask sets a flag that only the two loops check.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class MediaLibraryTask extends Thread  {
	private Handler handler;
	private Context context;
	private volatile boolean cancelled;
	private int mode;
	private long id;

	public MediaLibraryTask(Handler h, Context ctx, int m, long id) {
		handler = h;
		context = ctx;
		cancelled = false;
		mode = m;
		this.id = id;
	}

	public void cancelTask() {
		cancelled = true;
		interrupt();
	}

	public void run() {
		int count = 0;
		int tempCount;
		
		BPMediaLib mediaLib = new BPMediaLib(context);
		mediaLib.open();
		// Only the pair id -1 and mode -1 resets both statistics; mode -1 with any other id
		// reaches the else branch and resets only the play count.
		if (id == -1L && mode == -1) {
			tempCount = (int) mediaLib.resetNumPlay(0L);
			count += tempCount;
			tempCount = (int) mediaLib.resetLastPlay(0L);
			count += tempCount;
		} else if (id == 0L && mode == 0) {
			Cursor cursor = mediaLib.queryItems(null, 0, null, 0L);

			cursor.moveToFirst();
			mediaLib.beginTransaction();
			while (!cursor.isAfterLast()) {
				long db_id = cursor.getLong(0);
				String path = cursor.getString(1);

				// Entries whose path contains "://", smb ones included, are skipped, so only local
				// paths are tested with File.exists.
				if (path.startsWith("smb://")) {
					cursor.moveToNext();
					continue;
				}

				if (path.contains("://")) {
					cursor.moveToNext();
					continue;
				}

				File f = new File(path);
				if (!f.exists()) {
					mediaLib.deleteItem(db_id);
					count++;
				}

				cursor.moveToNext();
				// Cancellation is checked only after a local path has been examined, and breaking
				// out here still runs the orphan cleanup below.
				if (cancelled) break;
			}
			mediaLib.endTransaction();

			cursor.close();

			// remove artists, albums and genres no longer referenced by any item
			
			mediaLib.beginTransaction();
			tempCount = (int) mediaLib.deleteOrphanArtists();
			count += tempCount;
			mediaLib.endTransaction();

			mediaLib.beginTransaction();
			tempCount = (int) mediaLib.deleteOrphanAlbums();
			count += tempCount;
			mediaLib.endTransaction();

			mediaLib.beginTransaction();
			tempCount = (int) mediaLib.deleteOrphanGenres();
			count += tempCount;
			mediaLib.endTransaction();
		} else {
			if ((id == 0) && (mode >= 1) && (mode <= 5)) {
				// delete cached images

				Cursor cursor = mediaLib.queryItemFields(mode, "hash");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							long dbHash = cursor.getLong(0);
							// This uses the same unsigned decimal formula as
							// MediaItem.setThumbnailHash, so hash 4096 gives icache_4096.jpg,
							// matching that item's thumbnail key.
							long fn_s1 = (dbHash >>> 1)/5L;
							long fn_o1 = 10L;
							String path = BSPMisc.getCachePath() + "/icache_" +
								String.format("%d", fn_s1) + (dbHash-(fn_s1*fn_o1)) + ".jpg";

							File f = new File(path);
							f.delete();

							if (cancelled) break;
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}

			mediaLib.beginTransaction();
			if ((id == 0) && (mode >= 1) && (mode <= 5)) {
				tempCount = (int) mediaLib.deleteItemsByMediaType(mode);
				count += tempCount;
			} else {
				if (mode == -500) {
					// Clearing the play queue adds nothing to count.
					mediaLib.removeFromPlayQueue(0L);
				} else if (mode == -1) {
					tempCount = (int) mediaLib.resetNumPlay(0L);
					count += tempCount;
				} else if (mode == -2) {
					tempCount = (int) mediaLib.resetLastPlay(0L);
					count += tempCount;
				} else if (mode == 0) {
					if (id > 0L) {
						tempCount = (int) mediaLib.removeContent(0L, id);
						count += tempCount;
					}
				}
			}
			mediaLib.endTransaction();
		}
			
		mediaLib.close();

		Message msg = handler.obtainMessage(AppConstants.ACTION_602);
		// count is the sum of the library calls' long results, each narrowed to int; when nothing
		// was removed, arg1 and arg2 are left as obtained.
		if (count > 0) {
			msg.arg1 = 3; // 3 = items deleted
			msg.arg2 = count;
		}
		handler.sendMessage(msg);
	}
}
