/*
 * Exercises Playlist's navigation on small playlists built by the playlist helper. It covers next
 * under each advance reason and repeat mode, previous wrapping, shuffle producing a permutation
 * that next and previous follow, and isSame.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Playlist's navigation: next by reason and repeat mode, previous, shuffle order and isSame. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	/**
	 * Builds a playlist of size tracks named t0.wav, t1.wav and so on, with the names also as
	 * titles and no descriptions or types.
	 */
	private static Playlist playlist(String id, int size) {
		String[] uris = new String[size];
		for (int i = 0; i < size; ++i)
			uris[i] = "t" + i + ".wav";
		return new Playlist.PlaylistExpander(id, id).setTracks(uris, uris, null, null).build();
	}

	@Test
	public void nextAtTheEndWrapsOnlyWhenManualOrRepeatingAll() {
		Playlist playlist = playlist("p", 3);
		playlist.setCurrentIndex(2);

		// With the repeat mode the expander leaves, an ended last track stops: next returns false
		// and keeps index 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneStaysOnAnEndedTrackButNotOnAManualMove() {
		Playlist playlist = playlist("p", 3);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;

		// ONE_TRACK replays the ended track, so next succeeds yet the index stays 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void previousWrapsToTheLast() {
		Playlist playlist = playlist("p", 3);

		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMakesANewOrderThatNextAndPreviousFollow() {
		Playlist playlist = playlist("p", 20);
		playlist.shuffle();
		List<Integer> first = playlist.shuffleOrder;
		List<Integer> sorted = new ArrayList<Integer>(first);
		Collections.sort(sorted);
		for (int i = 0; i < 20; ++i)
			assertEquals(i, (int) sorted.get(i));
		playlist.shuffle();
		assertNotEquals(first, playlist.shuffleOrder);

		playlist = playlist("p", 3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		// Trace with order [2, 0, 1]: from index 0, next goes to 1, then previous goes back to 0
		// and previous again to 2.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.previous();
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void isSameTellsTheSamePlaylistAcrossInstances() {
		// The same id with different track counts is the same playlist; a different id is not.
		assertTrue(playlist("p", 3).isSame(playlist("p", 2)));
		assertFalse(playlist("p", 3).isSame(playlist("q", 3)));
	}
}
