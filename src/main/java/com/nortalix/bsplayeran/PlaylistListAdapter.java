/*
 * Lists media from BPMediaLib through a database cursor: a library category, the play statistics,
 * the play queue or one playlist. openPath, findPositionById, filter and restoreItems each close
 * the old cursor and call queryCursor with the current mediaType and parentId. The getters move
 * the cursor to a position and read fixed column indexes. mediaLib is opened in the constructor
 * and stays open until release. Row views are drawn by a FileBrowserAdapter2.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.BitSet;

/**
 * Backs the list with query results rather than a file listing, and isFileSystem returns false.
 */
public class PlaylistListAdapter extends FileListAdapter {

    private Context context;
    private BPMediaLib mediaLib;
    /**
     * Holds the current query result. Every read moves it to the requested row, which is why the
     * reading methods are synchronized on the adapter.
     */
    private Cursor cursor;

    /**
     * mediaType is the category code passed to queryCursor, and parentId is the id passed with it.
     * Both are kept across requeries: openPath changes only mediaType, and findPositionById
     * changes both.
     */
    private int mediaType=0;
    private long parentId = 0;

    public PlaylistListAdapter(Context c, int vtype, View vAugView){
        super(c);

        context = c;
        // A vtype of -50000 creates no FileBrowserAdapter2 here, and getView returns null while
        // adapter is null.
        if(vtype != -50000) {
            adapter = new FileBrowserAdapter2(c, this, vtype, vAugView);
        }
        mediaLib = new BPMediaLib(c);
        // The library stays open for the adapter's whole life and is closed in release.
        mediaLib.open();
        // loadPreferences only reads the history preference. The cursor stays null, and getCount stays 0,
        // until openPath or findPositionById runs a query.
        loadPreferences();
        lastPosition=2;
    }

    @Override
    public synchronized int getCount(){
        // A missing or empty cursor counts as 0 rows.
        return (cursor!=null && cursor.getCount()>0) ? cursor.getCount() : 0;
    }

    @Override
    public synchronized Object getItem(int position){
        if(cursor!=null && cursor.moveToPosition(position)) {
            // Each call builds a new MediaItem from the row the cursor was just moved to.
            return new MediaItem(cursor);
        }
        return null;
    }

    @Override
    public synchronized long getItemId(int position) {
        if(cursor==null || cursor.isClosed() || position >= cursor.getCount()) return 0;
        if(cursor.moveToPosition(position)){
            // Column 0 holds the row id, while getIdAt reads column 25. A null or closed cursor,
            // or a position past the end, gives 0.
            return cursor.getLong(0);
        }
        return 0;
    }

    @Override
    public synchronized long getIdAt(int position){
        if(cursor==null || cursor.isClosed() || position >= cursor.getCount()) return 0;
        if(cursor.moveToPosition(position)){
            return cursor.getLong(25);
        }
        return 0;
    }

    @Override
    public int getItemKey(int position) {
        // These two methods read the inherited items list, not the cursor. Past the end of that
        // list they give 0 or an empty name.
        return items.size() > position ? items.get(position).getRank() : 0;
    }
    
    @Override
    public String getItemName(int position) {
        return items.size() > position ? items.get(position).getName() : "";
    }

    @Override
    public void setAllSelected(boolean selected){
        // Selection covers the cursor's rows. With 5 rows, bits 0 to 4 are set and selectedCount
        // becomes 5.
        int cnt = getCount();
        if(selected){
            if(selection==null){
                selection = new BitSet(64);
            }
            selection.set(0, cnt);
            selectedCount = cnt;
        }else{
            // Deselecting drops the BitSet entirely, and a later select creates a new one.
            if(selection!=null){
                selection.clear();
                selection=null;
                selectedCount = 0;
            }
        }
    }

    @Override
    public void release(){
        // Closes the cursor before the library that produced it, then releases the row adapter and
        // items. Later calls find mediaLib and the adapter set to null.
        closeCursor();
        if(mediaLib!=null){
            mediaLib.close();
            mediaLib=null;
        }
        if(adapter!=null){
            adapter.release();
            adapter=null;
        }
        if (items != null) {
            items.clear();
            items = null;
        }
    }

    private void closeCursor() {
        if(cursor!=null) {
            cursor.close();
            cursor = null;
        }
    }

