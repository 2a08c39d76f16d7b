package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.data2.ReminderDao;
import app.fragments.StationDayListingsFragment;
import app.schedule.TimeUtils;

import com.solnelix.models.Program;
import com.solnelix.models.Reminder;
import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationListingsActivityTest extends StandInLineup {

    @Before
    public void savedLineup() throws Exception {
        // Runs before each test, so both tests start from the same saved lineup.
        saveLineup(context, "OTA3000003");
    }

    private StationListingsActivity openStation(String stationId) {
        return open(StationListingsActivity.class, new Intent().putExtra("STATION_ID", stationId)).get();
    }

    /**
     * Finds the day page by its "numberDay" argument rather than by pager position. Returns null
     * when no fragment has that day, for example before the pager has created it.
     */
    private static StationDayListingsFragment page(StationListingsActivity activity, int day) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StationDayListingsFragment && f.requireArguments().getInt("numberDay") == day) {
                return (StationDayListingsFragment) f;
            }
        }
        return null;
    }

    /** The programs a day page lists, without its ad rows. */
    private static List<Program> programs(StationListingsActivity activity, int day) {
        List<Program> programs = new ArrayList<>();
        StationDayListingsFragment page = page(activity, day);
        if (page != null) {
            Bundle state = new Bundle();
            // Reads the page's station, and with it the program list, from the state the fragment
            // writes under "station". A fresh Bundle keeps each call independent.
            page.onSaveInstanceState(state);
            for (Object p : ((Station) state.getSerializable("station")).getPrograms()) {
                // An empty program id marks an ad row here, so only real airings are kept.
                if (!((Program) p).getProgramId().isEmpty()) {
                    programs.add((Program) p);
                }
            }
        }
        return programs;
    }

    @Test
    public void stationWeekListsProgramsInTimeOrderAndLongPressSetsAReminder() throws Exception {
        StationListingsActivity activity = openStation("10001");

        waitUntil("today and tomorrow",
                () -> !programs(activity, 0).isEmpty() && !programs(activity, 1).isEmpty());

        for (int day = 0; day <= 1; day++) {
            long previousStart = 0;
            for (Program p : programs(activity, day)) {
                assertEquals("10001", p.getStationId());
                // Taking getEpochAtDayOffset(day, h, m) as that day's clock time, an airing counts
                // for a page if it starts by 23:59 and ends at or after midnight of that day. So
                // one running 23:30 to 00:30 passes for both day 0 and day 1.
                assertTrue(p.getStartTime() <= TimeUtils.getEpochAtDayOffset(day, 23, 59));
                assertTrue(p.getEndTime() >= TimeUtils.getEpochAtDayOffset(day, 0, 0));
                // previousStart resets to 0 for each day, so order is checked within one page
                // only. Equal start times pass.
                assertTrue(p.getStartTime() >= previousStart);
                previousStart = p.getStartTime();
            }
        }

        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Idling lets the pager create and lay out tomorrow's page after the jump, before its
        // ListView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView tomorrow = page(activity, 1).requireView().findViewById(R.id.listings);
        List<Program> listed = programs(activity, 1);
        // The reminder is expected for tomorrow's last real program. This holds only while the
        // list's last child row shows that program, that is, no ad row comes after it.
        Program program = listed.get(listed.size() - 1);
        // Called for its effect before getChildAt; its return value is not used.
        rows(tomorrow);
        tomorrow.getChildAt(tomorrow.getChildCount() - 1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 2 of the long-press menu is the choice whose offset the assertions below expect to
        // be 600 seconds.
        menu.getListView().performItemClick(null, 2, 0); // "10 minutes before"
        shadowOf(Looper.getMainLooper()).idle();

        ReminderDao dao = new ReminderDao(context);
        dao.openDatabase();
        List<?> reminders = dao.getAllReminders();
        dao.closeDatabase();
        // After a single menu choice on a fresh lineup, exactly one reminder row must exist.
        assertEquals(1, reminders.size());
        Reminder reminder = (Reminder) reminders.get(0);
        assertEquals(program.getProgramAutoId(), reminder.getProgramAutoId());
        assertEquals(600, reminder.getReminderBefore());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Start times are epoch seconds, while AlarmManager triggers are in milliseconds, hence
        // the ×1000. For example, a start of 1,000,000 s gives (1,000,000 − 600) × 1000 =
        // 999,400,000 ms.
        assertEquals((program.getStartTime() - 600) * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void stoppedServerShowsTheErrorMessage() throws Exception {
        // With the server stopped before the activity opens, its listings requests cannot connect,
        // so the page should show the error instead of programs.
        server.stop();
        StationListingsActivity activity = openStation("10001");

        String error = context.getString(R.string.server_error_title);
        // The page or its view may not exist yet while polling, hence the null checks before its
        // empty-list item is searched.
        waitUntil("the error", () -> page(activity, 0) != null && page(activity, 0).getView() != null
                && texts(page(activity, 0).requireView().findViewById(R.id.empty_list_item)).contains(error));
        // Also confirms the error text is reachable from the whole window, not only from the
        // page's empty-list item.
        assertTrue(texts(activity.getWindow().getDecorView()).contains(error));
    }
}
