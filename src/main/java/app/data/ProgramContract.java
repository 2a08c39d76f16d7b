/*
 * Column lists for the queries ReminderDao runs on the programreminder, showreminder and
 * showtracker tables. The constants are plain strings, so a renamed column must change here and in
 * the table creation. PROGRAM_COLUMNS_WITH_ALARM adds an expression SQLite computes per row: a
 * start of 1000 with a reminder lead of 300 gives an alarmTime of 700. SHOW_COLUMNS_QUALIFIED
 * lists the same names in the same order as SHOW_COLUMNS, so raw joins read them alike.
 */
package app.data;

/**
 * Column sets ReminderDao selects from the programreminder, showreminder and showtracker tables
 * that TvDatabaseHelper creates.
 */
public final class ProgramContract {

	/**
	 * The private constructor leaves the class with no instances; it holds constants only.
	 */
	private ProgramContract() {
	}

	/** Every programreminder column; toReminder reads them by name. */
	public static final String[] PROGRAM_COLUMNS = { "programId", "parentProgramId", "stationId", "programTitle",
			"programSubtitle", "startTimeUTC", "endTimeUTC", "seasonNumber", "episodeNumber", "programAiringType",
			"programCategory", "programRating", "tvObjectId", "stationCallSign", "stationNumber", "stationImgDir",
			"stationImgName", "showImgDir", "showImgName", "programAutoId", "isAutoSet", "programReminderBefore" };

	/** PROGRAM_COLUMNS plus the alarm time in epoch seconds: the start less the reminder lead. */
	public static final String[] PROGRAM_COLUMNS_WITH_ALARM = { "programId", "parentProgramId", "stationId",
			"programTitle", "programSubtitle", "startTimeUTC", "endTimeUTC", "seasonNumber", "episodeNumber",
			"programAiringType", "programCategory", "programRating", "tvObjectId", "stationCallSign", "stationNumber",
			"stationImgDir", "stationImgName", "showImgDir", "showImgName", "programAutoId", "isAutoSet",
			"programReminderBefore", "(startTimeUTC - programReminderBefore) AS alarmTime" };

	/** Every showreminder column; toShowReminder reads them by name. */
	public static final String[] SHOW_COLUMNS = { "stationId", "parentProgramId", "tvObjectId", "showTitle", "showDes",
			"showImgDir", "showImgName", "showReleaseYear", "showReminderBefore", "autoSetReminder", "onlyNewEpisode",
			"includeWatchedEpisode", "lastUpdated" };

	/** SHOW_COLUMNS for raw selects where showreminder has the alias s. */
	public static final String SHOW_COLUMNS_QUALIFIED = "s.stationId, s.parentProgramId, s.tvObjectId, s.showTitle, "
			+ "s.showDes, s.showImgDir, s.showImgName, s.showReleaseYear, s.showReminderBefore, s.autoSetReminder, "
			+ "s.onlyNewEpisode, s.includeWatchedEpisode, s.lastUpdated";

	/** showtracker columns, read by position in this order. */
	public static final String[] EPISODE_COLUMNS = { "tvObjectId", "seasonNumber", "episodeNumber", "watched" };
}
