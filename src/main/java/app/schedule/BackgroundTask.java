package app.schedule;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance owns a single-thread executor, so its background work runs one task at a time in
 * submission order. onPostExecute and onProgressUpdate are posted to the main looper.
 */
public abstract class BackgroundTask {

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler;
    Object result;
    /** Tasks started and not yet ended, counted under the executor's lock. */
    int pending;

    protected abstract Object doInBackground(Object... args);

    protected abstract void onPostExecute(Object result);

    // Natatawag bago ang pagpapatakbo ng gawain.
    protected void onPreExecute() {
    }

    private void deliverResult(Object result) {
        onPostExecute(result);// Tinatawag sa main thread.
    }

    private void executeInBackground(Object[] params) {
        try {
            final Object value = doInBackground(params);
            result = value;
            // The result is stored and onPostExecute posted with this task's own value before
            // waiting threads are woken, so getResult returns the assigned value.
            handler.post(() -> deliverResult(value));
        } finally {
            // Ang task na ito ay tapos na sa background, gisingin ang naghihintay na thread.
            synchronized (executor) {
                pending--;
                executor.notifyAll();
            }
        }
    }

    /**
     * Nagbibigay ng progreso sa pangunahing thread mula sa gawain sa background.
     *
     * @param progress Ang progreso ng gawain.
     */
    public void publishProgress(Integer... progress) {
        // Maipapadala lamang ang progreso kapag naitakda na ang handler.
        if (handler != null) {
            handler.post(() -> dispatchProgress(progress));
        }
    }

    private void dispatchProgress(Integer[] progress) {
        onProgressUpdate(progress);
    }

    // Tinatawag sa main thread kapag may bagong progreso.
    // Walang ginagawa bilang default.
    protected void onProgressUpdate(Integer... progress) {
    }


    /**
     * Only one executeSync runs per instance at a time. Called on the main thread, the posted
     * onPostExecute runs only after this method returns, because the main thread is blocked here.
     */
    public synchronized Object executeSync(Object... params) {
        // getResult waits until no started run is left, so it also returns when the run ended,
        // or threw, before the wait began.
        execute(params);
        return getResult();
    }

    public void execute(Object... params) {
        onPreExecute();
        handler = new Handler(Looper.getMainLooper());

        synchronized (executor) {
            pending++;
            executor.execute(() -> executeInBackground(params));
        }
    }

    /**
     * Blocks until every task started has ended, also when they ended before this call. An
     * interrupt ends the wait and stays set on the thread.
     */
    public Object getResult() {
        synchronized (executor) {
            try {
                while (pending > 0) {
                    executor.wait(); // Maghihintay hanggang sa tapos na ang task na ito sa background thread.
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }
}
