/*
 * Fetches one headend's station lineup from the listings service with a BackgroundTask and keeps
 * it, with its station count and version, for the setup screens. loadLineup fetches only while the
 * LiveData holds nothing, while refreshLineup always fetches. clear swaps in fresh LiveData
 * objects, so a later screen sees none of the earlier results. Each task captures the LiveData
 * objects that are current when it starts and delivers there. A task finishing after clear
 * therefore reaches only the old observers.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.Json;
import app.network.Parsers;
import app.schedule.BackgroundTask;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lineup of one headend (provider) for the setup screens, fetched from the listings service.
 * Status: 4 when the headend has no channels, 1 no network, 2 server error.
 */
public class HeadendLineupViewModel extends AndroidViewModel {
    /**
     * Not final: clear replaces it, so observers must take the object returned after the clear.
     */
    private MutableLiveData<List<Station>> stations = new MutableLiveData<>();
    private MutableLiveData<Integer> status = new MutableLiveData<>();
    private int totalStations;
    private int lineupVersion;

    public HeadendLineupViewModel(@NonNull Application application) {
        super(application);
    }

    /** Drops the loaded lineup and status, so a new fragment starts empty. */
    public void clear() {
        stations = new MutableLiveData<>();
        status = new MutableLiveData<>();
        totalStations = 0;
        lineupVersion = 0;
    }

    public LiveData<Integer> getStatus() {
        return status;
    }

    /** The lineup, fetched on the first call after clear(). */
    public LiveData<List<Station>> loadLineup(String headendId, String deviceFlag) {
        // Still null after an error or an empty answer, since those set only the status, so the
        // next call fetches again.
        if (stations.getValue() == null) {
            refreshLineup(headendId, deviceFlag);
        }
        return stations;
    }

    public void refreshLineup(String headendId, String deviceFlag) {
        // Captured so the result goes to the LiveData of the screen that asked, even if clear runs
        // before the task ends.
        final MutableLiveData<List<Station>> target = stations;
        final MutableLiveData<Integer> targetStatus = status;
        final Map<String, String> params = new HashMap<>();
        params.put("headendId", headendId);
        params.put("deviceFlag", deviceFlag);
        new BackgroundTask() {
            // Written on the worker thread and read in onPostExecute on the main thread.
            int total;
            int version;

            @Override
            protected Object doInBackground(Object... args) {
                try {
                    Map<String, Object> answer = Json.post(getApplication(), ServiceURL.STATION_SERVICE_URL, params);
                    List<Station> list = new ArrayList<>();
                    for (Map<String, Object> s : Json.list(answer, "stations")) {
                        list.add(Parsers.station(s));
                    }
                    total = list.size();
                    // The version arrives as a number and is cast to int.
                    version = (int) Json.num(answer, "version");
                    return list;
                } catch (Json.FetchException e) {
                    return e.status;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // An Integer result is a FetchException status code; anything else is the parsed
                // list.
                if (result instanceof Integer) {
                    targetStatus.setValue((Integer) result);
                } else if (((List) result).isEmpty()) {
                    targetStatus.setValue(4);
                } else {
                    // Only a task started since the last clear sets the count and version; an
                    // older task's list goes to its own LiveData alone.
                    if (target == stations) {
                        totalStations = total;
                        lineupVersion = version;
                    }
                    target.setValue((List<Station>) result);
                }
            }
        }.execute();
    }

    public int getTotalStations() {
        return totalStations;
    }

    /** The number of stations checked (active) in the loaded lineup. */
    public int getSelectedCount() {
        int count = 0;
        List<Station> list = stations.getValue();
        if (list != null) {
            for (Station s : list) {
                // Counts stations whose active flag is 1: flags 1, 0, 1 give 2, and no loaded list
                // gives 0.
                if (s.getStationActive() == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The version of the loaded lineup, stored when it is saved. */
    public int getLineupVersion() {
        return lineupVersion;
    }
}
