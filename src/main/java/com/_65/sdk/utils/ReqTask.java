/*
 * Each execute call starts a new thread that runs post, then hands the result to a Handler on the
 * main looper, so the delegate never runs on the worker thread. One instance carries one form and
 * URL; calling execute again sends the same request again.
 */
package com._65.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a form to the back end off the main thread and hands the answer's body to the delegate
 * on the main thread; "" when the request failed.
 */
public class ReqTask {
	private final AsynTaskDelegate delegate;
	private final Map<String, String> params;
	private final String url;

	public ReqTask(AsynTaskDelegate delegate, Map<String, String> params, String url) {
		this.delegate = delegate;
		this.params = params;
		this.url = url;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks this worker thread for up to the two 15-second timeouts; it never returns
				// null.
				final String result = post();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.execute(result);
					}
				});
			}
		}, "ReqTask").start();
	}

	private String post() {
		HttpURLConnection connection = null;
		try {
			// Pairs are joined in the map's iteration order; {"gid":"7","data":"a b"} can give
			// "gid=7&data=a+b".
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as an empty value rather than dropped.
				String value = entry.getValue() == null ? "" : entry.getValue();
				form.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=').append(URLEncoder.encode(value, "utf-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("utf-8"));
			out.close();
			// For an error status such as 404 or 500, HttpURLConnection throws here, so such
			// answers reach the delegate as "".
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at end of stream, collecting the whole body in memory.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("utf-8");
		} catch (Exception e) {
			// Any failure, including a malformed or null URL, is logged and becomes "".
			Log.e("ReqTask", "request to " + url + " failed", e);
			return "";
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
