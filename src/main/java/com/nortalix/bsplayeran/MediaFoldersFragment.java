/*
 * Shows the media-folder list kept in the p_smediafld preference as one "*"-separated string, with
 * checkboxes to remove entries and a button to add one. loadFolders seeds the preference from the
 * storage volumes when it is empty; folders holds the split list and populateList builds one row
 * per entry, so row i and folders[i] stay aligned. Adding uses the system tree picker on API 21
 * and above, whose result adds a file path or the URI string; below that it calls the host's
 * showFolderBrowser. The remove button is enabled when a row is checked.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaFoldersFragment extends androidx.fragment.app.ListFragment {
  private String folders[]=null;
  
  /**
   * Joins the non-empty entries with "*"; u counts the entries kept, so a separator goes only
   * between them, e.g. ["a","","b"] gives "a*b". Null or empty input gives "".
   */
  public static final String joinFolders(String[] folds) {
  if(folds==null || folds.length<=0) return "";
  String sfolds="";
  int u=0;
  for(int i = 0;i<folds.length;i++){
    if(folds[i].equals("")) continue;
    if(u==0) sfolds = folds[i];
    else sfolds = sfolds + "*" + folds[i];
    u++;
  }
  return sfolds;
  }
  
  public static final String[] loadFolders(Context c) {
  String[] folds;
  SharedPreferences prefs=androidx.preference.PreferenceManager.getDefaultSharedPreferences(c);
  String sfolds=prefs.getString("p_smediafld",null);
  
  // A missing or empty value is seeded with every storage volume path, or with the external
  // storage directory when none is known, and saved so later calls read it back.
  if(sfolds==null || sfolds.equals("")){
    int len=StorageVolumes.count;
    if(len==0){
      folds=new String[1];
      folds[0]=BSPMisc.getExternalStorageDir();
    }
    else{            
      folds=new String[len];
      for(int i = 0;i<folds.length;i++){
        folds[i]=StorageVolumes.paths[i];
      }
    }
    SharedPreferences.Editor editor=prefs.edit();
    sfolds=joinFolders(folds);
    editor.putString("p_smediafld",sfolds);
    editor.commit();
  }
  else{
    // The star is escaped because split takes a regex.
    folds=sfolds.split("\\*");
  }
  
  return folds;
  }
  
  /**
   * Row i shows folders[i], which the remove button relies on when mapping checked rows back to
   * entries.
   */
  private void populateList(){
  int len = folders.length;
  
  List media=new ArrayList();
  for (int i = 0; i < len; i++) {
    HashMap item = new HashMap();    
    item.put("title", BSPMisc.getDisplayName(folders[i]));      
    media.add(item);
    }
  
  setListAdapter(new SimpleAdapter(getActivity(), media,
     android.R.layout.simple_list_item_multiple_choice,
     new String[] { "title" }, new int[] {android.R.id.text1 }));
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  
  folders=loadFolders(getActivity());
  populateList();
  
  final ListView listView=getListView();
  listView.setTextFilterEnabled(true);
  listView.setItemsCanFocus(false);
  listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                      // Counted from the list, which a rebuild or a restore
                                      // changes without a click.
                                      updateRemoveButton();
                                    }
                                  });
  
  Button b=(Button)getActivity().findViewById(R.id.addbtn);
  b.setOnClickListener(new View.OnClickListener(){
    public void onClick(android.view.View v){
      if(Build.VERSION.SDK_INT<21) {
        ((BSPMediaFolders)getActivity()).showFolderBrowser();
      } 
      else{
        // Request code 1 is the one onActivityResult handles.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED",true);
        intent.putExtra("android.content.extra.FANCY",true);
        startActivityForResult(intent,1);
      }
    }     
  });
  b=(Button)getActivity().findViewById(R.id.rmbtn);
  b.setOnClickListener(new View.OnClickListener(){
    public void onClick(android.view.View v){
      int len=listView.getAdapter().getCount();
      // Checked rows are blanked rather than removed so indices stay valid during the loop;
      // joinFolders then drops the blanks.
      for(int i=0;i<len;i++) { 
        if(listView.isItemChecked(i)) {
          folders[i] = "";
        }
      }
      String sfolds=joinFolders(folders);
      BSPMisc.setStringPref(getActivity(),"p_smediafld",sfolds);
      
      // Re-split so folders matches the new list row for row before the list is rebuilt.
      folders=sfolds.split("\\*");
      listView.setAdapter(null);
      populateList();
      // a new adapter clears all checked items
      updateRemoveButton();
    }
  });
  // Starts disabled since no row is checked yet.
  b.setEnabled(false); 
  }
  
  @Override
  public void onResume() {
  super.onResume();
  updateRemoveButton();
  }

  private void updateRemoveButton() {
  int count = 0, len;
  ListView listView = getListView();
  len=listView.getAdapter().getCount();
  for(int i=0;i<len;i++) { 
    if(listView.isItemChecked(i)) {
      count++;
    }
  }
  Button b=(Button)getActivity().findViewById(R.id.rmbtn);
  b.setEnabled(count>0 && len>0);    
  }
  
  /**
   * Stores a local path when the tree URI maps to a readable directory, else the URI string
   * itself. Appends it the way the folder browser does, then reloads the list; apply updates the
   * in-memory preferences at once, so loadFolders sees the new entry.
   */
  private void addFolderFromUri(Uri u){
  androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(BPApplication.getAppContext(), u);  
  
  String rp=null;
  boolean ispath=false;
  try{
    rp = LibraryScanner.getFilePathFromUri(BPApplication.getAppContext(), df.getUri());
    File d = new File(rp);
    if(d.exists() && d.isDirectory() && d.canRead()) ispath=true;
  } catch(Exception ee){}
  
  if(!ispath || rp==null) rp=u.toString();
  
  SharedPreferences prefs=androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
  String sfolds=prefs.getString("p_smediafld",null);
  String parts[] = (sfolds!=null)? sfolds.split("\\*") : new String[0];
  boolean something=false;
  String scurr="";
  for(int i=0;i<parts.length;i++) {
    if(i==0){
      scurr = parts[i];
      something=true;
    }
    else scurr = scurr + "*" + parts[i];
  }
  if(something) sfolds = scurr + "*" + rp;
  else sfolds=rp;
  SharedPreferences.Editor editor=prefs.edit();
  editor.putString("p_smediafld",sfolds);
  editor.apply();
  
  folders=loadFolders(getActivity());
  populateList();      
  ((BSPMediaFolders)getActivity()).setBrowseMode(false);
   
  }
  
  @Override
  public void onActivityResult(int requestCode, int resCode, Intent d){
  if(Build.VERSION.SDK_INT<21) return;
  if(d==null || resCode!=android.app.Activity.RESULT_OK) return;
  Uri u = d.getData();
  // Only the read and write grant bits may be persisted; keeping the grant lets the stored URI
  // stay usable after a restart.
  int flags=d.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  getActivity().getContentResolver().takePersistableUriPermission(u, flags);
  
  SharedPreferences.Editor editor=androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
  if(editor==null) return;
    
  if(requestCode==1) {
    addFolderFromUri(u);
  }
  }
  
}
