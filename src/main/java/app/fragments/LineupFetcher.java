/*
 * Wraps a HeadendStationsFragment as a Callable whose call asks the fragment's view model to
 * refresh that headend's lineup and returns 0; the fragment's headend must be non-null.
 */
package app.fragments;

import java.util.concurrent.Callable;

class LineupFetcher implements Callable<Integer>{
    final HeadendStationsFragment fragment;

    LineupFetcher(HeadendStationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Integer call() {
        fragment.viewModel.refreshLineup(fragment.headend.getHeadendId(), fragment.headend.getDeviceFlag());
        return 0;
    }
}
