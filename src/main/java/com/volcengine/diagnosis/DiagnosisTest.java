/*
 * A subclass supplies getName and collect. start runs collect on the calling thread while a daemon
 * Timer waits out the limit, and whichever side finishes first makes the single listener call.
 * collect should call checkInterrupted between steps so that cancel or the timeout can end it.
 */
package com.volcengine.diagnosis;

import android.content.Context;

import com.volcengine.listener.DiagnosisListener;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One diagnosis step. start runs collect over the results that the steps share and reports them
 * once: at the end, or through DiagnosisTimeoutTask when the step outruns its time limit.
 */
public abstract class DiagnosisTest {
    public final Context context;
    public final Map params;
    /**
     * Shared by all steps of one diagnosis, so each step's report also holds whatever earlier
     * steps put in it.
     */
    public final ConcurrentHashMap sharedResults;
    public final DiagnosisListener listener;
    private final int timeoutSeconds;
    /**
     * Volatile because cancel can run on another thread than start, as can the timeout task that
     * is given this object.
     */
    public volatile boolean interrupted;
    public volatile boolean running;
    public volatile long startTime;

    protected DiagnosisTest(Context context, Map params, ConcurrentHashMap sharedResults,
                            DiagnosisListener listener, int timeoutSeconds) {
        this.context = context;
        this.params = params;
        this.sharedResults = sharedResults;
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    public abstract String getName();

    public abstract void collect(ConcurrentHashMap results) throws InterruptedException;

    /** Stops the step; a cancelled step reports nothing. */
    public void cancel() {
        interrupted = true;
    }

    /** Ends collect at its next step once the test is cancelled or timed out. */
    protected final void checkInterrupted() {
        if (interrupted) {
            throw new CancellationException(getName() + " interrupted");
        }
    }

    /** Runs the step on the calling thread. */
    public final void start() {
        running = true;
        startTime = System.currentTimeMillis();
        DiagnosisTimeoutTask timeoutTask = new DiagnosisTimeoutTask(this, sharedResults);
        Timer timer = new Timer(getName() + "-timeout", true);
        // Multiplying by 1000L keeps the delay in long arithmetic; a limit of 1 gives a delay of
        // 1000 ms.
        timer.schedule(timeoutTask, timeoutSeconds * 1000L);
        try {
            collect(sharedResults);
        } catch (InterruptedException | CancellationException e) {
            // A step that ends this way counts as cancelled, and nothing is reported for it below.
            interrupted = true;
        }
        // cancel() is false once the timeout task has run: it has reported, so this does not.
        boolean timedOut = !timeoutTask.cancel();
        timer.cancel();
        // If cancel was called but collect still returned normally, interrupted is true and
        // nothing is reported. running is cleared in both cases.
        if (!timedOut) {
            if (!interrupted) {
                sharedResults.put("diagnosis_time", Long.toString(System.currentTimeMillis() - startTime));
                if (listener != null) {
                    listener.onResult(this, sharedResults);
                }
            }
            running = false;
        }
    }
}
