/*
 * Three entry points turn a File or a byte array into a stream and a file name and hand them to
 * post. post writes a multipart body, then reads the reply through HttpUrlConnUtil.readResponse.
 * It owns the stream and closes it whatever happens, since the callers never do.
 */
package com.dalmelio.paipaikan.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Multipart uploads: the parameters go as text fields and the data under fileField. Each call
 * returns the response body.
 */
public class ImageHttpRequest {

	public static String postFile(String url, Map<String, Object> params, String fileField, File file) throws IOException {
		return post(url, params, fileField, file.getName(), new FileInputStream(file));
	}

	/**
	 * The bytes are a picture taken in the app, which is JPEG encoded.
	 */
	public static String postFile(String url, Map<String, Object> params, String fileField, byte[] data) throws IOException {
		// The .jpg name later gives image/jpeg as the part's Content-Type.
		return post(url, params, fileField, System.currentTimeMillis() + ".jpg", new ByteArrayInputStream(data));
	}

	/**
	 * Used for recordings and for pictures alike; only the file name tells them apart.
	 */
	public static String postVideo(String url, Map<String, Object> params, String fileField, File file) throws IOException {
		return post(url, params, fileField, file.getName(), new FileInputStream(file));
	}

	private static String post(String url, Map<String, Object> params, String fileField, String fileName, InputStream in)
			throws IOException {
		// The boundary must not occur in the data; each delimiter line is "--" followed by this
		// value.
		String boundary = "----" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream os = conn.getOutputStream();
			StringBuilder head = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				head.append("--").append(boundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
				// A part is delimiter, header, blank line, then value; the value goes through
				// append(Object), so null is sent as "null".
				head.append(entry.getValue()).append("\r\n");
			}
			// Guessed from the name's extension. An unknown extension gives null, and the part
			// falls back to application/octet-stream.
			String contentType = URLConnection.guessContentTypeFromName(fileName);
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
					.append(fileName).append("\"\r\n");
			head.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType)
					.append("\r\n\r\n");
			os.write(head.toString().getBytes("UTF-8"));
			byte[] bs = new byte[1024];
			int len;
			while ((len = in.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
			// The CRLF ends the file data, and the delimiter with two trailing dashes closes the
			// body.
			os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			os.close();
			return HttpUrlConnUtil.readResponse(conn);
		} finally {
			// Runs also when connecting or writing fails, so the input stream is not left open.
			in.close();
		}
	}
}
