/*
 * Runs the main TV guide screen: a drawer menu, a search box and a horizontal strip of time-slot
 * tabs above a StationListFragment that shows stations for a chosen time. loadTimeSlots rebuilds
 * the strip from TimeUtils slot rows, each holding a label and a start in epoch seconds. The
 * selected child index timeLineIndex sits one above the slot row because child 0 is a Today tab.
 * Picking a slot or a day turns autoMode off and passes that slot's start to the fragment through
 * updateCurrentTime, and resetToAutoTime goes back to the live slot. While resumed, a main-thread
 * Handler runs refreshGuideIfNeeded every two minutes to follow the clock and reload slots after a
 * day change. Lineup mode, first-run setup and startup prompts come from flags in the
 * UTILS_PREFERENCE SharedPreferences, and lineup changes restart the activity in a fresh task.
 */
package com.solnelix.tvlistings;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import app.dialogs.CategoryDialog;
import app.data2.ListingSyncTask;
import app.data2.ReminderDatabaseManager;
import app.data2.ReminderSyncTask;
import app.data2.StationDao;
import app.fragments.StationListFragment;
import app.schedule.TimeUtils;
import app.dialogs.MessageDialog;
import app.dialogs.RateAppDialog;
import app.dialogs.ReduceChannelsDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Drawer item taps, category choices from CategoryDialog and search text changes all come straight
 * to this activity through the three interfaces it implements.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CategoryDialog.CategoryDialogListener, SearchView.OnQueryTextListener  {

    DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    ConsentInformation consentInformation;
    StationListFragment guideFragment;
    /**
     * Column 0 of each row is the tab label and column 1 is the slot start as epoch seconds in
     * text, parsed with Long.parseLong wherever it is compared or passed on.
     */
    String[][] timeSlots;
    Calendar tomorrowCalendar;
    /**
     * Child index in layoutTimeLine, not a slot index: child 0 is the Today tab, so slot row i
     * sits at child i + 1 and the selected slot's data is timeSlots[timeLineIndex - 1]. It starts
     * at 1, the first slot.
     */
    int timeLineIndex = 1;
    String headendTitle = "", deviceName = "";
    /**
     * currentTimeUsed is the epoch-second time the guide is showing. lastCheckInterface is when
     * refreshGuideIfNeeded last ran and is set again at the end of every run, so the gap measured
     * there is normally the two-minute period.
     */
    long currentTimeUsed = TimeUtils.getCurrentEpochSeconds(), lastCheckInterface = 0L;
    /**
     * isTomorrow picks which day's slots loadTimeSlots builds. autoMode is true while the guide
     * follows the clock and goes false once the user picks a slot or a day.
     */
    boolean isTomorrow = false, autoMode = true;
    int stationCount = 0;
    /**
     * Guards onStationsDisplayed so runStartupPrompts runs from there only once per activity
     * instance; it is not stored in the saved-state bundle.
     */
    boolean startupPromptsDone = false;
    /**
     * Bound to the main looper so the refresh task touches views on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself 120000 ms (two minutes) after each check. In auto mode a slot change is
     * acted on once 10 s have passed since the last check, which every regular run exceeds. In
     * manual mode the gap must pass 900 s, which only happens after onPause has stopped the task
     * for that long.
     */
    Runnable autoRefreshTask = new Runnable() {
        public void run() {
            refreshGuideIfNeeded(autoMode ? 10L : 900L);
            handler.postDelayed(this, 120000L);
        }
    };

    /**
     * The launchers are field initializers because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> primeTimeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result)
                        {
                            // On OK the startup prompts run again. Then the guide scrolls to the
                            // returned position, but only if one is set and is not negative.
                            if (result.getResultCode() != RESULT_OK) return;
                            Intent data = result.getData();
                            runStartupPrompts();
                            if (data != null &&
                                    data.hasExtra("GUIDE_NAVIGATION_POSITION")) {
                                int navPosition = data.getIntExtra("GUIDE_NAVIGATION_POSITION", -1);
                                if (navPosition > -1 && guideFragment != null)
                                    guideFragment.scrollToPosition(navPosition);

                            }
                        }
                    });

    ActivityResultLauncher<Intent> stationSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result)
                        {
                            if (result.getResultCode() != RESULT_OK)
                                return;

                            result.getData();
                            // A changed station selection takes effect through a forced listing
                            // sync.
                            startListingSync();
                        }
                    });


    ActivityResultLauncher<Intent> customLineupConfigLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result)
                        {
                            if (result.getResultCode() != RESULT_OK)
                                return;

                            result.getData();

                            // Restarts this activity in a new, cleared task so onCreate runs with
                            // no saved state and reads the lineup preferences again.
                            Intent mainIntent =
                                    new Intent(MainActivity.this, MainActivity.class);
                            mainIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                        }
                    });


    ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result)
                        {
                            if (result.getResultCode() != RESULT_OK)
                                return;

                            result.getData();
                            // Settings may have changed the time format, so the tabs are rebuilt
                            // before the guide returns to the live slot.
                            loadTimeSlots();
                            resetToAutoTime();
                        }
                    });

    /**
     * Inflates with a null parent, so the layout root's own params are dropped and set here
     * instead: wrap content, weight 1 and a right margin from tab_time_right_margin.
     */
    private TextView createTimeSlotTab(String text) {
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.timeslot_item_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(0, 0, this.getResources().getDimensionPixelSize(
                R.dimen.tab_time_right_margin), 0);
        tab.setLayoutParams(params);
        tab.setText(text);
        return tab;
    }

    /**
     * Same sizing as createTimeSlotTab but with the day-tab layout, used for the Today and
     * Tomorrow tabs at the two ends of the strip.
     */
    private TextView createFixedTab(String text)
    {
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.timeslot_today_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(0, 0, this.getResources().getDimensionPixelSize(
                R.dimen.tab_time_right_margin), 0);
        tab.setLayoutParams(params);
        tab.setText(text);
        return tab;
    }

    /**
     * Runs the User Messaging Platform check. A successful consent info update goes on to
     * requestConsentUpdate, and a failure is only logged. onCreate calls it on a fresh start only,
     * not on recreation.
     */
    private void initConsentInfo()
    {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::requestConsentUpdate,
                MainActivity::logConsentError
        );
    }

    private static void logConsentError(FormError error)
    {
        Log.w("EU Consent:", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
    }

    /**
     * The SDK shows the consent form only when it reports that one is required; any error from the
     * form is logged.
     */
    private void requestConsentUpdate()
    {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                MainActivity::logConsentErrorIfPresent
        );
    }

    /**
     * The form callback gets null when there was no error, so null is skipped.
     */
    private static void logConsentErrorIfPresent(@Nullable FormError error)
    {
        if (error != null)
        {
            Log.w("EU Consent:", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        }
    }


    /**
     * Launched through stationSettingsLauncher, so an OK result from the custom lineup screen
     * forces a listing sync.
     */
    private void launchCustomLineupSettings() {
        Intent intent = new Intent(this, CustomLineupSettingsActivity.class);

        stationSettingsLauncher.launch(intent);
        overridePendingTransition(R.anim.intent_start_animation, R.anim.intent_close_animation);
    }

    /**
     * Returns the guide to the live slot. When tomorrow is shown, switching isTomorrow back and
     * reloading rebuilds every tab, so no highlight needs clearing. Otherwise the old tab's
     * highlight is cleared and the strip collapses. After that the current slot is selected, the
     * guide moves to now, and an open search is collapsed and emptied.
     */
    private void resetToAutoTime() {
        autoMode = true;
        if (isTomorrow) {
            isTomorrow = false;
            loadTimeSlots();
        } else {
            clearTimeLineSelection();
            findViewById(R.id.scrollTimeLine).setVisibility(View.GONE);
            findViewById(R.id.layoutTimeLineCollapsed).setVisibility(View.VISIBLE);
        }
        selectCurrentTimeLine();
        updateCurrentTime(String.valueOf(TimeUtils.getCurrentEpochSeconds()));
        if (searchView != null && searchView.isShown()) {
            searchMenuItem.collapseActionView();
            searchView.setQuery("", false);
        }
    }

    /**
     * Builds the title and subtitle from the day and the application's statusLabel; if reading the
     * label throws, it is treated as "None". Both formats use Locale.US, so day and month names
     * are English whatever the device locale.
     */
    private void updateActionBarTitles()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        String subtitle;
        try {
            subtitle = ((TVListingsApplication) getApplication()).statusLabel;
        }
        catch (Exception e) {
            e.printStackTrace();
            subtitle = "None";
        }
        String title;
        // For tomorrow the subtitle is tomorrow's date as weekday, short month and day. When the
        // status label is not "None", " - " and the label are appended.
        if (isTomorrow) {
            SimpleDateFormat formatDate = new SimpleDateFormat("EEEE, MMM d", Locale.US);
            title = "Tomorrow";
            subtitle = formatDate.format(new Date(
                    tomorrowCalendar.getTimeInMillis())) +
                    (!"None".equals(subtitle) ? (" - " + subtitle) : "");
        } else {
            Calendar currentCalendar = Calendar.getInstance();
            DateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.US);
            DateFormat zoneFormat = new SimpleDateFormat("z", Locale.US);
            title = dayFormat.format(new Date(
                    currentCalendar.getTimeInMillis()));
            String timeZone = zoneFormat.format(new Date(
                    currentCalendar.getTimeInMillis()));
            // For today the title is the weekday name. The time zone abbreviation fills the
            // subtitle only when there is no status label.
            if ("None".equals(subtitle))
                subtitle = timeZone;
        }
        actionBar.setTitle(title);
        actionBar.setSubtitle(subtitle);
    }

    private void saveLineupCustomFlag(SharedPreferences prefs, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", value);
        // commit writes to disk synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    /**
     * Collapses the strip and returns to live time, then asks ListingSyncTask for a run with
     * forceUpdate "1" and numberNextDays "0".
     */
    private void startListingSync() {
        findViewById(R.id.scrollTimeLine).setVisibility(View.GONE);
        findViewById(R.id.layoutTimeLineCollapsed).setVisibility(View.VISIBLE);
        resetToAutoTime();
        Map<String, String> params = new HashMap<>();

        params.put("forceUpdate", "1");
        params.put("numberNextDays", "0");
        ListingSyncTask.runSync(this, params);
    }

    /**
     * Maps messageId to text. Ids 1, 2 and 3 pick string resources, and 3 also changes the action
     * to "Settings". Any other id gives an empty message with "Retry". The snackbar is indefinite,
     * so it stays until its action is tapped or it is otherwise dismissed.
     */
    public void showRetrySnackbar(int messageId, final Callable retryAction) {
        String  message = "",
                action = "Retry";

        switch (messageId) {
            case 1:
                message = getResources().getString(R.string.msg_successful_data);
                break;
            case 2:
                message = getResources().getString(R.string.msg_no_data);
                break;
            case 3:
                message = getResources().getString(R.string.msg_empty_list);
                action = "Settings";
                break;
        }
        Snackbar.make(findViewById(R.id.swipeRefresh), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An exception from the retry action is printed here and not passed on.
                        try {
                            retryAction.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.orange))
            .show();
    }

    /**
     * After a new category is chosen, the list starts from the top and the guide returns to the
     * live slot.
     */
    @Override
    public void onCategoryChosen(DialogFragment dialog)
    {
        if (guideFragment != null)
            guideFragment.scrollToTop();
        updateActionBarTitles();
        resetToAutoTime();
    }

    /**
     * Re-sends the stored time unchanged, unlike updateCurrentTime, which parses and stores a new
     * one.
     */
    public void refreshGuideTime() {
        if (guideFragment != null)
            guideFragment.setCurrentTime(currentTimeUsed);
    }

    /**
     * timeUsed is an epoch-second string, as in timeSlots column 1, and a non-numeric value throws
     * NumberFormatException. The value is stored only when the fragment exists.
     */
    public void updateCurrentTime(String timeUsed) {
        if (guideFragment != null)
        {
            currentTimeUsed = Long.parseLong(timeUsed);
            guideFragment.refreshForTime(currentTimeUsed);
        }
    }

    /**
     * True while either a listing sync or a reminder sync runs. Lineup switching and custom lineup
     * setup refuse to start while this is true.
     */
    public boolean hasSyncInProgress() {
        return (ListingSyncTask.isAnyRunning() ||
                ReminderSyncTask.isSyncing());
    }

    /**
     * Handles at most one prompt per call. A pending rating request wins, and the
     * channel-reduction check only runs when no rating was requested this time.
     */
    public void runStartupPrompts()
    {
        SharedPreferences preferences =
                getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);

        boolean requestRatingAction =
                preferences.getBoolean("STARTUP_RATE_REQUEST_ACTION", false);

        if (requestRatingAction)
        {
            // Both flags are written before the review flow starts, so the request is used up even
            // if the flow fails. The same editor is handed on so the rating can be marked done
            // later.
            final SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("STARTUP_RATE_REQUEST_ACTION", false);
            editor.putBoolean("STARTUP_RATE_DONE", false);
            editor.apply();

            final ReviewManager manager =
                    ReviewManagerFactory.create(this);

            Task<ReviewInfo> request =
                    manager.requestReviewFlow();

            request.addOnCompleteListener(task ->
                    handleReviewResult(manager, editor, task));
        }

        boolean reduceRequestAction =
                preferences.getBoolean("STARTUP_REDUCE_CHANNEL_ACTION", false);

        if (reduceRequestAction && !requestRatingAction)
        {
            // If the active count cannot be read, it stays 0 and the pending flag is cleared
            // below.
            int activeCount = 0;
            try {
                StationDao dao = new StationDao(this, true);

                dao.open();
                activeCount = dao.countActiveStations();
                dao.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With more than 150 active stations the reduce dialog is shown, it cannot be
            // cancelled, and the flag is left set. At 150 or fewer the flag is cleared so the
            // check does not come back. For example, 151 shows the dialog and 150 clears the flag.
            if (activeCount > 150)
            {
                DialogFragment reduceDialog = new ReduceChannelsDialog();
                reduceDialog.setCancelable(false);
                reduceDialog.show(getSupportFragmentManager(), "ReduceActiveChannelDialogFragment");
            } else {
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean("STARTUP_REDUCE_CHANNEL_ACTION", false);
                editor.apply();
            }
        }
    }

    /**
     * A ready ReviewInfo launches the Play in-app review flow and records STARTUP_RATE_DONE when
     * that flow completes. A failed request shows the app's own rating dialog instead.
     */
    private void handleReviewResult(ReviewManager manager, SharedPreferences.Editor editor, Task<ReviewInfo> task)
    {
        if (task.isSuccessful())
        {
            ReviewInfo info = task.getResult();

            // continue to show playstore dialog
            Task<Void> flow =
                    manager.launchReviewFlow(this, info);
            flow.addOnCompleteListener(_void -> markRateDone(editor, _void));
        } else {
            // review flow unavailable, show the app's own rating dialog
            DialogFragment rateDialog = new RateAppDialog();
            rateDialog.setCancelable(false);
            // This callback arrives asynchronously, and show can throw, for example once the
            // activity state has been saved. The error is printed and the dialog is skipped.
            try {
                rateDialog.show(getSupportFragmentManager(), "RatingDialogFragment");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs when the review flow completes, whatever its outcome; the task itself is not read.
     */
    private static void markRateDone(SharedPreferences.Editor editor, Task<Void> task)
    {
        editor.putBoolean("STARTUP_RATE_DONE", true);
        editor.apply();
    }

    /**
     * Returns the child index of the slot that contains now. The loop finds the first slot
     * starting after now, and that slot's row index equals the child index of the slot before it.
     * Example: starts 10:00, 10:30, 11:00 with now 10:45 gives row 2, so child 2, the 10:30 slot.
     * If every slot starts later the result is 1. If none does, it is the length, the last slot's
     * child. A parse error or a null table gives 0.
     */
    public int findCurrentTimeLineIndex()
    {
        long currentSeconds = TimeUtils.getCurrentEpochSeconds();

        try {
            int resultIndex = 0;
            boolean foundIndex = false;

            for(int index = 0; index < timeSlots.length; index++)
            {
                if (Long.parseLong(timeSlots[index][1]) <= currentSeconds)
                    continue;

                resultIndex = index < 1 ? 1 : index;
                foundIndex = true;
                break;
            }
            return foundIndex ? resultIndex : timeSlots.length;
        }
        catch (Exception ignored) { }
        return 0;
    }

    public boolean isTomorrowSelected() {
        return isTomorrow;
    }

    /**
     * The result comes back to primeTimeLauncher, which can scroll the guide to a returned
     * position.
     */
    public void launchPrimeTimeActivity(Intent intent) {
        primeTimeLauncher.launch(intent);
        overridePendingTransition(R.anim.intent_start_animation, R.anim.intent_close_animation);
    }

    /**
     * Launches without the custom transition that the other launch helpers use; an OK result
     * triggers a listing sync.
     */
    public void launchStationSettings(Intent intent) {
        stationSettingsLauncher.launch(intent);
    }

    /**
     * Called by the guide after each station list update. The startup prompts run once, after the
     * first list is shown.
     */
    public void onStationsDisplayed() {
        if (startupPromptsDone) return;
        startupPromptsDone = true;
        runStartupPrompts();
    }

    @Override
    public boolean onQueryTextSubmit(String querys) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Filters the station list on every text change; returning true marks the change as
        // handled.
        if (guideFragment != null)
            guideFragment.filterStations(query);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The lineup mode decides both which channel-settings screen opens and whether the lineup
        // screen can be reached.
        SharedPreferences preferences =
                getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean isCustomLineup = preferences.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        Intent intent;

        if (id == R.id.nav_my_program) {
            intent = new Intent(this, MyProgramActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_primetime) {
            intent = new Intent(this, PrimeTimeActivity.class);
            primeTimeLauncher.launch(intent);
        } else if (id == R.id.nav_my_series) {
            intent = new Intent(this, MySeriesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_search_where_on) {
            intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_my_settings) {
            intent = new Intent(this, SettingsActivity.class);
            settingsLauncher.launch(intent);
        } else if (id == R.id.nav_my_channels) {
            intent = (isCustomLineup ? new Intent(this, CustomLineupSettingsActivity.class) :
                    new Intent(this, StationSettingsActivity.class));

            stationSettingsLauncher.launch(intent);
        } else if (id == R.id.nav_my_lineup) {
            // In custom mode the lineup screen is not opened. The user is asked to switch to
            // default mode first, and Yes performs the same switch as switchLineupMode(false).
            if (isCustomLineup) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor session = preferences.edit();

                        session.putBoolean("UTILS_IS_LINEUP_CUSTOM", false);
                        // The restart only happens when the commit succeeded, so the new task
                        // reads the saved mode. The ReminderDatabaseManager instance is cleared
                        // before that.
                        if (session.commit()) {
                            ReminderDatabaseManager.clearInstance();
                            Intent intent =
                                    new Intent(MainActivity.this, MainActivity.class);

                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                        }
                    }
                });
                alertDialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setMessage("You must switch to default channel lineup mode before using this feature, do you want to switch now?")
                        .setTitle("Change Channel Lineup");
                alertDialog.create().show();
            } else {
                intent = new Intent(this, LineupConfigActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_my_help) {
            intent = new Intent(this, HelpJSONActivity.class);
            startActivity(intent);
        }
        // Closes the drawer for every item, including when only the confirmation dialog was shown.
        drawerLayout.closeDrawers();

        return true;
    }

    @Override
    public void onBackPressed() {
        // A back press closes an open drawer first and only leaves the activity when the drawer is
        // already shut.
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);

        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The collapsed strip left after picking a time slot opens the strip again.
        findViewById(R.id.layoutTimeLineCollapsed).setOnClickListener(v -> showTimeLine());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The home button shows a menu icon and opens the drawer through onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_material_menu);
        }

        // isTomorrow must be restored before loadTimeSlots so the tabs are built for the right
        // day; the restore branch below reads it again.
        if (savedInstanceState != null)
            isTomorrow = savedInstanceState.getBoolean("isTomorrow");

        // initialize timeline slots
        loadTimeSlots();

        // check if lineup is customized
        final SharedPreferences preferences =
                getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        // UTILS_IS_LINEUP_CUSTOM selects the mode. UTILS_IS_HAS_DATA_LINEUP_CUSTOM is set once the
        // custom lineup screen has been opened from here.
        boolean isCustomLineup =
                preferences.getBoolean("UTILS_IS_LINEUP_CUSTOM", false),
        hasCustomLineupData =
                preferences.getBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", false);

        if (savedInstanceState == null) {
            lastCheckInterface = TimeUtils.getCurrentEpochSeconds();

            // Always true on a fresh start, since timeLineIndex starts at 1. The tabs already
            // exist because loadTimeSlots ran above.
            if (timeLineIndex == 1)
                selectCurrentTimeLine();

            long currentTime =
                    (currentTimeUsed = TimeUtils.getCurrentEpochSeconds());

            guideFragment = new StationListFragment();
            Bundle args = new Bundle();

            args.putLong("currentTime", currentTime);
            guideFragment.setArguments(args);

            // executePendingTransactions attaches the fragment right away, so it is in place
            // before onCreate goes on.
            getSupportFragmentManager().beginTransaction().add(R.id.swipeRefresh, guideFragment, "fragmentMain").commit();
            getSupportFragmentManager().executePendingTransactions();

            // With no stations, default mode stores STARTUP_CONFIG, opens lineup setup and
            // finishes this activity, while custom mode opens the custom lineup screen. With
            // stations, the custom screen opens only while custom mode has no data flag, and
            // saving the flag stops it from opening again.
            StationDao dao = new StationDao(this, true);
            dao.open();
            stationCount = dao.countStations();
            dao.close();

            if (stationCount > 0) {
                if (isCustomLineup && !hasCustomLineupData) {
                    launchCustomLineupSettings();
                    saveLineupCustomFlag(preferences, true);
                }
            } else {
                if (!isCustomLineup) {
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("STARTUP_CONFIG",
                            "STARTUP_VALUE_LINEUP");
                    editor.apply();
                    startActivity(
                            new Intent(this, LineupConfigActivity.class));
                    finish();
                } else {
                    launchCustomLineupSettings();
                    saveLineupCustomFlag(preferences, true);
                }
            }
            headendTitle = preferences.getString("UTILS_HEADEND_TITLE", "");
            deviceName = preferences.getString("UTILS_DEVICE_NAME", "");

            // initialize EU consent checking
            initConsentInfo();
        } else {
            // Restores what onSaveInstanceState stored under the same keys. The existing fragment
            // is found again by the "fragmentMain" key rather than created anew.
            headendTitle = savedInstanceState.getString("headendTitle");
            deviceName = savedInstanceState.getString("deviceName");
            timeLineIndex = savedInstanceState.getInt("timeLineIndex");
            highlightSelectedTab();
            currentTimeUsed = savedInstanceState.getLong("currentTimeUsed");
            isTomorrow = savedInstanceState.getBoolean("isTomorrow");
            autoMode = savedInstanceState.getBoolean("autoMode");
            stationCount = savedInstanceState.getInt("stationCount");
            lastCheckInterface = savedInstanceState.getLong("lastCheckInterface");
            guideFragment = (StationListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragmentMain");
        }
        // The strip is scrolled to the selected tab, and scrollTimeLine is brought to the front so
        // the expanded strip draws over its sibling views.
        scrollTimeLineToSelected();
        findViewById(R.id.scrollTimeLine).bringToFront();
        drawerLayout = findViewById(R.id.drawerLayout);
        // Hides the guide's ad while the drawer opens or is open and shows it again once the
        // drawer is shut. SETTLING while the drawer is not yet open marks an opening drawer; IDLE
        // while not open means it has finished closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.str_openned, R.string.str_closed) {

            @Override
            public void onDrawerOpened(View view)
            {
                super.onDrawerOpened(view);
                guideFragment.hideAd();
            }

            @Override
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
                guideFragment.showAd();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawerLayout.isDrawerOpen(GravityCompat.START))
                        guideFragment.hideAd();
                } else if (newState == DrawerLayout.STATE_IDLE) {
                    if (!drawerLayout.isDrawerOpen(GravityCompat.START))
                        guideFragment.showAd();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // Header content depends on the mode. Custom mode shows layoutCustom, the station count
        // and a child-account icon. Default mode shows the headend title and device name, in
        // layoutBlind when custom data exists and in layoutDefault otherwise.
        View header = navigationView.getHeaderView(0);
        final int defaultIcon = R.mipmap.ic_launcher_round;
        final TextView titleTextView =
                header.findViewById(R.id.txtViewHeadEnd),
                subTextView =
                        header.findViewById(R.id.txtViewDevice);
        ImageView logoImage = header.findViewById(R.id.drawerIconImage);
        int headerIcon;

        if (isCustomLineup)
        {
            // custom lineup
            final LinearLayout layout = header.findViewById(R.id.layoutCustom);

            layout.setVisibility(View.VISIBLE);
            titleTextView.setText("Customized Channel Lineup");
            subTextView.setText(this.stationCount + " channels");
            headerIcon = R.drawable.ic_material_account_child;
        } else if (hasCustomLineupData) {
            // default lineup, custom lineup data already present
            final LinearLayout layout = header.findViewById(R.id.layoutBlind);

            layout.setVisibility(View.VISIBLE);
            titleTextView.setText(this.headendTitle);
            subTextView.setText(this.deviceName);
            headerIcon = defaultIcon;
        } else {
            // default lineup mode
            final LinearLayout layout = header.findViewById(R.id.layoutDefault);

            layout.setVisibility(View.VISIBLE);
            titleTextView.setText(this.headendTitle);
            subTextView.setText(this.deviceName);
            headerIcon = defaultIcon;
        }
        logoImage.setImageResource(headerIcon);
    }

    // Called when the user clicks a time slot tab
    public void onTimeLineClick(View view)
    {
        autoMode = false;

        clearTimeLineSelection();
        // indexOfChild gives the tapped tab's child index. Child 0 is the Today tab, not a slot,
        // so that case falls back to the current slot.
        timeLineIndex = ((ViewGroup)findViewById(R.id.layoutTimeLine)).indexOfChild(view);
        if (timeLineIndex < 1) {
            timeLineIndex = 1;
            selectCurrentTimeLine();
        } else
            highlightSelectedTab();
        findViewById(R.id.scrollTimeLine).setVisibility(View.GONE);
        findViewById(R.id.layoutTimeLineCollapsed).setVisibility(View.VISIBLE);

        // The slot start is taken from column 1 of the tapped tab's row, which is one position
        // below its child index.
        updateCurrentTime(timeSlots[timeLineIndex - 1][1]);

        if (searchView != null && searchView.isShown()) {
            searchMenuItem.collapseActionView();
            searchView.setQuery("", false);
        }
    }

    // called when user clicks TODAY/TOMORROW
    public void onTimeLineMoveDayClick(View view)
    {
        autoMode = false;

        // loadTimeSlots rebuilds every tab, so the old highlight needs no clearing.
        isTomorrow = !isTomorrow;
        loadTimeSlots();
        String fromTimeStr;

        if (isTomorrow) {
            timeLineIndex = 1;
            highlightSelectedTab();
            scrollTimeLineToSelected();

            findViewById(R.id.scrollTimeLine).setVisibility(View.GONE);
            findViewById(R.id.layoutTimeLineCollapsed).setVisibility(View.VISIBLE);

            // start with first tab
            fromTimeStr = timeSlots[timeLineIndex - 1][1];
        } else {
            // 48 is kept only if selectCurrentTimeLine fails to parse; otherwise it is replaced by
            // the live slot. The strip stays open here, while the tomorrow branch collapses it.
            timeLineIndex = 48;
            selectCurrentTimeLine();
            scrollTimeLineToSelected();

            fromTimeStr = timeSlots[timeLineIndex - 1][1];
        }
        updateCurrentTime(fromTimeStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        // searchView and searchMenuItem stay null until the menu is built, which is why the other
        // methods check searchView before using it.
        inflater.inflate(R.menu.menu_main, menu);

        searchMenuItem = menu.findItem(R.id.mnuSearch);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search_channels));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // The home button opens the drawer directly rather than going through drawerToggle.
        if (id == android.R.id.home)
        {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        if (id == R.id.mnuSort)
        {
            showCategoryDialog();
            return true;
        }
        if (id == R.id.action_resume) {
            resetToAutoTime();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Every key here is read back in onCreate's restore branch, so the keys in both places
        // must stay identical.
        savedInstanceState.putInt("timeLineIndex", timeLineIndex);
        savedInstanceState.putLong("currentTimeUsed", currentTimeUsed);
        savedInstanceState.putString("headendTitle", headendTitle);
        savedInstanceState.putString("deviceName", deviceName);
        savedInstanceState.putBoolean("isTomorrow", isTomorrow);
        savedInstanceState.putBoolean("autoMode", autoMode);
        savedInstanceState.putInt("stationCount", stationCount);
        savedInstanceState.putLong("lastCheckInterface", lastCheckInterface);

        // save fragment
        getSupportFragmentManager().putFragment(savedInstanceState,"fragmentMain", guideFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the refresh loop half a second after resume. onPause removes it, so only one
        // chain is scheduled at a time.
        handler.postDelayed(autoRefreshTask, 500L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(autoRefreshTask);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public void loadTimeSlots() {
        SharedPreferences preferences =
                getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        // Only the value "24" forces 24-hour labels; any other value, including the default,
        // passes false.
        String timeFormat =
                preferences.getString("pref_time_format", "6");
        boolean forced24 = "24".equals(timeFormat);

        // tomorrowCalendar is recomputed on every load and is also read by updateActionBarTitles.
        tomorrowCalendar =
                Calendar.getInstance();
        tomorrowCalendar.add(Calendar.DATE, 1);

        if (isTomorrow)
            timeSlots =
                    TimeUtils.getTimeSlots(tomorrowCalendar, forced24);
        else
            timeSlots =
                    TimeUtils.getTimeSlots(Calendar.getInstance(), forced24);

        ViewGroup timeLine =
                (ViewGroup) findViewById(R.id.layoutTimeLine);

        // Children go in the order Today tab, one tab per slot, then Tomorrow tab, which is why
        // timeLineIndex is one more than the slot row. Only one day tab is visible: Today while
        // showing tomorrow, Tomorrow while showing today. Rebuilding drops any highlight, so
        // callers highlight again afterwards.
        timeLine.removeAllViews();

        View dayTab = createFixedTab("Today");
        dayTab.setVisibility(isTomorrow ? View.VISIBLE : View.GONE);
        timeLine.addView(dayTab);

        for (int itemNumber = 0; itemNumber < timeSlots.length;
             itemNumber++) {
            TextView tab = createTimeSlotTab(timeSlots[itemNumber][0]);
            timeLine.addView(tab);
        }
        dayTab = createFixedTab("Tomorrow");
        dayTab.setVisibility(isTomorrow ? View.GONE : View.VISIBLE);
        timeLine.addView(dayTab);
        updateActionBarTitles();
    }

    /**
     * Runs from autoRefreshTask. secondsInterval is how long since the last check a slot change
     * must wait before the guide resets to the live slot.
     */
    protected void refreshGuideIfNeeded(long secondsInterval) {
        long currentTime = TimeUtils.getCurrentEpochSeconds();
        long[] dateRange = TimeUtils.getTodayRange();
        long[] tomorrowRange = TimeUtils.getTomorrowRange();
        // timeLineIndex - 1 turns the child index into the slot row. A start that cannot be parsed
        // becomes 0, which is outside today's range and, on tomorrow, outside tomorrow's, so the
        // tabs are rebuilt.
        String selTimeStr = timeSlots[timeLineIndex - 1][1];
        long selTime;

        try {
            selTime = Long.parseLong(selTimeStr);
        } catch (Exception e) {
            e.printStackTrace();
            selTime = 0;
        }
        long secondsElapsed = currentTime - lastCheckInterface;

        // Holds when the selected slot is in today's range while showing today, or in tomorrow's
        // range while showing tomorrow. If not, the day has moved on, so the tabs are rebuilt and
        // the guide goes live.
        if ((selTime >= dateRange[0] && selTime <= dateRange[1] || isTomorrow) &&
                (!isTomorrow || (selTime >= tomorrowRange[0] && selTime <= tomorrowRange[1]))) {
            // Auto-mode example: the last check was 120 s ago and the clock has crossed into the
            // next slot, so 120 > 10 and the guide resets. A gap over 43200 s (12 hours) with no
            // reset rebuilds the tabs. Otherwise, on today, the fragment is only marked as
            // refreshed.
            if (findCurrentTimeLineIndex() != timeLineIndex && secondsElapsed > secondsInterval)
                resetToAutoTime();
            else if (secondsElapsed > 43200L) {
                loadTimeSlots();
                resetToAutoTime();
            } else if (guideFragment != null && !isTomorrow)
                guideFragment.markRefreshed();
        } else {
            loadTimeSlots();
            resetToAutoTime();
        }
        // Checked separately from the branch above. A gap over 1800 s scrolls to the top, and a
        // gap over 900 s refreshes the ad, even right after a reset.
        if (guideFragment != null && secondsElapsed > 1800L)
            guideFragment.scrollToTop();
        if (guideFragment != null && secondsElapsed > 900L)
            guideFragment.refreshAd();
        lastCheckInterface = currentTime;
    }

    /**
     * Resets the tab at timeLineIndex to the plain style; before API 23 setTextAppearance needs
     * the Context overload. It must run before timeLineIndex changes, or a different tab is
     * cleared.
     */
    public void clearTimeLineSelection() {
        TextView lastSelectedView = (TextView) ((ViewGroup)findViewById(
                R.id.layoutTimeLine)).getChildAt(timeLineIndex);

        lastSelectedView.setBackgroundResource(0);
        if (android.os.Build.VERSION.SDK_INT < 23)
            lastSelectedView.setTextAppearance(getApplicationContext(), R.style.CylanListItem);
        else
            lastSelectedView.setTextAppearance(R.style.CylanListItem);
    }

    /**
     * Same mapping as findCurrentTimeLineIndex, but stores the result in timeLineIndex and
     * highlights it. On a parse failure the previous index is kept.
     */
    public void selectCurrentTimeLine() {
        long currentTime = TimeUtils.getCurrentEpochSeconds();

        try {
            int itemNumber;
            for (itemNumber = 0; itemNumber < timeSlots.length;
                 itemNumber++) {
                long slotTime = Long.parseLong(timeSlots[itemNumber][1]);

                if (slotTime > currentTime) {
                    timeLineIndex = itemNumber;
                    if (timeLineIndex < 1)
                        // child 0 is the Today tab
                        timeLineIndex = 1;
                    break;
                }
            }
            // A loop that ends without finding a later slot means now is in or past the last slot,
            // whose child index is the table length.
            if (itemNumber >= timeSlots.length)
                timeLineIndex = timeSlots.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        highlightSelectedTab();
    }

    /**
     * Reopens the strip from its collapsed bar and scrolls the selected tab into view.
     */
    public void showTimeLine() {
        findViewById(R.id.scrollTimeLine).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTimeLineCollapsed).setVisibility(View.GONE);
        scrollTimeLineToSelected();
    }

    /**
     * Posted so it runs after layout, when getLeft returns the tab's real position. The scroll
     * leaves category_left_margin of space before the selected tab.
     */
    public void scrollTimeLineToSelected() {
        final HorizontalScrollView timeLineScrollView = (HorizontalScrollView) findViewById(R.id.scrollTimeLine);

        timeLineScrollView.post(new Runnable() {
            @Override
            public void run() {
                TextView timeView =
                        (TextView) ((ViewGroup) findViewById(
                                R.id.layoutTimeLine)).getChildAt(timeLineIndex);
                int leftMargin = getResources()
                        .getDimensionPixelSize(R.dimen.category_left_margin);
                int newLeft = timeView.getLeft() - leftMargin;
                timeLineScrollView.smoothScrollTo(newLeft, 0);
            }
        });
    }

    public void highlightSelectedTab() {
        TextView newSelectedView = (TextView) ((ViewGroup)findViewById(R.id.layoutTimeLine))
                .getChildAt(timeLineIndex);

        // getChildAt returns null for an index outside the children, and that case is skipped.
        if (newSelectedView != null) {
            newSelectedView.setBackgroundResource(R.drawable.bg_selected_rounded);
            if (android.os.Build.VERSION.SDK_INT < 23)
                newSelectedView.setTextAppearance(getApplicationContext(), R.style.CylanListHeader);
            else
                newSelectedView.setTextAppearance(R.style.CylanListHeader);
        }
    }

    /**
     * Forwarded to the guide fragment and dropped if the fragment does not exist yet.
     */
    public void showNoDataMessage(String dataMessage) {
        if (guideFragment != null)
            guideFragment.setNoDataMessage(dataMessage);
    }

    public void showLoadingProgress(int progressCurrent) {
        if (guideFragment != null)
            guideFragment.setLoadingProgress(progressCurrent);
    }

    /**
     * Refused with a wait message while a sync runs. An OK result from the config screen restarts
     * the activity through customLineupConfigLauncher.
     */
    public void openCustomLineupConfig(View view) {
        if (hasSyncInProgress()) {
            showProcessingMessage();
        } else {
            ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawers();

            Intent intent = new Intent(this, CustomLineupConfigActivity.class);

            customLineupConfigLauncher.launch(intent);
            overridePendingTransition(R.anim.intent_start_animation, R.anim.intent_close_animation);
        }
    }

    public void switchToCustomLineup(View view) {
        switchLineupMode(true);
    }

    public void switchToDefaultLineup(View view) {
        switchLineupMode(false);
    }

    public void showProcessingMessage() {
        // Cancelable notice shown when a lineup change is refused during a sync.
        MessageDialog dialog = new MessageDialog();
        dialog.setCancelable(true);

        Bundle args = new Bundle();

        args.putString("dialogTitle", "Please wait");
        args.putString("dialogMessage", "Current lineup is still processing. Please try again in a few seconds.");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "MessageDialogFragment");
    }

    /**
     * This activity implements CategoryDialogListener; its onCategoryChosen scrolls to the top and
     * returns to live time.
     */
    public void showCategoryDialog() {
        CategoryDialog dialog =
                new CategoryDialog();

        dialog.show(getSupportFragmentManager(), "MainCategoryDialogFragment");
    }

    /**
     * Refused with a wait message while any sync runs. Otherwise the new mode is saved with a
     * synchronous commit, and only if that succeeds is the ReminderDatabaseManager instance
     * cleared and the activity restarted in a fresh task, so onCreate reads the new mode.
     */
    public void switchLineupMode(boolean enableCustomMode) {
        if (hasSyncInProgress())
            showProcessingMessage();
        else {
            ((DrawerLayout)findViewById(R.id.drawerLayout)).closeDrawers();

            final SharedPreferences preferences =
                    getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor session = preferences.edit();

            session.putBoolean("UTILS_IS_LINEUP_CUSTOM", enableCustomMode);
            if (session.commit()) {
                ReminderDatabaseManager.clearInstance();
                Intent intent =
                        new Intent(this, MainActivity.class);

                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
            }
        }
    }
}
