/*
 * Mutable settings with fluent setters that return this. A ConnectionApiSelector copies
 * socketFactory when its Call is created, so a later change reaches only new calls. Call.execute
 * reads dnsResolver on every run.
 */
package com.bytedance.http;

import com.bytedance.dns.DnsResolver;

import javax.net.ssl.SSLSocketFactory;

/** The settings that every call made through it shares. */
public final class HttpDispatcher {
    /**
     * Both timeouts default to 15000 ms.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 15000;
    private SSLSocketFactory socketFactory;
    /**
     * Both retry settings start at 0 until set.
     */
    private int retryCount;
    private int retryInterval;
    private int retryMode;
    /**
     * Starts empty, so getIpAddress returns "" for every host until entries are added.
     */
    private DnsResolver dnsResolver = new DnsResolver();

    public int connectTimeout() {
        return connectTimeout;
    }

    public HttpDispatcher connectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public int readTimeout() {
        return readTimeout;
    }

    public HttpDispatcher readTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    /** The factory for HTTPS connections, or null for the platform's own. */
    public SSLSocketFactory socketFactory() {
        return socketFactory;
    }

    public HttpDispatcher socketFactory(SSLSocketFactory factory) {
        socketFactory = factory;
        return this;
    }

    public int retryCount() {
        return retryCount;
    }

    public HttpDispatcher retryCount(int count) {
        retryCount = count;
        return this;
    }

    public int retryInterval() {
        return retryInterval;
    }

    public HttpDispatcher retryInterval(int millis) {
        retryInterval = millis;
        return this;
    }

    /** How much of the first interval each wait adds to the next one; 0 keeps it fixed. */
    public int retryMode() {
        return retryMode;
    }

    public HttpDispatcher retryMode(int mode) {
        retryMode = mode;
        return this;
    }

    public DnsResolver dnsResolver() {
        return dnsResolver;
    }

    /**
     * Takes effect for every execute started afterwards, including on calls already created.
     */
    public HttpDispatcher dnsResolver(DnsResolver resolver) {
        dnsResolver = resolver;
        return this;
    }

    /** A call of the request; the callback, which may be null, hears of each failed try. */
    public Call newCall(HttpRequest request, Callback callback) {
        // Nothing is sent until execute is called on the returned Call.
        return new Call(this, request, callback);
    }
}
