/*
 * Sends HTTP requests with HttpURLConnection: a form POST whose reply body comes back as text, and
 * a status check. ImageHttpRequest also uses readResponse for its multipart posts.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUrlConnUtil {

	/**
	 * Posts the parameters as a url-encoded form, each value sent as its text, and returns the
	 * response body. A status other than 200 throws.
	 */
	public static String accessUrlReturnString(Context context, Map<String, Object> params, String absoluteUrl) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Example: {a=1, b="x y"} gives a=1&b=x+y, and a null value is sent as the text
			// "null". The map's iteration order decides the field order.
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(absoluteUrl).openConnection();
		// Must be set before getOutputStream, which otherwise throws.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(form.toString().getBytes("UTF-8"));
		os.close();
		return readResponse(conn);
	}

	/**
	 * True when a GET of the absolute url answers 200. serverUrl is not used, since url already
	 * contains it.
	 */
	public static boolean checkConn(Context context, String serverUrl, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode connects, sends a GET (the default method) and waits for the status.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the whole body as UTF-8 text and closes the connection.
	 */
	static String readResponse(HttpURLConnection conn) throws IOException {
		// getInputStream throws an IOException for an error status, so the body of an error reply
		// is never read.
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		int len;
		while ((len = is.read(bs)) != -1) {
			bos.write(bs, 0, len);
		}
		is.close();
		conn.disconnect();
		// Bytes are collected first and decoded once, so a UTF-8 character split across two reads
		// stays whole.
		return bos.toString("UTF-8");
	}
}
