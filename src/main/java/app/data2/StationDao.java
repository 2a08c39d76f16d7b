/*
 * Keeps a local SQLite table of stations, plus a per-station version row, in step with station
 * lists passed in by callers, and reads them back as Station objects sorted by a user-chosen
 * order. The constructor picks the sort clauses from shared preferences, and open must then be
 * called to obtain the database handle that every query and write uses. Sync methods stamp each
 * written row with one shared epoch-second time, then delete rows whose stamp is older and drop
 * version rows left without a station. Callers can wrap a batch in beginTransaction,
 * setTransactionSuccessful and endTransaction, and call close to release the helper.
 */
package app.data2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solnelix.models.Station;

import app.schedule.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object over the station, version, program, programreminder, showreminder and
 * showtracker tables; one instance holds one database handle and one pair of sort clauses.
 */
public class StationDao {

    /**
     * Null until open is called; every method that runs SQL reads this field, so open must come
     * first.
     */
    private SQLiteDatabase database;
    /**
     * Shared helper obtained from ReminderDatabaseManager; open acquires the database from it and
     * close releases it.
     */
    private ReminderDatabaseManager dbHelper;

    /**
     * ORDER BY text for single-table queries; the constructor that reads preferences may replace
     * it.
     */
    private String orderClause = "stationOrder ASC ";
    /**
     * Same ordering as orderClause but with the s. alias, for queries that join station as s with
     * version.
     */
    private String qualifiedOrderClause = "s.stationOrder ASC ";

    /**
     * Projection whose order fixes the cursor indexes that readStation reads, 0 for stationId
     * through 13 for stationActive; reordering it breaks that mapping.
     */
    private String[] stationColumns = {
            "stationId",
            "stationFilterNumber",
            "stationFullName",
            "stationCallSign",
            "stationNumber",
            "stationIsHD",
            "stationImgDir",
            "stationImgName",
            "stationPopular",
            "stationSponsored",
            "stationOrder",
            "stationFavorite",
            "stationLastModify",
            "stationActive"
    };

    /**
     * Aliased copy of stationColumns for raw joins; it must list the same columns in the same
     * order so readStation's indexes still match.
     */
    private String qualifiedStationColumns =
            "s.stationId,"
            + "s.stationFilterNumber,"
            + "s.stationFullName,"
            + "s.stationCallSign,"
            + "s.stationNumber,"
            + "s.stationIsHD,"
            + "s.stationImgDir,"
            + "s.stationImgName,"
            + "s.stationPopular,"
            + "s.stationSponsored,"
            + "s.stationOrder,"
            + "s.stationFavorite,"
            + "s.stationLastModify,"
            + "s.stationActive";

    /**
     * Reads the pref_primary_sorting preference, defaulting to stationOrder, and turns it into the
     * two ORDER BY clauses.
     */
    public StationDao(Context pContext) {

        ReminderDatabaseManager.initialize(pContext);
        dbHelper = ReminderDatabaseManager.getInstance();

        SharedPreferences sharedPref = pContext.getSharedPreferences(
                "UTILS_PREFERENCE", Context.MODE_PRIVATE);
        String prefPrimarySorting = sharedPref.getString("pref_primary_sorting",
                "stationOrder");
        setSortOrder(prefPrimarySorting);

    }

    /**
     * Skips the preference lookup, so both sort clauses stay at their stationOrder ASC defaults;
     * the boolean is not read.
     */
    public StationDao(Context pContext, boolean pConfiguration) {

        ReminderDatabaseManager.initialize(pContext);
        dbHelper = ReminderDatabaseManager.getInstance();

    }

