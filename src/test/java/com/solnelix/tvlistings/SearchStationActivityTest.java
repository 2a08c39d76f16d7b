/*
 * Tests station search, both inside a custom lineup and on its own. Before each test the
 * custom-lineup flag is set and a four-station lineup is saved from the server. The first test
 * follows the path of adding a channel: from the lineup settings, into station search, through the
 * number dialog, then back with the result and saving. It then checks the saved order and number.
 * The second test checks the empty message when nothing matches.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchStationActivityTest extends StandInLineup {

    @Before
    public void customLineup() throws Exception {
        // The custom-lineup flag is committed before the lineup is saved, so the settings screen
        // opens in custom mode over the four saved stations.
        prefs.edit().putBoolean("UTILS_IS_LINEUP_CUSTOM", true).commit();
        saveLineup(context, "OTA3000003");
    }

    @Test
    public void channelAddedFromSearchComesFirstInTheCustomLineup() throws Exception {
        CustomLineupSettingsActivity settings = open(CustomLineupSettingsActivity.class, null).get();
        RecyclerView lineup = settings.findViewById(R.id.recyclerView);
        // Waits for all four rows of the saved lineup before adding a fifth.
        waitUntil("the custom lineup", () -> lineup.getAdapter() != null && lineup.getAdapter().getItemCount() == 4);

        settings.findViewById(R.id.add_button).performClick();
        // The intent the add button started for a result is kept, so the search screen can be
        // opened with it and its result handed back to the same request.
        Intent opened = shadowOf(settings).getNextStartedActivityForResult().intent;
        SearchStationActivity activity = search(open(SearchStationActivity.class, opened), "Sports");
        ListView results = activity.findViewById(R.id.stationList);
        // The results are polled until exactly two stations match "Sports".
        waitUntil("the results", () -> results.getAdapter() != null && results.getCount() == 2);
        // ListView only creates child rows on layout; rows() lays it out so getChildAt(0) has a
        // view to click.
        rows(results);
        results.getChildAt(0).findViewById(R.id.station_add_inactive_btn).performClick();
        waitUntil("the number dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) numberDialog.findViewById(R.id.cme_number)).setText("6");
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the activity's addedStations until the chosen channel has been recorded.
        waitUntil("the added channel", () -> !activity.addedStations.isEmpty());
        activity.finish();
        // Hands the search screen's result code and intent back to the settings screen, which is
        // what lets it add the channel before saving.
        shadowOf(settings).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(settings).clickMenuItem(R.id.action_save);

        List<Station> stations = savedStations();
        // Four stations from the lineup plus the added one give 5. The new channel must be first
        // with number 6, and WAAA, which was first before, must now be second.
        assertEquals(5, stations.size());
        assertEquals("SPRT", stations.get(0).getCallSign());
        assertEquals(6.0, stations.get(0).getStationNumber(), 0);
        assertEquals("WAAA", stations.get(1).getCallSign());
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyMessage() throws Exception {
        // An empty Intent rather than null, so the screen opens without any lineup-settings
        // extras.
        SearchStationActivity activity = search(open(SearchStationActivity.class, new Intent()), "no such channel");
        View empty = activity.findViewById(R.id.empty_holder);

        waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);

        ListView list = activity.findViewById(R.id.stationList);
        assertEquals(0, list.getCount());
        // Searches the visible texts of the whole fragment container, so the message is found
        // wherever in it the layout places it.
        assertTrue(texts(activity.findViewById(R.id.fragment_container)).contains("No channels found."));
    }
}
