package com.norlano.khotab.jomo3a;

import android.os.AsyncTask;

/* Placeholder of the foundation, replaced by its issue. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean deleted);
	}

	public FileDeleter(Callback callback) {
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		throw new UnsupportedOperationException();
	}
}
