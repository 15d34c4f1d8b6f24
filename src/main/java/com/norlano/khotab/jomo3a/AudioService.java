package com.norlano.khotab.jomo3a;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind it to reach its state and start it with the
 * actions below; every change is broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.norlano.khotab.jomo3a.audio.action.";
	private static final String BROADCAST = "com.norlano.khotab.jomo3a.broadcast.";
	private static final String EXTRA = "com.norlano.khotab.jomo3a.extra.";

	/** Where the next prepared track starts, in milliseconds; used once, then reset to 0. */
	public int resumePosition;

	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private State state = State.Stopped;

	public String getActionStart() {
		return ACTION + "START";
	}

	public String getActionPause() {
		return ACTION + "PAUSE";
	}

	public String getActionStop() {
		return ACTION + "STOP";
	}

	public String getActionPrevious() {
		return ACTION + "PREVIOUS";
	}

	public String getActionNext() {
		return ACTION + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (getActionStart().equals(action))
			start(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		else if (getActionPause().equals(action))
			pause();
		else if (getActionStop().equals(action))
			stop();
		else if (getActionPrevious().equals(action)) {
			if (playlist != null && playlist.previous())
				playCurrent();
		} else if (getActionNext().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				playCurrent();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the track at index, or the playlist's current one when the index is not valid. The
	 * track already loaded keeps its place: a paused one resumes, a playing one goes on.
	 */
	private void start(int index) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
		if (hasTrack() && playlist.isCurrentIndex(index) && AudioItem.isSame(playlist.getItem(index), currentItem)) {
			if (state == State.Paused) {
				if (prepared) {
					player.start();
					setState(State.Playing);
				} else
					setState(State.Preparing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	private void pause() {
		if (state == State.Playing)
			player.pause();
		// A track still preparing is held in Paused; onPrepared then leaves it unstarted.
		if (state == State.Playing || state == State.Preparing)
			setState(State.Paused);
	}

	private void stop() {
		if (state == State.Stopped)
			return;
		resumePosition = autoResume ? Math.max(getPosition(), 0) : 0;
		releasePlayer();
		setState(State.Stopped);
	}

	/** Opens the playlist's current track and prepares it; onPrepared starts it. */
	private void playCurrent() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;

		releasePlayer();
		if (item == null) {
			setState(State.Stopped);
			return;
		}
		boolean trackChanged = !AudioItem.isSame(item, currentItem);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (playlist.folder != null && playlist.folder.length() > 0)
					path = playlist.folder + "/" + path;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else
				player.setDataSource(item.uri);
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		if (trackChanged) {
			Intent intent = broadcastIntent("TRACK_CHANGED");
			intent.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
			sendBroadcast(intent);
		}
		Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		setState(State.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player)
			return;
		prepared = true;
		if (resumePosition > 0 && resumePosition < mp.getDuration())
			mp.seekTo(resumePosition);
		resumePosition = 0;
		if (state == State.Preparing) {
			mp.start();
			setState(State.Playing);
		}
	}

	/** Advances by the playlist's rules; with nothing left to play the service stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			playCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail();
		return true;
	}

	/** Stops and reports that the current track could not be played. */
	private void fail() {
		releasePlayer();
		setState(State.Stopped);
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(State newState) {
		state = newState;
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** When on, a stop keeps the position in resumePosition for the next start. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** The track last opened, or null when none was. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True while a track that is not a bundled asset is loaded. */
	public boolean isStreaming() {
		return hasTrack() && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	/** Milliseconds into the track, -1 when no prepared track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 when not known. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (!prepared)
			return;
		player.seekTo(position);
		Intent intent = broadcastIntent("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	/** The loaded track's title, else its URI; empty when none. */
	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		if (currentItem.title != null && currentItem.title.length() > 0)
			return currentItem.title;
		return currentItem.uri != null ? currentItem.uri : "";
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
