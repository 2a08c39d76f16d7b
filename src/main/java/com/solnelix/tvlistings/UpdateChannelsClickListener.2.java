package com.solnelix.tvlistings;

import app.dialogs.ProgressDialogFragment;
import app.guide.LineupViewModel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * OK handler of the "Update channels" dialog. It shows a progress dialog, loads the lineup for the
 * stored headend, and passes the result to the activity's review step.
 */
class UpdateChannelsClickListener implements DialogInterface.OnClickListener {
    final StationSettingsActivity activity;

    UpdateChannelsClickListener(StationSettingsActivity activity) {
        this.activity = activity;
    }

    private void applyUpdate(LineupViewModel lineupModel, List channelStubs) {
        // The observer is removed so the review runs once per load.
        lineupModel.removeStationsObserver(this.activity);
        this.activity.reviewLineupChanges(channelStubs, lineupModel.getLineupStations(), lineupModel.getChangedStations(), lineupModel.getHeadend());
    }

    private void showErrorIfFailed(Integer err) {
        if (err > 0) {
            this.activity.showError(err, (Callable) null);
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.processingDialog = new ProgressDialogFragment();
        this.activity.processingDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("dialogMessage", "Updating Channels...");
        this.activity.processingDialog.setArguments(bundle);
        // The tag must match the one StationSettingsActivity.dismissProcessingDialog() looks up.
        this.activity.processingDialog.show(this.activity.getSupportFragmentManager(), "ProcessingDialogFragment");
        SharedPreferences preferences = this.activity.getSharedPreferences("UTILS_PREFERENCE", Activity.MODE_PRIVATE);
        // Missing preferences fall back to "", which is passed to loadLineup as is.
        String headendId = preferences.getString("UTILS_HEADEND_ID", "");
        String deviceFlag = preferences.getString("UTILS_DEVICE_FLAG", "");
        LineupViewModel lineupModel = (LineupViewModel) new ViewModelProvider(this.activity).get(LineupViewModel.class);
        lineupModel.setOwner(this.activity);
        lineupModel.getErrorCode().observe(this.activity, value -> showErrorIfFailed((Integer) value));
        // The observers are bound to the activity's lifecycle, so they stop when it is destroyed.
        lineupModel.loadLineup(headendId, deviceFlag).observe(this.activity, value -> applyUpdate(lineupModel, (List) value));
    }
}
