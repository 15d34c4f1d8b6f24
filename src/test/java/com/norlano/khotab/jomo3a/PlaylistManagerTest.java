/*
 * Drives Audio71344_PlaylistManager both through the app's screen and through intents sent
 * straight to the service, and checks the actions it broadcasts and the playlist the screen lists.
 * broadcasts reads Robolectric's record of sent broadcasts, and writtenAgo shifts the saved file's
 * timestamp to test the one-day freshness rule. rows and titles reduce playlists to their titles
 * for comparison. Tests that need the podcast feed start MediaHost on port 8000, and stopHost
 * stops it after each test.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.MediaHost;

/** The playlist manager's jobs, from the screen opened by its launcher intent unless said. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * This is the prefix of every action the manager takes or sends; broadcasts cuts it off
	 * together with "broadcast.".
	 */
	private static final String PM = "com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.";
	private static final String EXTRA = "com.norlano.khotab.jomo3a.PlaylistManager.extra.";
	private static final String FILE = "Audio71344_playlist.json";
	private static final long HOUR = 3600000L;
	/**
	 * The first three titles stay listed when the feed host is down; the last two come from the
	 * feed.
	 */
	private static final List<String> LIST = Arrays.asList("Morning Tone", "Evening Tone", "Live Radio", "Episode 1", "Episode 2");

	private final Device device = new Device();
	private MediaHost host;

	@After
	public void stopHost() {
		if (host != null)
			host.stop();
	}

	@Test
	public void firstStartExpandsWithProgressAndSaves() throws Exception {
		host = MediaHost.start(8000);
		final boolean[] progress = new boolean[1];
		// An IntentFilter matches only when it lists every category of the intent, so DEFAULT is
		// added for a broadcast that carries it.
		IntentFilter notLoaded = new IntentFilter(PM + "broadcast.PLAYLIST_NOT_LOADED");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Looks once the screen's own receiver has asked for the expansion.
				new Handler(Looper.getMainLooper()).post(() -> progress[0] = refresh(device.controller.get()).isActionViewExpanded());
			}
		}, notLoaded);
		Audio71344 screen = device.launch();

		// The first launch finds no saved file, then expands and then saves, in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertTrue(progress[0]);
		// Once the expansion has finished, the refresh item is collapsed again, so the progress
		// view was shown only while the expansion ran.
		assertFalse(refresh(screen).isActionViewExpanded());
		assertEquals(LIST, rows(screen));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(device.app, FILE);
		assertEquals(LIST, titles(new Playlist(loader, device.app)));
	}

	@Test
	public void restartWithinADayLoadsTheSavedPlaylistWithThePrefs() throws Exception {
		host = MediaHost.start(8000);
		Audio71344 screen = device.launch();
		// The file written by the first launch is rewritten while the screen is stopped, and
		// restart then makes the screen load it again.
		device.controller.stop();
		device.settle();
		// 23 hours is inside the one-day limit, so the file counts as fresh and is loaded instead
		// of expanded.
		writtenAgo(23 * HOUR);
		// The shown playlist must take its repeat and shuffle modes from these preferences.
		device.app.getSharedPreferences("com.norlano.khotab.jomo3a.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		device.controller.restart();
		device.settle();

		assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
		assertEquals(1, Collections.frequency(broadcasts(), "PLAYLIST_EXPANDED"));
		assertEquals(LIST, rows(screen));
		Playlist shown = adapter(screen).playlist;
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
	}

	@Test
	public void aPlaylistSavedOverADayAgoIsExpandedAgain() throws Exception {
		host = MediaHost.start(8000);
		Audio71344 screen = device.launch();
		device.controller.stop();
		device.settle();
		// 25 hours is past the one-day limit, so the load reports STALE and the manager expands
		// and saves again.
		writtenAgo(25 * HOUR);
		device.controller.restart();
		device.settle();

		List<String> sent = broadcasts();
		// Only the last three broadcasts are checked, because the first launch sent its own.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent.subList(sent.size() - 3, sent.size()));
		assertEquals(LIST, rows(screen));
	}

	@Test
	public void aTimestampAheadOfNowIsStale() throws Exception {
		device.launch();
		// A negative age sets the timestamp an hour into the future, which also counts as stale.
		writtenAgo(-HOUR);
		device.app.startService(pm("action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
		device.settle();

		assertTrue(broadcasts().contains("PLAYLIST_NOT_LOADED:STALE"));
	}

	@Test
	public void refreshExpandsAgainAndHidesTheProgressWhenDone() throws Exception {
		host = MediaHost.start(8000);
		Audio71344 screen = device.launch();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The progress view shows at once, before the looper has run the expansion.
		assertTrue(refresh(screen).isActionViewExpanded());
		device.settle();

		assertFalse(refresh(screen).isActionViewExpanded());
		assertEquals(2, Collections.frequency(broadcasts(), "PLAYLIST_EXPANDED"));
		assertEquals(LIST, rows(screen));
	}

	@Test
	public void withTheFeedHostDownTheOtherEntriesAreListed() {
		Audio71344 screen = device.launch();

		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		// Without the feed only the first three entries are listed, yet the expansion still
		// reports EXPANDED.
		assertEquals(LIST.subList(0, 3), rows(screen));
	}

	@Test
	public void cancelDuringAnExpansionEndsItCancelled() throws Exception {
		// The manager is driven by hand: the feed answers only once CANCEL has arrived.
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		// This server is bound to port 8000, where the app's feed entry points, as the asked latch
		// confirms.
		HttpServer slowHost = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		slowHost.createContext("/feed.xml", exchange -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 tells HttpServer that there is no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		slowHost.start();
		try {
			// An empty playlist is set so that the expansion is not refused for lacking one, as it
			// is in the last test.
			Audio71344_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "title").build());
			Audio71344_PlaylistManager manager = Robolectric.buildService(Audio71344_PlaylistManager.class).create().get();
			// Calling onStartCommand directly, with start ids 1 and 2, lets the test place CANCEL
			// while the feed request is still pending.
			manager.onStartCommand(pm("action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio71344_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio71344_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio71344_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio71344_track_types), 0, 1);
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			manager.onStartCommand(pm("action.CANCEL"), 0, 2);
			answer.countDown();
			// The service's looper is private, so it is fetched by reflection and idled to run the
			// queued work; the main looper is idled after it to deliver the broadcast.
			shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			slowHost.stop(0);
		}

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio71344_PlaylistManager.readStatus(device.app));
		// Cancelling yields one ERROR broadcast and nothing else, not even EXPANDED.
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
	}

	@Test
	public void requestsWithoutFileNameOrPlaylistAnswerWithErrors() {
		// With no current playlist, EXPAND and SAVE have nothing to work on, and LOAD has no file
		// name.
		Audio71344_PlaylistManager.setCurrentPlaylist(null);
		device.app.startService(pm("action.LOAD"));
		device.app.startService(pm("action.EXPAND"));
		device.app.startService(pm("action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		device.settle();

		// Each request is answered in the order it was sent, with an error status naming its
		// action.
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), broadcasts());
	}

	private Intent pm(String action) {
		// In this explicit intent the action carries the request and the component class routes it
		// to the manager.
		return new Intent(PM + action, null, device.app, Audio71344_PlaylistManager.class);
	}

	/** The manager's broadcasts so far, each with its STATUS extra when it has one. */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(PM + "broadcast.")) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, PM + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED", since
				// "broadcast." is the 10 characters cut after PM.
				sent.add(intent.getAction().substring(PM.length() + 10) + (status != null ? ":" + status : ""));
			}
		}
		return sent;
	}

	/** Moves the saved file's written time back by the given milliseconds. */
	private void writtenAgo(long millis) throws Exception {
		File file = new File(device.app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is set to now minus millis, so a negative argument puts it in the future.
		json.put("timestamp", System.currentTimeMillis() - millis);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static MenuItem refresh(Audio71344 screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private static PlaylistAdapter adapter(Audio71344 screen) {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static List<String> rows(Audio71344 screen) {
		return titles(adapter(screen).playlist);
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<String>();
		for (AudioItem item : playlist.items)
			titles.add(item.title);
		return titles;
	}
}
