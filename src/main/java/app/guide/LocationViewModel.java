/*
 * Fetches the headends for a zip code or city id from the listings service with a BackgroundTask,
 * along with the location the service resolved. getHeadends fetches only while nothing is loaded,
 * while reloadHeadends always fetches. clear swaps in new LiveData objects and forgets the
 * location. A task delivers to the LiveData captured when it started. It sets the location only if
 * no clear happened in between.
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
import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The headends (providers) of a zip code, or of a city when the zip is blank, and that location,
 * from the listings service. Status: 4 when none is found, 1 no network, 2 server error.
 */
public class LocationViewModel extends AndroidViewModel {
    /**
     * Stays without a value after an error or an empty answer, so the next getHeadends fetches
     * again.
     */
    private MutableLiveData<List<Headend>> headends = new MutableLiveData<>();
    private MutableLiveData<Integer> status = new MutableLiveData<>();
    /**
     * Set on the main thread, together with a non-empty headend list.
     */
    private LocationInfo location;

    public LocationViewModel(@NonNull Application application) {
        super(application);
    }

    /** Drops the loaded headends, location and status, so a new fragment starts empty. */
    public void clear() {
        headends = new MutableLiveData<>();
        status = new MutableLiveData<>();
        location = null;
    }

    public LiveData<Integer> getStatus() {
        return status;
    }

    /** The headends, fetched on the first call after clear(). */
    public LiveData<List<Headend>> getHeadends(String zip, String cityId) {
        if (headends.getValue() == null) {
            reloadHeadends(zip, cityId);
        }
        return headends;
    }

    public void reloadHeadends(String zip, String cityId) {
        // Captured so a result arriving after clear goes to the screen that asked, not to the new
        // one.
        final MutableLiveData<List<Headend>> target = headends;
        final MutableLiveData<Integer> targetStatus = status;
        final Map<String, String> params = new HashMap<>();
        // Both keys are always sent with the values as given, even when one is blank.
        params.put("zip", zip);
        params.put("cityId", cityId);
        new BackgroundTask() {
            LocationInfo found;

            @Override
            protected Object doInBackground(Object... args) {
                try {
                    Map<String, Object> answer = Json.post(getApplication(), ServiceURL.HEADEND_SERVICE_URL, params);
                    Map<String, Object> loc = Json.obj(answer, "location");
                    // With no location object, found stays null and the headends are still read.
                    if (loc != null) {
                        // cityId and countryId arrive as numbers and are cast to int.
                        found = new LocationInfo(Json.str(loc, "zipCode"), (int) Json.num(loc, "cityId"),
                                Json.str(loc, "city"), Json.str(loc, "state"), (int) Json.num(loc, "countryId"));
                    }
                    List<Headend> list = new ArrayList<>();
                    for (Map<String, Object> h : Json.list(answer, "headends")) {
                        list.add(Parsers.headend(h));
                    }
                    return list;
                } catch (Json.FetchException e) {
                    return e.status;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Integer) {
                    targetStatus.setValue((Integer) result);
                } else if (((List) result).isEmpty()) {
                    targetStatus.setValue(4);
                } else {
                    // Only a task started since the last clear updates the location; an older
                    // task's list still goes to its own LiveData.
                    if (target == headends) {
                        location = found;
                    }
                    target.setValue((List<Headend>) result);
                }
            }
        }.execute();
    }

    /** The location of the loaded headends; null before they are loaded. */
    public LocationInfo getLocation() {
        return location;
    }
}
