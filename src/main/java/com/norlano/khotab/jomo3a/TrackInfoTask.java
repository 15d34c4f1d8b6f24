package com.norlano.khotab.jomo3a;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks: the work runs in the background and the result goes to
 * the listener on the main thread. After cancel() the listener is not called.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamStats> {

	private final OnTrackInfoTaskDoneListener listener;

	protected TrackInfoTask(OnTrackInfoTaskDoneListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamStats stats) {
		if (listener != null)
			listener.onTrackInfoTaskDone(stats);
	}
}
