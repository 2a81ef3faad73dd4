/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteStatement from SQLite's Android bindings
 * (sqlite.org, not served by any Maven repository). It carries only the members the tree calls
 * and hands each one to android.database.sqlite.SQLiteStatement.
 */
package org.sqlite.database.sqlite;

public final class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void close() {
        statement.close();
    }
}
