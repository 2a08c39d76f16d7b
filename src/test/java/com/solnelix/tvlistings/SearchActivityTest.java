/*
 * Tests the program search screen. Each test saves stations, and the shared search(query) helper
 * opens the screen, submits the query and waits for the progress layout to go. The first test
 * checks every airing returned for a title: the title, its station, time order and one header per
 * day. The second checks that a title with no airings shows the empty panel and not the error
 * layout.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SimpleProgramAdapter;

import com.solnelix.models.ProgramFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends StandInLineup {

    @Test
    public void aTitleListsItsAiringsOnTheActiveStationsByDay() throws Exception {
        saveStation("10001", "WAAA", 1, 1);
        saveStation("10003", "WCCC", 2, 1);
        // DRME is saved inactive, so the station pattern below accepts only the two active ones.
        saveStation("10011", "DRME", 3, 0);

        RecyclerView list = search("harbor lights").findViewById(R.id.search_recycler_view);

        SimpleProgramAdapter adapter = (SimpleProgramAdapter) list.getAdapter();
        List<ProgramFull> airings = adapter.getItems();
        assertTrue(airings.size() > 7);
        // Starting at 0 lets the first airing always pass; each later start must be no earlier
        // than the one before.
        long previous = 0;
        // A LinkedHashSet counts each relative air date once. For example, 8 airings over 3 days
        // give 3 entries, so the adapter should report 8 + 3 = 11 items.
        Set<String> days = new LinkedHashSet<>();
        for (ProgramFull airing : airings) {
            assertEquals("Harbor Lights", airing.getProgramTitle());
            assertTrue(airing.getStationId(), airing.getStationId().matches("10001|10003"));
            assertTrue(airing.getStartTime() >= previous);
            previous = airing.getStartTime();
            days.add(airing.getRelativeAirDate());
        }
        // One header row above each day's airings.
        assertEquals(airings.size() + days.size(), adapter.getItemCount());
    }

    @Test
    public void aTitleNobodyAirsShowsTheEmptyPanel() throws Exception {
        saveStation("10001", "WAAA", 1, 1);

        SearchActivity activity = search("no such program");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_holder).getVisibility());
        // The empty panel must show without the error layout, so "no match" is told apart from a
        // failed request.
        assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());
    }
}
