/*
 * Decides at launch which background job to run before opening the start screen, based on flags in
 * the "UTILS_PREFERENCE" preferences: a lineup upgrade, a periodic update check for a custom
 * lineup, or an automatic update of the regular lineup. Each job runs through a ViewModel whose
 * LiveData result is observed here; after recreation the existing result is observed again instead
 * of restarting the job. A regular update is passed through LineupChangeReviewActivity via its
 * static fields and the activity-result launcher when it has station changes, then saved with
 * LineupViewModel.saveStations. Results are routed to routeToStartScreen, which starts the next
 * activity, updates the open counter and finishes this one.
 */
package com.solnelix.tvlistings;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;
import app.guide.LineupViewModel;
import app.guide.StationUpdateViewModel;
import app.guide.UpgradeViewModel;
import app.schedule.TimeUtils;

import com.solnelix.models.Headend;

import java.util.List;
import java.util.concurrent.Callable;

public class LauncherActivity extends AppCompatActivity
{
    /**
     * openNextScreen ignores its arguments, so a positive result and any other value both lead to
     * routeToStartScreen.
     */
    private void handleLineupStatus(Integer result) {
        if (result > 0){
            openNextScreen(result, null);
        }
        else {
            continueToStartScreen();
        }
    }

    /**
     * Only a positive status routes here; any other value does nothing, leaving the lineup
     * observer to continue the flow through applyLineupChanges.
     */
    private void routeOnUpdateError(Integer result) {
        if (result > 0){
            openNextScreen(result, null);
        }
    }

    /**
     * The model's stations observer for this activity is removed first, then the update's lineup,
     * added and removed stations and headend go to startLineupReview.
     */
    private void applyLineupChanges(LineupViewModel model, List lineup) {
        model.removeStationsObserver(this);
        startLineupReview(lineup, model.getAddedStations(), model.getRemovedStations(), model.getHeadend());
    }

    /**
     * Same rule as routeOnUpdateError, for the status observer attached after recreation.
     */
    private void routeOnRestoredUpdateError(Integer result) {
        if (result > 0){
            openNextScreen(result, null);
        }
    }

    private void applyPendingLineupChanges(LineupViewModel model, List lineup) {
        model.removeStationsObserver(this);
        startLineupReview(lineup, model.getAddedStations(), model.getRemovedStations(), model.getHeadend());
    }

    private void handleLineupStatusOrFinish(Integer result) {
        if (result > 0){
            openNextScreen(result, null);
        }
        else {
            continueToStartScreen();
        }
    }

    /**
     * Routes like handleLineupStatus, then asks the model to detach this activity's observer.
     */
    private void handleCustomUpdate(StationUpdateViewModel model, Integer result) {
        if (result > 0){
            openNextScreen(result, null);
        }
        else {
            continueToStartScreen();
        }

        model.detachObserver(this);
    }

    /**
     * The save result is not inspected; the static review state, lineupStations included, is
     * cleared so a later review starts from fresh lists, then the start screen opens.
     */
    private void discardLineupReview(Integer result) {
        LineupChangeReviewActivity.clearReviewState();
        LineupChangeReviewActivity.lineupStations = null;

        // Display launch UI
        continueToStartScreen();
    }

    /**
     * Both arguments are unused; it reads the preferences and routes exactly as
     * continueToStartScreen does.
     */
    public void openNextScreen(int outcome_or_error, Callable callback) {
        // Screen START routed to
        SharedPreferences utilsPref = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        routeToStartScreen(utilsPref);
    }

