/*
 * Loads tonight's prime-time programs on the user's lineup, using FetchViewModel's single thread
 * and shared status. refresh reads the prime-time hour from preferences and turns it into an epoch
 * time for today. It then hands the query, with the trending service URLs, to
 * ProgramSearchViewModel.fetchLineupPrograms, which picks the default or custom URL.
 */
package app.guide;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.schedule.TimeUtils;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.ProgramFull;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tonight: the movies, or the TV shows, on at the lineup's prime-time hour on the user's lineup,
 * grouped by station in the guide's order. The category is the application's media type, "movie"
 * or any other value for TV shows. Status: 0 found, 1 no network, 2 server error, 4 nothing on.
 */
public class PrimeTimeViewModel extends FetchViewModel {

    private final MutableLiveData<List<ProgramFull>> programs = new MutableLiveData<>();
    /**
     * Set by refresh, so only the first getPrograms call loads on its own.
     */
    private boolean started = false;

    public PrimeTimeViewModel(@NonNull Application application) {
        super(application);
    }

    /** The programs; the first call starts the first load. */
    public LiveData<List<ProgramFull>> getPrograms() {
        if (!started) {
            refresh();
        }
        return programs;
    }

    public String getCategory() {
        return ((TVListingsApplication) getApplication()).getMediaType();
    }

    /** Loads tonight's programs of the current category again. */
    public void refresh() {
        started = true;
        SharedPreferences prefs = getApplication().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        // The prime-time hour is a float, so 19.5 is 19:30.
        float hour = prefs.getFloat(prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false)
                ? "UTILS_CUSTOM_PRIME_TIME" : "UTILS_PRIME_TIME", 19f);
        Map<String, String> params = new HashMap<>();
        params.put("category", getCategory());
        // The float is split into hour and minute: 20.25 gives hour 20 and Math.round(0.25 * 60) =
        // 15 minutes, at day offset 0.
        params.put("primeTime", String.valueOf(TimeUtils.getEpochAtDayOffset(0, (int) hour, Math.round((hour % 1) * 60))));
        // The category is read at each refresh, so a changed media type takes effect on the next
        // one.
        fetch(programs, () -> ProgramSearchViewModel.fetchLineupPrograms(getApplication(),
                ServiceURL.TRENDING_SERVICE_URL, ServiceURL.CUSTOM_TRENDING_SERVICE_URL, params));
    }
}
