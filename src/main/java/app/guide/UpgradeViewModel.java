/*
 * Performs the lineup upgrade in a BackgroundTask. It sends the headend id and every stored
 * station id to the upgrade service, rewrites each legacy station id to the new one in the
 * database, and then stores the new headend id and device flag. The database work runs in a single
 * transaction on the ReminderDatabaseManager's connection. Each call makes a fresh result
 * LiveData, which getResult then returns.
 */
package app.guide;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;
import app.network.Json;
import app.network.Parsers;
import app.schedule.BackgroundTask;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-off move of the active lineup from legacy ids (set for it by BootBroadcastReceiver after an
 * app update) to the service's current ones: the headend id, and each stored station id in every
 * table that holds it. Result: 0 done (the upgrade flag is then cleared), 1 no network, 2 server
 * error.
 */
public class UpgradeViewModel extends AndroidViewModel {
    /**
     * Tables whose rows refer to a station by stationId; they get only the id rewritten.
     */
    private static final String[] REFERRING_TABLES = {"version", "program", "programreminder", "showreminder"};
    private LiveData<Integer> upgrade = new MutableLiveData<>();

    public UpgradeViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Integer> upgradeLineup(final String headendId) {
        final MutableLiveData<Integer> result = new MutableLiveData<>();
        upgrade = result;
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... args) {
                Context context = getApplication();
                StationDao stationDao = new StationDao(context, true);
                stationDao.open();
                List<Station> stored = stationDao.getAllStations();
                stationDao.close();

                StringBuilder ids = new StringBuilder();
                for (Station s : stored) {
                    ids.append(ids.length() == 0 ? "" : ",").append(s.getStationId());
                }
                Map<String, String> params = new HashMap<>();
                params.put("headendId", headendId);
                params.put("stationIds", ids.toString());
                Map<String, Object> answer;
                try {
                    answer = Json.post(context, ServiceURL.V2UPGRADE_SERVICE_URL, params);
                } catch (Json.FetchException e) {
                    // Nothing has been written yet when the request fails, so the lineup and the
                    // upgrade flag stay as they were.
                    return e.status;
                }

                // The manager is initialized before getInstance, and acquireDatabase is paired
                // with release in the finally block.
                ReminderDatabaseManager.initialize(context);
                ReminderDatabaseManager manager = ReminderDatabaseManager.getInstance();
                SQLiteDatabase database = manager.acquireDatabase();
                database.beginTransaction();
                try {
                    for (Map<String, Object> s : Json.list(answer, "stations")) {
                        Station station = Parsers.station(s);
                        // The selection argument that matches rows still holding this station's
                        // legacy id.
                        String[] legacyId = {Json.str(s, "legacyStationId")};
                        ContentValues values = new ContentValues();
                        values.put("stationId", station.getStationId());
                        for (String table : REFERRING_TABLES) {
                            // CONFLICT_IGNORE skips a row whose new id would break a constraint,
                            // instead of failing the whole transaction.
                            database.updateWithOnConflict(table, values, "stationId = ?", legacyId, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                        // The name and image fields are added only after the referring tables are
                        // updated, because values is reused: those tables get stationId alone,
                        // while the station table gets all five.
                        values.put("stationFullName", station.getStationFullName());
                        values.put("stationCallSign", station.getCallSign());
                        values.put("stationImgDir", station.getStationImgDir());
                        values.put("stationImgName", station.getStationImgName());
                        database.updateWithOnConflict("station", values, "stationId = ?", legacyId, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    // Without this call, an exception in the loop makes endTransaction roll back
                    // every rewrite.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    manager.release();
                }

                SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                // The keys written depend on the lineup kind: e.g. a custom lineup writes
                // UTILS_CUSTOM_HEADEND_ID and STARTUP_CUSTOM_CHECK_V2_UPGRADE_ACTION, any other
                // writes UTILS_HEADEND_ID.
                String prefix = prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false) ? "CUSTOM_" : "";
                prefs.edit()
                        .putString("UTILS_" + prefix + "HEADEND_ID", Json.str(answer, "headendId"))
                        .putString("UTILS_" + prefix + "DEVICE_FLAG", Json.str(answer, "deviceFlag"))
                        .putBoolean("STARTUP_" + prefix + "CHECK_V2_UPGRADE_ACTION", false)
                        .apply();
                // Reached only once both the database and the preferences are written.
                return 0;
            }

            @Override
            protected void onPostExecute(Object value) {
                result.setValue((Integer) value);
            }
        }.execute();
        return result;
    }

    /** The result of the last upgrade, to observe again after the activity is recreated. */
    public LiveData<Integer> getResult() {
        return upgrade;
    }
}
