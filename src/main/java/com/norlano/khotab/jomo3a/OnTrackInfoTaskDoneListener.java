package com.norlano.khotab.jomo3a;

/**
 * Called on the main thread when a track-info task finishes. A cancelled task does not call it.
 */
public interface OnTrackInfoTaskDoneListener {
	void onTrackInfoTaskDone(StreamStats stats);
}
