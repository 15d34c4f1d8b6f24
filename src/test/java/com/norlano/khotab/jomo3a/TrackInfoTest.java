/*
 * Tests the track info dialog opened from a row's context menu. Each open shows a ProgressDialog
 * while the screen's trackInfoTask runs, then an AlertDialog with the track's fields and, for the
 * live stream, the server's statistics. openTrackInfo and trackInfo drive that path, and
 * statusLineRules checks StreamStatsTask.parse directly. The ManagedDialogs shadow makes
 * Robolectric run Activity's own managed-dialog code, so removeDialog and recreation behave as
 * they do on a device.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.MediaHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "standin")
public class TrackInfoTest {
	/**
	 * The dialog's multi-line texts are joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Test
	public void bundledTrackShowsTitleAndDescriptionOnly() throws Exception {
		Audio71344 screen = new Device().launch();
		Dialog info = trackInfo(screen, 0);

		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertEquals("A short steady tone at 440 Hz.", text(info, R.id.description_text));
		// A bundled track has none of these fields, so their headings are hidden.
		for (int id : new int[] { R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading })
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		info.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the dialog clears the screen's flag once the main looper runs.
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void liveStreamShowsTheServersStatistics() throws Exception {
		MediaHost host = MediaHost.start(8000);
		HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8000/").openConnection();
		try {
			// The connection is held open through the assertions, which expect one current
			// listener and a peak of one.
			InputStream audio = listener.getInputStream();
			audio.read(new byte[44]);
			Audio71344 screen = new Device().launch();
			Dialog info = trackInfo(screen, 2);

			// The title gets a blank line and then the current song, which may be either episode.
			assertTrue(text(info, R.id.title_text).matches("Live Radio" + NL + NL + "Episode [12]"));
			assertEquals(screen.getString(R.string.metadata_status_online) + NL
					+ screen.getString(R.string.metadata_current_listeners, 1, 1) + NL
					+ screen.getString(R.string.metadata_peak_listeners, 1) + NL
					+ screen.getString(R.string.metadata_max_listeners, 100) + NL
					+ screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
		} finally {
			listener.disconnect();
			host.stop();
		}
	}

	@Test
	public void liveStreamWithServerDownShowsNoStatistics() throws Exception {
		Audio71344 screen = new Device().launch();
		Dialog info = trackInfo(screen, 2);

		assertEquals("Live Radio", text(info, R.id.title_text));
		// With no server to ask, the statistics section is hidden and the title stands alone.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void cancelStopsTheTaskAndTheOpenDialogSurvivesRotation() throws Exception {
		Device device = new Device();
		Audio71344 screen = device.launch();
		final CountDownLatch release = new CountDownLatch(1);
		// AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocker keeps the track info
		// task queued until release is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		openTrackInfo(screen, 1);
		TrackInfoTask task = screen.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// The progress dialog is cancelled while the task still waits behind the blocker.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();
		final CountDownLatch drained = new CountDownLatch(1);
		// The executor is serial, so it runs this only after the track info task, and drained
		// shows that the queue is empty.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				drained.countDown();
			}
		});
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		// Idling the main looper runs the task's main-thread callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		// No new dialog followed the cancelled task.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());

		Dialog before = trackInfo(screen, 1);
		// Recreation must bring the open info dialog back as a new instance with the same track's
		// texts.
		device.controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		screen = device.controller.get();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(before, info);
		assertTrue(info.isShowing());
		assertEquals("Evening Tone", text(info, R.id.title_text));
		assertEquals("A short steady tone at 660 Hz.", text(info, R.id.description_text));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void statusLineRules() {
		// The fields come in this order: current listeners, stream status, peak, max, unique,
		// bitrate, then the song title, which keeps its comma because everything after the sixth
		// comma is the title.
		StreamStats stats = StreamStatsTask.parse("<html><body>2,1,3,100,2,128,Song, Part 2</body></html>");
		assertEquals(2, stats.currentListeners);
		assertEquals(1, stats.streamStatus);
		assertEquals(3, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(2, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Song, Part 2", stats.getSongTitle());
		// Four fields, or a non-numeric status such as "on", give the shared empty instance.
		assertSame(StreamStats.empty(), StreamStatsTask.parse("<html><body>2,1,3,100</body></html>"));
		assertSame(StreamStats.empty(), StreamStatsTask.parse("<html><body>2,on,3,100,2,128,Song</body></html>"));
	}

	/** Picks "Track info" from the row's context menu, as a long press does. */
	private static void openTrackInfo(Audio71344 screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The row index is used as the child index, so the row must be on screen.
		assertTrue(list.getChildAt(position).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); ++i) {
			// Items are matched by their text, so the menu order does not matter.
			if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItemAtPosition(i))))
				menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
		}
	}

	/** Opens track info, checks the progress dialog, lets the task finish and returns the info dialog. */
	private static Dialog trackInfo(Audio71344 screen, int position) throws Exception {
		openTrackInfo(screen, position);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Waits up to 20 seconds for the background work, then idles the main looper so the result
		// reaches the screen.
		screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		return info;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric's activity keeps dialogs by id on its own: removeDialog does not dismiss and a
	 * recreated activity gets none back. A device runs Activity's own managed dialogs.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Calls Activity's real showDialog instead of the shadow's own bookkeeping.
			return reflector(ActivityDialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(ActivityDialogs.class, activity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
