package com.solnelix.tvlistings;

import app.dialogs.ProgressDialogFragment;
import app.guide.StationUpdateViewModel;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

/**
 * Positive-button handler for the "Update channels" prompt. It shows a progress dialog, saves
 * pending edits, then starts a refresh.
 */
class UpdateChannelsClickListener implements DialogInterface.OnClickListener
{
    final CustomLineupSettingsActivity activity;

    /**
     * Same rule as the activity: a positive code is an error, and anything else reloads.
     */
    private void handleUpdateResult(StationUpdateViewModel model, Integer errorCode)
    {
        if(errorCode > 0)
        {
            activity.showErrorDialog(errorCode, null);
        }
        else
        {
            activity.reloadChannels();
        }
        model.detachObserver(activity);
    }

    UpdateChannelsClickListener(CustomLineupSettingsActivity theActivity)
    {
        activity = theActivity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.processingDialog = new ProgressDialogFragment();
        activity.processingDialog.k2(false);
        Bundle arguments = new Bundle();
        arguments.putString("dialogMessage","Updating Channels...");
        activity.processingDialog.J1(arguments);
        // dismissProcessingDialog looks the dialog up by this tag.
        activity.processingDialog.show(activity.getSupportFragmentManager(), "ProcessingDialogFragment");

        // Edits are saved before the refresh starts.
        if(activity.lineupFragment != null) activity.lineupFragment.saveSettings();
        StationUpdateViewModel model = new ViewModelProvider(activity).get(StationUpdateViewModel.class);
        // Any earlier observation is cleared first, so a repeated confirm does not handle one
        // result twice.
        model.detachObserver(activity);
        model.refresh().observe(activity, countResult -> handleUpdateResult(model, countResult));
    }
}
