/*
 * A background IntentService that loads, expands and saves a playlist, handling queued requests
 * one at a time on its worker thread and keeping the result in a static field that the rest of the
 * app reads. Each step writes its progress as a status name to shared preferences, so other
 * components can poll it through readStatus and the is… helpers, and each outcome is announced by
 * broadcast. LOAD reads a file and keeps it only if it is fresh enough. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's defaults, and can save it
 * afterwards. SAVE writes the current playlist, and CANCEL is acted on in onStartCommand by
 * setting a flag and cancelling the active loader or expander.
 */
package com.norlano.khotab.jomo3a;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71344_PlaylistManager extends IntentService {
	/**
	 * Shared with callers through getCurrentPlaylist and setCurrentPlaylist; this service replaces
	 * it only after a successful load or expansion.
	 */
	private static Playlist				currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it is never cleared for the life of this instance.
	 */
	private volatile boolean			cancelled;
	/**
	 * Kept in fields so onDestroy and a CANCEL can reach whichever expander or loader is running.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile PlaylistStatus		status	= PlaylistStatus.UNKNOWN;

	public Audio71344_PlaylistManager() {
		super("Audio71344_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio71344_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough. The status becomes
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a cancelled load leaves the status for the
	 * caller to set. Example: a one-day limit is 86,400,000 ms, so a file stamped 90,000,000 ms
	 * ago is STALE and null is returned. A future timestamp gives a negative age and is also
	 * stale, unless the limit is zero or less, which turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long loadMaxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// Taken before the load, so time spent reading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);

			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
			{
				loadedPlaylist = null;
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				long age = now - loader.timestamp;
				if (loadMaxAgeMillisecs <= 0 || (age >= 0 && age <= loadMaxAgeMillisecs)) {
					loadedPlaylist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Works from any context, since the status lives in preferences rather than in this instance.
	 * Returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio71344_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Moves the status from SAVING to SAVED or ERROR_SAVING, and broadcasts PLAYLIST_SAVED or
	 * ERROR with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, which is why onDestroy checks for SAVING before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
		DataOutputStream dataStream = null;
		try {
			try {
				dataStream = new DataOutputStream(new BufferedOutputStream(
						this.openFileOutput(fileName, MODE_PRIVATE)));
				loader.write(dataStream);
				loader.state = Playlist.PlaylistLoader.LoadState.DONE;
			} catch (IOException e) {
				loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
				throw e;
			} finally
			{
				// Flush sits in its own try so close still runs if flush throws; an exception here
				// replaces one from write and is caught by the outer catch.
				if (dataStream != null)
				{
					try {
						dataStream.flush();
					} finally {
						dataStream.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates both the field and the preferences; commit is synchronous, so another component's
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so every caller sets the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Leaves a save in progress alone so the write can finish, and marks a pending or running
		// load as cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the caller gives no maximum age.
			long maxAgeMillisecs = intent.getLongExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

			// Checked after loading returns, so it covers a CANCEL that arrived before or during
			// the load.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (loadedPlaylist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast goes out, so receivers can read the new playlist at
				// once.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
			} else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds the reason set by loadPlaylist, such as STALE or NOT_FOUND.
				broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
			}
			return;
		}

		if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured now so error broadcasts can name the playlist that was being expanded.
			final String playlistIdForError = playlist.id;

			int filesResId = intent.getIntExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// A save is only read when the name is not empty; a null name still passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			if (!("".equals(fileName)))
			{
				save = intent.getBooleanExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			Resources resources;

			// A cancel that came before the expansion began ends it here.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdForError);
				return;
			} else if ((resources = this.getResources()) != null)
			{
				// The expander starts with the current playlist's id, title and defaults, then
				// merges the four arrays, which are matched by position.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null)
				{
					String[] filesStrings = resources.getStringArray(filesResId);
					String[] titlesStrings = resources.getStringArray(titlesResId);
					String[] descriptionsStrings = resources.getStringArray(descriptionsResId);
					String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
					expander.language = playlist.language;
					expander.defaultTrackType = playlist.defaultTrackType;
					expander.defaultCategory = playlist.defaultCategory;
					expander.defaultTagsString = playlist.defaultTagsString;
					expandedPlaylist = expander.expand(
							filesStrings, 
							titlesStrings, 
							descriptionsStrings, 
							trackTypesStrings).build();
				}
			}
			// Catches a cancel that arrived while expand was running.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdForError);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				sendBroadcast(broadcastIntent);
				// Saving happens after the EXPANDED broadcast, so listeners hear of the new
				// playlist before the save begins.
				if (save)
				{
					savePlaylist(expandedPlaylist, fileName);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdForError);
			}
			return;
		} // End expanding

		if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.SAVE".equals(action))
		{
			// A null current playlist or a missing file name makes savePlaylist end in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME"));
		}


		// No work is done here; by the time this intent is reached in the queue, onStartCommand
		// has already acted on it.
		if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// The state is set even during a save, unlike in onDestroy.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
