/*
 * Runs a station refresh in a BackgroundTask. It reads the stored stations, posts their ids to the
 * update service, writes the fresh details back in one transaction, and stamps the check time in
 * preferences. Each refresh gets a new LiveData that also becomes the one getResult,
 * getUpdateResult and detachObserver use, so observers of an earlier refresh do not see later
 * results.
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
import app.schedule.TimeUtils;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Refreshes the channel information of the custom lineup's stored stations from the listings
 * service, keeping their order, favourite and active flags. Result: 0 done, 1 no network, 2 server
 * error.
 */
public class StationUpdateViewModel extends AndroidViewModel {
    /**
     * Replaced on every refresh, and it holds no value until that refresh finishes.
     */
    private MutableLiveData<Integer> result = new MutableLiveData<>();

    public StationUpdateViewModel(@NonNull Application application) {
        super(application);
    }

    /** The start-up check, run when the last refresh is 30 days old. */
    public LiveData<Integer> checkForUpdates() {
        return refresh();
    }

    /** Starts a refresh; its result replaces the one getResult() gives. */
    public LiveData<Integer> refresh() {
        final MutableLiveData<Integer> target = new MutableLiveData<>();
        result = target;
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... args) {
                StationDao stationDao = new StationDao(getApplication(), true);
                stationDao.open();
                List<Station> stored = stationDao.getAllStations();
                stationDao.close();

                // With no stored stations nothing is fetched, but the check time is still written
                // and the result is 0.
                if (!stored.isEmpty()) {
                    StringBuilder ids = new StringBuilder();
                    for (Station s : stored) {
                        // Joins the ids with commas, e.g. stations A and B give "A,B".
                        ids.append(ids.length() == 0 ? "" : ",").append(s.getStationId());
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("stationIds", ids.toString());
                    List<Station> fresh = new ArrayList<>();
                    try {
                        Map<String, Object> answer = Json.post(getApplication(), ServiceURL.CUSTOM_UPDATE_STATION_SERVICE_URL, params);
                        for (Map<String, Object> s : Json.list(answer, "stations")) {
                            fresh.add(Parsers.station(s));
                        }
                    } catch (Json.FetchException e) {
                        // A fetch failure returns its status before any write, so the stored check
                        // time and lineup-action flag are left unchanged.
                        return e.status;
                    }
                    stationDao = new StationDao(getApplication(), true);
                    stationDao.open();
                    // The transaction makes the updates land together; if updateExistingStations
                    // throws, endTransaction without setTransactionSuccessful rolls them back.
                    stationDao.beginTransaction();
                    try {
                        stationDao.updateExistingStations(fresh);
                        stationDao.setTransactionSuccessful();
                    } finally {
                        stationDao.endTransaction();
                        stationDao.close();
                    }
                }
                // Reached only after a successful update or with an empty lineup; the same edit
                // also clears the lineup-action flag.
                getApplication().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
                        .putLong("STARTUP_CUSTOM_CHECK_UPDATE", TimeUtils.getCurrentEpochSeconds())
                        .putBoolean("STARTUP_CUSTOM_CHECK_LINEUP_ACTION", false)
                        .apply();
                return 0;
            }

            @Override
            protected void onPostExecute(Object value) {
                // doInBackground always returns an int status, boxed, so the cast holds on every
                // path.
                target.setValue((Integer) value);
            }
        }.execute();
        return target;
    }

    /** The result of the last refresh, to observe again after the activity is recreated. */
    public LiveData<Integer> getResult() {
        return result;
    }

    public LiveData<Integer> getUpdateResult() {
        return result;
    }

    /**
     * Affects only the current result LiveData, the one from the latest refresh.
     */
    public void detachObserver(LifecycleOwner owner) {
        result.removeObservers(owner);
    }
}