    /**
     * Maps a preference value to matching plain and aliased ORDER BY clauses. An unrecognised
     * value leaves both clauses as they were. Each branch breaks ties on later columns; for
     * example, stationPopular sorts most popular first, then favorites first, then by ascending
     * station number.
     */
    private void setSortOrder(String pPrimarySortingOrder) {
        if ("stationNumber".equals(pPrimarySortingOrder)) {
            orderClause = "stationNumber ASC ";
            qualifiedOrderClause = "s.stationNumber ASC ";

        } else if ("stationCallSign".equals(pPrimarySortingOrder)) {
            orderClause =
                    "stationCallSign ASC, "
                            + "stationOrder ASC, "
                            + "stationFavorite DESC, "
                            + "stationNumber ASC ";
            qualifiedOrderClause =
                    "s.stationCallSign ASC, "
                            + "s.stationOrder ASC, "
                            + "s.stationFavorite DESC, "
                            + "s.stationNumber ASC ";

        } else if ("stationPopular".equals(pPrimarySortingOrder)) {
            orderClause =
                    "stationPopular DESC, "
                            + "stationFavorite DESC, "
                            + "stationNumber ASC ";
            qualifiedOrderClause =
                    "s.stationPopular DESC, "
                            + "s.stationFavorite DESC, "
                            + "s.stationNumber ASC ";

        } else if ("stationFavorite".equals(pPrimarySortingOrder)) {
            orderClause =
                    "stationFavorite DESC, "
                            + "stationOrder ASC, "
                            + "stationNumber ASC, "
                            + "stationPopular DESC ";
            qualifiedOrderClause =
                    "s.stationFavorite DESC, "
                            + "s.stationOrder ASC, "
                            + "s.stationNumber ASC, "
                            + "s.stationPopular DESC ";

        } else if ("stationOrder".equals(pPrimarySortingOrder)){
            orderClause =
                    "stationOrder ASC, "
                            + "stationFavorite DESC, "
                            + "stationNumber ASC, "
                            + "stationPopular DESC ";
            qualifiedOrderClause =
                    "s.stationOrder ASC, "
                            + "s.stationFavorite DESC, "
                            + "s.stationNumber ASC, "
                            + "s.stationPopular DESC ";
        }
    }

    /**
     * Builds a Station from the current cursor row by position, so the cursor must use
     * stationColumns or qualifiedStationColumns in their declared order.
     */
    private Station readStation(Cursor cursor) {
        Station station = new Station();
        station.setStationId(cursor.getString(0));
        station.setFilterNumber(cursor.getInt(1));
        station.setStationFullName(cursor.getString(2));
        station.setCallSign(cursor.getString(3));
        station.setStationNumber(cursor.getDouble(4));
        station.setStationIsHD(cursor.getInt(5));
        station.setStationImgDir(cursor.getString(6));
        station.setStationImgName(cursor.getString(7));
        station.setStationPopular(cursor.getInt(8));
        station.setStationSponsored(cursor.getInt(9));
        station.setStationOrder(cursor.getInt(10));
        station.setStationFavorite(cursor.getInt(11));
        station.setStationLastModify(cursor.getLong(12));
        station.setStationActive(cursor.getInt(13));

        return station;
    }

    /**
     * Expects the join queries' layout: the 14 station columns, then v.version at index 14 and
     * v.versionLastModify at index 15.
     */
    private Station readStationWithVersion(Cursor cursor) {
        Station station=readStation(cursor);
        station.setVersion(cursor.getLong(14));
        station.setVersionLastModify(cursor.getLong(15));
        return station;
    }

