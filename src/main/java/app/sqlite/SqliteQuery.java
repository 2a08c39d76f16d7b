package app.sqlite;

/**
 * A query that SqliteDatabase.query runs. Nothing in the app builds one yet, so it names no
 * members.
 */
public interface SqliteQuery {
}
