/*
 * Tests AudioService on its own, with no screen: Device supplies the service, a playlist is set on
 * it, a start intent carries the track index, and each track end is simulated by invoking the
 * shadow MediaPlayer's completion listener, found through the service's "player" field. Every step
 * idles the main looper before the state is checked.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** AudioService's end-of-track and error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	private final Device device = new Device();
	private final AudioService service = device.service(AudioService.class);

	private Playlist playlist(String... uris) {
		Playlist playlist = new Playlist.PlaylistExpander("rules", "Rules").setTracks(uris, uris, null, null).build();
		service.setPlaylist(playlist);
		return playlist;
	}

	private void start(int index) {
		Intent intent = new Intent(service.getActionStart());
		intent.putExtra("com.norlano.khotab.jomo3a.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// Idling runs the work the service posted to the main thread before the test checks its
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void trackEnds() {
		shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackEndAdvancesByThePlaylistsRules() {
		Playlist playlist = playlist("http://localhost/a", "http://localhost/b", "http://localhost/c");
		start(2);

		// ONE_TRACK replays the current track, so the index stays at 2.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		trackEnds();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ALL_TRACKS wraps from the last track, index 2, to the first.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		trackEnds();
		assertEquals("http://localhost/a", service.getCurrentItem().uri);

		// With order 0, 2, 1 and repeat off, the track after a is c and the one after c is b; b is
		// last in that order, so its end stops playback and leaves the index at 1.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleOrder = Arrays.asList(0, 2, 1);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		trackEnds();
		assertEquals("http://localhost/c", service.getCurrentItem().uri);
		trackEnds();
		assertEquals("http://localhost/b", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		trackEnds();
		assertTrue(service.isStopped());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotOpenStopsWithAnError() {
		// A bare file name that cannot be opened: playback stops and an ERROR broadcast names the
		// track in its message.
		playlist("missing.wav");
		start(0);

		assertTrue(service.isStopped());
		List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals("com.norlano.khotab.jomo3a.broadcast.ERROR", error.getAction());
		assertEquals("Could not play missing.wav", error.getStringExtra("com.norlano.khotab.jomo3a.extra.ERROR_MESSAGE"));
	}
}
