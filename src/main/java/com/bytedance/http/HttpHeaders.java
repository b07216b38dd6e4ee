/*
 * Copies the given map into a case-insensitive TreeMap, so names come back sorted without regard
 * to case and get("content-type") finds "Content-Type". names is read-only, but toMap gives
 * package code the live map.
 */
package com.bytedance.http;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Request headers; names are matched without regard to case. */
public final class HttpHeaders {
    private final Map<String, String> values;

    HttpHeaders(Map<String, String> values) {
        this.values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.values.putAll(values);
    }

    public Set<String> names() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public String get(String name) {
        return values.get(name);
    }

    Map<String, String> toMap() {
        return values;
    }
}
