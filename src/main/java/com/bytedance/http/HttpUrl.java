/*
 * Wraps a java.net.URI. The public constructor uses URI.create, so a malformed string throws
 * IllegalArgumentException. withHost returns a new URL and leaves this one unchanged.
 */
package com.bytedance.http;

import java.net.URI;
import java.net.URISyntaxException;

public final class HttpUrl {
    private final URI uri;

    public HttpUrl(String url) {
        this.uri = URI.create(url);
    }

    private HttpUrl(URI uri) {
        this.uri = uri;
    }

    public String host() {
        // URI.getHost gives null when the URL has no host part, such as a relative path.
        return uri.getHost();
    }

    /** The same URL with another host: scheme, port, path and query stay. */
    public HttpUrl withHost(String host) {
        try {
            // getPort is -1 when there is no explicit port, which this constructor also takes as
            // no port.
            return new HttpUrl(new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(),
                    uri.getPath(), uri.getQuery(), uri.getFragment()));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