    /**
     * Picks the next activity from "STARTUP_CONFIG": "STARTUP_VALUE_MAIN" opens MainActivity and
     * any other non-empty value opens LineupConfigActivity. An empty value marks a first start,
     * handled in the else branch.
     */
    public void routeToStartScreen(SharedPreferences utilsPref) {
        final Intent launchIntent;
        boolean bHasCustomLineup = utilsPref.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        String screenStart = utilsPref.getString("STARTUP_CONFIG", "");

        if (!"".equals(screenStart)) {
            // Intent setup
            if ("STARTUP_VALUE_MAIN".equals(screenStart)) {
                launchIntent = new Intent(this, MainActivity.class);
            } else if ("STARTUP_VALUE_LINEUP".equals(screenStart)) {
                launchIntent = new Intent(this, LineupConfigActivity.class);
            } else {
                launchIntent = new Intent(this, LineupConfigActivity.class);
            }
        }
        else {
            // First start: both custom-lineup flags are reset, the reminder database instance is
            // cleared if the custom flag had been set, and "STARTUP_VALUE_LINEUP" is stored so
            // later starts take the non-empty branch.
            SharedPreferences.Editor editor = utilsPref.edit();

            editor.putBoolean("UTILS_IS_LINEUP_CUSTOM", false);
            editor.putBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", false);
            editor.apply();

            if (bHasCustomLineup) {
                ReminderDatabaseManager.clearInstance();
            }

            editor.putString("STARTUP_CONFIG", "STARTUP_VALUE_LINEUP");
            editor.apply();
            launchIntent = new Intent(this, LineupConfigActivity.class);
        }

        startActivity(launchIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // StartUp Counter
        boolean bShowRateDialog = false;
        boolean bShowReduceChannelDialog = false;

        int toShowRateDialogAt = 25;
        int toShowReduceChannelDialogAt = 10;

        int toShowRateDialogAt2 = 50;

        // The counter is read, incremented and written back each time this method routes.
        int appOpenCount = utilsPref.getInt("STARTUP_COUNT_APP_OPENS", 0);
        bShowRateDialog = utilsPref.getBoolean("STARTUP_RATE_DONE", false);
        bShowReduceChannelDialog = utilsPref.getBoolean("STARTUP_REDUCE_CHANNEL_DONE", false);

        appOpenCount++;

        SharedPreferences.Editor editor = utilsPref.edit();
        editor.putInt("STARTUP_COUNT_APP_OPENS", appOpenCount);

        // The rate request fires every 25 opens up to 25 and every 50 opens after that: counts 25,
        // 50 and 100 set "STARTUP_RATE_REQUEST_ACTION", while 75 gives 75 % 50 = 25 and sets
        // nothing.
        int mod = 0;

        if (appOpenCount > toShowRateDialogAt)
            mod = toShowRateDialogAt2;
        else
            mod = toShowRateDialogAt;

        if (appOpenCount % mod == 0) {
            editor.putBoolean("STARTUP_RATE_REQUEST_ACTION", true);
        }

        // Every tenth open sets the reduce-channel request, unless "STARTUP_REDUCE_CHANNEL_DONE"
        // is already true.
        if (appOpenCount % toShowReduceChannelDialogAt == 0) {
            if (!bShowReduceChannelDialog)
                editor.putBoolean("STARTUP_REDUCE_CHANNEL_ACTION", true);
        }

        editor.apply();
        // Finishes the launcher so back from the started screen does not return to it.
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Registers a high-importance channel with lights and vibration on each launch; creating a
     * channel again with the same id does not add a second one.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        CharSequence name = getString(R.string.channel_name_default);
        String description = getString(R.string.channel_description_default);
        String channelId = "NOTIFICATION_CHANNEL_DEFAULT_DUP";

        NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
        // wait.
        mChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400 });
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Saves lineupStations, which applyChanges in the review screen may have edited, and once the
     * save result arrives clears the review state and routes onward.
     */
    protected void saveReviewedLineup() {
        // Triggers changes to saved data
        LineupViewModel viewModel = new ViewModelProvider(this).get(LineupViewModel.class);
        LiveData liveData = viewModel.saveStations(LineupChangeReviewActivity.lineupStations);

        liveData.observe(this, result -> {
            discardLineupReview((Integer)result);
        });
    }

    /**
     * Runs the expired-reminder cleanup on a new thread so launch is not blocked; the DAO is
     * closed in finally even when opening or clearing throws, and errors are only printed.
     */
    public void runCacheCleanup() {
        new Thread(new Runnable() {
            public void run() {
                StationDao dao = new StationDao(getBaseContext());
                try {
                    dao.open();
                    dao.clearExpiredReminders();
                } catch (Throwable error) {
                    error.printStackTrace();
                } finally {
                    dao.close();
                }
            }
        }).start();
    }

    /**
     * The static review state is set before deciding, because both the review activity and
     * saveReviewedLineup read it; added and removed must not be null. When both are empty the
     * lineup is saved directly without showing the review.
     */
    public void startLineupReview(List lineupSaved, List added, List removed, Headend headend) {
        LineupChangeReviewActivity.setReviewState(lineupSaved, added, removed, headend);

        if (added.size() > 0 || removed.size() > 0) {
            Intent lineupIntent = new Intent(this, LineupChangeReviewActivity.class);
            lineupReviewLauncher.launch(lineupIntent);
        }
        else {
            saveReviewedLineup();
        }
    }

