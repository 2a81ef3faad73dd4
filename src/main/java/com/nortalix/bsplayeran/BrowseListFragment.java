package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.ListFragment;

/**
 * The main screen's browse lists: the layout of the view mode (see BrowseViewHelper), the adapter
 * laid out for the list's size on its first draw, and released with the fragment.
 */
abstract class BrowseListFragment<A extends FileListAdapter> extends ListFragment implements ViewTreeObserver.OnPreDrawListener {
  A adapter = null;
  int style = 0;
  private View listView = null;
  private int lastWidth = 0, lastHeight = 0;

  /** The view mode (0-4), the main screen's by default. */
  int viewMode() {
    return getArguments() != null ? getArguments().getInt("bsp_vmode") : 0;
  }

  /** Whether the adapter is set again in its new layout on the first draw. */
  boolean rebindOnLayout() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    style = viewMode();
    View v = BrowseViewHelper.inflateLayout(this, style, inflater, container, savedInstanceState);
    // onPreDraw measures this view. Style 4 uses the grid, style 3 uses listtw, and every other
    // style uses the plain list.
    listView = v.findViewById(style == 4 ? R.id.gridview : (style == 3 ? R.id.listtw : android.R.id.list));
    return v;
  }

  @Override
  public void onDestroy() {
    if (adapter != null) adapter.release();
    adapter = null;
    super.onDestroy();
  }

  @Override
  public boolean onPreDraw() {
    // Once a nonzero size has been taken, later draws pass through. A zero width or height is
    // taken again on the next draw.
    if (lastWidth > 0 && lastHeight > 0) return true;
    lastWidth = listView.getWidth();
    lastHeight = listView.getHeight();
    // The subclass must have set the adapter by the first draw. Without it this call throws.
    adapter.updateLayout(lastWidth, lastHeight, getView());
    if (rebindOnLayout()) BrowseViewHelper.rebindAdapter(this, adapter, style);
    listView.getViewTreeObserver().removeOnPreDrawListener(this);
    // Returning false cancels this draw, so the next one shows the adapter in its new layout.
    return false;
  }

  /**
   * Opens a tapped file or playlist: the scan replaces the play queue and the main screen's
   * handler plays its first entry.
   */
  void openFile(String path, boolean smb) {
    BSPMain_new act = (BSPMain_new) getActivity();
    act.libraryScanner.scanPath(act, act.scanListener, path, false, false, false, false, 0, smb, new Bundle(), null);
  }

  /**
   * The long-press actions of a file or folder: menu item 1 adds it to the play queue, any other
   * opens the playlist chooser (new playlist, a playlist named after the folder, the playlists).
   */
  boolean addItem(int menuItem, int position, MediaItem mi, String name, boolean smb) {
    String path = adapter.getItemPath(position);
    BSPMain_new act = (BSPMain_new) getActivity();
    if (menuItem == 1) {
      act.libraryScanner.scanPath(act, act.scanListener, path, true, false, false, false, 0, smb, null, null);
      return true;
    }
    boolean recursive = BSPMisc.getBoolPref(act, "precuradd", true);
    BPMediaLib lib = new BPMediaLib(act).open();
    Cursor c = lib.queryPlaylists(0, null);
    // The first rows are "new playlist" and, for a folder only, its name. Cursor row n lands at n
    // + head, e.g. row 0 of a folder at index 2.
    int head = mi.isDirectory() ? 2 : 1;
    String[] rows = new String[c.getCount() + head];
    rows[0] = getString(R.string.s_new_playlist);
    if (mi.isDirectory()) rows[1] = name;
    while (c.moveToNext()) rows[c.getPosition() + head] = c.getString(1);
    // The library and cursor are not closed here; the click listener is given both.
    new AlertDialog.Builder(act).setTitle(R.string.s_add_playlist).setItems(rows,
      new AddPathClickListener(act, null, path, lib, false, smb, recursive, mi, c, mi.isDirectory(), name)).show();
    return true;
  }
}
