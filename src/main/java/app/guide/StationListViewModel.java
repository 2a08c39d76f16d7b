/*
 * Builds the guide's station list on one background thread. It reads the active stations, attaches
 * to each the programs on at a given time from the reminder database, and posts the whole list.
 * getStations loads only while no list has been posted, while refreshStations always reloads;
 * loads run in call order, so the last one posted is what observers see.
 */
package app.guide;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.ReminderDao;
import app.data2.StationDao;

import com.solnelix.models.Station;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main guide: the active stations, in the chosen sort order, each with the programs on at the
 * chosen time first (one in the compact home mode, the one on and the next in the traditional one).
 */
public class StationListViewModel extends AndroidViewModel {

    private final MutableLiveData<List<Station>> stations = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public StationListViewModel(@NonNull Application application) {
        super(application);
    }

    /** The stations; the first call loads them for startTimeEpochSec. */
    public LiveData<List<Station>> getStations(long startTimeEpochSec) {
        if (stations.getValue() == null) {
            refreshStations(startTimeEpochSec);
        }
        return stations;
    }

    /** Reloads the stations with the programs on at timeEpochSec. */
    public void refreshStations(long timeEpochSec) {
        executor.execute(() -> stations.postValue(load(timeEpochSec)));
    }

    private List<Station> load(long time) {
        Context context = getApplication();
        // The home-mode setting decides how many programs each station gets: "VALUE_TRADITIONAL"
        // gives 2, and any other value, including the default "VALUE_COMPACT", gives 1.
        int rows = "VALUE_TRADITIONAL".equals(context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                .getString("STARTUP_HOME_MODE", "VALUE_COMPACT")) ? 2 : 1;
        StationDao stationDao = new StationDao(context);
        stationDao.open();
        List<Station> list = stationDao.getActiveStations();
        stationDao.close();
        ReminderDao reminderDao = new ReminderDao(context);
        reminderDao.openDatabase();
        // One open reminder database serves every station's query and is closed after the loop.
        for (Station station : list) {
            station.setPrograms(reminderDao.getProgramsForStation(station.getStationId(), time, rows));
        }
        reminderDao.closeDatabase();
        return list;
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
