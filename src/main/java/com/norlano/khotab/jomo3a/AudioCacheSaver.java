package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.Intent;

/* Placeholder of the foundation, replaced by its issue. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		throw new UnsupportedOperationException();
	}
}
