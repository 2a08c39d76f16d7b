/*
 * Creates and upgrades the SQLite schema for guide programs, stations, per-station versions,
 * program reminders, show reminders and watched-episode tracking. onCreate builds every table and
 * index through createTables. onUpgrade, only when the old version is 3 or lower, drops all six
 * tables, rebuilds them and clears three stored preferences, so all old data is lost; upgrades
 * from higher versions change nothing.
 */
package app.data2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TvDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept only so onUpgrade can reach SharedPreferences.
	 */
	Context context;

	public TvDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		createTables(db);

		Log.w(TvDatabaseHelper.class.getName(), "Database Created!");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// inform old data will be destroyed
		Log.w(TvDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// An upgrade from 3 to 5 rebuilds everything, while one from 4 to 5 leaves the schema as
		// it is.
		if (oldVersion <= 3) {
			// These five drops have no IF EXISTS, so each of those tables must already be present;
			// only showtracker is dropped conditionally.
			db.execSQL("DROP TABLE program");
			db.execSQL("DROP TABLE station");
			db.execSQL("DROP TABLE version");
			db.execSQL("DROP TABLE programreminder");
			db.execSQL("DROP TABLE showreminder");
			db.execSQL("DROP TABLE IF EXISTS showtracker");
			createTables(db);
			// A preference failure is caught and printed, so the rebuilt schema stays in place.
			try {
				// clear the stored sorting and location preferences
				SharedPreferences.Editor editor = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit();
				editor.remove("UTILS_PRIMARY_SORTING").remove("UTILS_CUSTOM_LOCATION_ID").remove("UTILS_CUSTOM_PRIMARY_SORTING").apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.w("UPGRADE ", "SUCCESSFULLY!");
		}
	}

	private void createTables(SQLiteDatabase db) {
		/* program guide data */
		String[] columns = { "programId text", "programTitle text", "programSubtitle text",
				"programAiringType text", "programCategory text", "programRating text",
				"startTimeUTC integer", "endTimeUTC integer", "seasonNumber integer",
				"episodeNumber integer", "tvObjectId text", "stationId text",
				"parentProgramId text", "programAutoId integer primary key" };
		// Joins the column definitions with ", ", producing "create table program(programId text,
		// ..., programAutoId integer primary key )".
		StringBuilder query = new StringBuilder();
		query.append("create table ").append("program").append("(");
		for (int i = 0; i < columns.length; i++) {
			query.append(columns[i]);
			if (i < columns.length - 1)
				query.append(", ");
		}
		query.append(" )");
		db.execSQL(query.toString());
		/* station contains all channels */
		db.execSQL("create table station(stationId text primary key, stationFilterNumber integer, stationFullName text, stationCallSign text, "
				+ "stationNumber real, stationIsHD integer default 0, stationImgDir text, stationImgName text, stationPopular integer default 0, "
				+ "stationSponsored integer default 0, stationOrder integer default 0, stationFavorite integer default 0, stationLastModify integer, "
				+ "stationActive integer default 1 )");
		/* version contains version of all channels */
		db.execSQL("create table version(stationId text primary key, versionLastModify integer, version integer )");
		/* reminder table stores the scheduled program reminders */
		db.execSQL("create table programreminder(programId text, parentProgramId text, stationId text, programTitle text, programSubtitle text, "
				+ "startTimeUTC integer, endTimeUTC integer, seasonNumber integer, episodeNumber integer, programAiringType text, "
				+ "programCategory text, programRating text, tvObjectId text, stationCallSign text, stationNumber real, stationImgDir text, "
				+ "stationImgName text, showImgDir text, showImgName text, programAutoId integer primary key, isAutoSet integer default 0, "
				+ "programReminderBefore integer )");
		/* show reminder */
		db.execSQL("create table showreminder(stationId text, parentProgramId text, tvObjectId text, showTitle text, showDes text, "
				+ "showImgDir text, showImgName text, showReleaseYear integer, autoSetReminder integer, onlyNewEpisode integer, "
				+ "includeWatchedEpisode integer, showReminderBefore integer, lastUpdated integer default 0, primary key (tvObjectId,stationId))");
		/* episode tracker */
		db.execSQL("create table showtracker(tvObjectId text, seasonNumber integer, episodeNumber integer, watched integer default 0, "
				+ "primary key (tvObjectId,seasonNumber,episodeNumber),FOREIGN KEY(tvObjectId) REFERENCES showreminder(tvObjectId))");
		/* indexes to speed up queries */
		db.execSQL("CREATE INDEX program_stationid_index ON program(stationId)");
		// These indexes back the stationId and endTimeUTC filters used by the program queries and
		// by deleteEndedPrograms.
		db.execSQL("CREATE INDEX program_endtime_index ON program(endTimeUTC)");
		db.execSQL("CREATE INDEX stationid_index ON station(stationId);");
	}

}
