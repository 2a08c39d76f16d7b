/*
 * A base for view models that run list fetches one at a time on a single background thread and
 * report every outcome through one status value. A subclass passes its own list LiveData and a
 * lambda to fetch. The lambda runs on the executor. On success its list is posted to the target
 * and then a status is posted. A FetchException posts only its code, so the earlier list stays in
 * place.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.Json;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A view model that fetches lists from the listings service on its own thread. Status: 0 found,
 * 1 no network, 2 server error, 4 nothing found.
 */
public abstract class FetchViewModel extends AndroidViewModel {

    /** One fetch, run off the main thread. */
    interface Fetch<T> {
        List<T> get() throws Json.FetchException;
    }

    /**
     * Shared by every fetch of one instance, so whichever fetch finishes last decides the status
     * observers see.
     */
    private final MutableLiveData<Integer> status = new MutableLiveData<>();
    /**
     * One thread, so fetches run in the order they are started and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    FetchViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Integer> getStatus() {
        return status;
    }

    /** Runs the fetch; its list goes to target, then its status, or the failed fetch's status alone. */
    <T> void fetch(MutableLiveData<List<T>> target, Fetch<T> fetch) {
        executor.execute(() -> {
            try {
                List<T> found = fetch.get();
                target.postValue(found);
                // An empty list is still posted, which clears a screen showing an earlier result,
                // and the status becomes 4; a list of 3 items gives 0.
                status.postValue(found.isEmpty() ? 4 : 0);
            } catch (Json.FetchException e) {
                status.postValue(e.status);
            }
        });
    }

    @Override
    protected void onCleared() {
        // No new fetch is accepted after this, but fetches already queued still run and post.
        executor.shutdown();
    }
}
