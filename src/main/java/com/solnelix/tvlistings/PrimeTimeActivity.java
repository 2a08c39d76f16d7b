/*
 * Shows one program list whose category, movies or TV shows, is read from the view model and
 * flipped through the application's media type. onCreate attaches or recovers the list fragment
 * and sets the subtitle. The single toolbar item calls switchCategory, which writes the new type,
 * hides the error panel, rebuilds the menu and the subtitle, and asks the view model to refresh
 * while the fragment shows its spinner.
 */
package com.solnelix.tvlistings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.fragments.ProgramListFragment;
import app.guide.PrimeTimeViewModel;

import java.util.concurrent.Callable;

/**
 * Tonight: what is on at prime time on the user's lineup, movies or TV shows, switched from the
 * toolbar. It always returns RESULT_OK, so MainActivity runs its start-up prompts afterwards.
 */
public class PrimeTimeActivity extends AppCompatActivity {
    /**
     * The only menu item id this screen adds, checked in onOptionsItemSelected next to the up
     * arrow.
     */
    private static final int MENU_CATEGORY = Menu.FIRST;

    private ProgramListFragment programFragment;
    private PrimeTimeViewModel viewModel;

    /** The error panel of the station search screen: type 1 connection, 2 server error. */
    public void showError(int type, Callable retryAction) {
        SearchStationActivity.showErrorWithRetry(this, type, retryAction);
    }

    private boolean showsMovies() {
        // Any category other than the exact string movie counts as TV shows, null included.
        return "movie".equals(viewModel.getCategory());
    }

    /** Switches between movies and TV shows and loads the other category. */
    private void switchCategory() {
        ((TVListingsApplication) getApplication()).setMediaType(showsMovies() ? "tv" : "movie");
        // Hiding the panel keeps an error from the previous category off the screen while the new
        // one loads.
        findViewById(R.id.errorLayout).setVisibility(View.GONE);
        // Makes onCreateOptionsMenu run again, so the item's label is worked out anew from
        // showsMovies.
        invalidateOptionsMenu();
        updateSubtitle();
        programFragment.showLoading();
        viewModel.refresh();
    }

    private void updateSubtitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(showsMovies() ? "Movies" : "TV Shows");
        }
    }

    /** The result is always OK; no guide position is sent, as this list's positions are not the guide's. */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
        // Called after super.finish so the exit uses these animations instead of the default ones.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_in_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_station);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewModel = new ViewModelProvider(this).get(PrimeTimeViewModel.class);
        if (savedInstanceState == null) {
            programFragment = new ProgramListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, programFragment, "program_list_fragment").commit();
            // Runs the add at once, so the fragment is attached before anything calls into
            // programFragment.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // After recreation the fragment manager has already restored the fragment, and the tag
            // is the only handle to it, since the field is not saved.
            programFragment = (ProgramListFragment) getSupportFragmentManager().findFragmentByTag("program_list_fragment");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Tonight");
        }
        updateSubtitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item names the category it switches to, not the one on screen.
        menu.add(Menu.NONE, MENU_CATEGORY, Menu.NONE, showsMovies() ? "TV Shows" : "Movies")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == MENU_CATEGORY) {
            switchCategory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
