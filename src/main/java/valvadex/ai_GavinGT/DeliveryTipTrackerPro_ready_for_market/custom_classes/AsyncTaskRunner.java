package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs callables off the main thread and delivers each result on the main thread. A task that
 * throws delivers null, so a null result can mean failure.
 */
public class AsyncTaskRunner {
    // A single-threaded executor for sequential background work
    private final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();

    // A shared thread pool executor for parallel background work
    private static final Executor backgroundExecutor = new ThreadPoolExecutor(
            5, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    // Handler to post results back to the main thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback runs on the main thread even when the task fails.
     */
    private <V> void runAndPost(Callable<V> callable, ResultCallback<V> callback) {
        V result = null;
        try {
            result = callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final V finalResult = result; // Must be final to be accessed in the lambda
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onResult(finalResult);
            }
        });
    }

    /**
     * Executes a task asynchronously, posting the result back to the main thread.
     *
     * @param isBackgroundTask If true, uses a pool of threads for parallel execution
     * (must be thread-safe). If false, uses a single thread for
     * sequential operations.
     * @param callable The task to run on a background thread. It should not interact
     * with the UI directly.
     * @param callback The callback to receive the result on the main UI thread.
     * @param <V> The type of the result.
     */
    public <V> void runAsync(boolean isBackgroundTask, Callable<V> callable, ResultCallback<V> callback) {
        Executor executor = isBackgroundTask ? backgroundExecutor : singleThreadExecutor;
        executor.execute(() -> runAndPost(callable, callback));
    }

    // A simple callback interface to deliver the result on the UI thread.
    public interface ResultCallback<V> {
        /**
         * Called on the main thread with the result of the background task.
         * @param result The result from the callable, or null if it threw.
         */
        void onResult(V result);
    }
}
