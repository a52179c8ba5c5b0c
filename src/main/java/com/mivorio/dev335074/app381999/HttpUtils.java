package com.mivorio.dev335074.app381999;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public class HttpUtils {
	/** Told of a download's size and progress; its answer to onProgress cancels the download. */
	public interface ProgressListener {
		/** @return {@code true} to cancel the download. */
		boolean onProgress(long currentBytes);

		void setTotalBytes(long totalBytes);

		/** Bytes between two progress reports. */
		int getProgressInterval();
	}

	/**
	 * Connects to url, asking for the accept type. Returns null when the URL is not an HTTP one.
	 *
	 * @param userAgent sent as User-Agent unless null.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection c = new URL(url).openConnection();
		if (!(c instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) c;
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		connection.connect();
		return connection;
	}

	/** True when the answer's content type, without its parameters, is one of types. */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
		for (String t : types) {
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the answer's body to file, reporting progress about every interval bytes and once at
	 * the end. The body goes to a ".part" file beside it first, so an error, a non-2xx answer or a
	 * cancel leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
			throws IOException {
		File part = new File(file.getPath() + ".part");
		boolean done = false;
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			listener.setTotalBytes(connection.getContentLength());
			long interval = listener.getProgressInterval();
			long bytes = 0;
			long nextReport = interval;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes >= nextReport) {
						if (listener.onProgress(bytes)) {
							return;
						}
						nextReport = bytes + interval;
					}
				}
			}
			if (listener.onProgress(bytes)) {
				return;
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
			done = true;
		} finally {
			connection.disconnect();
			if (!done) {
				part.delete();
			}
		}
	}
}
