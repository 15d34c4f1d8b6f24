/*
 * Runs downloads one intent at a time on the IntentService worker thread and reports each stage to
 * other components through broadcasts that carry the source URI. onHandleIntent reads the extras,
 * calls downloadFile, then broadcasts completion or cancellation. downloadFile holds a Wi-Fi lock,
 * broadcasts the start and streams the body through HttpUtils, with a DownloadProgressListener
 * that broadcasts progress. Cancel intents are handled in onStartCommand on the main thread, so
 * the volatile fields fromUri, cancelled and progressListener are shared by both threads.
 */
package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * URI of the current download, set by onHandleIntent; onStartCommand compares a cancel
	 * request's URI against it.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after downloadFile returns so that
	 * cancellation is reported instead of completion.
	 */
	private volatile boolean cancelled;
	volatile DownloadProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or the existing file untouched when overwrite is false and it
	 * exists, or null after an IOException has been broadcast as an error. If toPath is a
	 * directory, the name is guessed from the URI: a URI ending in /talk.mp3 with toPath
	 * /sdcard/dl gives /sdcard/dl/talk.mp3.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		
		File toFile = new File(toPath);
		
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			
			toFile = new File(toFile, filename);
		}
		
		// Returns before the lock, the network and every broadcast, so no started event is sent
		// for a file that is already there.
		if (!overwrite && toFile.exists())
			return toFile;
		
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			broadcastStarted(fromUri, toFile.getAbsolutePath());
			// A new listener for each download, so its byte total starts at zero and its flag at
			// false; onStartCommand and onDestroy reach it through this field.
			progressListener = new DownloadProgressListener(fromUri);

			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");

			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A rejected content type is raised as FileNotFoundException so it takes the
				// IOException path: an error broadcast and a null result.
				if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");

				HttpUtils.downloadToFile(connection, toFile, progressListener);
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
		} finally {
			// Released only when held, because the acquire above may have failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return null;
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_CANCELLED);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastStarted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}
	
	/**
	 * Flags both the service and the running listener, so a download still inside HttpUtils stops
	 * at its next progress callback and onHandleIntent reports it as cancelled.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and has nothing left to do here.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an intent without this extra replaces an existing file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, this.getString(R.string.error_invalid_parameters));
			return;
		}
		
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Checked before the null test, so a download that was cancelled is reported as cancelled
		// even when a file came back.
		if (cancelled) {
			broadcastCancelled(fromUri);
			return;
		}
		
		// A null file has already been reported as an error by downloadFile.
		if (file == null)
			return;
		
		// Autoplay defaults to false and is only passed along in the completion broadcast.
		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		broadcastComplete(fromUri, file.getAbsolutePath(), autoplay);
	}

	private void broadcastComplete(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				if (cancelUri == null || ((cancelUri.length() > 0) && cancelUri.equals(fromUri))) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					broadcastCancelled(fromUri);
					
					// Ends the service, and its onDestroy sets the same flags again.
					stopSelf();
				}
			}
		}

		// Cancel intents are also passed on and queued, and onHandleIntent returns at once for
		// them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Turns each progress callback into a broadcast and answers HttpUtils with its own cancel
	 * flag.
	 */
	private final class DownloadProgressListener implements HttpUtils.ProgressListener {
	    private long totalBytes;
	    private String fromUri;
	    volatile boolean cancelled;

	    DownloadProgressListener(String uri) {
	    	fromUri = uri;
	    }

	    // Returns true to tell the downloader to stop.
	    @Override
	    public final boolean onProgress(long cumulative) {
	    	if (!cancelled) {
	    		broadcastProgress(fromUri, cumulative, totalBytes);
	    	}
		    
		    return cancelled;
	    }

		@Override
		public final void onBytesWritten(long length) {
			// Running sum of written lengths, sent as EXTRA_TOTAL_BYTES beside the cumulative
			// value; writes of 4096 then 2048 make it 6144.
			totalBytes += length;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);				
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}
    

	/**
	 * Only EXTRA_AUTOPLAY and ACTION_ERROR are public; the other keys and actions are private to
	 * this class.
	 */
	private static final String EXTRA_FROM_URI = "com.norlano.khotab.jomo3a.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.norlano.khotab.jomo3a.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.norlano.khotab.jomo3a.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norlano.khotab.jomo3a.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.norlano.khotab.jomo3a.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.norlano.khotab.jomo3a.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.norlano.khotab.jomo3a.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.norlano.khotab.jomo3a.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.norlano.khotab.jomo3a.extra.AUTOPLAY";
	
    private static final String ACTION_CANCEL = "com.norlano.khotab.jomo3a.FileDownloader.action.CANCEL";

	private static final String ACTION_PROGRESS = "com.norlano.khotab.jomo3a.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_ERROR = "com.norlano.khotab.jomo3a.FileDownloader.broadcast.ERROR";
	private static final String ACTION_DOWNLOADING = "com.norlano.khotab.jomo3a.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADED = "com.norlano.khotab.jomo3a.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_CANCELLED = "com.norlano.khotab.jomo3a.FileDownloader.broadcast.CANCELLED";
}
