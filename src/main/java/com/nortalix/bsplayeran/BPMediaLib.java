/*
 * Wraps the on-device SQLite file data.db and offers the queries and edits for media items,
 * playlists, playlist content, the play queue and orphaned artist, album and genre rows. All
 * BPMediaLib objects share one ref-counted MediaDbHelper: open() takes a reference and a writable
 * database, and close() gives the reference back. The database is closed only when the last
 * reference is released. Every query or edit needs open() to have been called first. Playlists,
 * playlist content and the play queue keep their order in a sort_ord column, and new entries are
 * appended at the current maximum plus one.
 */
package com.nortalix.bsplayeran;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;
import org.sqlite.database.sqlite.SQLiteStatement;

import com.nortalix.bsplayeran.drawer.Triple;

public class BPMediaLib {
    static {
        System.loadLibrary("sqliteX");
    }

    private static int refCount = 0;
    private final Context context;
    /**
     * Stays null until open() runs; every query method dereferences it.
     */
    private SQLiteDatabase database;
    private MediaDbHelper dbHelper = null;

    public BPMediaLib(Context context) {
        this.context = context;
    }

    /**
     * Each call takes another reference on the shared helper, so each open() should be matched by
     * one close().
     */
    public BPMediaLib open() {
        dbHelper = MediaDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Does nothing if open() was never called.
     */
    public void close() {
        if (null != dbHelper)
            dbHelper.release();
    }

    /**
     * playlistId selects the mode. 0 means all items. A positive id means that playlist's items,
     * joined through content, with two extra columns (a literal 0 and content.id). -1 means items
     * with num_play>0, and -2 means items with last_play>0. Words in text separated by spaces must
     * all appear in the title. For "foo bar" this adds two LIKE terms with "%foo%" and "%bar%".
     */
    public Cursor queryItems(String text, int mediaType, String extra_where_cond, long playlistId)
    {
        String k = "select itemsv.id,url,title,id_album,artist,album,genre,size,date_added,length,played," +
                "video_dim,fps,bit_rate,sample_rate,channels,num_play,last_play,position,idate,rating,media_type,trackn,hash";
        if (playlistId==0) {
           k+=" from itemsv where 1";
            if (mediaType > 0)
                k += " and media_type=?";
        } else if (playlistId>0) {
            k+=",0,content.id from content,itemsv where content.id_playlist=? and itemsv.id=content.id_items";
            if (mediaType > 0)
                k += " and media_type=?";
        } else if (playlistId==-1) {
            k+=" from itemsv where num_play>0";
        } else if (playlistId==-2) {
            k+=" from itemsv where last_play>0";
        }

        List<String> argList = new ArrayList<>();

        if (text!=null) {
            // Backslashes are doubled before % is escaped. Reversing the order would double the
            // backslash that escapes %. "50%" becomes "50\%", then the pattern "%50\%%".
            text = text.replace("\\", "\\\\");
            text = text.replace("%", "\\%");
            String[] parts = text.split(" ");
            // A single word, or text without spaces, gives one LIKE term.
            if (parts.length > 1) {
                for (String part : parts) {
                    k += " and title like ? escape '\\'";
                    argList.add("%" + part + "%");
                }
            } else {
                k += " and title like ? escape '\\'";
                argList.add("%" + text + "%");
            }
        }
        if (null != extra_where_cond) {
            // extra_where_cond is pasted into the SQL as ordering terms. For -1 and -2 the
            // play-count or last-play sort comes first: -1 with "title" gives "order by num_play
            // desc, title".
            k += String.format(" order by %s %s", playlistId>=0?"":(playlistId==-1?"num_play desc,":"last_play desc,"), extra_where_cond);
        } else {
            // Without extra ordering, playlists follow content.sort_ord and the all-items mode has
            // no order by.
            if (playlistId<0) {
                k += String.format(" order by %1$s", playlistId == -1 ? "num_play desc" : "last_play desc");
            } else if (playlistId>0) {
                k += " order by content.sort_ord";
            }
        }
        // Arguments must match the placeholder order: playlist id, then media type, then the title
        // patterns.
        List<String> args = new ArrayList<>();
        if (playlistId>0)
            args.add(String.valueOf(playlistId));
        // -1 and -2 have no media_type placeholder.
        if (mediaType > 0 && playlistId >= 0)
            args.add(String.valueOf(mediaType));
        if (!argList.isEmpty())
            for (String arg : argList)
                args.add(arg);
        return database.rawQueryWithFactory(null, k, args.toArray(new String[args.size()]), "items", null);
    }

    /**
     * flds is inserted into the select list as given. A mediaType of 0 or less returns every row.
     */
    public Cursor queryItemFields(int mediaType, String flds)
    {
        String k = "select "+flds+" from items where 1";
        if (mediaType>0) {
            k += " and media_type=?";
        }
        List<String> args = new ArrayList<>();
        if (mediaType > 0)
            args.add(String.valueOf(mediaType));
        return database.rawQueryWithFactory(null, k, args.toArray(new String[args.size()]), "items", null);
    }

    /**
     * Reads the base items table with raw artist, album and genre ids and flags, unlike
     * queryItemViewById, which reads names from the itemsv view plus fmtinfo.
     */
    public Cursor queryItemById(long id) {
        return database.rawQueryWithFactory(null, "select id,url,title,id_artist,id_album,id_genre,size,date_added,length,played," +
                        "video_dim,fps,bit_rate,sample_rate,channels,num_play,last_play,position,idate,rating,media_type,trackn,flags,hash" +
                        " from items where id=?",
                new String[]{String.valueOf(id)}, "items", null);
    }

    public Cursor queryItemViewById(long id) {
        return database.rawQueryWithFactory(null, "select itemsv.id,url,title,id_album,artist,album,genre,size,date_added,length,played," +
                        "video_dim,fps,bit_rate,sample_rate,channels,num_play,last_play,position,idate,rating,media_type,trackn,hash,fmtinfo" +
                        " from itemsv where id=?",
                new String[]{String.valueOf(id)}, "items", null);
    }


    /**
     * Returns 0 when no item has this url, and reads only the first match.
     */
    long getItemIdByUrl(String url) {
        long id = 0;
        Cursor cursor = database.rawQueryWithFactory(null, "select id from items where url=?", new String[]{String.valueOf(url)}, "items", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Sets only these columns, so the rest take their table defaults. Returns the row id from
     * insert().
     */
    long insertItem(String url, String title, long size, long date_added, long idate, long mediaType) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("url", url);
        initialValues.put("title", title);
        initialValues.put("size", size);
        initialValues.put("date_added", date_added);
        initialValues.put("idate", idate);
        initialValues.put("media_type", mediaType);
        return database.insert("items", null, initialValues);
    }

    public void deleteItem(long id) {
        database.delete("items", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the number of rows deleted.
     */
    public int deleteItemsByMediaType(long media_type) {
        return database.delete("items", "media_type=?", new String[]{String.valueOf(media_type)});
    }
    /**
     * Columns follow queryItems, with 0 where id_album would be, plus flags, play_queue.id and
     * play_queue.sort_ord. The filter uses the same escaping and all-words matching, and rows are
     * always ordered by queue position.
     */
    public Cursor queryPlayQueue(String filter) {
        List<String> or = new ArrayList<>();
        String k="select itemsv.id,itemsv.url,itemsv.title,0,itemsv.artist,itemsv.album,itemsv.genre,itemsv.size,itemsv.date_added,itemsv.length,itemsv.played," +
                "itemsv.video_dim,itemsv.fps,itemsv.bit_rate,itemsv.sample_rate,itemsv.channels,itemsv.num_play,itemsv.last_play,itemsv.position,itemsv.idate,itemsv.rating,itemsv.media_type,itemsv.trackn,itemsv.hash,itemsv.flags," +
                "play_queue.id,play_queue.sort_ord"+
                " from play_queue, itemsv where itemsv.id=play_queue.id_items";
        if (filter!=null)
        {
            filter = filter.replace("\\", "\\\\");
            filter = filter.replace("%", "\\%");
            String[] parts = filter.split(" ");
            if (parts.length>1) {
                for (String part : parts) {
                    k += " and itemsv.title like ?  escape '\\'";
                    or.add("%" + part + "%");
                }
            } else {
                k += " and itemsv.title like ? escape '\\'";
                or.add("%" + filter + "%");
            }
        }
        k += " order by play_queue.sort_ord";

        ArrayList<String> args = new ArrayList<>();
        if (!or.isEmpty()) {
            for (String value : or) {
                args.add(value);
            }
        }

        return database.rawQueryWithFactory(null, k, args.toArray(new String[args.size()]), "items", null);
    }

    public long createPlaylist(String title,int flags)
    {
        // The new playlist goes after all others. CASE turns the NULL max of an empty table into
        // 0, so the first playlist gets sort_ord 1.
        database.execSQL("insert into playlist (title,sort_ord,flags) values (?,(select CASE WHEN MAX(sort_ord) IS NULL THEN 0 ELSE MAX(sort_ord) END from playlist)+1,?)", new String[]{title, String.valueOf(flags)});
        // last_insert_rowid() returns the id from the insert just run on this connection. id stays
        // -1 if no row comes back.
        Cursor cursor = database.rawQueryWithFactory(null, "SELECT last_insert_rowid()", null, "", null);
        long id=-1L;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    public void setPlaylistFlag(long id,int flag,boolean set_flag)
    {
        // Sets or clears bits: flags 5 with flag 4 cleared gives 1, and flags 1 with flag 4 set
        // gives 5.
        String sql = String.format("update playlist set %s where id=?;",set_flag?"flags=flags|?":"flags=flags & ~?");
        database.execSQL(sql,new String[]{String.valueOf(flag), String.valueOf(id)});
    }

    public void setPlaylistUid(long id,String uid)
    {
        String sql = String.format("update playlist set uid=? where id=?;");
        database.execSQL(sql,new String[]{uid, String.valueOf(id)});
    }

    public void deletePlaylist(long listId)
    {
        // Content rows are removed before the playlist row so none is left pointing at it, which
        // matters because foreign keys are enforced (see onConfigure).
        database.delete("content", "id_playlist = ?", new String[] { String.valueOf(listId) });
        database.delete("playlist", "id = ?", new String[] { String.valueOf(listId) });
    }

    public boolean renamePlaylist(long id,String title)
    {
        ContentValues args = new ContentValues();
        args.put("title", title);
        // True only if a playlist with this id was updated.
        return database.update("playlist", args, "id=?",new String[]{String.valueOf(id)})>0;
    }

    /**
     * Returns 0 for an empty or unknown playlist, so the caller's +1 starts at 1.
     */
    public long getMaxPlaylistSortOrder(long listId) {
        long maxSortOrder = 0;
        Cursor cursor = database.rawQueryWithFactory(null, "select CASE WHEN MAX(sort_ord) IS NULL THEN 0 ELSE MAX(sort_ord) END from content where id_playlist = ?", new String[]{String.valueOf(listId)}, "content", null);
        if (cursor.moveToFirst()) {
            maxSortOrder = cursor.getLong(0);
        }
        cursor.close();
        return maxSortOrder;
    }

    public void addContentToPlaylist(long listId, long itemId, long sortOrder) {
        long _sortOrder = sortOrder;
        // A sortOrder of 0 means append: if the playlist's maximum is 7, the entry gets 8.
        if (sortOrder == 0) {
          _sortOrder=getMaxPlaylistSortOrder(listId)+1;
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("id_playlist", listId);
        initialValues.put("id_items", itemId);
        initialValues.put("sort_ord", _sortOrder);
        database.insert("content", null, initialValues);
    }

    /**
     * A null title with a positive id returns that one playlist. A null title otherwise returns
     * all playlists in order. A non-null title does a substring match that ignores id.
     */
    public Cursor queryPlaylists(long id, String title) {
        if (title == null) {
            if (id>0)
                return database.rawQueryWithFactory(null, "select id,title,flags from playlist where id=?", new String[]{String.valueOf(id)}, "playlist", null);
            return database.rawQueryWithFactory(null, "select id,title,flags from playlist order by sort_ord ASC", null, "playlist", null);
        } else {
            return database.rawQueryWithFactory(null, "select id,title,flags from playlist where title like ? order by sort_ord ASC", new String[]{"%" + title + "%"}, "playlist", null);
        }
    }

    /**
     * Returns an empty string, not null, when the playlist does not exist.
     */
    String getPlaylistTitle(long id) {
        String title = "";
        Cursor cursor = database.rawQueryWithFactory(null, "select title from playlist where id=?", new String[]{String.valueOf(id)}, "playlist", null);
        if (cursor.moveToFirst()) {
            title = cursor.getString(0);
        }
        cursor.close();
        return title;
    }

    /**
     * Returns null when the playlist does not exist or has no uid.
     */
    String getPlaylistUid(long id) {
        String uid = null;
        Cursor cursor = database.rawQueryWithFactory(null, "select uid from playlist where id=? limit 1", new String[]{String.valueOf(id)}, "playlist", null);
        if (cursor.moveToFirst()) {
            uid = cursor.getString(0);
        }
        cursor.close();
        return uid;
    }

    /**
     * Returns 0 when no playlist has exactly this title.
     */
    public long getPlaylistIdByTitle(String title) {
        Cursor cursor = database.rawQueryWithFactory(null, "select id from playlist where title=?", new String[]{title}, "playlist", null);
        long id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Returns every playlist as (id, title, flags), in sort_ord order.
     */
    public ArrayList<Triple<Long, String,Integer>> listPlaylists()
    {
        ArrayList<Triple<Long, String,Integer>> arr = new ArrayList<>();
        Cursor cursor = queryPlaylists(0,null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            arr.add(new Triple<>(Long.valueOf(cursor.getLong(0)), cursor.getString(1),Integer.valueOf(cursor.getInt(2))));
        cursor.close();
        return arr;
    }

    /**
     * Exactly one argument is meant to be 0. listId 0 deletes one content row by its id. id 0
     * deletes every row of playlist listId. With both non-zero nothing is deleted and 0 is
     * returned.
     */
    public int removeContent(long id,long listId) {
        if (listId==0)
            return database.delete("content","id = ?",new String[] { String.valueOf(id) });
        if (id==0)
            return database.delete("content","id_playlist = ?",new String[] { String.valueOf(listId) });
        return 0;
    }

    public void removeContentItem(long itemId,long listId) {
        // Removes every entry of this item in the playlist, duplicates included.
        database.delete("content", "id_playlist = ? and id_items = ?",new String[] { String.valueOf(listId),String.valueOf(itemId) });
    }

    public void removeContentById(long id) {
        database.delete("content","id = ?",new String[] { String.valueOf(id) });
    }

    /**
     * Appends one queue row per cursor row, using column 0 as the item id and numbering sort_ord
     * 1, 2, 3… in cursor order. Existing queue rows are not cleared. All inserts run in one
     * transaction with one reused compiled statement.
     */
    public void fillPlayQueue(Cursor items) {
        SQLiteStatement stm = this.database.compileStatement("insert into play_queue (id_items, sort_ord) VALUES (?, ?)");
        database.beginTransaction();
        if (items.moveToFirst()) {
            for(int i = 1; !items.isAfterLast(); ++i) {
                // Bindings are cleared so no value carries over from the previous row.
                stm.clearBindings();
                stm.bindLong(1, items.getLong(0));
                stm.bindLong(2, i);
                stm.executeInsert();
                items.moveToNext();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        stm.close();
    }

    /**
     * A positive sort_ord is stored as given. Otherwise the item goes to the end of the queue at
     * max+1. Either way the new row id is returned.
     */
    public long addToPlayQueue(long id,long sort_ord) {
        if (sort_ord > 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("id_items", id);
            initialValues.put("sort_ord", sort_ord);
            return database.insert("play_queue", null, initialValues);
        } else {
            SQLiteStatement stm = this.database.compileStatement("insert into play_queue (id_items,sort_ord) values (?,(select CASE WHEN MAX(sort_ord) IS NULL THEN 0 ELSE MAX(sort_ord) END from play_queue)+1)");
            stm.bindLong(1, id);
            return stm.executeInsert();
        }
    }
    public long getSortOrderById(String table, long id) {
        long sortOrder = 0L;
        // The table name and id are concatenated into the SQL. Returns 0 when no row matches.
        Cursor cursor = database.rawQueryWithFactory(null, "select sort_ord from " + table + " where id = " + id, null, table, null);
        if (cursor.moveToFirst()) {
            sortOrder = cursor.getLong(0);
        }
        cursor.close();
        return sortOrder;
    }

    public long getMaxPlayQueueSortOrder() {
        long maxSortOrder = 0L;
        Cursor cursor = this.database.rawQueryWithFactory(null, "select CASE WHEN MAX(sort_ord) IS NULL THEN 0 ELSE MAX(sort_ord) END from play_queue", null, "play_queue", null);
        if (cursor.moveToFirst()) {
            maxSortOrder = cursor.getLong(0);
        }
        cursor.close();
        return maxSortOrder;
    }


    /**
     * id 0 empties the whole queue. Otherwise entries after the removed one move up by one: with
     * positions 1–5, removing 3 turns 4 and 5 into 3 and 4. Returns false if the entry is missing.
     */
    public boolean removeFromPlayQueue(long id) {
        String k = "delete from play_queue";
        if (id!=0)
            k+=" where id="+id;
        if (id!=0) {
            long sortOrder = getSortOrderById("play_queue", id);
            if (sortOrder <= 0) return false;
            // Runs before the delete. It only touches positions strictly greater than the removed
            // one, so the removed row keeps its value until deleted.
            String updateStatement = "update play_queue set sort_ord=sort_ord-1 where sort_ord > " + sortOrder;
            database.execSQL(updateStatement);
        }
        database.execSQL(k);
        return true;
    }

    /**
     * With a positive item_id, returns the queue id of that item's earliest-positioned entry.
     * Otherwise returns the first entry in the queue. Returns 0 when nothing matches.
     */
    long getPlayQueueIdForItem(long item_id) {
        String k = "select id from play_queue";
        if (item_id>0)
            k+=" where id_items="+item_id;
        k+=" order by sort_ord";
        if (item_id<=0)
            k+=" limit 1";
        Cursor cursor = database.rawQueryWithFactory(null, k, null, "play_queue", null);
        long id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }


    public boolean setItemPosition(long id, long value) {
        ContentValues args = new ContentValues();
        args.put("position", value);
        // True only if the item exists.
        return database.update("items", args, "id=?",new String[]{String.valueOf(id)})>0;
    }

    public void resetPositions() {
        ContentValues args = new ContentValues();
        args.put("position", 0);
        // Sets position to 0 on every item.
        database.update("items", args, null, null);
    }

    /**
     * A positive id resets one item and anything else resets all items. Returns the number of rows
     * changed.
     */
    public int resetLastPlay(long id) {
        ContentValues args = new ContentValues();
        args.put("last_play", 0);
        if (id > 0)
            return database.update("items", args, "id=?", new String[]{String.valueOf(id)});
        else
            return database.update("items", args, null,null);
    }

    public int resetNumPlay(long id) {
        ContentValues args = new ContentValues();
        args.put("num_play", 0);
        if (id > 0)
            return database.update("items", args, "id=?", new String[]{String.valueOf(id)});
        else
            return database.update("items", args, null,null);
    }

    /**
     * Counts artists no item refers to, then deletes them, and returns the count taken before the
     * delete. The two statements are not wrapped in their own transaction.
     */
    public long deleteOrphanArtists() {
        long n = 0L;
        Cursor c = this.database.rawQuery("select count(*) from artist left join items on artist.id=items.id_artist where items.id is NULL", null);
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            n = c.getLong(0);
            c.close();
        }
        this.database.execSQL("delete from artist where id in (select artist.id from artist left join items on artist.id=items.id_artist where items.id is NULL)");
        return n;
    }

    public long deleteOrphanAlbums() {
        long n = 0L;
        // Same count-then-delete as deleteOrphanArtists, for albums unreferenced by
        // items.id_album.
        Cursor c = this.database.rawQuery("select count(*) from album left join items on album.id=items.id_album where items.id is NULL", null);
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            n = c.getLong(0);
            c.close();
        }
        this.database.execSQL("delete from album where id in (select album.id from album left join items on album.id=items.id_album where items.id is NULL)");
        return n;
    }

    public long deleteOrphanGenres() {
        long n = 0;
        // Same count-then-delete, for genres unreferenced by items.id_genre.
        Cursor c = database.rawQuery("select count(*) from genre left join items on genre.id=items.id_genre where items.id is NULL", null);
        if (c != null && !c.isClosed()) {
            c.moveToFirst();
            n = c.getLong(0);
            c.close();
        }
        database.execSQL("delete from genre where id in (select genre.id from genre left join items on genre.id=items.id_genre where items.id is NULL)");
        return n;
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void endTransaction() {
        // Always marks the transaction successful, so work begun with beginTransaction() is
        // committed, not rolled back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Implemented in native code, not in Java.
     */
    public native long mlAddToPQ(long item_id, long sort_ord);
    public native long mlCreatePL(String title,long flags);
    public native long mlAddToPL(long playlist_id, long item_id, long sort_ord);
    public native long mlGetPLBN(String name);
    public native long mlGetItemId(String fnam);

    public native void mlBeginTransaction();
    public native void mlEndTransaction();

    /**
     * Process-wide single helper for data.db. onCreate and onUpgrade do nothing, so no tables are
     * created or migrated here.
     */
    private static class MediaDbHelper extends SQLiteOpenHelper {
        private static MediaDbHelper instance = null;
        private static int refCount = 0;
        private Context context = null;


        MediaDbHelper(Context context) {
            // Opens data.db under the app's database directory at schema version 1.
            super(context, context.getDatabasePath("data.db").getPath(), null, 1);
            this.context = context;
        }

        public static synchronized MediaDbHelper getInstance(Context context) {
            if (null == instance) {
                // Holds the application context, so the shared instance does not keep the caller's
                // context alive.
                instance = new MediaDbHelper(context.getApplicationContext());
            }
            ++refCount;
            return instance;
        }

        // Shared helper is closed once the last user releases it
        public void release() {
            synchronized (MediaDbHelper.class) {
                --refCount;
                if (refCount < 0) {
                    if (null != instance)
                        instance.close();
                    refCount = 0;
                } else if (0 == refCount && null != instance) {
                    // Clearing instance makes the next getInstance() build a fresh helper after
                    // the last release.
                    instance.close();
                    instance = null;
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Runs each time a connection is configured, so foreign-key constraints are enforced
            // before the database is used.
            db.setForeignKeyConstraintsEnabled(true);
            super.onConfigure(db);
        }
    }
}
