/*
 * Checks MainActivity's guide for the saved OTA3000003 lineup. It checks that rows appear per call
 * sign, that the timeline tabs change the time slot shown, that stations survive recreating the
 * fragment's view, and that the toolbar search filters the rows. It also checks that a sync
 * against a stopped server offers a retry. pickTab clicks the timeline child whose text matches
 * the label and throws AssertionError when none does.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInLineup {

    @Before
    public void savedLineup() throws Exception {
        saveLineup(context, "OTA3000003");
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
        MainActivity activity = openGuide(null).get();
        for (String callSign : new String[] {"WAAA", "WBBB", "WCCC", "WDPT"}) {
            // A call sign whose row is not shown gives an empty string, as the filter test below
            // relies on.
            assertTrue(callSign, !row(guide(activity), callSign).isEmpty());
        }

        pickTab(activity, "Tomorrow");
        // settle runs after each tab click and before its listings are awaited.
        settle(activity);
        waitUntil("tomorrow at midnight",
                () -> row(guide(activity), "WAAA").contains("Late Talk"));
        assertTrue(row(guide(activity), "WBBB").contains("The Last Train"));
        assertTrue(row(guide(activity), "WCCC").contains("Harbor Lights"));

        activity.findViewById(R.id.layoutTimeLineCollapsed).performClick();
        pickTab(activity, "8:00 PM");
        settle(activity);
        // Tomorrow stays chosen, so picking 8:00 PM shows tomorrow evening's listings.
        waitUntil("tomorrow at 8 PM",
                () -> row(guide(activity), "WAAA").contains("The Corner Shop"));
        assertTrue(row(guide(activity), "WBBB").contains("Night Shift"));
        assertTrue(row(guide(activity), "WCCC").contains("Game Night"));
    }

    @Test
    public void guideKeepsItsStationsWhenItsViewIsRecreated() throws Exception {
        MainActivity activity = openGuide(null).get();
        recreateView(activity.getSupportFragmentManager().findFragmentByTag("fragmentMain"));
        settle(activity);
        assertTrue(!row(guide(activity), "WAAA").isEmpty());
    }

    @Test
    public void filterNarrowsTheStationsByName() throws Exception {
        MainActivity activity = openGuide(null).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.mnuSearch).getActionView();

        // With submit set to false, the filter acts on the typed text alone; "WBB" matches only
        // WBBB among the stations checked.
        search.setQuery("WBB", false);

        waitUntil("the filtered guide", () -> row(guide(activity), "WAAA").isEmpty());
        assertTrue(!row(guide(activity), "WBBB").isEmpty());
        assertTrue(row(guide(activity), "WCCC").isEmpty());
    }

    @Test
    public void syncAgainstAStoppedServerOffersARetry() throws Exception {
        // The server stops before the guide opens, so its first sync fails.
        server.stop();
        MainActivity activity = openGuide(null).get();

        waitUntil("the sync's error message and its retry", () -> {
            String texts = texts(activity.getWindow().getDecorView());
            return texts.contains(context.getString(R.string.msg_no_data)) && texts.contains("Retry");
        });
        // A failed sync leaves UTILS_MAX_UPDATED_TIME at 0.
        assertEquals(0L, prefs.getLong("UTILS_MAX_UPDATED_TIME", 0));
    }
}
