/*
 * Reads the followed shows with their station fields from the local reminder database on a
 * background thread and publishes them through one LiveData. The first getShows call triggers the
 * read, and reload reads the database again. Each read opens and closes its own DAO.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.ReminderDao;

import com.solnelix.models.ShowReminder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The followed shows of "My Series" with their station fields, sorted by station call sign, which
 * the list groups its headers on.
 */
public class FollowedShowsViewModel extends AndroidViewModel {

    private final MutableLiveData<List<ShowReminder>> shows = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set before the read is queued, so getShows calls made while it runs start no second read.
     */
    private boolean loaded;

    public FollowedShowsViewModel(@NonNull Application application) {
        super(application);
    }

    /** The first call starts the first load. */
    public LiveData<List<ShowReminder>> getShows() {
        if (!loaded) {
            reload();
        }
        return shows;
    }

    public void reload() {
        loaded = true;
        executor.execute(() -> {
            ReminderDao reminderDao = new ReminderDao(getApplication());
            // Opened and closed inside the task, so no connection outlives one read.
            reminderDao.openDatabase();
            List<ShowReminder> list = reminderDao.getShowRemindersWithStation();
            reminderDao.closeDatabase();
            shows.postValue(list);
        });
    }

    @Override
    protected void onCleared() {
        // Reloads already queued still run; later ones are refused.
        executor.shutdown();
    }
}
