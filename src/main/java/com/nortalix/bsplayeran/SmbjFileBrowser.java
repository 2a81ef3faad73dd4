/*
 * Browses SMB hosts and shares through an SMBHelper connection with the smbj and DCE/RPC
 * libraries, filling the inherited items list with MediaItem entries for FileBrowserAdapter2 to
 * draw. openPath first logs in with the URL, then either lists the host's shares through the
 * server service or lists a folder inside a disk share; on success it records currentPath and a
 * title. Results follow one scheme: 0 for success, -2 for a logon failure and -1 for any other
 * error, with errorMessage set for getErrorMessage. Share lists are marked not selectable and
 * folder lists selectable, and navigateUp uses this to stop climbing at the share list.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class SmbjFileBrowser extends FileListAdapter
{
	private Context context = null;
	private String currentPath = null;
	private boolean showExtensions = false;
	private boolean showHidden = true;
	private String errorMessage = "";
	private String title = "";
	/**
	 * Keeps the SMB connection between calls. openPath calls connect on it every time, and release
	 * closes it.
	 */
	private SMBHelper smbHelper;
	public SmbjFileBrowser(Context context, int mediaType, View rootView)
	{
		super(context);
		this.context = context;
		if (mediaType != -50000)
			adapter = new FileBrowserAdapter2(context, this, mediaType, rootView);
		loadPreferences();
		smbHelper = new SMBHelper();
	}
	
	@Override
	public void loadPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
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
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (items != null) {
			items.clear();
			items = null;
		}
		if(smbHelper != null){
			// Before API 23 there is no Looper.isCurrentThread, so the current thread is compared
			// with the main looper's thread. On the UI thread, smbHelper stays set until the
			// background task has closed it.
			boolean isUI = (Build.VERSION.SDK_INT >= 23) ? Looper.getMainLooper().isCurrentThread() : (Thread.currentThread() == Looper.getMainLooper().getThread());
			if (isUI){
				// close the connection off the UI thread
				AsyncLoadTask.runInBackground(new Runnable(){
					@Override
					public void run(){
						smbHelper.close();
						smbHelper = null;
					}
				});
			}else{
				smbHelper.close();
				smbHelper = null;
			}
		}
	}
	
	@Override
	public void updateLayout(int viewType, int columnCount, View rootView)
	{
		adapter.updateLayout(context, viewType, columnCount, rootView);
	}


	/**
	 * Maps the connect status to the browser's codes. A logon failure or an expired password gives
	 * -2 with a localized message; any other status that is not success gives -1 with the helper's
	 * own message.
	 */
	private int login(BSPMisc.SmbUrl smbUrl)
	{
		int op = -1;
		NtStatus smbResult = smbHelper.connect(smbUrl);
		switch (smbResult){
			case STATUS_SUCCESS:
				op = 0;
				break;
			case STATUS_LOGON_FAILURE:
			case STATUS_PASSWORD_EXPIRED:
				op = -2;
				errorMessage = context.getString(R.string.s_logon_fail);
				break;
			default:
				errorMessage = smbHelper.getErrorMessage();
				break;
		}
		return op;
	}
	
	private int listShares()
	{
		SelectionList shareItems = null;
		try {
			// Shares come from the srvsvc RPC pipe over the already authenticated session, so
			// login must have succeeded first. Each share name becomes a directory entry with zero
			// times.
			RPCTransport shareClient = SMBTransportFactories.SRVSVC.getTransport(smbHelper.getSession());
			List<NetShareInfo0> shareInfoList = new ServerService(shareClient).getShares0();
			shareItems = new SelectionArrayList<MediaItem>();
			shareItems.clear();
			for (NetShareInfo0 shareInfo : shareInfoList) {
				shareItems.add(new MediaItem(shareInfo.getNetName(), true, 0, 0));
			}
		} catch (IOException e) {
			// An IO failure returns -1 and leaves the current list as it was.
			return -1;
		}
		
		MediaItem.setSortMode(BSPMisc.sortOrderBrowse);
		Collections.sort(shareItems);
		items.clear();
		items.addAll(shareItems);
		if (items != null)
			items.setSelectable(false);
		items.setMultiSelect(false);
		if (attached)
			notifyDataSetChanged();
		return 0;
	}
	
	private int listDirectory(DiskShare diskShare, String remotePath)
	{
		// A null share means the URL named none, so the host's shares are listed instead.
		if(diskShare == null) return listShares();
		int op = -1;
		SelectionList dirItems = null;
		if (remotePath == null || diskShare == null || !diskShare.isConnected())
			return -1;
		try {
			// An empty remotePath means the share root, where folderExists is skipped. A path that
			// is not a folder leaves dirItems null, so the method returns -1 without touching the
			// list.
			if(remotePath.isEmpty() || diskShare.folderExists(remotePath)){
				List<FileIdBothDirectoryInformation> fileInfoList = diskShare.list(remotePath);
				dirItems = new SelectionArrayList<MediaItem>();
				dirItems.clear();
				if (fileInfoList != null) {
					for (FileIdBothDirectoryInformation fileInfo : fileInfoList) {
						String name = fileInfo.getFileName();
						
						// The child path is relative to the share. For example, remotePath
						// "movies" and name "a.mkv" give "movies/a.mkv", and at the root just
						// "a.mkv".
						String filePath = remotePath.isEmpty() ? fileInfo.getFileName() : remotePath+"/"+fileInfo.getFileName();
						if (name != null && !name.equals(".") && !name.equals("..")) {
							try {
								boolean selectable = false;
								// Details are fetched for every entry, directories included. An
								// SMBApiException here skips only that entry.
								FileAllInformation fileDetail = diskShare.getFileInformation(filePath);
								// The local selectable first means "not a directory" and later
								// "hidden"; it never feeds the list's selectable flag.
								selectable = !EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
								long modTime = fileInfo.getLastWriteTime().toEpochMillis();
								if (selectable) {
									if (showExtensions) {
										String ext = BSPMisc.getFileExtension(name);
										if (ext.length() > 0 && LibraryScanner.extensions.contains(ext)) {
											MediaItem item = new MediaItem(name, false, modTime, 0);
											// The end-of-file value is the size in bytes, which
											// also feeds the thumbnail key.
											long fileSize = fileDetail.getStandardInformation().getEndOfFile();
											item.setFileSize(fileSize);
											item.setThumbnailKey("_SFH" + BSPMisc.md5(String.valueOf(fileSize) + BSPMisc.getFileName(name)));
											dirItems.add(item);
										}
									} else {
										MediaItem item = new MediaItem(name, false, modTime, 0);
										long fileSize = fileDetail.getStandardInformation().getEndOfFile();
										item.setFileSize(fileSize);
										item.setThumbnailKey("_SFH" + BSPMisc.md5(String.valueOf(fileSize) + BSPMisc.getFileName(name)));
										dirItems.add(item);
									}
								} else {
									// Hidden folders are kept only when pshowhidsmb is on; files
									// are not filtered by the hidden attribute.
									selectable = EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN);
									if (showHidden || selectable == false)
										dirItems.add(new MediaItem(name, true, modTime, 0));
								}
							} catch (SMBApiException e) {

							}
						}
					}
					MediaItem.setSortMode(BSPMisc.sortOrderBrowse);
					Collections.sort(dirItems);
					op = 0;
				}
			}
		} catch (SMBApiException e) {
			// If folderExists or list throws, the whole listing is dropped with -1.
			return -1;
		}
		if (dirItems != null) {
			items.clear();
			items.addAll(dirItems);
			if (items != null)
				items.setSelectable(true);
			items.setMultiSelect(false);
			if (attached)
				notifyDataSetChanged();
			return op;
		} else
			return -1;
	}


	private String lastSegment(String path) {
        if (path == null)
            return "";
        int index = path.lastIndexOf("/");
        if (index == -1)
            return path;
        return path.substring(index + 1);
    }

	@Override
	public int openPath(String path)
	{
		cancelPending();
		BSPMisc.SmbUrl smbUrl = new BSPMisc.SmbUrl(path);
		int loginResult = login(smbUrl);
		if (loginResult != 0) {
			return loginResult;
		}
		String remotePath = smbUrl.getPath();
		if (remotePath != null) {
			// "/" is the share root and becomes the empty path that listDirectory treats as the
			// root.
			if (remotePath.equals("/")) remotePath = "";
		}
		int op = -1;
		try{
			DiskShare shareInfo = smbHelper.getShare(smbUrl);
			// without a share the shares of the host are listed
			if ((shareInfo == null && !smbHelper.isFailed()) || (shareInfo != null)) {
				op = listDirectory(shareInfo, remotePath);
			}
			if (op == 0) {
				currentPath = path;
				String userName = smbUrl.getUser();
				String shareName = smbUrl.getShare();
				if (shareName != null && !shareName.isEmpty()) {
					title = lastSegment(path);
				} else {
					if (userName != null && !userName.isEmpty())
						title = userName + "@" + smbUrl.getHost();
					else
						title = smbUrl.getHost();
				}
			}
		}catch (Exception e) {
			// Any other exception, including one from the helper, gives -1 with the fixed text
			// "Error".
			op = -1;
			errorMessage = "Error";
		}
		return op;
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
		return getItemPath(position);
	}
	
	@Override
	public void reset()
	{
		super.reset();
		currentPath = null;
		items.clear();
	}
	
	@Override
	public boolean isSelectable()
	{
		return (items != null) ? items.isSelectable() : false;
	}
	
	private String parentOf(String param){
		int pos = currentPath.lastIndexOf('/');
		if(pos== -1)return null;
		return param.substring(0,pos);
	}

	@Override
	public boolean navigateUp()
	{

		String parentPath;
		// Unlike JcifsFileBrowser, this returns true only when the parent really opened.
		if (items != null && items.isSelectable()) {
			parentPath = parentOf(currentPath);
			if (parentPath != null && openPath(parentPath) == 0)
				return true;
		}
		return false;
	}
	
	@Override
	public String getItemName(int position)
	{
		if (items == null || position < 0 || position >= items.size())
			return null;
		String name = items.get(position).getName();
		// Strips a single trailing '/' from names longer than one character.
		if (name.length() > 1 && name.charAt(name.length() - 1) == '/')
			name = name.substring(0, name.length() - 1);
		return name;
	}

	@Override
	public int setPosition(int pos, long durationInMs)
	{
		// Selection and resume position are not handled here; these overrides do nothing and
		// report zero.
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
