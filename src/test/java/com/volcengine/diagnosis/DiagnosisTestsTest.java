/*
 * Runs the diagnosis steps under Robolectric with a faked telephony operator and an active,
 * connected Wi-Fi network, and collects each listener report. The checks cover NetworkInfoTest
 * with and without the network-state permission, PingTest's per-target labels, a step that outruns
 * its time limit, and cancelling a PingTest whose executor is blocked.
 */
package com.volcengine.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;


import com.volcengine.listener.DiagnosisListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTestsTest {
    private Application context;
    private final List<Map> reports = new CopyOnWriteArrayList<>();
    /**
     * Copies the map because the listener receives the shared map itself, which later steps keep
     * changing.
     */
    private final DiagnosisListener listener = (test, results) -> reports.add(new HashMap(results));
    /**
     * One map per test, passed to every step as the results they share.
     */
    private final ConcurrentHashMap shared = new ConcurrentHashMap();
    private final Map<String, String> params = new HashMap<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The first test expects "46001" to be split into the country code "460" and the network
        // code "01".
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46001");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // Set by reflection so that getTypeName on this NetworkInfo returns "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        params.put("host", "localhost");
    }

    @Test
    public void networkInfoReportsOperatorNetworkAndHostAddressesOnce() {
        // Without this grant the network fields are left out, as the next test checks.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        new NetworkInfoTest(context, params, shared, listener).start();
        assertEquals(1, reports.size());
        Map report = reports.get(0);
        assertEquals("460", report.get("mobile_country_code"));
        assertEquals("01", report.get("mobile_network_code"));
        assertEquals("WIFI", report.get("network_type"));
        assertEquals("true", report.get("is_network_connected"));
        // The addresses found for the "host" param, localhost, include 127.0.0.1.
        assertTrue(((String) report.get("dns_resolver")).contains("127.0.0.1"));
        // diagnosis_time is added by DiagnosisTest.start when a step finishes normally.
        assertNotNull(report.get("diagnosis_time"));
        // a three-digit network code
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        new NetworkInfoTest(context, params, shared, listener).start();
        // The first three digits are taken as the country code, which leaves "260".
        assertEquals("260", reports.get(1).get("mobile_network_code"));
    }

    @Test
    public void withoutNetworkStatePermissionTheNetworkIsNotRead() {
        // A report is still sent, only without the network type and the connection state.
        new NetworkInfoTest(context, params, shared, listener).start();
        assertFalse(reports.get(0).containsKey("network_type"));
        assertFalse(reports.get(0).containsKey("is_network_connected"));
    }

    @Test
    public void pingLabelsReachableUnresolvableAndMissingTargets() {
        params.put("host_ip", "no-such-host.invalid");
        params.put("hot_host", "localhost");
        params.put("hot_ip", "127.0.0.1");
        // NetworkInfoTest runs first and fills the shared map. Its report is reports[0], so
        // PingTest's report is reports[1].
        new NetworkInfoTest(context, params, shared, listener).start();
        ExecutorService executor = Executors.newFixedThreadPool(4);
        new PingTest(context, params, shared, executor, listener).start();
        executor.shutdownNow();
        Map report = reports.get(1);
        // "0" marks a reachable target, "1" a name that does not resolve, and "2" a missing
        // target, here the DNS cache and local IPs.
        assertEquals("0", report.get("ping_loopback_ip"));
        assertEquals("0", report.get("ping_host"));
        assertEquals("0", report.get("ping_hot_host"));
        assertEquals("0", report.get("ping_hot_ip"));
        assertEquals("1", report.get("ping_host_ip"));
        assertEquals("2", report.get("ping_dns_cache_ip"));
        assertEquals("2", report.get("ping_local_ip"));
    }

    @Test
    public void aTestThatOutrunsItsLimitIsReportedOnceAsTimedOut() throws Exception {
        // A one-second limit against a loop that never ends by itself; calling checkInterrupted
        // every 50 ms lets the loop stop once the step is interrupted.
        DiagnosisTest slow = new DiagnosisTest(context, params, shared, listener, 1) {
            @Override
            public String getName() {
                return "Slow";
            }

            @Override
            public void collect(ConcurrentHashMap results) throws InterruptedException {
                while (true) {
                    Thread.sleep(50);
                    checkInterrupted();
                }
            }
        };
        slow.start();
        // The sleep gives any second report time to arrive, so a count of one shows that start did
        // not report as well.
        Thread.sleep(200);
        assertEquals(1, reports.size());
        assertEquals("timeout", reports.get(0).get("diagnosis_interrupt"));
        // start leaves running alone on the timeout path, so this checks that the timeout side
        // cleared it.
        assertFalse(slow.running);
    }

    @Test
    public void cancelStopsAPingTestWithoutAReport() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch gate = new CountDownLatch(1);
        // This task holds the only worker thread until gate opens, so PingTest's own tasks stay
        // queued.
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        PingTest ping = new PingTest(context, params, shared, executor, listener);
        Thread runner = new Thread(ping::start);
        runner.start();
        // Polls until ping.latch is no longer null, and only then cancels.
        while (ping.latch == null) {
            Thread.sleep(10);
        }
        ping.cancel();
        // The runner must end within two seconds, with no report because the step was cancelled.
        runner.join(2000);
        assertFalse(runner.isAlive());
        assertTrue(reports.isEmpty());
        // The gate opens only after the checks, so the blocked worker can then finish.
        gate.countDown();
        executor.shutdownNow();
    }
}
