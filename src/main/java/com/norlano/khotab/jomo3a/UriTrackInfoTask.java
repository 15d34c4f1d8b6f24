package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public class UriTrackInfoTask extends TrackInfoTask<String> {
	public UriTrackInfoTask(OnTrackInfoTaskDoneListener listener) {
	}

	@Override
	protected StreamStats doInBackground(String... params) {
		throw new UnsupportedOperationException();
	}
}
