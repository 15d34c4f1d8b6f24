package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
	public AssetTrackInfoTask(OnTrackInfoTaskDoneListener listener) {
	}

	@Override
	protected StreamStats doInBackground(android.content.res.AssetFileDescriptor... params) {
		throw new UnsupportedOperationException();
	}
}
