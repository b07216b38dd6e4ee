/*
 * Both maps are concurrent, so puts and lookups may come from different threads. The put methods
 * return this for chaining, and a later put for the same host replaces the earlier IP.
 */
package com.bytedance.dns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The addresses a request may go to directly: the caller's DNS cache and the backup IPs it
 * configured for a host. The cache wins when both hold the host.
 */
public class DnsResolver {
    private final Map<String, String> dnsCache = new ConcurrentHashMap<>();
    private final Map<String, String> backupIps = new ConcurrentHashMap<>();

    public DnsResolver putDnsCache(String host, String ip) {
        dnsCache.put(host, ip);
        return this;
    }

    public DnsResolver putBackupIp(String host, String ip) {
        backupIps.put(host, ip);
        return this;
    }

    /** The IP to connect to for the host, "" when none is known. */
    public String getIpAddress(String host) {
        String ip = dnsCache.get(host);
        if (ip == null) {
            ip = backupIps.get(host);
        }
        return ip == null ? "" : ip;
    }

    /**
     * True only when the cache, not the backup map, holds exactly this IP for the host.
     */
    public boolean queryDnsCache(String host, String ip) {
        return ip.equals(dnsCache.get(host));
    }
}