    public void continueToStartScreen() {
        // Screen START routed to
        SharedPreferences utilsPref = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        routeToStartScreen(utilsPref);
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the result API requires. RESULT_OK, set by applyChanges, saves the reviewed lineup; any
     * other code, including leaving with back, drops the review state and routes without saving.
     */
    ActivityResultLauncher<Intent> lineupReviewLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();

                saveReviewedLineup();
            }
            else {
                LineupChangeReviewActivity.clearReviewState();
                LineupChangeReviewActivity.lineupStations = null;

                // Screen START routed to
                SharedPreferences utilsPref = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                routeToStartScreen(utilsPref);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashScreen.installSplashScreen(this);

        // Registers a channel ID with the system (Android 8.0+)
        this.createNotificationChannel();

        SharedPreferences utilsPref = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean bHasCustomLineup = utilsPref.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        boolean bRunLineupUpgrade = utilsPref.getBoolean("STARTUP_CHECK_V2_UPGRADE_ACTION", false);

        // A custom lineup has its own upgrade flag
        boolean bRunUpgrade = bHasCustomLineup
                ? utilsPref.getBoolean("STARTUP_CUSTOM_CHECK_V2_UPGRADE_ACTION", false)
                : bRunLineupUpgrade;

        // The upgrade takes priority over both update checks and shows the jobs layout while it
        // runs.
        if (bRunUpgrade) {
            setContentView(R.layout.activity_launcher_jobs);

            // After recreation the upgrade is not started again; its result is observed instead.
            if (savedInstanceState != null) {
                new ViewModelProvider(this).get(UpgradeViewModel.class).getResult().observe(this, result -> {
                    handleLineupStatus(result);
                });
                return;
            }

            String lineupId = utilsPref.getString("UTILS_HEADEND_ID", "");
            // For a custom lineup the upgrade uses "UTILS_CUSTOM_HEADEND_ID" instead of
            // "UTILS_HEADEND_ID".
            String lineupIdLive = bHasCustomLineup ? utilsPref.getString("UTILS_CUSTOM_HEADEND_ID", "") : lineupId;

            UpgradeViewModel viewModel = new ViewModelProvider(this).get(UpgradeViewModel.class);
            LiveData outcome = viewModel.upgradeLineup(lineupIdLive);

            outcome.observe(this, result -> {
                handleLineupStatus((Integer) result);
            });
        }
        else if (bHasCustomLineup) {
            long now = TimeUtils.getCurrentEpochSeconds();

            // Clean up at most once a week (seconds)
            if (now - utilsPref.getLong("UTILS_CUSTOM_LAST_RUN_CLEANER", 0L) > 604800L) {
                runCacheCleanup();
                // The time is stored right after the thread starts, not when the cleanup
                // completes.
                utilsPref.edit().putLong("UTILS_CUSTOM_LAST_RUN_CLEANER", now).apply();
            }

            boolean bCheckLineup = utilsPref.getBoolean("STARTUP_CUSTOM_CHECK_LINEUP_ACTION", false);
            long lastUpdate = utilsPref.getLong("STARTUP_CUSTOM_CHECK_UPDATE", 0L);
            // Example: a last update 29 days ago gives 2505600 seconds, which is not above
            // 2592000, so the launcher routes straight on.
            long sinceUpdate = TimeUtils.getCurrentEpochSeconds() - lastUpdate;

            // Custom lineups are checked only after 30 days (seconds)
            if (!bCheckLineup || sinceUpdate <= 2592000L) {
                routeToStartScreen(utilsPref);
                return;
            }

            // The jobs layout is set only once a job will actually run; the paths that route away
            // earlier never set content.
            setContentView(R.layout.activity_launcher_jobs);

            // After recreation the StationUpdateViewModel still holds its result, so it is
            // observed rather than checking again.
            if (savedInstanceState != null) {
                StationUpdateViewModel model = new ViewModelProvider(this).get(StationUpdateViewModel.class);
                model.getResult().observe(this, result -> {
                    handleCustomUpdate(model, result);
                });
                return;
            }

            LiveData outcome = new ViewModelProvider(this).get(StationUpdateViewModel.class).checkForUpdates();
            outcome.observe(this, result -> {
                handleLineupStatusOrFinish((Integer) result);
            });
        }
        else {
            long now = TimeUtils.getCurrentEpochSeconds();

            // Clean up at most once a week (seconds)
            if (now - utilsPref.getLong("UTILS_LAST_RUN_CLEANER", 0L) > 604800L) {
                runCacheCleanup();
                utilsPref.edit().putLong("UTILS_LAST_RUN_CLEANER", now).apply();
            }

            // Without the check flag the regular lineup goes straight to the start screen.
            if (!utilsPref.getBoolean("STARTUP_CHECK_LINEUP_ACTION", false)) {
                routeToStartScreen(utilsPref);
                return;
            }

            setContentView(R.layout.activity_launcher_jobs);

            // "pref_enable_auto_lineup" defaults to true, so an unset preference still lets the
            // update run.
            if (!utilsPref.getBoolean("pref_enable_auto_lineup", true)) {
                routeToStartScreen(utilsPref);
                return;
            }

            // After recreation both the status and the stations LiveData of the surviving model
            // are observed, so either an error or the finished lineup continues the flow.
            if (savedInstanceState != null) {
                LineupViewModel model = new ViewModelProvider(this).get(LineupViewModel.class);
                model.getStatus().observe(this, result -> {
                    routeOnRestoredUpdateError(result);
                });
                model.getStations().observe(this, lineup -> {
                    applyPendingLineupChanges(model, lineup);
                });
                return;
            }

            Log.v("Launcher Activity", "Update channel lineup...");

            String lineupId = utilsPref.getString("UTILS_HEADEND_ID", "");
            String deviceFlag = utilsPref.getString("UTILS_DEVICE_FLAG", "");

            LineupViewModel model = new ViewModelProvider(this).get(LineupViewModel.class);
            // The status observer is attached before the update starts, so a positive status
            // routes to the start screen instead of waiting for a lineup.
            model.getStatus().observe(this, result -> {
                routeOnUpdateError(result);
            });

            LiveData outcome = model.updateLineup(lineupId, deviceFlag);
            // The lineup delivered here goes to applyLineupChanges, which starts the review or
            // saves directly.
            outcome.observe(this, lineup -> {
                applyLineupChanges(model, (List) lineup);
            });
        }
    }

}
