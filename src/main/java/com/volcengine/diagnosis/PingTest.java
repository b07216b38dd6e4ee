/*
 * Pings a set of targets in parallel and records one status string per target: "0" when a single
 * ping got a reply, "1" when it did not, and "2" when the target was not configured. collect
 * builds host/label pairs from the params and from the local_ip, local_gateway and local_dns keys
 * of the shared results. It submits one PingTask per pair to the supplied executor, then waits for
 * at most nine seconds on a latch sized to the pair count. cancel drains that latch, so the wait
 * ends at once.
 */
package com.volcengine.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.volcengine.listener.DiagnosisListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PingTest extends DiagnosisTest {
    /**
     * A new latch is created on each collect call and shared with that call's tasks; it stays null
     * until collect has built its targets, which is why cancel checks it.
     */
    public CountDownLatch latch;
    public final ExecutorService executor;

    public static final class PingTask implements Runnable {
        public final CountDownLatch latch;
        public final String host;
        public final String label;
        public final Map<String, String> results;

        public PingTask(String host, String label, ConcurrentHashMap results, CountDownLatch latch) {
            this.host = host;
            this.label = label;
            this.results = results;
            this.latch = latch;
        }

        @Override
        public final void run() {
            // The result is stored before the countdown, so every label whose task counted down is
            // already in results when the wait returns.
            this.results.put(this.label, ping(this.host) ? "0" : "1");
            this.latch.countDown();
        }
    }

    /**
     * Pings the host once; a value holding parentheses is reduced to the text inside them.
     */
    public static boolean ping(String host) {
        // An empty host becomes null, which String.valueOf hands to the ping command as the text
        // "null".
        if (TextUtils.isEmpty(host)) {
            host = null;
        } else {
            Matcher matcher = Pattern.compile("(?<=\\().*?(?=\\))").matcher(host);
            if (matcher.find()) {
                host = matcher.group();
            }
        }
        String output = "";
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // Runs the system ping with one echo request; the output lines are joined without
            // separators before they are matched.
            process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", String.valueOf(host)});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                output = output + readLine;
            }
            bufferedReader.close();
            process.waitFor();
            try {
                bufferedReader.close();
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            throw th;
        }
        // A reply line "from <address>: icmp_seq=1 ttl=..." means the host answered
        Matcher replyMatcher = Pattern.compile("(?<=from ).*(?=: icmp_seq=1 ttl=)").matcher(output);
        if (!replyMatcher.find()) {
            return false;
        }
        // Even with a reply line, any mention of a timeout or an unknown host in the output counts
        // as failure.
        String lowerCase = output.toLowerCase();
        if (lowerCase.contains("timeout") || lowerCase.contains("timed out") || lowerCase.contains("unknown")) {
            return false;
        }
        return true;
    }

    @Override
    public final void cancel() {
        super.cancel();
        // Counting down to zero releases collect's await at once, so the test ends without waiting
        // out the nine seconds.
        if (this.latch != null) {
            while (this.latch.getCount() > 0) {
                this.latch.countDown();
            }
        }
    }

    @Override
    public final void collect(ConcurrentHashMap results) throws InterruptedException {
        ArrayList targets = new ArrayList();
        // master_host is preferred when non-empty; if the chosen value is empty, ping_host is
        // marked "2" instead of being pinged.
        if (this.params.containsKey("master_host") || this.params.containsKey("host")) {
            String host;
            if (TextUtils.isEmpty((CharSequence) this.params.get("master_host"))) {
                host = (String) this.params.get("host");
            } else {
                host = (String) this.params.get("master_host");
            }
            if (!TextUtils.isEmpty(host)) {
                targets.add(new Pair(host, "ping_host"));
            } else {
                results.put("ping_host", "2");
            }
        } else {
            results.put("ping_host", "2");
        }
        if (this.params.containsKey("host_ip")) {
            targets.add(new Pair((String) this.params.get("host_ip"), "ping_host_ip"));
        } else {
            results.put("ping_host_ip", "2");
        }
        if (this.params.containsKey("dns_cache_ip")) {
            targets.add(new Pair((String) this.params.get("dns_cache_ip"), "ping_dns_cache_ip"));
        } else {
            results.put("ping_dns_cache_ip", "2");
        }
        // Loopback is always pinged, and with the two hot targets at least three tasks are always
        // queued, so the size check below always passes.
        targets.add(new Pair("127.0.0.1", "ping_loopback_ip"));
        // These three targets come from the shared results, not the params, so they are pinged
        // only if those keys were written there beforehand.
        if (sharedResults.containsKey("local_ip")) {
            targets.add(new Pair((String) sharedResults.get("local_ip"), "ping_local_ip"));
        } else {
            results.put("ping_local_ip", "2");
        }
        if (sharedResults.containsKey("local_gateway")) {
            targets.add(new Pair((String) sharedResults.get("local_gateway"), "ping_gateway"));
        } else {
            results.put("ping_gateway", "2");
        }
        if (sharedResults.containsKey("local_dns")) {
            targets.add(new Pair((String) sharedResults.get("local_dns"), "ping_local_dns"));
        } else {
            results.put("ping_local_dns", "2");
        }
        // The params' hot_host and hot_ip, when given, take the place of these defaults.
        String hotHost = (String) this.params.get("hot_host");
        String hotIp = (String) this.params.get("hot_ip");
        targets.add(new Pair(TextUtils.isEmpty(hotHost) ? "www.baidu.com" : hotHost, "ping_hot_host"));
        targets.add(new Pair(TextUtils.isEmpty(hotIp) ? "220.181.38.150" : hotIp, "ping_hot_ip"));
        if (targets.size() > 0) {
            this.latch = new CountDownLatch(targets.size());
            for (int i = 0; i < targets.size(); i++) {
                Pair pair = (Pair) targets.get(i);
                String host = (String) pair.first;
                String label = (String) pair.second;
                this.executor.execute(new PingTask(host, label, results, this.latch));
            }
            // The boolean from await is ignored; after nine seconds collect returns with whatever
            // labels have been stored, and slower tasks may still write to results afterwards.
            this.latch.await(9, TimeUnit.SECONDS);
        }
    }

    @Override
    public final String getName() {
        return "PingTest";
    }

    public PingTest(Context context, Map params, ConcurrentHashMap sharedResults, ExecutorService executorService, DiagnosisListener diagnosisListener) {
        super(context, params, sharedResults, diagnosisListener, 10);
        this.executor = executorService;
    }
}
