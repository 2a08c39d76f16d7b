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

    protected abstract Object doInBackground(Object... args);

    protected abstract void onPostExecute(Object result);

    // Natatawag bago ang pagpapatakbo ng gawain.
    protected void onPreExecute() {
    }

    private void deliverResult() {
        onPostExecute(result);// Tinatawag sa main thread.
    }

    private void executeInBackground(Object[] params) {
        result = doInBackground(params);
        // The result is stored and onPostExecute posted before waiting threads are woken, so
        // getResult returns the assigned value.
        handler.post(this::deliverResult);
        // Ang task na ito ay tapos na sa background, gisingin ang naghihintay na thread.
        synchronized (executor) {
            executor.notifyAll();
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
        onPreExecute();
        handler = new Handler(Looper.getMainLooper());

        final Object[] args;
        args = params;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BackgroundTask.this.result = doInBackground(args);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BackgroundTask.this.onPostExecute(result);
                    }
                });
                synchronized (BackgroundTask.this.executor) {
                    BackgroundTask.this.executor.notifyAll();
                }
            }
        };

        // The lock is held from execute until wait releases it, so the worker's notifyAll cannot
        // run before this thread is waiting.
        synchronized (executor) {
            executor.execute(runnable);

            try {
                executor.wait(); // Hintayin na matapos ang gawain sa background
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void execute(Object... params) {
        onPreExecute();
        handler = new Handler(Looper.getMainLooper());

        synchronized (executor) {
            executor.execute(() -> executeInBackground(params));
        }
    }

    /**
     * Blocks until the next notifyAll on the executor, which a task sends after finishing.
     */
    public Object getResult() {
        synchronized (executor) {
            try {
                executor.wait(); // Maghihintay hanggang sa tapos na ang task na ito sa background thread.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
