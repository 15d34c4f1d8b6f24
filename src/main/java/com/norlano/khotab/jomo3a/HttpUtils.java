package com.norlano.khotab.jomo3a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP requests and downloads for the app's services. */
public final class HttpUtils {

	/** Told of a download's progress; onProgress returning true stops the download. */
	public interface ProgressListener {
		boolean onProgress(long cumulative);

		void onBytesWritten(long length);
	}

	private HttpUtils() {
	}

	/**
	 * Opens a GET request with the given Accept header (when not null), extra request headers and
	 * timeouts in milliseconds, following redirects, and returns it connected.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.connect();
		return connection;
	}

	/** True when the response's content type, without its parameters, is one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		type = type.split(";")[0].trim();
		for (String bad : unacceptable) {
			if (bad.equalsIgnoreCase(type))
				return true;
		}
		return false;
	}

	/**
	 * Writes the response body to the file, reporting each chunk to the listener; stops early when
	 * onProgress returns true. A response that is not a success throws.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
			throws IOException {
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300)
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long cumulative = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				cumulative += n;
				if (listener != null) {
					listener.onBytesWritten(n);
					if (listener.onProgress(cumulative))
						break;
				}
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
	}
}
