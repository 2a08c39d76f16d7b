/*
 * Edits the station order and channel settings held by a StationSettingsFragment. A lineup refresh
 * chosen from the menu goes through UpdateChannelsClickListener. Channel stubs delivered by
 * LineupViewModel are stored with the added and removed stations as review state on
 * LineupChangeReviewActivity, shown there for confirmation when anything changed, and then saved;
 * after that the review state is cleared and the custom lineup and list are refreshed. Leaving
 * with back or home asks whether to save, and the answer sets the result code and decides whether
 * the station order is stored.
 */
package com.solnelix.tvlistings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.dialogs.ProgressDialogFragment;
import app.dialogs.SaveChangesConfirmDialog;
import app.dialogs.SortOrderDialog;
import app.fragments.StationSettingsFragment;
import app.guide.CustomLineupViewModel;
import app.guide.LineupViewModel;

import com.solnelix.models.Headend;

import java.util.List;
import java.util.concurrent.Callable;

public class StationSettingsActivity extends AppCompatActivity implements SaveChangesConfirmDialog.SaveChangesConfirmListener, SortOrderDialog.SortDialogListener {
    ProgressDialogFragment processingDialog;
    StationSettingsFragment settingsFragment;
    int resultCode = Activity.RESULT_OK;

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * activity result API requires.
     */
    ActivityResultLauncher lineupReviewLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object result) {
            handleResult((ActivityResult) result);
        }

        public void handleResult(ActivityResult result) {
            // On OK the reviewed stations are saved. Any other result, including the user backing
            // out of the review, drops the review state and closes the progress dialog without
            // saving.
            if (result.getResultCode() == Activity.RESULT_OK) {
                result.getData();
                saveReviewedLineup();
            } else {
                dismissProcessingDialog();
                LineupChangeReviewActivity.clearReviewState();
                LineupChangeReviewActivity.lineupStations = null;
            }

        }
    });

    private void showErrorIfFailed(Integer err) {
        // Zero and negative codes are ignored; 1 and 2 select the texts in showError.
        if (err > 0) {
            showError(err, null);
        }
    }

    /**
     * Passes the loaded stubs, with the view model's added and removed stations and headend, on to
     * reviewLineupChanges.
     */
    private void onLineupLoaded(LineupViewModel lineupViewModel, List channelStubs) {
        lineupViewModel.removeStationsObserver(this);

        reviewLineupChanges(channelStubs, lineupViewModel.getAddedStations(), lineupViewModel.getRemovedStations(), lineupViewModel.getHeadend());
    }

    /**
     * The save result value is not examined; the static review state is cleared before startUpdate
     * refreshes the channels and the list.
     */
    private void onLineupSaved(Integer res) {
        LineupChangeReviewActivity.clearReviewState();
        LineupChangeReviewActivity.lineupStations = null;
        startUpdate();
    }

    @Override
    public void onSortChanged(String sortBy) {
        if (settingsFragment != null) {
            settingsFragment.setPrimarySorting(sortBy);
        }
    }

    public void showError(int type, Callable retryAction) {
        String dialogMessage;
        String dialogTitle;
        // The progress dialog is closed first. A type other than 1 or 2 gives an alert with an
        // empty title and message.
        dismissProcessingDialog();
        dialogMessage = "";
        dialogTitle = dialogMessage;
        if (type == 1) {
            dialogTitle = "No Internet Connection";
            dialogMessage = "Please check your internet connection and try again.";
        } else if (type == 2) {
            dialogTitle = "Temporary Server Error";
            dialogMessage = "Please try again in a few minutes. Thank you for being patient!";
        }

        AlertDialog.Builder alertView = new AlertDialog.Builder(this);
        alertView.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertView.setMessage(dialogMessage).setTitle(dialogTitle);
        alertView.create().show();
    }

    public void dismissProcessingDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ProcessingDialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
    }

    protected void saveReviewedLineup() {
        // Saves what LineupChangeReviewActivity.lineupStations holds at this point and continues
        // in onLineupSaved when the returned LiveData emits.
        new ViewModelProvider(this).get(LineupViewModel.class).saveStations(LineupChangeReviewActivity.lineupStations)
                .observe(this, value -> onLineupSaved(value));
    }

    public void reviewLineupChanges(List lineup, List added, List removed, Headend headend) {
        // The review state is set before the branch because both the review screen and
        // saveReviewedLineup() read it.
        LineupChangeReviewActivity.setReviewState(lineup, added, removed, headend);
        // With no stations added or removed, the review screen is skipped and the save starts
        // directly.
        if (added.size() > 0 || removed.size() > 0) {
            Intent i = new Intent(this, LineupChangeReviewActivity.class);
            lineupReviewLauncher.launch(i);
            return;
        }

        saveReviewedLineup();
    }

    public void setTitleText(String text) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(text);
        }
    }

    public void startUpdate() {
        // The custom lineup is reloaded through its view model before the fragment redraws its
        // list.
        new ViewModelProvider(this).get(CustomLineupViewModel.class).refreshChannels();
        dismissProcessingDialog();
        if (settingsFragment != null) {
            settingsFragment.refreshList(true);
        }
    }

    @Override
    public void onSave(DialogFragment dialog) {
        if (settingsFragment != null) {
            settingsFragment.saveStationOrder();
        }
        // A confirmed save stores the current order before finishing with OK; a discard finishes
        // with CANCELED and stores nothing.
        resultCode = Activity.RESULT_OK;
        finish();
    }

    @Override
    public void onDiscard(DialogFragment dialog) {
        resultCode = Activity.RESULT_CANCELED;
        finish();
    }

    public void finish() {
        setResult(resultCode);
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_in_right);
    }

    public void onBackPressed() {
        // Back never closes the screen directly; it opens the confirm dialog, whose onSave or
        // onDiscard callback finishes.
        new SaveChangesConfirmDialog().show(getSupportFragmentManager(), "confirmStationSettingsDialogFragment");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            settingsFragment = new StationSettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, settingsFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // On recreation the fragment comes back from the saved state, and observers on the
            // surviving lineup view model are attached again, so an error or a loaded lineup
            // already emitted is still handled.
            settingsFragment = (StationSettingsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "stationSettingsFragment");
            LineupViewModel lineupModel = new ViewModelProvider(this).get(LineupViewModel.class);
            lineupModel.getErrorCode().observe(this, value -> showErrorIfFailed(value));
            lineupModel.getChannelStubs().observe(this, value -> onLineupLoaded(lineupModel, value));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update_channels, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.update) {
            // The update item stores the order and finishes; finish() then sets the result from
            // resultCode, which stays OK unless onDiscard changed it.
            if (settingsFragment != null) {
                settingsFragment.saveStationOrder();
            }

            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.refresh) {
            AlertDialog.Builder alertView = new AlertDialog.Builder(this);
            // Confirming starts the lineup update through UpdateChannelsClickListener, which
            // receives this activity; cancel only closes the dialog.
            alertView.setPositiveButton(R.string.ok, new UpdateChannelsClickListener(this));
            alertView.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertView.setMessage("Do you want to update the latest channel lineup from server?").setTitle("Update channels");
            alertView.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one onCreate reads on recreation.
        getSupportFragmentManager().putFragment(outState, "stationSettingsFragment", this.settingsFragment);
    }
}
