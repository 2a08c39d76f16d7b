/*
 * Compares the headend lineup from the listings service with the stations stored locally, and
 * saves the lineup the user has reviewed. updateLineup runs a BackgroundTask that fetches and
 * parses the lineup, reads the stored stations and works out added and removed ones by station id.
 * Back on the main thread, the lists, headend and version are kept only if that load is still the
 * newest. saveStations writes a list and records the kept version in preferences, and addStations
 * inserts stations. Each call returns its own LiveData for its single result.
 */
package app.guide;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.StationDao;
import app.network.Json;
import app.network.Parsers;
import app.schedule.BackgroundTask;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Headend;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stored (active) lineup against the service's: fetches the headend's lineup, tells which
 * stations it adds and which stored ones it no longer has, and saves the reviewed lineup. Status:
 * 1 no network, 2 server error (also when the service has no channels for the headend).
 */
public class LineupViewModel extends AndroidViewModel {
    /**
     * Replaced by every updateLineup, so getStations and getChannelStubs always return the newest
     * load's LiveData.
     */
    private MutableLiveData<List<Station>> stations = new MutableLiveData<>();
    /**
     * Final and shared by all loads, unlike stations.
     */
    private final MutableLiveData<Integer> status = new MutableLiveData<>();
    /**
     * Replaced as a whole by the newest load; this class never changes the list in place.
     */
    private List<Station> addedStations = new ArrayList<>();
    private List<Station> removedStations = new ArrayList<>();
    private Headend headend;
    private int lineupVersion;
    private LifecycleOwner owner;

    public LineupViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Fetches the headend's lineup. The value is the new full lineup; getAddedStations() and
     * getRemovedStations() then hold the stations added and removed, all checked (active).
     */
    public LiveData<List<Station>> updateLineup(String headendId, String deviceFlag) {
        // A new LiveData per call, so each caller observes only its own load while stations points
        // at the newest.
        final MutableLiveData<List<Station>> target = new MutableLiveData<>();
        stations = target;
        // An earlier load's error is cleared, so an observer added for this load does not get it.
        status.setValue(0);
        final Map<String, String> params = new HashMap<>();
        params.put("headendId", headendId);
        params.put("deviceFlag", deviceFlag);
        new BackgroundTask() {
            // Filled on the worker thread and copied to the fields only in onPostExecute.
            final List<Station> added = new ArrayList<>();
            final List<Station> removed = new ArrayList<>();
            Headend answerHeadend;
            int version;

            @Override
            protected Object doInBackground(Object... args) {
                Map<String, Object> answer;
                try {
                    answer = Json.post(getApplication(), ServiceURL.STATION_SERVICE_URL, params);
                } catch (Json.FetchException e) {
                    return e.status;
                }
                List<Station> lineup = new ArrayList<>();
                for (Map<String, Object> s : Json.list(answer, "stations")) {
                    lineup.add(Parsers.station(s));
                }
                // An empty lineup is returned as 2, so it is reported like a server error rather
                // than as nothing found.
                if (lineup.isEmpty()) {
                    return 2;
                }
                // Only the answer's headendId, deviceFlag and name come from the service; the
                // other arguments are fixed at "" and 0.
                answerHeadend = new Headend(Json.str(answer, "headendId"), Json.str(answer, "deviceFlag"), "",
                        Json.str(answer, "name"), 0, "");
                version = (int) Json.num(answer, "version");

                // Read only after the fetch succeeded and had stations, so a failed fetch never
                // opens the database.
                StationDao stationDao = new StationDao(getApplication(), true);
                stationDao.open();
                List<Station> stored = stationDao.getAllStations();
                stationDao.close();

                // Id sets make each membership test cheap. For example, stored A, B and a lineup
                // of B, C give added C and removed A.
                Set<String> storedIds = new HashSet<>();
                for (Station s : stored) {
                    storedIds.add(s.getStationId());
                }
                Set<String> lineupIds = new HashSet<>();
                for (Station s : lineup) {
                    lineupIds.add(s.getStationId());
                    if (!storedIds.contains(s.getStationId())) {
                        added.add(s);
                    }
                }
                for (Station s : stored) {
                    if (!lineupIds.contains(s.getStationId())) {
                        // The stored object itself is flagged active before it joins the removed
                        // list.
                        s.setStationActive(1);
                        removed.add(s);
                    }
                }
                return lineup;
            }

            @Override
            protected void onPostExecute(Object result) {
                // An error sets only the status; this load's LiveData, already in stations, never
                // gets a value.
                if (result instanceof Integer) {
                    status.setValue((Integer) result);
                    return;
                }
                // A load overtaken by a newer updateLineup still delivers its list to its own
                // LiveData, but keeps the newer load's added, removed, headend and version.
                if (target == stations) {
                    addedStations = added;
                    removedStations = removed;
                    headend = answerHeadend;
                    lineupVersion = version;
                }
                target.setValue((List<Station>) result);
            }
        }.execute();
        return target;
    }

