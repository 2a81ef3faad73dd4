package com.nortalix.bsplayeran;

import android.database.Cursor;

/**
 * One file or library row; sorting uses the static sortMode, shared by all instances.
 */
public class MediaItem implements Comparable {

	private String name, displayName, extraInfo;
	private boolean isDirectory, visible;
	@SuppressWarnings("unused")
	private int kind;
	private static int sortMode; // sorting mode will be global throughout all
									// files
	private int rank;
	private long size;
	private long lastPlayed, dateCreated, playCount, id, dateAdded;
	private boolean marked, isRemote;
	private String sizeText, formatInfo;

	public int compareTo(Object o) {
		MediaItem i = (MediaItem) o;
		return compareItems(i);
	}

	public MediaItem(Cursor cursor) {
		visible = true;
		marked = false;
		playCount = 0L;
		id = 0L;
		name = cursor.getString(1);
		isDirectory = false;
		size = 0;
		kind = 0;
		rank = 0;
		// Any name containing "://" counts as remote.
		isRemote = ((name != null) && name.contains("://")) ? true : false;

		String albumName = cursor.getString(4);
		id = cursor.getLong(0);
		// Album is appended after " / " when present.
		displayName = albumName == null ? cursor.getString(2) : cursor.getString(2) + " / " + albumName;
		dateAdded = cursor.getLong(7);
		dateCreated = cursor.getLong(9);
		lastPlayed = cursor.getLong(18);
		setSizeBytes(cursor.getLong(23));
		marked = cursor.getLong(17) == 0 ? false : true;
		playCount = cursor.getLong(8);
		
		long videoResolution = cursor.getLong(11);
		if (videoResolution != 0) {
			// The high 32 bits hold the width and the low 16 bits the height.
			formatInfo = (videoResolution>>32) + "x" + (videoResolution&0xFFFF);
		} else {
			long sampleRate = cursor.getLong(14);
			if (sampleRate != 0) {
				formatInfo = String.valueOf(sampleRate) + "Hz";
				long bitrate = cursor.getLong(13);
				if (bitrate != 0) {
					// Bitrate is shown in kbit/s using integer division, so 128000 becomes 128.
					formatInfo += " / " + (bitrate / 1000) + "kbit/s";
				}
			}
		}
	}

	public MediaItem(String itemName, boolean isDirectory, long itemSize, int itemKind) {
		visible = true;
		marked = false;
		playCount = 0L;
		id = 0L;
		kind = itemKind;
		this.name = itemName;
		this.isDirectory = isDirectory;
		dateCreated = 0L;
		lastPlayed = 0L;
		dateAdded = 0L;
		size = itemSize;
		rank = 0;
		displayName = itemName;
		isRemote = ((itemName != null) && itemName.contains("://")) ? true : false;
		sizeText = "";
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

	public long getSize() {
		return size;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}
	
	public void setLastPlayed(long lastPlayed) {
		this.lastPlayed = lastPlayed;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}


	public long getDateCreated() {
		return dateCreated;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public long getLastPlayed() {
		return lastPlayed;
	}

	public void setExtraInfo(String newval) {
		extraInfo = newval;
	}

	public static void setSortMode(int mode) {
		sortMode = mode;
	}

	/**
	 * Modes: 0 name, 100 name reversed, 2 and 102 date added, 4 size; any other value sorts by
	 * size with the larger first.
	 */
	public int compareItems(MediaItem item) {
		if (sortMode == 0) {
			return compareByName(item);
		} else if (sortMode == 100) {
			return compareByNameReversed(item);
		} else if (sortMode == 2) {
			return compareByDateAddedDescending(item);
		} else if (sortMode == 102) {
			return compareByDateAddedAscending(item);
		} else if (sortMode == 4) {
			return compareBySizeDescending(item);
		} else {
			return compareBySizeAscending(item);
		}

	}

	/**
	 * Directories sort before files, and ".." before anything else; a null name throws.
	 */
	private int compareByName(MediaItem item) {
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
		// Only names are reversed; directories and ".." still come first.
		return -res; // reverse result
	}

	private int compareBySizeAscending(MediaItem item) {
		if (isDirectory() && !item.isDirectory())
			return -1;

		if (!isDirectory() && item.isDirectory())
			return 1;

		if ( (name != null) && (name.compareTo("..") == 0) )
			return -1;
		if (item.getName().compareTo("..") == 0)
			return 1;

		// Larger sizes sort first despite the name.
		if (size == item.getSize()) {
			return 0;
		} else {
			return size <= item.getSize() ? 1 : -1;
		}
	}
	
	private int compareBySizeDescending(MediaItem item) {
		if (isDirectory() && !item.isDirectory())
			return -1;

		if (!isDirectory() && item.isDirectory())
			return 1;

		if ((name != null) && (name.compareTo("..") == 0))
			return -1;
		if (item.getName().compareTo("..") == 0)
			return 1;

		if (size == item.getSize()) {
			return 0;
		} else {
			// Smaller sizes sort first despite the name.
			return size > item.getSize() ? 1 : -1;
		}
	}
	
	private int compareByDateAddedAscending(MediaItem item) {
		if (isDirectory() && !item.isDirectory()) {
			return -1;
		}

		if (!isDirectory() && item.isDirectory()) {
			return 1;
		}

		// Directories compare by name, and that happens before the ".." check here.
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

		if (dateAdded == item.getDateAdded()) {
			return 0;
		} else {
			// Later dates sort first despite the name.
			return dateAdded <= item.getDateAdded() ? 1 : -1;
		}

	}

	private int compareByDateAddedDescending(MediaItem item) {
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

		if (dateAdded == item.getDateAdded()) {
			return 0;
		} else {
			return dateAdded > item.getDateAdded() ? 1 : -1;
		}
	}
	
	public void setSizeText(String text) {
		sizeText = text;
	}

	/**
	 * Writes the value as size/10 digits followed by the remainder, so the text is the plain
	 * decimal number. Example: 4096 gives "409" and "6".
	 */
	public void setSizeBytes(long size) {
		long fn_s1 = (size >>> 1) / 5L;
		long fn_o1 = 10L;

		sizeText = String.format("%d", fn_s1) + (size-(fn_s1*fn_o1));
	}
	
	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}
	
	public long getDateAdded() {
		return dateAdded;
	}

	public String getSizeText() {
		return sizeText;
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	public long getPlayCount() {
		return playCount;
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
