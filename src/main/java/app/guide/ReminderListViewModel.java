/*
 * Loads every stored reminder on one background thread and posts the list to LiveData, together
 * with the index the list should scroll to. getReminders starts the first load lazily,
 * loadReminders can be called again to reload, and onCleared stops the executor.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data2.ReminderDao;
import app.schedule.TimeUtils;

import com.solnelix.models.Reminder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The program reminders of "My Calendar", earliest first. The adapter marks the past rows and adds
 * the date headers itself.
 */
public class ReminderListViewModel extends AndroidViewModel {

    private final MutableLiveData<List<Reminder>> reminders = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile int adPosition = 0;
    /**
     * Set on the calling thread before the load is queued, so repeated getReminders calls from
     * that thread start only one load.
     */
    private boolean loaded;

    public ReminderListViewModel(@NonNull Application application) {
        super(application);
    }

    /** The first call starts the first load. */
    public LiveData<List<Reminder>> getReminders() {
        if (!loaded) {
            loadReminders();
        }
        return reminders;
    }

    public void loadReminders() {
        loaded = true;
        executor.execute(() -> {
            ReminderDao reminderDao = new ReminderDao(getApplication());
            reminderDao.openDatabase();
            List<Reminder> list = reminderDao.getAllReminders();
            reminderDao.closeDatabase();
            // The list opens at the first reminder not yet started; 0 means no scroll.
            long now = TimeUtils.getCurrentEpochSeconds();
            int position = 0;
            // Counts the leading reminders whose start is before now, relying on the list being
            // earliest first; e.g. starts 100, 200, 300 with now 250 stop at position 2.
            while (position < list.size() && list.get(position).getStartTime() < now) {
                position++;
            }
            // When every reminder has started, or the list is empty, position equals the size and
            // falls back to 0, the top.
            adPosition = position < list.size() ? position : 0;
            reminders.postValue(list);
        });
    }

    /** Where the list scrolls to: the index of the first reminder not yet started. */
    public int getAdPosition() {
        return adPosition;
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
