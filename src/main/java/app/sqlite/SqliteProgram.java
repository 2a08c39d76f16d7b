/*
 * Binds double, long, blob, null or string values to indexed parameters of a closeable compiled
 * program.
 */
package app.sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {
    void bindDouble(int index, double value);
    void bindLong(int index, long value);
    void bindBlob(int index, byte [] blob);
    void bindNull(int index);
    void bindString(int index, String value);
}