    public LiveData<List<Station>> loadLineup(String headendId, String deviceFlag) {
        // Every call fetches again and replaces stations.
        return updateLineup(headendId, deviceFlag);
    }

    public LiveData<List<Station>> getStations() {
        return stations;
    }

    public LiveData<List<Station>> getChannelStubs() {
        return stations;
    }

    public LiveData<Integer> getStatus() {
        return status;
    }

    public LiveData<Integer> getErrorCode() {
        return status;
    }

    /** So that one load starts one review. */
    public void removeStationsObserver(LifecycleOwner owner) {
        // Only the current stations LiveData loses its observers; those on earlier loads' LiveData
        // stay.
        stations.removeObservers(owner);
    }

    public void setOwner(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** The stations the service's lineup adds. */
    public List<Station> getAddedStations() {
        return addedStations;
    }

    /** The stored stations the service's lineup no longer has. */
    public List<Station> getRemovedStations() {
        return removedStations;
    }

    public Headend getHeadend() {
        return headend;
    }

    public int getLineupVersion() {
        return lineupVersion;
    }

    /**
     * Makes the stored lineup the given one: stored stations are refreshed (keeping their order,
     * favourite and active flags), new ones added, the others deleted with their reminders. The
     * value, 0 (or 3 when the write failed), tells that it is done.
     */
    public LiveData<Integer> saveStations(final List stationList) {
        final MutableLiveData<Integer> done = new MutableLiveData<>();
        // Read on the calling thread when the save starts, so the version saved is the one loaded
        // before the call.
        final int version = lineupVersion;
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... args) {
                StationDao stationDao = new StationDao(getApplication(), true);
                stationDao.open();
                // One transaction, so the station update and the reminder cleanup land together,
                // or neither does on an exception.
                stationDao.beginTransaction();
                try {
                    stationDao.updateStations(stationList);
                    stationDao.deleteOrphanReminders();
                    stationDao.setTransactionSuccessful();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The finally block still ends the transaction, without it being marked
                    // successful, and closes the DAO. The preferences are not written.
                    return 3;
                } finally {
                    stationDao.endTransaction();
                    stationDao.close();
                }
                // Reached only after the commit: stores the version, sets the startup check flag
                // to false and resets UTILS_MAX_UPDATED_TIME to 0.
                getApplication().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
                        .putInt("STARTUP_CHECK_LINEUP_VERSION", version)
                        .putBoolean("STARTUP_CHECK_LINEUP_ACTION", false)
                        .putLong("UTILS_MAX_UPDATED_TIME", 0)
                        .apply();
                return 0;
            }

            @Override
            protected void onPostExecute(Object result) {
                done.setValue((Integer) result);
            }
        }.execute();
        return done;
    }

    /**
     * Adds the stations to the lineup now active (opened after any switch of lineup mode). The
     * value is the number of stations given, so 0 tells that nothing was selected.
     */
    public LiveData<Integer> addStations(final List<Station> stationList) {
        final MutableLiveData<Integer> added = new MutableLiveData<>();
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... args) {
                StationDao stationDao = new StationDao(getApplication(), true);
                stationDao.open();
                // The insert runs in one transaction, committed only if insertStations returns.
                stationDao.beginTransaction();
                try {
                    stationDao.insertStations(stationList);
                    stationDao.setTransactionSuccessful();
                } finally {
                    stationDao.endTransaction();
                    stationDao.close();
                }
                // The count is the size of the list given, not rows written: 5 stations give 5.
                return stationList.size();
            }

            @Override
            protected void onPostExecute(Object result) {
                added.setValue((Integer) result);
            }
        }.execute();
        return added;
    }
}
