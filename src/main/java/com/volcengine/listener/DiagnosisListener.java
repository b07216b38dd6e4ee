/*
 * Receives each finished step's results. The map is the live shared one, so a listener that keeps
 * it must copy it.
 */
package com.volcengine.listener;

import com.volcengine.diagnosis.DiagnosisTest;

import java.util.Map;

public interface DiagnosisListener {
    /** Called once for each started test, with what it gathered. */
    void onResult(DiagnosisTest test, Map results);
}