    /**
     * Deletes trackers whose tvObjectId no longer appears in showreminder, then program reminders
     * that start before the current epoch second. Any exception gives false, and a delete that
     * already ran stays done unless a caller's transaction is rolled back.
     */
    public boolean clearExpiredReminders() {

        try {
            database.delete("showtracker", "tvObjectId not in " +
                    "(select tvObjectId from showreminder)", null);

            String whereClause = "startTimeUTC < ? ";
            String[] whereArgs = {String.valueOf(TimeUtils.getCurrentEpochSeconds())};
            database.delete("programreminder", whereClause, whereArgs);

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Full sync: stations already stored get their descriptive fields and a fresh stamp but keep
     * their order, favorite and active values. New stations are inserted with all fields and a
     * version row of 0. Any station row left with an older stamp is then deleted as no longer in
     * the list.
     */
    public boolean updateStations(List pStations) {
        // One timestamp is shared by every row written in this call, so the stale check below can
        // tell this call's rows from older ones.
        long currentTime = TimeUtils.getCurrentEpochSeconds();
        for (Object pStation : pStations) {
            Station station = (Station) pStation;

            // This runs one query per station, so a large list costs one lookup plus one write per
            // entry.
            if (stationExists(station.getStationId())) {
                ContentValues values = new ContentValues();
                values.put("stationNumber", station.getStationNumber());
                values.put("stationFilterNumber", station.getFilterNumber());
                values.put("stationFullName", station.getStationFullName());
                values.put("stationCallSign", station.getCallSign());
                values.put("stationIsHD", station.getStationIsHD());
                values.put("stationImgDir", station.getStationImgDir());
                values.put("stationImgName", station.getStationImgName());
                values.put("stationPopular", station.getStationPopular());
                values.put("stationLastModify", currentTime);

                updateStation(station.getStationId(), values);
            } else {
                ContentValues values = new ContentValues();
                values.put("stationNumber", station.getStationNumber());
                values.put("stationFilterNumber", station.getFilterNumber());
                values.put("stationFullName", station.getStationFullName());
                values.put("stationCallSign", station.getCallSign());
                values.put("stationIsHD", station.getStationIsHD());
                values.put("stationImgDir", station.getStationImgDir());
                values.put("stationImgName", station.getStationImgName());
                values.put("stationPopular", station.getStationPopular());
                values.put("stationFavorite", station.getStationFavorite());
                values.put("stationOrder", station.getStationOrder());
                values.put("stationActive", station.getStationActive());
                values.put("stationLastModify", currentTime);
                values.put("stationId", station.getStationId());
                insertStation(values);
                insertVersion(station.getStationId(), 0);
            }
        }

        // stations not touched by this update are removed
        long staleTime = currentTime - 10;

        // With currentTime 1000, staleTime is 990: rows written above carry 1000 and stay, while a
        // row stamped 985 by an earlier sync is deleted. Passing an empty list therefore deletes
        // every station stamped more than 10 seconds earlier.
        long recordsDeleted = database.delete("station",
                "stationLastModify < ?",
                new String[]{String.valueOf(staleTime)});
        Log.e("Update Station", "Station deleted: " + String.valueOf(recordsDeleted));

        // Removes version rows whose station was just deleted, so the inner joins in the version
        // queries find nothing for them.
        recordsDeleted = database.delete("version",
                "stationId not in " +
                        "(select stationId from station)", null);

        Log.e("Update Station", "Station Version deleted: " + String.valueOf(recordsDeleted));

        return true;
    }

    /**
     * Updates the other descriptive fields and the stamp of matching stations. Call sign and
     * station number are also not written. Unknown station ids are skipped, and no stale rows are
     * deleted.
     */
    public boolean updateExistingStations(List pStations) {
        // Only refreshes stations already stored; order, favorite and active flags stay as they are

        long currentTime = TimeUtils.getCurrentEpochSeconds();
        for (Object pStation : pStations) {
            Station station = (Station) pStation;

            if (stationExists(station.getStationId())) {
                ContentValues values = new ContentValues();
                values.put("stationFilterNumber", station.getFilterNumber());
                values.put("stationFullName", station.getStationFullName());
                values.put("stationIsHD", station.getStationIsHD());
                values.put("stationImgDir", station.getStationImgDir());
                values.put("stationImgName", station.getStationImgName());
                values.put("stationPopular", station.getStationPopular());
                values.put("stationLastModify", currentTime);

                updateStation(station.getStationId(), values);
            }
        }

        return true;
    }

    // return number of affected rows
    public long updateStation(String id, ContentValues values) {
        // Matches on stationId; an id with no row gives 0.
        return database.update("station", values,
                "stationId = ?", new String[]{id});
    }

    public void beginTransaction() {
        // Non-exclusive, so other connections can still read while the batch runs; pair it with
        // endTransaction, since changes are committed only when setTransactionSuccessful was
        // called first.
        database.beginTransactionNonExclusive();
    }

    /**
     * True when at least one row has this id; moveToFirst returns false on an empty cursor.
     */
    public boolean stationExists(String stationId) {

        String[] columns = {
                "stationId"};
        String[] whereArgs = {stationId};

        Cursor stationCursor = database.query("station", columns,
                "stationId = ?", whereArgs, null, null, null);

        boolean stationFound = stationCursor.moveToFirst();
        stationCursor.close();
        return stationFound;
    }

    /**
     * Empties station, program, version and programreminder in that order. showreminder and
     * showtracker are left in place; deleteOrphanReminders clears reminders whose station is gone.
     * Any exception gives false, and tables already cleared stay cleared unless a caller's
     * transaction rolls back.
     */
    public boolean deleteAll() {

        try {
            // Delete stations
            database.delete("station", null, null);

            // DELETE FROM programs
            database.delete("program", null, null);

            // Delete version
            database.delete("version", null, null);

            // Delete reminders
            database.delete("programreminder", null, null);

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Order matters: reminders for stations no longer in station go first, so the tracker delete
     * also catches trackers that only those reminders referenced.
     */
    public boolean deleteOrphanReminders() {
        try {
            database.delete("showreminder",
                    "stationId not in " +
                            "(select stationId from " +
                            "station)", null);

            database.delete("showtracker",
                    "tvObjectId not in " +
                            "(select tvObjectId from " +
                            "showreminder)", null);
            return true;

        } catch (Exception ex) {

            return false;
        }
    }

    public void close() {
        // Hands the connection back to the shared helper; open has to run again before this object
        // can reach the database.
        dbHelper.release();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Marks the current transaction for commit at endTransaction; calling it outside a transaction
     * throws from SQLiteDatabase.
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * count(*) always returns exactly one row, so reading index 0 after moveToFirst is safe even
     * when no station is active.
     */
    public int countActiveStations() {

        int rowCount = 0;

        Cursor cursor = database.rawQuery("select count(*) from station WHERE stationActive = 1", null);

        cursor.moveToFirst();
        rowCount = cursor.getInt(0);
        cursor.close();
        return rowCount;
    }

    public int countStations() {

        int rowCount = 0;


        Cursor cursor = database.rawQuery("select count(*) from station", null);
        cursor.moveToFirst();
        rowCount = cursor.getInt(0);
        cursor.close();

        return rowCount;
    }

    /**
     * With CONFLICT_IGNORE, a row that breaks a table constraint is skipped instead of throwing,
     * and the call returns -1 instead of a row id.
     */
    public long insertStation(ContentValues station) {
        return database.insertWithOnConflict("station", null, station, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Starts a station at version 0 with versionLastModify 0; if a version row is rejected by a
     * constraint, the existing one is kept unchanged.
     */
    public long insertVersion(String stationId, long version) {
        ContentValues values = new ContentValues();
        values.put("stationId", stationId);
        values.put("version", version);
        values.put("versionLastModify", 0);
        return database.insertWithOnConflict("version", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes the station and its version row; the return value counts only deleted station rows.
     */
    public int deleteStation(String pStationId) {

        int deletedStations = database.delete("station",
                "stationId = ?",
                new String[]{pStationId});

        int deletedVersion = database.delete("version",
                "stationId = ?",
                new String[]{pStationId});

        Log.v("TVS", "deleteStation: " + deletedStations);
        Log.v("TVS", "deleteVersion: " + deletedVersion);
        return deletedStations;
    }

    /**
     * Returns only rows with stationActive = 1, in the current orderClause order; an empty table
     * gives an empty list.
     */
    public List getActiveStations() {

        List<Station> stations = new ArrayList<>();
        String selectedStationColumn = "stationActive = 1";

        Cursor cursor = database.query("station", stationColumns,
                selectedStationColumn, null, null, null, orderClause);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Station station = readStation(cursor);
            stations.add(station);
            cursor.moveToNext();
        }

        cursor.close();
        return stations;
    }

    /**
     * Same as getActiveStations but without the active filter.
     */
    public List getAllStations() {

        List<Station> stations = new ArrayList<>();
        Cursor cursor = database.query("station", stationColumns,
                null, null, null, null, orderClause);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Station station = readStation(cursor);
            stations.add(station);
            cursor.moveToNext();
        }

        cursor.close();
        return stations;
    }

    /**
     * The inner join leaves out active stations that have no version row. The aliased order clause
     * is used because the query names tables as s and v.
     */
    public List getActiveStationsWithVersion() {

        List<Station> stations = new ArrayList<>();
        String sql = "SELECT " +
                qualifiedStationColumns + ", " +
                "v.version, " +
                "v.versionLastModify" +
                " FROM station s " +
                "INNER JOIN version v " +
                " ON s.stationId = v.stationId" +
                " WHERE s.stationActive = 1 " +
                " ORDER BY " + qualifiedOrderClause;

        // The SQL is built only from this object's fields, so no arguments are bound.
        Cursor cursor = database.rawQuery(sql, new String[]{});
        Log.v("StationDAO", sql);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Station station = readStationWithVersion(cursor);
            stations.add(station);
            cursor.moveToNext();
        }

        cursor.close();
        return stations;

    }

    /**
     * Sorts descending and limits to one row, giving the newest startTimeUTC for the station, or 0
     * when it has no programs.
     */
    public long getLatestProgramStart(String stationId) {
        long latestStart = 0;

        String[] whereArgs = {stationId};
        String[] cols = {"startTimeUTC"};

        Cursor cursor = database.query("program", cols,
                "stationId = ?", whereArgs, null, null, "startTimeUTC DESC", "1");
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            latestStart = cursor.getLong(0);
        }

        cursor.close();
        return latestStart;
    }

    /**
     * When the id is not found, this returns a new, empty Station rather than null, so callers
     * cannot test for absence with a null check.
     */
    public Station getStation(String stationId) {
        Station station=new Station();
        String selectedStation = "stationId = ?";

        Cursor cursor = database.query("station", stationColumns,
                selectedStation, new String[]{stationId}, null, null, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            station = readStation(cursor);
         }
        cursor.close();
        return station;
    }

    /**
     * Returns null when the station is missing or has no version row, unlike getStation.
     */
    public Station getStationWithVersion(String stationId) {
        Station station=null;
        String sql = "SELECT " +
                qualifiedStationColumns + ", " +
                "v.version, " +
                "v.versionLastModify" +
                " FROM station s " +
                "INNER JOIN version v " +
                " ON s.stationId = v.stationId" +
                " WHERE s.stationId = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{stationId});
        Log.v("StationDAO", sql);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            station=readStationWithVersion(cursor);
        }
        cursor.close();
        return station;
    }

    /**
     * Returns 0 both when no version row exists and when the stored value is 0, so the two cases
     * look the same.
     */
    public long getVersionLastModify(String stationId) {

        long versionLastModify = 0;
        String[] whereArgs = {stationId};
        String[] cols = {"versionLastModify"};

        Cursor cursor = database.query("version", cols,
                "stationId = ?", whereArgs, null, null, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            versionLastModify = cursor.getLong(0);
        }

        cursor.close();
        return versionLastModify;
    }

    /**
     * Inserts every station with a version row of 0. stationFavorite is not written, so new rows
     * take the table's default for it. Existing ids are handled by the conflict rule in
     * insertStation.
     */
    public boolean insertStations(List pStations) {

        long currentTime = TimeUtils.getCurrentEpochSeconds();
      for (Object pStation : pStations) {
            Station station = (Station) pStation;
            ContentValues values = new ContentValues();
            values.put("stationNumber", station.getStationNumber());
            values.put("stationFilterNumber", station.getFilterNumber());
            values.put("stationFullName", station.getStationFullName());
            values.put("stationCallSign", station.getCallSign());
            values.put("stationIsHD", station.getStationIsHD());
            values.put("stationImgDir", station.getStationImgDir());
            values.put("stationImgName", station.getStationImgName());
            values.put("stationPopular", station.getStationPopular());
            values.put("stationOrder", station.getStationOrder());
            values.put("stationActive", station.getStationActive());
            values.put("stationLastModify", currentTime);
            values.put("stationId", station.getStationId());
            insertStation(values);
            insertVersion(station.getStationId(), 0);
        }
        return true;
    }

    /**
     * Same as insertStations but also writes stationFavorite from each Station.
     */
    public boolean insertStationsWithFavorite(List pStations) {

        long currentTime = TimeUtils.getCurrentEpochSeconds();
        for (Object pStation : pStations) {
            Station station = (Station) pStation;
            ContentValues values = new ContentValues();
            values.put("stationNumber", station.getStationNumber());
            values.put("stationFilterNumber", station.getFilterNumber());
            values.put("stationFullName", station.getStationFullName());
            values.put("stationCallSign", station.getCallSign());
            values.put("stationIsHD", station.getStationIsHD());
            values.put("stationImgDir", station.getStationImgDir());
            values.put("stationImgName", station.getStationImgName());
            values.put("stationPopular", station.getStationPopular());
            values.put("stationOrder", station.getStationOrder());
            values.put("stationFavorite", station.getStationFavorite());
            values.put("stationActive", station.getStationActive());
            values.put("stationLastModify", currentTime);
            values.put("stationId", station.getStationId());
            insertStation(values);
            insertVersion(station.getStationId(), 0);
        }
        return true;
    }

    /**
     * Inserts with stationOrder forced to 1 whatever the Station holds. Other stations' order
     * values are not shifted, so several rows may share order 1. Always returns true, even if the
     * insert was ignored.
     */
    public boolean insertStationAtTop(Station station) {
        ContentValues values = new ContentValues();
        values.put("stationNumber", station.getStationNumber());
        values.put("stationFilterNumber", station.getFilterNumber());
        values.put("stationFullName", station.getStationFullName());
        values.put("stationCallSign", station.getCallSign());
        values.put("stationIsHD", station.getStationIsHD());
        values.put("stationImgDir", station.getStationImgDir());
        values.put("stationImgName", station.getStationImgName());
        values.put("stationPopular", station.getStationPopular());
        values.put("stationOrder", 1); // line atas
        values.put("stationActive", station.getStationActive());
        values.put("stationLastModify", TimeUtils.getCurrentEpochSeconds());
        values.put("stationId", station.getStationId());
        insertStation(values);
        insertVersion(station.getStationId(), 0);
        return true;
    }



    public void open() {
        // Must run before any other method that uses database, and again after close before this
        // object is reused.
        database = dbHelper.acquireDatabase();
    }



}
