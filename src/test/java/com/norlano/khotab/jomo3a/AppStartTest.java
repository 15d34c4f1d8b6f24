/*
 * Launches the app through Device with a MediaHost listening on port 8000, then checks the first
 * screen: the action bar title, every playlist row in order, and the playback controls. The host
 * is started before each test and stopped after it, so each launch meets a newly started host.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private MediaHost host;

	@Before
	public void startHost() throws Exception {
		// The port is fixed, so the host can start only when nothing else on the machine holds
		// 8000.
		host = MediaHost.start(8000);
	}

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void opensFromLauncherWithThePlaylistAndControls() {
		Audio71344 screen = new Device().launch();

		assertEquals(screen.getString(R.string.Audio71344_activity_title), screen.getSupportActionBar().getTitle());
		// The arrays' entries in order, the feed entry (the last) replaced by the feed's episodes.
		String[] titles = screen.getResources().getStringArray(R.array.Audio71344_track_titles);
		List<String> expected = new ArrayList<String>(Arrays.asList(titles).subList(0, titles.length - 1));
		expected.addAll(Arrays.asList("Episode 1", "Episode 2"));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The count is checked first, so a missing or extra row fails here and not later as a null
		// view holder.
		assertEquals(expected.size(), list.getAdapter().getItemCount());
		for (int i = 0; i < expected.size(); ++i) {
			// Rows off screen have no view holder, so each position is scrolled into view and the
			// main looper idled to lay it out before findViewHolderForAdapterPosition is asked for
			// it.
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(expected.get(i), ((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		assertNotNull(screen.findViewById(R.id.music_controls));
		assertNotNull(screen.findViewById(R.id.seekbar));
		assertNotNull(screen.findViewById(R.id.play));
	}
}
