/*
 * Walks through LineupConfigActivity, which a fresh activity opens before each test. A zip lookup
 * lists providers, choosing one loads its channels, and saving stores the stations and preferences
 * and then starts MainActivity. lookUp types the zip code and taps the lookup button. positionOf
 * finds a provider row by its name. The other tests cover an empty zip, a server that stops before
 * or after the providers load, and the retry path.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnelix.models.Headend;
import com.solnelix.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import listingsserver.ListingsServer;

@RunWith(RobolectricTestRunner.class)
public class LineupConfigActivityTest extends StandInLineup {
    private LineupConfigActivity activity;

    @Before
    public void openSetup() {
        activity = open(LineupConfigActivity.class, null).get();
    }

    private void lookUp(String zip) {
        ((EditText) activity.findViewById(R.id.zip_code_input)).setText(zip);
        activity.findViewById(R.id.zipcode_lookup_button).performClick();
    }

    /**
     * Returns -1 when no row has that provider name.
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Headend) list.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void zipProviderChannelsSaveStoresTheLineupAndOpensTheGuide() throws Exception {
        lookUp("10001");
        ListView providers = activity.findViewById(R.id.headend_list);
        waitUntil("the providers", () -> providers.getCount() > 0);
        assertEquals("10001 - New York (NY)", activity.getSupportActionBar().getTitle().toString());
        int cable = positionOf(providers, "Metro Cable");
        // The provider row is clicked with its position also passed as its id.
        providers.performItemClick(null, cable, cable);

        ListView channels = activity.findViewById(R.id.channelListView);
        waitUntil("the channels", () -> channels.getCount() > 0);
        assertEquals("12 channels", ((TextView) activity.findViewById(R.id.selectedCountLabel)).getText().toString());
        assertEquals("Metro Cable (Digital)", activity.getSupportActionBar().getTitle().toString());

        // The save action finishes the activity only after the lineup is stored, so the test waits
        // for isFinishing.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitUntil("the guide", () -> activity.isFinishing());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        List<Station> stored = savedStations();
        assertEquals(12, stored.size());
        assertEquals("10001", stored.get(0).getStationId());
        // Station orders start at 1, not 0.
        assertEquals(1, stored.get(0).getStationOrder());
        assertEquals("CBL1000001", prefs.getString("UTILS_HEADEND_ID", ""));
        assertEquals("X", prefs.getString("UTILS_DEVICE_FLAG", ""));
        assertEquals("10001", prefs.getString("UTILS_ZIP_CODE", ""));
        // Saving records the provider's lineup version, 3, which the launcher later compares
        // against the server.
        assertEquals(3, prefs.getInt("STARTUP_CHECK_LINEUP_VERSION", 0));
        assertEquals("STARTUP_VALUE_MAIN", prefs.getString("STARTUP_CONFIG", ""));
    }

    @Test
    public void selectAllBeforeTheChannelsLoadChangesNothing() throws Exception {
        lookUp("10001");
        ListView providers = activity.findViewById(R.id.headend_list);
        waitUntil("the providers", () -> providers.getCount() > 0);
        // The server stops after the providers load, so choosing a provider fails to fetch
        // channels and shows the error panel.
        server.stop();
        int cable = positionOf(providers, "Metro Cable");
        providers.performItemClick(null, cable, cable);
        View panel = activity.findViewById(R.id.custom_lineup_progress_layout);
        waitUntil("the error panel", () -> panel.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.checkBox).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the confirmation posted before the channel list is
        // checked; it stays at 0 rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.channelListView)).getCount());
    }

    @Test
    public void emptyZipShowsTheNoLineupMessageAndStays() throws Exception {
        // An empty zip shows the no-lineup message; the error panel stays hidden and no screen is
        // started.
        lookUp("");
        View empty = activity.findViewById(R.id.empty_panel);
        waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);

        assertEquals("No lineups found for this zip code.", ((TextView) empty).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_lineup_progress_layout).getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverDownShowsTheErrorPanelAndRetryLoadsTheProviders() throws Exception {
        server.stop();
        lookUp("10001");
        View panel = activity.findViewById(R.id.custom_lineup_progress_layout);
        waitUntil("the error panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Temporary Server Error",
                ((TextView) activity.findViewById(R.id.custom_lineup_progress_message_header)).getText().toString());

        // A new server is served, then the retry button on the error panel repeats the lookup.
        serve(ListingsServer.start(0));
        activity.findViewById(R.id.custom_lineup_progress_message_button).performClick();
        ListView providers = activity.findViewById(R.id.headend_list);
        waitUntil("the providers", () -> providers.getCount() > 0);
        assertEquals(View.GONE, panel.getVisibility());
        // Zip 10001 has six providers.
        assertEquals(6, providers.getCount());
    }
}
