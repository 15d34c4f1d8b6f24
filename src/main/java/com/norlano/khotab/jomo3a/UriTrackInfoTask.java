package com.norlano.khotab.jomo3a;

/**
 * Track info for a track given by URI that is not a live stream. Such a track has no stream
 * statistics and nothing is opened for it, so the task ends with StreamStats.empty().
 */
public class UriTrackInfoTask extends TrackInfoTask<String> {

	public UriTrackInfoTask(OnTrackInfoTaskDoneListener listener) {
		super(listener);
	}

	@Override
	protected StreamStats doInBackground(String... params) {
		return StreamStats.empty();
	}
}
