package com.volcengine.diagnosis;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marks the owning test as interrupted by a timeout and reports the results gathered so far.
 */
public final class DiagnosisTimeoutTask extends TimerTask {
    /**
     * interrupted is set before the report is sent; running is cleared only after the listener has
     * returned.
     */
    public final DiagnosisTest owner;
    public final Map results;

    @Override
    public final void run() {
        owner.interrupted = true;
        results.put("diagnosis_interrupt", "timeout");
        // Elapsed milliseconds since the test started, e.g. started at 1000 and fired at 4500
        // gives "3500".
        results.put("diagnosis_time", Long.toString(System.currentTimeMillis() - owner.startTime));
        if (owner.listener != null) {
            owner.listener.onResult(owner, results);
        }
        owner.running = false;
    }

    public DiagnosisTimeoutTask(DiagnosisTest test, ConcurrentHashMap results) {
        this.owner = test;
        this.results = results;
    }
}
