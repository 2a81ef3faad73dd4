/*
 * Stand-in for libsqliteX.so, the native half of SQLite's Android bindings
 * (org.sqlite.database.sqlite). BPlayerEngine and BPMediaLib load it; the Java stand-ins under
 * stubs/java/org/sqlite/database/sqlite hand every call to android.database.sqlite, so the
 * library is empty.
 */
