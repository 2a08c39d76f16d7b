/*
 * Adds ways to execute a bound statement and read its result.
 */
package app.sqlite;

public interface SqliteStatement extends SqliteProgram {
    int executeUpdateDelete();
    long executeInsert();
    long simpleQueryForLong();
    String simpleQueryForString();
    void execute();
}
