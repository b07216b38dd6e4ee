/*
 * Each execute builds a fresh interceptor chain from the retry stage, a connect stage and
 * CallServerInterceptor, in that order. The retry stage and the connection selector are created
 * once per call and shared by execute and cancel, so a cancel from another thread reaches the try
 * in progress.
 */
package com.bytedance.http;

import com.bytedance.http.connect.CallServerInterceptor;
import com.bytedance.http.connect.ConnectInterceptor;
import com.bytedance.http.connect.RetryInterceptor;
import com.bytedance.http.internal.ConnectionApiSelector;
import com.bytedance.http.internal.RealInterceptorChain;

import java.io.IOException;
import java.util.Arrays;

public final class Call {
    private final HttpDispatcher dispatcher;
    private final HttpRequest request;
    private final Callback callback;
    private final RetryInterceptor retryInterceptor;
    private final ConnectionApiSelector selector;

    /**
     * Package-private: calls are made through HttpDispatcher.newCall.
     */
    Call(HttpDispatcher dispatcher, HttpRequest request, Callback callback) {
        this.dispatcher = dispatcher;
        this.request = request;
        this.callback = callback;
        this.retryInterceptor = new RetryInterceptor(dispatcher);
        this.selector = new ConnectionApiSelector(dispatcher);
    }

    public Callback callback() {
        return callback;
    }

    /**
     * Sends the request, retrying as the dispatcher says; a failure comes back as a response with
     * a negative code. Throws CancellationException when the call was cancelled between tries.
     */
    public HttpResponse execute() throws IOException {
        // Index 0 starts at retryInterceptor; the selector passed here is the one
        // CallServerInterceptor later reads the open connection from.
        RealInterceptorChain chain = new RealInterceptorChain(
                Arrays.asList(retryInterceptor, new ConnectInterceptor(dispatcher), new CallServerInterceptor()),
                0, request, this, selector, dispatcher.dnsResolver());
        return chain.proceed(request);
    }

    /** Stops the retries and the connection in progress, which then answers -2. */
    public void cancel() {
        // Marks the retry stage first, then the selector disconnects whatever connection it opened
        // last.
        retryInterceptor.cancel();
        selector.cancel();
    }
}