    private String sortClause(int f_type){
        String ss = null;
        // Sort codes below 100 are ascending, and codes from 100 up select the same columns in
        // descending order. For example, 0 gives "title COLLATE NOCASE ASC" and 105 gives "rating
        // DESC".
        int order = BSPMisc.getSortOrder(f_type);
        if(order<100) {
            switch (order)
            {
                case 0:
                    ss = "title COLLATE NOCASE";
                    break;
                case 1:
                    ss = "length";
                    break;
                case 2:
                    ss = "size";
                    break;
                case 3:
                    ss = "date_added";
                    break;
                case 4:
                    ss = "idate";
                    break;
                case 5:
                    ss = "rating";
                    break;
                case 6:
                    // Orders by the percentage played, and an item with zero length counts as 0 so
                    // nothing is divided by zero.
                    ss = "case when length>0 then (cast(played as float)/length)*100.0 else 0 end";
                    break;
                case 7:
                    ss = "video_dim";
                    break;
                case 8:
                    ss = "trackn";
                    break;
                case 9:
                    ss = "last_play";
                    break;
                // An unknown code returns null, so the query gets no sort clause.
                default:
                    return null;
            }
        }else{
            switch (order-100)
            {
                case 0:
                    ss = "title COLLATE NOCASE";
                    break;
                case 1:
                    ss = "length";
                    break;
                case 2:
                    ss = "size";
                    break;
                case 3:
                    ss = "date_added";
                    break;
                case 4:
                    ss = "idate";
                    break;
                case 5:
                    ss = "rating";
                    break;
                case 6:
                    ss = "case when length>0 then (cast(played as float)/length)*100.0 else 0 end";
                    break;
                case 7:
                    ss = "video_dim";
                    break;
                case 8:
                    ss = "trackn";
                    break;
                case 9:
                    ss = "last_play";
                    break;
                default:
                    return null;
            }
        }
        if(order<100){
            ss += " ASC";
        }else{
            ss += " DESC";
        }

        return ss;
    }


    /**
     * This is the row limit for the recent-played query. loadPreferences sets it from the pmaxhist
     * preference.
     */
    private int historyLimit = 100;
    /**
     * Maps the category code to a query. Codes 1 to 5 are sorted library types, -1 and -2 are the
     * play statistics and -500 is the play queue. Any other code, such as 0, uses its sort clause
     * and the given id.
     */
    private Cursor queryCursor(int ftype, long id, String filter){
        if(ftype>0 && ftype<=5){
            // The last argument is 0 for these types, so parentId has no effect on the query.
            return mediaLib.queryItems(filter,ftype, sortClause(ftype),0);
        }
        if(ftype==-1){
            // No sort clause is passed here, so the ordering is left to queryItems.
            return mediaLib.queryItems(filter, ftype, null, -1);//most played
        }
        if(ftype==-2){
            // recent played: the historyLimit (pmaxhist) most recent; the term follows "last_play desc,"
            return mediaLib.queryItems(filter, ftype, "last_play desc limit " + historyLimit, -2);
        }
        if(ftype==-500){
            return mediaLib.queryPlayQueue(filter);
        }
        return mediaLib.queryItems(filter, ftype, sortClause(ftype), id);
    }

    public synchronized Cursor getCursor() {
        return cursor;
    }

    private int savedPosition=0;
    @Override
    public void loadPreferences(){
        String ptitles;
        ptitles = BSPMisc.getStringPref(context, "pmaxhist", "100");
        // A preference that is not a number falls back to 100.
        historyLimit = BSPMisc.parseIntOrDefault(ptitles, 100);
    }


    @Override
    public synchronized int openPath(String path){
        // The path is the category code as text, and anything that is not a number gives -1, the
        // most-played list. parentId keeps its previous value.
        mediaType = BSPMisc.parseIntOrDefault(path, -1);
        closeCursor();
        cursor = queryCursor(mediaType, parentId, null);

        // The list is notified only when it is selectable, and otherwise no notification is sent
        // here.
        if(selectable){
            notifyDataSetChanged();
        }
        return 0;
    }

    @Override
    public int findPositionById(int ftype, long id){
        // Sets both the type and the parent id, then requeries the way openPath does. The result
        // is always 0.
        mediaType = ftype;
        parentId = id;
        closeCursor();
        cursor = queryCursor(mediaType, parentId, null);

        if(selectable){
            notifyDataSetChanged();
        }
        return 0;
    }

