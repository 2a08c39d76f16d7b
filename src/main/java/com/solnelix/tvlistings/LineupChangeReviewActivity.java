/*
 * Shows the stations that a lineup update added and removed, reading them from static fields that
 * setReviewState fills before the activity is launched. onCreate shows the add fragment when there
 * are added stations, and confirmLineupChanges then moves on to the delete fragment if stations
 * were also removed; applyChanges adjusts lineupStations from the stations' active flags and
 * finishes. finish reports resultCode, which stays RESULT_CANCELED unless applyChanges ran, so the
 * launcher saves the lineup only after confirmation.
 */
package com.solnelix.tvlistings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.fragments.AddChannelsFragment;
import app.fragments.DeleteChannelsFragment;

import com.solnelix.models.Headend;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.List;

public class LineupChangeReviewActivity extends AppCompatActivity
{
    // Temporary Global Vars
    public static List addedStations;
    public static List removedStations;
    public static List lineupStations;

    public static Headend headend;
    // 0 error, -1 ok
    int resultCode = RESULT_CANCELED;

    /**
     * lineupStations is left as it is; callers set it to null themselves.
     */
    public static void clearReviewState() {
        addedStations = null;
        removedStations = null;
        headend = null;
    }

    public static void setReviewState(List baseStations, List added, List removed, Headend reviewHeadend) {
        addedStations = added;
        removedStations = removed;
        headend = reviewHeadend;

        lineupStations = baseStations;
    }

    /**
     * Added stations whose active flag is 0 are taken out of lineupStations (matched by equals),
     * and removed stations whose flag is 0 are set to 1 and appended. Example: added A(1), B(0)
     * and removed C(0), D(1) drop B, keep A, and append C with flag 1, leaving D out.
     */
    public void applyChanges() {
        resultCode = RESULT_OK;

        if (addedStations.size() > 0) {
            List stationsToRemove = new ArrayList();
            for (Object obj: addedStations) {
                Station station = (Station)obj;
                if (station.getStationActive() == 0) {
                    stationsToRemove.add(station);
                }
            }

            lineupStations.removeAll(stationsToRemove);
        }

        if (removedStations.size() > 0) {
            List stationsToAdd = new ArrayList();
            for (Object obj: removedStations) {
                Station station = (Station)obj;
                if (station.getStationActive() == 0) {
                    station.setStationActive(1);
                    stationsToAdd.add(station);
                }
            }

            lineupStations.addAll(stationsToAdd);
        }

        // Finishing here returns RESULT_OK to the launcher, which then saves lineupStations.
        finish();
    }

    public void confirmChanges() {
        applyChanges();
    }

    /**
     * When stations were removed the delete step is shown next; otherwise the changes apply at
     * once.
     */
    public void confirmLineupChanges() {
        // Determines what fragment to display next
        if (removedStations.size() > 0) {
            showDeleteFragment();
        }
        else {
            applyChanges();
        }
    }

    /**
     * The current fragment is hidden and the delete fragment is added on the back stack, so back
     * returns to the add step; executePendingTransactions attaches it before the method returns.
     */
    public void showDeleteFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainerCenter);
        Fragment deleteFragment = new DeleteChannelsFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                .hide(f)
                .add(R.id.fragmentContainerCenter, deleteFragment, "fragment_lineup_change_delete")
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * The subtitle is set only when a headend is present.
     */
    public void setReviewTitles(String lineupName) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(lineupName);
            if (headend != null) {
                actionBar.setSubtitle(headend.getName());
            }
        }
    }

    @Override
    public void finish() {
        // Setting the result here makes every way out, including back, report resultCode.
        setResult(resultCode);

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lineup_change);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_1);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {

            // A null addedStations means no review state was set, so the activity shows a toast
            // and finishes with RESULT_CANCELED.
            if (addedStations != null) {
                Fragment f;

                if (addedStations.size() > 0) {
                    Bundle args = new Bundle();
                    f = new AddChannelsFragment();
                    // The button reads "Continue" when a delete step follows and "Finish"
                    // otherwise.
                    args.putString("ARG_BUTTON_TEXT", (removedStations.size() > 0) ? "Continue" : "Finish");
                    f.setArguments(args);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragmentContainerCenter, f, "fragment_lineup_change_add")
                            .commit();
                }
                else if (removedStations.size() > 0) {
                    f = new DeleteChannelsFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragmentContainerCenter, f, "fragment_lineup_change_delete")
                            .commit();
                }
                // If both lists are empty no fragment is added; the launcher opens this screen
                // only when at least one of them has entries.
                getSupportFragmentManager().executePendingTransactions();
            }
            else {
                Toast.makeText(this,"Update has failed!", Toast.LENGTH_SHORT).show();

                finish();
            }
        }
    }
}
