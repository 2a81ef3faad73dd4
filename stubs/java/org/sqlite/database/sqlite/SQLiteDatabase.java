/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase from SQLite's Android bindings
 * (sqlite.org, not served by any Maven repository). It carries only the members the tree calls
 * and hands each one to android.database.sqlite.SQLiteDatabase.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

/**
 * Runs each call on the device's own SQLite through android.database.sqlite.SQLiteDatabase, unlike
 * SQLite's Android bindings, which ship their own SQLite build, so the SQL features available
 * follow the platform's SQLite version.
 */
public final class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public Cursor rawQueryWithFactory(android.database.sqlite.SQLiteDatabase.CursorFactory factory, String sql,
                                      String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
        return db.rawQueryWithFactory(factory, sql, selectionArgs, editTable, cancellationSignal);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        db.setForeignKeyConstraintsEnabled(enable);
    }
}
