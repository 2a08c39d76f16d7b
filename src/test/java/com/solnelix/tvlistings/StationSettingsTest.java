package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StationRecyclerAdapter;
import app.data2.StationDao;

import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationSettingsTest extends StandInLineup {

    @Before
    public void savedLineup() throws Exception {
        saveLineup(context, "OTA3000003");
    }

    private StationSettingsActivity openSettings() throws Exception {
        StationSettingsActivity activity = open(StationSettingsActivity.class, null).get();
        // The adapter appears once data loads. The wait also requires all four stations of the
        // lineup to be bound, because the taps below address rows by position.
        waitUntil("the channels", () -> channels(activity).getAdapter() != null
                && channels(activity).getAdapter().getItemCount() == 4);
        return activity;
    }

    private static RecyclerView channels(StationSettingsActivity activity) {
        return activity.findViewById(R.id.station_list);
    }

    /** Taps a check box of the channel row at position. */
    private static void tap(StationSettingsActivity activity, int position, int box) {
        // Called for its effect before getChildAt; its return value is not used.
        rows(channels(activity));
        channels(activity).getChildAt(position).findViewById(box).performClick();
    }

    @Test
    public void hiddenFavouriteAndReorderedChannelsAreSaved() throws Exception {
        StationSettingsActivity activity = openSettings();

        // Position 0 is WAAA and position 1 is WBBB. Going by the assertions below, the favourite
        // box leaves WAAA with stationActive 0, and the secondary box leaves WBBB with
        // stationFavorite 1.
        tap(activity, 0, R.id.favoritecheckbox);
        tap(activity, 1, R.id.secondarycheckbox);
        ((StationRecyclerAdapter) channels(activity).getAdapter()).onItemMove(2, 3);
        // The update item saves and closes the screen; both are checked below, the closing through
        // isFinishing.
        shadowOf(activity).clickMenuItem(R.id.update);

        List<Station> stations = savedStations();
        assertEquals("WAAA", stations.get(0).getCallSign());
        assertEquals(0, stations.get(0).getStationActive());
        assertEquals("WBBB", stations.get(1).getCallSign());
        assertEquals(1, stations.get(1).getStationFavorite());
        assertEquals("WDPT", stations.get(2).getCallSign());
        assertEquals("WCCC", stations.get(3).getCallSign());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithUnsavedChangesAsksToSave() throws Exception {
        StationSettingsActivity activity = openSettings();
        tap(activity, 0, R.id.favoritecheckbox);

        // A single unsaved change is enough for back to ask rather than leave.
        activity.onBackPressed();
        waitUntil("the save question", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(question.getWindow().getDecorView()).contains("Do you want to save your changes?"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer saves, and the test waits for finishing before reading the table.
        waitUntil("the save", activity::isFinishing);

        // This is the same favourite-box tap as in the first test, so the first station must come
        // back inactive.
        assertEquals(0, savedStations().get(0).getStationActive());
    }

    @Test
    public void updateFromTheServerShowsTheAddedChannelInTheReview() throws Exception {
        // Sets the headend id and deletes station 10004 locally, leaving the saved lineup one
        // station short of the server's. The review is then expected to show WDPT.
        prefs.edit().putString("UTILS_HEADEND_ID", "OTA3000003").commit();
        StationDao dao = new StationDao(context, true);
        dao.open();
        dao.deleteStation("10004");
        dao.close();
        StationSettingsActivity activity = open(StationSettingsActivity.class, null).get();
        waitUntil("the channels", () -> channels(activity).getAdapter() != null);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The review is started for a result, and Robolectric only records that start. The test
        // waits for the record, then opens the review itself from the recorded intent.
        waitUntil("the review", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent review = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LineupChangeReviewActivity.class.getName(), review.getComponent().getClassName());
        LineupChangeReviewActivity reviewActivity = open(LineupChangeReviewActivity.class, review).get();
        waitUntil("the added channel",
                () -> texts(reviewActivity.getWindow().getDecorView()).contains("WDPT"));
    }
}
