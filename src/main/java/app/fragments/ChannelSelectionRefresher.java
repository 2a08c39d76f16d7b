/*
 * Retry callback that reloads the lineup for the fragment's current headend id and device flag
 * through its view model, and always returns 0.
 */
package app.fragments;

import java.util.concurrent.Callable;

class ChannelSelectionRefresher implements Callable<Integer> {
    final ChannelSelectionFragment fragment;
    ChannelSelectionRefresher(ChannelSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Integer call() {
        fragment.lineupViewModel.refreshLineup(fragment.headend.getHeadendId(), fragment.headend.getDeviceFlag());
        return 0;
    }
}
