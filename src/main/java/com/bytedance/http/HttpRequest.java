/*
 * Requests are built through the Builder. newBuilder copies every field back into a Builder, so a
 * stage can change the host, headers or extras and build a new request while the original stays as
 * it was. Headers, extras and backup hosts are copied at build, so the builder can be reused. The
 * body array is passed by reference, not copied.
 */
package com.bytedance.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HttpRequest {
    private final HttpUrl url;
    private final HttpMethod method;
    private final HttpHeaders headers;
    private final byte[] body;
    private final Map<String, String> extras;
    private final String masterHost;
    private final List<String> backupHosts;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = new HttpHeaders(builder.headers);
        this.body = builder.body;
        // A read-only copy, so later addExtra calls on the builder don't reach this request.
        this.extras = Collections.unmodifiableMap(new HashMap<>(builder.extras));
        // The host of the first URL stays the master host when a retry points the URL elsewhere.
        this.masterHost = builder.masterHost != null ? builder.masterHost : builder.url.host();
        this.backupHosts = Collections.unmodifiableList(new ArrayList<>(builder.backupHosts));
    }

    public HttpUrl url() {
        return url;
    }

    public HttpMethod method() {
        return method;
    }

    public HttpHeaders headers() {
        return headers;
    }

    /**
     * Returns the same array that was given to the builder.
     */
    public byte[] body() {
        return body;
    }

    public Map<String, String> extras() {
        return extras;
    }

    public String masterHost() {
        return masterHost;
    }

    /** The master host first, then the backup hosts. */
    public List<String> hosts() {
        // Master "a.com" with backups ["b.com", "c.com"] gives [a.com, b.com, c.com], as a new
        // list on each call.
        List<String> hosts = new ArrayList<>();
        hosts.add(masterHost);
        hosts.addAll(backupHosts);
        return hosts;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private HttpUrl url;
        private HttpMethod method = HttpMethod.GET;
        /**
         * Case-insensitive, so addHeader("accept", ...) replaces an earlier "Accept" value.
         */
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private byte[] body;
        private final Map<String, String> extras = new HashMap<>();
        /**
         * Stays null for a new builder, so build falls back to the URL's host; it is copied when
         * the builder comes from newBuilder.
         */
        private String masterHost;
        private final List<String> backupHosts = new ArrayList<>();

        public Builder() {
        }

        private Builder(HttpRequest request) {
            url = request.url;
            method = request.method;
            headers.putAll(request.headers.toMap());
            body = request.body;
            extras.putAll(request.extras);
            masterHost = request.masterHost;
            backupHosts.addAll(request.backupHosts);
        }

        public Builder url(String url) {
            this.url = new HttpUrl(url);
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            // A second value for the same name, ignoring case, replaces the first; each name holds
            // one value.
            headers.put(name, value);
            return this;
        }

        public Builder removeHeader(String name) {
            headers.remove(name);
            return this;
        }

        public Builder addBackupHost(String host) {
            // Duplicates are kept, and hosts() lists them in the order they were added.
            backupHosts.add(host);
            return this;
        }

        public Builder addExtra(String key, String value) {
            extras.put(key, value);
            return this;
        }

        /** Points the URL at another host, keeping its port and path. */
        public Builder host(String host) {
            url = url.withHost(host);
            return this;
        }

        /**
         * The URL must be set, because the constructor reads its host when no master host was
         * given.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
