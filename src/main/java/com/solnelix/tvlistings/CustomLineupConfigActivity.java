/*
 * Hosts the wizard that builds a custom channel lineup, stacking fragments in one container as the
 * user moves forward. onCreate shows a title screen, or the zip code screen if a custom lineup
 * already exists. Later steps go zip code, headend list, then channel selection, each hiding the
 * previous fragment and pushing onto the back stack. Completion goes through saveCustomLineup and
 * then LineupViewModel.addStations, whose count decides between finishing with RESULT_OK and
 * asking whether to exit. resultCode is the shared state that finish() reports.
 */
package com.solnelix.tvlistings;

import app.data2.ReminderDatabaseManager;

import app.dialogs.ProgressDialogFragment;

import app.fragments.ChannelSelectionFragment;
import app.fragments.HeadendListFragment;
import app.fragments.TitleFragment;
import app.fragments.ZipCodeFragment;

import app.guide.CustomLineupViewModel;
import app.guide.LineupViewModel;
import app.guide.HeadendLineupViewModel;

import app.activities.HostActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;
import com.solnelix.models.Station;

import java.util.List;
import java.util.concurrent.Callable;

public class CustomLineupConfigActivity extends AppCompatActivity implements HostActivity {
    private Fragment currentFragment;
    /**
     * Reported by finish(). It stays RESULT_CANCELED unless handleAddResult receives a non-zero
     * count.
     */
    private int resultCode = RESULT_CANCELED;

