package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public interface OnTrackInfoTaskDoneListener {
	void onTrackInfoTaskDone(StreamStats stats);
}
