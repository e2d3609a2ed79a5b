/*
 * Test helpers that pump Robolectric's paused main looper by hand, so tests can wait on work that
 * background threads post back to it. waitFor alternates idling the looper with checking a
 * condition. startWorker runs a step and the looper while holding the main queue's lock, then only
 * polls until a worker has posted. Both give up after about 20 seconds with an AssertionError.
 */
package cn.jalmevex.qingdaofu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting while the screens' worker threads hand results to the main looper. */
public final class MainLooper {
    /** Runs the main looper until done holds, for at most about 20 s. */
    public static void waitFor(BooleanSupplier done) {
        // The condition is checked right after each idle, so results a worker has posted are
        // delivered before it is tested; the 10 ms sleeps give those threads time to run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the screen did not reach the expected state");
    }

    /**
     * Runs the step that starts a worker, and the main looper after it, while no thread can post to
     * the looper; then waits, without running the looper, until the worker has posted to it.
     */
    public static void startWorker(Runnable step) {
        // By default a worker counts as having posted once the main looper has pending work, that
        // is, once it is no longer idle.
        startWorker(step, () -> !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** As startWorker(step), waiting until posted holds. */
    public static void startWorker(Runnable step, BooleanSupplier posted) {
        // The lock is released only after that idle, so anything the worker posts waits until then
        // and stays queued instead of being run here, leaving the caller to idle it when ready.
        synchronized (Looper.getMainLooper().getQueue()) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        long end = System.currentTimeMillis() + 20000;
        // Unlike waitFor this loop never idles the looper, so the posted work is still pending
        // when the method returns.
        while (!posted.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no worker posted to the main looper");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
