/*
 * The static running and pending fields keep syncs in order: runSync either starts a task or parks
 * it as pending, and onPostExecute starts the pending one. doInBackground reads the active
 * stations and their versions, posts them with the headend id and a time token to the listings
 * service, stores each answered station in its own transaction, and deletes ended programs. It
 * then records how far ahead the guide is filled. Progress and the outcome go to MainActivity when
 * that is the context.
 */
package app.data2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.network.Json;
import app.network.Parsers;
import app.schedule.BackgroundTask;
import app.schedule.TimeUtils;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Program;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.CustomLineupSettingsActivity;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationSettingsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The guide sync: fetches the listings of the active stations from the listings service and stores
 * them. One sync runs at a time; a request made meanwhile runs when it ends (the latest one wins).
 * The caller, when it is MainActivity, shows the progress, reloads the guide at the end and offers
 * a retry when the sync failed.
 */
public class ListingSyncTask extends BackgroundTask {

    /**
     * The task now executing, or null. Both fields change only under the class lock.
     */
    private static ListingSyncTask running;
    private static ListingSyncTask pending;

    private final Context context;
    private final Map<String, String> params;

    private ListingSyncTask(Context context, Map<String, String> params) {
        this.context = context;
        this.params = params;
    }

    /**
     * params: numberNextDays, numberNextHours (the window from now; 24 hours when both are 0 or
     * less), forceUpdate. A null context (a detached fragment) starts nothing.
     */
    public static synchronized void runSync(Context context, Map<String, String> params) {
        if (context == null) {
            return;
        }
        ListingSyncTask task = new ListingSyncTask(context, params);
        if (running != null) {
            // Replaces any earlier pending request, so only the latest parameters run once the
            // current sync ends.
            pending = task;
        } else {
            running = task;
            task.execute();
        }
    }

    public static synchronized boolean isAnyRunning() {
        return running != null;
    }

    /** Stores one station object of a LISTING answer: its programs from minDate on, and its version. */
    static void storeStation(ReminderDao dao, Map<String, Object> station) {
        // Programs from minDate on are deleted, the new ones inserted and the version updated, all
        // in one transaction. If anything throws before setTransactionSuccessful, endTransaction
        // still runs, but without that mark.
        String stationId = Json.str(station, "stationId");
        dao.beginTransaction();
        try {
            dao.deleteProgramsFromStation(stationId, Json.lng(station, "minDate"));
            for (Map<String, Object> listing : Json.list(station, "listings")) {
                Program p = Parsers.program(listing);
                ContentValues values = new ContentValues();
                values.put("programId", p.getProgramId());
                values.put("programTitle", p.getProgramTitle());
                values.put("programSubtitle", p.getProgramSubtitle());
                values.put("programAiringType", p.getProgramAiringType());
                values.put("programCategory", p.getProgramCategory());
                values.put("programRating", p.getProgramRating());
                values.put("startTimeUTC", p.getStartTime());
                values.put("endTimeUTC", p.getEndTime());
                values.put("seasonNumber", p.getSeason());
                values.put("episodeNumber", p.getEpisode());
                values.put("tvObjectId", p.getTvObjectId());
                values.put("stationId", stationId);
                values.put("parentProgramId", p.getParentProgramId());
                values.put("programAutoId", p.getProgramAutoId());
                dao.insertProgram(values);
            }
            // The version is written in the same transaction as the programs, so it never moves
            // ahead of stored data.
            dao.updateVersion(stationId, Json.lng(station, "version"));
            dao.setTransactionSuccessful();
        } finally {
            dao.endTransaction();
        }
    }

