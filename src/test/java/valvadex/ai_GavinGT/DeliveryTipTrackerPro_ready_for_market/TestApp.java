package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * MyApplication as the tests run it (robolectric.properties names it). After each test it starts the
 * reloads that the test's changes asked for and lets the loads on the loaders' background threads
 * finish and deliver, so that none lands in the next test.
 */
public class TestApp extends MyApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Leaves no pending load or reload that could deliver into the next test's activities or data.
     */
    @Override
    public void afterTest(Method method) {
        try {
            // This executor runs the loaders' background loads. The class is not public, so the
            // field is made accessible before it is read.
            Field field = Class.forName("androidx.loader.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
            // The 5 s cap keeps a load that never ends from hanging the whole run.
            long end = System.currentTimeMillis() + 5000;
            // The main looper runs first: a change the test made starts its reloads only there.
            ShadowLooper.idleMainLooper();
            // Each idle can deliver a result that starts a further load, so the loop waits until
            // the pool is both idle and empty.
            while ((loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            // Delivers the results of loads that finished during the last sleep.
            ShadowLooper.idleMainLooper();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
