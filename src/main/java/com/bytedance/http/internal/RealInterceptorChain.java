/*
 * Runs a request through an ordered list of interceptors. Each chain object marks one position,
 * and proceed builds the chain for the next position and hands it to the interceptor at the
 * current one. The chain that interceptor i receives therefore has index i + 1. The call and
 * resolver pass along unchanged, and the selector does too unless a stage supplies another one.
 * Because every proceed builds a fresh chain, a stage may call proceed more than once, as retrying
 * does.
 */
package com.bytedance.http.internal;

import com.bytedance.dns.DnsResolver;
import com.bytedance.http.Call;
import com.bytedance.http.HttpRequest;
import com.bytedance.http.HttpResponse;
import com.bytedance.http.Interceptor;

import java.io.IOException;
import java.util.List;

public final class RealInterceptorChain implements Interceptor.Chain {
    private final List<Interceptor> interceptors;
    private final int index;
    private final HttpRequest request;
    private final Call call;
    private final ConnectionApiSelector connectionApiSelector;
    private final DnsResolver dnsResolver;

    public RealInterceptorChain(List<Interceptor> interceptors, int index, HttpRequest request, Call call,
                                ConnectionApiSelector connectionApiSelector, DnsResolver dnsResolver) {
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
        this.call = call;
        this.connectionApiSelector = connectionApiSelector;
        this.dnsResolver = dnsResolver;
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    public Call call() {
        return call;
    }

    public DnsResolver dnsResolver() {
        return dnsResolver;
    }

    public ConnectionApiSelector connectionApiSelector() {
        return connectionApiSelector;
    }

    public HttpResponse proceed(HttpRequest request) throws IOException {
        return proceed(request, connectionApiSelector);
    }

    /** Hands the request to the next stage of the chain. */
    public HttpResponse proceed(HttpRequest request, ConnectionApiSelector selector) throws IOException {
        RealInterceptorChain next = new RealInterceptorChain(interceptors, index + 1, request, call, selector, dnsResolver);
        // The last interceptor must answer without calling proceed; otherwise get throws
        // IndexOutOfBoundsException.
        return interceptors.get(index).intercept(next);
    }
}
