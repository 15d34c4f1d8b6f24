package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.Intent;

/* Placeholder of the foundation, replaced by its issue. */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		throw new UnsupportedOperationException();
	}
}
