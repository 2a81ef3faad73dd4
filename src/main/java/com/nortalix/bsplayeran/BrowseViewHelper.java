/*
 * Static helpers let a browse fragment drive one of three list widgets picked by a style value:
 * its own ListView below 3, a TwoWayView at 3 and a GridView at 4. inflateLayout inflates the
 * matching layout and hooks the fragment's pre-draw callback, bindAdapter wires adapter, click
 * listener and context menu, and rebindAdapter later swaps only the adapter. getScrollState packs
 * a position that restoreScrollState unpacks for the same style.
 */
package com.nortalix.bsplayeran;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.lucasr.twowayview.TwoWayView;

public final class BrowseViewHelper { 
   
 /**
  * frag must implement AdapterView.OnItemClickListener and already have its view, since each
  * branch casts it and looks up the widget.
  */
 public static final void bindAdapter(androidx.fragment.app.ListFragment frag, FileListAdapter adapter, int styleFlags){
   if(styleFlags<3){
     frag.setListAdapter(adapter);
     frag.getListView().setOnItemClickListener((AdapterView.OnItemClickListener)frag); 
     frag.registerForContextMenu(frag.getListView());
   }
   else if(styleFlags==4){
     View fview=frag.getView();
     GridView gv=(GridView)fview.findViewById(R.id.gridview);
     gv.setColumnWidth(FileBrowserAdapter2.cellWidth);
     gv.setAdapter(adapter);
     gv.setOnItemClickListener((AdapterView.OnItemClickListener)frag);
     frag.registerForContextMenu(gv);
   }
   else if(styleFlags==3){
     TwoWayView tv=(TwoWayView)frag.getView().findViewById(R.id.listtw);
     if(tv.getOrientation()==TwoWayView.Orientation.HORIZONTAL){
       tv.setItemMargin(10);
     }
     tv.setOnItemClickListener((AdapterView.OnItemClickListener)frag);
     frag.registerForContextMenu(tv);
     tv.setAdapter(adapter);
   }
   
   // Any non-zero style hides dividers; style 0 uses the theme divider at 1 px only when one is
   // set.
   if(styleFlags>0)
     frag.getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
   else if(ThemeConfig.listDivider!=null){
     frag.getListView().setDivider(ThemeConfig.listDivider);
     frag.getListView().setDividerHeight(1);
   }
   frag.setHasOptionsMenu(true);
 }
 
 /**
  * Listeners and context-menu registration from bindAdapter stay in place; a null adapter detaches
  * the current one.
  */
 public static final void rebindAdapter(androidx.fragment.app.ListFragment frag, FileListAdapter adapter, int styleFlags){ 
   if(styleFlags==4){
     GridView gv=(GridView)frag.getView().findViewById(R.id.gridview);
     gv.setAdapter(adapter);
   }
   else if(styleFlags<3) frag.setListAdapter(adapter);
   else if(styleFlags==3){
     TwoWayView tv=(TwoWayView)frag.getView().findViewById(R.id.listtw);
     if(tv!=null) tv.setAdapter(adapter);
   }
 }
 
 /**
  * frag must implement ViewTreeObserver.OnPreDrawListener. Style 4 inflates browse_tv5, below 3
  * browse_tv0, and any other value browse_tv3.
  */
 public static final View inflateLayout(androidx.fragment.app.ListFragment frag, int styleFlags, LayoutInflater li, android.view.ViewGroup container, Bundle savedInstanceState){
   View vret=li.inflate(styleFlags==4? R.layout.browse_tv5 : (styleFlags<3? R.layout.browse_tv0 : R.layout.browse_tv3), null);
   View lview = styleFlags==4? vret.findViewById(R.id.gridview) : 
     (styleFlags==3? vret.findViewById(R.id.listtw) : vret.findViewById(android.R.id.list));
   if(lview!=null) {
     ViewTreeObserver vto = lview.getViewTreeObserver(); 
     if(vto!=null) vto.addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener)frag);
   }
   final TextView bhe=(TextView)vret.findViewById(R.id.bHeader);
   if(bhe!=null) bhe.setText("");
   return vret;
 }
 
 /**
  * Packs the first visible child's top offset into the high 32 bits and its position into the low
  * 32, e.g. top -20 at position 5 gives 0xFFFFFFEC00000005. Grid mode returns the position alone,
  * a missing widget gives -1 and a null fragment gives 0.
  */
 public static final long getScrollState(androidx.fragment.app.ListFragment frag, int styleFlags) {
   long l=0;
   if(frag==null) return l;
   int cent,pos;
   if(styleFlags==3){
     TwoWayView tv = (TwoWayView)frag.getView().findViewById(R.id.listtw);
     if(tv==null) return -1;
     pos = tv.getFirstVisiblePosition();
     View v = tv.getChildAt(0);
     cent = (v==null)? 0 : v.getTop();
   }
   else if(styleFlags==4){
     GridView gv = (GridView)frag.getView().findViewById(R.id.gridview);
     return (gv==null)? l : (long)gv.getFirstVisiblePosition();
   }
   else{
     ListView lv = frag.getListView();
     if(lv==null) return -1;
     pos = lv.getFirstVisiblePosition();
     View v = lv.getChildAt(0);
     cent = (v==null)? 0 : v.getTop();
   }
   l=((long)cent << 32) | pos;
   return l;
 }
 
 public static final void restoreScrollState(androidx.fragment.app.ListFragment frag, int styleFlags, long ssd){
   if(styleFlags==3){
     TwoWayView tv = (TwoWayView)frag.getView().findViewById(R.id.listtw);
   }
   else if(styleFlags==4){
     GridView gv = (GridView)frag.getView().findViewById(R.id.gridview);
     int idx=(int)(ssd & (-1L));
     if(idx>=0 && idx<gv.getCount())
       gv.setSelection(idx);
   }
   else {
     ListView lv = frag.getListView();
     if(lv!=null) { 
       // The unsigned shift and int cast recover a signed offset: 0xFFFFFFEC00000005 gives -20 and
       // position 5. A stored -1 yields position -1, which the check below skips.
       int cent = (int)(ssd >>> 32);
       int pos = (int)(ssd & (-1L));
       if(pos>=0) 
         lv.setSelectionFromTop(pos, cent);
     }
   }
 }
 
 /**
  * A null text shows as "-"; a fragment without a view yet is left alone.
  */
 public static final void setHeaderText(androidx.fragment.app.ListFragment frag, String text) {
   View view = frag.getView();
   if(view == null) return;
   TextView bhe = (TextView)view.findViewById(R.id.bHeader);
   if(bhe != null) bhe.setText(text == null ? "-" : text);
 }
 
 /**
  * refreshapp redraws the list at once; otherwise the caller must refresh it.
  */
 public static final void toggleFlag(FileListAdapter adapter, boolean refreshapp) {
 if(adapter == null) return;
 adapter.setFlag(!adapter.isFlagSet());
 if(refreshapp) adapter.notifyDataSetChanged();
 }
 
}
