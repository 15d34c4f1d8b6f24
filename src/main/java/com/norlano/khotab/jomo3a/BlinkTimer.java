package com.norlano.khotab.jomo3a;

import android.os.Handler;

/** Runs an action every interval on the main thread while running is set. */
public class BlinkTimer {
	public final Handler handler = new Handler();
	public long interval = 500;
	public boolean running;
	public final Runnable task;

	public BlinkTimer(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
