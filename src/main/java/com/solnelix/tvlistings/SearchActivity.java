/*
 * Takes a search query from the intent that starts the screen, or from later ACTION_SEARCH
 * intents, and hands it to a results fragment. On first creation the query reaches the fragment as
 * its search_key argument. After that, onNewIntent hides the error panel and calls the fragment
 * directly. The query, the argument bundle and the fragment reference are saved and restored
 * across recreation. The toolbar's search field opens already expanded.
 */
package com.solnelix.tvlistings;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.fragments.SearchResultsFragment;

import java.util.concurrent.Callable;

/**
 * Where a program is on: searches the user's lineup for the title typed in the toolbar and lists
 * its airings by day. Collapsing the search field closes the screen.
 */
public class SearchActivity extends AppCompatActivity {
    SearchView searchView;
    Bundle fragmentArgs = new Bundle();
    String query = "";
    private SearchResultsFragment searchFragment;

    /** Only ACTION_SEARCH intents change the query. */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // getStringExtra gives null when the extra is missing, so query can be null from here
            // on.
            query = intent.getStringExtra(SearchManager.QUERY);
            if (searchView != null) {
                // Null before the menu is first built, which is the case for the intent handled in
                // onCreate.
                searchView.clearFocus();
            }
        }
    }

    /** The error panel of the station search screen: type 1 connection, 2 server error. */
    public void showError(int type, Callable retryAction) {
        SearchStationActivity.showErrorWithRetry(this, type, retryAction);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_in_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_station);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleSearchIntent(getIntent());
        if (savedInstanceState == null) {
            searchFragment = new SearchResultsFragment();
            // The query is read before the fragment is made, so handleSearchIntent must run
            // earlier in onCreate.
            this.fragmentArgs.putString("search_key", this.query);
            searchFragment.setArguments(this.fragmentArgs);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, searchFragment, "search_program_fragment").commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searchable, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem sm = menu.findItem(R.id.search);
        searchView = (SearchView) sm.getActionView();
        // A query submitted from the field is sent as a search intent built from this component's
        // searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search programs");
        sm.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true;
            }
        });
        // Runs each time the menu is built, so the screen opens with the search field already
        // expanded.
        sm.expandActionView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest search.
        setIntent(intent);
        handleSearchIntent(intent);
        findViewById(R.id.errorLayout).setVisibility(View.GONE);
        // Relies on searchFragment being set, by onCreate on a first start or by
        // onRestoreInstanceState after recreation.
        searchFragment.showSearching();
        searchFragment.search(query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // onRestoreInstanceState runs after onCreate, so these values replace the query read from
        // the intent there.
        query = bundle.getString("query");
        this.fragmentArgs = bundle.getParcelable("fragmentArgs");
        this.searchFragment = (SearchResultsFragment) getSupportFragmentManager().getFragment(bundle, "search_program_fragment");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
        outState.putParcelable("fragmentArgs", fragmentArgs);
        // putFragment stores a reference to the fragment, not its state, and needs the fragment to
        // be added to this manager.
        getSupportFragmentManager().putFragment(outState, "search_program_fragment", this.searchFragment);
    }
}
