/*
 * Callable that repeats the owning fragment's search with its current query through the view
 * model, returning 0.
 */
package app.fragments;

import java.util.concurrent.Callable;

class SearchRefresher implements Callable<Integer> {
    final SearchResultsFragment owner;

    SearchRefresher(SearchResultsFragment owner) {
        this.owner = owner;
    }

    @Override
    public Integer call() {
        owner.viewModel.search(owner.query);
        return 0;
    }
}
