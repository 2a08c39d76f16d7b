package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.data2.ListingSyncTask;
import app.data2.ReminderDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import listingsserver.ListingsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ListingsServer server;

    @Before
    public void savedLineup() throws Exception {
        server = StandInLineup.startServer(context);
        StandInLineup.saveLineup(context, "OTA3000003");
    }

    @After
    public void stop() {
        server.stop();
        ReminderDatabaseManager.clearInstance();
    }

    /** Opens the guide and waits for its sync and the station rows. */
    private MainActivity openGuide() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    private static void settle(MainActivity activity) throws Exception {
        StandInLineup.waitUntil("the guide sync", () -> !ListingSyncTask.isAnyRunning());
        Thread.sleep(200);
        StandInLineup.waitUntil("the station rows", () -> guide(activity).getAdapter() != null);
    }

    private static RecyclerView guide(MainActivity activity) {
        return activity.findViewById(R.id.stationList);
    }

    private static void pickTab(MainActivity activity, String label) {
        ViewGroup timeLine = activity.findViewById(R.id.layoutTimeLine);
        for (int i = 0; i < timeLine.getChildCount(); i++) {
            if (label.equals(((TextView) timeLine.getChildAt(i)).getText().toString())) {
                timeLine.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    @Test
    public void guideShowsWhatIsOnAtTheChosenSlot() throws Exception {
        MainActivity activity = openGuide();
        for (String callSign : new String[] {"WAAA", "WBBB", "WCCC", "WDPT"}) {
            assertTrue(callSign, !StandInLineup.row(guide(activity), callSign).isEmpty());
        }

        pickTab(activity, "Tomorrow");
        settle(activity);
        StandInLineup.waitUntil("tomorrow at midnight",
                () -> StandInLineup.row(guide(activity), "WAAA").contains("Late Talk"));
        assertTrue(StandInLineup.row(guide(activity), "WBBB").contains("The Last Train"));
        assertTrue(StandInLineup.row(guide(activity), "WCCC").contains("Harbor Lights"));

        activity.showTimeLine();
        pickTab(activity, "8:00 PM");
        settle(activity);
        StandInLineup.waitUntil("tomorrow at 8 PM",
                () -> StandInLineup.row(guide(activity), "WAAA").contains("The Corner Shop"));
        assertTrue(StandInLineup.row(guide(activity), "WBBB").contains("Night Shift"));
        assertTrue(StandInLineup.row(guide(activity), "WCCC").contains("Game Night"));
    }

    @Test
    public void filterNarrowsTheStationsByName() throws Exception {
        MainActivity activity = openGuide();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.mnuSearch).getActionView();

        search.setQuery("WBB", false);

        StandInLineup.waitUntil("the filtered guide", () -> StandInLineup.row(guide(activity), "WAAA").isEmpty());
        assertTrue(!StandInLineup.row(guide(activity), "WBBB").isEmpty());
        assertTrue(StandInLineup.row(guide(activity), "WCCC").isEmpty());
    }

    @Test
    public void syncAgainstAStoppedServerOffersARetry() throws Exception {
        server.stop();
        MainActivity activity = openGuide();

        String screen = StandInLineup.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains(context.getString(R.string.msg_no_data)));
        assertTrue(screen.contains("Retry"));
        assertEquals(0L, context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                .getLong("UTILS_MAX_UPDATED_TIME", 0));
    }
}
