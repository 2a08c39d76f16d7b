/*
 * Holds the lineup's stations and their active count as LiveData and fills both from one
 * background thread. Database reads go through a short-lived StationDao on that thread, and the
 * results are posted back to observers. Because the executor is single-threaded, loads and counts
 * finish in the order they were submitted. The executor is shut down when the view model is
 * cleared.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.StationDao;

import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The channels of the active lineup (default or custom) for the channel settings, in the chosen
 * sort order, with the count of the active ones. The screens edit the listed stations in place and
 * save them themselves.
 */
public class CustomLineupViewModel extends AndroidViewModel {

    /**
     * Stays null until the first load has posted a value. getChannels relies on that null, so two
     * calls made before the first load finishes both queue a reload.
     */
    private final MutableLiveData<List<Station>> channels = new MutableLiveData<>();
    private final MutableLiveData<Integer> activeCount = new MutableLiveData<>();
    /**
     * With a single thread, a reload's count and any later count never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CustomLineupViewModel(@NonNull Application application) {
        super(application);
    }

    /** Every channel; the first call loads them. */
    public LiveData<List<Station>> getChannels() {
        if (channels.getValue() == null) {
            reload();
        }
        return channels;
    }

    public LiveData<List<Station>> getStationList() {
        return getChannels();
    }

    /** The number of active channels, recounted from the loaded list. */
    public LiveData<Integer> getChannelCount() {
        // Before the first load there is nothing to count, and activeCount is returned unchanged.
        if (channels.getValue() != null) {
            countSelectedAsync(channels.getValue());
        }
        return activeCount;
    }

    public LiveData<Integer> getSelectedCount() {
        return getChannelCount();
    }

    /** Counts the active stations off the main thread into the channel count. */
    public void countSelectedAsync(List stations) {
        // Copying the list (not the stations) on the caller's thread means that later additions,
        // removals or reorders do not affect the background count.
        List<Station> copy = new ArrayList<>(stations);
        executor.execute(() -> activeCount.postValue(countActive(copy)));
    }

    /** Reads the channels again from the database. */
    public void reload() {
        executor.execute(() -> {
            List<Station> list = readStations(false);
            // The list is posted before its count, so an observer of both sees the list first.
            channels.postValue(list);
            activeCount.postValue(countActive(list));
        });
    }

    public void refreshChannels() {
        reload();
    }

    /** The active channels of the current lineup, read once, to copy into a new custom lineup. */
    public LiveData<List<Station>> getCurrentLineupStations() {
        // A new LiveData on each call, so every caller gets its own one-time result.
        MutableLiveData<List<Station>> result = new MutableLiveData<>();
        executor.execute(() -> result.postValue(readStations(true)));
        return result;
    }

    private List<Station> readStations(boolean activeOnly) {
        StationDao dao = new StationDao(getApplication());
        dao.open();
        List<Station> list = activeOnly ? dao.getActiveStations() : dao.getAllStations();
        dao.close();
        return list;
    }

    /**
     * Only a value of exactly 1 counts as active; flags 1, 0, 1, 2 give 2.
     */
    private static int countActive(List<Station> stations) {
        int count = 0;
        for (Station station : stations) {
            if (station.getStationActive() == 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onCleared() {
        // Queued reads and counts still run, but no new tasks are accepted after this.
        executor.shutdown();
    }
}
