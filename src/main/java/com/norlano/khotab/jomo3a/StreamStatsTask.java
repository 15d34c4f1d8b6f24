package com.norlano.khotab.jomo3a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Statistics for a live stream: fetches the status page "7.html" from the stream's host and port
 * and reads its one line, "current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, song title". A failed fetch or a line that does not parse gives
 * StreamStats.empty().
 */
public class StreamStatsTask extends TrackInfoTask<String> {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;

	public StreamStatsTask(OnTrackInfoTaskDoneListener listener) {
		super(listener);
	}

	@Override
	protected StreamStats doInBackground(String... params) {
		if (params.length == 0 || params[0] == null)
			return StreamStats.empty();

		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(params[0]);
			String statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
					streamUrl.getPort(), "/7.html").toString();

			connection = HttpUtils.openConnection(statusUrl, "text/html", null,
					CONNECT_TIMEOUT, READ_TIMEOUT);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			try {
				while (!isCancelled() && (count = in.read(buffer)) != -1)
					body.write(buffer, 0, count);
			} finally {
				in.close();
			}

			return parse(body.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return StreamStats.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The tags around the line are dropped first. The song title is the rest of the line after
	 * the sixth comma, so it may hold commas of its own. Fewer than seven fields, or a figure
	 * that is not a whole number, gives StreamStats.empty().
	 */
	static StreamStats parse(String html) {
		String line = html.replaceAll("<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);

		if (fields.length < 7)
			return StreamStats.empty();

		int[] figures = new int[6];
		try {
			for (int i = 0; i < 6; i++)
				figures[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return StreamStats.empty();
		}

		return new StreamStats(figures[0], figures[1], figures[2], figures[3], figures[4],
				figures[5], fields[6].trim());
	}
}
