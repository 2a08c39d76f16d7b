/*
 * Keeps one helper per lineup mode, created lazily, and hands out a single shared SQLiteDatabase
 * under a reference count. Every method is synchronized on its object.
 */
package app.data2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one TvDatabaseHelper database between StationDao and ReminderDao. The default and the
 * custom lineup keep their own database file; UTILS_IS_LINEUP_CUSTOM picks it when the instance is
 * made, so every change of that flag is followed by clearInstance(). acquireDatabase and release
 * count the opens: the database opens on the first acquire and closes when the count is back to 0.
 */
public class ReminderDatabaseManager {
	private static final String DATABASE_NAME = "guide.db";
	private static final String CUSTOM_DATABASE_NAME = "guide_custom.db";
	// onUpgrade rebuilds the schema from version 3 and earlier.
	private static final int DATABASE_VERSION = 4;

	private static ReminderDatabaseManager instance;

	private final TvDatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * The number of acquires not yet released.
	 */
	private int openCount;

	private ReminderDatabaseManager(TvDatabaseHelper helper) {
		this.helper = helper;
	}

	/**
	 * Makes the instance for the lineup mode now stored, unless one is already there.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			boolean isLineupCustom = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
					.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
			String name = isLineupCustom ? CUSTOM_DATABASE_NAME : DATABASE_NAME;
			instance = new ReminderDatabaseManager(
					new TvDatabaseHelper(context.getApplicationContext(), name, DATABASE_VERSION));
		}
	}

	/**
	 * Null before initialize and after clearInstance; callers must initialize first.
	 */
	public static synchronized ReminderDatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Drops the instance, so the next initialize opens the file of the current lineup mode. A DAO
	 * still holding the old instance releases it there, which closes the old file.
	 */
	public static synchronized void clearInstance() {
		instance = null;
	}

	public synchronized SQLiteDatabase acquireDatabase() {
		if (openCount == 0) {
			// Only the first acquire opens the database; later ones share it.
			database = helper.getWritableDatabase();
		}
		openCount++;
		return database;
	}

	public synchronized void release() {
		openCount--;
		if (openCount == 0) {
			// The helper closes the database it handed out. The field is cleared so that the next
			// acquire opens it again.
			helper.close();
			database = null;
		}
	}
}
