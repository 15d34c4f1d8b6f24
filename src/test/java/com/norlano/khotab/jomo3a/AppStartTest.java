package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void opensFromLauncherWithThePlaylistAndControls() {
		Audio71344 screen = new Device().launch();

		assertEquals(screen.getString(R.string.Audio71344_activity_title), screen.getSupportActionBar().getTitle());
		String[] titles = screen.getResources().getStringArray(R.array.Audio71344_track_titles);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; ++i)
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertNotNull(screen.findViewById(R.id.music_controls));
		assertNotNull(screen.findViewById(R.id.seekbar));
		assertNotNull(screen.findViewById(R.id.play));
	}
}
