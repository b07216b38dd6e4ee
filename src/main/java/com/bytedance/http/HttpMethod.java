/*
 * HttpRequest.Builder starts at GET; these are the only methods a request can carry.
 */
package com.bytedance.http;

public enum HttpMethod {
    GET, POST
}
