/*
 * Reuses the reminder screen for followed shows by overriding its three hooks: a ReminderFragment
 * as the list, its own title, and a flush that reloads the followed-shows model instead of the
 * reminder list.
 */
package com.solnelix.tvlistings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.fragments.ReminderFragment;
import app.guide.FollowedShowsViewModel;

/**
 * "My Series": the followed shows. Swiped shows wait on the list's undo stack and are unfollowed,
 * with their upcoming reminders, when the screen is left.
 */
public class MySeriesActivity extends MyProgramActivity {

    @Override
    protected Fragment newList() {
        return new ReminderFragment();
    }

    @Override
    protected String title() {
        return "My Series";
    }

    @Override
    protected void leave(Fragment list) {
        // Must match the type made in newList above, or the cast throws when onStop runs.
        ReminderFragment fragment = (ReminderFragment) list;
        if (fragment.hasReminders()) {
            fragment.deleteAllReminders();
            // A screen that comes back shows the list without the unfollowed shows.
            if (!isFinishing()) {
                new ViewModelProvider(this).get(FollowedShowsViewModel.class).reload();
            }
        }
    }
}
