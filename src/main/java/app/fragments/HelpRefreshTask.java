/*
 * Retry callback that reloads the help sections through the fragment's view model, then returns 0.
 */
package app.fragments;

import java.util.concurrent.Callable;

class HelpRefreshTask implements Callable {
    final HelpFragment fragment;
    HelpRefreshTask(HelpFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public Integer call() {
        fragment.viewModel.refreshSections();
        return 0;
    }
}
