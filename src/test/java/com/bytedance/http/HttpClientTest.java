/*
 * Exercises HttpDispatcher against an in-process HttpServer on 127.0.0.1. The server echoes the
 * method, the X-Token header and the body, answers /broken with 500, and records the Host header.
 * The tests check the extras each response carries, the negative codes that failed connects map
 * to, retries to backup hosts and backup IPs, growing retry waits, the retry interceptor on its
 * own, and cancelling.
 */
package com.bytedance.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.dns.DnsResolver;
import com.bytedance.http.connect.RetryInterceptor;
import com.bytedance.http.internal.RealInterceptorChain;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {
    private HttpServer server;
    private int port;
    private volatile String seenHost;
    /**
     * Gets one response for each failed try that is followed by another try; the tests count
     * these.
     */
    private final List<HttpResponse> diagnosed = new CopyOnWriteArrayList<>();
    private final Callback callback = (call, response) -> diagnosed.add(response);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenHost = exchange.getRequestHeaders().getFirst("Host");
            // An empty request body leaves a trailing space, so a GET with token t1 echoes "GET t1
            // ".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/broken") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest.Builder request(String host, String path) {
        return new HttpRequest.Builder().url("http://" + host + ":" + port + path);
    }

    private static String body(HttpResponse response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    @Test
    public void getAndPostReachTheServerAndCarryTheInterceptorsExtras() throws Exception {
        HttpDispatcher dispatcher = new HttpDispatcher();
        HttpResponse get = dispatcher.newCall(request("127.0.0.1", "/a").addHeader("X-Token", "t1").build(), null).execute();
        assertEquals(200, get.code());
        assertEquals("GET t1 ", body(get));
        // A first try straight to the request's host sets host_ip_source "0" and retry_count "0".
        assertEquals("0", get.extras().get("host_ip_source"));
        assertEquals("0", get.extras().get("retry_count"));
        assertEquals("1", get.extras().get("ca_certificate"));
        assertNotNull(get.extras().get("connect_duration"));
        assertNotNull(get.extras().get("sent_request_time"));

        HttpResponse post = dispatcher.newCall(request("127.0.0.1", "/a").method(HttpMethod.POST)
                .addHeader("X-Token", "t2").body("k=v".getBytes(StandardCharsets.UTF_8)).build(), null).execute();
        assertEquals("POST t2 k=v", body(post));
    }

    @Test
    public void failedConnectsComeBackAsNegativeCodes() throws Exception {
        int closedPort;
        // Binding and then closing a socket on port 0 yields a port that nothing listens on, so
        // the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpDispatcher dispatcher = new HttpDispatcher();
        HttpResponse refused = dispatcher.newCall(new HttpRequest.Builder().url("http://127.0.0.1:" + closedPort + "/").build(), null).execute();
        // A refused connect maps to -8, and original_exception keeps the exception's simple class
        // name.
        assertEquals(-8, refused.code());
        assertEquals("ConnectException", refused.extras().get("original_exception"));

        // The .invalid top-level domain is reserved and never resolves, which gives -6.
        HttpResponse unknown = dispatcher.newCall(request("no-such-host.invalid", "/").build(), null).execute();
        assertEquals(-6, unknown.code());
        assertEquals("UnknownHostException", unknown.extras().get("original_exception"));
    }

    @Test
    public void retriesGoToTheBackupHostAndStopAtAnErrorStatus() throws Exception {
        // Only 127.0.0.1 listens, so the master host 127.0.0.2 refuses.
        HttpDispatcher dispatcher = new HttpDispatcher().retryCount(2);
        HttpResponse response = dispatcher.newCall(request("127.0.0.2", "/a").addBackupHost("127.0.0.1").build(), callback).execute();
        // The first try is refused and goes to the callback as -8. The retry goes to the backup
        // host, marked by host_ip_source "1" and retry_count "1". Only the failure reaches the
        // callback.
        assertEquals(200, response.code());
        assertEquals("1", response.extras().get("host_ip_source"));
        assertEquals("1", response.extras().get("retry_count"));
        assertEquals(1, diagnosed.size());
        assertEquals(-8, diagnosed.get(0).code());

        diagnosed.clear();
        // A 500 is a completed reply, so it is returned as it is and nothing reaches the callback.
        assertEquals(500, dispatcher.newCall(request("127.0.0.1", "/broken").build(), callback).execute().code());
        assertTrue(diagnosed.isEmpty());
    }

    @Test
    public void unknownMasterHostFallsBackToTheIpWithItsHostHeader() throws Exception {
        DnsResolver resolver = new DnsResolver().putBackupIp("game.invalid", "127.0.0.1");
        HttpDispatcher dispatcher = new HttpDispatcher().retryCount(1).dnsResolver(resolver);
        // After the unknown-host failure, the client uses the resolver's backup IP. The request
        // still carries Host game.invalid, and the extras mark source "3", try_backup_ip and
        // occurs_unknown_host.
        HttpResponse response = dispatcher.newCall(request("game.invalid", "/").build(), callback).execute();
        assertEquals(200, response.code());
        assertEquals("game.invalid", seenHost);
        assertEquals("3", response.extras().get("host_ip_source"));
        assertEquals("true", response.extras().get("try_backup_ip"));
        assertEquals("true", response.extras().get("occurs_unknown_host"));
        assertEquals(-6, diagnosed.get(0).code());

        // A cached IP is tried first, with no failed try before it.
        resolver.putDnsCache("cached.invalid", "127.0.0.1");
        response = dispatcher.newCall(request("cached.invalid", "/").build(), callback).execute();
        // A cached IP gives source "2" on the first try, and no new failure reaches the callback,
        // so diagnosed stays at 1.
        assertEquals("2", response.extras().get("host_ip_source"));
        assertEquals("0", response.extras().get("retry_count"));
        assertEquals(1, diagnosed.size());
    }

    @Test
    public void retryWaitsGrowWithTheRetryMode() throws Exception {
        // Three tries with waits between them; mode 2 makes the second wait longer than the first,
        // as the elapsed time shows.
        HttpDispatcher dispatcher = new HttpDispatcher().retryCount(2).retryInterval(100).retryMode(2);
        long start = System.currentTimeMillis();
        HttpResponse response = dispatcher.newCall(request("127.0.0.2", "/").build(), callback).execute();
        // waits of 100 then 300 ms
        assertTrue(System.currentTimeMillis() - start >= 400);
        // The last failed try is returned rather than reported, so only the first two failures
        // reach the callback.
        assertEquals(-8, response.code());
        assertEquals(2, diagnosed.size());
    }

    /**
     * The timeout fails the test instead of hanging if the retries never stop.
     */
    @Test(timeout = 10000)
    public void aStageThatAlwaysThrowsRunsOutOfRetries() throws Exception {
        HttpDispatcher dispatcher = new HttpDispatcher().retryCount(2);
        HttpRequest request = request("127.0.0.1", "/").build();
        AtomicInteger tries = new AtomicInteger();
        Interceptor failing = new Interceptor() {
            public String name() {
                return "failing";
            }

            public HttpResponse intercept(Chain chain) throws IOException {
                tries.incrementAndGet();
                throw new IOException("down");
            }
        };
        // The chain is built by hand: RetryInterceptor at index 0 wraps the failing stage at index
        // 1, and a null selector is passed in.
        HttpResponse response = new RealInterceptorChain(Arrays.asList(new RetryInterceptor(dispatcher), failing), 0,
                request, dispatcher.newCall(request, null), null, dispatcher.dnsResolver()).proceed(request);
        // A plain IOException maps to -1. retryCount 2 means one try plus two retries, three in
        // all.
        assertEquals(-1, response.code());
        assertEquals("IOException", response.extras().get("original_exception"));
        assertEquals(3, tries.get());
    }

    @Test
    public void cancelStopsTheRetries() throws Exception {
        // A thousand retries 50 ms apart would run for close to a minute, so finishing within five
        // seconds shows that cancel ended them.
        Call call = new HttpDispatcher().retryCount(1000).retryInterval(50).newCall(request("127.0.0.2", "/").build(), null);
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            call.cancel();
        });
        canceller.start();
        long start = System.currentTimeMillis();
        try {
            // Depending on when cancel lands, execute either returns -2 or throws
            // CancellationException.
            assertEquals(-2, call.execute().code());
        } catch (CancellationException expected) {
            // cancelled between two tries
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
        try {
            // A cancelled call throws instead of running again.
            call.execute();
            fail("a cancelled call ran again");
        } catch (CancellationException expected) {
        }
    }
}
