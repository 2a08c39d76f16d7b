package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;

import com.solnelix.models.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import listingsserver.ListingsServer;

@RunWith(RobolectricTestRunner.class)
public class SearchStationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ListingsServer server;

    @Before
    public void customLineup() throws Exception {
        server = StandInLineup.startServer(context);
        context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("UTILS_IS_LINEUP_CUSTOM", true).commit();
        StandInLineup.saveLineup(context, "OTA3000003");
    }

    @After
    public void stop() {
        server.stop();
        ReminderDatabaseManager.clearInstance();
    }

    /** Types a search into an open search screen, as the search field does (singleTop). */
    private static SearchStationActivity search(ActivityController<SearchStationActivity> controller, String query) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return controller.get();
    }

    @Test
    public void channelAddedFromSearchComesFirstInTheCustomLineup() throws Exception {
        CustomLineupSettingsActivity settings = Robolectric.buildActivity(CustomLineupSettingsActivity.class).setup().get();
        RecyclerView lineup = settings.findViewById(R.id.recyclerView);
        StandInLineup.waitUntil("the custom lineup", () -> lineup.getAdapter() != null && lineup.getAdapter().getItemCount() == 4);

        settings.findViewById(R.id.add_button).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<SearchStationActivity> controller = Robolectric.buildActivity(SearchStationActivity.class, opened).setup();
        SearchStationActivity activity = search(controller, "Sports");
        ListView results = activity.findViewById(R.id.stationList);
        StandInLineup.waitUntil("the results", () -> results.getAdapter() != null && results.getCount() == 2);
        StandInLineup.rows(results);
        results.getChildAt(0).findViewById(R.id.station_add_inactive_btn).performClick();
        StandInLineup.waitUntil("the number dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) numberDialog.findViewById(R.id.cme_number)).setText("6");
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInLineup.waitUntil("the added channel", () -> !activity.addedStations.isEmpty());
        activity.finish();
        shadowOf(settings).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(settings).clickMenuItem(R.id.action_save);

        StationDao dao = new StationDao(context);
        dao.open();
        List<Station> stations = dao.getAllStations();
        dao.close();
        assertEquals(5, stations.size());
        assertEquals("SPRT", stations.get(0).getCallSign());
        assertEquals(6.0, stations.get(0).getStationNumber(), 0);
        assertEquals("WAAA", stations.get(1).getCallSign());
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyMessage() throws Exception {
        ActivityController<SearchStationActivity> controller =
                Robolectric.buildActivity(SearchStationActivity.class, new Intent()).setup();
        SearchStationActivity activity = search(controller, "no such channel");
        View empty = activity.findViewById(R.id.empty_holder);

        StandInLineup.waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);

        ListView list = activity.findViewById(R.id.stationList);
        assertEquals(0, list.getCount());
        assertTrue(StandInLineup.texts(activity.findViewById(R.id.fragment_container)).contains("No channels found."));
    }
}
