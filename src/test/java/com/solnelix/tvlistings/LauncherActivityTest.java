package com.solnelix.tvlistings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.data.ServiceUrls;
import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;
import app.schedule.TimeUtils;

import com.solnelix.models.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import listingsserver.ListingsServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
    private ListingsServer server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void resetViewModelFactory() {
        // lifecycle 2.3.1 keeps the first test's Application in a static view-model factory.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        ReminderDatabaseManager.clearInstance();
    }

    /** A lineup saved a while ago from Metro Cable, whose update check is due. */
    private void savedLineup() {
        prefs.edit().putString("STARTUP_CONFIG", "STARTUP_VALUE_MAIN")
                .putString("UTILS_HEADEND_ID", "CBL1000001").putString("UTILS_DEVICE_FLAG", "X")
                .putBoolean("STARTUP_CHECK_LINEUP_ACTION", true)
                .putLong("UTILS_LAST_RUN_CLEANER", TimeUtils.getCurrentEpochSeconds()).commit();
        StationDao dao = new StationDao(context, true);
        dao.open();
        for (int i = 1; i <= 12; i++) {
            ContentValues station = new ContentValues();
            station.put("stationId", String.valueOf(10000 + i));
            station.put("stationOrder", i);
            station.put("stationActive", 1);
            station.put("stationLastModify", TimeUtils.getCurrentEpochSeconds() - 86400);
            dao.insertStation(station);
        }
        dao.close();
    }

    private List<String> storedIds() {
        StationDao dao = new StationDao(context, true);
        dao.open();
        List<String> ids = new ArrayList<>();
        for (Object s : dao.getAllStations()) {
            ids.add(((Station) s).getStationId());
        }
        dao.close();
        return ids;
    }

    private void useServer(ListingsServer listingsServer) {
        server = listingsServer;
        prefs.edit().putString(ServiceUrls.PREF_SERVICE_BASE_URL, server.baseUrl()).commit();
    }

    private static String nextScreen(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        StandInLineup.waitUntil("the next screen", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    /** The texts of a review step and a click on its button. */
    private static String reviewStep(LineupChangeReviewActivity review, String tag) {
        Fragment step = review.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = step.getView().findViewById(R.id.list_view);
        String text = ((TextView) step.getView().findViewById(R.id.txtSummary)).getText() + ": "
                + ((Station) list.getItemAtPosition(0)).getStationId() + " of " + list.getCount();
        step.getView().findViewById(R.id.btnSubmit).performClick();
        return text;
    }

    @Test
    public void firstRunOpensTheLineupSetupAndCountsTheOpen() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals(LineupConfigActivity.class.getName(), nextScreen(launcher));
        assertTrue(launcher.isFinishing());
        assertEquals(1, prefs.getInt("STARTUP_COUNT_APP_OPENS", 0));
        assertEquals("STARTUP_VALUE_LINEUP", prefs.getString("STARTUP_CONFIG", ""));
    }

    @Test
    public void changedLineupIsReviewedAndApplied() throws Exception {
        // The provider drops channel 10012 and carries a new one, 10013.
        Path data = temp.newFolder("data").toPath();
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get("stubs/listings-server/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
        Path headends = data.resolve("headends.txt");
        Files.writeString(headends, Files.readString(headends).replace("10012=61", "10013=70"));
        Files.writeString(data.resolve("stations.txt"), "10013|113|WNEW|WNEW New Channel|70|1|0|East|News\n",
                StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        useServer(ListingsServer.start(0, data));
        savedLineup();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(LineupChangeReviewActivity.class.getName(), nextScreen(launcher));
        ShadowActivity shadow = shadowOf(launcher);
        Intent reviewIntent = shadow.getNextStartedActivityForResult().intent;

        LineupChangeReviewActivity review = Robolectric.buildActivity(LineupChangeReviewActivity.class, reviewIntent).setup().get();
        assertEquals("1 new channels: 10013 of 1", reviewStep(review, "fragment_lineup_change_add"));
        assertEquals("1 channels: 10012 of 1", reviewStep(review, "fragment_lineup_change_delete"));
        assertTrue(review.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());

        shadow.receiveResult(reviewIntent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), nextScreen(launcher));
        List<String> ids = storedIds();
        assertTrue(ids.contains("10013"));
        assertFalse(ids.contains("10012"));
        assertEquals(12, ids.size());
        assertFalse(prefs.getBoolean("STARTUP_CHECK_LINEUP_ACTION", true));
    }

    @Test
    public void unchangedLineupGoesStraightToTheGuide() throws Exception {
        useServer(ListingsServer.start(0));
        savedLineup();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), nextScreen(launcher));
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        assertEquals(12, storedIds().size());
        assertEquals(3, prefs.getInt("STARTUP_CHECK_LINEUP_VERSION", 0));
    }
}
