/*
 * Responses are built through their Builder. The constructor copies extras into a new HashMap, and
 * extras() returns that map itself, so stages can add to a built response. newBuilder copies every
 * field to make a changed response.
 */
package com.bytedance.http;

import java.util.HashMap;
import java.util.Map;

public final class HttpResponse {
    private final int code;
    private final String message;
    private final HttpRequest request;
    private final byte[] body;
    private final Map<String, String> extras;

    private HttpResponse(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.request = builder.request;
        this.body = builder.body;
        this.extras = new HashMap<>(builder.extras);
    }

    /** The HTTP status, or a negative code when the request failed. */
    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public HttpRequest request() {
        return request;
    }

    public byte[] body() {
        return body;
    }

    /** What the stages of the chain tell of this exchange; they may add to it. */
    public Map<String, String> extras() {
        return extras;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        /**
         * 0 until set; CallServerInterceptor sets the HTTP status read from the connection.
         */
        private int code;
        private String message;
        private HttpRequest request;
        private byte[] body;
        private final Map<String, String> extras = new HashMap<>();

        public Builder() {
        }

        private Builder(HttpResponse response) {
            code = response.code;
            message = response.message;
            request = response.request;
            body = response.body;
            // Copies the entries, so changes to the new builder don't reach the old response.
            extras.putAll(response.extras);
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder request(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * Adds or replaces one key.
         */
        public Builder addExtra(String key, String value) {
            extras.put(key, value);
            return this;
        }

        /**
         * Merges into the entries already present; on a shared key the value passed here wins.
         */
        public Builder extras(Map<String, String> extras) {
            this.extras.putAll(extras);
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
