package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

/**
 * The main screen's file browser (drawer Browse, "File browser"): storage volumes, folders and
 * media files; a folder opens, ".." goes up and a file plays. A long press adds the file or folder
 * to the play queue or to a playlist.
 */
public class FileBrowserFragment extends BrowseListFragment<FileBrowserAdapter>
  implements AdapterView.OnItemClickListener, BSPMisc.SortListener {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  adapter=new FileBrowserAdapter(getActivity(), style, getView());
  adapter.setShowUpEntry(true);
  // the start folder from the settings, else the storage volumes (or the only one)
  String sdir=BSPMisc.getStringPref(getActivity(), "pstartdir2", null);
  // More than one storage volume opens the volume list; with a single volume, that volume opens
  // directly.
  if(sdir==null) sdir=StorageVolumes.count>1 ? "/##s##" : BSPMisc.getExternalStorageDir();
  adapter.openPath(sdir);
  BrowseViewHelper.bindAdapter(this, adapter, style);
  BrowseViewHelper.setHeaderText(this, adapter.getTitle());
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  MediaItem mi=(MediaItem)adapter.getItem(position);
  // A null item, such as a position that is gone, is ignored.
  if(mi==null) return;
  String path=adapter.getItemPath(position);
  // rank 5 marks the "up" entry
  if(mi.getRank()==5) adapter.navigateUp();
  else if(mi.isDirectory()) adapter.openPath(path);
  else {
    // A file leaves the listing unchanged, so it returns before the header is updated.
    openFile(path, false);
    return;
  }
  BrowseViewHelper.setHeaderText(this, adapter.getTitle());
  }

  /** The main screen's Sort changed BSPMisc.sortOrderBrowse. */
  public void onSortChanged(int mode, int order) {
  adapter.sortItems();
  adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  // Item ids match addItem: 1 queues the item, any other id opens the playlist chooser.
  menu.add(0, 1, 0, R.string.s_add_queue);
  menu.add(0, 2, 0, R.string.s_add_playlist);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
  int position=((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
  MediaItem mi=(MediaItem)adapter.getItem(position);
  // The up entry and null items get no action, but returning true still consumes the selection.
  if(mi==null || mi.getRank()==5) return true;
  return addItem(item.getItemId(), position, mi, mi.getName(), false);
  }
}
