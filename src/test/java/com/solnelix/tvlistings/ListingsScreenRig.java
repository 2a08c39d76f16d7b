package com.solnelix.tvlistings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import app.data.ServiceUrls;
import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;

import com.solnelix.models.Station;

import listingsserver.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** What the listing screens' tests share: the stand-in server as the service, a saved lineup, waits. */
abstract class ListingsScreenRig {
    Context context;
    ListingsServer server;

    @Before
    public void useServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The view models' factory is a static that keeps the first test's application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        startServer();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop();
        ReminderDatabaseManager.clearInstance();
    }

    void startServer() throws IOException {
        server = ListingsServer.start(0);
        context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString(ServiceUrls.PREF_SERVICE_BASE_URL, server.baseUrl()).commit();
    }

    /** Saves one station of the user's default lineup. */
    void saveStation(String stationId, String callSign, int order, int active) {
        Station station = new Station();
        station.setStationId(stationId);
        station.setCallSign(callSign);
        station.setStationOrder(order);
        station.setStationActive(active);
        StationDao stationDao = new StationDao(context, true);
        stationDao.open();
        stationDao.insertStations(Collections.singletonList(station));
        stationDao.close();
    }

    /** Opens the program search and submits the query as the toolbar's search field does. */
    SearchActivity search(String query) throws InterruptedException {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        View progress = controller.get().findViewById(R.id.progress_layout);
        waitFor("search results", () -> progress.getVisibility() == View.GONE);
        return controller.get();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
