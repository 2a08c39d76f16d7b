/*
 * Tests that changing a followed show's settings on its show screen rebuilds that show's upcoming
 * reminders and alarms. A show is followed on one station and the reminders are synced. The show
 * screen is then opened the way My Series opens it, a change is made, and the screen is left.
 * After each visit the test waits for the sync and reads the reminders from the database. The
 * first change sets 30 minutes and new episodes only; the second turns the alarm off, which must
 * clear all reminders and alarms.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.data2.ReminderDao;
import app.data2.ReminderSyncTask;
import app.schedule.TimeUtils;

import com.solnelix.models.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowSettingsTest extends StandInLineup {

    private static void waitForTheReminderSync() throws InterruptedException {
        // Gives the sync a moment to start, so isSyncing() is not read as false before it has
        // begun.
        Thread.sleep(100);
        waitUntil("the reminder sync", () -> !ReminderSyncTask.isSyncing());
    }

    /** Night Shift's upcoming reminders on WBBB, as My Calendar reads them. */
    private List<Reminder> reminders() {
        ReminderDao dao = new ReminderDao(context);
        dao.openDatabase();
        List<Reminder> reminders = new ArrayList<>();
        // Only reminders from now on for SH0004 on 10002; each entry of the returned list is cast
        // to Reminder.
        for (Object o : dao.getUpcomingRemindersForShow(TimeUtils.getCurrentEpochSeconds(), "SH0004", "10002")) {
            reminders.add((Reminder) o);
        }
        dao.closeDatabase();
        return reminders;
    }

    /** Opens the show screen as My Series does, changes a setting there and leaves. */
    private void onTheShowScreen(java.util.function.Consumer<View> change) throws InterruptedException {
        // The extras ask the guide screen for the show view of SH0004 on 10002.
        ActivityController<GuideActivity> screen = open(GuideActivity.class, new Intent(context, GuideActivity.class)
                .putExtra("GUIDE_REQUEST_TYPE", "SHOW").putExtra("tvObjectId", "SH0004").putExtra("stationId", "10002"));
        View show = screen.get().getSupportFragmentManager().findFragmentByTag("fragmentGuideShow").getView();
        // The reminder panel becomes visible only once the show's settings are loaded, so a change
        // made earlier could be lost.
        waitUntil("the show's settings", () -> show.findViewById(R.id.reminder_panel).getVisibility() == View.VISIBLE);
        change.accept(show);
        // The whole lifecycle is driven down to destroy, and the sync is awaited only after that,
        // since leaving the screen comes before the reminders are redone.
        screen.pause().stop().destroy();
        waitForTheReminderSync();
    }

    @Test
    public void changedSettingsRedoTheShowsUpcomingRemindersAndAlarms() throws Exception {
        saveStation("10002", "WBBB", 1, 1);
        followShow("SH0004", "10002", "Night Shift", 900);
        // Builds the first set of reminders from the followed show before anything is changed.
        ReminderSyncTask.startSync(context, null);
        waitForTheReminderSync();
        List<Reminder> before = reminders();
        // Before the change some reminders have an empty airing type, and all use 900.
        assertTrue(before.stream().anyMatch(r -> r.getProgramAiringType().isEmpty()));
        assertTrue(before.stream().allMatch(r -> r.getReminderBefore() == 900));

        onTheShowScreen(show -> {
            EditText minutes = show.findViewById(R.id.alarm_minute_edittext);
            // The text is set between gaining and losing focus, as typing into the field does.
            minutes.requestFocus();
            minutes.setText("30");
            minutes.clearFocus();
            CheckBox newOnly = show.findViewById(R.id.repeat_checkbox);
            assertEquals("New episodes only", newOnly.getText().toString());
            newOnly.performClick();
        });
        List<Reminder> after = reminders();
        assertFalse(after.isEmpty());
        // 30 minutes is stored as 1800, and no reminder is left with an empty airing type after
        // "New episodes only".
        assertTrue(after.stream().allMatch(r -> r.getReminderBefore() == 1800 && !r.getProgramAiringType().isEmpty()));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The next alarm fires 1800 seconds before the first reminder's start, in milliseconds; a
        // start of 10000 gives (10000 - 1800) * 1000 = 8200000.
        assertEquals((after.get(0).getStartTime() - 1800) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);

        onTheShowScreen(show -> {
            // This checkbox's label is checked on the second visit, after "New episodes only" was
            // turned on.
            assertEquals("Include watched episodes", ((TextView) show.findViewById(R.id.new_ep_checkbox)).getText());
            // Turning the alarm off must remove every upcoming reminder and every scheduled alarm.
            show.findViewById(R.id.alarm_checkbox).performClick();
        });
        assertTrue(reminders().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
