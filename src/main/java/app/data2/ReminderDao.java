/*
 * Reads and writes the program, programreminder, showreminder, showtracker and version tables
 * through one SQLiteDatabase that openDatabase takes from the shared ReminderDatabaseManager.
 * Every query and write uses that field, so openDatabase must run first and closeDatabase hands
 * the database back. Query methods walk a cursor from its first row to past the last, map each row
 * with toProgram, toReminder or toShowReminder, close the cursor and return a raw List. Most
 * writes use replace, so a row whose primary key already exists is replaced rather than
 * duplicated. The transaction methods pass straight through to the database so callers can group
 * several writes.
 */
package app.data2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.data.ProgramContract;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import com.solnelix.models.Episode;
import com.solnelix.models.Program;
import com.solnelix.models.Reminder;
import com.solnelix.models.ShowReminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReminderDao {
	/**
	 * Null until openDatabase assigns it; any method that touches it before then throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;
	private ReminderDatabaseManager manager;
	private Context context;
	/**
	 * The order here must match the positions 0 to 13 that toProgram reads; only the two
	 * program-table queries use this projection.
	 */
	private String[] programColumns = {
			"programId", "programTitle", "programSubtitle", "programAiringType",
			"programCategory", "programRating", "startTimeUTC", "endTimeUTC",
			"seasonNumber", "episodeNumber", "tvObjectId", "stationId",
			"parentProgramId", "programAutoId" };

	public ReminderDao(Context context) {
		this.context = context;
		// initialize runs before getInstance so the manager is set up before it is fetched; no
		// database is opened here.
		ReminderDatabaseManager.initialize(context);
		manager = ReminderDatabaseManager.getInstance();
	}

	/**
	 * Reads by position, so it relies on the cursor being built from programColumns; a column
	 * inserted in the middle of that array would shift every later index.
	 */
	private Program toProgram(Cursor cursor) {
		Program program = new Program();
		program.setProgramId(cursor.getString(0));
		program.setProgramTitle(cursor.getString(1));
		program.setProgramSubtitle(cursor.getString(2));
		program.setProgramAiringType(cursor.getString(3));
		program.setProgramCategory(cursor.getString(4));
		program.setProgramRating(cursor.getString(5));
		program.setStartTime(cursor.getLong(6));
		program.setEndTime(cursor.getLong(7));
		program.setSeason(cursor.getInt(8));
		program.setEpisode(cursor.getInt(9));
		program.setTvObjectId(cursor.getString(10));
		program.setStationId(cursor.getString(11));
		program.setParentProgramId(cursor.getString(12));
		program.setProgramAutoId(cursor.getLong(13));
		return program;
	}

	/**
	 * Looks each column up by name, so the projection's order does not matter but it must contain
	 * every name used; getColumnIndex returns -1 for a missing one.
	 */
	private Reminder toReminder(Cursor cursor) {
		Reminder reminder = new Reminder();
		reminder.setEndTime(cursor.getLong(cursor.getColumnIndex("endTimeUTC")));
		reminder.setEpisode(cursor.getInt(cursor.getColumnIndex("episodeNumber")));
		reminder.setCallSign(cursor.getString(cursor.getColumnIndex("stationCallSign")));
		reminder.setProgramAiringType(cursor.getString(cursor.getColumnIndex("programAiringType")));
		reminder.setProgramAutoId(cursor.getLong(cursor.getColumnIndex("programAutoId")));
		reminder.setProgramCategory(cursor.getString(cursor.getColumnIndex("programCategory")));
		reminder.setProgramId(cursor.getString(cursor.getColumnIndex("programId")));
		reminder.setParentProgramId(cursor.getString(cursor.getColumnIndex("parentProgramId")));
		reminder.setTvObjectId(cursor.getString(cursor.getColumnIndex("tvObjectId")));
		reminder.setProgramRating(cursor.getString(cursor.getColumnIndex("programRating")));
		reminder.setProgramSubtitle(cursor.getString(cursor.getColumnIndex("programSubtitle")));
		reminder.setProgramTitle(cursor.getString(cursor.getColumnIndex("programTitle")));
		reminder.setReminderBefore(cursor.getLong(cursor.getColumnIndex("programReminderBefore")));
		reminder.setSeason(cursor.getInt(cursor.getColumnIndex("seasonNumber")));
		reminder.setStartTime(cursor.getLong(cursor.getColumnIndex("startTimeUTC")));
		reminder.setStationId(cursor.getString(cursor.getColumnIndex("stationId")));
		reminder.setStationImgDir(cursor.getString(cursor.getColumnIndex("stationImgDir")));
		reminder.setStationImgName(cursor.getString(cursor.getColumnIndex("stationImgName")));
		reminder.setShowImgDir(cursor.getString(cursor.getColumnIndex("showImgDir")));
		reminder.setShowImgName(cursor.getString(cursor.getColumnIndex("showImgName")));
		reminder.setStationNumber(cursor.getDouble(cursor.getColumnIndex("stationNumber")));
		reminder.setIsAutoSet(cursor.getInt(cursor.getColumnIndex("isAutoSet")));
		return reminder;
	}

	/**
	 * Also looked up by name; lastUpdated is the value that the setters below reset to 0.
	 */
	private ShowReminder toShowReminder(Cursor cursor) {
		ShowReminder showReminder = new ShowReminder();
		showReminder.setStationId(cursor.getString(cursor.getColumnIndex("stationId")));
		showReminder.setParentProgramId(cursor.getString(cursor.getColumnIndex("parentProgramId")));
		showReminder.setTvObjectId(cursor.getString(cursor.getColumnIndex("tvObjectId")));
		showReminder.setShowTitle(cursor.getString(cursor.getColumnIndex("showTitle")));
		showReminder.setShowDes(cursor.getString(cursor.getColumnIndex("showDes")));
		showReminder.setShowImgDir(cursor.getString(cursor.getColumnIndex("showImgDir")));
		showReminder.setShowImgName(cursor.getString(cursor.getColumnIndex("showImgName")));
		showReminder.setReleaseYear(cursor.getInt(cursor.getColumnIndex("showReleaseYear")));
		showReminder.setReminderBefore(cursor.getLong(cursor.getColumnIndex("showReminderBefore")));
		showReminder.setAutoSetReminder(cursor.getInt(cursor.getColumnIndex("autoSetReminder")));
		showReminder.setOnlyNewEpisode(cursor.getInt(cursor.getColumnIndex("onlyNewEpisode")));
		showReminder.setIncludeWatchedEpisode(cursor.getInt(cursor.getColumnIndex("includeWatchedEpisode")));
		showReminder.setLastUpdated(cursor.getLong(cursor.getColumnIndex("lastUpdated")));
		return showReminder;
	}

	/**
	 * Get ShowReminder with Station columns
	 */
	private ShowReminder toShowReminderWithStation(Cursor cursor) {
		// Fills the base show fields first, then the four station columns that only the join
		// queries select; the station call sign goes into setOnScreenCallSign.
		ShowReminder showReminder = toShowReminder(cursor);
		showReminder.setStationNumber(cursor.getDouble(cursor.getColumnIndex("stationNumber")));
		showReminder.setStationImgDir(cursor.getString(cursor.getColumnIndex("stationImgDir")));
		showReminder.setStationImgName(cursor.getString(cursor.getColumnIndex("stationImgName")));
		showReminder.setOnScreenCallSign(cursor.getString(cursor.getColumnIndex("stationCallSign")));
		return showReminder;
	}

	/**
	 * Returns 0 or 1, since tvObjectId and stationId together form the showreminder primary key.
	 */
	public int deleteShowReminder(String tvObjectId, String stationId) {
		String whereClause = "tvObjectId = ? AND stationId = ?";
		String[] args = { tvObjectId, stationId };
		// Returns the number of rows removed.
		return database.delete("showreminder", whereClause, args);
	}

	public int deleteShowRemindersByStation(String stationId) {
		String whereClause = "stationId = ?";
		String[] args = { stationId };
		return database.delete("showreminder", whereClause, args);
	}

	/**
	 * The comparison is strict, so a reminder starting exactly at timestamp is left out; results
	 * come earliest first.
	 */
	public List getUpcomingReminders(long timestamp) {
		List reminders = new ArrayList();
		String selection = "startTimeUTC > ? ";
		String[] args = { Long.toString(timestamp) };
		Cursor cursor = database.query("programreminder", ProgramContract.PROGRAM_COLUMNS, selection, args, null, null,
				"startTimeUTC ASC");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned; the same holds for every loop of this shape
		// below.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			reminders.add(toReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return reminders;
	}

	/**
	 * Narrows the upcoming set to one show on one station; deleteUpcomingRemindersForShow uses it
	 * to find the alarms to cancel.
	 */
	public List getUpcomingRemindersForShow(long timestamp, String tvObjectId, String stationId) {
		List reminders = new ArrayList();
		String selection = "startTimeUTC > ? and tvObjectId = ? and stationId = ?";
		String[] args = { Long.toString(timestamp), tvObjectId, stationId };
		Cursor cursor = database.query("programreminder", ProgramContract.PROGRAM_COLUMNS, selection, args, null, null,
				"startTimeUTC ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			reminders.add(toReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return reminders;
	}

	/**
	 * deleteUpcomingRemindersForStation calls this to collect alarm ids before deleting rows.
	 */
	public List getUpcomingRemindersForStation(long timestamp, String stationId) {
		List reminders = new ArrayList();
		String selection = "startTimeUTC > ? and stationId = ?";
		String[] args = { Long.toString(timestamp), stationId };
		Cursor cursor = database.query("programreminder", ProgramContract.PROGRAM_COLUMNS, selection, args, null, null,
				"startTimeUTC ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			reminders.add(toReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return reminders;
	}

	/**
	 * No filter, so past reminders are included; sorted by start time.
	 */
	public List getAllReminders() {
		List reminders = new ArrayList();
		Cursor cursor = database.query("programreminder", ProgramContract.PROGRAM_COLUMNS, null, null, null, null,
				"startTimeUTC ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			reminders.add(toReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return reminders;
	}

	public List getAllShowReminders() {
		List showReminders = new ArrayList();
		Cursor cursor = database.query("showreminder", ProgramContract.SHOW_COLUMNS, null, null, null, null,
				"showTitle ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			showReminders.add(toShowReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return showReminders;
	}

	/**
	 * The subquery keeps only episodes of shows that have a show reminder on at least one station.
	 */
	public List getEpisodeTrackers() {
		List episodes = new ArrayList();
		String selection = "tvObjectId in (select tvObjectId from showreminder)";
		Cursor cursor = database.query("showtracker", ProgramContract.EPISODE_COLUMNS, selection, null, null, null,
				"seasonNumber ASC, episodeNumber ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Episode episode = new Episode();
			// Read by position, so EPISODE_COLUMNS must list tvObjectId, seasonNumber,
			// episodeNumber and watched in that order.
			episode.setTvObjectId(cursor.getString(0));
			episode.setSeasonNumber(cursor.getInt(1));
			episode.setEpisodeNumber(cursor.getInt(2));
			// Only a stored 1 counts as watched; 0 or any other value reads as false.
			episode.setWatched(cursor.getInt(3) == 1 ? true : false);
			episodes.add(episode);
			cursor.moveToNext();
		}
		cursor.close();
		return episodes;
	}

	/**
	 * Returns only show reminders whose autoSetReminder is 0, sorted by title.
	 */
	public List getManualShowReminders() {
		List showReminders = new ArrayList();
		Cursor cursor = database.query("showreminder", ProgramContract.SHOW_COLUMNS, "autoSetReminder = 0 ", null,
				null, null, "showTitle ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			showReminders.add(toShowReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return showReminders;
	}

	/**
	 * The programreminder table has no alarmTime column, so alarmTime must be supplied by
	 * PROGRAM_COLUMNS_WITH_ALARM.
	 */
	public List getPendingAlarms(long time, int count) {
		List reminders = new ArrayList();
		// Groups by programAutoId, keeps groups with alarmTime after time through the HAVING
		// argument, and appends LIMIT to the orderBy text; with time 1000 and count 3 it returns
		// the three earliest alarms after 1000.
		Cursor cursor = database.query("programreminder", ProgramContract.PROGRAM_COLUMNS_WITH_ALARM, null, null,
				"programAutoId", "alarmTime > " + time, "alarmTime ASC LIMIT " + count);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			reminders.add(toReminder(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return reminders;
	}

	public Reminder getReminderByAutoId(long programAutoId) {
		// When no row matches, a new empty Reminder is returned rather than null, so callers
		// cannot test the result for null.
		Reminder reminder = new Reminder();
		String selection = "programAutoId = ? ";
		String[] args = { Long.toString(programAutoId) };
		Cursor cursor = database.query("programreminder", ProgramContract.PROGRAM_COLUMNS, selection, args, null, null,
				"startTimeUTC ASC");
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			reminder = toReminder(cursor);
		}
		cursor.close();
		return reminder;
	}

	/**
	 * Returns null when nothing matches; only tvObjectId is matched, so when the show has rows on
	 * several stations the first row in title order is returned.
	 */
	public ShowReminder getShowReminder(String tvObjectId) {
		ShowReminder showReminder = null;
		String selection = "tvObjectId = ? ";
		String[] args = { tvObjectId };
		Cursor cursor = database.query("showreminder", ProgramContract.SHOW_COLUMNS, selection, args, null, null,
				"showTitle ASC");
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			showReminder = toShowReminder(cursor);
		}
		cursor.close();
		return showReminder;
	}

	/**
	 * endTimeUTC > timestamp keeps programs still airing as well as future ones; the limit
	 * argument caps the row count.
	 */
	public List getProgramsForStation(String stationId, long timestamp, int limit) {
		List programs = new ArrayList();
		String selection = "stationId = ? AND endTimeUTC > ?";
		String[] args = { stationId, Long.toString(timestamp) };
		Cursor cursor = database.query("program", programColumns, selection, args, null, null, "startTimeUTC ASC",
				Integer.toString(limit));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			programs.add(toProgram(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return programs;
	}

	/**
	 * Overlap test with inclusive ends: for from 100 and to 200, a program from 50 to 100 and one
	 * from 200 to 300 are both returned, while one from 50 to 99 is not.
	 */
	public List getProgramsInWindow(String stationId, long from, long to) {
		List programs = new ArrayList();
		String selection = "stationId = ? AND endTimeUTC >= ? AND startTimeUTC <= ?";
		String[] args = { stationId, Long.toString(from), Long.toString(to) };
		Cursor cursor = database.query("program", programColumns, selection, args, null, null, "startTimeUTC ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			programs.add(toProgram(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return programs;
	}

	/**
	 * Get all ShowReminders with Station Name using left join
	 * 
	 * @return list of ShowReminder
	 */
	public List getShowRemindersWithStation() {
		List showReminders = new ArrayList();
		// The LEFT JOIN keeps show reminders whose station row is absent; their station text
		// fields come back null. Sorting by stationId after the call sign keeps each station's
		// rows together when call signs repeat or are null.
		String rawQuery = "SELECT " + ProgramContract.SHOW_COLUMNS_QUALIFIED + ", st.stationCallSign, st.stationNumber, st.stationImgDir, "
				+ "st.stationImgName FROM showreminder s LEFT JOIN station st  ON s.stationId = st.stationId "
				+ "ORDER BY st.stationCallSign ASC, s.stationId ASC, s.showTitle ASC";
		Cursor cursor = database.rawQuery(rawQuery, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			showReminders.add(toShowReminderWithStation(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return showReminders;
	}

	/**
	 * Get Auto Set ShowReminders
	 * 
	 * @return list of ShowReminder with autoSet = 1 only
	 */
	public List getAutoSetShowReminders() {
		List showReminders = new ArrayList();
		// The unqualified autoSetReminder resolves to the showreminder column, since the station
		// table has no column of that name.
		String rawQuery = "SELECT " + ProgramContract.SHOW_COLUMNS_QUALIFIED + ", st.stationCallSign, st.stationNumber, st.stationImgDir, "
				+ "st.stationImgName FROM showreminder s LEFT JOIN station st  ON s.stationId = st.stationId WHERE autoSetReminder = 1 "
				+ " ORDER BY st.stationCallSign ASC, s.stationId ASC, s.showTitle ASC";
		Cursor cursor = database.rawQuery(rawQuery, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			showReminders.add(toShowReminderWithStation(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return showReminders;
	}

	/**
	 * Keys are season and episode joined by a dash, so season 2 episode 5 becomes "2-5"; the
	 * showtracker primary key rules out duplicate keys for one show.
	 */
	public Map getWatchedEpisodeMap(String tvObjectId) {
		Map map = new HashMap();
		String selection = "tvObjectId = ?";
		String[] args = { tvObjectId };
		Cursor cursor = database.query("showtracker", ProgramContract.EPISODE_COLUMNS, selection, args, null, null,
				"seasonNumber ASC, episodeNumber ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			map.put(cursor.getString(1) + "-" + cursor.getString(2), cursor.getInt(3) == 1 ? true : false);
			cursor.moveToNext();
		}
		cursor.close();
		return map;
	}

	public void openDatabase() {
		// Must run before any other method, and each call should be paired with closeDatabase.
		database = manager.acquireDatabase();
	}

	/**
	 * With no where clause this zeroes version and versionLastModify on every row, returning the
	 * number of rows changed.
	 */
	public int resetVersions() {
		ContentValues args = new ContentValues();
		args.put("version", 0);
		args.put("versionLastModify", 0);
		return database.update("version", args, null, null);
	}

	/**
	 * Only tvObjectId is matched, so every station's row for the show changes, and lastUpdated is
	 * zeroed in the same update.
	 */
	public int setAutoSetReminder(String tvObjectId, boolean autoSet) {
		ContentValues values = new ContentValues();
		values.put("autoSetReminder", autoSet ? 1 : 0);
		values.put("lastUpdated", 0);
		return database.update("showreminder", values, "tvObjectId = ?", new String[] { tvObjectId });
	}

	public int setIncludeWatchedEpisode(String tvObjectId, boolean includeWatched) {
		ContentValues values = new ContentValues();
		values.put("includeWatchedEpisode", includeWatched ? 1 : 0);
		values.put("lastUpdated", 0); // reset last_updated
		return database.update("showreminder", values, "tvObjectId = ?", new String[] { tvObjectId });
	}

	public int setOnlyNewEpisode(String tvObjectId, boolean onlyNew) {
		ContentValues values = new ContentValues();
		values.put("onlyNewEpisode", onlyNew ? 1 : 0);
		values.put("lastUpdated", 0); // reset last_updated
		return database.update("showreminder", values, "tvObjectId = ?", new String[] { tvObjectId });
	}

	/**
	 * programAutoId is the reminder's primary key, so at most one row changes; 0 means no such
	 * reminder.
	 */
	public int setReminderParentProgramId(long programAutoId, String parentProgramId) {
		String where = "programAutoId = ?";
		String[] args = { String.valueOf(programAutoId) };
		ContentValues values = new ContentValues();
		values.put("parentProgramId", parentProgramId);
		return database.update("programreminder", values, where, args);
	}

	/**
	 * Applies to every station's row for the show, like the other tvObjectId-only setters.
	 */
	public int setShowReminderBefore(String tvObjectId, long time) {
		ContentValues values = new ContentValues();
		values.put("showReminderBefore", time);
		values.put("lastUpdated", 0); // reset last_updated
		return database.update("showreminder", values, "tvObjectId = ?", new String[] { tvObjectId });
	}

	/**
	 * Unlike the setters above, this matches station as well, so only one row receives the
	 * timestamp.
	 */
	public int updateShowLastUpdated(String tvObjectId, String stationId, long lastUpdated) {
		ContentValues values = new ContentValues();
		values.put("lastUpdated", lastUpdated);
		return database.update("showreminder", values, "tvObjectId = ? AND stationId = ?",
				new String[] { tvObjectId, stationId });
	}

	/**
	 * An update only: a station without a version row gets none created, and 0 is returned.
	 */
	public int updateVersion(String stationId, long version) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("versionLastModify", TimeUtils.getCurrentEpochSeconds());
		String where = "stationId = ?";
		return database.update("version", values, where, new String[] { stationId });
	}

	/**
	 * Starts in IMMEDIATE mode; each call must be matched by endTransaction, and the writes commit
	 * only if setTransactionSuccessful was called before that end, otherwise they roll back.
	 */
	public void beginTransaction() {
		database.beginTransactionNonExclusive();
	}

	public boolean hasReminder(long programAutoId) {
		// count(*) always yields exactly one row, so reading column 0 after moveToFirst works even
		// when nothing matches and the count is 0.
		String raw = "select count(*) from programreminder where programAutoId = " + programAutoId;
		Cursor cursor = database.rawQuery(raw, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();
		return result > 0;
	}

	public boolean hasShowReminder(String tvObjectId, String stationId) {
		boolean result = false;
		String rawQuery = "select * from showreminder where tvObjectId = ? AND stationId = ?";
		// String.valueOf turns a null id into the text "null", which is then compared as an
		// ordinary string.
		Cursor cursor = database.rawQuery(rawQuery, new String[] { String.valueOf(tvObjectId), String.valueOf(stationId) });
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
			result = true;
		cursor.close();
		return result;
	}

	/**
	 * True when the show has a reminder on any station.
	 */
	public boolean hasAnyShowReminder(String tvObjectId) {
		boolean result = false;
		String rawQuery = "select * from showreminder where tvObjectId = ?";
		Cursor cursor = database.rawQuery(rawQuery, new String[] { String.valueOf(tvObjectId) });
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
			result = true;
		cursor.close();
		return result;
	}

	public void closeDatabase() {
		// After this, call openDatabase again before using the DAO.
		manager.release();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	/**
	 * One ContentValues is reused, but each item overwrites the same twelve keys, so nothing
	 * carries over between items. lastUpdated is not written, so a replaced row takes the column
	 * default of 0. An element that is not a ShowReminder throws ClassCastException, and the
	 * method returns true whenever the loop finishes.
	 */
	public boolean saveShowReminders(List showReminders) {
		ContentValues values = new ContentValues();
		for (Object object : showReminders) {
			ShowReminder showReminder = (ShowReminder) object;
			values.put("parentProgramId", showReminder.getParentProgramId());
			values.put("tvObjectId", showReminder.getTvObjectId());
			values.put("stationId", showReminder.getStationId());
			values.put("showTitle", showReminder.getShowTitle());
			values.put("showDes", showReminder.getShowDes());
			values.put("showImgDir", showReminder.getShowImgDir());
			values.put("showImgName", showReminder.getShowImgName());
			values.put("showReleaseYear", showReminder.getReleaseYear());
			values.put("autoSetReminder", showReminder.getAutoSetReminder());
			values.put("onlyNewEpisode", showReminder.getOnlyNewEpisode());
			values.put("includeWatchedEpisode", showReminder.getIncludeWatchedEpisode());
			values.put("showReminderBefore", showReminder.getReminderBefore());
			database.replace("showreminder", null, values);
		}
		return true;
	}

	public long saveEpisodes(List episodes) {
		long id = 1; // always return 1
		// An empty list skips the transaction entirely; otherwise all replaces commit together
		// through setTransactionSuccessful and then endTransaction.
		if (episodes.size() > 0) {
			beginTransaction();
			for (Object object : episodes) {
				Episode e = (Episode) object;
				ContentValues values = new ContentValues();
				values.put("tvObjectId", e.getTvObjectId());
				values.put("seasonNumber", e.getSeasonNumber());
				values.put("episodeNumber", e.getEpisodeNumber());
				values.put("watched", e.isWatched() ? 1 : 0);
				database.replace("showtracker", null, values);
			}
			setTransactionSuccessful();
			endTransaction();
		}
		return id;
	}

	public long insertReminder(ContentValues reminder) {
		// replace returns the new row id, or -1 on error; a row with the same programAutoId is
		// replaced.
		return database.replace("programreminder", null, reminder);
	}

	public long insertShowReminder(ContentValues showReminder) {
		return database.replace("showreminder", null, showReminder);
	}

	/**
	 * Writes the same row shape as saveEpisodes, but without a transaction.
	 */
	public long insertEpisode(Episode episode) {
		ContentValues values = new ContentValues();
		values.put("tvObjectId", episode.getTvObjectId());
		values.put("seasonNumber", episode.getSeasonNumber());
		values.put("episodeNumber", episode.getEpisodeNumber());
		values.put("watched", episode.isWatched() ? 1 : 0);
		return database.replace("showtracker", null, values);
	}

	public long insertProgram(ContentValues program) {
		// programAutoId is the program primary key, so a matching id overwrites the existing row.
		return database.replace("program", null, program);
	}

	/**
	 * Cancel the alarms of the station's upcoming reminders, then delete all
	 * reminders and show reminders of the station
	 * 
	 * @param stationId
	 * @param time
	 */
	public void deleteUpcomingRemindersForStation(String stationId, long time) {
		// The reminders are read before the deletes because the ids that cancelAlarm needs are
		// gone once the rows are removed. Only upcoming reminders have their alarms cancelled,
		// while the deletes remove every reminder and show reminder on the station, and all three
		// counts are logged.
		List reminders = getUpcomingRemindersForStation(time, stationId);
		ReminderManager reminderManager = new ReminderManager(context);
		for (Object object : reminders) {
			Reminder reminder = (Reminder) object;
			reminderManager.cancelAlarm(reminder.getProgramAutoId());
		}
		Log.v("TVS", "deleted alarms: " + reminders.size());
		Log.v("TVS", "deleted reminders: " + deleteRemindersForStation(stationId));
		Log.v("TVS", "deleted ShowReminders: " + deleteShowRemindersByStation(stationId));
	}

	/**
	 * Cancel the alarms of the show's upcoming reminders on the station, then
	 * delete all reminders of the show on the station
	 * 
	 * @param tvObjectId
	 * @param stationId
	 * @param time
	 */
	public void deleteUpcomingRemindersForShow(String tvObjectId, String stationId, long time) {
		// Alarms are cancelled for this station's upcoming reminders. The delete removes the
		// show's reminders on this station, past ones included.
		List reminders = getUpcomingRemindersForShow(time, tvObjectId, stationId);
		// A new ReminderManager is built from the stored context on each call.
		ReminderManager reminderManager = new ReminderManager(context);
		for (Object object : reminders) {
			Reminder reminder = (Reminder) object;
			reminderManager.cancelAlarm(reminder.getProgramAutoId());
		}
		Log.v("TVS", "deleted reminders: " + deleteRemindersForShow(tvObjectId, stationId));
	}

	public int deleteExpiredReminders() {
		// Reminders starting before the epoch that getEpochAtDayOffset(0, 0, 0) returns are
		// removed; a reminder starting exactly at that value stays.
		long time = TimeUtils.getEpochAtDayOffset(0, 0, 0);
		String selection = "startTimeUTC < ? ";
		String[] args = { String.valueOf(time) };
		return database.delete("programreminder", selection, args);
	}

	public int deleteProgramsFromStation(String stationId, long from) {
		// from is inclusive, so this station's programs starting at or after from are removed and
		// earlier ones stay.
		String whereClause = "stationId = ? AND startTimeUTC >= ? ";
		String[] whereArgs = { stationId, String.valueOf(from) };
		return database.delete("program", whereClause, whereArgs);
	}

	public int deleteEndedPrograms(long time) {
		// Strictly before time, so a program ending exactly at time is kept.
		String whereClause = "endTimeUTC < ? ";
		String[] whereArgs = { String.valueOf(time) };
		return database.delete("program", whereClause, whereArgs);
	}

	/**
	 * Returns 0 or 1 because programAutoId is the primary key.
	 */
	public int deleteReminderByAutoId(long programAutoId) {
		String whereClause = "programAutoId = ?";
		String[] whereArgs = { String.valueOf(programAutoId) };
		return database.delete("programreminder", whereClause, whereArgs);
	}

	public int deleteRemindersForShow(String tvObjectId, String stationId) {
		String whereClause = "tvObjectId = ? AND stationId = ?";
		String[] whereArgs = { tvObjectId, stationId };
		return database.delete("programreminder", whereClause, whereArgs);
	}

	public int deleteRemindersForStation(String stationId) {
		String whereClause = "stationId = ?";
		String[] whereArgs = { stationId };
		// Removes past and upcoming reminders alike without touching alarms;
		// deleteUpcomingRemindersForStation cancels alarms before calling it.
		return database.delete("programreminder", whereClause, whereArgs);
	}

	/**
	 * Any exception from either step returns false. The two steps are not in a transaction, so if
	 * resetVersions throws, the programs are already gone; station rows are never touched.
	 */
	public boolean clearPrograms() {
		try {
			database.delete("program", null, null);
			resetVersions();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
