/*
 * It reaches the call's ConnectionApiSelector through RealInterceptorChain, so it runs only in
 * that chain, after a stage has opened a connection. It reads the whole body into memory and
 * always closes the stream and disconnects, whether reading succeeds or throws.
 */
package com.bytedance.http.connect;

import com.bytedance.http.HttpResponse;
import com.bytedance.http.Interceptor;
import com.bytedance.http.internal.HttpConnection;
import com.bytedance.http.internal.NetErrorUtils;
import com.bytedance.http.internal.RealInterceptorChain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The last stage: reads status, message and body from the connection that ConnectInterceptor opened. */
public final class CallServerInterceptor implements Interceptor {

    @Override
    public String name() {
        return "call_server_int";
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        // The connection last opened by this call's selector, the same one Call.cancel
        // disconnects.
        HttpConnection connection = ((RealInterceptorChain) chain).connectionApiSelector().connection();
        InputStream in = null;
        try {
            // An IOException here or below passes to the earlier stages, after the finally block
            // has released the connection.
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in = connection.getBodyStream();
            // A null stream leaves the body as an empty array, not null.
            if (in != null) {
                in.transferTo(body);
            }
            return new HttpResponse.Builder()
                    .code(code)
                    .message(message)
                    .request(chain.request())
                    .body(body.toByteArray())
                    .build();
        } finally {
            NetErrorUtils.closeQuietly(in);
            // Disconnects after every exchange, so each try opens a new connection.
            connection.disconnect();
        }
    }
}
