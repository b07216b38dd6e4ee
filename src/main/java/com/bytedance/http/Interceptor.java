/*
 * One stage of the chain: name identifies the stage, and intercept returns its response.
 */
package com.bytedance.http;

import java.io.IOException;

public interface Interceptor {
    String name();

    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();
    }
}