    @Override
    public void setCurrentId(long id){
        // This forwards to the row adapter, which exists only when the constructor got a vtype
        // other than -50000.
        adapter.setSelectedId(id);
    }

    @Override
    public synchronized String getItemPath(int position){
        if (cursor == null || cursor.isClosed() || position >= cursor.getCount()) return null;
        if(cursor.moveToPosition(position)){
            // An item's path is its row id written as decimal text.
            return Long.toString(cursor.getLong(0));
        }
        return null;
    }

    @Override
    public String getCurrentPath(){
        // The type as text, which openPath can parse back.
        return Integer.toString(mediaType);
    }

    @Override
    public int getCurrentIndex(){
        return mediaType;
    }

    @Override
    public long getSelectedId(){
        return parentId;
    }

    @Override
    public long getCustomId(){
        return mediaType;
    }

    @Override
    public synchronized String getItemUrl(int position){
        if(cursor==null || cursor.isClosed() || position >= cursor.getCount()) return null;
        if(cursor.moveToPosition(position)){
            // Column 1 holds the stored location, which goes through BSPMisc.decodeSmbUrl. A null
            // value gives "", while a bad position gives null.
            String path = cursor.getString(1);
            if(path==null) return "";
            return BSPMisc.decodeSmbUrl(path);
        }
        return null;
    }

    public synchronized String getDuration(int position){
        if(cursor==null || cursor.isClosed() || position >= cursor.getCount()) return "/";
        if(cursor.moveToPosition(position)){
            long dur = cursor.getLong(23);
            // For a value of zero or more this prints dur in decimal. (dur >>> 1) / 5 equals dur /
            // 10, and the last digit is appended, so 1234 gives "123" + "4". Values below 10 get a
            // leading 0, so 7 gives "07".
            long durs = (dur >>> 1) / 5L;
            return String.format("%d", durs) + (dur - durs * 10L);
        }
        return "/";
    }

    @Override
    public synchronized String getDetailAt(int position){
        if(cursor==null || cursor.isClosed() || position >= cursor.getCount()) return null;
        if(cursor.moveToPosition(position)){
            // Column 2 holds the detail text for the row.
            return cursor.getString(2);
        }
        return null;
    }

    public synchronized String getCategoryTitle(int id, long pid) {

        // The codes match the library ids in NavigationAdapter. Code 0 means a playlist, whose
        // title is looked up by pid.
        switch(id){
            case 0:
                // Case 0 needs the library and gives "" once release has cleared it.
                String cname = mediaLib!=null ? mediaLib.getPlaylistTitle(pid) : "";
                return cname;
            case -500:
                return context.getString(R.string.s_play_queue);
            case -1:
                return context.getString(R.string.s_most_played);
            case -2:
                return context.getString(R.string.s_recent_played);
            case 1:
                return context.getString(R.string.s_videog);
            case 2:
                return context.getString(R.string.s_audiog);
            case 3:
                return context.getString(R.string.s_images);
            case 4:
                return context.getString(R.string.s_streams);
            default:
                return "";
        }
    }

    public BPMediaLib getMediaLib(){
        // Returns the adapter's open library, which is null after release.
        return mediaLib;
    }

    @Override
    public void updateLayout(int position, int positionBase, View view){
        adapter.updateLayout(context, position, positionBase, view);
    }


    @Override
    public synchronized void filter(String constraint) {
        // Requeries the current category with the constraint and always notifies, unlike openPath.
        closeCursor();
        cursor = queryCursor(mediaType, parentId, constraint);
        notifyDataSetChanged();
    }

    @Override
    public synchronized void restoreItems() {
        // Removes any filter by requerying with a null constraint.
        closeCursor();
        cursor = queryCursor(mediaType, parentId, null);
        notifyDataSetChanged();
    }

    @Override
    public synchronized void onSelectionCleared(){

    }

    @Override
    public boolean isFileSystem(){ return false; }

    @Override
    public boolean isItemEnabled(int position) {
         return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Rows are drawn by the row adapter from the inherited items list, using the built-in
        // simple_list_item_1 layout.
        return adapter!=null ? adapter.getView(position, convertView, parent, android.R.layout.simple_list_item_1, items) : null;
    }
}
