/*
 * A folder or file picker whose behaviour follows a mode taken from its arguments.
 * onActivityCreated opens a FileBrowserAdapter at the start path and, outside modes 4 and 5, wires
 * the OK button to store the folder shown: appended to the media-folder list in mode 1, saved as
 * pstartdir2 in mode 2 or as pssdir1 in mode 3. In modes 4 and 5 that button is hidden and a
 * tapped file ends the pick, with mode 5 returning its path and mode 4 installing it as a codec.
 * The first pre-draw fits the adapter's layout to the list size.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

public class FolderBrowseFragment extends androidx.fragment.app.ListFragment 
  implements ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener {
  
  private FileListAdapter adapter=null;
  private int lastWidth=0,lastHeight=0;
  /**
   * 1 unless the arguments carry fbrowseR_mode.
   */
  private int mode=1;
  private String startPath=null, filter=null;
  private boolean hideFiles=true;
  private int extraValue=0;
  private View listView = null;
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) 
  {
  super.onActivityCreated(savedInstanceState);
  Bundle args=getArguments();
  if(args!=null){
    mode=args.getInt("fbrowseR_mode",1);
    startPath=args.getString("g_gen_par2");
    filter=args.getString("fbrowseR_filter");
    extraValue = args.getInt("fbrowseR_pr1");   
  }
  String sdir=startPath;
  // Without a start path, several storage volumes start at the path "/##s##" and a single one at
  // the external storage directory.
  if(sdir==null){
    if(StorageVolumes.count>1) sdir="/##s##";
    else sdir=BSPMisc.getExternalStorageDir();
  }   
  
  adapter=new FileBrowserAdapter(getActivity(), 0, getView());                    
  ((FileBrowserAdapter)adapter).setSkipMediaInfo(true);
  ((FileBrowserAdapter)adapter).setShowUpEntry(true);
  // The filter is an extension list in mode 5, a name pattern otherwise;
  // without it files are hidden so only folders show.
  if(filter != null) {
    if(mode == 5) {
      ((FileBrowserAdapter)adapter).setExtensionFilter(filter); 
    }
    else ((FileBrowserAdapter)adapter).setNameFilter(filter);
  }   
  else ((FileBrowserAdapter)adapter).setHideFiles(hideFiles);      
  adapter.openPath(sdir);
  BrowseViewHelper.setHeaderText(this, adapter.getCurrentPath());
  setListAdapter(adapter);
    
  getListView().setOnItemClickListener(this);
  Button b=(Button)getActivity().findViewById(R.id.fokbtn);
  if(mode==4 || mode==5) b.setVisibility(View.GONE);
  
  if(mode!=4 && mode!=5) { 
    b.setOnClickListener(new View.OnClickListener(){
      public void onClick(android.view.View v){
        String sel_folder=adapter.getCurrentPath();
        SharedPreferences prefs=androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(mode==1){
          String sfolds=prefs.getString("p_smediafld",null);
          String parts[] = (sfolds!=null) ? sfolds.split("\\*") : new String[0];
          boolean something=false;
          String scurr="";
          for(int i=0;i<parts.length;i++) {
            if(i==0){
              scurr = parts[i];
              something=true;
            }
            else scurr = scurr + "*" + parts[i];
          }
          if(something) sfolds = scurr + "*" + sel_folder;
          else sfolds=sel_folder;
          SharedPreferences.Editor editor=prefs.edit();
          editor.putString("p_smediafld",sfolds);
          editor.commit();
          getActivity().getSupportFragmentManager().popBackStack();
          ((BSPMediaFolders)getActivity()).setBrowseMode(false);
        }
        else{
          SharedPreferences.Editor editor=prefs.edit();
          if(mode==2) editor.putString("pstartdir2",sel_folder);
          else if(mode==3) editor.putString("pssdir1",sel_folder);
          editor.commit();
          Toast.makeText(getActivity(), sel_folder, Toast.LENGTH_LONG).show();
          getActivity().finish();
        }
      }
    });
  }
  }
  
  @Override
  public void onDestroy() 
  {  
  // Nulling the field makes updateSize return early afterwards.
  adapter.release();
  adapter=null;
  super.onDestroy(); 
  }  
  
  @Override
  public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
  // Style 0 gives the plain ListView layout with this fragment as its pre-draw listener; the list
  // is kept for updateSize.
  View vRet = BrowseViewHelper.inflateLayout(this, 0, inflater, container, savedInstanceState);
  listView = vRet.findViewById(android.R.id.list);
  return vRet;
  }
    
  @Override
  public void onDestroyView() {
  // Detaches the adapter before the view goes and drops the list reference.
  BrowseViewHelper.rebindAdapter(this, null, 0);
  listView = null;
  super.onDestroyView();
  }
  
  /**
   * Lays the adapter out again only when the list size changed, then rebinds so the rows are
   * rebuilt for that size. The pre-draw listener is removed on each call.
   */
  public void updateSize() {
  if(listView == null || adapter == null) return;
  int nw=listView.getWidth();
  int nh=listView.getHeight();
  if(lastWidth!=nw || lastHeight!=nh){
    adapter.updateLayout(nw, nh ,getView());
    lastWidth=nw; lastHeight=nh;
    BrowseViewHelper.rebindAdapter(this, adapter, 0);  
  } 
  ViewTreeObserver vto = listView.getViewTreeObserver(); 
  vto.removeOnPreDrawListener(this);
  }
  
  @Override
  public boolean onPreDraw() {
  // Returning false skips this frame, so the first frame drawn already uses the adapter's layout
  // for the real size; once a size is stored, frames draw normally.
  if(lastWidth>0 && lastHeight>0) return true; 
  updateSize();
  return false;
  }
 
  @Override
  public void onItemClick(AdapterView<?> parent, View apview, int position, long id) {
  MediaItem mi=(MediaItem)adapter.getItem(position);
  if(mi==null) return;  
  if(mi.isDirectory()){
    // rank 5 marks the "up" entry
    if(mi.getRank()==5) {
      adapter.navigateUp();
      BrowseViewHelper.setHeaderText(this, adapter.getCurrentPath());
    } 
    else {
      String nf=adapter.getItemPath(position);
      if(nf!=null) {
        adapter.openPath(nf);
        BrowseViewHelper.setHeaderText(this, adapter.getCurrentPath());
      } 
    }
  }
  else{
    // Tapping a file does nothing in other modes, where only folders are picked.
    if(mode==4 || mode==5){
      String path=adapter.getItemPath(position);
      if(mode == 5) {
        Intent intent = new Intent();
        intent.putExtra("g_gen_par1",path);
        // extraValue goes back unchanged next to the chosen path.
        intent.putExtra("fbrowseR_pr1",extraValue);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish(); 
      }
      else{
        // On success the codec preference is turned off and applied to a running engine, and the
        // dialog's button finishes with result code 2; on failure the preference is set back, the
        // engine told, and the library deleted.
        if(CodecChecker.install(getActivity(),path, null)) {
          BSPMisc.setBoolPref(getActivity(), "pdefcodec", false);
          BPlayerEngine pe=BPlayerEngine.getInstance();
          if(pe.isInitialized()) pe.applyCodecPreference(true);
          
          GenericDialog.show(getActivity().getSupportFragmentManager(),0,R.string.s_codec_set, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
              getActivity().setResult(2);
              getActivity().finish();
            }
          });
        }
        else{
          Toast.makeText(getActivity(), R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
          BSPMisc.setBoolPref(getActivity(), "pdefcodec", true);
          
          BPlayerEngine pe=BPlayerEngine.getInstance();
          if(pe.isInitialized()) pe.applyCodecPreference(false);
          CodecChecker.deleteLib();
        }
      }
    }
  }
  }
  
}
