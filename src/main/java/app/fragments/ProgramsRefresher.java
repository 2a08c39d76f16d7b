/*
 * Callable that asks the owning fragment's shared view model to refresh its programs, then returns
 * 0.
 */
package app.fragments;

import java.util.concurrent.Callable;

class ProgramsRefresher implements Callable<Integer> {
    final ProgramListFragment owner;

    ProgramsRefresher(ProgramListFragment owner) {
        this.owner = owner;
    }

    @Override
    public Integer call()
    {
        owner.viewModel.refresh();
        return 0;
    }
}
