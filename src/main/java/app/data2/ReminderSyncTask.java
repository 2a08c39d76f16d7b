/*
 * Runs at most one reminder sync at a time. startSync keeps the task in a static field, and
 * doInBackground clears that field when sync returns, whether it succeeds or fails. sync reads the
 * stored show reminders and posts the auto-set show/station pairs to the reminder service. It then
 * drops the automatic upcoming reminders of changed shows, inserts reminders for the listings that
 * pass the filters, and stamps each answered show's lastUpdated. After the database closes, it
 * writes the sync time to preferences and asks ReminderManager to clean up.
 */
package app.data2;

import android.content.Context;
import android.content.SharedPreferences;

import app.network.Json;
import app.network.Parsers;
import app.schedule.BackgroundTask;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Program;
import com.solnelix.models.Reminder;
import com.solnelix.models.ShowReminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets reminders for the coming airings of the followed shows (show reminders with auto-set on):
 * fetches them from the listings service, skips those already set, repeats (no airing type) when
 * only new episodes are wanted and watched episodes unless they are included, then arms the next
 * alarms. A show whose settings changed first loses its automatic upcoming reminders.
 */
public class ReminderSyncTask extends BackgroundTask {

    /**
     * Guarded by the class lock. It is non-null from startSync until doInBackground finishes, and
     * isSyncing reports exactly this.
     */
    private static ReminderSyncTask running;

    private final Context context;
    private final ShowReminder only;

    private ReminderSyncTask(Context context, ShowReminder only) {
        // The application context is kept, so a task that outlives the caller's screen holds no
        // reference to that screen.
        this.context = context.getApplicationContext();
        this.only = only;
    }

    /**
     * Starts a sync unless one is running.
     *
     * @param only the one show to sync, or null for every followed show
     */
    public static synchronized void startSync(Context context, ShowReminder only) {
        // A second call while a sync is active is dropped, not queued, so its only filter is lost.
        if (context == null || running != null) {
            return;
        }
        running = new ReminderSyncTask(context, only);
        running.execute();
    }

    public static synchronized boolean isSyncing() {
        return running != null;
    }

    @Override
    protected Object doInBackground(Object... args) {
        try {
            // The result is 0 on success, or the status carried by the fetch failure.
            return sync();
        } finally {
            // The field is cleared under the same lock that startSync and isSyncing take, so a new
            // sync can start as soon as this one ends.
            synchronized (ReminderSyncTask.class) {
                running = null;
            }
        }
    }

    private int sync() {
        long now = TimeUtils.getCurrentEpochSeconds();
        ReminderDao dao = new ReminderDao(context);
        dao.openDatabase();
        try {
            Map<String, ShowReminder> shows = new HashMap<>();
            List<String> pairs = new ArrayList<>();
            List<ShowReminder> changed = new ArrayList<>();
            for (Object o : dao.getShowRemindersWithStation()) {
                ShowReminder show = (ShowReminder) o;
                if (only != null && !(only.getTvObjectId().equals(show.getTvObjectId())
                        && only.getStationId().equals(show.getStationId()))) {
                    continue;
                }
                // One show can land in both lists. A changed show with auto-set off only loses its
                // automatic reminders and is never stamped, so it stays changed.
                if (show.getLastUpdated() == 0) {
                    changed.add(show);
                }
                if (show.getAutoSetReminder() == 1) {
                    // The key "tvObjectId:stationId" must match the one rebuilt from each answer
                    // below. Duplicate pairs keep the last show in the map.
                    shows.put(show.getTvObjectId() + ":" + show.getStationId(), show);
                    pairs.add(show.getTvObjectId() + ":" + show.getStationId());
                }
            }
            // This early return skips the preference write and the cleanup.
            if (pairs.isEmpty() && changed.isEmpty()) {
                return 0;
            }
            List<Map<String, Object>> answered = new ArrayList<>();
            if (!pairs.isEmpty()) {
                Map<String, String> request = new HashMap<>();
                request.put("shows", String.join(",", pairs));
                request.put("currentTime", String.valueOf(now));
                request.put("numberNextDays", "7");
                try {
                    answered = Json.list(Json.post(context, ServiceURL.REMINDER_SERVICE_URL, request), "shows");
                } catch (Json.FetchException e) {
                    // On a failed fetch, nothing is deleted or inserted and no preference is
                    // written. The finally block still closes the database.
                    return e.status;
                }
            }
            ReminderManager manager = new ReminderManager(context);
            // A show whose settings changed since its last sync (each setter puts lastUpdated back
            // to 0) gets its automatic upcoming reminders redone under the current settings.
            for (ShowReminder show : changed) {
                for (Object o : dao.getUpcomingRemindersForShow(now, show.getTvObjectId(), show.getStationId())) {
                    Reminder reminder = (Reminder) o;
                    if (reminder.getIsAutoSet() == 1) {
                        manager.cancelAlarm(reminder.getProgramAutoId());
                        dao.deleteReminderByAutoId(reminder.getProgramAutoId());
                    }
                }
            }
            for (Map<String, Object> answer : answered) {
                String stationId = Json.str(answer, "stationId");
                // An answer for a pair that was not requested finds no show and is skipped.
                ShowReminder show = shows.get(Json.str(answer, "tvObjectId") + ":" + stationId);
                if (show == null) {
                    continue;
                }
                // Keys are "season-episode", so season 2 episode 5 is looked up as "2-5".
                Map watched = dao.getWatchedEpisodeMap(show.getTvObjectId());
                for (Map<String, Object> listing : Json.list(answer, "listings")) {
                    Program program = Parsers.program(listing);
                    program.setStationId(stationId);
                    // The automatic reminders of changed shows were deleted above, so those
                    // listings pass hasReminder here and are added again under the current
                    // settings.
                    if (dao.hasReminder(program.getProgramAutoId())
                            || (show.getOnlyNewEpisode() == 1 && program.getProgramAiringType().isEmpty())
                            || (show.getIncludeWatchedEpisode() == 0
                                && Boolean.TRUE.equals(watched.get(program.getSeason() + "-" + program.getEpisode())))) {
                        continue;
                    }
                    manager.insertShowReminder(show, program, dao);
                }
                // The show is stamped even when no listing was inserted. This takes an answered
                // changed show out of the changed state for the next sync.
                dao.updateShowLastUpdated(show.getTvObjectId(), stationId, now);
            }
        } finally {
            dao.closeDatabase();
        }
        SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        // Custom and standard lineups keep separate last-update keys, chosen by the stored lineup
        // flag.
        prefs.edit().putLong(prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false) ? "UTILS_CUSTOM_LAST_UPDATE_REMINDER"
                : "UTILS_LAST_UPDATE_REMINDER", now).apply();
        // Cleanup runs with a fresh manager after the DAO is closed.
        new ReminderManager(context).cleanupReminders();
        return 0;
    }

    /**
     * The sync result is not used once the task finishes.
     */
    @Override
    protected void onPostExecute(Object result) {
    }
}
