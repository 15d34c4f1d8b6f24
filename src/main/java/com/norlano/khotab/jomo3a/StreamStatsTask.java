package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public class StreamStatsTask extends TrackInfoTask<String> {
	public StreamStatsTask(OnTrackInfoTaskDoneListener listener) {
	}

	@Override
	protected StreamStats doInBackground(String... params) {
		throw new UnsupportedOperationException();
	}
}
