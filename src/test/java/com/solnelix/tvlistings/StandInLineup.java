package com.solnelix.tvlistings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.data.ServiceUrls;
import app.data2.StationDao;
import app.network.Json;
import app.network.Parsers;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import listingsserver.ListingsServer;

/** Test setup shared by the screen tests: the stand-in server, a saved lineup, waiting for threads. */
final class StandInLineup {

    private StandInLineup() {
    }

    /**
     * Starts the stand-in listings server and points the app's base URL setting at it. Also drops
     * the view model factory that lifecycle keeps in a static field: it would hand the view models
     * of this test the Application (and settings) of an earlier test.
     */
    static ListingsServer startServer(Context context) throws Exception {
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        ListingsServer server = ListingsServer.start(0);
        context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString(ServiceUrls.PREF_SERVICE_BASE_URL, server.baseUrl()).commit();
        return server;
    }

    /** Saves a provider's lineup from the server into the active database, as the lineup setup does. */
    static List<Station> saveLineup(Context context, String headendId) throws Exception {
        List<Station> stations = new ArrayList<>();
        for (Map<String, Object> s : Json.list(Json.post(context, ServiceURL.STATION_SERVICE_URL,
                Collections.singletonMap("headendId", headendId)), "stations")) {
            stations.add(Parsers.station(s));
        }
        StationDao dao = new StationDao(context, true);
        dao.open();
        dao.insertStations(stations);
        dao.close();
        return stations;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Lays the list out tall enough for all its rows and gives the texts of each row. */
    static List<String> rows(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The row whose texts contain key, or "". */
    static String row(ViewGroup list, String key) {
        for (String row : rows(list)) {
            if (row.contains(key)) {
                return row;
            }
        }
        return "";
    }

    /** The texts of the TextViews under view that are not gone, one per line. */
    static String texts(View view) {
        if (view.getVisibility() == View.GONE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
