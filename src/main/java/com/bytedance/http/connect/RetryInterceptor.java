/*
 * Retries a request through the rest of the interceptor chain, moving its target among the master
 * host, the request's backup hosts and an IP address from the resolver, with the master host kept
 * in the Host header. Each try is a rebuilt copy of the request, tagged with extras naming the
 * URL, host, IP source and retry count. A failed try waits a growing interval and notifies the
 * call's callback before the next try, up to the dispatcher's retry count. Another thread can call
 * cancel(), which sets a volatile flag that is checked before each try.
 */
package com.bytedance.http.connect;

import com.bytedance.dns.DnsResolver;
import com.bytedance.http.Call;
import com.bytedance.http.Callback;
import com.bytedance.http.HttpDispatcher;
import com.bytedance.http.HttpRequest;
import com.bytedance.http.HttpResponse;
import com.bytedance.http.Interceptor;
import com.bytedance.http.internal.HttpLog;
import com.bytedance.http.internal.NetErrorUtils;
import com.bytedance.http.internal.RealInterceptorChain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public class RetryInterceptor implements Interceptor {
    /**
     * Retry settings from the dispatcher, clamped by the constructor to zero or more; a retryMode
     * of 0 keeps the interval fixed.
     */
    private final int maxRetryCount;
    private final int retryIntervalMs;
    private final int retryMode;
    /**
     * Wait before the next retry, grown after each wait when retryMode is above 0; it lives on the
     * instance, so every intercept call on this object shares it.
     */
    private int currentIntervalMs;

    private volatile boolean canceled;

    public RetryInterceptor(HttpDispatcher dispatcher) {
        this.maxRetryCount = Math.max(0, dispatcher.retryCount());
        this.retryIntervalMs = Math.max(0, dispatcher.retryInterval());
        this.retryMode = Math.max(0, dispatcher.retryMode());
        this.currentIntervalMs = retryIntervalMs;
    }

    /**
     * True only when the response carries both websocket extras and ws_connected parses as true,
     * ignoring case; an exception while reading the extras is logged and counts as false.
     */
    private static boolean isWsConnected(HttpResponse httpResponse){
        try{
            if (httpResponse.extras().containsKey("is_ws") &&
                    httpResponse.extras().containsKey("ws_connected")){
                return Boolean.parseBoolean(httpResponse.extras()
                        .get("ws_connected"));
            }
        }catch (Exception e){
            HttpLog.error(e.getMessage());
        }

        return false;
    }

    /** The failed response that ends the retries: -2 if canceled meanwhile, otherwise -1. */
    private HttpResponse failureResponse(HttpRequest request, Exception exception) {
        // The code is read when the response is built, so an interrupt that calls cancel() in the
        // same catch yields -2.
        return new HttpResponse.Builder()
                .code(isCanceled() ? -2 : -1)
                .message(exception.getMessage())
                .request(request)
                .addExtra("original_exception", exception.getClass().getSimpleName())
                .addExtra("original_exception_message", exception.getMessage())
                .addExtra("stack_trace", NetErrorUtils.getStackTraceString(exception))
                .addExtra("host_ip", NetErrorUtils.parseHostIp(exception.getMessage()))
                .build();
    }

    public final void cancel() {
        canceled = true;
    }

    public final boolean isCanceled() {
        return canceled;
    }

    @Override
    public HttpResponse intercept(Chain chain) {
        Call call;
        DnsResolver resolver;
        Exception exception = null;
        HttpRequest request;
        HttpResponse response = null;
        HttpRequest retryRequest;
        int retryTimes = 0;
        boolean useBackupIp = false;
        boolean occursUnknownHost = false;

        request = chain.request();
        RealInterceptorChain interceptorChain = (RealInterceptorChain) chain;
        resolver = interceptorChain.dnsResolver();
        call = interceptorChain.call();
        // Copied so the loop indexes a fixed list; the master goes through masterHost, and only
        // indexes 1 to size-1 are read as backups.
        List<String> hosts = new ArrayList<>(request.hosts());
        String masterHost = request.masterHost();
        String originUrl = request.url().toString();
        String ip = resolver.getIpAddress(masterHost);
        // hostIndex picks the next target: 0 is the master, 1 to size-1 a backup, and size or -1
        // the IP path.
        int hostIndex = 0;
        if (!"".equals(ip)) {
            boolean exists = resolver.queryDnsCache(masterHost, ip);
            // A cached ip starts with the ip direct connection
            if (exists) hostIndex = -1;
        }
        String requestHost = masterHost;
        while (true) {
            // Maybe cancel by user
            if (isCanceled()) {
                // Thrown before the try, so it leaves intercept instead of being counted as a
                // failed try.
                throw new CancellationException("Canceled");
            }
            try {
                HttpRequest.Builder builder = request.newBuilder();
                // Master host path
                if (hostIndex == 0) {
                    HttpLog.debug("Use master host to start a Http request - " + requestHost);
                    retryRequest = builder.host(masterHost)
                            .addExtra("http_url", originUrl)
                            .addExtra("master_host", masterHost)
                            .addExtra("host", masterHost)
                            .addExtra("host_ip_source", "0")
                            .addExtra("retry_count", Integer.toString(retryTimes))
                            .build();
                } else if (hostIndex > 0 && hostIndex < hosts.size()) {
                    // Backup host path
                    requestHost = hosts.get(hostIndex);
                    HttpLog.debug("Use backup host to start a Http request - " + requestHost);
                    retryRequest = builder
                            .host(requestHost)
                            .addExtra("http_url", originUrl)
                            .addExtra("master_host", masterHost)
                            .addExtra("host", requestHost)
                            .addExtra("host_ip_source", "1")
                            .addExtra("retry_count", Integer.toString(retryTimes))
                            .build();
                } else {
                    // IP direct connection path
                    HttpLog.debug("Try to use ip direct connection");
                    String ipAddress = resolver.getIpAddress(masterHost);
                    String hostIpSource = "";
                    if (!"".equals(ipAddress)) {
                        if (resolver.queryDnsCache(masterHost, ipAddress)) {
                            hostIpSource = "2";
                            HttpLog.debug("Use dns cache to start a Http request - " + ipAddress);
                        } else {
                            hostIpSource = "3";
                            HttpLog.debug("Use backup ip to start a Http request - " + ipAddress);
                            useBackupIp = true;
                        }
                        retryRequest = builder
                                .host(ipAddress)
                                .removeHeader("host")
                                .addHeader("Host", masterHost)
                                .addExtra("http_url", originUrl)
                                .addExtra("master_host", masterHost)
                                .addExtra("host_ip", ipAddress)
                                .addExtra("host_ip_source", hostIpSource)
                                .addExtra("retry_count", Integer.toString(retryTimes))
                                .build();
                    } else {
                        HttpLog.debug("Ipv4 not found");
                        // Go back to the first backup host when retrying, else to the master host
                        hostIndex = (retryTimes > 0 && hosts.size() > 1) ? 1 : 0;
                        // Skips the send, the wait and the retry count, so this jump costs no
                        // retry.
                        continue;
                    }
                }

                // Advanced before sending, so a try that throws still moves on. With three hosts
                // the order is 0, 1, 2, then 3 for the IP path; 4 exceeds 3 and wraps to the
                // master. A start at -1 goes to the IP path, then the master.
                hostIndex++;
                if (hostIndex > hosts.size()) {
                    hostIndex = 0;
                }

                response = interceptorChain.proceed(retryRequest);
                // A positive code, a -2 or a connected websocket is final; any other code counts
                // as a failure to retry.
                if (response.code() > 0
                        || response.code() == -2
                        || isWsConnected(response)) break;

                if (retryTimes >= maxRetryCount) {
                    // Out of retries: report an earlier exception if there was one
                    if (exception != null) {
                        // The response from proceed is replaced only if some earlier try threw,
                        // giving code -1, or -2 once canceled.
                        response = failureResponse(request, exception);
                    }
                    break;
                }

                if (response.code() == -6){
                    occursUnknownHost = true;
                }
                // Sticky once a -6 is seen: every later failure points the next try at the IP
                // path, and after that send hostIndex wraps back to 0.
                if (occursUnknownHost){
                    hostIndex = hosts.size();
                }

                // The callback sees each failed response that is about to be retried, before the
                // wait.
                Callback listener = call.callback();
                if (listener != null) {
                    listener.onDiagnosis(call, response);
                }

                HttpLog.debug("Waiting for " + currentIntervalMs + "ms");
                if (currentIntervalMs > 0) {
                    Thread.sleep(currentIntervalMs);
                }
                if (retryMode > 0) {
                    // The interval grows linearly by retryMode times the base: with a base of 1000
                    // and mode 2 the waits are 1000, 3000 and 5000 ms. The product is taken as a
                    // long, then the sum is cast back to int.
                    currentIntervalMs = (int) (currentIntervalMs + (retryMode * (long) retryIntervalMs));
                }
                HttpLog.debug("Next retry interval is " + currentIntervalMs + "ms");
                retryTimes++;
                HttpLog.debug("Try again, the current retry count is " + retryTimes);

            } catch (Exception e) {
                HttpLog.error(e.getMessage());
                exception = e;
                // The flag set here makes the next pass throw CancellationException, unless the
                // retry limit below ends the loop first, in which case the response gets -2.
                if (e instanceof InterruptedException) {
                    // Keep the interrupt and stop as a cancel does.
                    Thread.currentThread().interrupt();
                    cancel();
                }
                // A try that throws counts too, so a stage that always throws still runs out.
                if (retryTimes++ >= maxRetryCount) {
                    response = failureResponse(request, e);
                    break;
                }
            }
        }

        // response is non-null here: the loop exits only with one from proceed or one built in the catch.
        if (useBackupIp) {
            // Set once any try used an uncached resolver IP, even if a later try on another target
            // succeeded.
            response.extras().put("try_backup_ip", Boolean.toString(true));
        }
        if (occursUnknownHost){
            response.extras().put("occurs_unknown_host", Boolean.toString(true));
        }
        return response;
    }

    @Override
    public String name() {
        return "retry_int";
    }
}
