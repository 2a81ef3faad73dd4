/*
 * Lists either a real directory or the set of storage volume roots as MediaItem rows, and hands
 * view creation and layout to a helper adapter. openPath resolves a request (the "/##s##"
 * sentinel, the sentinel followed by a volume label, or a real directory) into currentPath and
 * calls loadDirectory. loadDirectory builds a fresh sorted list, optionally fills durations and
 * resume positions from the media library, and swaps it into items. The selectable and
 * multi-select flags set on that list record whether the folder has a parent and whether the
 * volume list is showing, and navigateUp reads them to choose its target. The filter setters only
 * take effect on the next openPath.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Collections;

public final class FileBrowserAdapter extends FileListAdapter
{
    /**
     * When non-null, this overrides the extension filter. Only files whose lowercased name equals
     * it exactly are listed, so it must already be lowercase to match.
     */
    private String   nameFilter      = null;
    /**
     * Holds the extensions as one string and is tested with contains, a plain substring check.
     */
    private String   extensionList   = "";
    private String   currentPath     = null;
    private boolean  showExtensions  = false;
    private boolean  showHidden      = false;
    private boolean  hideFiles       = false;
    private boolean  skipMediaInfo   = false;
    /**
     * Adds a ".." row to folders that have a parent directory.
     */
    private boolean  showUpEntry     = false;
    private Context  context         = null;

    /**
     * When mode is -50000 no helper adapter is created, and release is then the only method here
     * that tolerates a null helper.
     */
    public FileBrowserAdapter(Context context, int mode, View parent)
    {
        super(context);
        this.context = context;

        // The helper gets this adapter and the parent view, and getView, updateLayout and release
        // all delegate to it.
        if (mode != -50000)
            adapter  = new FileBrowserAdapter2(context, this, mode, parent);
        loadPreferences();
        viewType = 1;
    }

    @Override
    public void release()
    {
        if (adapter != null)
        {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Calling this after setExtensionFilter overrides both flags from the stored settings and, if
     * extensions are shown, replaces the custom list with LibraryScanner.extensions. Otherwise it
     * keeps the current list.
     */
    @Override
    public void loadPreferences()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null)
        {
            showHidden      = sp.getBoolean("pshowhidf", true);
            showExtensions  = sp.getBoolean("pshowext",  true);
        }
        if (showExtensions)
            extensionList = LibraryScanner.extensions;
    }

    @Override
    public void updateLayout(int itemIndex, int itemKey, View view)
    {
        adapter.updateLayout(context, itemIndex, itemKey, view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return adapter.getView(position, convertView, parent, android.R.layout.simple_list_item_1, items);
    }

    /**
     * Builds the whole list in newList before touching items, so the shown list changes in one
     * swap at the end. With skipMediaInfo no database is opened and every cursor lookup is
     * skipped.
     */
    private void loadDirectory(String path)
    {
        BPMediaLib   db         = skipMediaInfo ? null : new BPMediaLib(context);
        boolean      isMount    = path.equals("/##s##");
        boolean      isParent   = false;
        SelectionList<MediaItem> newList = new  SelectionArrayList<>();
        File[]                   listing;

        if (db != null)
        {
            // A failed open is ignored and the lookups below still run on the same object.
            try { db.open(); }
            catch (Exception e) { }
        }

        // The sentinel path lists one entry per storage volume, and at least one entry means no up
        // row is added because isParent stays false.
        if (isMount)
        {
            currentPath = path;
            isParent    = false;

            // list the storage volume roots
            listing = new File[StorageVolumes.count];
            for (int i = 0; i < StorageVolumes.count; i++)
                listing[i] = new File(StorageVolumes.paths[i]);
        }
        else
        {
            File   f     = new File(path);
            isParent     = f.getParent() != null;
            // listFiles returns null for unreadable paths, which leaves newList empty and the
            // steps below skipped.
            listing      = f.listFiles();
        }

        newList.clear();

        if (listing != null)
        {
            String        name;
            long          duration;
            String        fpath;
            Cursor        cursor;

            if (isParent && showUpEntry)
            {
                MediaItem upDir = new MediaItem("..", true, 0, 0);
                upDir.setRank(5);
                newList.add(upDir);
            }

            // Strips the parent path and its separator from each subfolder path to get a relative
            // name. For "/sdcard" (length 7) this gives 8, so "/sdcard/Music" becomes "Music". For
            // "/" it stays 1, so "/etc" becomes "etc".
            int prefixLength = (isMount) ? 1 : path.length();

            if (prefixLength > 1)
                prefixLength++;

            // Counts every entry, files included, so that in volume mode labels[v] lines up with
            // paths[v] used to build listing.
            int v = 0;
            for (final File file : listing)
            {
                // With hideFiles set, files fall through to the isDirectory test, which fails, so
                // only folders remain.
                if (file.isFile() && !hideFiles)
                {
                    name  = file.getName();
                    fpath = file.getAbsolutePath();
                    if (nameFilter != null)
                    {
                        // name filter
                        if (name != null && name.length() > 0 && name.toLowerCase().equals(nameFilter))
                        {
                            MediaItem mediaItem = new MediaItem(name, false, file.lastModified(), 0);
                            mediaItem.setFileSize(file.length());
                            newList.add(mediaItem);
                        }
                    }
                    else if (showExtensions)
                    {
                        // extension filter
                        String ext = BSPMisc.getFileExtension(name);
                        // A name without an extension yields an empty string and is skipped.
                        if (ext.length() > 0 && extensionList.contains(ext))
                        {
                            MediaItem mediaItem = new MediaItem(name, false, file.lastModified(), 0);
                            mediaItem.setFileSize(file.length());
                            if (db != null)
                            {
                                if ((cursor = db.queryItemById(db.getItemIdByUrl(fpath))) != null)
                                {
                                    if (cursor.moveToFirst())
                                    {
                                        // Column 8 holds the length and column 17 the resume
                                        // position in the library row. A length of 0 means the
                                        // item is not scanned yet, so both are left at 0.
                                        duration = cursor.getLong(8);
                                        long position = cursor.getLong(17);
                                        if (duration != 0)
                                        {
                                            mediaItem.setDuration(duration);
                                            mediaItem.setPosition(position);
                                        }
                                    }
                                    cursor.close();
                                }
                            }
                            newList.add(mediaItem);
                        }
                    }
                    else
                    {
                        // no filter
                        MediaItem mediaItem = new MediaItem(name, false, file.lastModified(), 0);
                        if (db != null)
                        {
                            mediaItem.setFileSize(file.length());
                            if ((cursor = db.queryItemById(db.getItemIdByUrl(fpath))) != null)
                            {
                                if (cursor.moveToFirst())
                                {
                                    duration = cursor.getLong(8);
                                    long position = cursor.getLong(17);
                                    if (duration != 0)
                                    {
                                        mediaItem.setDuration(duration);
                                        mediaItem.setPosition(position);
                                    }
                                }
                                cursor.close();
                            }
                        }
                        newList.add(mediaItem);
                    }
                }
                else if (file.isDirectory())
                {
                    // directory scan
                    fpath = file.getAbsolutePath();
                    // Volume roots are shown by their label rather than their path, and they are
                    // never hidden by the dot check.
                    if (isMount)
                        newList.add(new MediaItem(StorageVolumes.labels[v], !file.isFile(), file.lastModified(), 0));
                    else
                    {
                        if (!showHidden)
                        {
                            // skip hidden dirs
                            name  = BSPMisc.getFileName(fpath);
                            // Hidden here means only a leading dot in the last path segment.
                            if (!name.startsWith("."))
                                newList.add(new MediaItem(fpath.substring(prefixLength), !file.isFile(), file.lastModified(), 0));
                        }
                        else
                        {
                            // show hidden dirs, too
                            newList.add(new MediaItem(fpath.substring(prefixLength), !file.isFile(), file.lastModified(), 0));
                        }
                    }
                }
                v++;
            }

            // Sort mode is a static setting on MediaItem, so it must be set before every sort, as
            // other lists may have changed it.
            MediaItem.setSortMode(BSPMisc.sortOrderBrowse);
            Collections.sort(newList);
        }

        if (db != null)
            db.close();
        items.clear();
        items.addAll(newList);
        // Selectable marks a folder that has a parent, and multi-select marks the volume list, and
        // navigateUp depends on both.
        if (items != null)
            items.setSelectable(isParent);
        items.setMultiSelect(isMount);
        // Listeners are told only once the adapter is attached, and until then the new items
        // simply wait.
        if (attached)
            notifyDataSetChanged();
    }

    /**
     * Returns 0 on success and -1 for a malformed volume path. Any path that is not a directory
     * falls back to opening "/".
     */
    @Override
    public int openPath(String path)
    {
        cancelPending();
        File file = new File(path);

        if (path.equals("/##s##"))
        {
            currentPath   = path;
            loadDirectory(path);
        }
        else if (path.startsWith("/##s##"))
        {
            if (path.length() < 6)
                return -1;

            // Skips the sentinel and one separator, so "/##s##/Internal" looks up the label
            // "Internal".
            String  mountPath = StorageVolumes.pathForLabel(path.substring(7));

            // The volume path is stored as currentPath, so later getItemPath and navigateUp work
            // on the real mount path.
            currentPath = mountPath;
            loadDirectory(mountPath);
        }
        else if (file.isDirectory())
        {
            currentPath  = path;
            loadDirectory(path);
        }
        else
            return openPath("/"); // default to root if navigation failed

        return 0;
    }

    @Override
    public int setPosition(int itemIndex, long time) { return 0; }

    /**
     * Joins currentPath with the item's name, adding a separator unless the path already ends in
     * one or is "/". For example "/sdcard" and "Music" give "/sdcard/Music", while "/" and "etc"
     * give "/etc".
     */
    @Override
    public String getItemPath(int itemIndex)
    {
        if (items != null && itemIndex >= 0 && itemIndex < items.size())
        {
            if (currentPath == null) return "/";
            String prefix = currentPath;
            if (prefix.length() > 1 && !prefix.substring(prefix.length() - 1).equals(String.valueOf(File.separatorChar)))
                prefix += File.separatorChar;
            return prefix + items.get(itemIndex).getName();
        }

        return null;
    }

    @Override
    public void setAllSelected(boolean selected)
    {
    }

    @Override
    public String getItemUrl(int index)
    {
        return getItemPath(index);
    }

    /**
     * Shows a localized label for the volume list and the raw path otherwise, which is null before
     * any openPath.
     */
    @Override
    public String getTitle()
    {
        if (currentPath != null && currentPath.equals("/##s##"))
            return context.getString(R.string.s_storage_dev);
        return currentPath;
    }

    public String getCurrentPath() { return (currentPath != null) ?  currentPath : ""; }

    @Override
    public String getItemName(int index) { return (items != null && index >= 0 && index < items.size()) ? items.get(index).getName() : null; }

    /**
     * In a folder that has a parent, this opens that parent. At a top folder that is not the
     * volume list, it opens the volume list. It returns false at a root with no parent, on the
     * volume list, or when there are no items.
     */
    @Override
    public boolean navigateUp()
    {
        if (items != null)
        {
            if (items.isSelectable())
            {
                String parentPath = new File(currentPath).getParent();
                if (parentPath != null)
                {
                    openPath(parentPath);
                    return true;
                }
                return false;
            }
            else
            if (!items.isMultiSelect())
            {
                openPath("/##s##");
                return true;
            }
        }

        return false;
    }

    /**
     * Affects only the next loadDirectory, since the current list is not rebuilt.
     */
    public void setHideFiles(boolean hide)
    {
        hideFiles = hide;
    }

    public void setSkipMediaInfo(boolean skip) { skipMediaInfo = skip; }

    public void setShowUpEntry(boolean toggle) { showUpEntry = toggle; }

    public void setNameFilter(String filter) { nameFilter = filter; }

    /**
     * Forces extension filtering on and hidden folders off. A later loadPreferences call can undo
     * both.
     */
    public void setExtensionFilter(String list)
    {
        showHidden     = false;
        showExtensions = true;
        extensionList  = list;
    }

    @Override
    public int getSelectedCount() { return 0; }

    @Override
    public long getSelectedId() { return 0; }
}
