/*
 * Searches programs on the user's lineup through FetchViewModel, and holds the static
 * fetchLineupPrograms that the prime-time view model also uses. getResults skips the search for an
 * empty query or the query already searched. search posts the query to the program search service.
 * The shared helper sends the active station ids and fills each returned program with the user's
 * call sign and station number.
 */
package app.guide;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.StationDao;
import app.network.Json;
import app.network.Parsers;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a program is on: the airings of the coming week on the user's lineup whose title or
 * episode title holds the query, by air time. Status: 0 found, 1 no network, 2 server error,
 * 4 no match.
 */
public class ProgramSearchViewModel extends FetchViewModel {

    private final MutableLiveData<List<ProgramFull>> results = new MutableLiveData<>();
    /**
     * Set before the result arrives, so the same query asked again while it loads is not sent
     * twice, and a failed query is retried only through search.
     */
    private String searched;

    public ProgramSearchViewModel(@NonNull Application application) {
        super(application);
    }

    /** The results; searches unless the query is empty or its results are held already. */
    public LiveData<List<ProgramFull>> getResults(String query) {
        if (query != null && !query.isEmpty() && !query.equals(searched)) {
            search(query);
        }
        return results;
    }

    public void search(String query) {
        searched = query;
        Map<String, String> params = new HashMap<>();
        // A fresh map per search, since fetchLineupPrograms adds stationIds to it.
        params.put("query", query);
        fetch(results, () -> fetchLineupPrograms(getApplication(), ServiceURL.PROGRAM_SEARCH_SERVICE_URL,
                ServiceURL.CUSTOM_PROGRAM_SEARCH_SERVICE_URL, params));
    }

    /**
     * Fetches programs on the user's lineup, its active stations in the guide's order, from the
     * default or the custom service as UTILS_IS_LINEUP_CUSTOM says; each program shows its station
     * with the call sign and number the user keeps. Nothing is asked when no station is active.
     * Runs off the main thread.
     */
    static List<ProgramFull> fetchLineupPrograms(Context context, ServiceURL url, ServiceURL customUrl,
                                                 Map<String, String> params) throws Json.FetchException {
        boolean custom = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                .getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        StationDao stationDao = new StationDao(context);
        List<Station> active;
        stationDao.open();
        // The DAO is closed even when the read throws.
        try {
            active = stationDao.getActiveStations();
        } finally {
            stationDao.close();
        }
        List<ProgramFull> programs = new ArrayList<>();
        // With no active station no request is sent; the empty list makes fetch post status 4.
        if (active.isEmpty()) {
            return programs;
        }
        // A LinkedHashMap keeps the guide's order for the id list and maps ids to stations for the
        // lookup below. A repeated id keeps its first position but holds the later station.
        Map<String, Station> stations = new LinkedHashMap<>();
        for (Station station : active) {
            stations.put(station.getStationId(), station);
        }
        // The ids go as one comma-separated value, so ids 12 and 34 become "12,34"; this writes
        // into the caller's map.
        params.put("stationIds", String.join(",", stations.keySet()));
        for (Map<String, Object> p : Json.list(Json.post(context, custom ? customUrl : url, params), "programs")) {
            ProgramFull program = Parsers.programFull(p);
            Station station = stations.get(program.getStationId());
            // A program whose station id is not among the active ones is still added, keeping its
            // station fields as parsed.
            if (station != null) {
                program.setOnScreenCallSign(station.getCallSign());
                program.setStationNumber(station.getStationNumber());
            }
            programs.add(program);
        }
        return programs;
    }
}
