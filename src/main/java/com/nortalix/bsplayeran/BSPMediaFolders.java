package com.nortalix.bsplayeran;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Hosts the media-folder list (no fbrowseR_mode), the folder/file picker (modes 1-5) or the
 * custom aspect-ratio presets (mode 6); the intent's extras become the fragment's arguments.
 */
public class BSPMediaFolders extends AppCompatActivity {
  private int mode = 0;

  // BPMLUtils events: 1003 carries the total, 1004 the percentage done
  private final Handler scanHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      ActionBar ab = getSupportActionBar();
      if ((msg.what == 1003 && msg.arg1 == 0) || (msg.what == 1004 && msg.arg2 >= 100)) {
        if (ab != null) ab.setSubtitle(null);
        Toast.makeText(BSPMediaFolders.this, R.string.s_done, Toast.LENGTH_SHORT).show();
      }
      else if (ab != null && (msg.what == 1003 || msg.what == 1004))
        ab.setSubtitle(getString(R.string.s_mlscan, msg.what == 1003 ? 0 : msg.arg2));
    }
  };

  /** Adds the files of the media folders to the library, then reads their details. */
  public static void scanLibrary(final Handler h) {
    new Thread() {
      public void run() {
        BPMLUtils mlu = BPMLUtils.getInstance(h);
        mlu.addDefaultFolders();
        mlu.beginInfoScan();
        mlu.release();
      }
    }.start();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(ThemeConfig.themeRes);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bsp_media_folders);
    setSupportActionBar(findViewById(R.id.bsp_mf_toolbar));

    Bundle extras = getIntent().getExtras();
    mode = extras != null ? extras.getInt("fbrowseR_mode", 0) : 0;
    // the title comes as a string resource id (settings) or as text (player)
    Object title = extras != null ? extras.get("fbrowseR_title") : null;
    if (title instanceof Integer) setTitle((Integer) title);
    else if (title != null) setTitle(title.toString());

    showButtons(mode >= 1 && mode <= 5);
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) showButtons(false);
      }
    });
    if (savedInstanceState == null) {
      Fragment f = mode == 0 ? new MediaFoldersFragment() : (mode == 6 ? new PresetListFragment() : new FolderBrowseFragment());
      f.setArguments(extras);
      getSupportFragmentManager().beginTransaction().replace(R.id.bsp_mf_content, f).commit();
    }
  }

  /** The in-app folder picker for a new media folder (mode 1), over the folder list. */
  public void showFolderBrowser() {
    Bundle args = new Bundle();
    args.putInt("fbrowseR_mode", 1);
    Fragment f = new FolderBrowseFragment();
    f.setArguments(args);
    getSupportFragmentManager().beginTransaction().replace(R.id.bsp_mf_content, f).addToBackStack(null).commit();
    setBrowseMode(true);
  }

  /** Leaving browse mode follows a folder added to the media folders, which is then scanned. */
  public void setBrowseMode(boolean browse) {
    showButtons(browse);
    if (!browse && mode == 0) scanLibrary(scanHandler);
  }

  private void showButtons(boolean browse) {
    findViewById(R.id.addbtn).setVisibility(browse ? View.GONE : View.VISIBLE);
    findViewById(R.id.rmbtn).setVisibility(browse ? View.GONE : View.VISIBLE);
    findViewById(R.id.fokbtn).setVisibility(browse ? View.VISIBLE : View.GONE);
  }
}
