package com.solnelix.tvlistings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ServiceUrls;
import app.data2.ListingSyncTask;
import app.data2.ReminderDao;
import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;
import app.network.Json;
import app.network.Parsers;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Station;

import listingsserver.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server as the service, a saved lineup, waiting for threads,
 * reading rows, and the screens a test opens, which are destroyed after it so none outlives it.
 */
public abstract class StandInLineup {
    /**
     * The Robolectric application, shared by every helper and by the DAOs.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * The app's preference file, which also holds the service base URL that pointAt() writes.
     */
    protected final SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
    protected ListingsServer server;
    /**
     * Every controller from open(), closed in closeScreens() so no activity outlives its test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void useServer() throws Exception {
        server = startServer(context);
        // Lets tests assert on exact alarms, as ShowSettingsTest does.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void closeScreens() {
        // Closes each screen the test opened, whatever state it is in.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        // The theme setting is a static of AppCompat that would recreate later tests' screens.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // A snackbar left showing would hold back every later test's snackbar (its timeout went with the looper).
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // Stops the current server, which may be the one serve() swapped in, and clears the
        // reminder database instance so the next test opens it again.
        server.stop();
        ReminderDatabaseManager.clearInstance();
    }

    /**
     * Starts the stand-in listings server and points the app's base URL setting at it. Also drops
     * the view model factory that lifecycle keeps in a static field: it would hand the view models
     * of this test the Application (and settings) of an earlier test.
     */
    static ListingsServer startServer(Context context) throws Exception {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Port 0 lets the server take any free port; baseUrl() then reports the real one.
        return pointAt(context, ListingsServer.start(0));
    }

    private static ListingsServer pointAt(Context context, ListingsServer server) {
        // commit() writes before returning, so the URL is in place before any screen reads it.
        context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString(ServiceUrls.PREF_SERVICE_BASE_URL, server.baseUrl()).commit();
        return server;
    }

    /** Stops the test's server and makes the given one the service. */
    protected void serve(ListingsServer next) {
        // The old server is stopped before the URL is moved, so no request can reach it
        // afterwards.
        server.stop();
        server = pointAt(context, next);
    }

    /** Builds the activity (intent may be null) and brings it to resumed; it is destroyed after the test. */
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the controller is recorded for closeScreens().
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Saves a provider's lineup from the server into the active database, as the lineup setup does. */
    static List<Station> saveLineup(Context context, String headendId) throws Exception {
        List<Station> stations = new ArrayList<>();
        // Posts the headend id to the station service and parses each entry of the reply's
        // "stations" list.
        for (Map<String, Object> s : Json.list(Json.post(context, ServiceURL.STATION_SERVICE_URL,
                Collections.singletonMap("headendId", headendId)), "stations")) {
            stations.add(Parsers.station(s));
        }
        // The parsed stations are saved in the order the server listed them, and also returned.
        saveStations(stations.toArray(new Station[0]));
        return stations;
    }

    /** Saves stations into the active lineup. */
    public static void saveStations(Station... stations) {
        // The second argument selects the store that savedStations() later reads from, as the
        // backup test relies on.
        StationDao dao = new StationDao(RuntimeEnvironment.getApplication(), true);
        dao.open();
        dao.insertStations(Arrays.asList(stations));
        dao.close();
    }

    /** Saves one station of the active lineup. */
    static void saveStation(String stationId, String callSign, int order, int active) {
        Station station = new Station();
        station.setStationId(stationId);
        station.setCallSign(callSign);
        station.setStationOrder(order);
        // active 1 shows the station and 0 hides it; order sets its place in the lineup.
        station.setStationActive(active);
        saveStations(station);
    }

    /** Saves a followed show, as the show screen saves it. */
    public static void followShow(String tvObjectId, String stationId, String title, int reminderBefore) {
        ContentValues show = new ContentValues();
        // The show id serves as its own parent program id.
        show.put("parentProgramId", tvObjectId);
        show.put("tvObjectId", tvObjectId);
        show.put("stationId", stationId);
        show.put("showTitle", title);
        show.put("showDes", "");
        show.put("showImgDir", "");
        show.put("showImgName", "");
        // autoSetReminder 1 marks the show as followed with reminders on; reminderBefore is stored
        // as given, for example 900.
        show.put("autoSetReminder", 1);
        show.put("showReminderBefore", reminderBefore);
        ReminderDao dao = new ReminderDao(RuntimeEnvironment.getApplication());
        dao.openDatabase();
        dao.insertShowReminder(show);
        dao.closeDatabase();
    }

    /** The stations of the active lineup, as the app reads them. */
    public static List<Station> savedStations() {
        // Returns the stations in the order the DAO gives them, which the tests compare directly.
        StationDao dao = new StationDao(RuntimeEnvironment.getApplication());
        dao.open();
        List<Station> stations = dao.getAllStations();
        dao.close();
        return stations;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 seconds. The condition is checked after each idle and
        // before sleeping, so one that already holds returns without waiting.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Fails the test with the name of what it waited for.
        fail("Timed out waiting for " + what);
    }

    /** Destroys the fragment's view and builds it again, as a return from the back stack does. */
    static void recreateView(Fragment fragment) {
        // commitNow() runs each transaction at once, so the view is fully destroyed before it is
        // rebuilt.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    /** Waits until the activity starts another and gives that one's intent. */
    static Intent nextScreen(Activity activity) throws InterruptedException {
        // Peeks while waiting so the intent is still there to be taken by
        // getNextStartedActivity().
        waitUntil("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the guide (intent may be null) and waits for its sync and station rows. */
    ActivityController<MainActivity> openGuide(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> guide = open(MainActivity.class, intent);
        settle(guide.get());
        return guide;
    }

    /** Waits for the guide's sync, which may start a moment after a tap, and its station rows. */
    static void settle(MainActivity guide) throws InterruptedException {
        // The short sleep lets a sync that starts late begin before isAnyRunning() is polled.
        Thread.sleep(200);
        waitUntil("the guide sync", () -> !ListingSyncTask.isAnyRunning());
        RecyclerView stations = guide.findViewById(R.id.stationList);
        waitUntil("the station rows", () -> stations.getAdapter() != null);
    }

    /** Types the query into an open search screen, as its search field does (singleTop). */
    static <T extends Activity> T search(ActivityController<T> screen, String query) {
        // Delivers the search as a new intent to the open screen, not as a new screen.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return screen.get();
    }

    /** Opens the program search, submits the query and waits for the results. */
    SearchActivity search(String query) throws InterruptedException {
        SearchActivity activity = search(open(SearchActivity.class, null), query);
        View progress = activity.findViewById(R.id.progress_layout);
        waitUntil("search results", () -> progress.getVisibility() == View.GONE);
        return activity;
    }

    /** Lays the list out tall enough for all its rows and gives the texts of each row. */
    static List<String> rows(ViewGroup list) {
        // Exact 1080 by 8000 specs make the list tall enough that it lays out all its rows.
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
        // An empty string, not null, when no row holds the key.
        return "";
    }

    /** The texts of the TextViews under view that are not gone, one per line. */
    public static String texts(View view) {
        // Only GONE views are skipped; INVISIBLE ones still count, unlike in find().
        if (view.getVisibility() == View.GONE) {
            return "";
        }
        if (view instanceof TextView) {
            // Any TextView subclass, such as a button or checkbox, adds its text here, and its
            // children are not searched.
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

    /** The visible TextView under view whose text is exactly text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text exactly, so a partial match does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition skips plain views, which have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