    /**
     * Yes ends the activity cancelled; Cancel only closes the dialog and leaves the user on the
     * current screen.
     */
    private void showNoChannelsDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resultCode = RESULT_CANCELED;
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
        AlertDialog alert = dlg.create();
        alert.show();
    }

    /**
     * Both add paths dismiss the processing dialog before acting on the count, so it is gone
     * before the exit prompt or the finish.
     */
    private void onStationsAdded(Integer value){
        hideProcessingDialog();
        handleAddResult(value);
    }

    private void onLineupAdded(Integer value){
        hideProcessingDialog();
        handleAddResult(value);
    }

    /**
     * Copies the loaded current stations into the custom lineup. The processing dialog shown by
     * createFromExistingLineup is dismissed later, in onLineupAdded.
     */
    private void onExistingLineupLoaded(List<Station> result){
        addStationsToLineup(result);
    }

    /**
     * Shows the overlay progress layout with texts for the given type: 1 connection, 2 server, 3
     * data. Only type 3 relabels the button as retry. Any other value shows the layout with
     * whatever texts it already held.
     */
    @Override
    public void showProgress(int progressType, Callable onRetryCallback){
        RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.custom_lineup_progress_layout);
        Button progressActionButton = (Button)findViewById(R.id.custom_lineup_progress_message_button);

        progressLayout.setVisibility(View.VISIBLE);

        TextView titleView = (TextView)progressLayout.findViewById(R.id.custom_lineup_progress_message_header);
        TextView infoView = (TextView)progressLayout.findViewById(R.id.custom_lineup_progress_message_text);

        switch (progressType){
            case 1:
                titleView.setText(getResources().getText(R.string.lineup_conn_head));
                infoView.setText(getResources().getText(R.string.lineup_conn_info));
                break;
            case 2:
                titleView.setText(getResources().getText(R.string.lineup_server_head));
                infoView.setText(getResources().getText(R.string.lineup_server_info));
                break;
            case 3:
                titleView.setText(getResources().getText(R.string.lineup_data_head));
                infoView.setText(getResources().getText(R.string.lineup_data_info));
                progressActionButton.setText(getResources().getText(R.string.lineup_retry));
                break;
        }

        // With no callback, the button keeps any listener set by an earlier call. The layout is
        // hidden before the retry runs, and exceptions from the callback are only logged.
        if(onRetryCallback != null){
            progressActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        progressLayout.setVisibility(View.GONE);
                        onRetryCallback.call();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setActionBarTitle(String title){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(title);
        }
    }

    /**
     * Opens channel selection for the chosen headend and location, passed as serializable
     * arguments. The fragment is tagged "fragmentStationPreview", the tag applyStations later
     * looks up.
     */
    @Override
    public void showStationPreview(Headend selectedHeadend, LocationInfo loc) {
        Fragment oldStationsFragment = getSupportFragmentManager().findFragmentById(R.id.custom_lineup_container);
        Fragment newStationsFragment;
        newStationsFragment = new ChannelSelectionFragment();
        Bundle args = new Bundle();

        args.putSerializable("ARG_HEADEND", selectedHeadend);
        args.putSerializable("ARG_LOCATION_INFO", loc);
        newStationsFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .hide(oldStationsFragment)
                .add(R.id.custom_lineup_container, newStationsFragment, "fragmentStationPreview")
                .addToBackStack(null)
                .commit();
        // Runs the commit now instead of on a later frame, so the fragment is attached before this
        // method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Uses the same tag that applyStations and createFromExistingLineup pass to show(). If no
     * dialog is showing, it does nothing.
     */
    public void hideProcessingDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ProcessingDialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
    }

    /**
     * Turns the existing lineup into a custom one. The headend and location are rebuilt from the
     * main preference keys, with prime time defaulting to 19 and the location's string fields left
     * empty, then saved with hasStationData true. The stations are renumbered in list order from 1
     * (three stations get 1, 2 and 3) and added; the count arrives in onLineupAdded.
     */
    public void addStationsToLineup(List<Station> stations) {
        SharedPreferences prefs = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        String headendID = prefs.getString("UTILS_HEADEND_ID", "");
        String deviceFlag = prefs.getString("UTILS_DEVICE_FLAG", "");
        String deviceName = prefs.getString("UTILS_DEVICE_NAME", "");
        String headendTitle = prefs.getString("UTILS_HEADEND_TITLE", "");
        double primeTime = prefs.getFloat("UTILS_PRIME_TIME", 19f);

        String zipCode = prefs.getString("UTILS_ZIP_CODE", "");
        int country = prefs.getInt("UTILS_COUNTRY_ID", 0);
        int city = prefs.getInt("UTILS_CITY_ID", 0);

        int currentLineupVersion = prefs.getInt("STARTUP_CHECK_LINEUP_VERSION", 0);

        Headend headend = new Headend(headendID, deviceFlag, deviceName, headendTitle, primeTime, "");
        LocationInfo loc = new LocationInfo(zipCode, city, "", "", country);
        saveCustomLineup(headend, loc, currentLineupVersion, true);

        int index = 1;
        for(Station s : stations){
            s.setStationOrder(index);
            index++;
        }

        LineupViewModel viewModel = new ViewModelProvider(CustomLineupConfigActivity.this).get(LineupViewModel.class);
        LiveData<Integer> addLiveData = viewModel.addStations(stations);
        addLiveData.observe(CustomLineupConfigActivity.this, result -> {onLineupAdded(result);});
    }


    /**
     * Pushes the headend list for a zip code and city id; processZipCode passes an empty city id.
     */
    public void showHeadendFragment(String zipCode, String cityId) {
        Fragment oldHeadendFragment = getSupportFragmentManager().findFragmentById(R.id.custom_lineup_container);
        Fragment newHeadendFragment = new HeadendListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PARAM_ZIPCODE", zipCode);
        arguments.putString("PARAM_CITY_ID", cityId);
        newHeadendFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .hide(oldHeadendFragment)
                .add(R.id.custom_lineup_container, newHeadendFragment, "fragmentHedend")
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * A result of 0 counts as nothing added and keeps the activity open behind the prompt. Any
     * other value, including a negative one, finishes with RESULT_OK.
     */
    public void handleAddResult(int result){
        if(result == 0){
            showNoChannelsDialog();
        }
        else{
            resultCode = RESULT_OK;
            finish();
        }
    }

    /**
     * Writes the custom lineup keys. The first time, it commits UTILS_IS_LINEUP_CUSTOM
     * synchronously and clears the ReminderDatabaseManager instance only if that write succeeds;
     * if the commit fails, nothing else is saved. The remaining keys go through an asynchronous
     * apply.
     */
    public void saveCustomLineup(Headend headendData, LocationInfo loc, int lineupVersion, boolean hasStationData) {
        SharedPreferences prefs = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);

        boolean isLineupCustom = prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);

        if(!isLineupCustom) {
            SharedPreferences.Editor submit = prefs.edit();
            submit.putBoolean("UTILS_IS_LINEUP_CUSTOM", true);
            boolean result = submit.commit();
            if(result){
                ReminderDatabaseManager.clearInstance();
            }
            else{
                return;
            }
        }

        SharedPreferences.Editor submit = prefs.edit();
        // Stored inverted: applyStations passes false and records true, while addStationsToLineup
        // passes true and records false.
        submit.putBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", !hasStationData);
        submit.putString("UTILS_CUSTOM_HEADEND_ID", headendData.getHeadendId());
        submit.putString("UTILS_CUSTOM_DEVICE_FLAG", headendData.getDeviceFlag());
        submit.putString("UTILS_CUSTOM_HEADEND_TITLE", headendData.getName());
        submit.putString("UTILS_CUSTOM_DEVICE_NAME", headendData.getDeviceName());
        submit.putFloat("UTILS_CUSTOM_PRIME_TIME", (float) headendData.getPrimeTime());

        // With a null location, the custom location keys keep their previous values.
        if(loc != null) {
            submit.putString("UTILS_CUSTOM_ZIP_CODE", loc.getZipCode());
            submit.putInt("UTILS_CUSTOM_COUNTRY_ID", loc.getCountryId());
            submit.putInt("UTILS_CUSTOM_CITY_ID", loc.getCityId());
        }

        // Resets the custom update time and check markers to 0 and clears the lineup action flag,
        // storing the given lineup version alongside them.
        submit.putLong("UTILS_CUSTOM_MAX_UPDATED_TIME", 0);

        submit.putLong("STARTUP_CUSTOM_CHECK_UPDATE", 0);
        submit.putInt("STARTUP_CUSTOM_CHECK_LINEUP_VERSION", lineupVersion);
        submit.putBoolean("STARTUP_CUSTOM_CHECK_LINEUP_ACTION", false);

        submit.apply();
    }

    /**
     * Hides the progress overlay before the normal back handling pops the previous fragment. A
     * failed lookup is only logged.
     */
    @Override
    public void onBackPressed() {
        try{
            ((RelativeLayout) findViewById(R.id.custom_lineup_progress_layout)).setVisibility(View.GONE);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Overload that takes a View, the shape a layout onClick attribute needs, and delegates to the
     * no-argument version.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * Shows a non-cancelable processing dialog, then reads the selection, location and headend
     * from the channel selection fragment. It saves the headend with hasStationData false and the
     * version from HeadendLineupViewModel, then adds the selected stations; the count arrives in
     * onStationsAdded.
     */
    public void applyStations(View view) {
        ProgressDialogFragment processingDialog = new ProgressDialogFragment();
        processingDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("dialogMessage", "Adding Channels...");
        processingDialog.setArguments(bundle);
        processingDialog.show(getSupportFragmentManager(), "ProcessingDialogFragment");

        ChannelSelectionFragment stationsFragment = (ChannelSelectionFragment) getSupportFragmentManager().findFragmentByTag("fragmentStationPreview");

        if (stationsFragment != null) {
            List<Station> stations = stationsFragment.getSelectedStations();
            LocationInfo loc = stationsFragment.getLocationInfo();
            Headend headend = stationsFragment.getHeadend();

            // A provider scoped to this activity returns the same ViewModel instance on each call,
            // so this method and addStationsToLineup share one LineupViewModel.
            LineupViewModel viewModel = new ViewModelProvider(CustomLineupConfigActivity.this).get(LineupViewModel.class);

            if (headend != null) {
                saveCustomLineup(headend, loc, new ViewModelProvider(this).get(HeadendLineupViewModel.class).getLineupVersion(), false);
                LiveData<Integer> stationsLiveData = viewModel.addStations(stations);
                stationsLiveData.observe(CustomLineupConfigActivity.this, result -> onStationsAdded(result));
            }
        }
    }

    /**
     * Loads the current lineup's stations and hands them to addStationsToLineup through
     * onExistingLineupLoaded.
     */
    public void createFromExistingLineup(View view) {
        ProgressDialogFragment processingDialog = new ProgressDialogFragment();
        processingDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("dialogMessage", "Adding Channels...");
        processingDialog.setArguments(bundle);
        processingDialog.show(getSupportFragmentManager(), "ProcessingDialogFragment");

        CustomLineupViewModel customLineupViewModel = new ViewModelProvider(this).get(CustomLineupViewModel.class);
        LiveData<List<Station>> updateLiveData = customLineupViewModel.getCurrentLineupStations();
        updateLiveData.observe(this, result -> onExistingLineupLoaded(result));
    }

    /**
     * Applies the stored resultCode just before finishing, so code that calls finish() need not
     * call setResult itself.
     */
    @Override
    public void finish(){
        setResult(resultCode);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_lineup_config);
        Toolbar themedToolbar = (Toolbar) findViewById(R.id.custom_lineup_settings_toolbar);
        setSupportActionBar(themedToolbar);
        String tag;
        Fragment newFragment = null;
        // Only on a fresh start. After recreation the fragment manager restores the fragments
        // itself, and onRestoreInstanceState restores currentFragment.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
            boolean isLineupCustom = prefs.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
            if(isLineupCustom){
                tag = "fragmentZipCode";
                newFragment = new ZipCodeFragment();
            }
            else{
                tag = "fragmentWelcome";
                newFragment = new TitleFragment();
            }

            currentFragment = newFragment;
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(R.id.custom_lineup_container, newFragment, tag)
                    .commit();
            // Runs the commit at once so the first fragment is attached when onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // currentFragment is saved and restored under the key "fragmentWelcome", whichever
        // fragment it actually is.
        currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragmentWelcome");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "fragmentWelcome", currentFragment);
    }

    /**
     * Pushes the zip code screen over currentFragment. executePendingTransactions runs first so
     * the fragment's views exist when its zipCodeInput field is focused and the keyboard is
     * requested.
     */
    public void openZipCodeProcess(View view) {
        ZipCodeFragment newFragment = new ZipCodeFragment();

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .hide(currentFragment)
                .add(R.id.custom_lineup_container, newFragment, "fragmentZipCode")
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();

        newFragment.zipCodeInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(newFragment.zipCodeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void processZipCode(View view){
        // Hides the keyboard if a view has focus, then reads the zip code from the fragment tagged
        // "fragmentZipCode" and opens the headend list with no city id.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        ZipCodeFragment newFragment = (ZipCodeFragment) getSupportFragmentManager().findFragmentByTag("fragmentZipCode");

        showHeadendFragment(newFragment.getZipCode(), "");
    }
}
