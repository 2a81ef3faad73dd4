/*
 * Describes one browser or library entry and orders entries for sorting. An entry is built either
 * from a media database cursor row or from a name, a directory flag and a modification time, and a
 * name containing "://" marks it remote. compareTo delegates to compareItems, which picks a
 * comparator from the static sort mode shared by every instance, so setSortMode must be called
 * before sorting. The comparators place directories before files and ".." before its peers, except
 * that two directories compared in a size mode are ordered by name only.
 */
package com.nortalix.bsplayeran;

import android.database.Cursor;

public class MediaItem implements Comparable {

	private String name, displayName, extraInfo;
	private boolean isDirectory, visible;
	@SuppressWarnings("unused")
	private int kind;
	/**
	 * Because this is static, a change reorders every list that is sorted afterwards; compareItems
	 * documents the accepted values.
	 */
	private static int sortMode; // sorting mode will be global throughout all
									// files
	private int rank;
	private long modTime;
	private long position, duration, dateAdded, id, fileSize;
	private boolean marked, isRemote;
	private String thumbnailKey, formatInfo;

	/**
	 * Throws ClassCastException when o is not a MediaItem.
	 */
	public int compareTo(Object o) {
		MediaItem i = (MediaItem) o;
		return compareItems(i);
	}

	/**
	 * Reads the row by fixed column positions: 0 id, 1 path, 2 title, 4 artist, 7 size, 8 date
	 * added, 9 duration, 11 video resolution, 13 bitrate, 14 sample rate, 17 marked flag, 18
	 * position and 23 thumbnail hash. The query that feeds it must keep that column order.
	 */
	public MediaItem(Cursor cursor) {
		visible = true;
		marked = false;
		dateAdded = 0L;
		id = 0L;
		name = cursor.getString(1);
		isDirectory = false;
		modTime = 0;
		kind = 0;
		rank = 0;
		isRemote = ((name != null) && name.contains("://")) ? true : false;

		String artistName = cursor.getString(4);
		id = cursor.getLong(0);
		// The artist is appended after " / " when present.
		displayName = artistName == null ? cursor.getString(2) : cursor.getString(2) + " / " + artistName;
		fileSize = cursor.getLong(7);
		duration = cursor.getLong(9);
		position = cursor.getLong(18);
		setThumbnailHash(cursor.getLong(23));
		// Any nonzero value counts as marked.
		marked = cursor.getLong(17) == 0 ? false : true;
		dateAdded = cursor.getLong(8);
		
		// The upper 32 bits give the width and the lowest 16 bits give the height, so (1920 << 32)
		// | 1080 becomes "1920x1080". Without a resolution the audio fields are used instead:
		// 44100 and 128000 give "44100Hz / 128kbit/s". When both the resolution and the sample
		// rate are 0, formatInfo stays null.
		long videoResolution = cursor.getLong(11);
		if (videoResolution != 0) {
			formatInfo = (videoResolution>>32) + "x" + (videoResolution&0xFFFF);
		} else {
			long sampleRate = cursor.getLong(14);
			if (sampleRate != 0) {
				formatInfo = String.valueOf(sampleRate) + "Hz";
				long bitrate = cursor.getLong(13);
				if (bitrate != 0) {
					formatInfo += " / " + (bitrate / 1000) + "kbit/s";
				}
			}
		}
	}

