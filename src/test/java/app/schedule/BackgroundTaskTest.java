/*
 * Drives BackgroundTask subclasses whose doInBackground runs a supplier and whose onPostExecute
 * records each result in delivered. Waiting on an empty job sent to the task's executor lets
 * earlier work finish first. Idling the main looper then lets onPostExecute deliver. within5s
 * turns a getResult or executeSync that never returns into a test failure instead of a hang.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Results of the background tasks reach their callers, whatever the timing. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    private final List<Object> delivered = new ArrayList<>();

    private BackgroundTask task(Supplier<Object> work) {
        return new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... args) {
                return work.get();
            }

            @Override
            protected void onPostExecute(Object result) {
                delivered.add(result);
            }
        };
    }

    /** Runs the call on another thread and gives its result, failing if it has not returned within 5 seconds. */
    private static Object within5s(Supplier<Object> call) throws InterruptedException {
        // A one-slot array lets the lambda hand its result back, since a lambda can only capture
        // effectively final locals.
        Object[] result = new Object[1];
        Thread thread = new Thread(() -> result[0] = call.get());
        // A daemon thread still blocked after the timeout does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        assertFalse("still waiting", thread.isAlive());
        return result[0];
    }

    @Test
    public void getResultGivesTheResultOfATaskThatHasAlreadyEnded() throws Exception {
        BackgroundTask task = task(() -> "done");
        task.execute();
        task.executor.submit(() -> { }).get();

        assertEquals("done", within5s(task::getResult));
    }

    @Test
    public void executeSyncReturnsWhenTheTaskThrows() throws Exception {
        BackgroundTask task = task(() -> { throw new IllegalStateException("no listings"); });

        // A throwing doInBackground must still let executeSync return, with null as the result.
        assertEquals(null, within5s(task::executeSync));
    }

    @Test
    public void eachRunDeliversItsOwnResult() throws Exception {
        BackgroundTask task = task(new Supplier<Object>() {
            int runs;

            @Override
            public Object get() {
                // The counter makes each run's result distinct: run 1, then run 2.
                return "run " + ++runs;
            }
        });
        task.execute();
        task.execute();
        task.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("run 1", "run 2"), delivered);
    }
}
