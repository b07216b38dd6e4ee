/*
 * A Call exposes its callback through callback(); it may be null.
 */
package com.bytedance.http;

public interface Callback {
    /** Told of each failed try before the call retries. */
    void onDiagnosis(Call call, HttpResponse response);
}
