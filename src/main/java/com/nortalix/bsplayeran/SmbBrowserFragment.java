/*
 * Shows a list of SMB servers, then the folders and files of the one tapped, in one list view
 * whose adapter switches between a plain name list and the browser adapter. The browsing flag
 * decides which mode is live: it picks how taps, the context menu and back behave, and whether the
 * first draw rebinds the browser adapter. Saved servers sit at the head of the list and the
 * servers the subnet scan reports follow them. Opening a path or going up runs on a background
 * thread and returns through the main-thread handler, which also takes scan hits and the
 * queued-folder notice that starts playback.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * LAN browser (drawer Browse, "LAN", and the Network group's servers): the saved SMB servers
 * (smbhosts.dat, "name*url" with the URL encoded) and the ones SmbHostScanner finds on the Wi-Fi
 * subnet. A server opens in SmbjFileBrowser, or JcifsFileBrowser when SMB2 is not used; a folder
 * opens, back goes up, a file plays with its folder as the play queue, a long press adds to the
 * queue or a playlist. AddHostDialogFragment hands its result back through applyHostEdit.
 */
public class SmbBrowserFragment extends BrowseListFragment<FileListAdapter>
  implements AdapterView.OnItemClickListener, BSPMisc.SortListener {

  /**
   * False while the server list is shown, true once a listing has opened; only showHosts and a
   * successful opened change it.
   */
  private boolean browsing = false;
  /**
   * Parallel lists of saved servers: index i of each describes the same server, so every add, set
   * and remove touches both.
   */
  private final ArrayList<String> hostUrls = new ArrayList<String>(), hostNames = new ArrayList<String>();
  /**
   * Servers reported by the scan in this view; they stay out of smbhosts.dat unless edited and
   * saved as new.
   */
  private final ArrayList<String> foundUrls = new ArrayList<String>(), foundNames = new ArrayList<String>();
  /**
   * Built on the main looper, so scan hits and background listing results are applied on the UI
   * thread.
   */
  private Handler handler;
  private OnBackPressedCallback backCallback;

  /** Reads the saved servers: decoded URLs and display names. */
  @SuppressWarnings("unchecked")
  public static void loadHosts(Context c, List<String> urls, List<String> names) {
    // A missing or unreadable file, as on a first run, is swallowed by the catch below, leaving
    // whatever entries were read before the failure.
    try {
      ObjectInputStream ois = new ObjectInputStream(c.openFileInput("smbhosts.dat"));
      for (String s : (List<String>) ois.readObject()) {
        // The name ends at the first '*'; with no '*', i is -1, so the whole entry is decoded as
        // the URL and the name is derived from it. For example "Office*" followed by an encoded
        // URL gives the name "Office".
        int i = s.indexOf('*');
        urls.add(BSPMisc.decodeSmbUrl(s.substring(i + 1)));
        names.add(i >= 0 ? s.substring(0, i) : BSPMisc.getSmbDisplayName(urls.get(urls.size() - 1)));
      }
      ois.close();
    } catch (Exception e) {
    }
  }

  /**
   * Mirrors loadHosts: one serialized list of "name*url" strings with the URLs encoded; write
   * failures are swallowed, so the lists in memory can then differ from the file.
   */
  private void saveHosts() {
    ArrayList<String> list = new ArrayList<String>();
    for (int i = 0; i < hostUrls.size(); i++)
      list.add(hostNames.get(i) + '*' + BSPMisc.encodeSmbUrl(hostUrls.get(i)));
    try {
      // MODE_PRIVATE overwrites the earlier file, so a removed server drops out of it.
      ObjectOutputStream oos = new ObjectOutputStream(getActivity().openFileOutput("smbhosts.dat", Context.MODE_PRIVATE));
      oos.writeObject(list);
      oos.close();
    } catch (Exception e) {
    }
  }

  /** Servers and folders show as a plain list. */
  @Override
  int viewMode() {
    // Fixed at 0 whatever the arguments hold, matching the style 0 passed to every bindAdapter and
    // rebindAdapter call here.
    return 0;
  }

  /** The first draw sets a folder listing again, not the server list. */
  @Override
  boolean rebindOnLayout() {
    // While the server list's ArrayAdapter is set, a rebind on the first draw would replace it
    // with the browser adapter.
    return browsing;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    handler = new Handler(Looper.getMainLooper()) {
      public void handleMessage(Message msg) {
        // Two kinds of message matter: a scan hit, added to the found servers, and the scan result
        // for a tapped file's folder, which starts that file.
        if (msg.what == 900 && msg.arg1 == 1) {
          // a server answering on port 445: [ip, name]
          List<String> host = (List<String>) msg.obj;
          foundUrls.add("smb://" + host.get(0) + "/");
          foundNames.add(host.get(1));
          if (!browsing) showHosts();
        } else if (msg.what == AppConstants.ACTION_500 && msg.arg1 == AppConstants.ACTION_504
            && msg.getData().getLong(AppConstants.KEY_ITEM_ID) > 0) {
          // the folder of a clicked file is queued: play the file
          BPMediaLib lib = new BPMediaLib(BPApplication.getAppContext()).open();
          // The tapped path comes back in the extras that onItemClick passed to scanPath; the
          // library item is looked up by its encoded form.
          BSPMisc.startPlayback(null, lib.getItemIdByUrl(BSPMisc.encodeSmbUrl(msg.getData().getString(AppConstants.KEY_STRING))), 0, lib);
          lib.close();
        }
      }
    };
    // Both adapters start at style 0; this one serves folders only, while showHosts sets a
    // separate ArrayAdapter for the servers.
    adapter = BSPMisc.smb2Supported ? new SmbjFileBrowser(getActivity(), 0, getView()) : new JcifsFileBrowser(getActivity(), 0, getView());
    loadHosts(getActivity(), hostUrls, hostNames);
    BrowseViewHelper.bindAdapter(this, adapter, 0);
    // Starts disabled so back leaves the server list as usual; opened enables it and showHosts
    // disables it, so it intercepts back only while a folder is shown.
    backCallback = new OnBackPressedCallback(false) {
      public void handleOnBackPressed() {
        goUp();
      }
    };
    // Registered with this fragment as the lifecycle owner, so the dispatcher drops it when the
    // fragment is destroyed.
    requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    // An smb_uri argument opens that server directly, skipping the server list and the scan.
    String url = getArguments() != null ? getArguments().getString("smb_uri") : null;
    if (url != null) {
      open(url);
      return;
    }
    showHosts();
    // the device's Wi-Fi subnet
    String ip = BSPMisc.getLocalIpAddress(getActivity());
    if (!ip.equals("0.0.0.0")) {
      ArrayList<String> subnets = new ArrayList<String>();
      subnets.add(ip.substring(0, ip.lastIndexOf('.')) + ".0/24");
      // Stops any scan already running before starting one that reports to this fragment's
      // handler.
      SmbHostScanner.stop();
      SmbHostScanner.start2(handler, subnets);
    }
  }

  @Override
  public void onDestroy() {
    // Stops the scan so it no longer posts here; the superclass then releases the adapter.
    SmbHostScanner.stop();
    super.onDestroy();
  }

  private void showHosts() {
    browsing = false;
    backCallback.setEnabled(false);
    // Saved names first, then found names, the order hostUrl uses to map a position back to its
    // URL.
    ArrayList<String> names = new ArrayList<String>(hostNames);
    names.addAll(foundNames);
    // Set directly rather than through BrowseViewHelper, so it takes the browser adapter's place
    // on the list view.
    setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    BrowseViewHelper.setHeaderText(this, getString(R.string.s_network));
  }

  private String hostUrl(int position) {
    // Example: with 2 saved servers, position 2 maps to foundUrls.get(0) and position 3 to
    // foundUrls.get(1).
    return position < hostUrls.size() ? hostUrls.get(position) : foundUrls.get(position - hostUrls.size());
  }

  /** Lists url off the UI thread; the list is detached meanwhile. */
  private void open(final String url) {
    // Detached because openPath changes the adapter's contents on another thread.
    BrowseViewHelper.rebindAdapter(this, null, 0);
    // The local copy keeps the background work on this adapter after onDestroy nulls the field;
    // opened then sees null and drops the result.
    final FileListAdapter b = adapter;
    AsyncLoadTask.runInBackground(new Runnable() {
      public void run() {
        // 0 means success and any other value an error, as opened reads it.
        final int op = b.openPath(url);
        handler.post(new Runnable() {
          public void run() {
            opened(op);
          }
        });
      }
    });
  }

  private void opened(int op) {
    if (adapter == null) return;
    // A failed first open returns to the server list; a failed open inside a listing puts back the
    // adapter that open detached.
    if (op != 0) {
      Toast.makeText(getActivity(), adapter.getErrorMessage(), Toast.LENGTH_LONG).show();
      if (!browsing) showHosts();
      else BrowseViewHelper.rebindAdapter(this, adapter, 0);
      return;
    }
    // Success switches to browsing mode and lets back walk up through goUp.
    browsing = true;
    backCallback.setEnabled(true);
    BrowseViewHelper.rebindAdapter(this, adapter, 0);
    BrowseViewHelper.setHeaderText(this, adapter.getTitle());
  }

  /** Back: the parent folder, the shares, then the server list. */
  private void goUp() {
    BrowseViewHelper.rebindAdapter(this, null, 0);
    final FileListAdapter b = adapter;
    AsyncLoadTask.runInBackground(new Runnable() {
      public void run() {
        // false means no level is left above, so the server list shows; true reuses opened(0) to
        // rebind and retitle.
        final boolean up = b.navigateUp();
        handler.post(new Runnable() {
          public void run() {
            if (up) opened(0);
            else showHosts();
          }
        });
      }
    });
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // In the server list, positions are server positions, mapped through hostUrl.
    if (!browsing) {
      open(hostUrl(position));
      return;
    }
    MediaItem mi = (MediaItem) adapter.getItem(position);
    if (mi == null) return;
    String path = adapter.getItemPath(position);
    if (mi.isDirectory()) {
      open(path);
      return;
    }
    // Playlist files go through openFile, whose scan replaces the play queue.
    if (LibraryScanner.isPlaylistFile(path)) {
      openFile(path, true);
      return;
    }
    // A plain file queues its whole folder: the scan of getCurrentPath reports to this fragment's
    // handler with the file's path in the extras, and the handler then starts that file.
    Bundle extras = new Bundle();
    extras.putString(AppConstants.KEY_STRING, path);
    LibraryScanner.getInstance().scanPath(getActivity(), handler, adapter.getCurrentPath(), false, false, false, false, 0, true, extras, null);
  }

  /** The result of AddHostDialogFragment: smb_uri, smb_name and hostpos (-1 for a new server). */
  public void applyHostEdit(Bundle args) {
    // A missing hostpos gives -1, which adds the server as a new one.
    int pos = args.getInt("hostpos", -1);
    String url = args.getString("smb_uri");
    String name = args.getString("smb_name");
    // An empty name falls back to the name derived from the URL, as loadHosts does for entries
    // without a '*'.
    if (name.isEmpty()) name = BSPMisc.getSmbDisplayName(url);
    if (pos >= 0) {
      hostUrls.set(pos, url);
      hostNames.set(pos, name);
    } else {
      hostUrls.add(url);
      hostNames.add(name);
    }
    // Saved at once so the file follows every edit; refreshPlaylists then updates the main screen,
    // whose Network group lists these servers.
    saveHosts();
    if (!browsing) showHosts();
    ((BSPMain_new) getActivity()).refreshPlaylists();
  }

  private void editHost(int position) {
    String url = hostUrl(position);
    BSPMisc.SmbUrl u = new BSPMisc.SmbUrl(url);
    Bundle args = new Bundle();
    // the dialog puts the user and password back in front of the address
    args.putString("smb_uri", url.replaceFirst("//[^/]*@", "//"));
    args.putString("smb_name", position < hostNames.size() ? hostNames.get(position) : foundNames.get(position - hostUrls.size()));
    args.putString("username", u.getUser());
    args.putString("password", u.getPassword());
    // A found server gets -1, so saving it from the dialog appends it to the saved servers rather
    // than overwriting one.
    args.putInt("hostpos", position < hostUrls.size() ? position : -1);
    AddHostDialogFragment d = AddHostDialogFragment.newInstance(args);
    // Makes this fragment the dialog's target, the one that receives the result through
    // applyHostEdit.
    d.setTargetFragment(this, 0);
    d.show(getParentFragmentManager(), "addhost");
  }

  /** The main screen's Sort changed BSPMisc.sortOrderBrowse; a listing not shown sorts on its next open. */
  public void onSortChanged(int mode, int order) {
    adapter.sortItems();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Id 3 is the only item added here; onOptionsItemSelected passes every other id to the
    // superclass.
    menu.add(0, 3, 0, R.string.s_add_server);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != 3) return super.onOptionsItemSelected(item);
    Bundle args = new Bundle();
    // -1 marks a new server for applyHostEdit.
    args.putInt("hostpos", -1);
    AddHostDialogFragment d = AddHostDialogFragment.newInstance(args);
    d.setTargetFragment(this, 0);
    d.show(getParentFragmentManager(), "addhost");
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Ids 1 and 2 act on files and folders through addItem, ids 4 and 5 on servers; Remove is
    // offered only below hostUrls.size(), the saved servers.
    if (browsing) {
      menu.add(0, 1, 0, R.string.s_add_queue);
      menu.add(0, 2, 0, R.string.s_add_playlist);
    } else {
      menu.add(0, 4, 0, R.string.s_edit);
      if (((AdapterView.AdapterContextMenuInfo) menuInfo).position < hostUrls.size())
        menu.add(0, 5, 0, R.string.s_remove);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
    // Ids 4 and 5 are offered only in the server list, so position indexes servers here.
    if (item.getItemId() == 4) {
      editHost(position);
      return true;
    }
    if (item.getItemId() == 5) {
      // Removed from both lists at the same index to keep them parallel, then saved and redrawn.
      hostUrls.remove(position);
      hostNames.remove(position);
      saveHosts();
      showHosts();
      ((BSPMain_new) getActivity()).refreshPlaylists();
      return true;
    }
    // Any other id comes from the browsing menu: addItem takes 1 as add to queue and any other as
    // add to playlist, here with smb true.
    MediaItem mi = (MediaItem) adapter.getItem(position);
    if (mi == null) return true;
    // The name comes from the adapter rather than the MediaItem and names the folder's playlist
    // entry in the chooser.
    return addItem(item.getItemId(), position, mi, adapter.getItemName(position), true);
  }
}
