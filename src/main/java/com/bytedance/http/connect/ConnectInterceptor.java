/*
 * Sends one request over a connection that the chain's selector opens. It first tags the request
 * with a send-time extra and a certificate-mode extra. It then sets the method, timeouts, redirect
 * following and headers on the connection, writes any POST body, connects, and hands the tagged
 * request to the rest of the chain. The elapsed time is recorded on the resulting response. An
 * exception raised inside that work is not rethrown; it becomes a failure response whose negative
 * code depends on the exception type and which carries diagnostic extras. Timeouts and the socket
 * factory are read once, from the dispatcher, at construction.
 */
package com.bytedance.http.connect;

import com.bytedance.http.HttpDispatcher;
import com.bytedance.http.HttpHeaders;
import com.bytedance.http.HttpMethod;
import com.bytedance.http.HttpRequest;
import com.bytedance.http.HttpResponse;
import com.bytedance.http.HttpUrl;
import com.bytedance.http.Interceptor;
import com.bytedance.http.internal.ConnectionApiSelector;
import com.bytedance.http.internal.HttpConnection;
import com.bytedance.http.internal.HttpLog;
import com.bytedance.http.internal.NetErrorUtils;
import com.bytedance.http.internal.RealInterceptorChain;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only values fixed at construction, so one instance can serve many calls without per-call
 * state.
 */
public final class ConnectInterceptor implements Interceptor {

    /**
     * Consulted only to pick the ca_certificate extra; a null value yields "1".
     */
    private final SSLSocketFactory socketFactory;

    /**
     * Both timeouts are applied unchanged to every connection this interceptor opens.
     */
    private final int connectTimeout;
    private final int readTimeout;

    public ConnectInterceptor(HttpDispatcher httpDispatcher) {
        this.connectTimeout = httpDispatcher.connectTimeout();
        this.readTimeout = httpDispatcher.readTimeout();
        this.socketFactory = httpDispatcher.socketFactory();
    }

    @Override
    public String name() {
        return "connect_int";
    }

    @Override
    public HttpResponse intercept(Chain chain) {
        // The cast and the request rebuild below run outside the try, so a chain of another type
        // throws ClassCastException to the caller instead of producing a failure response.
        RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
        ConnectionApiSelector connectionApiSelector = realInterceptorChain.connectionApiSelector();
        HttpRequest.Builder builder = chain.request().newBuilder();
        builder.addExtra("sent_request_time", Long.toString(System.currentTimeMillis()));
        // "2" when a custom SSL socket factory is configured, "1" otherwise
        builder.addExtra("ca_certificate", socketFactory != null ? "2" : "1");
        HttpRequest request = builder.build();
        // Taken after the request is rebuilt; both the success and failure paths measure
        // connect_duration from here.
        long sentReqStartTimestamp = System.currentTimeMillis();
        HttpConnection httpConnection = null;
        OutputStream os = null;
        HttpResponse response = null;
        try {
            HttpUrl httpUrl = request.url();
            HttpLog.debug("Start a Http connect - " + httpUrl.toString());
            httpConnection = connectionApiSelector.openConnection(httpUrl);
            httpConnection.setRequestMethod(request.method());
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);
            httpConnection.setDoInput(true);
            // Only POST enables output; other methods never send a body even if one is set.
            if (request.method() == HttpMethod.POST) {
                httpConnection.setDoOutput(true);
            }
            httpConnection.setInstanceFollowRedirects(true);
            HttpHeaders httpHeaders = request.headers();
            Set<String> keySet = httpHeaders.names();
            // Each header name is set once with the single value get returns for it.
            for (String name : keySet) {
                String value = httpHeaders.get(name);
                httpConnection.setRequestProperty(name, value);
            }

            if (request.method() == HttpMethod.POST) {
                // A null or empty body skips getOutputStream entirely, so nothing is written.
                if (request.body() != null && request.body().length > 0) {
                    HttpLog.debug("Call getOutputStream() - start");
                    os = httpConnection.getOutputStream();
                    HttpLog.debug("Call getOutputStream() - end");
                    os.write(request.body());
                    // Closed right after writing; the finally block closes it again quietly to
                    // cover a write that throws before this line.
                    os.close();
                }
            }
            httpConnection.connect();
            // The rest of the chain receives the tagged request and the same selector, so later
            // interceptors see sent_request_time and ca_certificate.
            response = realInterceptorChain.proceed(request, connectionApiSelector);
            // Includes time spent in later interceptors, e.g. start 1000 and return 1250 give
            // "250".
            long connectDuration = System.currentTimeMillis() - sentReqStartTimestamp;
            response.extras().put("connect_duration", Long.toString(connectDuration));
            // The success path returns here; the return after the catch blocks is reached only on
            // failure.
            return response.newBuilder()
                    .extras(request.extras())
                    .build();
        } catch (CancellationException e) {
            // Subclasses are caught before IOException, so a ConnectException yields -8 rather
            // than the generic -3.
            response = buildFailureResponse(-2, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (NoRouteToHostException e) {
            response = buildFailureResponse(-9, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (ConnectException e) {
            response = buildFailureResponse(-8, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (BindException e) {
            response = buildFailureResponse(-10, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (SocketTimeoutException e) {
            response = buildFailureResponse(-7, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (UnknownHostException e) {
            response = buildFailureResponse(-6, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (MalformedURLException | URISyntaxException e) {
            response = buildFailureResponse(-4, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (SSLHandshakeException e) {
            response = buildFailureResponse(-13, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (SSLPeerUnverifiedException e) {
            response = buildFailureResponse(-14, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (SSLKeyException e) {
            response = buildFailureResponse(-15, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (ProtocolException e) {
            response = buildFailureResponse(-5, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (IOException e) {
            response = buildFailureResponse(-3, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (SecurityException e) {
            response = buildFailureResponse(-12, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (GeneralSecurityException e) {
            response = buildFailureResponse(-11, connectionApiSelector, request, sentReqStartTimestamp, e);
        } catch (Exception e) {
            // Any other exception, including unchecked ones besides SecurityException and
            // CancellationException, falls back to -1.
            response = buildFailureResponse(-1, connectionApiSelector, request, sentReqStartTimestamp, e);
        } finally {
            // Runs on both paths; os stays null when no body was written.
            NetErrorUtils.closeQuietly(os);
        }
        return response.newBuilder()
                .extras(request.extras())
                .build();
    }


    /**
     * A canceled selector overrides the given code with -2, so a SocketTimeoutException after
     * cancellation reports -2, not -7. The exception message serves as the response message and is
     * also passed to parseHostIp for the host_ip extra.
     */
    private static HttpResponse buildFailureResponse(int statusCode, ConnectionApiSelector connectionApiSelector, HttpRequest request, long sentReqStartTimestamp, Exception exception) {
        HttpLog.error("Connect to Http server failed - " + exception.getMessage());
        return new HttpResponse.Builder()
                .code(connectionApiSelector.isCanceled() ? -2 : statusCode)
                .message(exception.getMessage())
                .request(request)
                .addExtra("connect_duration", Long.toString(System.currentTimeMillis() - sentReqStartTimestamp))
                .addExtra("original_exception", exception.getClass().getSimpleName())
                .addExtra("original_exception_message", exception.getMessage())
                .addExtra("stack_trace", NetErrorUtils.getStackTraceString(exception))
                .addExtra("host_ip", NetErrorUtils.parseHostIp(exception.getMessage()))
                .build();

    }
}
