/*
 * Runs a station search through the inherited fetch helper and remembers the last query, so the
 * same search is not repeated. Results land in one LiveData that every call returns.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.Json;
import app.network.Parsers;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches the listings service's stations by name or call sign, in the device's feed or, with
 * expandTimeZone "true", in every feed. Status: 0 found, 1 no network, 2 server error, 4 no match.
 */
public class StationSearchViewModel extends FetchViewModel {

    private final MutableLiveData<List<Station>> stations = new MutableLiveData<>();
    /**
     * The last query and expandTimeZone joined by a newline, e.g. "abc\ntrue"; the same text with
     * a different flag counts as a new search.
     */
    private String searched;

    public StationSearchViewModel(@NonNull Application application) {
        super(application);
    }

    /** The results; searches unless the query is empty or its results are held already. */
    public LiveData<List<Station>> getStations(String query, String expandTimeZone) {
        // A null or empty query starts nothing and returns the results already held.
        if (query != null && !query.isEmpty() && !(query + "\n" + expandTimeZone).equals(searched)) {
            refreshStations(query, expandTimeZone);
        }
        return stations;
    }

    public void refreshStations(String query, String expandTimeZone) {
        // Recorded before the fetch starts, so a repeat call made while it runs does not start a
        // second one.
        searched = query + "\n" + expandTimeZone;
        Map<String, String> params = new HashMap<>();
        params.put("query", query);
        params.put("expandTimeZone", expandTimeZone);
        fetch(stations, () -> {
            List<Station> found = new ArrayList<>();
            for (Map<String, Object> s : Json.list(Json.post(getApplication(),
                    ServiceURL.STATION_SEARCH_SERVICE_URL, params), "stations")) {
                found.add(Parsers.station(s));
            }
            return found;
        });
    }
}