    private static long number(Map<String, String> params, String key) {
        try {
            // A missing, null or non-numeric value makes parseLong throw, and the catch turns it
            // into 0.
            return Long.parseLong(params.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Status: 0 stored, 1 no network, 2 server error, 3 no active station. */
    @Override
    protected Object doInBackground(Object... args) {
        // The application context is used for the database and preferences, so the background work
        // does not depend on the activity.
        Context appContext = context.getApplicationContext();
        long now = TimeUtils.getCurrentEpochSeconds();
        StationDao stationDao = new StationDao(appContext, true);
        stationDao.open();
        List<Station> stations = stationDao.getActiveStationsWithVersion();
        stationDao.close();
        // With no active station there is nothing to ask for, so this returns before any network
        // call.
        if (stations.isEmpty()) {
            return 3;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean custom = prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        // Copied so that the extra keys do not go into the caller's map, which is reused for
        // retries.
        Map<String, String> request = new HashMap<>(params);
        request.put("headendId", prefs.getString(custom ? "UTILS_CUSTOM_HEADEND_ID" : "UTILS_HEADEND_ID", ""));
        for (Station station : stations) {
            // One key per station, for example station 42 at version 7 sends CH42=7.
            request.put("CH" + station.getStationId(), String.valueOf(station.getVersion()));
        }
        request.put("currentTime", String.valueOf(now));
        request.put("token", TimeUtils.encryptWithPublicKey("" + now, appContext));
        Map<String, Object> answer;
        try {
            answer = Json.post(appContext, ServiceURL.LISTING_SERVICE_URL, request);
        } catch (Json.FetchException e) {
            // A fetch failure becomes the result as is, the no-network or server-error status.
            return e.status;
        }
        List<Map<String, Object>> answered = Json.list(answer, "stations");
        ReminderDao dao = new ReminderDao(appContext);
        dao.openDatabase();
        try {
            for (int i = 0; i < answered.size(); i++) {
                storeStation(dao, answered.get(i));
                // Percent done by integer division: four stations give 25, 50, 75 and 100. An
                // empty answer skips the loop, so there is no division by zero.
                publishProgress((i + 1) * 100 / answered.size());
            }
            dao.deleteEndedPrograms(now);
        } finally {
            dao.closeDatabase();
        }
        // The window the service answered for; the guide syncs again for a time slot past it.
        long span = 86400 * Math.max(0, number(params, "numberNextDays")) + 3600 * number(params, "numberNextHours");
        SharedPreferences.Editor edit = prefs.edit().putLong(custom ? "UTILS_CUSTOM_MAX_UPDATED_TIME"
                : "UTILS_MAX_UPDATED_TIME", now + (span > 0 ? span : 86400));
        // A provider lineup newer than the stored one is checked by the launcher at the next start.
        String check = custom ? "STARTUP_CUSTOM_CHECK_LINEUP_" : "STARTUP_CHECK_LINEUP_";
        // The flag is set only when the answered lineup version is greater than the stored one; a
        // missing stored value counts as 0.
        if (Json.lng(answer, "lineupVersion") > prefs.getInt(check + "VERSION", 0)) {
            edit.putBoolean(check + "ACTION", true);
        }
        // All the preference changes are applied in one batch, and only after a successful store.
        edit.apply();
        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Progress is shown only when the caller is MainActivity; other contexts ignore it.
        if (context instanceof MainActivity) {
            ((MainActivity) context).showLoadingProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        ListingSyncTask next;
        // The hand-off runs under the class lock, so running is either the next task or null, and
        // isAnyRunning stays true while a queued sync is about to start.
        synchronized (ListingSyncTask.class) {
            next = pending;
            pending = null;
            running = next;
        }
        // The next task starts before the UI checks, so a closing activity does not stop the
        // queue.
        if (next != null) {
            next.execute();
        }
        if (!(context instanceof MainActivity) || ((MainActivity) context).isFinishing()) {
            return;
        }
        final MainActivity main = (MainActivity) context;
        // Every return path of doInBackground gives an int status, so this cast holds.
        int status = (Integer) result;
        if (status == 0) {
            main.showNoDataMessage("TBD");
        } else if (status == 3) {
            // No active station: the snackbar opens the station settings for the current lineup
            // mode.
            main.showRetrySnackbar(3, () -> {
                boolean custom = main.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                        .getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
                main.launchStationSettings(new Intent(main,
                        custom ? CustomLineupSettingsActivity.class : StationSettingsActivity.class));
                return null;
            });
        } else {
            main.showNoDataMessage(main.getString(R.string.msg_no_data));
            // Any other failure offers a retry with the same params. It goes through runSync, so
            // it is queued if another sync is running.
            main.showRetrySnackbar(2, () -> {
                runSync(main, params);
                return null;
            });
        }
        // Runs for every outcome that reaches this point.
        main.refreshGuideTime();
    }
}
