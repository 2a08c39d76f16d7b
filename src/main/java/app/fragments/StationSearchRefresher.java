/*
 * Callable that reruns the station search with the fragment's query and time zone flag as they
 * stand when it is called, returning 0.
 */
package app.fragments;

import java.util.concurrent.Callable;

class StationSearchRefresher implements Callable<Integer> {
    final StationSearchFragment owner;

    StationSearchRefresher(StationSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public Integer call() {
        StationSearchFragment fragment = owner;
        fragment.viewModel.refreshStations(fragment.query, fragment.timeZoneExpanded);
        return 0;
    }
}
