/*
 * Hosts one reminder list fragment under a toolbar with an up arrow, and flushes that list's
 * pending removals each time the screen stops. onCreate builds the screen from the hooks newList
 * and title. onStop hands whatever fragment sits in the container to leave. A subclass swaps the
 * list, the heading and the flush by overriding those three methods together.
 */
package com.solnelix.tvlistings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.fragments.ReminderListFragment;
import app.guide.ReminderListViewModel;

/**
 * "My Calendar": the program reminders. Swiped reminders wait on the list's undo stack and are
 * deleted for good when the screen is left. MySeriesActivity is the same screen with another list.
 */
public class MyProgramActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings layout is reused, so it must provide the toolbar and fragment_container ids
        // used below.
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newList()).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called only on a first creation; the fragment returned must be of the type that leave in the
     * same class casts to.
     */
    protected Fragment newList() {
        return new ReminderListFragment();
    }

    protected String title() {
        return "My Calendar";
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Found by container id rather than kept in a field, so a fragment restored after
        // recreation is reached too.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            leave(fragment);
        }
    }

    /** Runs when the screen is left: the swiped rows go for good. */
    protected void leave(Fragment list) {
        // Throws ClassCastException if newList is overridden without overriding leave as well.
        ReminderListFragment fragment = (ReminderListFragment) list;
        if (fragment.hasReminders()) {
            fragment.deleteAllReminders();
            // A screen that comes back shows the list without the deleted rows.
            if (!isFinishing()) {
                // The ViewModel is scoped to this activity; the reload is skipped while finishing,
                // since no screen will show it.
                new ViewModelProvider(this).get(ReminderListViewModel.class).loadReminders();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
