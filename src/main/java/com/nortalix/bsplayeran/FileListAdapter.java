/*
 * Base list adapter that holds MediaItem entries, a text filter over them and a multi-select
 * state, and leaves loading, paths and layout to subclasses. filter swaps items for a filtered
 * copy and keeps the full list in filteredItems until restoreItems swaps it back. While a filter
 * is active, every accessor therefore sees the filtered view. Selection is a lazily created BitSet
 * plus a running count, and both are cleared when selection mode is turned off; reset drops the
 * filter and ends selection mode.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.BitSet;
import java.util.Collections;

public abstract class FileListAdapter extends BaseAdapter {

    /**
     * Current view of the list; replaced by a filtered copy while a filter is active.
     */
    protected SelectionList<MediaItem> items = new SelectionArrayList<>();
    /**
     * Full list saved by filter; non-null only while a filter is active.
     */
    protected SelectionList<MediaItem> filteredItems = null;
    protected boolean selectable = true;
    protected FileBrowserAdapter2 adapter = null;
    /**
     * Null until the first setItemChecked call, and null again after selection mode ends.
     */
    protected BitSet selection = null;
    /**
     * Kept by hand beside the BitSet rather than counted from it.
     */
    protected int selectedCount = 0;
    protected boolean selectionMode = false;
    protected int lastPosition = 0;
    protected int viewType = 0;
    /**
     * True after any observer registers and false after any unregister, even if other observers
     * remain.
     */
    protected boolean attached = false;
    private boolean flag = false;

    public FileListAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of reaching the list.
        return items.size() > position ? items.get(position) : null;
    }

    public int getItemKey(int position) {
        // Returns the item's rank as its key, or 0 past the end, so 0 cannot tell a missing item
        // from one whose rank is 0.
        return items.size() > position ? items.get(position).getRank() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when filtering or sorting moves it.
        return position;
    }

    public boolean isItemEnabled(int position) {
        return true;
    }

    public void onSelectionCleared() {}

    public abstract void setAllSelected(boolean selected);

    public abstract void loadPreferences();

    public int findPositionById(int id, long id2) { return 0; }

    public abstract int openPath(String filename);

    public boolean isListEmpty() { return getCount() == 0; }

    public abstract String getCurrentPath();

    public int getCurrentIndex() { return 0; }

    public abstract String getItemPath(int position);

    public String getDetailAt(int position) { return null; }

    public abstract String getItemUrl(int position);

    public String getTitle() { return ""; }

    public String getErrorMessage() { return ""; }

    public boolean navigateUp() { return false; }

    public int setPosition(int position, long time) { return 0; }

    public boolean isSelectable() { return selectable; }

    public boolean isFileSystem() { return true; }

    public void cancelPending() {}

    /**
     * Drops any filter before leaving selection mode, which also clears the selection.
     */
    public void reset() {
        restoreItems();
        setSelectionMode(false);
    }

    public void setFlag(boolean value) { flag = value; }

    public boolean isFlagSet() { return flag; }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        attached = true;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        attached = false;
    }

    public boolean hasHeader() {
        return false;
    }

    public String getHeaderText() {
        return "";
    }

    public String getFooterText() {
        return "";
    }

    /**
     * The sort mode is set on MediaItem as a whole from the browse sort order, and
     * Collections.sort then uses MediaItem's own ordering.
     */
    public void sortItems() {
        if (items != null) {
            MediaItem.setSortMode(BSPMisc.sortOrderBrowse);
            Collections.sort(items);
        }
    }

    public abstract long getSelectedId();

    public long getCustomId() {
        return 0;
    }

    public void setCurrentId(long id) {}

    public String getItemName(int position) {
        return items.size() > position ? items.get(position).getName() : "";
    }

    public long getIdAt(int position) {
        return position;
    }

    public void setSelectable(boolean value) {
        this.selectable = value;
    }

    public void addItem(MediaItem item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Turning the mode off discards the BitSet and zeroes the count; turning it on keeps any
     * existing selection.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!this.selectionMode && selection != null) {
            selection.clear();
            selection = null;
            selectedCount = 0;
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * selectedCount changes on every call whatever the bit held before, so callers must pass only
     * real changes to keep the count matching the BitSet. The BitSet grows past 64 as needed.
     */
    public void setItemChecked(int position, boolean selected) {
        if (selection == null) {
            selection = new BitSet(64); // initial size
        }
        selection.set(position, selected);
        if (selected) {
            selectedCount++;
        } else {
            selectedCount--;
        }
    }

    public boolean isItemChecked(int position) {
        return selection == null ? false : selection.get(position);
    }

    /**
     * Always starts from the full list, because restoreItems first undoes any earlier filter, so
     * queries do not stack. For example, query "Ab" keeps the items whose display name contains
     * "ab" in any case. Positions and selection bits then refer to the filtered list.
     */
    public void filter(String query) {
        restoreItems();
        SelectionList<MediaItem> filteredList = new SelectionArrayList<>();
        filteredList.addAll(items);
        ItemFilter filter = new ItemFilter();
        filter.setFilter(new TextFilter(query));
        filter.apply(filteredList);
        filteredItems = items;
        items = filteredList;
    }

    public void restoreItems() {
        if (filteredItems != null) {
            items = null;
            items = filteredItems;
            filteredItems = null;
        }
    }

    /**
     * A null query becomes empty, which indexOf finds in every name, so every item with a non-null
     * display name passes; an item with a null name never passes.
     */
    class TextFilter implements ObjectFilter {
        private String query;
        public TextFilter(String query) {
            this.query = (query != null) ? query.toLowerCase() : "";
        }
        @Override
        public boolean accept(Object obj) {
            MediaItem item = (MediaItem)obj;
            String name = item.getDisplayName();
            return name != null && name.toLowerCase().indexOf(query) > -1;
        }
    }

    // Abstract methods to be implemented by subclasses for general data handling
    public abstract void updateLayout(int width, int height, View root);
    public abstract void release();
}
