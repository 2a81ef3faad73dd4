/*
 * Lists the contents of an SMB URL with jcifs and puts them, as MediaItem entries, into the
 * inherited items list that FileBrowserAdapter2 draws. openPath checks that the URL is a directory
 * and passes it to listUrl. listUrl queries each entry, filters files by extension and directories
 * by the hidden flag, adds saved duration and position from the media library, sorts the entries
 * and replaces items. Only when listUrl returns 0 are currentPath and title updated, and
 * getItemPath, navigateUp and getTitle build on them. Calls return 0 for success, -2 for an
 * authentication failure and -1 otherwise, with the text left in errorMessage.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.util.Collections;

import jcifs.smb.SmbFile;

public final class JcifsFileBrowser extends FileListAdapter
{
	private Context context = null;
	/**
	 * Set only after a successful listing, so getItemPath returns null until the first openPath
	 * that returns 0.
	 */
	private String currentPath = null;
	private boolean showExtensions = false;
	private boolean showHidden = true;
	/**
	 * Holds the text of the last SMB exception. Failures on single entries overwrite it too, so it
	 * can be set even when a listing returns 0.
	 */
	private String errorMessage = "";
	private String title = "";
	
	public JcifsFileBrowser(Context context, int mediaType, View rootView)
	{
		super(context);
		this.context = context;
		if (mediaType != -50000)
			adapter = new FileBrowserAdapter2(context, this, mediaType, rootView);
		loadPreferences();
	}
	
	@Override
	public void loadPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// Both flags default to true. When pshowext is on, only files with an extension in
			// LibraryScanner.extensions are listed. When pshowhidsmb is off, directories flagged
			// hidden are left out.
			showHidden = prefs.getBoolean("pshowhidsmb", true);
			showExtensions = prefs.getBoolean("pshowext", true);
		}
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		return adapter.getView(position, convertView, parent, android.R.layout.simple_list_item_1, items);
	}
	
	@Override
	public void release()
	{
		// After this both adapter and items are null, so the browser must not be drawn or listed
		// again.
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (items != null) {
			items.clear();
			items = null;
		}
	}
	
	@Override
	public void updateLayout(int viewType, int columnCount, View rootView)
	{
		adapter.updateLayout(context, viewType, columnCount, rootView);
	}
	
	/**
	 * Returns 0 on success, -2 on an authentication failure and -1 otherwise. Once the media
	 * library has opened, it is closed on every return path.
	 */
	private int listUrl(String url)
	{
		SelectionList dirItems = null;
		// This is a global jcifs setting made before any SmbFile is built, so it also applies to
		// every later connection.
		jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
		boolean selectable = false;
		boolean result = false;
		int op = -1;
		long modTime = 0;
		BPMediaLib mediaLib = new BPMediaLib(context);		
		try {
			mediaLib.open();
		} catch (Exception e1) {
			result = true;
		}
		if (result) return -1;
		
		SmbFile file = null;
		try {
			file = new SmbFile(url);
		} catch (MalformedURLException e1) {

			/* Any invalid URL directly fails here */
		}
		
		if (file == null) {
			mediaLib.close();
			return -1;
		}
		
		/* entries are selectable when the parent lies inside a share */
		url = file.getParent();
		if (url != null) {
			SmbFile parentFile;
			try {
				parentFile = new SmbFile(url);
			} catch (MalformedURLException e) {
				parentFile = null;
			}
			if (parentFile != null) {
				// The selectable flag chosen here also gates navigateUp, which only climbs while
				// it is true.
				url = parentFile.getServer();
				if (url != null && !url.equals(""))
					selectable = true;
			}
		}
		
		SmbFile[] files = null;

		try {
			files = file.listFiles();
		} catch (jcifs.smb.SmbAuthException e) {
			// -2 sets an authentication failure apart from other SMB errors, which give -1; both
			// keep the exception text.
			mediaLib.close();
			errorMessage = e.getMessage();
			return -2;
		} catch (jcifs.smb.SmbException e) {
			e.printStackTrace();
			mediaLib.close();
			errorMessage = e.getMessage();
			return -1;
		}
		
		
		dirItems = new SelectionArrayList<MediaItem>();
		dirItems.clear();
		
		if (files != null) {
			boolean fileType = false;
			for (SmbFile file2 : files) {
				fileType = false;
				try
				{
					// If isFile or lastModified throws, the entry is treated as not a file and
					// falls into the directory branch, where isDirectory is asked again.
					fileType = file2.isFile();
					modTime = file2.lastModified();	
				}
				catch (jcifs.smb.SmbException e) {
					errorMessage = e.getMessage();
					fileType = false;
				}
				if (fileType) { /* regular file */
					String fileName = file2.getName();
					String parentDirName = file2.getPath();
					if (showExtensions) { /* only list files with known extensions */
						String ext = BSPMisc.getFileExtension(fileName);
						/* check if the file has extension */
						if (ext.length() > 0 && LibraryScanner.extensions.contains(ext)) {
							long fileSize = 0;
							MediaItem item = new MediaItem(fileName, false, modTime, 0);
							try
							{
								fileSize = file2.length();
							}
							catch (jcifs.smb.SmbException e) {
								errorMessage = e.getMessage();
							}
							item.setFileSize(fileSize);
							// The library row is found by the SMB-encoded full path. Column 8 is
							// read as duration and column 17 as position, and both are applied
							// only when the duration is non-zero.
							Cursor c = mediaLib.queryItemById(mediaLib.getItemIdByUrl(BSPMisc.encodeSmbUrl(parentDirName)));
							if (c != null) {
								if (c.moveToFirst()) {
									long duration = c.getLong(8);
									long position = c.getLong(17);
									if (duration != 0) {
										item.setDuration(duration);
										item.setPosition(position);
									}
								}
								c.close();
							}
							// The key is a fixed prefix plus an MD5 of the size text followed by
							// the file name. Files with the same name and size therefore share a
							// thumbnail, and a size left at 0 by a failed length() gives a
							// different key.
							item.setThumbnailKey("_SFH" + BSPMisc.md5(String.valueOf(fileSize) + BSPMisc.getFileName(fileName)));
							dirItems.add(item);
						}
					}
					else {
						long fileSize = 0;
						MediaItem item = new MediaItem(fileName, false, modTime, 0);
						try
						{
							fileSize = file2.length();
						}
						catch (jcifs.smb.SmbException e) {
							errorMessage = e.getMessage();
						}
						item.setFileSize(fileSize);
						Cursor c = mediaLib.queryItemById(mediaLib.getItemIdByUrl(BSPMisc.encodeSmbUrl(parentDirName)));
						if (c != null) {
							if (c.moveToFirst()) {
								long duration = c.getLong(8);
								long position = c.getLong(17);
								if (duration != 0) {
									item.setDuration(duration);
									item.setPosition(position);
								}
							}
							c.close();
						}
						item.setThumbnailKey("_SFH" + BSPMisc.md5(String.valueOf(fileSize) + BSPMisc.getFileName(fileName)));
						dirItems.add(item);
					}
				} else {
					try
					{
						// Entries that are neither files nor directories, or whose check throws,
						// are skipped.
						if (!file2.isDirectory())/* directory */
							continue;
						// Only directories are filtered by the hidden flag; files never are.
						if (showHidden)
							dirItems.add(new MediaItem(file2.getName(), true, modTime, 0));
						else {
							if (file2.isHidden() == false)
								dirItems.add(new MediaItem(file2.getName(), true, modTime, 0));							
						}
					}
					catch (jcifs.smb.SmbException e) {
						errorMessage = e.getMessage();
					}
				}
			}
			// The sort mode is static on MediaItem, so it is set right before sorting to follow
			// the browse order.
			MediaItem.setSortMode(BSPMisc.sortOrderBrowse);
			Collections.sort(dirItems);
			// op becomes 0 only when listFiles returned an array. A null array leaves -1, yet the
			// shown list is still replaced with an empty one below.
			op = 0;
		}
		mediaLib.close();
		
		// The old contents are replaced only after all SMB calls have finished, and the view is
		// refreshed only while attached.
		items.clear();
		items.addAll(dirItems);
		if (items != null)
			items.setSelectable(selectable);
		items.setMultiSelect(false);
		if (attached)
			notifyDataSetChanged();
		return op;
	}
	
	@Override
	public int openPath(String path)
	{
		cancelPending();
		SmbFile shareFile = null;
		try {
			shareFile = new SmbFile(path);
		}
		catch (MalformedURLException e) {
			return -1;
		}
		try {
			// A URL that is not a directory returns -1 without touching the list. currentPath and
			// title change only when listUrl returns 0.
			if (shareFile.isDirectory()) { /* directory */
				int op = listUrl(path);
				if (op == 0) {
					currentPath = path;
					title = shareFile.getName();
				}
				return op;
			}
			else
			{
				return -1;
			}
		} catch (jcifs.smb.SmbAuthException e) {
			errorMessage = e.getMessage();
			return -2;
		} catch (jcifs.smb.SmbException e) {
			errorMessage = e.getMessage();
			return -1;
		}
	}
	
	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	@Override
	public String getItemPath(int position)
	{
		if (items == null || position < 0 || position >= items.size())
			return null;
		
		if (currentPath == null)
			return null;
		
		String currentPathTrimmed = currentPath;
		if (currentPathTrimmed.length() > 1
				&& !currentPathTrimmed.substring(currentPathTrimmed.length() - 1, currentPathTrimmed.length()).equals("/"))
			currentPathTrimmed += "/";
		
		return currentPathTrimmed + items.get(position).getName();
	}
	
	@Override
	public String getCurrentPath()
	{
		return currentPath;
	}
	
	@Override
	public String getItemUrl(int position)
	{
		// For SMB entries the URL and the path are the same string.
		return getItemPath(position);
	}
	
	@Override
	public void reset()
	{
		super.reset();
		// After a reset getItemPath returns null until openPath succeeds again.
		currentPath = null;
		items.clear();
	}
	
	@Override
	public boolean isSelectable()
	{
		return (items != null) ? items.isSelectable() : false;
	}
	
	@Override
	public boolean navigateUp()
	{
		SmbFile file;
		String url;
		
		// Climbs only while the list is selectable. The result of openPath is ignored, so true
		// only means an attempt was made.
		if (items != null && items.isSelectable()) {
			try {
				file = new SmbFile(currentPath);
			}
			catch (MalformedURLException e) {
				return false;
			}
			url = file.getParent();
			if (url != null) {
				openPath(url);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getItemName(int position)
	{
		if (items == null || position < 0 || position >= items.size())
			return null;
		String name = items.get(position).getName();
		// Only one trailing '/' is removed and a name that is just '/' is kept; for example,
		// "Movies/" becomes "Movies".
		if (name.length() > 1 && name.charAt(name.length() - 1) == '/')
			name = name.substring(0, name.length() - 1);
		return name;
	}

	@Override
	public int setPosition(int pos, long durationInMs)
	{
		// Selection and resume position are not handled by this browser; these overrides do
		// nothing and report zero.
		return 0;
	}
	
	@Override
	public void setAllSelected(boolean selected)
	{
	}
	
	@Override
	public int getSelectedCount()
	{
		return 0;
	}
	
	@Override
	public long getSelectedId()
	{
		return 0;
	}

	@Override
	public String getTitle(){
		return title;
	}
}
