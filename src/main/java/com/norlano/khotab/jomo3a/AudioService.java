package com.norlano.khotab.jomo3a;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/* Placeholder of the foundation, replaced by its issue. */
public class AudioService extends Service {
	public enum State { Stopped, Preparing, Playing, Paused }

	public int resumePosition;
	private Playlist playlist;

	public String getActionStart() { return "com.norlano.khotab.jomo3a.audio.action.START"; }
	public String getActionPause() { return "com.norlano.khotab.jomo3a.audio.action.PAUSE"; }
	public String getActionStop() { return "com.norlano.khotab.jomo3a.audio.action.STOP"; }
	public String getActionPrevious() { return "com.norlano.khotab.jomo3a.audio.action.PREVIOUS"; }
	public String getActionNext() { return "com.norlano.khotab.jomo3a.audio.action.NEXT"; }
	public Playlist getPlaylist() { return playlist; }
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public void setAutoResume(boolean autoResume) { }
	public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
	public State getState() { return State.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public boolean hasTrack() { return false; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int position) { }
	public String getNowPlayingText() { return ""; }
	public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
