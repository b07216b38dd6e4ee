/*
 * Wraps one HttpURLConnection and forwards each call to it unchanged, so the rest of the client
 * configures, sends and reads a request through this type alone. As with HttpURLConnection, the
 * request setters must come before connect, getOutputStream or getResponseCode, because each of
 * those opens the connection.
 */
package com.bytedance.http.internal;

import com.bytedance.http.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public final class HttpConnection {
    private final HttpURLConnection connection;

    /**
     * Package-private, so only code in this package can wrap a connection.
     */
    HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Passes the constant's name as the method token, so HttpMethod constants must be spelled as
     * HTTP methods, such as POST.
     */
    public void setRequestMethod(HttpMethod method) throws ProtocolException {
        connection.setRequestMethod(method.name());
    }

    public void setConnectTimeout(int millis) {
        connection.setConnectTimeout(millis);
    }

    public void setReadTimeout(int millis) {
        connection.setReadTimeout(millis);
    }

    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public void setInstanceFollowRedirects(boolean follow) {
        connection.setInstanceFollowRedirects(follow);
    }

    public void setRequestProperty(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    /** The reply's body, or its error body for an error status; null when there is none. */
    public InputStream getBodyStream() throws IOException {
        // The status check is needed because getInputStream throws for a status of 400 or more, so
        // a 500 reply is read from getErrorStream instead.
        return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
