/*
 * Walks the custom-lineup flow end to end. It goes from the guide's navigation header into
 * CustomLineupConfigActivity, through a zip-code provider search and a pick of channels. It then
 * returns to a guide restarted in custom mode. Last, it flips the preference back and checks that
 * the default lineup saved at the start is unchanged, station by station and in order.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.data2.ReminderDatabaseManager;

import com.google.android.material.navigation.NavigationView;
import com.solnelix.models.Headend;
import com.solnelix.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomLineupConfigActivityTest extends StandInLineup {

    private static List<String> idsInOrder(List<Station> stations) {
        List<String> ids = new ArrayList<>();
        for (Station s : stations) {
            // Id and order together, so the comparison catches both a changed station and a moved
            // one.
            ids.add(s.getStationId() + "@" + s.getStationOrder());
        }
        return ids;
    }

    @Test
    public void threeChannelsChosenFromOneZipBecomeTheCustomGuide() throws Exception {
        // The default lineup saved before the flow is the baseline for the final comparison.
        List<Station> defaultLineup = saveLineup(context, "OTA3000003");
        MainActivity guide = openGuide(null).get();
        find(((NavigationView) guide.findViewById(R.id.nav_view)).getHeaderView(0), "Create custom lineup").performClick();
        // The guide starts the config screen for a result; the same intent opens it here and is
        // answered later through receiveResult.
        Intent opened = shadowOf(guide).getNextStartedActivityForResult().intent;
        CustomLineupConfigActivity activity = open(CustomLineupConfigActivity.class, opened).get();
        View screen = activity.getWindow().getDecorView();

        find(screen, "Add channels by zip code").performClick();
        ((EditText) activity.findViewById(R.id.zip_code_input)).setText("10001");
        activity.findViewById(R.id.zipcode_lookup_button).performClick();
        ListView providers = activity.findViewById(R.id.headend_list);
        waitUntil("the providers", () -> providers.getCount() > 0);
        for (int i = 0; i < providers.getCount(); i++) {
            if ("Metro Cable".equals(((Headend) providers.getItemAtPosition(i)).getName())) {
                // Only the provider named Metro Cable is clicked; its position also serves as the
                // row id.
                providers.performItemClick(null, i, i);
            }
        }
        ListView channels = activity.findViewById(R.id.list_view_stations);
        waitUntil("the channels", () -> channels.getCount() > 0);
        rows(channels);
        List<String> chosen = Arrays.asList("NWS24", "SPRT", "MOVE");
        for (int i = 0; i < channels.getCount(); i++) {
            if (chosen.contains(((Station) channels.getItemAtPosition(i)).getCallSign())) {
                // getChildAt uses the same index as getItemAtPosition only while every channel row
                // is on screen and the list is not scrolled.
                channels.getChildAt(i).findViewById(R.id.checkBox).performClick();
            }
        }
        find(screen, "Add selected channels").performClick();
        // The activity finishes itself once the lineup has been saved.
        waitUntil("the saved lineup", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("STARTUP_CUSTOM_CHECK_LINEUP_VERSION", 0));

        // The guide restarts in custom mode with the three channels only.
        shadowOf(guide).receiveResult(opened, Activity.RESULT_OK, null);
        List<String> rows = rows(openGuide(nextScreen(guide)).get().findViewById(R.id.stationList));
        // Empty rows are dropped before counting, leaving only channel rows.
        rows.removeIf(String::isEmpty);
        assertEquals(rows.toString(), 3, rows.size());
        for (int i = 0; i < 3; i++) {
            // Each row starts with its call sign and a line break, in the order listed: NWS24,
            // SPRT, MOVE.
            assertTrue(rows.get(i), rows.get(i).startsWith(chosen.get(i) + "\n"));
        }

        prefs.edit().putBoolean("UTILS_IS_LINEUP_CUSTOM", false).commit();
        ReminderDatabaseManager.clearInstance();
        assertEquals(idsInOrder(defaultLineup), idsInOrder(savedStations()));
    }
}
