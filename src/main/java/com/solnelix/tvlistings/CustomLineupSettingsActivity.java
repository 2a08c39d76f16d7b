/*
 * Hosts the custom lineup editor fragment and routes the actions around it. These are adding
 * stations from a search screen, importing channels by zip code through a config screen,
 * refreshing channels from the server, and saving or discarding changes on exit. resultCode starts
 * as canceled and becomes OK only after a save or a successful station add, and finish reports it
 * to the caller. Results from the launched screens come back through two launchers registered at
 * construction. After recreation, the station update result is observed again, so a refresh still
 * reaches handleLineupResult.
 */
package com.solnelix.tvlistings;

import app.dialogs.EditStationDialog;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.SaveChangesConfirmDialog;
import app.dialogs.SortOrderDialog;
import app.fragments.CustomLineupFragment;
import app.guide.CustomLineupViewModel;
import app.guide.StationUpdateViewModel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.concurrent.Callable;

public class CustomLineupSettingsActivity extends AppCompatActivity
        implements SaveChangesConfirmDialog.SaveChangesConfirmListener, EditStationDialog.StationEditListener, SortOrderDialog.SortDialogListener
{
    /**
     * Created on first launch or restored from saved state under the key
     * "fragmentCustomLineupSettings"; most handlers check it for null before use.
     */
    CustomLineupFragment lineupFragment;
    /**
     * Assigned by UpdateChannelsClickListener; it is closed by looking up its tag in
     * dismissProcessingDialog, not through this field.
     */
    ProgressDialogFragment processingDialog;
    /**
     * Stays RESULT_CANCELED unless settings are saved or stations are added; it survives
     * recreation through the saved-state bundle.
     */
    int resultCode = RESULT_CANCELED;

    @Override
    public void onSortChanged(String sortValue)
    {
        // Sorting is delegated to the fragment and is skipped if none is attached.
        if(lineupFragment != null) lineupFragment.applySort(sortValue);
    }

    /*
    Ask for confirmation before adding channels from a Zip Code lineup
     */
    private void showZipCodeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(lineupFragment != null)
                {
                    // Make sure that any changes are saved before opening the zip code activity
                    lineupFragment.saveSettings();
                }
                // Runs whether or not a fragment exists; the config result is handled by
                // configLauncher, which reloads the lineup view model on RESULT_OK.
                launchConfigActivity();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        String msgText = "This allows you to add channels from an existing channel lineup via Zip Code.";
        builder.setMessage(msgText).setTitle("Confirm");
        // Show the alert dialog box
        builder.create().show();
    }

    private void handleLineupResult(StationUpdateViewModel viewModel, Integer errorCode)
    {
        // A positive code means failure and shows the error dialog; zero or a negative value
        // counts as success and reloads the channels.
        if(errorCode > 0)
        {
            showErrorDialog(errorCode, null);
        }
        else
        {
            reloadChannels();
        }
        // Detaching after the first result keeps one update from being handled again on later
        // emissions.
        viewModel.detachObserver(this);
    }

    private void launchConfigActivity()
    {
        Intent intent = new Intent(this, CustomLineupConfigActivity.class);
        // The config screen's result is handled by configLauncher below.
        configLauncher.launch((intent));
    }

    private void showChannelLimitDialog()
    {
        // Cancelable, so the user can dismiss it with back or an outside tap as well as its
        // button.
        MessageDialog dialog = new MessageDialog();
        dialog.setCancelable(true);
        Bundle arguments = new Bundle();
        arguments.putString("dialogTitle", "Channel Limit Reached");
        arguments.putString("dialogMessage", "You have reached the limit of 500 channels. Please delete unused channels and try again!");
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "MessageDialogFragment");
    }
    /*
    Show an error alert with an OK button.
     */
    public void showErrorDialog(int errorType, Callable retryTask)
    {
        // Dismiss the processing dialog if it's showing
        dismissProcessingDialog();
        String title = "";
        String msgText = "";
        // Only codes 1 and 2 have text; any other code shows a dialog with an empty title and
        // message.
        switch (errorType)
        {
            case 1:
                title = "No Internet Connection";
                msgText = "Please check your internet connection and try again.";
                break;
            case 2:
                title = "Temporary Server Error";
                msgText = "Please try again in a few minutes. Thank you for being patient!";
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setMessage(msgText).setTitle(title);
        // Show the alert dialog box
        builder.create().show();
    }

    public void dismissProcessingDialog()
    {
        String dialogFragmentTag = "ProcessingDialogFragment";
        // Looks up the tag UpdateChannelsClickListener shows the progress dialog under; if no
        // dialog with that tag is showing, nothing happens.
        DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogFragmentTag);
        if(f != null) f.dismiss();
    }

    public void setActionBarTitle(String title)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            // The text goes to the subtitle, not the title.
            actionBar.setSubtitle(title);
        }
    }

    public void reloadChannels()
    {
        // The view model is scoped to this activity, so this is the same instance configLauncher
        // reloads.
        CustomLineupViewModel model = new ViewModelProvider(this).get(CustomLineupViewModel.class);
        model.reload();
        // Also closes the progress dialog shown while channels were being updated.
        dismissProcessingDialog();
    }

    @Override
    public void onDiscard(DialogFragment dialog)
    {
        // Finishes with the current resultCode, which is still OK if stations were added earlier
        // in the session.
        finish();
    }

    @Override
    public void onSave(DialogFragment dialog)
    {
        if(lineupFragment != null) lineupFragment.saveSettings();
        // Marked OK after saving, so the caller sees the change even though back navigation was
        // used.
        resultCode = RESULT_OK;
        finish();
    }

    @Override
    public void onStationEdited(DialogFragment dialog)
    {
        // Redraws the list so the edited station's new values show.
        lineupFragment.refreshAdapter();
    }


    @Override
    public void finish()
    {
        // The result must be set before super.finish() for the caller to receive it.
        setResult(resultCode);
        super.finish();
        // The reverse slide pairs with the forward slide used when a screen is opened from here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves directly; the confirm dialog's onSave or onDiscard callback ends the
        // activity.
        SaveChangesConfirmDialog dialog = new SaveChangesConfirmDialog();
        dialog.show(getSupportFragmentManager(),"confirmStationSettingsDialogFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_lineup_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation, the fragment manager restores the fragment itself, so a new one is added
        // only on first creation.
        if (savedInstanceState == null)
        {
            // Create the lineup fragment
            lineupFragment = new CustomLineupFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, lineupFragment)
                    .commit();
            // Runs the add at once, so the fragment is attached before the button and menu
            // handlers can reach it.
            getSupportFragmentManager().executePendingTransactions();
        }
        else
        {
            resultCode = savedInstanceState.getInt("resultCode");
            lineupFragment = (CustomLineupFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragmentCustomLineupSettings");

            StationUpdateViewModel model = new ViewModelProvider(this).get(StationUpdateViewModel.class);
            // Observes again after recreation, so an update started before a configuration change
            // is still handled and its observer detached.
            model.getUpdateResult().observe(this, result -> handleLineupResult(model, result));
        }

        FloatingActionButton addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(lineupFragment != null)
                {

                    // The limit dialog appears only when the list holds more than 500 stations;
                    // with exactly 500 the search still opens.
                    if(lineupFragment.getStations().size() > 500)
                    {
                        showChannelLimitDialog();
                    }
                    else
                    {
                        Intent intent = new Intent(getBaseContext(), SearchStationActivity.class);
                        // searchLauncher receives the chosen stations when the search screen
                        // returns.
                        searchLauncher.launch(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_custom_lineup, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if(itemId == android.R.id. home)
        {
            // Up navigation takes the same save-or-discard prompt as the back button.
            onBackPressed();
            return true;
        }
        else if(itemId == R.id.action_save)
        {
            // Saves straight away, without the confirm dialog used for back navigation.
            if(lineupFragment != null) lineupFragment.saveSettings();
            resultCode = RESULT_OK;
            finish();
        }
        else if(itemId == R.id.find_by_zip_menu_item)
        {
            if (lineupFragment != null)
            {
                // Uses the same size check as the add button before the zip code import.
                if(lineupFragment.getStations().size() > 500)
                {
                    showChannelLimitDialog();
                }
                else
                {
                    showZipCodeDialog();
                }
            }
        }
        else if(itemId == R.id.update_channels_menu_item)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The OK handler shows a progress dialog, saves pending edits and starts the server
            // refresh.
            builder.setPositiveButton(R.string.ok, new UpdateChannelsClickListener(this));
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            String msgText = "Do you want to update the latest channel information from server?";
            builder.setMessage(msgText).setTitle("Update channels");
            // Show the alert dialog box
            builder.create().show();
        }
        // Only the home branch returns early; the save, zip and update branches also fall through
        // to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("resultCode",resultCode);
        // Stores the fragment reference under the same key that onCreate reads on recreation.
        getSupportFragmentManager().putFragment(outState, "fragmentCustomLineupSettings",lineupFragment);
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, which result
     * launchers require.
     */
    ActivityResultLauncher configLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback(){
        @Override
        public void onActivityResult(Object o){
            ActivityResult result = (ActivityResult) o;
            handleResult(result);
        }

        public void handleResult(ActivityResult result){
            // On RESULT_OK the lineup is reloaded from the view model; the returned intent's
            // contents are not read.
            if(result.getResultCode() == RESULT_OK)
            {
                Intent data = result.getData();
                CustomLineupViewModel model = new ViewModelProvider(CustomLineupSettingsActivity.this).get(CustomLineupViewModel.class);
                model.reload();
            }
        }
    });

    /**
     * Handles the search screen's result; each non-empty list of added stations is passed to the
     * fragment.
     */
    ActivityResultLauncher searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback(){
        @Override
        public void onActivityResult(Object o){
            ActivityResult result = (ActivityResult) o;
            handleResult(result);
        }

        public void handleResult(ActivityResult result){
            if(result.getResultCode() == RESULT_OK)
            {
                Intent data = result.getData();
                if (data != null)
                {
                    Bundle eBundle = data.getExtras();
                    // Added stations arrive as a serialized list under "STATION_ADDED_DATA_EXTRA".
                    List stationsAdded = (List)eBundle.getSerializable("STATION_ADDED_DATA_EXTRA");
                    if(stationsAdded != null && stationsAdded.size() > 0)
                    {
                        lineupFragment.addStations(stationsAdded);
                        // Marks the session as changed, so the caller sees OK even if the user
                        // later discards.
                        resultCode = RESULT_OK;
                    }
                }
                else
                {
                    // Reached only when the result is OK but no intent came back.
                    Log.e("Dev","stationsAdded is null");
                }
            }
        }
    });
}
