package com.norlano.khotab.jomo3a;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info for a bundled track. An asset has no stream statistics, so the task closes the
 * descriptor it was given and ends with StreamStats.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(OnTrackInfoTaskDoneListener listener) {
		super(listener);
	}

	@Override
	protected StreamStats doInBackground(AssetFileDescriptor... params) {
		for (AssetFileDescriptor afd : params) {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return StreamStats.empty();
	}
}
