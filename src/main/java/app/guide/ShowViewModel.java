/*
 * Caches one LiveData per key for shows and program details, fetches each from the listings
 * service on one background thread, and keeps the result for the model's lifetime. getShow and
 * getProgram return the cached LiveData at once and queue a fetch only when nothing usable is held
 * and no fetch for the same key is running, which the loading set tracks. fetchProgram also puts
 * any series it finds into the show cache, so a later getShow answers without a request of its
 * own. Show failures go to the shared status LiveData, while program failures are held in the
 * ProgramDetail itself.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.StationDao;
import app.network.Json;
import app.network.Parsers;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Cast;
import com.solnelix.models.GuideListing;
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Show;
import com.solnelix.models.Station;
import com.solnelix.tvlistings.GuideActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GuideActivity's shared data: the programs of its pager, the details of each pager page, and the
 * shows, with their seasons and episodes, that ShowManagerFragment and SeasonEpisodesFragment
 * show. Show status: 0 ok, 1 no network, 2 server error, 4 no data for the show.
 */
public class ShowViewModel extends AndroidViewModel {

    /**
     * One pager page's program: its airing, the other airings of the same program, its series (null
     * when it is none) and its cast. status is above 0 when the fetch failed, as for the shows.
     */
    public static final class ProgramDetail {
        public final int status;
        public final GuideListing listing;
        public final List<GuideListing> airings;
        public final Show show;
        public final List<Cast> cast;

        ProgramDetail(int status, GuideListing listing, List<GuideListing> airings, Show show, List<Cast> cast) {
            this.status = status;
            this.listing = listing;
            this.airings = airings;
            this.show = show;
            this.cast = cast;
        }
    }

    private List<ProgramFull> guideShows;
    /**
     * Keyed by tvObjectId; each entry is created empty and never removed, so every caller for one
     * show observes the same LiveData.
     */
    private final Map<String, MutableLiveData<Show>> shows = new ConcurrentHashMap<>();
    /**
     * Keyed by station, program and request start time; a held detail whose status is above 0 is
     * fetched again.
     */
    private final Map<String, MutableLiveData<ProgramDetail>> programs = new ConcurrentHashMap<>();
    /** Keys of the fetches under way, so a second caller does not fetch the same thing again. */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    /**
     * Shared by all show fetches, so it reports the latest outcome of any show, not of one in
     * particular.
     */
    private final MutableLiveData<Integer> status = new MutableLiveData<>();
    /**
     * A single thread, so fetches run one at a time in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ShowViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The pager's programs. GuideActivity's static list is taken on the first call and kept, since
     * the activity empties it whenever it is destroyed, also on a rotation this model outlives.
     */
    @SuppressWarnings("unchecked")
    public List<ProgramFull> getGuideShows() {
        if (guideShows == null) {
            guideShows = GuideActivity.navigationPrograms;
        }
        return guideShows;
    }

    public LiveData<Integer> getStatus() {
        return status;
    }

    /** The show; fetched unless it is held already, so a later caller gets the same show at once. */
    public LiveData<Show> getShow(String tvObjectId) {
        MutableLiveData<Show> show = shows.computeIfAbsent(tvObjectId, k -> new MutableLiveData<>());
        // A show is fetched only while no value is held; a failed fetch posts no show, so the next
        // call tries again. The "show\n" prefix keeps these keys in their own space within the
        // shared loading set.
        if (show.getValue() == null && loading.add("show\n" + tvObjectId)) {
            // setValue needs the main thread, so getShow must be called from it; the reset clears
            // an earlier failure before the new fetch.
            status.setValue(0);
            Map<String, String> params = new HashMap<>();
            params.put("tvObjectId", tvObjectId);
            executor.execute(() -> {
                try {
                    Map<String, Object> found = Json.obj(Json.post(getApplication(), ServiceURL.SHOW_SERVICE_URL, params), "show");
                    // An answer without a "show" object is reported as status 4, and the show
                    // LiveData stays empty.
                    if (found == null) {
                        status.postValue(4);
                    } else {
                        show.postValue(Parsers.show(found));
                    }
                } catch (Json.FetchException e) {
                    status.postValue(e.status);
                } finally {
                    // Removed whether or not the fetch worked, so a later call can fetch again.
                    loading.remove("show\n" + tvObjectId);
                }
            });
        }
        return show;
    }

    /**
     * The details of one pager page, kept per airing; fetched unless held, and again after a
     * failure (the retry). A series found on the way is kept for getShow.
     */
    public LiveData<ProgramDetail> getProgram(String stationId, String programId, String eprogramId,
                                              String tvObjectId, long requestStartTime) {
        // E.g. station "10", program "P1" and start 1700 give "10\nP1\n1700"; eprogramId and
        // tvObjectId are sent but are not part of the key.
        String key = stationId + "\n" + programId + "\n" + requestStartTime;
        MutableLiveData<ProgramDetail> detail = programs.computeIfAbsent(key, k -> new MutableLiveData<>());
        ProgramDetail held = detail.getValue();
        if ((held == null || held.status > 0) && loading.add(key)) {
            Map<String, String> params = new HashMap<>();
            params.put("stationId", stationId);
            params.put("programId", programId);
            params.put("eprogramId", eprogramId);
            params.put("tvObjectId", tvObjectId);
            params.put("requestStartTime", String.valueOf(requestStartTime));
            executor.execute(() -> {
                try {
                    detail.postValue(fetchProgram(params));
                } catch (Json.FetchException e) {
                    // A failure is held as a detail with the fetch status and empty lists, which
                    // both reports the error and makes the next call retry.
                    detail.postValue(new ProgramDetail(e.status, null, Collections.emptyList(), null, Collections.emptyList()));
                } finally {
                    loading.remove(key);
                }
            });
        }
        return detail;
    }

    private ProgramDetail fetchProgram(Map<String, String> params) throws Json.FetchException {
        Map<String, Object> answer = Json.post(getApplication(), ServiceURL.PROGRAM_SERVICE_URL, params);
        Map<String, Object> listing = Json.obj(answer, "listing");
        // No listing in the answer gives status 4, which the retry test in getProgram also treats
        // as a failure.
        if (listing == null) {
            return new ProgramDetail(4, null, Collections.emptyList(), null, Collections.emptyList());
        }
        List<GuideListing> airings = new ArrayList<>();
        for (Map<String, Object> airing : Json.list(answer, "airings")) {
            airings.add(Parsers.guideListing(airing));
        }
        Map<String, Object> series = Json.obj(answer, "show");
        Show show = series == null ? null : Parsers.show(series);
        if (show != null) {
            MutableLiveData<Show> held = shows.computeIfAbsent(show.getTvObjectId(), k -> new MutableLiveData<>());
            if (held.getValue() == null) {
                held.postValue(show);
            }
        }
        GuideListing program = Parsers.guideListing(listing);
        // The number the guide shows for the station in the active lineup, else the station's own.
        StationDao stations = new StationDao(getApplication(), true);
        stations.open();
        Station stored = stations.getStation(program.getStationId());
        stations.close();
        // The station number is replaced only when the stored station's id is non-empty; otherwise
        // the number from the answer stays.
        if (!"".equals(stored.getStationId())) {
            program.setStationNumber(stored.getStationNumber());
        }
        return new ProgramDetail(0, program, airings, show, Parsers.castList(answer));
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
