/*
 * Only one of its two activity fields is set, depending on which constructor is used, and onClick
 * branches on that. In the default lineup path, the headend and device flag are read from private
 * preferences and two observers are attached to the activity-scoped LineupViewModel. Error codes
 * above zero show an error there, and loaded stubs go to review with the model's added and removed
 * stations. In the custom lineup path, earlier observers are detached before a new refresh is
 * observed, and its result either shows an error or reloads channels.
 */
package com.solnelix.tvlistings;

import app.dialogs.ProgressDialogFragment;
import app.guide.LineupViewModel;
import app.guide.StationUpdateViewModel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import java.util.List;

/**
 * Positive-button handler for the "Update channels" prompt. It shows a progress dialog, saves
 * pending edits, then starts a refresh.
 * Built with a StationSettingsActivity (default lineup), it instead loads the lineup for the
 * stored headend and passes the result to the activity's review step.
 */
class UpdateChannelsClickListener implements DialogInterface.OnClickListener
{
    /**
     * Null when built for a StationSettingsActivity.
     */
    final CustomLineupSettingsActivity activity;
    /**
     * Null when built for a CustomLineupSettingsActivity; onClick checks this field first to pick
     * the path.
     */
    final StationSettingsActivity settingsActivity;

    private void handleUpdateResult(StationUpdateViewModel model, Integer errorCode)
    {
        // Codes above zero pick the error dialog; showErrorDialog has text only for 1 and 2.
        if(errorCode > 0)
        {
            activity.showErrorDialog(errorCode, null);
        }
        else
        {
            activity.reloadChannels();
        }
        // Detaching after a result keeps one refresh from being handled twice.
        model.detachObserver(activity);
    }

    UpdateChannelsClickListener(CustomLineupSettingsActivity theActivity)
    {
        activity = theActivity;
        settingsActivity = null;
    }

    UpdateChannelsClickListener(StationSettingsActivity activity) {
        this.activity = null;
        this.settingsActivity = activity;
    }

    private void applyUpdate(LineupViewModel lineupModel, List channelStubs) {
        // Stops observing the station list before handing the loaded stubs and diffs to the review
        // step.
        lineupModel.removeStationsObserver(this.settingsActivity);
        this.settingsActivity.reviewLineupChanges(channelStubs, lineupModel.getAddedStations(), lineupModel.getRemovedStations(), lineupModel.getHeadend());
    }

    private void showErrorIfFailed(Integer err) {
        // Zero or a negative code is ignored here; a successful load is handled in applyUpdate.
        if (err > 0) {
            this.settingsActivity.showError(err, null);
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (settingsActivity != null) {
            this.settingsActivity.processingDialog = new ProgressDialogFragment();
            // Not cancelable, so the dialog stays up until the activity dismisses it.
            this.settingsActivity.processingDialog.setCancelable(false);
            Bundle bundle = new Bundle();
            bundle.putString("dialogMessage", "Updating Channels...");
            this.settingsActivity.processingDialog.setArguments(bundle);
            this.settingsActivity.processingDialog.show(this.settingsActivity.getSupportFragmentManager(), "ProcessingDialogFragment");
            SharedPreferences preferences = this.settingsActivity.getSharedPreferences("UTILS_PREFERENCE", Activity.MODE_PRIVATE);
            // Both values default to an empty string when nothing is stored.
            String headendId = preferences.getString("UTILS_HEADEND_ID", "");
            String deviceFlag = preferences.getString("UTILS_DEVICE_FLAG", "");
            LineupViewModel lineupModel = new ViewModelProvider(this.settingsActivity).get(LineupViewModel.class);
            // Both observers below are tied to the settings activity's lifecycle.
            lineupModel.setOwner(this.settingsActivity);
            lineupModel.getErrorCode().observe(this.settingsActivity, value -> showErrorIfFailed(value));
            lineupModel.loadLineup(headendId, deviceFlag).observe(this.settingsActivity, value -> applyUpdate(lineupModel, value));
            // Ends here, so the custom lineup steps below run only for the other constructor.
            return;
        }
        activity.processingDialog = new ProgressDialogFragment();
        activity.processingDialog.setCancelable(false);
        Bundle arguments = new Bundle();
        arguments.putString("dialogMessage","Updating Channels...");
        activity.processingDialog.setArguments(arguments);
        // Shown under the tag that dismissProcessingDialog looks up, which closes it after an
        // error or a reload.
        activity.processingDialog.show(activity.getSupportFragmentManager(), "ProcessingDialogFragment");

        // Saves pending edits before the refresh starts.
        if(activity.lineupFragment != null) activity.lineupFragment.saveSettings();
        StationUpdateViewModel model = new ViewModelProvider(activity).get(StationUpdateViewModel.class);
        // Clears any earlier observer for this activity before a new one is attached.
        model.detachObserver(activity);
        model.refresh().observe(activity, result -> handleUpdateResult(model, result));
    }
}
