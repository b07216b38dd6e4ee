/*
 * Call shares one selector between its chain and cancel. openConnection refuses once canceled is
 * set, and cancel disconnects the connection opened last. Both fields are volatile because cancel
 * can run on a different thread from the call.
 */
package com.bytedance.http.internal;

import com.bytedance.http.HttpDispatcher;
import com.bytedance.http.HttpUrl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Opens a call's connections and keeps the last one, which the stage that reads the reply takes. */
public final class ConnectionApiSelector {
    private final SSLSocketFactory socketFactory;
    private volatile HttpConnection connection;
    private volatile boolean canceled;

    public ConnectionApiSelector(HttpDispatcher dispatcher) {
        // Read once, when the selector is created.
        this.socketFactory = dispatcher.socketFactory();
    }

    public HttpConnection openConnection(HttpUrl url) throws IOException, URISyntaxException, GeneralSecurityException {
        // Checked only before opening; a cancel after this point is handled by cancel
        // disconnecting the stored connection.
        if (canceled) {
            throw new CancellationException("Canceled");
        }
        // The string is parsed again as a URI, so text that URI rejects throws URISyntaxException.
        HttpURLConnection urlConnection = (HttpURLConnection) new URI(url.toString()).toURL().openConnection();
        // The custom factory applies only to HTTPS; plain HTTP connections are left as opened.
        if (socketFactory != null && urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
        }
        // Replaces the previous connection without disconnecting it; CallServerInterceptor has
        // already disconnected one that was read.
        connection = new HttpConnection(urlConnection);
        return connection;
    }

    public HttpConnection connection() {
        return connection;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
        // Reads the volatile field once, so the null check and disconnect act on the same
        // connection.
        HttpConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }
}