	/**
	 * Builds a plain file or directory entry with zero size, duration and position, an empty
	 * thumbnail key and the name as its display name.
	 */
	public MediaItem(String itemName, boolean isDirectory, long itemModTime, int itemKind) {
		visible = true;
		marked = false;
		dateAdded = 0L;
		id = 0L;
		kind = itemKind;
		this.name = itemName;
		this.isDirectory = isDirectory;
		duration = 0L;
		position = 0L;
		fileSize = 0L;
		modTime = itemModTime;
		rank = 0;
		displayName = itemName;
		isRemote = ((itemName != null) && itemName.contains("://")) ? true : false;
		thumbnailKey = "";
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getModTime() {
		return modTime;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}
	
	public void setPosition(long position) {
		this.position = position;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}


	public long getDuration() {
		return duration;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public long getPosition() {
		return position;
	}

	public void setExtraInfo(String newval) {
		extraInfo = newval;
	}

	public static void setSortMode(int mode) {
		sortMode = mode;
	}

	/**
	 * Modes: 0 name, 100 name reversed, 2 file size ascending, 102 file size descending, 4
	 * modification time ascending; any other value sorts by modification time, newest first.
	 */
	public int compareItems(MediaItem item) {
		if (sortMode == 0) {
			return compareByName(item);
		} else if (sortMode == 100) {
			return compareByNameReversed(item);
		} else if (sortMode == 2) {
			return compareByFileSizeAscending(item);
		} else if (sortMode == 102) {
			return compareByFileSizeDescending(item);
		} else if (sortMode == 4) {
			return compareByModTimeAscending(item);
		} else {
			return compareByModTimeDescending(item);
		}

	}

	private int compareByName(MediaItem item) {
		// Throws IllegalArgumentException when this item has no name.
		if (name == null) {
			throw new IllegalArgumentException();
		}

		if (isDirectory() && !item.isDirectory())
			return -1;

		if (!isDirectory() && item.isDirectory())
			return 1;

		if (name.compareTo("..") == 0)
			return -1;
		if (item.getName().compareTo("..") == 0)
			return 1;

		return name.compareToIgnoreCase(item.getName());
	}

	private int compareByNameReversed(MediaItem item) {
		if (name == null) {
			throw new IllegalArgumentException();
		}

		if (isDirectory() && !item.isDirectory())
			return -1;

		if (!isDirectory() && item.isDirectory())
			return 1;

		if (name.compareTo("..") == 0)
			return -1;
		if (item.getName().compareTo("..") == 0)
			return 1;

		int res = 0;

		if (isDirectory() && item.isDirectory()) {
			res = name.compareToIgnoreCase(item.getName());
		} else {
			res = name.compareToIgnoreCase(item.getName());
		}
		// Only the name order is reversed; directories and ".." have already been placed first
		// above and stay first.
		return -res; // reverse result
	}

	private int compareByModTimeDescending(MediaItem item) {
		if (isDirectory() && !item.isDirectory())
			return -1;

		if (!isDirectory() && item.isDirectory())
			return 1;

		if ( (name != null) && (name.compareTo("..") == 0) )
			return -1;
		if (item.getName().compareTo("..") == 0)
			return 1;

		// Newer files sort first.
		if (modTime == item.getModTime()) {
			return 0;
		} else {
			// Example: modTime 100 compared with 200 returns 1, so the entry with 200 comes first.
			return modTime <= item.getModTime() ? 1 : -1;
		}
	}
	
	private int compareByModTimeAscending(MediaItem item) {
		if (isDirectory() && !item.isDirectory())
			return -1;

		if (!isDirectory() && item.isDirectory())
			return 1;

		if ((name != null) && (name.compareTo("..") == 0))
			return -1;
		if (item.getName().compareTo("..") == 0)
			return 1;

		if (modTime == item.getModTime()) {
			return 0;
		} else {
			// Older files sort first.
			return modTime > item.getModTime() ? 1 : -1;
		}
	}
	
	private int compareByFileSizeDescending(MediaItem item) {
		if (isDirectory() && !item.isDirectory()) {
			return -1;
		}

		if (!isDirectory() && item.isDirectory()) {
			return 1;
		}

		// In both size modes, two directories are ordered by name ascending and case-insensitively
		// before the ".." check; a null name falls through to the size comparison.
		if (isDirectory() && item.isDirectory()) {
			if (name != null) {
				return name.compareToIgnoreCase(item.getName());
			}
		}

		if (name != null)
		  if (name.compareTo("..") == 0) {
			return -1;
		  }
		
		if (item.getName().compareTo("..") == 0) {
			return 1;
		}

		if (fileSize == item.getFileSize()) {
			return 0;
		} else {
			// Larger files sort first.
			return fileSize <= item.getFileSize() ? 1 : -1;
		}

	}

	private int compareByFileSizeAscending(MediaItem item) {
		if (isDirectory() && !item.isDirectory()) {
			return -1;
		}

		if (!isDirectory() && item.isDirectory()) {
			return 1;
		}

		if (isDirectory() && item.isDirectory()) {
			if (name != null) {
				return name.compareToIgnoreCase(item.getName());
			}
		}

		if (name != null) {
			if (name.compareTo("..") == 0) {
				return -1;
			}
		}

		if (item.getName().compareTo("..") == 0) {
			return 1;
		}

		if (fileSize == item.getFileSize()) {
			return 0;
		} else {
			return fileSize > item.getFileSize() ? 1 : -1;
		}
	}
	
	public void setThumbnailKey(String text) {
		thumbnailKey = text;
	}

	/**
	 * Writes the hash as an unsigned decimal: hash/10 digits followed by the remainder. Example:
	 * 4096 gives "409" and "6".
	 */
	public void setThumbnailHash(long hash) {
		// (hash >>> 1) / 5 is an unsigned division by 10, and the subtraction leaves the last
		// digit, so a negative hash reads as unsigned: -1 gives "1844674407370955161" and "5".
		// MediaLibraryTask builds cache file names with the same formula.
		long fn_s1 = (hash >>> 1) / 5L;
		long fn_o1 = 10L;

		thumbnailKey = String.format("%d", fn_s1) + (hash-(fn_s1*fn_o1));
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public String getThumbnailKey() {
		return thumbnailKey;
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	public long getDateAdded() {
		return dateAdded;
	}
	
	public String getFormatInfo() {
		return formatInfo;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}
	
	public int getRank() {
		return rank;
	}

}
