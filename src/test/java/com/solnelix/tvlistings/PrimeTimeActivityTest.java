package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ProgramAdapter;

import com.solnelix.models.ProgramFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import listingsserver.ListingsServer;

@RunWith(RobolectricTestRunner.class)
public class PrimeTimeActivityTest extends StandInLineup {

    /** "stationId title" of the listed programs, once loaded. */
    private List<String> listed(PrimeTimeActivity activity) throws InterruptedException {
        // The progress layout reaching GONE is the signal that the load finished, so the adapter
        // is read only after that.
        View progress = activity.findViewById(R.id.progress_layout);
        waitUntil("tonight's programs", () -> progress.getVisibility() == View.GONE);
        RecyclerView list = activity.findViewById(R.id.program_recycler_view);
        List<String> listed = new ArrayList<>();
        // Keeps the adapter's order and keeps duplicates, so two airings of one title give two
        // equal strings.
        for (ProgramFull program : ((ProgramAdapter) list.getAdapter()).getVisibleItems()) {
            listed.add(program.getStationId() + " " + program.getProgramTitle());
        }
        return listed;
    }

    @Test
    public void tonightListsTheMoviesOfTheSavedStationsThenTheirTvShows() throws Exception {
        // Stations are saved with an order and an active flag (last argument); 10004 is saved
        // inactive, and neither expected list below contains it.
        saveStation("10001", "WAAA", 1, 1);
        saveStation("10008", "MOVE", 2, 1);
        saveStation("10004", "WDPT", 3, 0);

        PrimeTimeActivity activity = open(PrimeTimeActivity.class, null).get();

        // Movies come first: every expected entry is from 10008, none from 10001.
        assertEquals(Arrays.asList("10008 Summer of Stars", "10008 The Long Road", "10008 The Last Train"),
                listed(activity));

        // Clicks the menu item whose id is Menu.FIRST; afterwards the list holds 10001's TV shows
        // and the subtitle reads "TV Shows".
        shadowOf(activity).clickMenuItem(Menu.FIRST);

        // The Corner Shop appears twice because each airing is its own row.
        assertEquals(Arrays.asList("10001 Harbor Lights", "10001 The Corner Shop", "10001 The Corner Shop",
                "10001 Night Shift"), listed(activity));
        assertEquals("TV Shows", activity.getSupportActionBar().getSubtitle());

        // The result code is read after finish() so it reflects whatever the activity set before
        // closing.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void tonightStaysListedWhenTheListsViewIsRecreated() throws Exception {
        saveStation("10008", "MOVE", 1, 1);
        PrimeTimeActivity activity = open(PrimeTimeActivity.class, null).get();
        assertEquals(3, listed(activity).size());

        // Detaches and re-attaches the list fragment found by its tag, so the three programs must
        // be shown again without a new test setup.
        recreateView(activity.getSupportFragmentManager().findFragmentByTag("program_list_fragment"));
        assertEquals(3, listed(activity).size());
    }

    @Test
    public void aServerErrorOffersARetryThatLoadsTonight() throws Exception {
        saveStation("10008", "MOVE", 1, 1);
        // Stopping the server before the screen opens makes the first load fail, which brings up
        // the retry panel.
        server.stop();

        PrimeTimeActivity activity = open(PrimeTimeActivity.class, null).get();
        View panel = activity.findViewById(R.id.errorLayout);
        waitUntil("the retry panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.server_error_title),
                ((TextView) panel.findViewById(R.id.title)).getText().toString());

        // serve() stops the old server and points the base URL at a new one on a free port, so the
        // retry reaches a working service.
        serve(ListingsServer.start(0));
        activity.findViewById(R.id.buttonRetry).performClick();

        assertEquals(3, listed(activity).size());
        // A successful retry must also hide the error panel, not only fill the list.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
