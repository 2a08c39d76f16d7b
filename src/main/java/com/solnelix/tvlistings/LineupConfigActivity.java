/*
 * Runs the default lineup setup as a stack of fragment steps in one container: the zip code step
 * is added on first creation, and processZipCode and showStationPreview each hide the current step
 * and add the next. The fragments call back through HostActivity to move on, to show the progress
 * panel and to set the title. The save action is visible only while the stations step exists.
 * Saving checks that a channel is active, swaps the station table on a background task, then
 * writes the provider to the shared preferences and restarts on the guide.
 */
package com.solnelix.tvlistings;

import app.activities.HostActivity;

import app.data2.ReminderDao;
import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;

import app.dialogs.ProgressDialogFragment;

import app.fragments.HeadendListFragment;
import app.fragments.HeadendStationsFragment;
import app.fragments.ZipCodeFragment;

import app.guide.HeadendLineupViewModel;

import app.schedule.BackgroundTask;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;
import com.solnelix.models.Reminder;
import com.solnelix.models.Station;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sets up the default lineup: zip code, then the providers there, then the chosen provider's
 * channels (checked ones shown in the guide). Saving replaces the stored lineup and opens the
 * guide.
 */
public class LineupConfigActivity extends AppCompatActivity implements HostActivity {

    /**
     * Yes leaves setup without saving anything, and Cancel keeps the user on the channels step to
     * pick some.
     */
    private void showNoChannelsDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dlg.setMessage("You have not selected any channels yet. Do you want to exit?")
                .setTitle("No channel selected");
        dlg.create().show();
    }

    @Override
    public void showProgress(int progressType, Callable onRetryCallback) {
        // The panel is shown before its texts are set; types 1, 2 and 3 each pick a header and
        // text pair, and any other value keeps whatever text the views held.
        final RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.custom_lineup_progress_layout);
        Button progressActionButton = (Button) findViewById(R.id.custom_lineup_progress_message_button);
        progressLayout.setVisibility(View.VISIBLE);

        TextView titleView = (TextView) progressLayout.findViewById(R.id.custom_lineup_progress_message_header);
        TextView infoView = (TextView) progressLayout.findViewById(R.id.custom_lineup_progress_message_text);

        switch (progressType) {
            case 1:
                titleView.setText(R.string.lineup_conn_head);
                infoView.setText(R.string.lineup_conn_info);
                break;
            case 2:
                titleView.setText(R.string.lineup_server_head);
                infoView.setText(R.string.lineup_server_info);
                break;
            case 3:
                titleView.setText(R.string.lineup_data_head);
                infoView.setText(R.string.lineup_data_info);
                // Only type 3 relabels the button, so after it other types keep the retry label.
                progressActionButton.setText(R.string.lineup_retry);
                break;
        }

        // With a null callback no listener is set, so one from an earlier call stays on the
        // button.
        if (onRetryCallback != null) {
            progressActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The panel is hidden before the callback runs, so a retry that fails
                        // again can show it anew; exceptions from the callback are only printed.
                        progressLayout.setVisibility(View.GONE);
                        onRetryCallback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    private void showStep(Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        // findFragmentById returns the step added last, which is the one shown. Hiding it instead
        // of replacing it keeps its fragment and state, and back pops the add and shows it again.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .hide(getSupportFragmentManager().findFragmentById(R.id.custom_lineup_container))
                .add(R.id.custom_lineup_container, fragment, tag)
                .addToBackStack(null)
                .commit();
        // Run now so the new fragment can be found by its tag at once, as saveLineup and
        // onPrepareOptionsMenu do.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void showStationPreview(Headend selectedHeadend, LocationInfo loc) {
        Bundle args = new Bundle();
        // The chosen headend and location go as Serializable arguments, which survive the fragment
        // being recreated.
        args.putSerializable("ARG_HEADEND", selectedHeadend);
        args.putSerializable("ARG_LOCATION_INFO", loc);
        showStep(new HeadendStationsFragment(), args, "fragmentStationPreview");
    }

    @Override
    public void processZipCode(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a view has focus, since with none there is no window
        // token to pass.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        ZipCodeFragment zipCodeFragment = (ZipCodeFragment) getSupportFragmentManager().findFragmentByTag("fragmentZipCode");

        Bundle arguments = new Bundle();
        // The zip step is assumed to exist, as onCreate or the restored fragment manager provides
        // it; the city id is sent empty.
        arguments.putString("PARAM_ZIPCODE", zipCodeFragment.getZipCode());
        arguments.putString("PARAM_CITY_ID", "");
        showStep(new HeadendListFragment(), arguments, "fragmentHedend");
    }

    public void hideProcessingDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ProcessingDialogFragment");
        // With no dialog shown this does nothing, so a second call does nothing.
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
    }

    /**
     * Replaces the stored lineup with the provider's channels, numbered in list order, writes the
     * provider and location as the default lineup, then restarts on the guide.
     */
    public void saveLineup() {
        HeadendStationsFragment stationsFragment = (HeadendStationsFragment) getSupportFragmentManager().findFragmentByTag("fragmentStationPreview");
        // Called outside the channels step, or before its headend is known, the save does nothing.
        if (stationsFragment == null || stationsFragment.getHeadend() == null) {
            return;
        }
        final List<Station> stations = stationsFragment.getStations();
        final Headend headend = stationsFragment.getHeadend();
        final LocationInfo loc = stationsFragment.getLocationInfo();
        final int lineupVersion = new ViewModelProvider(this).get(HeadendLineupViewModel.class).getLineupVersion();

        int activeCount = 0;
        int index = 1;
        // Order numbers start at 1 and go to every station, active or not: for active flags 0, 1,
        // 0 the orders are 1, 2, 3 and activeCount is 1.
        for (Station s : stations) {
            s.setStationOrder(index++);
            activeCount += s.getStationActive() == 1 ? 1 : 0;
        }
        // The orders are already written to the stations when this aborts, but nothing is stored.
        if (activeCount == 0) {
            showNoChannelsDialog();
            return;
        }

        ProgressDialogFragment processingDialog = new ProgressDialogFragment();
        // Not cancelable, so the user cannot act while the table is being replaced; onPostExecute
        // dismisses it by its tag.
        processingDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("dialogMessage", "Saving Channels...");
        processingDialog.setArguments(bundle);
        processingDialog.show(getSupportFragmentManager(), "ProcessingDialogFragment");

        // The default lineup has its own database: leave custom mode first, as a mode switch does.
        final SharedPreferences prefs = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether it succeeded, so clearInstance runs only
        // when the flag was set and is now stored as off.
        if (prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false)
                && prefs.edit().putBoolean("UTILS_IS_LINEUP_CUSTOM", false).commit()) {
            ReminderDatabaseManager.clearInstance();
        }

        // The application context goes to the data objects used off the main thread.
        final Context context = getApplicationContext();
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... args) {
                // The program reminders go with the old lineup, so their alarms are cancelled.
                ReminderDao reminderDao = new ReminderDao(context);
                // Upcoming reminders are read with the current epoch seconds, and the database is
                // closed before their alarms are cancelled by program auto id.
                reminderDao.openDatabase();
                List<Reminder> reminders = reminderDao.getUpcomingReminders(TimeUtils.getCurrentEpochSeconds());
                reminderDao.closeDatabase();
                ReminderManager reminderManager = new ReminderManager(context);
                for (Reminder reminder : reminders) {
                    reminderManager.cancelAlarm(reminder.getProgramAutoId());
                }

                StationDao stationDao = new StationDao(context, true);
                stationDao.open();
                stationDao.beginTransaction();
                // Delete, insert and orphan cleanup commit together: an exception skips
                // setTransactionSuccessful, so endTransaction in finally discards the work and the
                // old lineup stays.
                try {
                    stationDao.deleteAll();
                    stationDao.insertStations(stations);
                    stationDao.deleteOrphanReminders();
                    stationDao.setTransactionSuccessful();
                    // The returned value reaches onPostExecute as the Boolean it checks, and the
                    // finally block still closes the database first.
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                } finally {
                    stationDao.endTransaction();
                    stationDao.close();
                }
            }

            @Override
            protected void onPostExecute(Object saved) {
                // On failure the preferences keep the old provider and the user stays on this
                // step, though the custom-mode flag stays off.
                hideProcessingDialog();
                if (!(Boolean) saved) {
                    Toast.makeText(LineupConfigActivity.this, "Saving the channels has failed!", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor submit = prefs.edit();
                submit.putString("UTILS_HEADEND_ID", headend.getHeadendId());
                submit.putString("UTILS_DEVICE_FLAG", headend.getDeviceFlag());
                submit.putString("UTILS_HEADEND_TITLE", headend.getName());
                submit.putString("UTILS_DEVICE_NAME", headend.getDeviceName());
                submit.putFloat("UTILS_PRIME_TIME", (float) headend.getPrimeTime());
                // With no location, the stored zip, country and city keep their previous values.
                if (loc != null) {
                    submit.putString("UTILS_ZIP_CODE", loc.getZipCode());
                    submit.putInt("UTILS_COUNTRY_ID", loc.getCountryId());
                    submit.putInt("UTILS_CITY_ID", loc.getCityId());
                }
                // Zeroed so the guide syncs its listings and reminders on open.
                submit.putLong("UTILS_MAX_UPDATED_TIME", 0);
                submit.putLong("UTILS_LAST_UPDATE_REMINDER", 0);
                // lineupVersion was read on the main thread before the task began.
                submit.putInt("STARTUP_CHECK_LINEUP_VERSION", lineupVersion);
                submit.putBoolean("STARTUP_CHECK_LINEUP_ACTION", false);
                submit.putString("STARTUP_CONFIG", "STARTUP_VALUE_MAIN");
                // apply stores asynchronously but updates the in-memory preferences at once, so
                // the guide started next reads the new values.
                submit.apply();

                // Clearing the task means back from the guide does not return to setup.
                startActivity(new Intent(LineupConfigActivity.this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // The progress layout is hidden before normal back handling.
        findViewById(R.id.custom_lineup_progress_layout).setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_lineup_config);
        Toolbar themedToolbar = (Toolbar) findViewById(R.id.custom_lineup_settings_toolbar);
        setSupportActionBar(themedToolbar);
        // On recreation the fragment manager restores the steps.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.custom_lineup_container, new ZipCodeFragment(), "fragmentZipCode")
                    .commit();
            // Run now so processZipCode can find the zip step by its tag.
            getSupportFragmentManager().executePendingTransactions();
        }
        // The save action shows on the channels step only.
        getSupportFragmentManager().addOnBackStackChangedListener(this::invalidateOptionsMenu);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is added in code and hidden by onPrepareOptionsMenu until the channels
        // step is shown.
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_save).setVisible(getSupportFragmentManager().findFragmentByTag("fragmentStationPreview") != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up acts as back, stepping to the previous setup step before leaving.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_save) {
            saveLineup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
