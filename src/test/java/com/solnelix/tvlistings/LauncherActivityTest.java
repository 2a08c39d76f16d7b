/*
 * Checks how LauncherActivity routes startup from stored preferences and the stations table. A
 * first run goes to lineup setup, a saved lineup goes to MainActivity, and a lineup whose provider
 * version grew passes through LineupChangeReviewActivity before the guide. savedLineup writes the
 * preferences and twelve stations that a finished setup leaves. serveGrownLineup copies the stub
 * server's data into a temporary folder and edits it to version 4. The tests call openGuide before
 * opening the launcher, because that sync sets the lineup-change flags the launcher then reads.
 */
package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.ServiceUrls;
import app.data2.StationDao;
import app.schedule.TimeUtils;

import com.solnelix.models.Station;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import listingsserver.ListingsServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends StandInLineup {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A lineup saved a while ago from Metro Cable at its version 3. */
    private void savedLineup() {
        // commit writes synchronously, so the values are stored before any activity reads them.
        prefs.edit().putString("STARTUP_CONFIG", "STARTUP_VALUE_MAIN")
                .putString("UTILS_HEADEND_ID", "CBL1000001").putString("UTILS_DEVICE_FLAG", "X")
                .putInt("STARTUP_CHECK_LINEUP_VERSION", 3)
                .putLong("UTILS_LAST_RUN_CLEANER", TimeUtils.getCurrentEpochSeconds()).commit();
        StationDao dao = new StationDao(context, true);
        dao.open();
        // Stations 10001 to 10012 get orders 1 to 12, twelve in all, the same count Metro Cable
        // offers during setup.
        for (int i = 1; i <= 12; i++) {
            ContentValues station = new ContentValues();
            station.put("stationId", String.valueOf(10000 + i));
            station.put("stationOrder", i);
            station.put("stationActive", 1);
            // The last-modified time is set 86400 seconds, one day, in the past.
            station.put("stationLastModify", TimeUtils.getCurrentEpochSeconds() - 86400);
            dao.insertStation(station);
            dao.insertVersion(String.valueOf(10000 + i), 0);
        }
        dao.close();
    }

    private static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (Station s : savedStations()) {
            ids.add(s.getStationId());
        }
        return ids;
    }

    private static String nextScreenName(Activity activity) throws InterruptedException {
        return nextScreen(activity).getComponent().getClassName();
    }

    /** The texts of a review step and a click on its button. */
    private static String reviewStep(LineupChangeReviewActivity review, String tag) {
        Fragment step = review.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = step.getView().findViewById(R.id.list_view);
        // The result reads summary, first station id, then count, for example "1 new channels:
        // 10013 of 1".
        String text = ((TextView) step.getView().findViewById(R.id.txtSummary)).getText() + ": "
                + ((Station) list.getItemAtPosition(0)).getStationId() + " of " + list.getCount();
        // Submitting moves the review on to its next step, so the callers must take the steps in
        // order: add first, then delete.
        step.getView().findViewById(R.id.btnSubmit).performClick();
        return text;
    }

    @Test
    public void firstRunOpensTheLineupSetupAndCountsTheOpen() throws Exception {
        LauncherActivity launcher = open(LauncherActivity.class, null).get();

        assertEquals(LineupConfigActivity.class.getName(), nextScreenName(launcher));
        assertTrue(launcher.isFinishing());
        // A first run counts one open and switches STARTUP_CONFIG from unset to the lineup-setup
        // value.
        assertEquals(1, prefs.getInt("STARTUP_COUNT_APP_OPENS", 0));
        assertEquals("STARTUP_VALUE_LINEUP", prefs.getString("STARTUP_CONFIG", ""));
    }

    @Test
    public void upgradeRoutesOnWhenTheLauncherIsRecreatedWhileItRuns() throws Exception {
        savedLineup();
        // A service that answers (by hanging up) only once the launcher has been recreated.
        try (ServerSocket service = new ServerSocket(0)) {
            // The service base URL points at a local socket on a free port, so the upgrade's
            // request reaches this test instead of a real service.
            prefs.edit().putBoolean("STARTUP_CHECK_V2_UPGRADE_ACTION", true).putString(ServiceUrls.PREF_SERVICE_BASE_URL,
                    "http://127.0.0.1:" + service.getLocalPort() + "/").commit();
            ActivityController<LauncherActivity> launcher = open(LauncherActivity.class, null);
            launcher.recreate();
            // accept blocks until the launcher's request arrives, and close then hangs up. The
            // upgrade call therefore fails only after the recreate, and the recreated launcher
            // must still route to MainActivity.
            service.accept().close();

            assertEquals(MainActivity.class.getName(), nextScreenName(launcher.get()));
        }
    }

    /** The provider's lineup grows to version 4: it drops channel 10012 and carries a new one, 10013 (Harbor Lights all day). */
    private void serveGrownLineup() throws Exception {
        Path data = temp.newFolder("data").toPath();
        // The try block closes the directory stream, and the cast to Iterable lets a for-each loop
        // walk it.
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get("stubs/listings-server/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
        Path headends = data.resolve("headends.txt");
        // The headend's version field changes from 3 to 4, and the entry for 10012 at 61 is
        // swapped for 10013 at 70, so the provider drops one channel and adds another.
        Files.writeString(headends, Files.readString(headends).replace("|cable|3|", "|cable|4|")
                .replace("10012=61", "10013=70"));
        // APPEND adds a station row for 10013, and a schedule row for it follows, without
        // rewriting the copied files.
        Files.writeString(data.resolve("stations.txt"), "10013|113|WNEW|WNEW New Channel|70|1|0|East|News\n",
                StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        Files.writeString(data.resolve("schedule.txt"), "10013|0000 SH0001\n",
                StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        // The new server reads the edited folder rather than the stub data.
        serve(ListingsServer.start(0, data));
    }

    @Test
    public void changedLineupIsReviewedAndApplied() throws Exception {
        serveGrownLineup();
        savedLineup();
        // This sync sees version 4 against the stored 3 and sets STARTUP_CHECK_LINEUP_ACTION.
        openGuide(null);
        assertTrue(prefs.getBoolean("STARTUP_CHECK_LINEUP_ACTION", false));

        LauncherActivity launcher = open(LauncherActivity.class, null).get();
        assertEquals(LineupChangeReviewActivity.class.getName(), nextScreenName(launcher));
        ShadowActivity shadow = shadowOf(launcher);
        // The review is started for a result, so its intent is taken from the for-result queue and
        // reused below to answer it.
        Intent reviewIntent = shadow.getNextStartedActivityForResult().intent;

        LineupChangeReviewActivity review = open(LineupChangeReviewActivity.class, reviewIntent).get();
        assertEquals("1 new channels: 10013 of 1", reviewStep(review, "fragment_lineup_change_add"));
        assertEquals("1 channels: 10012 of 1", reviewStep(review, "fragment_lineup_change_delete"));
        assertTrue(review.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());

        // Robolectric does not hand the review's result back by itself, so the test passes
        // RESULT_OK to the launcher by hand.
        shadow.receiveResult(reviewIntent, Activity.RESULT_OK, null);
        Intent guideIntent = nextScreen(launcher);
        assertEquals(MainActivity.class.getName(), guideIntent.getComponent().getClassName());
        List<String> ids = storedIds();
        assertTrue(ids.contains("10013"));
        assertFalse(ids.contains("10012"));
        // Twelve stations remain: the twelve saved, minus 10012, plus 10013.
        assertEquals(12, ids.size());
        assertFalse(prefs.getBoolean("STARTUP_CHECK_LINEUP_ACTION", true));
        assertEquals(4, prefs.getInt("STARTUP_CHECK_LINEUP_VERSION", 0));
        MainActivity guide = openGuide(guideIntent).get();
        // WNEW is station 10013, and its appended schedule row is what gives it Harbor Lights.
        waitUntil("WNEW's listing", () -> row(guide.findViewById(R.id.stationList), "WNEW").contains("Harbor Lights"));
    }

    @Test
    public void launchGoesStraightToTheGuideWithoutANewerLineupOrWithTheSettingOff() throws Exception {
        savedLineup();
        openGuide(null);
        assertFalse(prefs.getBoolean("STARTUP_CHECK_LINEUP_ACTION", false));
        LauncherActivity launcher = open(LauncherActivity.class, null).get();
        assertEquals(MainActivity.class.getName(), nextScreenName(launcher));

        // A day later, when the stored listings have run out, the provider's lineup has grown.
        serveGrownLineup();
        // Zeroing UTILS_MAX_UPDATED_TIME lets the next openGuide sync again, and that sync now
        // sees version 4.
        prefs.edit().putLong("UTILS_MAX_UPDATED_TIME", 0).commit();
        openGuide(null);
        assertTrue(prefs.getBoolean("STARTUP_CHECK_LINEUP_ACTION", false));
        // With the auto-lineup setting off, the launcher goes straight to the guide even though
        // the change flag is set.
        prefs.edit().putBoolean("pref_enable_auto_lineup", false).commit();
        launcher = open(LauncherActivity.class, null).get();
        assertEquals(MainActivity.class.getName(), nextScreenName(launcher));
        // Exactly one screen was started: nextScreenName already took the MainActivity intent, so
        // nothing is left in the queue.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        // The stored stations and version 3 stay as they were, so the grown lineup was never
        // applied.
        assertTrue(storedIds().contains("10012"));
        assertEquals(3, prefs.getInt("STARTUP_CHECK_LINEUP_VERSION", 0));
    }

    @Test
    public void customLineupIsRefreshedOnceItsProviderGrew() throws Exception {
        long now = TimeUtils.getCurrentEpochSeconds();
        // A custom lineup on the same headend at version 3, last checked 31 × 86400 seconds (31
        // days) ago.
        prefs.edit().putBoolean("UTILS_IS_LINEUP_CUSTOM", true).putBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", true)
                .putString("UTILS_CUSTOM_HEADEND_ID", "CBL1000001")
                .putInt("STARTUP_CUSTOM_CHECK_LINEUP_VERSION", 3).putLong("UTILS_CUSTOM_LAST_RUN_CLEANER", now)
                .putLong("STARTUP_CUSTOM_CHECK_UPDATE", now - 31 * 86400).commit();
        savedLineup();
        serveGrownLineup();
        openGuide(null);
        assertTrue(prefs.getBoolean("STARTUP_CUSTOM_CHECK_LINEUP_ACTION", false));
        // Only the custom flag is raised; the main lineup's flag stays false.
        assertFalse(prefs.getBoolean("STARTUP_CHECK_LINEUP_ACTION", false));

        LauncherActivity launcher = open(LauncherActivity.class, null).get();
        assertEquals(MainActivity.class.getName(), nextScreenName(launcher));
        // The launcher clears the custom flag and moves the custom check time forward to now or
        // later.
        assertFalse(prefs.getBoolean("STARTUP_CUSTOM_CHECK_LINEUP_ACTION", true));
        assertTrue(prefs.getLong("STARTUP_CUSTOM_CHECK_UPDATE", 0) >= now);
    }
}
