/*
 * ACTIVE maps a station id to its running task under its own lock. start reuses that task or
 * creates one, and runSync blocks on the task's latch until doInBackground has removed the entry
 * and counted down. Fetch errors go to StationListingsActivity as a no-data message. After
 * execution they also bring a retry, which goes through start, so it joins a sync already running.
 */
package app.data2;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.network.Json;
import app.schedule.BackgroundTask;
import app.schedule.TimeUtils;

import com.solnelix.constants.ServiceURL;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationListingsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches one station's programs for the coming days from the listings service and replaces the
 * stored ones. One task runs per station: the day pages of a station that ask at the same time
 * share it and all get its result.
 */
public class ProgramSyncTask extends BackgroundTask {

    /**
     * An entry exists only while its task runs; doInBackground removes it in its finally block.
     */
    private static final Map<String, ProgramSyncTask> ACTIVE = new HashMap<>();

    private final FragmentActivity activity;
    private final String stationId;
    private final Map<String, String> params;
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Starts at 2, so a sync that throws still leaves waiters with the server-error status.
     */
    private volatile int status = 2;

    private ProgramSyncTask(FragmentActivity activity, String stationId, Map<String, String> params) {
        this.activity = activity;
        this.stationId = stationId;
        this.params = params;
    }

    /**
     * Blocking: call it off the main thread. params: currentTime and numberNextDays, the window.
     *
     * @return 0 stored, 1 no network, 2 server error, 4 the service has no such station
     */
    public static int runSync(FragmentActivity activity, String stationId, Map<String, String> params) {
        // The cast holds because getResult returns the int status field.
        return (Integer) start(activity, stationId, params).getResult();
    }

    /** The sync running for the station, or null. */
    public static BackgroundTask getActiveInstance(FragmentActivity activity, String stationId) {
        synchronized (ACTIVE) {
            return ACTIVE.get(stationId);
        }
    }

    private static ProgramSyncTask start(FragmentActivity activity, String stationId, Map<String, String> params) {
        synchronized (ACTIVE) {
            // A second request for the same station gets the running task. Its params stay, and
            // the newer params are ignored.
            ProgramSyncTask task = ACTIVE.get(stationId);
            if (task == null) {
                task = new ProgramSyncTask(activity, stationId, params);
                ACTIVE.put(stationId, task);
                task.execute();
            }
            return task;
        }
    }

    /** Waits until this task has ended, also when it ended before the call. */
    @Override
    public Object getResult() {
        try {
            finished.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the status is returned at once. That can still
            // be the initial 2 if the task has not ended.
            Thread.currentThread().interrupt();
        }
        return status;
    }

    @Override
    protected Object doInBackground(Object... args) {
        try {
            status = sync();
        } finally {
            synchronized (ACTIVE) {
                // The entry is removed before the latch opens. A woken caller that calls start
                // again therefore gets a new task, not the finished one.
                ACTIVE.remove(stationId);
            }
            finished.countDown();
        }
        return status;
    }

    private int sync() {
        Context context = activity.getApplicationContext();
        Map<String, String> request = new HashMap<>(params);
        // Unlike the full sync, the station id is sent as the value under its CH key instead of a
        // version.
        request.put("CH" + stationId, stationId);
        request.put("token", TimeUtils.encryptWithPublicKey("" + TimeUtils.getCurrentEpochSeconds(), context));
        List<Map<String, Object>> answered;
        try {
            answered = Json.list(Json.post(context, ServiceURL.LISTING_SERVICE_URL, request), "stations");
        } catch (Json.FetchException e) {
            // Read by the day pages when they show no programs.
            if (activity instanceof StationListingsActivity) {
                ((StationListingsActivity) activity).setNoData(
                        context.getString(e.status == 1 ? R.string.conn_error_title : R.string.server_error_title),
                        context.getString(e.status == 1 ? R.string.conn_error_details : R.string.server_error_details));
            }
            return e.status;
        }
        if (answered.isEmpty()) {
            // An empty answer means the service has no such station; nothing is stored.
            return 4;
        }
        ReminderDao dao = new ReminderDao(context);
        dao.openDatabase();
        try {
            // Only the first answered station is stored, since the request names one station.
            ListingSyncTask.storeStation(dao, answered.get(0));
        } finally {
            dao.closeDatabase();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only fetch failures, status 1 or 2, offer a retry. Status 4 and success show nothing
        // here.
        if ((status == 1 || status == 2) && activity instanceof StationListingsActivity && !activity.isFinishing()) {
            ((StationListingsActivity) activity).showError(status, () -> {
                // The retry goes through start and does not wait, so the UI thread never blocks on
                // the latch.
                start(activity, stationId, params);
                return 0;
            });
        }
    }
}
