/*
 * Runs a station search screen. A search intent's query is passed to a StationSearchFragment on
 * first creation, and later search intents delivered to the same instance rerun the search on that
 * fragment. The toolbar search view is expanded as soon as the menu is built, and collapsing it
 * closes the screen. Stations reported by the channel-number dialog collect in addedStations,
 * which survives recreation through the saved state and goes back to the caller as a serializable
 * extra when the screen finishes.
 */
package com.solnelix.tvlistings;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.dialogs.AddChannelNumberDialog;
import app.fragments.StationSearchFragment;

import com.solnelix.models.Station;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SearchStationActivity extends AppCompatActivity implements AddChannelNumberDialog.StationInfoDialogListener {
    SearchView searchView;
    Bundle fragmentArgs = new Bundle();
    String query = "";
    int resultCode = Activity.RESULT_CANCELED;
    List addedStations = new ArrayList();
    private StationSearchFragment searchFragment;

    /**
     * Only ACTION_SEARCH intents change the query; any other action keeps the previous query.
     * searchView is null until onCreateOptionsMenu runs, so the focus clear is skipped for the
     * intent handled in onCreate.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    }

    public void showErrorWithRetry(int type, final Callable retryAction) {
        showErrorWithRetry(this, type, retryAction);
    }

    /** The same for any screen with this error panel (errorLayout, buttonRetry). */
    static void showErrorWithRetry(Activity activity, int type, final Callable retryAction) {
        Button button;
        final RelativeLayout errorLayout = (RelativeLayout) activity.findViewById(R.id.errorLayout);
        button = (Button) activity.findViewById(R.id.buttonRetry);
        errorLayout.setVisibility(View.VISIBLE);
        TextView title = (TextView) errorLayout.findViewById(R.id.title);
        TextView details = (TextView) errorLayout.findViewById(R.id.details);
        // Type 1 shows the connection error texts and type 2 the server error texts; any other
        // value keeps whatever title and details the panel already holds.
        if (type == 1) {
            title.setText(activity.getResources().getText(R.string.conn_error_title));
            details.setText(activity.getResources().getText(R.string.conn_error_details));
        } else if (type == 2) {
            title.setText(activity.getResources().getText(R.string.server_error_title));
            details.setText(activity.getResources().getText(R.string.server_error_details));
        }

        // With a null retryAction no listener is set, so the button keeps any listener from an
        // earlier call. The click hides the panel before running the action, so a retry that fails
        // again can show it anew; an exception from the action is only printed.
        if (retryAction != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        errorLayout.setVisibility(View.GONE);
                        retryAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void focusSearch() {
        if (searchView != null) {
            searchView.requestFocus();
        }
    }

    @Override
    public void onStationNumberSet(Station s) {
        // Each call appends, so a station reported twice appears twice in the returned list.
        addedStations.add(s);
    }

    public void finish() {
        // The result is OK only when at least one station was added; with zero stations it stays
        // RESULT_CANCELED. The list is attached to the current intent as an extra in both cases.
        if (addedStations.size() > 0) {
            resultCode = Activity.RESULT_OK;
        }

        setResult(resultCode, getIntent().putExtra("STATION_ADDED_DATA_EXTRA", ((Serializable) addedStations)));
        super.finish();
        // The exit animation is set after super.finish() so it applies to this closing transition.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_in_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_station);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleSearchIntent(getIntent());
        // The fragment is created only on first launch; on recreation the fragment manager
        // restores it and onRestoreInstanceState puts it back into searchFragment.
        if (savedInstanceState == null) {
            searchFragment = new StationSearchFragment();
            this.fragmentArgs.putString("search_key", this.query);
            searchFragment.setArguments(this.fragmentArgs);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, searchFragment, "search_station_fragment").commit();
            // Running pending transactions attaches the fragment before onCreate returns, not on a
            // later main-thread pass.
            getSupportFragmentManager().executePendingTransactions();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searchable, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Linking the view to this activity's searchable info makes submitted queries arrive as
        // ACTION_SEARCH intents, which onNewIntent handles.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        MenuItem sm = menu.findItem(R.id.search);
        sm.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing the search field, for example through its back arrow, finishes the
            // screen, so the screen never stays open with the search closed.
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true;
            }
        });
        sm.getActionView();
        // Expanding at once opens the search field as soon as the screen shows.
        sm.expandActionView();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A new search intent replaces the stored intent, so finish() later attaches its result extra
     * to this one; searchFragment must already be set, which onCreate or onRestoreInstanceState
     * does.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSearchIntent(intent);
        searchFragment.showSearching();
        searchFragment.search(query);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        query = bundle.getString("query");
        // These keys must match those written in onSaveInstanceState, and the fragment is fetched
        // by the same tag used when it was added.
        addedStations = (List) bundle.getSerializable("addedList");
        this.fragmentArgs = bundle.getParcelable("fragmentArgs");
        this.searchFragment = (StationSearchFragment) getSupportFragmentManager().getFragment(bundle, "search_station_fragment");
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
        outState.putSerializable("addedList", (Serializable) addedStations);
        outState.putParcelable("fragmentArgs", fragmentArgs);
        getSupportFragmentManager().putFragment(outState, "search_station_fragment", this.searchFragment);
    }
}
