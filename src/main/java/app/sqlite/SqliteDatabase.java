package app.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;

public interface SqliteDatabase extends Closeable {
    int getVersion();
    boolean isOpen();

    void setWriteAheadLoggingEnabled(boolean useWriteAheadLogging);

    long getMaximumSize();

    void beginTransaction();

    void execSQL(String sql, Object[] values);

    void execPragma(String sql);

    long getPageSize();

    void setTransactionSuccessful();

    int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs);

    long setMaximumSize(long sizeBytes);

    boolean inTransaction();

    boolean isReadOnly();

    SqliteStatement compileStatement(String sql);

    Cursor rawQuery(String sql);

    String getPath();

    long insert(String table, int conflictAlgorithm, ContentValues values);

    /**
     * Queries are described by a SqliteQuery; the overload below also takes a CancellationSignal
     * for stopping a long query.
     */
    Cursor query(SqliteQuery queryBuilder);

    void endTransaction();

    boolean yieldIfContendedSafely();

    Cursor query(SqliteQuery queryBuilder, CancellationSignal cancellationSignal);

    void setPageSize(long sizeBytes);

    int delete(String table, String whereClause, Object[] whereArgs);

    List getAttachedDbs();

    void setVersion(int versionNo);

    void setMaxSqlCacheSize(int cacheSize);

    boolean isDatabaseIntegrityOk();

    boolean isDbLockedByCurrentThread();

    void setLocale(Locale locale);

    boolean needUpgrade(int newVersion);

    void discardCache();

    boolean isWriteAheadLoggingEnabled();
}
